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
 * A pathfinder that moves the entity's bounding box over a fine grid instead of whole blocks.
 * Nodes lie {@link #getGridStep() gridStep} apart, anchored at the start position, and the route
 * takes shortcuts wherever the box can walk a straight line, so paths run at any angle.
 */
public class BoundingBoxPathfinder extends AbstractPathfinder
{
    /**
     * Body height used by {@link #resolveGroundSupport}, that of a standing player.
     */
    private static final double SUPPORT_BODY_HEIGHT = 1.8;

    private final double gridStep;

    /**
     * Assigned from copy() in the constructor, so this instance does not hold the caller's
     * reference.
     */
    private final NavOptions options;

    /**
     * Creates a bounding-box pathfinder with natural movement options and a heuristic weight of
     * 1.25.
     *
     * @param maxIterations The maximum number of iterations allowed for pathfinding.
     * @param allowDiagonal Whether diagonal movement is allowed between grid points.
     * @param entityHeight  The height of the entity navigating the path.
     * @param entityWidth   The width of the entity navigating the path.
     * @param gridStep      The distance between neighbouring grid nodes, in blocks.
     */
    public BoundingBoxPathfinder(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth, double gridStep)
    {
        this(maxIterations, allowDiagonal, entityHeight, entityWidth, gridStep, NavOptions.natural().heuristicWeight(1.25));
    }

    /**
     * Creates a bounding-box pathfinder with custom navigation options.
     *
     * @param maxIterations The maximum number of iterations allowed for pathfinding.
     * @param allowDiagonal Whether diagonal movement is allowed between grid points.
     * @param entityHeight  The height of the entity navigating the path.
     * @param entityWidth   The width of the entity navigating the path.
     * @param gridStep      The distance between neighbouring grid nodes, in blocks.
     * @param options       The navigation options defining behavior and capabilities.
     */
    public BoundingBoxPathfinder(int maxIterations, boolean allowDiagonal, double entityHeight, double entityWidth, double gridStep,
                                 @NotNull NavOptions options)
    {
        super(maxIterations, allowDiagonal, entityHeight, entityWidth);
        this.gridStep = gridStep;
        this.options = options.copy();
    }

    /**
     * @return the distance between neighbouring grid nodes, in blocks
     */
    public double getGridStep()
    {
        return gridStep;
    }

    /**
     * Finds the floor a body of the given width stands on at {@code x/z}: the highest support top
     * from one block below {@code feetY} up to a step above it on which the body, widened by
     * {@code pad}, fits.
     *
     * @param world      The world to read.
     * @param x          The x-coordinate of the body's centre.
     * @param feetY      The height of the feet.
     * @param z          The z-coordinate of the body's centre.
     * @param width      The width of the body.
     * @param pad        Extra room the body needs on every side.
     * @param stepHeight How far above the feet a floor may lie.
     * @return the support found, invalid when there is none
     */
    @NotNull
    public static FootSupport resolveGroundSupport(@NotNull World world, double x, double feetY, double z, double width, double pad, double stepHeight)
    {
        NavSpace space = new NavSpace(new LiveBlockView(world), SUPPORT_BODY_HEIGHT, width, NavOptions.natural());
        double top = space.supportTop(x, z, space.getSupportRadius(), feetY - 1.0, feetY + stepHeight, true, pad);
        return new FootSupport(!Double.isNaN(top), top);
    }

    /**
     * Searches for a path between two {@link Location}s on this pathfinder's grid, returning the
     * path points and the movement types.
     *
     * @param start            The starting location of the path.
     * @param end              The ending location of the path.
     * @param progressListener An optional BiConsumer receiving progress updates.
     * @return A {@link PathResult}, or {@code null} if no path could be found or the locations are in different worlds.
     * @throws PathfindingUtils.PathfindingException If an error occurs during the pathfinding process.
     */
    @Override
    @Nullable
    public PathResult getPathResult(@NotNull Location start, @NotNull Location end, @Nullable BiConsumer<Double, Integer> progressListener)
            throws PathfindingUtils.PathfindingException
    {
        World world = start.getWorld();
        if(world == null || end.getWorld() == null || !world.equals(end.getWorld()))
        {
            report(PathingResult.DIFFERENT_WORLDS, 0);
            return null;
        }

        NavSpace space = new NavSpace(resolveView(world, start, end), entityHeight, entityWidth, effectiveOptions(options));
        // The any-angle variant of the grid search: a node may link straight back to its parent's
        // parent when the box can walk that line.
        GridSearch search = new GridSearch(space, gridStep, true, allowDiagonal, maxIterations);
        search.setCancellation(cancellation());
        search.setVisualizer(visualizer());

        try
        {
            return search.search(start, end, progressListener);
        }
        finally
        {
            report(search.result(), search.iterations());
        }
    }

    /**
     * The floor found by {@link #resolveGroundSupport}.
     *
     * @param valid whether a floor was found
     * @param feetY the height the feet stand at on it ({@code NaN} when invalid)
     */
    public record FootSupport(boolean valid, double feetY)
    {
    }
}
