// Part of the stand-in for the Minecraft server: a player acting inside an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable
{
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction)
    {
        super(transaction);
    }

    public HumanEntity getWhoClicked()
    {
        return transaction.getPlayer();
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
}
