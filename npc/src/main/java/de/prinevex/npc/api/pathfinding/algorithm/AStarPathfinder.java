package de.prinevex.npc.api.pathfinding.algorithm;

import de.prinevex.npc.api.pathfinding.PathResult;
import de.prinevex.npc.api.pathfinding.PathingResult;
import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;

import java.util.function.BiConsumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the A* pathfinding algorithm for Minecraft.
 * This class extends {@link AbstractPathfinder} and provides specific logic for finding paths
 * within a Minecraft environment using the A* search algorithm.
 * It handles world data snapshotting, path validation, and execution of the A* search.
 */
public class AStarPathfinder extends AbstractPathfinder
{

    /**
     * Assigned from copy() in the constructor, so this instance does not hold the caller's
     * reference.
     */
    private final NavOptions options;

    /**
     * Constructs an AStarPathfinder instance.
     * Initializes the pathfinder with basic configuration parameters, using natural movement options.
     *
     * @param maxIterations The maximum number of iterations allowed for pathfinding to prevent infinite loops.
     * @param allowDiagonal A boolean indicating if diagonal movement is allowed between grid points.
     * @param entityHeight  The height of the entity navigating the path.
     * @param entityWidth   The width of the entity navigating the path.
     */
    public AStarPathfinder(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth)
    {
        // The short form passes NavOptions.natural(), not NavOptions.defaults(); the ASTAR factory
        // ends up here, while ASTAR_GRID bakes in defaults().
        this(maxIterations, allowDiagonal, entityHeight, entityWidth, NavOptions.natural());
    }

    /**
     * Constructs an AStarPathfinder instance with custom navigation options.
     * Initializes the pathfinder with configurable behavior and capabilities.
     *
     * @param maxIterations The maximum number of iterations allowed for pathfinding to prevent infinite loops.
     * @param allowDiagonal A boolean indicating if diagonal movement is allowed between grid points.
     * @param entityHeight  The height of the entity navigating the path.
     * @param entityWidth   The width of the entity navigating the path.
     * @param options       The navigation options defining behavior and capabilities.
     */
    public AStarPathfinder(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth, @NotNull NavOptions options)
    {
        super(maxIterations, allowDiagonal, entityHeight, entityWidth);
        this.options = options.copy();
    }

    /**
     * Checks if an entity of a given size can occupy a specific position in the world.
     * Instantiates a freshly configured {@link NavSpace} for the given parameters, which provides
     * a convenient way to perform a single-point fit check without manual setup.
     *
     * @param world        The world to validate against.
     * @param tx           The x-coordinate of the position to check.
     * @param ty           The y-coordinate of the position to check.
     * @param tz           The z-coordinate of the position to check.
     * @param entityHeight The height of the entity.
     * @param entityWidth  The width of the entity.
     * @return {@code true} if the entity fits at the position (not colliding with solid blocks), {@code false} otherwise.
     */
    public static boolean isPositionValid(@NotNull World world, double tx, double ty, double tz, double entityHeight, double entityWidth)
    {
        // Uses a LiveBlockView and NavOptions.defaults() whatever options a pathfinder was
        // configured with, and builds a new NavSpace on every call, so it suits one-off checks.
        return new NavSpace(new LiveBlockView(world), entityHeight, entityWidth, NavOptions.defaults())
                .fits(tx, ty, tz, 0.0);
    }

    /**
     * Searches for a path between two {@link Location}s using the A* algorithm,
     * returning the full result including both the path points and the movement types.
     *
     * @param start            The starting location of the path.
     * @param end              The ending location of the path.
     * @param progressListener An optional BiConsumer receiving progress updates.
     * @return A {@link PathResult} containing the route and per-node movement types,
     * or {@code null} if no path could be found or the locations are in different worlds.
     * @throws PathfindingUtils.PathfindingException If an error occurs during the pathfinding process.
     */
    @Override
    @Nullable
    public PathResult getPathResult(@NotNull Location start,
                                    @NotNull Location end,
                                    @Nullable BiConsumer<Double, Integer> progressListener)
            throws PathfindingUtils.PathfindingException
    {
        World world = start.getWorld();
        // A null world on either endpoint is also reported as DIFFERENT_WORLDS, so getLastResult()
        // cannot separate that from a true cross-world request.
        if(world == null || end.getWorld() == null || !world.equals(end.getWorld()))
        {
            report(PathingResult.DIFFERENT_WORLDS, 0);
            // No search runs on this path, so the reported iteration count is 0.
            return null;
        }

        // Capabilities are applied per call, so a mask set through useCapabilities affects the
        // next search without rebuilding the pathfinder.
        NavSpace space = new NavSpace(resolveView(world, start, end), entityHeight, entityWidth,
                effectiveOptions(options));
        GridSearch search = new GridSearch(space, 1.0, false, allowDiagonal, maxIterations);
        // Cancellation and visualizer are read when the search is set up, so values set before the
        // call apply to this run.
        search.setCancellation(cancellation());
        search.setVisualizer(visualizer());

        try
        {
            return search.search(start, end, progressListener);
        }
        finally
        {
            // Runs on every path: success, no-path, iteration cap, or an exception mid-search.
            report(search.result(), search.iterations());
        }
    }
}
