// Part of the stand-in for the Minecraft server: an open view (top inventory above the player's 36 storage slots).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView
{
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;

    public CraftInventoryView(HumanEntity player, Inventory top, Inventory bottom)
    {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public int countSlots() { return top.getSize() + 36; }
    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
    @Override public void close() { player.closeInventory(); }

    @Override
    public String getTitle()
    {
        return top instanceof CraftInventory craft ? craft.getTitle() : top.getType().getDefaultTitle();
    }

    @Override
    public Inventory getInventory(int rawSlot)
    {
        if(rawSlot < 0 || rawSlot >= countSlots())
            return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot)
    {
        // Bottom raw slots map straight onto player slots 0-35 here, so the first bottom raw slot
        // is hotbar slot 0. The real view lists the player's storage rows (slots 9-35) first and
        // the hotbar last, so the same raw slot reaches a different item.
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    @Override
    public InventoryType.SlotType getSlotType(int rawSlot)
    {
        if(getInventory(rawSlot) == null)
            return InventoryType.SlotType.OUTSIDE;
        if(rawSlot < top.getSize())
        {
            if(top.getType() == InventoryType.CRAFTING)
                return rawSlot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            return InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot)
    {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item)
    {
        Inventory inventory = getInventory(rawSlot);
        if(inventory != null)
            inventory.setItem(convertSlot(rawSlot), item);
    }
}
