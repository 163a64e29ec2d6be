// Part of the stand-in for the Minecraft server: a human (player-like) entity with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder
{
    @Override
    PlayerInventory getInventory();

    /** Opens the inventory and returns its view, or null when an InventoryOpenEvent cancelled it. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; the player's own inventory when nothing else is open. */
    InventoryView getOpenInventory();

    void closeInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
