package de.prinevex.npc.api.ai;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages a collection of goals (AI behaviors) for an NPC.
 * <p>
 * A {@code GoalSelector} is responsible for ticking goals, selecting which goal should be running,
 * and handling transitions between goals based on priority, interruptibility, and custom logic.
 * It acts as the "brain" of an NPC, deciding what it should do at any given moment.
 */
public class GoalSelector
{
    private final NPC npc;
    private final Set<Goal> removalQueue;
    private Goal currentGoal;
    private BukkitTask task;
    private boolean running;
    private long tickInterval;

    /**
     * Constructs a new {@code GoalSelector} bound to the given NPC. The goals themselves
     * are stored on the NPC instance.
     *
     * @param npc The NPC instance this goal selector's goals will apply to.
     */
    public GoalSelector(@NotNull NPC npc)
    {
        this.removalQueue = new HashSet<>();
        this.npc = npc;
        // Default of 1 evaluates goals every server tick.
        this.tickInterval = 1L;
    }

    /**
     * Adds a goal to the NPC. This is a convenience method that calls the NPC's {@code addGoal} method.
     *
     * @param goal The goal to add.
     * @return this GoalSelector for chaining.
     */
    @NotNull
    public GoalSelector addGoal(@NotNull Goal goal)
    {
        npc.addGoal(goal);
        return this;
    }

    /**
     * Removes a goal from the NPC. This is a convenience method that calls the NPC's {@code removeGoal} method.
     *
     * @param goal The goal to remove.
     * @return this GoalSelector for chaining.
     */
    @NotNull
    public GoalSelector removeGoal(@NotNull Goal goal)
    {
        npc.removeGoal(goal);
        return this;
    }

    /**
     * Immediately stops the goal if it is currently running. This method should be used with
     * caution, as it forcefully terminates a running behavior.
     *
     * @param goal The goal to stop.
     * @return this GoalSelector for chaining.
     */
    @NotNull
    public GoalSelector stopGoalIfRunning(@NotNull Goal goal)
    {
        if(currentGoal == goal)
        {
            currentGoal.stop(npc);
            // Cleared so the next tick selects a goal again, possibly this same one.
            currentGoal = null;
        }
        return this;
    }

    /**
     * Queues a goal for removal. Only the currently running goal that cannot be removed right now
     * is queued; it is removed from the NPC in a later evaluation tick once it can be removed.
     *
     * @param goal The goal to schedule for removal.
     * @return {@code true} if the goal can be removed immediately; {@code false} if it will be removed later.
     */
    public boolean queueGoalForRemoval(@NotNull Goal goal)
    {
        if(currentGoal == goal)
        {
            if(goal.canBeRemovedNow(npc))
            {
                // True means the caller may remove the goal now; this method removes nothing
                // itself. A goal that is not current also returns true.
                return true;
            }
            removalQueue.add(goal);
            return false;
        }
        return true;
    }

    /**
     * Checks if a goal is currently waiting in the removal queue.
     *
     * @param goal The goal to check.
     * @return {@code true} if the goal is scheduled for removal, {@code false} otherwise.
     */
    public boolean isGoalQueuedForRemoval(@NotNull Goal goal)
    {
        return removalQueue.contains(goal);
    }

    /**
     * Returns a copy of the list of goals from the NPC.
     *
     * @return A new {@link ArrayList} containing the NPC's goals.
     */
    @NotNull
    public ArrayList<Goal> getGoals()
    {
        return new ArrayList<>(npc.getGoals());
    }

    /**
     * Gets the goal that is currently being executed.
     *
     * @return The currently active {@link Goal}, or {@code null} if no goal is running.
     */
    @Nullable
    public Goal getCurrentGoal()
    {
        return currentGoal;
    }

    /**
     * Starts the global goal evaluation loop for this GoalSelector.
     * If already running, this method has no effect.
     */
    public void start()
    {
        if(running)
        {
            return;
        }

        this.running = true;

        // A delay of 0 runs the first evaluation on the next scheduler pass. The period is fixed
        // when the task is scheduled.
        task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, this::tick, 0L, tickInterval);
    }

    /**
     * Stops the global goal evaluation loop. If a goal is currently active, it will be stopped.
     */
    public void stop()
    {
        if(!running)
        {
            return;
        }

        running = false;

        if(task != null)
        {
            task.cancel();
            task = null;
        }

        if(currentGoal != null)
        {
            currentGoal.stop(npc);
            currentGoal = null;
        }
    }

    /**
     * Checks if the goal evaluation loop is active.
     *
     * @return {@code true} if the goal selector is running, {@code false} otherwise.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Returns the number of server ticks between each goal evaluation.
     *
     * @return The current tick interval.
     */
    public long getTickInterval()
    {
        return tickInterval;
    }

    /**
     * Sets the interval between goal evaluations. A lower number means goals are checked more
     * frequently, making the NPC more responsive but also potentially more CPU-intensive.
     * If the loop is running, it is restarted with the new interval.
     *
     * @param ticks The new tick interval.
     */
    public void setTickInterval(long ticks)
    {
        this.tickInterval = ticks;
        if(isRunning())
        {
            // The running task keeps its old period, so it has to be rescheduled. This also stops
            // the current goal.
            stop();
            start();
        }
    }

    /**
     * Forces the GoalSelector to switch to a specific goal immediately, bypassing all
     * evaluation logic (interruptibility, priority). The forced goal must still be part of the
     * NPC's goal list.
     *
     * @param goal The goal to force as the current goal.
     */
    public void forceGoal(@NotNull final Goal goal)
    {
        // Checked against a copy of the NPC's goals, using equals.
        if(!getGoals().contains(goal))
        {
            return;
        }

        if(currentGoal != null)
        {
            currentGoal.stop(npc);
        }

        currentGoal = goal;
        currentGoal.start(npc);
    }

    /**
     * Processes the removal queue, checking if any queued goals can now be safely removed.
     */
    private void processRemovalQueue()
    {
        if(removalQueue.isEmpty())
        {
            return;
        }

        // Iterate over a copy, because removing from the set while iterating it would throw
        // ConcurrentModificationException.
        List<Goal> copy = new ArrayList<>(removalQueue);
        for(Goal goal : copy)
        {
            if(goal == null)
            {
                continue;
            }
            if(removalQueue.contains(goal))
            {
                if(goal.canBeRemovedNow(npc))
                {
                    removalQueue.remove(goal);
                    npc.removeGoal(goal);
                    // The removed goal is stopped and cleared as current, so the
                    // next tick selects afresh.
                    if(goal == currentGoal)
                    {
                        currentGoal.stop(npc);
                        currentGoal = null;
                    }
                }
            }
        }
    }

    /**
     * The main tick loop of the selector, called by the scheduled task.
     * It processes the removal queue, finds the best goal to run, and manages goal transitions.
     */
    private void tick()
    {
        // Removals run first, so a goal removed here is not offered for selection in this tick.
        processRemovalQueue();

        final var usableGoals = getGoals().stream().filter(g -> g.canUse(npc)).toList();

        if(usableGoals.isEmpty())
        {
            // When nothing is usable, the current goal is stopped even if it could continue.
            if(currentGoal != null)
            {
                currentGoal.stop(npc);
                currentGoal = null;
            }
            return;
        }

        final var alwaysGoals = usableGoals.stream().filter(g -> g.getPriority() == Goal.Priority.ALWAYS).toList();
        Goal selectedGoal = null;

        // ALWAYS goals take precedence over weighted selection; when several are usable, one is
        // picked uniformly at random each tick.
        if(!alwaysGoals.isEmpty())
        {
            selectedGoal = alwaysGoals.get(ThreadLocalRandom.current().nextInt(alwaysGoals.size()));
        }
        else if(!usableGoals.isEmpty())
        {
            // A single usable goal is taken directly, whatever its weight.
            if(usableGoals.size() == 1)
            {
                selectedGoal = usableGoals.getFirst();
            }
            else
            {
                int totalWeight = usableGoals.stream().mapToInt(g -> g.getPriority().weight).sum();
                // nextInt(0) would throw IllegalArgumentException, so when every weight is 0 the
                // pick is uniform instead.
                if(totalWeight == 0)
                {
                    selectedGoal = usableGoals.get(ThreadLocalRandom.current().nextInt(usableGoals.size()));
                }
                else
                {
                    // Weighted draw. With weights 3 and 1, the total is 4 and randomWeight is 0 to
                    // 3: values 0 to 2 pick the first goal and 3 picks the second.
                    int randomWeight = ThreadLocalRandom.current().nextInt(totalWeight);
                    int currentWeight = 0;
                    for(var g : usableGoals)
                    {
                        currentWeight += g.getPriority().weight;
                        if(randomWeight < currentWeight)
                        {
                            selectedGoal = g;
                            break;
                        }
                    }
                    // Fallback so the selection never stays null if the loop ends without a pick.
                    if(selectedGoal == null)
                    {
                        selectedGoal = usableGoals.getLast();
                    }
                }
            }
        }

        if(currentGoal != null)
        {
            // Switch only to a different goal, and only if it is ALWAYS priority or the current
            // goal allows interruption. Otherwise the current goal keeps running even when another
            // goal was drawn.
            if(selectedGoal != null && selectedGoal != currentGoal && (selectedGoal.getPriority() == Goal.Priority.ALWAYS || currentGoal.canBeInterrupted(npc)))
            {
                currentGoal.stop(npc);
                currentGoal = selectedGoal;
                currentGoal.start(npc);
            }
            else if(currentGoal.canContinue(npc))
            {
                currentGoal.tick(npc);
            }
            else
            {
                // When the selected goal is this same goal, it is stopped here and started again
                // below in the same tick.
                currentGoal.stop(npc);
                currentGoal = null;
            }
        }

        // Start the selected goal if nothing is running (also right after a goal could not continue)
        if(currentGoal == null && selectedGoal != null)
        {
            currentGoal = selectedGoal;
            currentGoal.start(npc);
        }
    }
}
