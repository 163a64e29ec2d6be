package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
     * existing goals. It is not saved with the goal: a goal read back from a file has none and
     * searches with the factory in the config.
     */
    protected transient AbstractPathfinder.PathfinderFactory<? extends AbstractPathfinder> pathfinder = NpcApi.config.pathfinderFactory();

    /**
     * Whether the walk last started by {@link #walk} is still searching its path or walking it.
     */
    protected transient boolean walking;

    /**
     * When the last path search of {@link #walk} failed, in milliseconds since the epoch, or 0.
     */
    protected transient long lastFailure;

    /**
     * Counts the walks started; a search or walk only reports back while it is the newest one.
     */
    private transient volatile int walkRun;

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

    /**
     * Searches a path through {@code points} off the main thread with this goal's pathfinder and
     * the NPC's size, then lets the NPC walk it, followed by the locations of {@code tail}. A walk
     * that is already running goes on until the new path is found and is replaced then.
     *
     * @param npc           the NPC that walks
     * @param points        the waypoints, the first one usually the NPC's location
     * @param tail          a path walked right after the searched one, or {@code null}
     * @param maxIterations the iteration limit of the search
     * @param allowDiagonal whether diagonal moves are allowed
     * @param speed         the walking speed
     * @param withRotation  whether the NPC turns into the walking direction
     */
    protected void walk(@NotNull NPC npc, @NotNull List<Location> points, @Nullable Path tail, int maxIterations, boolean allowDiagonal,
                        double speed, boolean withRotation)
    {
        int run = ++walkRun;
        walking = true;
        double scale = npc.getOption(NpcOption.SCALE);
        PathfindingUtils.builder(points)
                .factory(pathfinder)
                .maxIterations(maxIterations)
                .allowDiagonalMovement(allowDiagonal)
                .entityHeight(npc.entity == null ? 1.8 : npc.entity.getBoundingBox().getYSize() * scale)
                .entityWidth(npc.entity == null ? 0.6 : npc.entity.getBoundingBox().getXSize() * scale)
                .capabilities(npc.getNavCapabilities())
                .cancelled(() -> run != walkRun)
                .buildAsync()
                // The search ends on another thread; the NPC is only moved on the main thread.
                .whenComplete((path, error) -> Bukkit.getScheduler().runTask(NpcApi.plugin, () ->
                {
                    if(run != walkRun)
                        return;
                    if(path == null)
                    {
                        walking = false;
                        lastFailure = System.currentTimeMillis();
                        return;
                    }
                    Path route = path;
                    if(tail != null)
                    {
                        // Moves are kept only when both parts know the move into each location.
                        boolean typed = path.getMoves().size() == path.asLocations().size() && tail.getMoves().size() == tail.asLocations().size();
                        route = new Path(Stream.concat(path.asLocations().stream(), tail.asLocations().stream()).toList(),
                                typed ? Stream.concat(path.getMoves().stream(), tail.getMoves().stream()).toList() : null);
                    }
                    if(npc.isWalking())
                        npc.cancelWalking();
                    npc.walkTo(route, speed, true, result ->
                    {
                        if(run == walkRun)
                            walking = false;
                    }, withRotation, null);
                }));
    }

    /**
     * Stops the walk started by {@link #walk}, whether it is still searching or already walking.
     *
     * @param npc the NPC
     */
    protected void stopWalking(@NotNull NPC npc)
    {
        // Raised first, so a callback of the cancelled walk is ignored.
        walkRun++;
        if(walking && npc.isWalking())
            npc.cancelWalking();
        walking = false;
    }
}
