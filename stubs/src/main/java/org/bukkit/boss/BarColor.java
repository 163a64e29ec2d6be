// Part of the stand-in for the Minecraft server: the colour of a boss bar.
package org.bukkit.boss;

public enum BarColor
{
    GREEN, RED, YELLOW
}
