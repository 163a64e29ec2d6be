// Part of the stand-in for the Minecraft server: the server finished starting (or reloading).
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerLoadEvent extends Event
{
    private static final HandlerList handlers = new HandlerList();

    private final LoadType type;

    public ServerLoadEvent(LoadType type)
    {
        this.type = type;
    }

    public LoadType getType()
    {
        return type;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }

    public static HandlerList getHandlerList()
    {
        return handlers;
    }

    public enum LoadType
    {
        STARTUP, RELOAD
    }
}
