// Part of the stand-in for the Minecraft server: a player clicks with an item in the air or on a block.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();

    private final Action action;
    private final ItemStack item;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, ItemStack item)
    {
        super(who);
        this.action = action;
        this.item = item;
    }

    public Action getAction()
    {
        return action;
    }

    /** The item in the player's hand, or null. */
    public ItemStack getItem()
    {
        return item;
    }

    public boolean hasItem()
    {
        return item != null;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        cancelled = cancel;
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
