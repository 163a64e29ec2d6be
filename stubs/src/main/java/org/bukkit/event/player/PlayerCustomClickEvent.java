// Part of the stand-in for the Minecraft server: the client sent a custom click action (from a dialog).
package org.bukkit.event.player;

import com.google.gson.JsonElement;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCustomClickEvent extends PlayerEvent
{
    private static final HandlerList handlers = new HandlerList();

    private final NamespacedKey id;
    private final JsonElement data;

    public PlayerCustomClickEvent(Player who, NamespacedKey id, JsonElement data)
    {
        super(who);
        this.id = id;
        this.data = data;
    }

    public NamespacedKey getId()
    {
        return id;
    }

    /** The payload, or null when the click carried none. */
    public JsonElement getData()
    {
        return data;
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
}
