package de.prinevex.npc.api.enums;

/**
 * How an NPC is shown to a viewer.
 */
public enum NpcVisibility
{
    /**
     * The NPC is shown as usual.
     */
    VISIBLE,
    /**
     * The NPC is sent to the viewer with the invisible flag, so only its name and equipment show,
     * and it can still be clicked.
     */
    INVISIBLE,
    /**
     * The NPC is not sent to the viewer at all.
     */
    HIDDEN
}
