package de.prinevex.npc.api.scheduler;

/**
 * A handle to a scheduled task, allowing it to be cancelled.
 */
public interface PluginTask
{
    /**
     * Cancels the task.
     */
    void cancel();

    /**
     * Returns whether this task has been cancelled.
     *
     * @return the cancelled state
     */
    boolean isCancelled();
}
