// Part of the stand-in for the Minecraft server: the poses of an entity.
package net.minecraft.world.entity;

public enum Pose
{
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE, SITTING, ROARING,
    SNIFFING, EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}
