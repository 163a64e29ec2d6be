// Part of the stand-in for the Minecraft server: why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason
{
    NATURAL, COMMAND, SPAWN_ITEM_USE, LOAD
}
