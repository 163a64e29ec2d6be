package de.prinevex.npc.api.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * A scheduler abstraction that works on both Paper and Folia.
 * <p>
 * Folia ties work to specific regions or entities, so tasks can be scheduled globally, at a
 * location or for an entity.
 */
public interface ServerScheduler
{
    /**
     * Cancels all tasks scheduled for this plugin.
     */
    void cancelAllTasks();

    /**
     * Runs a task on the server thread as soon as possible.
     *
     * @param task the task to run
     * @return the scheduled task
     */
    PluginTask runSync(Runnable task);

    /**
     * Runs a task on the server thread as soon as possible.
     *
     * @param location the location that determines the region to run on
     * @param task the task to run
     * @return the scheduled task
     */
    PluginTask runSyncAtLocation(Location location, Runnable task);

    /**
     * Runs a task after a delay, on the region of a location.
     *
     * @param location the location that determines the region to run on
     * @param task the task to run
     * @param delayTicks the delay in ticks
     * @return the scheduled task
     */
    PluginTask runLaterAtLocation(Location location, Runnable task, long delayTicks);

    /**
     * Runs a task on the server thread as soon as possible, on the entity's region.
     *
     * @param entity the entity whose region the task should run on
     * @param task the task to run
     * @return the scheduled task
     */
    PluginTask runSyncForEntity(Entity entity, Runnable task);

    /**
     * Runs a task after a delay, on the entity's region.
     *
     * @param entity the entity whose region the task should run on
     * @param task the task to run
     * @param delayTicks the delay in ticks
     * @return the scheduled task
     */
    PluginTask runLaterForEntity(Entity entity, Runnable task, long delayTicks);

    /**
     * Runs a repeating task on the entity's region.
     *
     * @param entity the entity whose region the task should run on
     * @param task the task to run
     * @param delayTicks the delay before the first run in ticks
     * @param periodTicks the delay between subsequent runs in ticks
     * @return the scheduled task
     */
    PluginTask runTimerForEntity(Entity entity, Runnable task, long delayTicks, long periodTicks);

    /**
     * Runs a task asynchronously.
     *
     * @param task the task to run
     * @return the scheduled task
     */
    PluginTask runAsync(Runnable task);

    /**
     * Runs a task.
     *
     * @param task the task to run
     * @return the scheduled task
     */
    PluginTask run(Runnable task);

    /**
     * Runs a task after a delay.
     *
     * @param task the task to run
     * @param delayTicks the delay in ticks
     * @return the scheduled task
     */
    PluginTask runDelayed(Runnable task, long delayTicks);

    /**
     * Runs a repeating task on the server thread.
     *
     * @param task the task to run
     * @param delayTicks the delay before the first run in ticks
     * @param periodTicks the delay between subsequent runs in ticks
     * @return the scheduled task
     */
    PluginTask runTimer(Runnable task, long delayTicks, long periodTicks);

    /**
     * Runs a repeating task asynchronously.
     *
     * @param task the task to run
     * @param delayTicks the delay before the first run in ticks
     * @param periodTicks the delay between subsequent runs in ticks
     * @return the scheduled task
     */
    PluginTask runTimerAsync(Runnable task, long delayTicks, long periodTicks);
}
