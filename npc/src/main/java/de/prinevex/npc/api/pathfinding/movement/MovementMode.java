package de.prinevex.npc.api.pathfinding.movement;

/**
 * How an entity body moves.
 */
public enum MovementMode
{

    /** Land movement — the default for all ground bodies. */
    GROUND,
    /** Water movement (dolphin/fish/squid species). */
    AQUATIC,
    /** Flight movement (bat/bee/allay/vex/ghast/…). */
    FLYING
}
