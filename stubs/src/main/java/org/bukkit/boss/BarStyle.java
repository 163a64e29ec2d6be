// Part of the stand-in for the Minecraft server: how a boss bar is divided.
package org.bukkit.boss;

public enum BarStyle
{
    SOLID
}
