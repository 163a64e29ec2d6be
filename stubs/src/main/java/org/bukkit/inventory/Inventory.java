// Part of the stand-in for the Minecraft server: a set of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack>
{
    int getSize();

    InventoryType getType();

    InventoryHolder getHolder();

    /** The item in the slot, null when empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items to free or matching slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    /** The players that have this inventory open. */
    List<HumanEntity> getViewers();
}
