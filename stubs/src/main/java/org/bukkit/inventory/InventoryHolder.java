// Part of the stand-in for the Minecraft server: something that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder
{
    Inventory getInventory();
}
