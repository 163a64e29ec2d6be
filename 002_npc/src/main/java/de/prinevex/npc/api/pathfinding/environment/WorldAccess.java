package de.prinevex.npc.api.pathfinding.environment;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Region ownership checks for pathfinding world reads.
 */
public final class WorldAccess
{

    private WorldAccess()
    {
    }

    /**
     * Whether the current region may read {@code blockX/blockZ}: it owns the chunk AND the chunk is loaded. Returns
     * {@code false} rather than throwing.
     *
     * @param world  the world being read
     * @param blockX the block x about to be read
     * @param blockZ the block z about to be read
     * @return whether a read here is safe on this thread
     */
    public static boolean canAccess(@NotNull World world, int blockX, int blockZ)
    {
        // The arithmetic shift floors negatives. Example: -1 gives chunk -1 and -17 gives chunk
        // -2.
        int cx = blockX >> 4;
        int cz = blockZ >> 4;
        // Ownership is tested before the loaded check, which is skipped for chunks of another
        // region.
        return Bukkit.isOwnedByCurrentRegion(world, cx, cz) && world.isChunkLoaded(cx, cz);
    }

    /**
     * Whether the current region owns the block-coordinate bounding area and all its chunks are loaded. Returns
     * {@code false} rather than throwing.
     *
     * @param world       the world being read
     * @param minBlockX   the bounding x minimum in block coordinates
     * @param minBlockZ   the bounding z minimum in block coordinates
     * @param maxBlockX   the bounding x maximum in block coordinates
     * @param maxBlockZ   the bounding z maximum in block coordinates
     * @return whether the bounding area is safe to read on this thread
     */
    public static boolean canAccessArea(@NotNull World world, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ)
    {
        int minCx = minBlockX >> 4;
        int minCz = minBlockZ >> 4;
        int maxCx = maxBlockX >> 4;
        int maxCz = maxBlockZ >> 4;
        // Ownership is checked once for the whole box, before any per-chunk loaded checks.
        if (!WorldAccess.ownsChunks(world, minCx, minCz, maxCx, maxCz))
        {
            return false;
        }

        for (int cx = minCx; cx <= maxCx; cx++)
        {
            for (int cz = minCz; cz <= maxCz; cz++)
            {
                if (!world.isChunkLoaded(cx, cz))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @param world  the target world
     * @param minCx  minimum chunk x
     * @param minCz  minimum chunk z
     * @param maxCx  maximum chunk x
     * @param maxCz  maximum chunk z
     * @return whether the current region owns a chunk square around the box's center that covers the box
     */
    public static boolean ownsChunks(World world, int minCx, int minCz, int maxCx, int maxCz)
    {
        // Example: chunks -3..2 give centre -1 (the shift floors) and radius 3. The owned square
        // -4..2 covers the box.
        int centerX = (minCx + maxCx) >> 1;
        int centerZ = (minCz + maxCz) >> 1;
        int radius = Math.max(Math.max(centerX - minCx, maxCx - centerX), Math.max(centerZ - minCz, maxCz - centerZ));
        return Bukkit.isOwnedByCurrentRegion(world, centerX, centerZ, radius);
    }

    /**
     * The largest distance up to {@code wanted} whose surrounding chunk square around {@code location} is owned by the
     * current region. The chunk radius is shrunk from {@code ceil(wanted / 16) + 1} until it is owned.
     *
     * @param location the search anchor
     * @param wanted   the requested search distance
     * @return the owned search distance (0 without a world)
     */
    public static double ownedRange(@NotNull Location location, double wanted)
    {
        if (location.getWorld() == null)
        {
            return 0;
        }

        // Example: wanted 40 starts at 4 chunks. If 4 is owned, the result is min(40, 64) = 40. If
        // only 2 is owned, the result is 32. If nothing above 0 is owned, the result is 0.
        int radius = (int) Math.ceil(wanted / 16) + 1;
        while (radius > 0 && !Bukkit.isOwnedByCurrentRegion(location, radius))
        {
            radius--;
        }

        return Math.min(wanted, radius * 16.0);
    }

    /**
     * @param location the target location
     * @return whether the location has a world and is owned by the current region
     */
    public static boolean isOwned(@NotNull Location location)
    {
        // A missing world returns false before any ownership call.
        return location.getWorld() != null && Bukkit.isOwnedByCurrentRegion(location);
    }
}
