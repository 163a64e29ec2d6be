package de.prinevex.npc.api.pathfinding.environment;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * The world as the pathfinder sees it. All answers are derived from per-block-data profiles ({@link BlockProfile}),
 * with the configured passability override applied on top.
 */
public abstract class BlockView
{
    private final World world;
    private final int minY;
    private final int maxY;

    /**
     * Memoized passability override results per packed position: 0 unknown, 1 not overridden, 2 overridden.
     */
    private final Long2ByteOpenHashMap overrideMemo = new Long2ByteOpenHashMap();

    /**
     * @param world the block source
     */
    protected BlockView(@NotNull World world)
    {
        this.world = world;
        // Height limits are read once at construction.
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
    }

    /**
     * The world blocks are read from.
     *
     * @return the world
     */
    @NotNull
    public final World getWorld()
    {
        return world;
    }

    /**
     * The lowest valid y coordinate.
     *
     * @return the minimum y
     */
    public final int getMinY()
    {
        return minY;
    }

    /**
     * The world's maximum height.
     *
     * @return the maximum y
     */
    public final int getMaxY()
    {
        return maxY;
    }

    /**
     * The profile of the block at the given position, in world coordinates.
     *
     * @param blockX the block x
     * @param blockY the block y
     * @param blockZ the block z
     * @return the block profile
     */
    @NotNull
    public abstract BlockProfile profileAt(int blockX, int blockY, int blockZ);

    /**
     * The effective profile of a block, treating positions matched by the passability override as passable. Blocks
     * without collision or support are returned without evaluating the override.
     *
     * @param blockX the block x
     * @param blockY the block y
     * @param blockZ the block z
     * @return the effective block profile
     */
    @NotNull
    public final BlockProfile effective(int blockX, int blockY, int blockZ)
    {
        BlockProfile profile = profileAt(blockX, blockY, blockZ);
        // Air and other box-less blocks skip the override test, so they never call the predicate
        // and never grow the memo.
        if(!profile.hasCollision() && !profile.hasSupport())
            return profile;

        // The passable variant keeps hazard, water and the other flags. An overridden block stops
        // blocking but can still cost or hurt.
        return this.isOverridden(blockX, blockY, blockZ) ? profile.passable() : profile;
    }

    /**
     * Evaluates the configured passable override for the given block; any failure counts as not passable.
     * Subclasses may override this.
     *
     * @param blockX the block x
     * @param blockY the block y
     * @param blockZ the block z
     * @return true if the block counts as passable
     */
    protected boolean testPassableOverride(int blockX, int blockY, int blockZ)
    {
        try
        {
            // The predicate receives the live block at this position. Whatever it throws is
            // treated as not passable.
            return NpcApi.config.pathfindingPassableOverride().test(world.getBlockAt(blockX, blockY, blockZ));
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    private boolean isOverridden(int blockX, int blockY, int blockZ)
    {
        // Memo entries are never evicted. World or config changes after the first test at a
        // position are not seen by this view.
        long key = AbstractPathfinder.packBlockCoord(blockX, blockY, blockZ);
        // A missing key returns the map's default value 0, which stands for unknown. The fastutil
        // map is not synchronized, so a view must not be used from several threads at once.
        byte state = overrideMemo.get(key);
        if(state != 0)
            return state == 2;

        boolean result = testPassableOverride(blockX, blockY, blockZ);
        overrideMemo.put(key, (byte) (result ? 2 : 1));
        return result;
    }
}
