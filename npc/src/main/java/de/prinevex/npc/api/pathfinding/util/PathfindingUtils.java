package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.PathResult;
import de.prinevex.npc.api.pathfinding.PathingResult;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.MoveType;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry points for searching paths through a list of waypoints off the main thread.
 */
public final class PathfindingUtils
{
    private PathfindingUtils()
    {
    }

    /**
     * Searches a path through the points with the configured pathfinder and a player-sized body.
     *
     * @param points           the waypoints, in order
     * @param maxIterations    the iteration limit of each segment's search
     * @param allowDiagonal    whether diagonal moves are allowed
     * @param progressListener receives the progress (0 to 1) and the iterations used, or {@code null}
     * @return a future completed with the path, or failed with a {@link PathfindingException}
     */
    @NotNull
    public static CompletableFuture<Path> findPathAsync(@NotNull List<Location> points, int maxIterations, boolean allowDiagonal,
                                                       @Nullable BiConsumer<Double, Integer> progressListener)
    {
        return builder(points).maxIterations(maxIterations).allowDiagonalMovement(allowDiagonal).progressListener(progressListener).buildAsync();
    }

    /**
     * Starts configuring a search through the points.
     *
     * @param points the waypoints, in order
     * @return the builder
     */
    @NotNull
    public static Builder builder(@NotNull List<Location> points)
    {
        return new Builder(points);
    }

    /**
     * Configures and starts a path search. Every segment between two waypoints is searched in turn
     * and the results are joined into one {@link Path}.
     */
    public static final class Builder
    {
        /**
         * The listener is handed on every this many search iterations, not on each one.
         */
        private static final int PROGRESS_INTERVAL = 128;

        private final List<Location> points;
        private AbstractPathfinder.PathfinderFactory<?> factory;
        private int maxIterations = 10000;
        private boolean allowDiagonal = true;
        private double entityHeight = 1.8;
        private double entityWidth = 0.6;
        private NavCapabilities capabilities;
        private BiConsumer<Double, Integer> progressListener;
        private PathVisualizer visualizer;
        private BooleanSupplier cancelled;

        private Builder(@NotNull List<Location> points)
        {
            this.points = List.copyOf(points);
        }

        /**
         * @param factory the pathfinder factory, or {@code null} for the one in the API configuration
         * @return this builder
         */
        @NotNull
        public Builder factory(@Nullable AbstractPathfinder.PathfinderFactory<?> factory)
        {
            this.factory = factory;
            return this;
        }

        /**
         * @param maxIterations the iteration limit of each segment's search (default 10000)
         * @return this builder
         */
        @NotNull
        public Builder maxIterations(int maxIterations)
        {
            this.maxIterations = maxIterations;
            return this;
        }

        /**
         * @param allowDiagonal whether diagonal moves are allowed (default true)
         * @return this builder
         */
        @NotNull
        public Builder allowDiagonalMovement(boolean allowDiagonal)
        {
            this.allowDiagonal = allowDiagonal;
            return this;
        }

        /**
         * @param entityHeight the height of the walking body (default 1.8)
         * @return this builder
         */
        @NotNull
        public Builder entityHeight(double entityHeight)
        {
            this.entityHeight = entityHeight;
            return this;
        }

        /**
         * @param entityWidth the width of the walking body (default 0.6)
         * @return this builder
         */
        @NotNull
        public Builder entityWidth(double entityWidth)
        {
            this.entityWidth = entityWidth;
            return this;
        }

        /**
         * @param capabilities the movement capabilities the search is restricted to, or {@code null}
         * @return this builder
         */
        @NotNull
        public Builder capabilities(@Nullable NavCapabilities capabilities)
        {
            this.capabilities = capabilities;
            return this;
        }

        /**
         * @param progressListener receives the overall progress (0 to 1) and the iterations used so far
         * @return this builder
         */
        @NotNull
        public Builder progressListener(@Nullable BiConsumer<Double, Integer> progressListener)
        {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * @param visualizer receives the nodes the search visits, or {@code null}
         * @return this builder
         */
        @NotNull
        public Builder visualizer(@Nullable PathVisualizer visualizer)
        {
            this.visualizer = visualizer;
            return this;
        }

        /**
         * @param cancelled polled while searching; once it returns true the search stops
         * @return this builder
         */
        @NotNull
        public Builder cancelled(@Nullable BooleanSupplier cancelled)
        {
            this.cancelled = cancelled;
            return this;
        }

        /**
         * Runs the search on another thread.
         *
         * @return a future completed with the path, or failed with a {@link PathfindingException}
         * (wrapped in a {@link CompletionException}) when a segment has no path
         */
        @NotNull
        public CompletableFuture<Path> buildAsync()
        {
            return CompletableFuture.supplyAsync(() ->
            {
                try
                {
                    return build();
                }
                catch(PathfindingException e)
                {
                    throw new CompletionException(e);
                }
            });
        }

        @NotNull
        private Path build() throws PathfindingException
        {
            if(points.isEmpty())
                throw new PathfindingException("No path points were given", PathingResult.NO_PATH);

            AbstractPathfinder pathfinder = (factory != null ? factory : NpcApi.config.pathfinderFactory())
                    .create(maxIterations, allowDiagonal, entityHeight, entityWidth);
            pathfinder.useCapabilities(capabilities).usePathVisualizer(visualizer).useCancellation(cancelled);

            // A single point is a path of its own; otherwise the searched segments add every point.
            List<Location> locations = new ArrayList<>(points.size() == 1 ? points : List.of());
            List<MoveType> moves = new ArrayList<>(points.size() == 1 ? List.of(MoveType.WALK) : List.of());
            int segments = points.size() - 1;
            int[] iterationsBefore = {0};
            for(int i = 0; i < segments; i++)
            {
                Location start = points.get(i);
                Location end = points.get(i + 1);
                int segment = i;
                BiConsumer<Double, Integer> listener = progressListener == null ? null : (progress, iterations) ->
                {
                    if(iterations % PROGRESS_INTERVAL == 0)
                        progressListener.accept((segment + progress) / segments, iterationsBefore[0] + iterations);
                };

                PathResult result = pathfinder.getPathResult(start, end, listener);
                if(result == null)
                {
                    PathingResult reason = pathfinder.getLastResult();
                    throw new PathfindingException(reason == PathingResult.CANCELLED ? "The path search was cancelled"
                            : "No path found from " + format(start) + " to " + format(end) + " (" + reason.name().toLowerCase().replace('_', ' ') + ")", reason);
                }
                iterationsBefore[0] += pathfinder.getLastIterations();

                // Each later segment starts where the last one ended, so its first point is left out.
                int from = locations.isEmpty() || result.points().isEmpty() ? 0 : 1;
                locations.addAll(result.points().subList(from, result.points().size()));
                moves.addAll(result.moves().subList(from, result.moves().size()));
            }

            if(progressListener != null)
                progressListener.accept(1.0, iterationsBefore[0]);
            return new Path(locations, moves, points);
        }

        @NotNull
        private static String format(@NotNull Location location)
        {
            return String.format("%.1f %.1f %.1f", location.getX(), location.getY(), location.getZ());
        }
    }

    /**
     * Thrown when a search fails for a reason the caller should report, e.g. an end without ground
     * or a segment without a path.
     */
    public static class PathfindingException extends Exception
    {
        private final PathingResult result;

        /**
         * @param message the reason, shown to players
         * @param result  the outcome of the search
         */
        public PathfindingException(@NotNull String message, @NotNull PathingResult result)
        {
            super(message);
            this.result = result;
        }

        /**
         * @return the outcome of the search
         */
        @NotNull
        public PathingResult getResult()
        {
            return result;
        }
    }
}
