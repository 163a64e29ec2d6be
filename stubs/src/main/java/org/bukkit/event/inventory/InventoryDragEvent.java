// Part of the stand-in for the Minecraft server: items spread over several slots by dragging.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent
{
    private static final HandlerList handlers = new HandlerList();

    private final Map<Integer, ItemStack> addedItems;

    /** addedItems maps each raw slot to the item it will hold. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> addedItems)
    {
        super(view);
        this.addedItems = addedItems;
    }

    public Map<Integer, ItemStack> getNewItems()
    {
        return addedItems;
    }

    public Set<Integer> getRawSlots()
    {
        return addedItems.keySet();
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
