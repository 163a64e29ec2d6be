// Part of the stand-in for the Minecraft server: marks a class that has event handlers.
package org.bukkit.event;

public interface Listener
{
}
