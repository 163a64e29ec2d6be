package de.prinevex.npc.api.pathfinding.environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything the pathfinder needs to know about a block, precomputed once per block data. Collision boxes are
 * flattened to primitive arrays and behaviour flags are booleans, so later queries are plain arithmetic and array
 * reads instead of repeated {@code Material} comparisons.
 */
public final class BlockProfile
{
    /** Profile of air. */
    public static final BlockProfile EMPTY = new BlockProfile(List.of(), new double[0], new double[0], new double[0], false, false, false, false, false, false, false, false, 0f, 1f);

    /**
     * Once the cache holds this many entries, store() stops inserting. Later misses still return a
     * correct profile, but it is rebuilt each time. The size check and the put are not atomic, so
     * concurrent stores can go slightly past the limit.
     */
    private static final int MAX_CACHE_SIZE = 40_000;

    /**
     * Keyed by block data, not by material, so an open and a closed door, or a dry and a
     * waterlogged block, get separate profiles. One profile is shared by every position with equal
     * data, so a profile must not depend on where the block stands.
     */
    private static final Map<BlockData, BlockProfile> CACHE = new ConcurrentHashMap<>();

    /**
     * Materials are looked up by name. Names missing from the running server's Material enum are
     * silently skipped.
     */
    private static final Set<Material> HAZARDS = materials("FIRE", "SOUL_FIRE", "MAGMA_BLOCK", "CACTUS", "CAMPFIRE", "SOUL_CAMPFIRE", "SWEET_BERRY_BUSH", "WITHER_ROSE", "POWDER_SNOW", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY");
    private static final Set<Material> WATER_PLANTS = materials("BUBBLE_COLUMN", "SEAGRASS", "TALL_SEAGRASS", "KELP", "KELP_PLANT");
    private static final Set<Material> CLIMBABLES = materials("LADDER", "VINE", "SCAFFOLDING", "TWISTING_VINES", "TWISTING_VINES_PLANT", "WEEPING_VINES", "WEEPING_VINES_PLANT", "CAVE_VINES", "CAVE_VINES_PLANT");
    private static final Set<Material> POSITION_OFFSET = materials("BAMBOO", "POINTED_DRIPSTONE");

    /**
     * These are written only by the static initializer and only read afterwards, so the
     * non-thread-safe EnumMap is never mutated concurrently.
     */
    private static final Map<Material, Float> FLOOR_COSTS = new EnumMap<>(Material.class);
    private static final Map<Material, Float> SPEED_FACTORS = new EnumMap<>(Material.class);

    static
    {
        floorCost(1f, "SOUL_SAND");
        floorCost(1.5f, "HONEY_BLOCK");
        // SOUL_SAND, HONEY_BLOCK and MUD appear in both tables. Floor cost is added for standing
        // on the block; the speed factor applies while inside it.
        floorCost(0.5f, "MUD", "ICE", "PACKED_ICE", "BLUE_ICE", "FROSTED_ICE");
        floorCost(2f, "SLIME_BLOCK");
        speed(0.25f, "COBWEB");
        speed(0.5f, "SOUL_SAND");
        speed(0.4f, "HONEY_BLOCK");
        speed(0.85f, "MUD");
        speed(0.3f, "POWDER_SNOW");
        speed(0.8f, "SWEET_BERRY_BUSH");
    }

    private final List<BoundingBox> shape;
    private final double[] boxes;
    private final double[] support;
    private final double[] doorBoxes;
    private final int boxCount;
    private final boolean hazard;
    private final boolean lava;
    private final boolean water;
    private final boolean openable;
    private final boolean web;
    private final boolean climbable;
    private final boolean trapdoor;
    private final boolean openTrapdoor;
    private final float floorCost;
    private final float speedFactor;
    private final double topY;
    private volatile BlockProfile passableVariant;

    private BlockProfile(
            @NotNull List<BoundingBox> shape,
            double @NotNull [] boxes,
            double @NotNull [] support,
            double @NotNull [] doorBoxes,
            boolean hazard,
            boolean lava,
            boolean water,
            boolean openable,
            boolean web,
            boolean climbable,
            boolean trapdoor,
            boolean openTrapdoor,
            float floorCost,
            float speedFactor)
    {
        this.shape = shape;
        this.boxes = boxes;
        this.support = support;
        this.doorBoxes = doorBoxes;
        // Six doubles per box, laid out as minX, minY, minZ, maxX, maxY, maxZ. For example, 12
        // entries make 2 boxes.
        this.boxCount = boxes.length / 6;
        this.hazard = hazard;
        this.lava = lava;
        this.water = water;
        this.openable = openable;
        this.web = web;
        this.climbable = climbable;
        this.trapdoor = trapdoor;
        this.openTrapdoor = openTrapdoor;
        this.floorCost = floorCost;
        this.speedFactor = speedFactor;

        // Starts at 0, so an empty shape gives topY 0 and topY is never negative. It comes from
        // the full shape, even when boxes or support were left empty.
        double top = 0;
        for(BoundingBox box : shape)
            top = Math.max(top, box.getMaxY());
        this.topY = top;
    }

    /**
     * Builds a profile from a given shape. Openable blocks get door boxes only, climbable blocks get neither
     * collision nor support; all other blocks use the shape for both collision and support.
     */
    @NotNull
    public static BlockProfile create(@NotNull List<BoundingBox> shape, boolean hazard, boolean lava, boolean water, boolean openable)
    {
        return create(shape, hazard, lava, water, openable, false);
    }

    /**
     * Builds a profile from a given shape, see {@link #create(List, boolean, boolean, boolean, boolean)}.
     */
    @NotNull
    public static BlockProfile create(@NotNull List<BoundingBox> shape, boolean hazard, boolean lava, boolean water, boolean openable, boolean climbable)
    {
        // The same array serves as both collision and support. Openable and climbable blocks get
        // neither.
        double[] flat = !openable && !climbable ? flatten(shape) : new double[0];
        // Web, trapdoor and floor cost are never set here, and the speed factor is always 1.
        // List.copyOf makes the stored shape unmodifiable.
        return new BlockProfile(List.copyOf(shape), flat, flat, openable ? flatten(shape) : new double[0], hazard, lava, water, openable, false, climbable, false, false, 0f, 1f);
    }

    /**
     * Whether the block is a door, gate or trapdoor that can be opened by hand, i.e. anything but iron doors and
     * iron trapdoors.
     */
    public static boolean isHandOperable(@NotNull BlockData data)
    {
        if(!(data instanceof Door || data instanceof Gate || data instanceof TrapDoor))
            return false;

        String name = data.getMaterial().name();
        // Iron doors and trapdoors fail this check. build() therefore gives them ordinary
        // collision, so they block paths like walls.
        return !name.equals("IRON_DOOR") && !name.equals("IRON_TRAPDOOR");
    }

    /**
     * Fetches the cached profile for the given block data, building nothing on a miss.
     *
     * @return the profile, or {@code null} if this exact block data was never profiled
     */
    @Nullable
    public static BlockProfile cached(@NotNull BlockData data)
    {
        return CACHE.get(data);
    }

    /**
     * Returns the profile for a block, building it from the live world on a cache miss.
     *
     * @param block the block to profile
     * @return the profile
     */
    @NotNull
    public static BlockProfile of(@NotNull Block block)
    {
        BlockData data = block.getBlockData();
        BlockProfile profile = CACHE.get(data);
        return profile != null ? profile : store(data, build(block, data));
    }

    /**
     * Returns the profile for the given block data at the given position, building it from the live world on a
     * cache miss.
     *
     * @param data  the block data
     * @param world the world
     * @param x     the block x
     * @param y     the block y
     * @param z     the block z
     * @return the profile
     */
    @NotNull
    public static BlockProfile of(@NotNull BlockData data, @NotNull World world, int x, int y, int z)
    {
        BlockProfile profile = CACHE.get(data);
        if(profile != null)
            return profile;

        Block block = world.getBlockAt(x, y, z);
        return store(data, build(block, data));
    }

    /**
     * Resolves the profile for a live block expected to carry the given data. A cached profile for {@code expected}
     * is returned directly; otherwise the profile is only built if the block still carries {@code expected}.
     *
     * @param block    the block to resolve
     * @param expected the block data expected at this block
     * @return the profile for {@code expected}, or {@code null} if nothing is cached and the block no longer carries
     *         {@code expected}
     */
    @Nullable
    public static BlockProfile resolve(@NotNull Block block, @NotNull BlockData expected)
    {
        BlockProfile profile = CACHE.get(expected);
        if(profile != null)
            return profile;

        // Without this check, a block that changed after expected was captured would have its new
        // shape cached under the old data.
        if(!block.getBlockData().equals(expected))
            return null;

        return store(expected, build(block, expected));
    }

    /**
     * Drops all cached block data profiles.
     */
    public static void clearCache()
    {
        CACHE.clear();
    }

    @NotNull
    private static BlockProfile store(@NotNull BlockData data, @NotNull BlockProfile profile)
    {
        if(CACHE.size() < MAX_CACHE_SIZE)
            CACHE.put(data, profile);

        return profile;
    }

    @NotNull
    private static BlockProfile build(@NotNull Block block, @NotNull BlockData data)
    {
        Material material = data.getMaterial();

        // All air variants share the one EMPTY instance.
        if(material.isAir())
            return EMPTY;

        boolean trapdoor = data instanceof TrapDoor;
        // Doors, gates and trapdoors all implement Openable. Any other block data yields open =
        // false.
        boolean open = data instanceof Openable openableData && openableData.isOpen();
        boolean openable = isHandOperable(data);
        boolean openTrapdoor = trapdoor && open;
        boolean lava = material == Material.LAVA;
        // Waterlogged blocks count as water but still keep their collision, because water does not
        // take the body-less branches.
        boolean water = material == Material.WATER || WATER_PLANTS.contains(material) || (data instanceof Waterlogged waterlogged && waterlogged.isWaterlogged());
        boolean hazard = HAZARDS.contains(material);
        boolean web = material.name().equals("COBWEB");
        boolean climbable = CLIMBABLES.contains(material);

        float floorCost = FLOOR_COSTS.getOrDefault(material, 0f);
        float speedFactor = SPEED_FACTORS.getOrDefault(material, 1f);

        List<BoundingBox> shape = readShape(block, material);

        double[] body;
        double[] support;
        double[] door = new double[0];
        if(climbable)
        {
            // Climbables have no collision; only scaffolding can be stood on, at its top slab
            body = new double[0];
            support = material.name().equals("SCAFFOLDING") ? flatten(List.of(new BoundingBox(0, 0.875, 0, 1, 1, 1))) : new double[0];
        }
        else if(openable)
        {
            body = new double[0];

            // closed trapdoors are floors; door panels are only reported as door hits
            support = trapdoor && !open ? flatten(shape) : new double[0];
            // Door boxes take the current collision shape. An open gate whose collision shape is
            // empty therefore reports no door hit.
            door = flatten(shape);
        }
        else
        {
            body = flatten(shape);
            support = body;
        }

        return new BlockProfile(shape, body, support, door, hazard, lava, water, openable, web, climbable, trapdoor, openTrapdoor, floorCost, speedFactor);
    }

    @NotNull
    private static List<BoundingBox> readShape(@NotNull Block block, @NotNull Material material)
    {
        try
        {
            // Any failure while reading the shape is caught below. The fallback is a full cube for
            // solid materials and no box otherwise.
            Collection<BoundingBox> raw = block.getCollisionShape().getBoundingBoxes();
            List<BoundingBox> list = new ArrayList<>(raw.size());

            for(BoundingBox box : raw)
                list.add(box.clone());

            // Blocks with a random horizontal offset are replaced by a full-width box over their vertical extent
            if(POSITION_OFFSET.contains(material) && !list.isEmpty())
            {
                double minY = Double.MAX_VALUE;
                // -MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double.
                double maxY = -Double.MAX_VALUE;
                for(BoundingBox box : list)
                {
                    minY = Math.min(minY, box.getMinY());
                    maxY = Math.max(maxY, box.getMaxY());
                }
                // For example, boxes spanning y 0 to 0.3 and 0.2 to 1 become one box from (0, 0,
                // 0) to (1, 1, 1).
                list = new ArrayList<>(List.of(new BoundingBox(0, minY, 0, 1, maxY, 1)));
            }

            return Collections.unmodifiableList(list);
        }
        catch(Throwable throwable)
        {
            return material.isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of();
        }
    }

    private static double @NotNull [] flatten(@NotNull List<BoundingBox> shape)
    {
        double[] flat = new double[shape.size() * 6];
        int i = 0;
        for(BoundingBox box : shape)
        {
            flat[i++] = box.getMinX();
            flat[i++] = box.getMinY();
            flat[i++] = box.getMinZ();
            flat[i++] = box.getMaxX();
            flat[i++] = box.getMaxY();
            flat[i++] = box.getMaxZ();
        }
        return flat;
    }

    @NotNull
    private static Set<Material> materials(String @NotNull ... names)
    {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for(String name : names)
        {
            Material material = Material.getMaterial(name);
            if(material != null)
                set.add(material);
        }
        return set;
    }

    private static void floorCost(float cost, String @NotNull ... names)
    {
        for(Material material : materials(names))
            FLOOR_COSTS.put(material, cost);
    }

    private static void speed(float factor, String @NotNull ... names)
    {
        for(Material material : materials(names))
            SPEED_FACTORS.put(material, factor);
    }

    /**
     * The collision boxes, in local block coordinates.
     *
     * @return the boxes
     */
    @NotNull
    public List<BoundingBox> shape()
    {
        return shape;
    }

    /**
     * The highest point of the collision shape within this block, relative to its position.
     *
     * @return the top
     */
    public double topY()
    {
        return topY;
    }

    /**
     * Whether the block has any collision.
     *
     * @return true if collidable
     */
    public boolean hasCollision()
    {
        return boxCount > 0;
    }

    /**
     * Whether stepping on the block's top surface is possible.
     *
     * @return true if there is a support surface
     */
    public boolean hasSupport()
    {
        return support.length > 0;
    }

    /**
     * Whether the block can be opened by hand, e.g. a wooden door or trapdoor.
     *
     * @return true if openable
     */
    public boolean isOpenable()
    {
        return openable;
    }

    /**
     * Whether the block is a trapdoor, which can be both a floor and an openable wall.
     *
     * @return true if trapdoor
     */
    public boolean isTrapdoor()
    {
        return trapdoor;
    }

    /**
     * Whether the block is an open trapdoor.
     *
     * @return true if open trapdoor
     */
    public boolean isOpenTrapdoor()
    {
        return openTrapdoor;
    }

    /**
     * Whether the block is lava.
     *
     * @return true if lava
     */
    public boolean isLava()
    {
        return lava;
    }

    /**
     * Whether the block is water, a water plant or waterlogged.
     *
     * @return true if water
     */
    public boolean isWater()
    {
        return water;
    }

    /**
     * Whether walking into the block plainly hurts (fire, magma, cactus, ...), excluding lava.
     *
     * @return true if harmful
     */
    public boolean isHazard()
    {
        return hazard;
    }

    /**
     * Whether walking into the block hurts at all.
     *
     * @return true if harmful
     */
    public boolean dangerous()
    {
        return hazard || lava;
    }

    /**
     * Whether the block is a cobweb and thus heavily slows movement.
     *
     * @return true if cobweb
     */
    public boolean isWeb()
    {
        return web;
    }

    /**
     * Whether the block can be climbed (ladders, vines, scaffolding, ...). Climbables have no collision.
     *
     * @return true if climbable
     */
    public boolean isClimbable()
    {
        return climbable;
    }

    /**
     * The extra cost of standing on the block, 0 for normal ground.
     *
     * @return the floor cost modifier
     */
    public float floorCost()
    {
        return floorCost;
    }

    /**
     * The factor walking slows to while inside the block, 1 for no slowdown.
     *
     * @return the speed factor
     */
    public float speedFactor()
    {
        return speedFactor;
    }

    /**
     * Whether the block has no collision and no environment influence, i.e. it is not a hazard, lava, water,
     * openable or a cobweb.
     *
     * @return true if the profile is neutral
     */
    public boolean isTrivial()
    {
        return boxCount == 0 && !hazard && !lava && !water && !openable && !web;
    }

    /**
     * A view of this profile with collision, support and door boxes discarded, while keeping all environment
     * influences.
     *
     * @return the passable variant
     */
    @NotNull
    public BlockProfile passable()
    {
        // A profile with no collision and no support is returned unchanged, door boxes included.
        if(boxCount == 0 && support.length == 0)
            return this;

        // This lazy build can race. Two threads may each build an equivalent variant, and either
        // result is fine. The variant itself has no boxes, so calling passable() on it returns the
        // variant.
        BlockProfile variant = passableVariant;
        if(variant == null)
            variant = passableVariant = new BlockProfile(shape, new double[0], new double[0], new double[0], hazard, lava, water, openable, web, climbable, trapdoor, openTrapdoor, floorCost, speedFactor);

        return variant;
    }

    /**
     * Whether any collision box of the block, placed with its origin at {@code (bx, by, bz)}, intersects the given
     * region.
     *
     * @return true if an obstacle is hit
     */
    public boolean overlaps(int bx, int by, int bz, double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        // The comparisons are strict, so a region that only touches a face does not hit. For
        // example, maxX == bx with a box minX of 0 is no overlap.
        for(int i = 0; i < boxes.length; i += 6)
        {
            if(minX < bx + boxes[i + 3] && maxX > bx + boxes[i]
                    && minY < by + boxes[i + 4] && maxY > by + boxes[i + 1]
                    && minZ < bz + boxes[i + 5] && maxZ > bz + boxes[i + 2])
                return true;
        }
        return false;
    }

    /**
     * Whether any door collision box of the block intersects the given region, see {@link #doorBoxes}.
     *
     * @return true if a door panel is hit
     */
    public boolean overlapsDoor(int bx, int by, int bz, double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        for(int i = 0; i < doorBoxes.length; i += 6)
        {
            if(minX < bx + doorBoxes[i + 3] && maxX > bx + doorBoxes[i]
                    && minY < by + doorBoxes[i + 4] && maxY > by + doorBoxes[i + 1]
                    && minZ < bz + doorBoxes[i + 5] && maxZ > bz + doorBoxes[i + 2])
                return true;
        }
        return false;
    }

    /**
     * The highest support surface among all support boxes that intersect the given footprint and whose top lies
     * within {@code [lowTop, highTop]}.
     *
     * @return the top surface, or {@link Double#NaN} if none was found
     */
    public double maxTop(int bx, int by, int bz, double minX, double minZ, double maxX, double maxZ, double lowTop, double highTop)
    {
        double best = Double.NaN;
        for(int i = 0; i < support.length; i += 6)
        {
            // Only the XZ footprint is tested, strictly, so a footprint that only touches an edge
            // gets no support from it.
            if(maxX > bx + support[i] && minX < bx + support[i + 3]
                    && maxZ > bz + support[i + 2] && minZ < bz + support[i + 5])
            {
                // Converted to world y. For example, a bottom slab (maxY 0.5) at by = 64 gives
                // 64.5.
                double top = by + support[i + 4];
                // Both bounds are inclusive. Callers must check the result with Double.isNaN,
                // because every comparison against NaN is false.
                if(top >= lowTop && top <= highTop && (Double.isNaN(best) || top > best))
                    best = top;
            }
        }
        return best;
    }
}
