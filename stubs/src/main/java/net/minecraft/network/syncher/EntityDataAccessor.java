// Part of the stand-in for the Minecraft server: the key of one synced entity data value (its id, and a name for the console).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, String name)
{
}
