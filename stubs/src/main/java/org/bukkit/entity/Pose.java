// Part of the stand-in for the Minecraft server: the body poses of entities.
package org.bukkit.entity;

public enum Pose
{
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE, SITTING,
    ROARING, SNIFFING, EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}
