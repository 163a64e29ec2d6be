// Part of the stand-in for the Minecraft server: a block of a CraftWorld.
package org.bukkit.craftbukkit.block;

import java.util.Collection;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class CraftBlock implements Block
{
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { world.setBlockData(x, y, z, type.createBlockData()); }
    @Override public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    @Override public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }

    /**
     * Bubble columns count as liquid in this stub too, whereas Bukkit's isLiquid is true only for
     * water and lava.
     */
    @Override
    public boolean isLiquid()
    {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN;
    }

    @Override
    public boolean isPassable()
    {
        return CraftBlockData.collisionBoxes(getBlockData()).isEmpty();
    }

    @Override
    public VoxelShape getCollisionShape()
    {
        Collection<BoundingBox> boxes = CraftBlockData.collisionBoxes(getBlockData());
        return () -> boxes;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString()
    {
        return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
