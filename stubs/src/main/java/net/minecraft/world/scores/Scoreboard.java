// Part of the stand-in for the Minecraft server: a scoreboard (teams belong to one).
package net.minecraft.world.scores;

public class Scoreboard
{
}
