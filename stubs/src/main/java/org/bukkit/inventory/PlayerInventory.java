// Part of the stand-in for the Minecraft server: a player's own inventory (36 slots, armour, off hand).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory
{
    @Override
    HumanEntity getHolder();

    /** The selected hotbar slot, 0 to 8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getItemInMainHand();

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
