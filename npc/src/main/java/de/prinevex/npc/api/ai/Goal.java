package de.prinevex.npc.api.ai;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.RegistryPredicate;

import java.io.Serializable;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A behaviour of an NPC, run by its {@link GoalSelector}.
 * <p>
 * The selector asks every goal each tick whether it {@link #canUse can be used}, starts the chosen
 * one, ticks it while it {@link #canContinue can continue} and stops it afterwards. Only the
 * priority and the optional condition are stored here; subclasses keep their runtime state
 * {@code transient}.
 */
public abstract class Goal implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Priority priority;
    private RegistryPredicate<?> condition;

    /**
     * Creates a goal.
     *
     * @param priority this goal's priority
     */
    protected Goal(@NotNull Priority priority)
    {
        this.priority = priority;
    }

    /**
     * Whether the goal may run now. Without a condition it always may; otherwise the condition is
     * tested with the NPC's location as its target. Subclasses add their own checks.
     *
     * @param npc the NPC
     * @return whether the goal may be selected
     */
    @SuppressWarnings("unchecked")
    public boolean canUse(@NotNull NPC npc)
    {
        return condition == null || ((RegistryPredicate<Location>) condition).test(npc.getLocation(), npc);
    }

    /**
     * Called once when the goal becomes the running goal.
     *
     * @param npc the NPC
     */
    public void start(@NotNull NPC npc)
    {
    }

    /**
     * Called every evaluation tick while the goal runs.
     *
     * @param npc the NPC
     */
    public void tick(@NotNull NPC npc)
    {
    }

    /**
     * Called once when the goal stops running.
     *
     * @param npc the NPC
     */
    public void stop(@NotNull NPC npc)
    {
    }

    /**
     * Whether the running goal goes on. By default as long as it may be used.
     *
     * @param npc the NPC
     * @return whether the goal keeps running
     */
    public boolean canContinue(@NotNull NPC npc)
    {
        return canUse(npc);
    }

    /**
     * Whether another, non-{@link Priority#ALWAYS ALWAYS} goal may replace this one while it runs.
     *
     * @param npc the NPC
     * @return whether the goal may be interrupted
     */
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return true;
    }

    /**
     * Whether the goal may be removed from the NPC while it runs.
     *
     * @param npc the NPC
     * @return whether the goal may be removed now
     */
    public boolean canBeRemovedNow(@NotNull NPC npc)
    {
        return true;
    }

    /**
     * @return this goal's priority
     */
    @NotNull
    public Priority getPriority()
    {
        return priority;
    }

    /**
     * @param priority the new priority
     */
    public void setPriority(@NotNull Priority priority)
    {
        this.priority = priority;
    }

    /**
     * @return the condition that must hold for the goal to be used, or {@code null} for none
     */
    @Nullable
    public RegistryPredicate<?> getCondition()
    {
        return condition;
    }

    /**
     * @param condition the condition that must hold for the goal to be used, or {@code null} for none
     */
    public void setCondition(@Nullable RegistryPredicate<?> condition)
    {
        this.condition = condition;
    }

    /**
     * How urgently a goal is chosen. ALWAYS goals are preferred; the others are drawn
     * weighted-randomly by their {@link #weight}.
     */
    public enum Priority
    {
        ALWAYS(0),
        HIGHEST(8),
        HIGH(4),
        MEDIUM(2),
        LOW(1);

        /**
         * Relative chance in the weighted draw. ALWAYS goals never take part in the draw.
         */
        public final int weight;

        Priority(int weight)
        {
            this.weight = weight;
        }
    }
}
