package de.prinevex.npc.api.interfaces;

import de.prinevex.npc.api.events.NpcInteractEvent;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The action an NPC runs when a player clicks it. It is saved with the NPC, so implementations
 * must be serializable.
 */
@FunctionalInterface
public interface NpcClickAction extends Serializable
{
    /**
     * Runs the action for the interaction described by the event.
     *
     * @param event the interaction
     */
    void call(@NotNull NpcInteractEvent event);

    /**
     * Gives a copy of this action that can be changed without changing this one.
     * Stateless actions return themselves.
     *
     * @return the copy
     */
    @NotNull
    default NpcClickAction copy()
    {
        return this;
    }

    /**
     * Restores the state that loading leaves out. It is called after the action was read from
     * a saved NPC.
     *
     * @return this action
     */
    @NotNull
    default NpcClickAction initialize()
    {
        return this;
    }
}
