// Part of the stand-in for the Minecraft server: the order in which handlers run (LOWEST first).
package org.bukkit.event;

public enum EventPriority
{
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
