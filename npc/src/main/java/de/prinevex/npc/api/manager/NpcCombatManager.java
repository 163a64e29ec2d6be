package de.prinevex.npc.api.manager;

import de.prinevex.npc.api.interfaces.NpcClickAction;

import java.io.Serial;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The combat values of an NPC. They are kept on the NPC and saved with it.
 */
public class NpcCombatManager implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private double maxHealth = 20;
    private double currentHealth = 20;
    private double knockbackMultiplier = 1;
    private NpcClickAction deathAction;

    /**
     * Tells whether the NPC takes part in combat.
     *
     * @return true if combat is enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether the NPC takes part in combat.
     *
     * @param enabled true to enable combat
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Gets the maximum health; -1 means the NPC cannot be hurt.
     *
     * @return the maximum health
     */
    public double getMaxHealth()
    {
        return maxHealth;
    }

    /**
     * Sets the maximum health; -1 makes the NPC invulnerable.
     *
     * @param maxHealth the maximum health
     */
    public void setMaxHealth(double maxHealth)
    {
        this.maxHealth = maxHealth;
    }

    /**
     * Gets the current health.
     *
     * @return the current health
     */
    public double getCurrentHealth()
    {
        return currentHealth;
    }

    /**
     * Sets the current health.
     *
     * @param currentHealth the current health
     */
    public void setCurrentHealth(double currentHealth)
    {
        this.currentHealth = currentHealth;
    }

    /**
     * Tells whether the NPC cannot be hurt, which a maximum health of -1 means.
     *
     * @return true if the NPC is invulnerable
     */
    public boolean isInvulnerable()
    {
        return maxHealth == -1;
    }

    /**
     * Gets the factor applied to knockback the NPC receives.
     *
     * @return the knockback factor
     */
    public double getKnockbackMultiplier()
    {
        return knockbackMultiplier;
    }

    /**
     * Sets the factor applied to knockback the NPC receives.
     *
     * @param knockbackMultiplier the knockback factor
     */
    public void setKnockbackMultiplier(double knockbackMultiplier)
    {
        this.knockbackMultiplier = knockbackMultiplier;
    }

    /**
     * Gets the action that runs when the NPC dies.
     *
     * @return the death action, or null
     */
    @Nullable
    public NpcClickAction getDeathAction()
    {
        return deathAction;
    }

    /**
     * Sets the action that runs when the NPC dies.
     *
     * @param deathAction the death action, or null
     */
    public void setDeathAction(@Nullable NpcClickAction deathAction)
    {
        this.deathAction = deathAction;
    }

    /**
     * Gives a copy of these values with a copy of the death action.
     *
     * @return the copy
     */
    @NotNull
    public NpcCombatManager copy()
    {
        NpcCombatManager copy = new NpcCombatManager();
        copy.enabled = enabled;
        copy.maxHealth = maxHealth;
        copy.currentHealth = currentHealth;
        copy.knockbackMultiplier = knockbackMultiplier;
        copy.deathAction = deathAction == null ? null : deathAction.copy();
        return copy;
    }
}
