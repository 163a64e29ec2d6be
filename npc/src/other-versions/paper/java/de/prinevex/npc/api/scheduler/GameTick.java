package de.prinevex.npc.api.scheduler;

import org.bukkit.Bukkit;

/**
 * Provides the current game tick on both Paper and Folia.
 * <p>
 * On Paper the server tick from {@link Bukkit#getCurrentTick()} is used. On Folia an equivalent
 * value is derived from the elapsed real time since this class was initialized, at the same
 * 20&nbsp;TPS scale.
 */
public final class GameTick
{
    // Reference point for the Folia tick approximation, taken when the class is initialized.
    private static final long START_NANOS = System.nanoTime();

    private GameTick()
    {
    }

    /**
     * Returns the current game tick.
     *
     * @return the current game tick
     */
    @SuppressWarnings("deprecation")
    public static int current()
    {
        // Paper reports its own tick counter. On Folia the value starts near 0 when this class
        // initializes, so 3 s of elapsed time gives 3_000_000_000 / 50_000_000 = 60.
        if(!SchedulerProvider.isFolia())
            return Bukkit.getCurrentTick();

        // Folia: tick counter is not exposed, so approximate it from elapsed real time (1 tick = 50 ms).
        return (int) ((System.nanoTime() - START_NANOS) / 50_000_000L);
    }
}
