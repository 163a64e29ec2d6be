// Part of the stand-in for the Minecraft server: what a player sees with an inventory open (top and own inventory).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView
{
    /** The raw slot number for clicks outside the window. */
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    /** Slots of both inventories: the top inventory's first, then the player's 36 storage slots. */
    int countSlots();

    /** The inventory that the raw slot belongs to, null for OUTSIDE or an unknown slot. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside its own inventory. */
    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);

    void close();
}
