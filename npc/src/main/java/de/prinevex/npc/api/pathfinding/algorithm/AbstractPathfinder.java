package de.prinevex.npc.api.pathfinding.algorithm;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.pathfinding.PathResult;
import de.prinevex.npc.api.pathfinding.PathingResult;
import de.prinevex.npc.api.pathfinding.environment.BlockProfile;
import de.prinevex.npc.api.pathfinding.environment.BlockView;
import de.prinevex.npc.api.pathfinding.environment.ChunkSnapshotView;
import de.prinevex.npc.api.pathfinding.environment.PassableOverrides;
import de.prinevex.npc.api.pathfinding.environment.WorldAccess;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.api.pathfinding.util.PathVisualizer;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for pathfinding algorithms in a Minecraft world.
 */
public abstract class AbstractPathfinder
{
    /**
     * Maximum allowed iterations during the pathfinding process.
     */
    protected final int maxIterations;

    /**
     * Flag indicating whether diagonal movement is allowed.
     */
    protected final boolean allowDiagonal;

    /**
     * Height of the entity that will navigate the path.
     */
    protected final double entityHeight;

    /**
     * Width of the entity that will navigate the path.
     */
    protected final double entityWidth;

    /**
     * Optional view that resolveView uses instead of a snapshot, but only for searches in the same
     * world.
     */
    @Nullable
    private BlockView blockView;

    @Nullable
    private NavCapabilities capabilities;

    @Nullable
    private BooleanSupplier cancellation;

    @Nullable
    private PathVisualizer visualizer;

    /**
     * Starts as NO_PATH so getLastResult() is never null, even before the first run.
     */
    private PathingResult lastResult = PathingResult.NO_PATH;

    /**
     * Stays 0 until the first report() call.
     */
    private int lastIterations;

    public AbstractPathfinder(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth)
    {
        this.maxIterations = maxIterations;
        this.allowDiagonal = allowDiagonal;
        this.entityHeight = entityHeight;
        this.entityWidth = entityWidth;
    }

    /* ------------------------------------------------------------------ */
    /*  Static helpers                                                      */
    /* ------------------------------------------------------------------ */

    /**
     * Checks if the given block is a safe floor for an entity to stand on.
     * A safe floor is defined as an accessible, non-air, non-liquid, and solid block.
     *
     * @param block The {@link Block} to check.
     * @return {@code true} if the block is a safe floor, {@code false} otherwise.
     */
    public static boolean isSafeFloor(@Nullable Block block)
    {
        // Access is checked before the type is read, so a block in an area WorldAccess rejects is
        // never a floor, whatever it is made of.
        if(block == null || !WorldAccess.canAccess(block.getWorld(), block.getX(), block.getZ()))
        {
            return false;
        }

        Material type = block.getType();
        // Air and liquids are rejected before the passability and override checks, so no override
        // can make them a floor.
        if(type.isAir() || block.isLiquid())
        {
            return false;
        }
        // The block must not be passable, and the configured passable override must not match it.
        return !block.isPassable() && !NpcApi.config.pathfindingPassableOverride().test(block);
    }

    /**
     * Extracts the cached collision boxes from the given block.
     *
     * @param block The {@link Block} to process.
     * @return An {@link Collection} of {@link BoundingBox}es representing the block's collision shape.
     */
    @NotNull
    public static Collection<BoundingBox> getBlockBoxes(@NotNull Block block)
    {
        // Goes through BlockProfile, whose cached results are discarded by clearBoxCache().
        return BlockProfile.of(block.getBlockData(), block.getWorld(),
                block.getX(), block.getY(), block.getZ()).shape();
    }

    /**
     * Clears the cached bounding boxes and passability results for all blocks.
     */
    public static void clearBoxCache()
    {
        // Both caches are cleared together; clearing only one would leave shape and passability
        // results out of step with each other.
        BlockProfile.clearCache();
        PassableOverrides.clear();
    }

    /**
     * Packs block coordinates into a single long to use as a hash map key.
     * The coordinates are packed as follows:
     * - Bits 52-63: y (12 bits)
     * - Bits 26-51: z (26 bits)
     * - Bits  0-25: x (26 bits)
     *
     * @param x The x-coordinate of the block.
     * @param y The y-coordinate of the block.
     * @param z The z-coordinate of the block.
     * @return A long representing the packed block coordinates.
     */
    public static long packBlockCoord(int x, int y, int z)
    {
        // x and z keep their low 26 bits and y its low 12, so coordinates equal modulo 2^26 (x, z)
        // or 2^12 (y) share a key. Example: (1, 2, 3) gives 1 + (3 << 26) + (2 << 52) =
        // 9,007,199,456,067,585. x = -1 masks to 67,108,863 and collides with that value, and a
        // negative y sets the sign bit, giving a negative key.
        return ((long) (x & 0x3ffffff)) |
                (((long) (z & 0x3ffffff)) << 26) |
                (((long) (y & 0xfff)) << 52);
    }

    /**
     * Supplies the {@link BlockView} this pathfinder samples during a query, or clears it.
     * When set, it overrides the usual {@link ChunkSnapshotView} snapshotting in
     * {@link #resolveView(World, Location, Location)} for searches in the view's world.
     *
     * @param view The view to use, or {@code null} to restore default snapshotting.
     * @return This pathfinder for chaining.
     */
    @NotNull
    public AbstractPathfinder useBlockView(@Nullable BlockView view)
    {
        // Read by resolveView when a search starts; a view for another world is passed over, not
        // rejected here.
        this.blockView = view;
        return this;
    }

    /**
     * Sets the movement capabilities the search is restricted to. When set, the configured
     * navigation options are restricted by them (see {@link #effectiveOptions(NavOptions)}).
     *
     * @param capabilities The capability mask, or {@code null} to clear it.
     * @return This pathfinder for chaining.
     */
    @NotNull
    public AbstractPathfinder useCapabilities(@Nullable NavCapabilities capabilities)
    {
        this.capabilities = capabilities;
        return this;
    }

    /**
     * Sets a visualizer that receives each block the search visits.
     *
     * @param visualizer A consumer receiving the location, or {@code null} to disable.
     * @return This pathfinder for chaining.
     */
    @NotNull
    public AbstractPathfinder useVisualizer(@Nullable Consumer<Location> visualizer)
    {
        // A plain consumer is wrapped with PathVisualizer.ofVisited. This method and
        // usePathVisualizer write the same field, so whichever is called last wins.
        this.visualizer = visualizer == null ? null : PathVisualizer.ofVisited(visualizer);
        return this;
    }

    /**
     * Sets a {@link PathVisualizer} that is handed to the search, or {@code null} to disable.
     *
     * @param visualizer The listener, or {@code null} to disable.
     * @return This pathfinder for chaining.
     */
    @NotNull
    public AbstractPathfinder usePathVisualizer(@Nullable PathVisualizer visualizer)
    {
        // Replaces any visualizer set through useVisualizer, since both share this field.
        this.visualizer = visualizer;
        return this;
    }

    /**
     * Sets a cancellation predicate that is handed to the search.
     *
     * @param cancellation A predicate, or {@code null} to disable cancellation.
     * @return This pathfinder for chaining.
     */
    @NotNull
    public AbstractPathfinder useCancellation(@Nullable BooleanSupplier cancellation)
    {
        this.cancellation = cancellation;
        return this;
    }

    /**
     * @return the visualizer, or {@code null} when disabled.
     */
    @Nullable
    protected PathVisualizer visualizer()
    {
        return visualizer;
    }

    /**
     * @return the cancellation predicate, or {@code null} when disabled.
     */
    @Nullable
    protected BooleanSupplier cancellation()
    {
        return cancellation;
    }

    /**
     * @return the capability mask, or {@code null} when unrestricted.
     */
    @Nullable
    public NavCapabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * Returns the outcome of the most recent pathfinding run on this instance
     * ({@link PathingResult#NO_PATH} before any run). A single {@code null} from
     * {@link #getPath} means very different things depending on this value.
     */
    @NotNull
    public PathingResult getLastResult()
    {
        return lastResult;
    }

    /**
     * Returns how many search iterations the most recent run consumed.
     */
    public int getLastIterations()
    {
        return lastIterations;
    }

    /**
     * Records the outcome of a run; subclasses call this once per search so
     * {@link #getLastResult()} and {@link #getLastIterations()} can be read afterwards.
     */
    protected void report(@NotNull PathingResult result, int iterations)
    {
        // Instance-level state: each run overwrites the previous values, so concurrent searches on
        // one instance overwrite each other's outcome.
        this.lastResult = result;
        this.lastIterations = iterations;
    }

    /**
     * Returns the navigation options the search may use: the pathfinder's configured options,
     * re-capped by the capability mask when one is set.
     */
    @NotNull
    protected NavOptions effectiveOptions(@NotNull NavOptions configured)
    {
        // Without a mask the configured options are returned unchanged; with one, restrict()
        // decides what remains.
        return capabilities == null ? configured : capabilities.restrict(configured);
    }

    /**
     * Resolves the {@link BlockView} a single search runs against: either the view supplied
     * via {@link #useBlockView(BlockView)} (when it targets the same world), or a fresh
     * {@link ChunkSnapshotView} built over both endpoints.
     *
     * @param world The world both endpoints live in.
     * @param start The path's start.
     * @param end   The path's end.
     * @return The view to sample for this search.
     */
    @NotNull
    protected BlockView resolveView(@NotNull World world, @NotNull Location start, @NotNull Location end)
    {
        BlockView view = this.blockView;
        // A view for a different world is passed over without error, and the search falls back to
        // a snapshot.
        if(view != null && view.getWorld().equals(world)) return view;
        // A new snapshot is built for every search that does not use the supplied view.
        return ChunkSnapshotView.create(world, List.of(start, end));
    }

    /**
     * Performs the pathfinding operation to find a path between the given start and end locations.
     * This is a convenience method that delegates to {@link #getPath(Location, Location, BiConsumer)}
     * without a progress listener.
     *
     * @param start The starting {@link Location} of the path.
     * @param end   The ending {@link Location} of the path.
     * @return A {@link List} of {@link Location} objects representing the path,
     * or {@code null} if no path is found or an error occurs.
     * @throws PathfindingUtils.PathfindingException If an error occurs during the pathfinding process.
     */
    @Nullable
    public List<Location> getPath(@NotNull Location start, @NotNull Location end) throws PathfindingUtils.PathfindingException
    {
        // Passing null means no progress updates are delivered.
        return getPath(start, end, null);
    }

    /**
     * Performs the pathfinding operation to find a path between the given start and end locations,
     * providing optional progress updates.
     *
     * @param start            The starting {@link Location} of the path.
     * @param end              The ending {@link Location} of the path.
     * @param progressListener An optional {@link BiConsumer} receiving progress updates.
     * @return A {@link List} of {@link Location} objects representing the path,
     * or {@code null} if no path is found or an error occurs.
     * @throws PathfindingUtils.PathfindingException If an error occurs during the pathfinding process.
     */
    @Nullable
    public final List<Location> getPath(@NotNull Location start, @NotNull Location end, @Nullable BiConsumer<Double, Integer> progressListener)
            throws PathfindingUtils.PathfindingException
    {
        // Final so that subclasses implement only getPathResult; both entry points then share the
        // same outcome reporting.
        PathResult result = getPathResult(start, end, progressListener);
        // Move types are dropped here; callers that need them must call getPathResult.
        return result == null ? null : result.points();
    }

    /**
     * Performs the pathfinding operation, returning both the path points
     * <em>and</em> the per-node move types.
     *
     * @param start            The starting {@link Location} of the path.
     * @param end              The ending {@link Location} of the path.
     * @param progressListener Optional progress listener.
     * @return A {@link PathResult}, or {@code null} if no path is found or an error occurs.
     * @throws PathfindingUtils.PathfindingException If an error occurs during the pathfinding process.
     */
    @Nullable
    public abstract PathResult getPathResult(@NotNull Location start, @NotNull Location end,
                                             @Nullable BiConsumer<Double, Integer> progressListener)
            throws PathfindingUtils.PathfindingException;

    /**
     * Factory for constructing {@link AbstractPathfinder} implementations.
     *
     * @param <T> The concrete pathfinder type this factory produces.
     */
    public interface PathfinderFactory<T extends AbstractPathfinder>
    {

        /**
         * A plain A* without baked-in navigation options.
         */
        PathfinderFactory<AStarPathfinder> ASTAR = new AStarFactory(null);

        /**
         * A plain A* with the default navigation options baked in.
         */
        PathfinderFactory<AStarPathfinder> ASTAR_GRID = new AStarFactory(NavOptions.defaults());

        /**
         * A bounding-box search sampling at a step of {@code 0.25}.
         */
        PathfinderFactory<BoundingBoxPathfinder> BOUNDING_BOX = new BoundingBoxFactory(0.25, null);

        /**
         * A {@link BoundingBoxPathfinder} sampling {@code gridStep} offsets per axis,
         * with its default navigation options.
         *
         * @param gridStep The sub-block sampling step.
         * @return The factory.
         */
        static PathfinderFactory<BoundingBoxPathfinder> boundingBox(double gridStep)
        {
            // Passing null options leaves the choice of options to BoundingBoxPathfinder's own
            // constructor.
            return new BoundingBoxFactory(gridStep, null);
        }

        /**
         * A {@link BoundingBoxPathfinder} at the given step with the given options.
         *
         * @param gridStep The sub-block sampling step.
         * @param options  The navigation options.
         * @return The factory.
         */
        static PathfinderFactory<BoundingBoxPathfinder> boundingBox(double gridStep, @NotNull NavOptions options)
        {
            return new BoundingBoxFactory(gridStep, options);
        }

        /**
         * An {@link AStarPathfinder} driven by the given options.
         *
         * @param options The navigation options.
         * @return The factory.
         */
        static PathfinderFactory<AStarPathfinder> astar(@NotNull NavOptions options)
        {
            return new AStarFactory(options);
        }

        /**
         * Creates a new pathfinder.
         */
        T create(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth);

        /**
         * Navigation options baked into pathfinders this factory produces, or {@code null} when
         * none are baked in (as for the shared {@link #ASTAR}).
         *
         * @return The baked-in options, or {@code null}.
         */
        @Nullable
        NavOptions getOptions();

        /**
         * @param options The navigation options.
         */
        record AStarFactory(@Nullable NavOptions options) implements PathfinderFactory<AStarPathfinder>
        {
            @Override
            @NotNull
            public AStarPathfinder create(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth)
            {
                // Null options selects the four-argument constructor, which uses
                // NavOptions.natural(), so ASTAR and ASTAR_GRID search with different options.
                return options == null
                       ? new AStarPathfinder(maxIterations, allowDiagonal, entityHeight, entityWidth)
                       : new AStarPathfinder(maxIterations, allowDiagonal, entityHeight, entityWidth, options);
            }

            @Override
            public NavOptions getOptions()
            {
                // Null for ASTAR, even though its pathfinders still run with NavOptions.natural().
                return options;
            }
        }

        /**
         * @param gridStep The sub-block sampling step.
         * @param options  The navigation options, or {@code null} for the pathfinder's defaults.
         */
        record BoundingBoxFactory(double gridStep, @Nullable NavOptions options)
                implements PathfinderFactory<BoundingBoxPathfinder>
        {
            @Override
            @NotNull
            public BoundingBoxPathfinder create(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth)
            {
                // The gridStep is forwarded unchanged in both branches; only the options argument
                // differs.
                return options == null
                       ? new BoundingBoxPathfinder(maxIterations, allowDiagonal, entityHeight, entityWidth, gridStep)
                       : new BoundingBoxPathfinder(maxIterations, allowDiagonal, entityHeight, entityWidth, gridStep, options);
            }

            @Override
            @Nullable
            public NavOptions getOptions()
            {
                // Null means the pathfinder's own defaults apply, not that no options are used.
                return options;
            }
        }
    }
}
