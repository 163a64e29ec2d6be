package de.prinevex.npc.api.enums;

/**
 * The kind of click that a player made on an NPC.
 */
public enum ClickActionType
{
    /**
     * A left click (an attack on the NPC).
     */
    LEFT,
    /**
     * A right click (an interaction with the NPC).
     */
    RIGHT,
    /**
     * Either click; used where the kind of click does not matter.
     */
    BOTH
}
