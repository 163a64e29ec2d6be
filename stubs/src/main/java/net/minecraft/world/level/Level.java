// Part of the stand-in for the Minecraft server: a level (world) on the server side.
package net.minecraft.world.level;

public abstract class Level
{
}
