package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Goal} backed by a path-following algorithm.
 * <p>
 * Pathfinding lets an NPC compute a route through the level to reach a goal.
 * In this API this is achieved by a {@link AbstractPathfinder pathfinding algorithm}.
 * <p>
 * By default the pathfinder factory from the API configuration is used. It can be switched
 * with any algorithm depending on the desired NPC's nature.
 */
public abstract class PathfindingGoal extends Goal
{
    /**
     * Read from the config when each goal is constructed, so later config changes do not reach
     * existing goals.
     */
    protected AbstractPathfinder.PathfinderFactory<? extends AbstractPathfinder> pathfinder = NpcApi.config.pathfinderFactory();

    /**
     * Creates a pathfinding goal.
     *
     * @param priority this goal's priority
     */
    protected PathfindingGoal(@NotNull Priority priority)
    {
        super(priority);
    }

    /**
     * Copy constructor.
     *
     * @param goal goal to copy
     */
    protected PathfindingGoal(@NotNull PathfindingGoal goal)
    {
        // Only the priority is taken from the source goal.
        super(goal.getPriority());
        // The copy shares the source's factory instance and replaces the config default set by the
        // initializer.
        this.pathfinder = goal.pathfinder;
    }

    /**
     * Specifies the pathfinder algorithm to use, alongside its configuration.
     *
     * @param pathfinder the pathfinder factory
     */
    public void setPathfinder(@NotNull AbstractPathfinder.PathfinderFactory<? extends AbstractPathfinder> pathfinder)
    {
        this.pathfinder = pathfinder;
    }

    /**
     * @return the pathfinder factory used
     */
    public @NotNull AbstractPathfinder.PathfinderFactory<? extends AbstractPathfinder> getPathfinder()
    {
        return pathfinder;
    }
}
