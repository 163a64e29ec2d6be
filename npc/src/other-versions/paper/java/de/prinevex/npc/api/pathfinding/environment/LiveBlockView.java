package de.prinevex.npc.api.pathfinding.environment;

import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the live world with no snapshot. Every read is gated per chunk by {@link WorldAccess#canAccess};
 * cells in unreadable chunks or outside the world's height range report as {@link BlockProfile#EMPTY}.
 */
public final class LiveBlockView extends BlockView
{
    // Readability of the last chunk checked; re-tested when the chunk or its loaded state changes.
    private int lastChunkX = Integer.MIN_VALUE;
    /**
     * The sentinel can never match a real chunk, since x >> 4 is never Integer.MIN_VALUE. This
     * forces the first call to check.
     */
    private int lastChunkZ = Integer.MIN_VALUE;
    private boolean lastReadable;
    private boolean lastLoaded;

    public LiveBlockView(@NotNull World world)
    {
        super(world);
    }

    private boolean readable(int x, int z)
    {
        int cx = x >> 4;
        int cz = z >> 4;
        boolean loaded = getWorld().isChunkLoaded(cx, cz);
        if (cx != lastChunkX || cz != lastChunkZ || loaded != lastLoaded)
        {
            // canAccess receives block coordinates, but its result is cached for the whole chunk.
            lastReadable = WorldAccess.canAccess(getWorld(), x, z);
            lastLoaded = loaded;
            lastChunkX = cx;
            lastChunkZ = cz;
        }
        return lastReadable;
    }

    @Override
    @NotNull
    public BlockProfile profileAt(int x, int y, int z)
    {
        if (y >= getMinY() && y < getMaxY() && readable(x, z))
        {
            World world = getWorld();
            Material type = world.getType(x, y, z);
            if (type.isAir())
                return BlockProfile.EMPTY;

            // Nothing is cached per voxel: every non-air read builds its profile from the live
            // block data.
            return BlockProfile.of(world.getBlockData(x, y, z), world, x, y, z);
        }

        return BlockProfile.EMPTY;
    }
}
