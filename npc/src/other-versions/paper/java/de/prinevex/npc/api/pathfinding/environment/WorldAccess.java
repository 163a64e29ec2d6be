package de.prinevex.npc.api.pathfinding.environment;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/** Region-owned chunk-access helpers. */
public final class WorldAccess {

	private WorldAccess() {
	}

	/** True if this thread owns the block's region and its chunk is loaded (safe to read). */
	public static boolean canAccess(@NotNull World world, int blockX, int blockZ) {
		// An arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, where
		// dividing by 16 would give 0.
		int cx = blockX >> 4;
		int cz = blockZ >> 4;
		return Bukkit.isOwnedByCurrentRegion(world, cx, cz) && world.isChunkLoaded(cx, cz);
	}

	/** True if this thread owns every chunk covering the block box and all its chunks are loaded. */
	public static boolean canAccessArea(@NotNull World world, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
		int minCx = minBlockX >> 4;
		int minCz = minBlockZ >> 4;
		int maxCx = maxBlockX >> 4;
		int maxCz = maxBlockZ >> 4;
		// Ownership is checked first, so load state is only queried for chunks this thread owns.
		if(!ownsChunks(world, minCx, minCz, maxCx, maxCz))
			return false;
		for(int cx = minCx; cx <= maxCx; cx++)
			for(int cz = minCz; cz <= maxCz; cz++)
				if(!world.isChunkLoaded(cx, cz))
					return false;
		return true;
	}

	/** Region-ownership of a chunk rectangle; if the area query throws, falls back to a centre + Chebyshev-radius query. */
	public static boolean ownsChunks(World world, int minCx, int minCz, int maxCx, int maxCz) {
		try {
			return Bukkit.isOwnedByCurrentRegion(world, minCx, minCz, maxCx, maxCz);
		}
		catch(Throwable t) {
			// The fallback square covers at least the rectangle. For chunks 0..3, the centre is 1
			// and the radius is 2, covering -1..3, so it can refuse areas the rectangle query
			// would accept.
			int centerX = (minCx + maxCx) >> 1;
			int centerZ = (minCz + maxCz) >> 1;
			int radius = Math.max(Math.max(centerX - minCx, maxCx - centerX), Math.max(centerZ - minCz, maxCz - centerZ));
			return Bukkit.isOwnedByCurrentRegion(world, centerX, centerZ, radius);
		}
	}

	/** The largest radius <= {@code wanted} around {@code location} that this thread owns (0 if the location has no world). */
	public static double ownedRange(@NotNull Location location, double wanted) {
		if(location.getWorld() == null)
			return 0;
		// One extra chunk of margin. For wanted 20: ceil(1.25) + 1 = 3 chunks, and min(20, 48)
		// gives 20.
		int radius = (int) Math.ceil(wanted / 16) + 1;
		// Shrink the chunk radius until the whole area is owned by this region.
		while(radius > 0 && !Bukkit.isOwnedByCurrentRegion(location, radius))
			radius--;
		return Math.min(wanted, radius * 16d);
	}

	/** True if the location has a world and this thread owns its region. */
	public static boolean isOwned(@NotNull Location location) {
		return location.getWorld() != null && Bukkit.isOwnedByCurrentRegion(location);
	}
}
