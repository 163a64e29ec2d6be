package de.prinevex.npc.api.pathfinding.environment;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.scheduler.SchedulerProvider;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
 * A {@link BlockView} reading an immutable {@link ChunkSnapshot} per chunk, so block lookups are pure
 * array reads once a snapshot is held. Loaded chunks are snapshotted on their owning region (directly
 * when the calling thread owns it); unloaded chunks are loaded first if the config allows it - synchronously
 * on the main thread of a non-Folia server, otherwise asynchronously followed by a region hop.
 *
 * <p>Block shapes come from the {@link BlockProfile#cached(BlockData)} cache plus a scheduled
 * {@link BlockProfile#resolve(Block, BlockData)} for state keys not seen before. Voxels in a chunk whose
 * snapshot is unavailable report no collision at all.
 */
public final class ChunkSnapshotView extends BlockView
{
    /** Upper bound for a snapshot fetch batch or a resolve pass - a stuck load reports no collision. */
    private static final long FETCH_TIMEOUT_MS = 5_000L;

    /** Chunk radius around each corridor sample that gets snapshotted up front. */
    private static final int PREFETCH_RADIUS = 2;

    /**
     * Cap on the chunks snapshotted up front; anything beyond is fetched on demand by {@link #chunkAt}.
     */
    private static final int MAX_PREFETCH_CHUNKS = 192;

    /** Cap on the block-state keys collected for one pass of {@link #resolveUnknown}. */
    private static final int MAX_BATCH = 64;

    /** Fallback shape for unresolvable solid blocks - a full cube. */
    private static final BlockProfile SOLID_FALLBACK =
            BlockProfile.create(List.of(new BoundingBox(0, 0, 0, 1, 1, 1)), false, false, false, false);

    private final Long2ObjectOpenHashMap<ChunkSnapshot> chunks = new Long2ObjectOpenHashMap<>();

    /** Chunks already tried and failed - never re-attempted within this view's lifetime. */
    private final LongOpenHashSet missing = new LongOpenHashSet();

    /** Block-state keys whose shape could not be resolved - served by a coarse fallback from then on. */
    private final Set<BlockData> unresolvable = new HashSet<>();

    /** Block-state keys with no {@link PassableOverrides} verdict even after a resolve pass - not retried. */
    private final Set<BlockData> overrideUnresolvable = new HashSet<>();

    /**
     * Integer.MIN_VALUE can never equal x >> 4 for an int x, so the first lookup always misses.
     * lastChunk may be null, which caches a missing chunk as well.
     */
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;
    @Nullable private ChunkSnapshot lastChunk;

    private ChunkSnapshotView(@NotNull World world)
    {
        super(world);
    }

    /** An empty view that fetches lazily - use when the corridor is not known up front. */
    @NotNull
    public static ChunkSnapshotView create(@NotNull World world)
    {
        return new ChunkSnapshotView(world);
    }

    /** A view pre-populated with the chunks along the given waypoints. */
    @NotNull
    public static ChunkSnapshotView create(@NotNull World world, @NotNull List<Location> waypoints)
    {
        ChunkSnapshotView view = new ChunkSnapshotView(world);
        view.prefetch(waypoints);
        return view;
    }

    /**
     * Packs chunkX into the high 32 bits and chunkZ into the low 32. The mask stops a negative
     * chunkZ from sign-extending over chunkX. For example, (1, -1) becomes 0x00000001FFFFFFFF, and
     * (int) (k >> 32) and (int) k give back 1 and -1.
     */
    private static long key(int chunkX, int chunkZ)
    {
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    /**
     * Chunks around each corridor segment in this world within {@link #PREFETCH_RADIUS}, truncated to
     * {@link #MAX_PREFETCH_CHUNKS} and snapshotted in one bounded batch - stepping at 8-block
     * granularity keeps the prefetch independent of how far apart the waypoints fall. A single
     * waypoint gets the same halo around the point.
     */
    private void prefetch(@NotNull List<Location> waypoints)
    {
        LongOpenHashSet wanted = new LongOpenHashSet();
        // With one waypoint the segment loop below never runs, because size() - 1 is 0. The
        // zero-length corridor gives that point its halo instead. An empty list adds nothing and
        // returns below.
        if (waypoints.size() == 1)
        {
            addCorridor(wanted, waypoints.getFirst().getX(), waypoints.getFirst().getZ(),
                    waypoints.getFirst().getX(), waypoints.getFirst().getZ());
        }
        for (int i = 0; i < waypoints.size() - 1; i++)
        {
            Location a = waypoints.get(i);
            Location b = waypoints.get(i + 1);
            if (a.getWorld() == null || b.getWorld() == null || !a.getWorld().equals(getWorld()) || !b.getWorld().equals(getWorld()))
                continue;

            addCorridor(wanted, a.getX(), a.getZ(), b.getX(), b.getZ());
            // One segment can push the set past the cap before this check, which is why the key
            // array is truncated again below.
            if (wanted.size() >= MAX_PREFETCH_CHUNKS)
                break;
        }
        if (wanted.isEmpty())
            return;

        long[] keys = wanted.toLongArray();
        // The truncation keeps the first keys in hash-set order, not in corridor order.
        fetch(keys.length > MAX_PREFETCH_CHUNKS ? Arrays.copyOf(keys, MAX_PREFETCH_CHUNKS) : keys);
    }

    private void addCorridor(@NotNull LongOpenHashSet out, double ax, double az, double bx, double bz)
    {
        double distance = Math.hypot(bx - ax, bz - az);
        // Samples are at most 8 blocks apart. For example, a 20-block segment gives ceil(2.5) = 3
        // steps, with samples at t = 0, 1/3, 2/3 and 1. The minimum of 1 keeps a zero-length
        // segment from dividing by zero.
        int steps = Math.max(1, (int) Math.ceil(distance / 8));
        for (int s = 0; s <= steps; s++)
        {
            double t = (double) s / steps;
            // Flooring before >> 4 keeps negative coordinates in the right chunk. For example,
            // -0.5 floors to -1, which is chunk -1, while a plain cast would give 0.
            int cx = ((int) Math.floor(ax + (bx - ax) * t)) >> 4;
            int cz = ((int) Math.floor(az + (bz - az) * t)) >> 4;

            // Each sample adds a 5x5 square of 25 chunks, and overlaps between samples collapse in
            // the set.
            for (int dx = -PREFETCH_RADIUS; dx <= PREFETCH_RADIUS; dx++)
                for (int dz = -PREFETCH_RADIUS; dz <= PREFETCH_RADIUS; dz++)
                    out.add(key(cx + dx, cz + dz));
        }
    }

    /** Snapshots the requested chunk and those of its eight neighbours not yet cached or missing, as one batch. */
    private void fetchAround(int chunkX, int chunkZ)
    {
        LongArrayList wanted = new LongArrayList(9);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
            {
                long k = key(chunkX + dx, chunkZ + dz);
                // Chunks that are already cached, or already failed, are left out, so a failure is
                // never retried.
                if (!chunks.containsKey(k) && !missing.contains(k))
                    wanted.add(k);
            }
        if (!wanted.isEmpty())
            fetch(wanted.toLongArray());
    }

    /** Snapshots every chunk of the batch concurrently within one shared deadline, filling maps and misses. */
    private void fetch(long @NotNull [] keys)
    {
        World world = getWorld();
        List<CompletableFuture<ChunkSnapshot>> futures = new ArrayList<>(keys.length);
        // All loads are started before any wait, so they run concurrently rather than one after
        // another.
        for (long k : keys)
            futures.add(snapshotAsync(world, (int) (k >> 32), (int) k));

        // One deadline covers the whole batch, so the total wait stays around 5 s however many
        // chunks there are. Futures that finished early still return with 0 ns remaining.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(FETCH_TIMEOUT_MS);
        boolean interrupted = false;
        for (int i = 0; i < keys.length; i++)
        {
            ChunkSnapshot snapshot = null;
            // After an interrupt the remaining keys are not waited on and are marked missing. The
            // interrupt flag was already restored.
            if (!interrupted)
            {
                try
                {
                    long remaining = Math.max(0, deadline - System.nanoTime());
                    snapshot = futures.get(i).get(remaining, TimeUnit.NANOSECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    interrupted = true;
                }
                catch (ExecutionException | TimeoutException e)
                {
                    // unavailable - the chunk is marked missing below
                }
            }
            // A null result (unloaded, not allowed to load, failed or timed out) puts the key in
            // missing for the rest of this view's lifetime.
            if (snapshot != null)
                chunks.put(keys[i], snapshot);
            else
                missing.add(keys[i]);
        }
    }

    @NotNull
    private static Location centerOf(@NotNull World world, int chunkX, int chunkZ)
    {
        // This location is only used to pick the owning region; the block centre and the minimum
        // height carry no other meaning.
        return new Location(world, (chunkX << 4) + 8, world.getMinHeight(), (chunkZ << 4) + 8);
    }

    /** Runs a task on the chunk's owning region thread and completes once it (or its guard) finished. */
    @NotNull
    private static CompletableFuture<Void> runOnChunk(@NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task)
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable guarded = () ->
        {
            try
            {
                task.run();
            }
            catch (Throwable ignored)
            {
                // completes below - the caller falls back to defaults
            }
            finally
            {
                done.complete(null);
            }
        };

        // When the caller already owns the region, the task runs inline. Queuing it instead would
        // leave the caller waiting in get() on a task only its own thread can run, until the
        // deadline passes.
        if (Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ))
        {
            guarded.run();
            return done;
        }

        try
        {
            SchedulerProvider.get().runSyncAtLocation(centerOf(world, chunkX, chunkZ), guarded);
        }
        catch (Throwable throwable)
        {
            done.complete(null); // scheduling failed - complete without running the task
        }
        return done;
    }

    /**
     * Snapshots the chunk - loaded chunks on their region thread, unloaded ones after loading them if
     * the config allows it. Unavailable chunks complete with {@code null}.
     */
    @NotNull
    private CompletableFuture<ChunkSnapshot> snapshotAsync(@NotNull World world, int chunkX, int chunkZ)
    {
        CompletableFuture<ChunkSnapshot> result = new CompletableFuture<>();

        // The chunk can unload before the region task runs, so takeSnapshot checks again there.
        if (world.isChunkLoaded(chunkX, chunkZ))
        {
            takeSnapshot(world, chunkX, chunkZ, result);
            return result;
        }

        // Without the chunk-loading opt-in, an unloaded chunk is reported unavailable instead of loaded.
        if (!NpcApi.config.loadChunksOnPath())
        {
            result.complete(null);
            return result;
        }
        // On the main thread of a non-Folia server, load and snapshot the chunk synchronously.
        if (!de.prinevex.npc.api.scheduler.SchedulerProvider.isFolia() && org.bukkit.Bukkit.isPrimaryThread())
        {
            try
            {
                // The three false flags leave out the height map and biome data, so only block
                // reads are valid on these snapshots.
                result.complete(world.getChunkAt(chunkX, chunkZ).getChunkSnapshot(false, false, false));
            }
            catch (Throwable t)
            {
                result.complete(null);
            }
            return result;
        }

        // Async chunk load (generating if needed); the snapshot then re-checks on the region thread
        // that the chunk is still loaded and completes with null otherwise.
        try
        {
            // true lets the load generate the chunk if it does not exist yet.
            world.getChunkAtAsync(chunkX, chunkZ, true).whenComplete((chunk, error) ->
            {
                if (error == null && chunk != null)
                    takeSnapshot(world, chunkX, chunkZ, result);
                else
                    result.complete(null);
            });
        }
        catch (Throwable throwable)
        {
            result.complete(null);
        }

        return result;
    }

    private void takeSnapshot(@NotNull World world, int chunkX, int chunkZ, @NotNull CompletableFuture<ChunkSnapshot> result)
    {
        CompletableFuture<Void> done = runOnChunk(world, chunkX, chunkZ, () ->
        {
            if (!world.isChunkLoaded(chunkX, chunkZ))
                return;
            result.complete(world.getChunkAt(chunkX, chunkZ).getChunkSnapshot(false, false, false));
        });
        // complete() only takes effect on the first call. This therefore only matters when the
        // task returned early, threw, or was never scheduled, and it turns each of those cases
        // into a null result.
        done.thenRun(() -> result.complete(null));
    }

    @Nullable
    private ChunkSnapshot chunkAt(int chunkX, int chunkZ)
    {
        // This single-entry cache returns null for a missing chunk without touching either map.
        if (chunkX == lastChunkX && chunkZ == lastChunkZ)
            return lastChunk;

        long k = key(chunkX, chunkZ);
        ChunkSnapshot snapshot = chunks.get(k);
        // Keys in missing are never fetched again. A miss fetches the 3x3 block of neighbours in
        // the same batch.
        if (snapshot == null && !missing.contains(k))
        {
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
    public BlockProfile profileAt(int x, int y, int z)
    {
        if (y < getMinY() || y >= getMaxY())
            return BlockProfile.EMPTY;

        ChunkSnapshot snapshot = chunkAt(x >> 4, z >> 4);
        if (snapshot == null)
            return BlockProfile.EMPTY;

        // & 15 gives the local coordinate for negative values too. For example, x = -1 gives lx =
        // 15 in chunk -1.
        int lx = x & 15;
        int lz = z & 15;

        Material type = snapshot.getBlockType(lx, y, lz);
        if (type.isAir())
            return BlockProfile.EMPTY;

        BlockData data = snapshot.getBlockData(lx, y, lz);
        BlockProfile profile = BlockProfile.cached(data);
        return profile != null ? profile : resolveUnknown(data, x, y, z);
    }

    /**
     * Reads the verdict from the {@link PassableOverrides} cache; an unknown key triggers one resolve
     * pass around the voxel, then the cache is read again. Keys still without a verdict are not retried.
     */
    @Override
    protected boolean testPassableOverride(int x, int y, int z)
    {
        if (y < getMinY() || y >= getMaxY())
            return false;

        ChunkSnapshot snapshot = chunkAt(x >> 4, z >> 4);
        if (snapshot == null)
            return false;

        BlockData data = snapshot.getBlockData(x & 15, y, z & 15);
        Boolean verdict = PassableOverrides.cached(data);
        // An unknown key gets one resolve pass. If it still has no verdict after that, it is
        // recorded in overrideUnresolvable and is never resolved again.
        if (verdict == null && !overrideUnresolvable.contains(data))
        {
            resolveUnknown(data, x, y, z);
            verdict = PassableOverrides.cached(data);
            if (verdict == null)
                overrideUnresolvable.add(data); // not retried
        }
        // No verdict counts as not passable.
        return verdict != null && verdict;
    }

    /**
     * Resolves the shape of a block whose state key is unseen - the block itself first and any other
     * unresolved key in its 7x7x7 neighbourhood along. A state that still resolves to nothing is
     * served by {@link #fallback} from then on.
     */
    @NotNull
    private BlockProfile resolveUnknown(@NotNull BlockData data, int x, int y, int z)
    {
        // Known failures skip the region hop and go straight to the coarse shape.
        if (unresolvable.contains(data))
            return fallback(data);

        // Collect the unresolved keys of the block and its neighbourhood in the cached snapshots and
        // resolve each key once: content-equal voxels share a cached profile, so each distinct key
        // needs exactly one sample. Capped at MAX_BATCH keys per pass.
        List<Pending> pending = new ArrayList<>();
        Set<BlockData> seen = new HashSet<>();
        pending.add(new Pending(data, x, y, z));
        seen.add(data);
        outer:
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
            {
                int wx = x + dx;
                int wz = z + dz;
                // Only chunks that are already cached are scanned here, so collecting neighbours
                // never starts a fetch.
                ChunkSnapshot snapshot = chunks.get(key(wx >> 4, wz >> 4));
                if (snapshot == null)
                    continue;

                for (int dy = -3; dy <= 3; dy++)
                {
                    int wy = y + dy;
                    if (wy < getMinY() || wy >= getMaxY())
                        continue;

                    if (snapshot.getBlockType(wx & 15, wy, wz & 15).isAir())
                        continue;

                    BlockData other = snapshot.getBlockData(wx & 15, wy, wz & 15);
                    // A key counts as unresolved while either its profile or its override verdict is uncached.
                    if ((BlockProfile.cached(other) == null || PassableOverrides.cached(other) == null) && seen.add(other))
                    {
                        pending.add(new Pending(other, wx, wy, wz));
                        // The 7x7x7 neighbourhood has 343 voxels, but at most 64 distinct keys are
                        // kept. The queried key always comes first, so it is always included.
                        if (pending.size() >= MAX_BATCH)
                            break outer;
                    }
                }
            }

        World world = getWorld();
        // Grouping by chunk means each region gets one hop for all of its keys.
        Long2ObjectOpenHashMap<List<Pending>> byChunk = new Long2ObjectOpenHashMap<>();
        for (Pending p : pending)
            byChunk.computeIfAbsent(key(p.x >> 4, p.z >> 4), k -> new ArrayList<>()).add(p);

        // One region hop per chunk, all in flight at once, bounded by a single shared deadline.
        List<CompletableFuture<Void>> running = new ArrayList<>(byChunk.size());
        for (LongIterator iterator = byChunk.keySet().iterator(); iterator.hasNext(); )
        {
            long chunkKey = iterator.nextLong();
            int cx = (int) (chunkKey >> 32);
            int cz = (int) chunkKey;
            List<Pending> group = byChunk.get(chunkKey);
            running.add(runOnChunk(world, cx, cz, () ->
            {
                // Checked again on the region thread, because the chunk may have unloaded since it
                // was snapshotted.
                if (!world.isChunkLoaded(cx, cz))
                    return; // stays unresolved - the caller's fallback covers it
                for (Pending p : group)
                {
                    try
                    {
                        Block block = world.getBlockAt(p.x, p.y, p.z);
                        BlockProfile.resolve(block, p.data);
                        PassableOverrides.resolve(block, p.data);
                    }
                    catch (Throwable ignored)
                    {
                        // this block stays unresolved
                    }
                }
            }));
        }
        try
        {
            // Tasks still running after the timeout are not cancelled. They may fill the caches
            // later.
            CompletableFuture.allOf(running.toArray(new CompletableFuture[0])).get(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException | TimeoutException ignored)
        {
            // use whatever resolved in time
        }

        // Only the queried key decides the result here. Resolving the neighbours just warms the
        // cache.
        BlockProfile profile = BlockProfile.cached(data);
        if (profile != null)
            return profile;

        unresolvable.add(data);
        return fallback(data);
    }

    @NotNull
    private static BlockProfile fallback(@NotNull BlockData data)
    {
        // Solid materials get a full cube and all others get no collision.
        return data.getMaterial().isSolid() ? SOLID_FALLBACK : BlockProfile.EMPTY;
    }

    private record Pending(BlockData data, int x, int y, int z)
    {
    }
}
