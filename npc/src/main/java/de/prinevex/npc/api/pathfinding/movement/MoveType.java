package de.prinevex.npc.api.pathfinding.movement;

/**
 * The kind of one movement edge on a path.
 */
public enum MoveType
{

    /** A walk along the floor. */
    WALK,
    /** Like {@link #WALK} but at crouch speed. */
    CROUCH,
    /** An up-move needing a jump. */
    JUMP,
    /** A drop-down onto lower floor. */
    FALL,
    /** A vertical move on a climbable, up or down. */
    CLIMB,
    /** A move through water. */
    SWIM,
    /** Free 3D movement. */
    FLY,
    /** A jump over an unsupported gap. */
    GAP_JUMP;

    /** Pace factor relative to the body's base speed (crouching walks at 30%). */
    public double paceFactor()
    {
        // Only CROUCH slows the body; every other type moves at the base speed.
        return this == CROUCH ? 0.3 : 1.0;
    }

    /** The reverse counterpart of this move type: a jump reversed into a drop and vice versa. */
    public MoveType reversed()
    {
        // CLIMB already covers up and down, and GAP_JUMP has no drop counterpart, so both reverse
        // to themselves.
        return switch (this)
        {
            case JUMP -> FALL;
            case FALL -> JUMP;
            default -> this;
        };
    }
}
