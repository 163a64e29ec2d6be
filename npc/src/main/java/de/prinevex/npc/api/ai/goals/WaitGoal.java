package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the NPC idle for a fixed number of ticks. While it waits, no other goal of lower than
 * {@link Priority#ALWAYS ALWAYS} priority takes over.
 */
public class WaitGoal extends Goal
{
    private static final long serialVersionUID = 1L;

    private int durationTicks;
    private transient int waited;

    /**
     * Creates a wait goal of medium priority.
     *
     * @param durationTicks how long to wait, in ticks
     */
    public WaitGoal(int durationTicks)
    {
        super(Priority.MEDIUM);
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        waited = 0;
    }

    @Override
    public void tick(@NotNull NPC npc)
    {
        waited++;
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return waited < durationTicks;
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return false;
    }

    /**
     * @return how long the goal waits, in ticks
     */
    public int getDurationTicks()
    {
        return durationTicks;
    }

    /**
     * @param durationTicks how long the goal waits, in ticks
     */
    public void setDurationTicks(int durationTicks)
    {
        this.durationTicks = durationTicks;
    }
}
