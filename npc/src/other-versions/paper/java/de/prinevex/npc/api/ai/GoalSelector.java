package de.prinevex.npc.api.ai;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.environment.WorldAccess;
import de.prinevex.npc.api.scheduler.PluginTask;
import de.prinevex.npc.api.scheduler.SchedulerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives the {@link Goal}s registered on one NPC.
 *
 * <h2>How the tick works</h2>
 * <ol>
 *   <li>Goals queued for removal are removed once they allow it.</li>
 *   <li>{@link #refreshGoals()} re-pulls the registered goals from the NPC when the list changed, and at
 *       least once every {@link #FULL_REFRESH_TICKS} ticks.</li>
 *   <li>If no goal is running, a candidate is selected; while no player can see the NPC this happens
 *       only every {@link #getIdleSelectionInterval()} ticks, or never if
 *       {@link #setPauseWithoutViewers(boolean)} is {@code true}.</li>
 *   <li>{@code ALWAYS} goals are preferred; otherwise a goal is picked weighted-randomly by its
 *       priority weight. A running goal is only replaced by a non-{@code ALWAYS} goal when it
 *       {@link Goal#canBeInterrupted(NPC) allows} it.</li>
 *   <li>The running goal is ticked while {@code canContinue()} returns true, otherwise it is stopped.</li>
 * </ol>
 *
 * <p>Each tick is scheduled individually at the NPC's location and reschedules itself after it ran.
 * Goal state is guarded by {@link #lock}. If the NPC's chunk is not loaded, scheduling is retried later.</p>
 */
public class GoalSelector
{
    private static final int DEFAULT_IDLE_SELECTION_INTERVAL = 20;

    /** How often (in ticks) the goal cache is rebuilt even if the goal list looks unchanged. */
    private static final int FULL_REFRESH_TICKS = 100;

    /** Ticks during which nothing is selected or ticked after a goal threw an exception. */
    private static final int ERROR_COOLDOWN_TICKS = 40;
    private static final long ERROR_LOG_INTERVAL_MS = 10_000;

    private final NPC npc;
    /** Goals waiting to be removed (applied on a tick once the goal allows it). */
    private final Set<Goal> removalQueue = ConcurrentHashMap.newKeySet();

    /** Guards the goal state during ticks and region jobs. */
    private final ReentrantLock lock = new ReentrantLock();

    /** Tick generation; incremented on stop/start to discard ticks already in flight. */
    private final AtomicInteger generation = new AtomicInteger();
    /** The currently pending tick task — held only so it can be cancelled promptly. */
    private final AtomicReference<PluginTask> scheduled = new AtomicReference<>();

    /** Cached, re-usable buffer for the candidate selection. */
    private final List<Goal> usableBuffer = new ArrayList<>();
    /** Throttled logging of exceptions thrown by goals (goal+phase -> last log time). */
    private final Map<String, Long> lastErrorLog = new HashMap<>();

    private volatile Goal currentGoal;
    private volatile boolean running;
    private volatile long tickInterval;
    private volatile boolean pauseWithoutViewers         = false;
    private volatile int     idleSelectionInterval       = DEFAULT_IDLE_SELECTION_INTERVAL;

    private int idleCounter = DEFAULT_IDLE_SELECTION_INTERVAL;
    /** Remaining ticks during which no goal is selected/ticked (after an exception). */
    private int errorCooldown;

    private List<Goal> cachedSource;
    /**
     * Volatile so invalidateGoalCache() from any thread forces the next refresh.
     */
    private volatile int cachedSize = -1;
    private int refreshCounter;

    private Goal[] goals        = new Goal[0];
    private Goal[] alwaysGoals  = new Goal[0];

    /**
     * Creates a selector for the given NPC, with the standard 1-tick interval.
     */
    public GoalSelector(@NotNull NPC npc)
    {
        this.npc = npc;
        this.tickInterval = 1L;
    }

    /* ------------------------------------------------------------------ */
    /* Goals                                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Registers a goal on this NPC. @return this selector for chaining
     */
    @NotNull
    public GoalSelector addGoal(@NotNull Goal goal)
    {
        npc.addGoal(goal);
        invalidateGoalCache();
        return this;
    }

    /**
     * Removes a goal from this NPC. @return this selector for chaining
     */
    @NotNull
    public GoalSelector removeGoal(@NotNull Goal goal)
    {
        npc.removeGoal(goal);
        invalidateGoalCache();
        return this;
    }

    /**
     * Stops {@code goal} if it is the currently running one. Runs in the NPC's region under the
     * selector lock.
     */
    @NotNull
    public GoalSelector stopGoalIfRunning(@NotNull Goal goal)
    {
        if (currentGoal == goal)
            runInRegion(() ->
            {
                // Checked again inside the job because the current goal can change before the job
                // runs in the region.
                if (currentGoal == goal)
                {
                    safeStop(goal);
                    currentGoal = null;
                }
            });
        return this;
    }

    /**
     * Checks whether a goal can be removed now, otherwise queues it for removal. @return {@code true}
     * if it can be removed immediately; {@code false} if it was queued for removal instead.
     */
    public boolean queueGoalForRemoval(@NotNull Goal goal)
    {
        // A goal that is not running can be removed by the caller right away.
        if (currentGoal != goal)
            return true;

        Location location = npc.getLocation();
        // From a thread that does not own the NPC's region the goal is not asked; it is queued and
        // decided on a later tick.
        if (location.getWorld() != null && !WorldAccess.isOwned(location))
        {
            removalQueue.add(goal);
            return false;
        }

        lock.lock();
        try
        {
            if (goal.canBeRemovedNow(npc))
                return true;
            removalQueue.add(goal);
            return false;
        }
        finally
        {
            lock.unlock();
        }
    }

    /** Whether {@code goal} is currently waiting to be removed. */
    public boolean isGoalQueuedForRemoval(@NotNull Goal goal)
    {
        return removalQueue.contains(goal);
    }

    /** The goals currently registered on this NPC. @return a new list */
    @NotNull
    public ArrayList<Goal> getGoals()
    {
        return new ArrayList<>(npc.getGoals());
    }

    /** The goal that is currently running, or {@code null}. */
    @Nullable
    public Goal getCurrentGoal()
    {
        return currentGoal;
    }

    /* ------------------------------------------------------------------ */
    /* Lifecycle                                                          */
    /* ------------------------------------------------------------------ */

    /**
     * Starts the tick loop. No-op if already running.
     */
    public void start()
    {
        synchronized (this)
        {
            if (running)
                return;
            running = true;
            // Makes the first tick without viewers select at once.
            idleCounter = idleSelectionInterval;
            scheduleTick(generation.incrementAndGet(), 1L);
        }
    }

    /**
     * Stops the tick loop and the current goal. No-op if not running.
     */
    public void stop()
    {
        synchronized (this)
        {
            if (!running)
                return;
            running = false;
            generation.incrementAndGet();
            // Cancelling only drops the pending task; a tick already running exits at its
            // generation checks.
            PluginTask task = scheduled.getAndSet(null);
            if (task != null)
                task.cancel();
        }

        // The goal is stopped outside the monitor, in the NPC's region under lock.
        runInRegion(() ->
        {
            Goal goal = currentGoal;
            if (goal != null)
            {
                safeStop(goal);
                currentGoal = null;
            }
        });
    }

    private void scheduleTick(int gen, long delay)
    {
        // Ticks from an older generation end here, so a stop()/start() pair leaves only the newest
        // loop rescheduling itself.
        if (!running || gen != generation.get())
            return;
        try
        {
            Location location = npc.getLocation().clone();
            World world = location.getWorld();
            // Block to chunk coordinate. The arithmetic shift floors negatives, e.g. x = 33 gives
            // 2 and x = -1 gives -1.
            int chunkX = location.getBlockX() >> 4, chunkZ = location.getBlockZ() >> 4;
            if (world == null || !world.isChunkLoaded(chunkX, chunkZ))
            {
                // Nothing is scheduled at an unloaded chunk. The check is retried every 20 ticks
                // on the global scheduler until the chunk loads or the loop stops.
                remember(SchedulerProvider.get().runDelayed(() -> scheduleTick(gen, 1L), 20L), gen);
                return;
            }
            PluginTask task = SchedulerProvider.get().runLaterAtLocation(
                    location, () -> runTick(gen), Math.max(1L, delay));
            remember(task, gen);
        }
        catch (Throwable t)
        {
            // Any scheduling failure ends the loop without logging; it only runs again after
            // start().
            running = false;
        }
    }

    private void remember(@Nullable PluginTask task, int gen)
    {
        scheduled.set(task);
        // Storing first and then re-checking the generation closes the race with stop(): if stop()
        // emptied the slot before this task was stored, the task would stay pending, so it is
        // cancelled here.
        if (task != null && gen != generation.get())
            task.cancel();
    }

    private void runTick(int gen)
    {
        if (!running || gen != generation.get())
            return;

        // The re-schedule happens outside the lock.
        boolean off = false;
        lock.lock();
        try
        {
            // Checked again under the lock because stop() may have run between the first check and
            // acquiring the lock.
            if (!running || gen != generation.get())
                return;

            Location location = npc.getLocation();
            // In a region this thread does not own, the tick is skipped and retried after one tick
            // instead of tickInterval, scheduled at the NPC's new location.
            if (location.getWorld() != null && !WorldAccess.isOwned(location))
                off = true; // wrong region: maybe movement just crossed a boundary
            else
                tick();
        }
        catch (Throwable t)
        {
            try
            {
                NpcApi.plugin.getLogger().log(Level.WARNING, "NPC goal selector failed", t);
            }
            catch (Throwable ignored)
            {
            }
        }
        finally
        {
            lock.unlock();
        }
        // Rescheduled after the lock is released; an exception thrown by tick() is logged and does
        // not end the loop.
        scheduleTick(gen, off ? 1L : tickInterval);
    }

    /**
     * Runs {@code job} under the selector lock: directly if the current thread owns the NPC's region
     * (or the NPC has no world), otherwise scheduled in the NPC's region, or on the sync scheduler if
     * the NPC's chunk is not loaded.
     */
    private void runInRegion(@NotNull Runnable job)
    {
        Runnable locked = () ->
        {
            lock.lock();
            try
            {
                job.run();
            }
            finally
            {
                lock.unlock();
            }
        };
        Location location = npc.getLocation();
        World world = location.getWorld();
        boolean direct = false;
        try
        {
            if (world == null || WorldAccess.isOwned(location))
            {
                direct = true;
                locked.run();
            }
            else if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4))
                SchedulerProvider.get().runSync(locked); // chunk not loaded
            else
                SchedulerProvider.get().runSyncAtLocation(location.clone(), locked);
        }
        catch (Throwable t)
        {
            // A job that threw while running directly is not run again.
            if (direct)
            {
                if (t instanceof RuntimeException re)
                    throw re;
                throw (Error) t;
            }
            // Scheduling failed: run directly.
            locked.run();
        }
    }

    /**
     * An executor that runs tasks in the NPC's region under the selector lock.
     */
    @NotNull
    public Executor executor()
    {
        return this::runInRegion;
    }

    /** Whether the tick loop is active. */
    public boolean isRunning()
    {
        return running;
    }

    /** The interval between two goal ticks, in Minecraft ticks. */
    public long getTickInterval()
    {
        return tickInterval;
    }

    /**
     * Changes the interval between two goal ticks, restarting the tick loop if it is active.
     */
    public void setTickInterval(long ticks)
    {
        this.tickInterval = ticks;
        if (running)
        {
            // Restarting also stops the running goal through stop().
            stop();
            start();
        }
    }

    /**
     * Whether the selector pauses while no player can see the NPC (default {@code false}).
     */
    public boolean isPauseWithoutViewers()
    {
        return pauseWithoutViewers;
    }

    /**
     * Sets whether the selector pauses while no player can see the NPC.
     */
    public void setPauseWithoutViewers(boolean pauseWithoutViewers)
    {
        this.pauseWithoutViewers = pauseWithoutViewers;
    }

    /**
     * The number of ticks between goal-candidate selections while no player can see the NPC.
     */
    public int getIdleSelectionInterval()
    {
        return idleSelectionInterval;
    }

    /**
     * Sets the number of ticks between goal-candidate selections while no player can see the NPC.
     */
    public void setIdleSelectionInterval(int ticks)
    {
        // Clamped to at least 1; 1 means a selection on every idle tick.
        this.idleSelectionInterval = Math.max(1, ticks);
    }

    /**
     * Forces {@code goal} to run now, stopping the previous one. Has no effect if the goal is not
     * registered on this NPC.
     */
    public void forceGoal(@NotNull Goal goal)
    {
        // Checked on a copy outside the region; canUse() is not consulted.
        if (!getGoals().contains(goal))
            return;
        runInRegion(() ->
        {
            if (currentGoal != null)
                safeStop(currentGoal);
            // Cleared before start so a failing start leaves no running goal.
            currentGoal = null;
            if (safeStart(goal))
                currentGoal = goal;
        });
    }

    /* ------------------------------------------------------------------ */
    /* Tick internals                                                     */
    /* ------------------------------------------------------------------ */

    private void invalidateGoalCache()
    {
        cachedSize = -1;
    }

    private void refreshGoals()
    {
        List<Goal> source = npc.getGoals();
        int size = source == null ? 0 : source.size();

        // Identity plus size is a cheap change test. A list of the same size that was changed in
        // place is only picked up once refreshCounter reaches FULL_REFRESH_TICKS (100 ticks), and
        // the counter only advances while this test passes. invalidateGoalCache() sets cachedSize
        // to -1, which no size matches.
        if (source == cachedSource && size == cachedSize && ++refreshCounter < FULL_REFRESH_TICKS)
            return;

        refreshCounter = 0;
        cachedSource = source;
        cachedSize = size;

        if (source == null || size == 0)
        {
            goals = new Goal[0];
            alwaysGoals = new Goal[0];
            return;
        }

        // Both arrays are replaced, never changed in place, so a tick keeps iterating a stable
        // snapshot.
        goals = source.toArray(new Goal[0]);

        int always = 0;
        for (Goal g : goals)
            if (g.getPriority() == Goal.Priority.ALWAYS)
                always++;

        alwaysGoals = new Goal[always];
        int i = 0;
        for (Goal g : goals)
            if (g.getPriority() == Goal.Priority.ALWAYS)
                alwaysGoals[i++] = g;
    }

    private void processRemovalQueue()
    {
        if (removalQueue.isEmpty())
            return;

        // Iterates a snapshot because other threads may add to the concurrent set meanwhile. Goals
        // that refuse stay queued and are asked again every tick.
        List<Goal> copy = new ArrayList<>(removalQueue);
        for (Goal goal : copy)
        {
            if (goal == null || !removalQueue.contains(goal))
                continue;
            if (goal.canBeRemovedNow(npc))
            {
                removalQueue.remove(goal);
                npc.removeGoal(goal);
                invalidateGoalCache();
                // A running goal is stopped before it is cleared.
                if (goal == currentGoal)
                {
                    safeStop(goal);
                    currentGoal = null;
                }
            }
        }
    }

    /**
     * Picks an {@link Goal.Priority#ALWAYS} goal (keeping {@code current} when it qualifies again),
     * or {@code null} if none can run.
     */
    @Nullable
    private Goal selectAlways(@Nullable Goal current)
    {
        // Shared buffer, only valid until the next select call; selectAny() calls selectAlways()
        // first, which clears it as well.
        List<Goal> usable = usableBuffer;
        usable.clear();
        for (Goal g : alwaysGoals)
            if (!removalQueue.contains(g) && safeCanUse(g))
                usable.add(g);

        if (usable.isEmpty())
            return null;
        // Keeping the running goal stops tick() from switching between several usable ALWAYS goals
        // each tick.
        if (current != null && usable.contains(current))
            return current;

        return usable.get(ThreadLocalRandom.current().nextInt(usable.size()));
    }

    /**
     * Picks a candidate: an {@code ALWAYS} goal first, otherwise weighted-randomly among the usable
     * non-{@code ALWAYS} goals, or {@code null} if nothing can run.
     */
    @Nullable
    private Goal selectAny(@Nullable Goal current)
    {
        Goal always = selectAlways(current);
        if (always != null)
            return always;

        List<Goal> usable = usableBuffer;
        usable.clear();
        for (Goal g : goals)
        {
            if (g.getPriority() == Goal.Priority.ALWAYS)
                continue;
            if (!removalQueue.contains(g) && safeCanUse(g))
                usable.add(g);
        }

        if (usable.isEmpty())
            return null;

        // A single candidate is taken whatever its weight, even zero.
        if (usable.size() == 1)
            return usable.getFirst();

        int totalWeight = 0;
        for (Goal g : usable)
            totalWeight += g.getPriority().weight;

        // All weights zero: pick uniformly, since nextInt(0) would throw.
        if (totalWeight == 0)
            return usable.get(ThreadLocalRandom.current().nextInt(usable.size()));

        // E.g. weights 3 and 1: totalWeight 4, randomWeight 0..3; 0 to 2 picks the first goal, 3
        // picks the second.
        int randomWeight = ThreadLocalRandom.current().nextInt(totalWeight);
        int currentWeight = 0;
        for (Goal g : usable)
        {
            currentWeight += g.getPriority().weight;
            if (randomWeight < currentWeight)
                return g;
        }
        return usable.getLast();
    }

    /**
     * Throttles an idle selection while no player can see the NPC. @return {@code true} if the tick
     * should be skipped. A viewer switches back to full interval instantly.
     */
    private boolean idleThrottled()
    {
        if (!npc.getViewers().isEmpty())
        {
            idleCounter = idleSelectionInterval;
            return false;
        }
        if (pauseWithoutViewers)
            return true;
        // With an interval of 20, ticks 1 to 19 after a selection are skipped and the 20th
        // selects. Because start() and a visible NPC set the counter to the interval, the first
        // tick without viewers selects at once.
        if (++idleCounter < idleSelectionInterval)
            return true;
        idleCounter = 0;
        return false;
    }

    private void tick()
    {
        // After any goal exception the whole tick is skipped for ERROR_COOLDOWN_TICKS ticks,
        // including the removal queue. A running goal is kept but not ticked.
        if (errorCooldown > 0)
        {
            errorCooldown--;
            return;
        }

        processRemovalQueue();
        refreshGoals();

        Goal current = currentGoal;
        Goal selected;
        if (current == null)
        {
            if (goals.length == 0 || idleThrottled())
                return;
            selected = selectAny(null);
        }
        else
        {
            // While a goal runs, ALWAYS goals are checked every tick; other goals are only
            // considered when the current goal allows interruption.
            selected = selectAlways(current);
            if (selected == null && safeCanBeInterrupted(current))
                selected = selectAny(current);
        }

        if (current != null)
        {
            if (selected != null && selected != current
                    && (selected.getPriority() == Goal.Priority.ALWAYS || safeCanBeInterrupted(current)))
            {
                safeStop(current);
                currentGoal = null;
                if (safeStart(selected))
                    currentGoal = selected;
                return;
            }

            if (safeCanContinue(current))
            {
                if (!safeTick(current))
                {
                    safeStop(current);
                    currentGoal = null;
                }
                return;
            }

            safeStop(current);
            currentGoal = null;
            // If selected is the current goal (an ALWAYS goal still usable), it is started again
            // in this same tick after its stop().
            if (selected == null)
                selected = selectAny(null);
        }

        if (selected != null && safeStart(selected))
            currentGoal = selected;
    }

    /* ------------------------------------------------------------------ */
    /* Fault isolation                                                    */
    /* ------------------------------------------------------------------ */

    private boolean safeCanUse(@NotNull Goal goal)
    {
        try
        {
            return goal.canUse(npc);
        }
        catch (Throwable t)
        {
            report(goal, "canUse", t);
            return false;
        }
    }

    private boolean safeCanContinue(@NotNull Goal goal)
    {
        try
        {
            return goal.canContinue(npc);
        }
        catch (Throwable t)
        {
            report(goal, "canContinue", t);
            return false;
        }
    }

    private boolean safeCanBeInterrupted(@NotNull Goal goal)
    {
        try
        {
            return goal.canBeInterrupted(npc);
        }
        catch (Throwable t)
        {
            report(goal, "canBeInterrupted", t);
            return false;
        }
    }

    private boolean safeStart(@NotNull Goal goal)
    {
        try
        {
            goal.start(npc);
            return true;
        }
        catch (Throwable t)
        {
            report(goal, "start", t);
            // stop() is called even when start() failed; callers then leave currentGoal null.
            safeStop(goal);
            return false;
        }
    }

    private boolean safeTick(@NotNull Goal goal)
    {
        try
        {
            goal.tick(npc);
            return true;
        }
        catch (Throwable t)
        {
            report(goal, "tick", t);
            return false;
        }
    }

    private void safeStop(@NotNull Goal goal)
    {
        try
        {
            goal.stop(npc);
        }
        catch (Throwable t)
        {
            report(goal, "stop", t);
        }
    }

    /**
     * Logs a goal exception (throttled) and starts a short cooldown.
     */
    private void report(@NotNull Goal goal, @NotNull String phase, @NotNull Throwable t)
    {
        // Every reported exception restarts the full cooldown, even when its log line is
        // throttled.
        errorCooldown = ERROR_COOLDOWN_TICKS;

        // One log per goal class and phase every ERROR_LOG_INTERVAL_MS (10 s). The map only grows
        // with distinct class/phase pairs and is only touched while lock is held.
        String key = goal.getClass().getName() + "#" + phase;
        long now = System.currentTimeMillis();
        Long last = lastErrorLog.get(key);
        if (last != null && now - last < ERROR_LOG_INTERVAL_MS)
            return;
        lastErrorLog.put(key, now);

        try
        {
            NpcApi.plugin.getLogger().log(Level.WARNING,
                    "Goal " + goal.getClass().getSimpleName() + " threw an exception in " + phase
                            + "(); the goal was stopped", t);
        }
        catch (Throwable ignored)
        {
        }
    }
}
