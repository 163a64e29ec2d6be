// Part of the stand-in for the Minecraft server: a player's inventory (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayerInventory extends CraftInventory implements PlayerInventory
{
    private int heldSlot;

    public CraftPlayerInventory(HumanEntity holder)
    {
        super(holder, InventoryType.PLAYER, InventoryType.PLAYER.getDefaultTitle());
    }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    @Override public int getHeldItemSlot() { return heldSlot; }
    @Override protected int storageSize() { return 36; }

    @Override
    public void setHeldItemSlot(int slot)
    {
        if(slot < 0 || slot > 8)
            throw new IllegalArgumentException("Held slot must be 0 to 8: " + slot);
        heldSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand()
    {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    private int index(EquipmentSlot slot)
    {
        return switch(slot)
        {
            case HAND -> heldSlot;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
        };
    }

    /**
     * For HAND, an empty held slot gives null here. The real server answers through
     * getItemInMainHand and so gives an air stack.
     */
    @Override public ItemStack getItem(EquipmentSlot slot) { return getItem(index(slot)); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
}
