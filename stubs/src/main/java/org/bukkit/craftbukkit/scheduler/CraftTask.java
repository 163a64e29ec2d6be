// Part of the stand-in for the Minecraft server: one task of the tick scheduler.
package org.bukkit.craftbukkit.scheduler;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

class CraftTask implements BukkitTask, Runnable
{
    final CraftScheduler scheduler;
    final int id;
    final Plugin plugin;
    final Runnable task;
    final boolean sync;
    /** Ticks between runs; 0 runs once. */
    final long period;
    long nextRun;
    volatile boolean cancelled;
    volatile boolean running;

    CraftTask(CraftScheduler scheduler, int id, Plugin plugin, Runnable task, boolean sync, long period)
    {
        this.scheduler = scheduler;
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.sync = sync;
        this.period = period;
    }

    @Override
    public void run()
    {
        running = true;
        // This stub catches and logs a task's exception here, with the server's message; the real
        // CraftTask.run lets it reach the scheduler, which logs it.
        try
        {
            task.run();
        } catch(Throwable t)
        {
            plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
        } finally
        {
            running = false;
        }
    }

    @Override
    public int getTaskId()
    {
        return id;
    }

    @Override
    public Plugin getOwner()
    {
        return plugin;
    }

    @Override
    public boolean isSync()
    {
        return sync;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void cancel()
    {
        cancelled = true;
        scheduler.cancelTask(id);
    }
}
