// Part of the stand-in for the Minecraft server: the scheduler, driven by the server tick.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run in {@link #mainThreadHeartbeat()}, which the server calls once a tick on the main
 * thread; within a tick they run in order of due tick, then of scheduling. Async tasks run on a
 * cached thread pool.
 */
public class CraftScheduler implements BukkitScheduler
{
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CraftTask> tasks = new ConcurrentHashMap<>();
    private final Queue<CraftTask> pending = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<CraftTask> queue = new PriorityQueue<>(Comparator.<CraftTask>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public long getCurrentTick()
    {
        return currentTick;
    }

    /** Advances one tick and runs (or starts) every task that is due. */
    public void mainThreadHeartbeat()
    {
        currentTick++;
        for(CraftTask task; (task = pending.poll()) != null; )
            queue.add(task);
        List<CraftTask> again = new ArrayList<>();
        while(!queue.isEmpty() && queue.peek().nextRun <= currentTick)
        {
            CraftTask task = queue.poll();
            if(task.cancelled)
                continue;
            if(task.sync)
                task.run();
            else
                asyncPool.execute(task);
            if(task.period > 0 && !task.cancelled)
            {
                task.nextRun = currentTick + task.period;
                again.add(task);
            } else
                tasks.remove(task.id);
        }
        queue.addAll(again);
    }

    private CraftTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period)
    {
        if(plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if(runnable == null)
            throw new IllegalArgumentException("Task cannot be null");
        CraftTask task = new CraftTask(this, ids.incrementAndGet(), plugin, runnable, sync, period);
        tasks.put(task.id, task);
        // An async task without a delay starts at once in this stub, while CraftBukkit starts it
        // at the next heartbeat.
        if(!sync && delay <= 0)
        {
            asyncPool.execute(task);
            if(period <= 0)
            {
                tasks.remove(task.id);
                return task;
            }
            delay = period;
        }
        task.nextRun = currentTick + Math.max(delay, 0);
        pending.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task)
    {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task)
    {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, task, false, delay, 0);
    }

    /** A period below 1 tick repeats every tick. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
    {
        // A negative period repeats every tick in this stub, while CraftBukkit runs such a task
        // only once.
        return schedule(plugin, task, true, delay, Math.max(period, 1));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, task, false, delay, Math.max(period, 1));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay)
    {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task)
    {
        return scheduleSyncDelayedTask(plugin, task, 0);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task)
    {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    @Override
    public void cancelTask(int taskId)
    {
        CraftTask task = tasks.remove(taskId);
        if(task != null)
            task.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin)
    {
        tasks.values().stream().filter(task -> task.plugin == plugin).forEach(task -> cancelTask(task.id));
    }

    @Override
    public boolean isCurrentlyRunning(int taskId)
    {
        CraftTask task = tasks.get(taskId);
        return task != null && task.running;
    }

    @Override
    public boolean isQueued(int taskId)
    {
        CraftTask task = tasks.get(taskId);
        return task != null && !task.cancelled;
    }
}
