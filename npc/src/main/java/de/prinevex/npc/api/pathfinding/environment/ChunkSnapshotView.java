package de.prinevex.npc.api.pathfinding.environment;

import de.prinevex.npc.api.NpcApi;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link BlockView} over immutable {@link ChunkSnapshot}s, usable off the main thread. One sync
 * hop captures a 5x5 chunk corridor along the path's known waypoints (or a cached 3x3 bubble for
 * neighbourhood scans); block reads afterwards are plain data lookups on the snapshots.
 *
 * <p>Blocks whose shape is not cached yet are resolved on demand: a 7x7x7 neighbourhood is scanned
 * in the snapshots and {@link BlockProfile#resolve(Block, BlockData)} runs on the main thread for
 * every uncached block state in it at once. The batch is capped; states that still cannot be
 * resolved fall back to a solid cube or open space. Overrides are answered through the cached
 * {@link PassableOverrides} entries the bulk pass resolves alongside {@link BlockProfile#resolve}.
 */
public final class ChunkSnapshotView extends BlockView {

    private static final long FETCH_TIMEOUT_MS = 5_000;
    private static final int PREFETCH_RADIUS = 2;
    private static final int MAX_PREFETCH_CHUNKS = 192;  // safety cap for pathologically long paths
    private static final int MAX_BATCH = 64; // block-data types per unknown-block hop
    /** Conservative answer when a shape can't be read at all: acts as a solid obstacle. */
    private static final BlockProfile SOLID_FALLBACK = BlockProfile.create(
            List.of(new BoundingBox(0, 0, 0, 1, 1, 1)), false, false, false, false);

    private final Long2ObjectOpenHashMap<ChunkSnapshot> chunks = new Long2ObjectOpenHashMap<>();
    /**
     * Keys whose fetch failed or was skipped; chunkAt and fetchAround never request them again, so
     * such a chunk stays open air for the life of this view.
     */
    private final LongOpenHashSet missing = new LongOpenHashSet();
    /** Block data the server could not resolve — not retried this run. */
    private final Set<BlockData> unresolvable = new HashSet<>();
    /** Block data whose passability override could not be resolved — not searched again this run. */
    private final Set<BlockData> overrideUnresolvable = new HashSet<>();
    /**
     * MIN_VALUE can never equal a real chunk coordinate, since x >> 4 of any int lies within
     * ±2^27, so the first chunkAt call always misses this one-entry cache.
     */
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;
    @Nullable
    private ChunkSnapshot lastChunk;

    private ChunkSnapshotView(@NotNull World world) {
        super(world);
    }

    /** Creates an empty view; chunks are fetched lazily around each queried block. */
    @NotNull
    public static ChunkSnapshotView create(@NotNull World world) {
        return new ChunkSnapshotView(world);
    }

    /**
     * Creates a view pre-loaded with a corridor around the given waypoints. Blocks outside the
     * corridor are still fetched on demand.
     */
    @NotNull
    public static ChunkSnapshotView create(@NotNull World world, @NotNull List<Location> waypoints) {
        ChunkSnapshotView view = new ChunkSnapshotView(world);
        view.prefetch(waypoints);
        return view;
    }

    /**
     * Packs chunk X into the high 32 bits and chunk Z into the low 32; the mask stops a negative Z
     * from sign-extending over X. For example, key(1, -1) is 0x00000001_FFFFFFFF, and fetch
     * unpacks it with k >> 32 and (int) k.
     */
    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private void prefetch(@NotNull List<Location> waypoints) {
        LongOpenHashSet wanted = new LongOpenHashSet();
        // With a single waypoint the segment loop below does not run, so it gets a zero-length
        // corridor; this case skips the world check the loop applies.
        if (waypoints.size() == 1) {                // degenerate corridor: a path of one node
            addCorridor(wanted, waypoints.getFirst().getX(), waypoints.getFirst().getZ(),
                    waypoints.getFirst().getX(), waypoints.getFirst().getZ());
        }
        for (int i = 0; i < waypoints.size() - 1; i++) {
            Location a = waypoints.get(i);
            Location b = waypoints.get(i + 1);
            if (a.getWorld() == null || b.getWorld() == null
                    || !a.getWorld().equals(getWorld()) || !b.getWorld().equals(getWorld()))
                continue;
            addCorridor(wanted, a.getX(), a.getZ(), b.getX(), b.getZ());
            // The cap is checked only after a whole segment, so the set can overshoot; the copy
            // below trims it.
            if (wanted.size() >= MAX_PREFETCH_CHUNKS) break;
        }
        if (wanted.isEmpty()) return;
        long[] keys = wanted.toLongArray();
        // Hash-set order is arbitrary, so trimming drops arbitrary chunks, not the far end;
        // dropped chunks are fetched on demand later.
        fetch(keys.length > MAX_PREFETCH_CHUNKS ? Arrays.copyOf(keys, MAX_PREFETCH_CHUNKS) : keys);
    }

    /** Marks the chunks along a segment (plus a radius around every 8-block step) — avoids
     * touching chunks the path never passes through. */
    private void addCorridor(@NotNull LongOpenHashSet out, double ax, double az, double bx, double bz) {
        double distance = Math.hypot(bx - ax, bz - az);
        // Samples are at most 8 blocks apart. For example, 20 blocks gives ceil(2.5) = 3 steps,
        // sampled at t = 0, 1/3, 2/3 and 1, each adding a 5x5 chunk square.
        int steps = Math.max(1, (int) Math.ceil(distance / 8.0));
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            // floor before the shift keeps negative coordinates in the right chunk: x = -0.5
            // floors to -1, which lands in chunk -1, not 0.
            int cx = (int) Math.floor(ax + (bx - ax) * t) >> 4;
            int cz = (int) Math.floor(az + (bz - az) * t) >> 4;
            for (int dx = -PREFETCH_RADIUS; dx <= PREFETCH_RADIUS; dx++)
                for (int dz = -PREFETCH_RADIUS; dz <= PREFETCH_RADIUS; dz++)
                    out.add(key(cx + dx, cz + dz));
        }
    }

    /** Caches the 3x3 chunk bubble around a chunk (neighbour scans regularly cross borders). */
    private void fetchAround(int chunkX, int chunkZ) {
        LongArrayList wanted = new LongArrayList(9);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                long k = key(chunkX + dx, chunkZ + dz);
                if (!chunks.containsKey(k) && !missing.contains(k))
                    wanted.add(k);
            }
        if (!wanted.isEmpty()) fetch(wanted.toLongArray());
    }

    /** Snapshots the given chunks on the main thread (without loading them unless configured to)
     * and adds them to the cache. */
    private void fetch(long @NotNull [] keys) {
        World world = getWorld();
        Callable<Long2ObjectOpenHashMap<ChunkSnapshot>> task = () -> {
            Long2ObjectOpenHashMap<ChunkSnapshot> result = new Long2ObjectOpenHashMap<>();
            for (long k : keys) {
                // Caught per key so one failing chunk does not cost the rest of the batch.
                try {
                    int cx = (int) (k >> 32);
                    int cz = (int) k;
                    // Unloaded chunks are left out unless configured, and so end up in missing.
                    if (world.isChunkLoaded(cx, cz) || NpcApi.config.loadChunksOnPath())
                        result.put(k, world.getChunkAt(cx, cz).getChunkSnapshot(false, false, false));
                } catch (Throwable ignored) {
                    // chunk not ready — treated as missing
                }
            }
            return result;
        };

        Long2ObjectOpenHashMap<ChunkSnapshot> fetched = null;
        try {
            // On the main thread the task runs inline; waiting on callSyncMethod there would block
            // on a task that can only run after this call returns.
            if (Bukkit.isPrimaryThread())
                fetched = task.call();
            else
                fetched = Bukkit.getScheduler().callSyncMethod(NpcApi.plugin, task)
                        .get(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; fetched stays null, so every key is marked missing.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // snapshot hop timed out or failed — every key below becomes missing
        }
        // Every requested key lands in exactly one of chunks or missing.
        for (long k : keys) {
            ChunkSnapshot snapshot = fetched == null ? null : fetched.get(k);
            if (snapshot != null)
                chunks.put(k, snapshot);
            else
                missing.add(k);
        }
    }

    @Nullable
    private ChunkSnapshot chunkAt(int chunkX, int chunkZ) {
        // A null snapshot is cached here too, so repeated reads in an unobtainable chunk skip the
        // map lookups.
        if (chunkX == lastChunkX && chunkZ == lastChunkZ) return lastChunk;
        long k = key(chunkX, chunkZ);
        ChunkSnapshot snapshot = chunks.get(k);
        if (snapshot == null && !missing.contains(k)) {
            fetchAround(chunkX, chunkZ);
            snapshot = chunks.get(k);
        }
        lastChunkX = chunkX;
        lastChunkZ = chunkZ;
        lastChunk = snapshot;
        return snapshot;
    }

    @Override
    @NotNull
    public BlockProfile profileAt(int x, int y, int z) {
        // Out-of-world heights read as open space.
        if (y < getMinY() || y >= getMaxY()) return BlockProfile.EMPTY;
        ChunkSnapshot snapshot = chunkAt(x >> 4, z >> 4);
        if (snapshot == null) return BlockProfile.EMPTY;   // unobtainable chunk → treated as open air
        // The mask gives the in-chunk coordinate for negatives too: x = -1 is chunk -1, local 15.
        int lx = x & 15;
        int lz = z & 15;
        Material type = snapshot.getBlockType(lx, y, lz);
        if (type.isAir()) return BlockProfile.EMPTY;
        BlockData data = snapshot.getBlockData(lx, y, lz);
        BlockProfile profile = BlockProfile.cached(data);
        return profile != null ? profile : resolveUnknown(data, x, y, z);
    }

    @Override
    protected boolean testPassableOverride(int x, int y, int z) {
        if (y < getMinY() || y >= getMaxY()) return false;
        ChunkSnapshot snapshot = chunkAt(x >> 4, z >> 4);
        if (snapshot == null) return false;
        BlockData data = snapshot.getBlockData(x & 15, y, z & 15);
        Boolean verdict = PassableOverrides.cached(data);
        // overrideUnresolvable keeps a state from triggering another main-thread hop on every
        // query.
        if (verdict == null && !overrideUnresolvable.contains(data)) {
            // the bulk pass resolves the override from the real block on the main thread
            resolveUnknown(data, x, y, z);
            verdict = PassableOverrides.cached(data);
            if (verdict == null) overrideUnresolvable.add(data);
        }
        return verdict != null && verdict;
    }

    /**
     * Resolves the profiles of every uncached block state found in a 7x7x7 neighbourhood around the
     * given position with a single main-thread hop. Returns the profile for the queried data.
     */
    @NotNull
    private BlockProfile resolveUnknown(@NotNull BlockData data, int x, int y, int z) {
        if (unresolvable.contains(data)) return fallback(data);

        List<Pending> pending = new ArrayList<>();
        Set<BlockData> seen = new HashSet<>();
        // The queried state goes in first, so it is always part of the batch even when the cap is
        // hit.
        pending.add(new Pending(data, x, y, z));
        seen.add(data);
        search:
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                int wx = x + dx;
                int wz = z + dz;
                // Reads the map directly, not through chunkAt, so the scan never fetches;
                // positions in uncached chunks are skipped.
                ChunkSnapshot snapshot = chunks.get(key(wx >> 4, wz >> 4));
                if (snapshot == null) continue;
                for (int dy = -3; dy <= 3; dy++) {
                    int wy = y + dy;
                    if (wy < getMinY() || wy >= getMaxY()) continue;
                    if (snapshot.getBlockType(wx & 15, wy, wz & 15).isAir()) continue;
                    BlockData other = snapshot.getBlockData(wx & 15, wy, wz & 15);
                    // skip states whose profile and override are both cached already
                    if (BlockProfile.cached(other) != null && PassableOverrides.cached(other) != null) continue;
                    // seen queues each distinct state once, however often it repeats in the 343
                    // positions.
                    if (seen.add(other)) {
                        pending.add(new Pending(other, wx, wy, wz));
                        // MAX_BATCH includes the queried state; the labelled break leaves all
                        // three loops.
                        if (pending.size() >= MAX_BATCH) break search;
                    }
                }
            }

        // One main-thread hop resolves the whole batch: shape and passability override come from
        // the same real Block read, so later lookups on these states are cache hits.
        World world = getWorld();
        Callable<Boolean> task = () -> {
            for (Pending p : pending)
                try {
                    Block block = world.getBlockAt(p.x, p.y, p.z);
                    BlockProfile.resolve(block, p.data);
                    PassableOverrides.resolve(block, p.data);
                } catch (Throwable ignored) {
                    // this block could not be read — its state stays unresolved
                }
            return true;
        };
        try {
            if (Bukkit.isPrimaryThread())
                task.call();
            else
                Bukkit.getScheduler().callSyncMethod(NpcApi.plugin, task)
                        .get(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // hop failed — the re-check below falls back and this data is not retried this run
        }

        // Success is judged only by the cache. If the shape is still unknown, the state is never
        // retried by this view.
        BlockProfile profile = BlockProfile.cached(data);
        if (profile != null) return profile;
        unresolvable.add(data);
        return fallback(data);
    }

    /** Profile for a state that cannot be resolved: a solid full cube for solid materials, open
     * space otherwise. */
    @NotNull
    private static BlockProfile fallback(@NotNull BlockData data) {
        return data.getMaterial().isSolid() ? SOLID_FALLBACK : BlockProfile.EMPTY;
    }

    /** A block state queued for resolution, with world coordinates for the main-thread hop. */
    private record Pending(BlockData data, int x, int y, int z) {
    }
}
