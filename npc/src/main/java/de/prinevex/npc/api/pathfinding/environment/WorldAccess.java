package de.prinevex.npc.api.pathfinding.environment;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Access checks for pathfinding world reads. Spigot runs every world on the one main thread, so
 * only loaded chunks matter; no region owns part of a world.
 */
public final class WorldAccess
{

    private WorldAccess()
    {
    }

    /**
     * Whether {@code blockX/blockZ} may be read: its chunk is loaded. Returns {@code false} rather than throwing.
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
        return world.isChunkLoaded(cx, cz);
    }

    /**
     * Whether all chunks of the block-coordinate bounding area are loaded. Returns {@code false} rather than
     * throwing.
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
     * @return always {@code true}: on Spigot the main thread owns every chunk
     */
    public static boolean ownsChunks(World world, int minCx, int minCz, int maxCx, int maxCz)
    {
        return true;
    }

    /**
     * The largest distance up to {@code wanted} that may be searched around {@code location}. On Spigot no region
     * limits it, so it is {@code wanted} itself.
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

        return wanted;
    }

    /**
     * @param location the target location
     * @return whether the location has a world
     */
    public static boolean isOwned(@NotNull Location location)
    {
        return location.getWorld() != null;
    }
}
