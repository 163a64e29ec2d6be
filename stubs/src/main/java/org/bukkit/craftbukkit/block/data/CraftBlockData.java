// Part of the stand-in for the Minecraft server: block data and the collision shapes of the block types.
package org.bukkit.craftbukkit.block.data;

import java.util.List;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.util.BoundingBox;

public class CraftBlockData implements BlockData
{
    private static final List<BoundingBox> FULL = List.of(new BoundingBox(0, 0, 0, 1, 1, 1));

    protected final Material material;

    protected CraftBlockData(Material material)
    {
        this.material = material;
    }

    /** The default state of the block type, of the data class that fits it. */
    public static CraftBlockData create(Material material)
    {
        String name = material.name();
        if(name.endsWith("_TRAPDOOR"))
            return new CraftTrapDoor(material);
        if(name.endsWith("_DOOR"))
            return new CraftDoor(material);
        if(name.endsWith("_FENCE_GATE"))
            return new CraftGate(material);
        if(material == Material.LIGHT)
            return new CraftLight(material);
        // Every other block type gets data with no properties in this stub, slabs and stairs
        // included, while the server gives them data classes that carry their properties.
        return new CraftBlockData(material);
    }

    /** The collision boxes of a block in this state, relative to the block's minimum corner. */
    public static List<BoundingBox> collisionBoxes(BlockData data)
    {
        Material material = data.getMaterial();
        String name = material.name();
        boolean open = data instanceof Openable openable && openable.isOpen();
        if(material.isAir() || !material.isItem() || name.endsWith("_SAPLING") || name.endsWith("_SIGN") || name.endsWith("_BUTTON")
                || name.endsWith("_PRESSURE_PLATE") || name.endsWith("TORCH") || name.endsWith("VINES") || name.equals("VINE")
                || name.equals("KELP") || name.equals("SEAGRASS") || name.equals("SHORT_GRASS") || name.equals("FERN")
                || name.equals("DANDELION") || name.equals("POPPY") || name.equals("WITHER_ROSE") || name.equals("LEVER")
                || name.equals("RAIL") || name.equals("TRIPWIRE_HOOK") || name.equals("COBWEB") || name.equals("LIGHT")
                || name.equals("STRUCTURE_VOID") || name.equals("SCAFFOLDING"))
            return List.of();
        // Door and trapdoor boxes ignore facing, hinge and half in this stub, whereas in the game
        // these properties turn and move the box.
        if(name.endsWith("_TRAPDOOR"))
            return List.of(open ? new BoundingBox(0, 0, 0.8125, 1, 1, 1) : new BoundingBox(0, 0, 0, 1, 0.1875, 1));
        if(name.endsWith("_DOOR"))
            return List.of(open ? new BoundingBox(0, 0, 0, 0.1875, 1, 1) : new BoundingBox(0, 0, 0.8125, 1, 1, 1));
        if(name.endsWith("_FENCE_GATE"))
            return open ? List.of() : List.of(new BoundingBox(0, 0, 0.375, 1, 1.5, 0.625));
        // Fences, walls and panes get only their centre post in this stub, whereas in the game
        // each connected side adds an arm to the shape.
        if(name.endsWith("_FENCE") || name.endsWith("_WALL"))
            return List.of(new BoundingBox(0.375, 0, 0.375, 0.625, 1.5, 0.625));
        if(name.endsWith("_PANE") || name.equals("IRON_BARS"))
            return List.of(new BoundingBox(0.4375, 0, 0.4375, 0.5625, 1, 0.5625));
        if(name.endsWith("_SLAB"))
            return List.of(new BoundingBox(0, 0, 0, 1, 0.5, 1));
        // Stairs always face the same way in this stub and ignore facing, half and shape, which
        // set the step's position in the game.
        if(name.endsWith("_STAIRS"))
            return List.of(new BoundingBox(0, 0, 0, 1, 0.5, 1), new BoundingBox(0, 0.5, 0.5, 1, 1, 1));
        if(name.endsWith("_CARPET"))
            return List.of(new BoundingBox(0, 0, 0, 1, 0.0625, 1));
        return switch(name)
        {
            case "LADDER" -> List.of(new BoundingBox(0, 0, 0.8125, 1, 1, 1));
            case "HONEY_BLOCK", "CACTUS" -> List.of(new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375));
            case "SOUL_SAND", "MUD" -> List.of(new BoundingBox(0, 0, 0, 1, 0.875, 1));
            case "CHEST", "ENDER_CHEST" -> List.of(new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
            case "CAMPFIRE", "SOUL_CAMPFIRE" -> List.of(new BoundingBox(0, 0, 0, 1, 0.4375, 1));
            case "REPEATER", "COMPARATOR" -> List.of(new BoundingBox(0, 0, 0, 1, 0.125, 1));
            case "POINTED_DRIPSTONE", "BAMBOO" -> List.of(new BoundingBox(0.3125, 0, 0.3125, 0.6875, 1, 0.6875));
            case "PLAYER_HEAD", "WITHER_SKELETON_SKULL" -> List.of(new BoundingBox(0.25, 0, 0.25, 0.75, 0.5, 0.75));
            default -> FULL;
        };
    }

    @Override
    public Material getMaterial()
    {
        return material;
    }

    /** The properties as {@code name=value} pairs, empty for none. */
    protected String properties()
    {
        return "";
    }

    @Override
    public String getAsString()
    {
        String properties = properties();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    @Override
    public CraftBlockData clone()
    {
        try
        {
            return (CraftBlockData) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    /** The property values packed into bits, for equality. */
    protected int stateBits()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftBlockData other && other.getClass() == getClass() && other.material == material && other.stateBits() == stateBits();
    }

    @Override
    public int hashCode()
    {
        return material.ordinal() * 64 + stateBits();
    }

    @Override
    public String toString()
    {
        return getAsString();
    }

    /** Data with an open state. */
    public static class CraftOpenable extends CraftBlockData implements Openable
    {
        private boolean open;

        protected CraftOpenable(Material material)
        {
            super(material);
        }

        @Override public boolean isOpen() { return open; }
        @Override public void setOpen(boolean open) { this.open = open; }
        /**
         * Doors and gates print only open in this stub, while the game's door state also has
         * facing, half, hinge and powered, and a gate's also has facing, in_wall and powered.
         */
        @Override protected String properties() { return "open=" + open; }
        @Override protected int stateBits() { return open ? 1 : 0; }
    }

    public static class CraftDoor extends CraftOpenable implements Door
    {
        public CraftDoor(Material material) { super(material); }
    }

    public static class CraftGate extends CraftOpenable implements Gate
    {
        public CraftGate(Material material) { super(material); }
    }

    public static class CraftTrapDoor extends CraftOpenable implements TrapDoor
    {
        private boolean waterlogged;

        public CraftTrapDoor(Material material) { super(material); }

        @Override public boolean isWaterlogged() { return waterlogged; }
        @Override public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }
        @Override protected String properties() { return super.properties() + ",waterlogged=" + waterlogged; }
        @Override protected int stateBits() { return super.stateBits() | (waterlogged ? 2 : 0); }
    }

    public static class CraftLight extends CraftBlockData implements Light
    {
        private int level = 15;
        private boolean waterlogged;

        public CraftLight(Material material) { super(material); }

        @Override public int getLevel() { return level; }

        @Override
        public void setLevel(int level)
        {
            if(level < 0 || level > 15)
                throw new IllegalArgumentException("Light level must be 0 to 15: " + level);
            this.level = level;
        }

        @Override public boolean isWaterlogged() { return waterlogged; }
        @Override public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }
        @Override protected String properties() { return "level=" + level + ",waterlogged=" + waterlogged; }
        @Override protected int stateBits() { return level << 1 | (waterlogged ? 1 : 0); }
    }
}
