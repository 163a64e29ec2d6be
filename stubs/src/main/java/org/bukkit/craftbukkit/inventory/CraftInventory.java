// Part of the stand-in for the Minecraft server: an inventory with a holder, size and title.
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory
{
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    /** Stored copies; getItem hands out the stored stack itself, so changes to it show in the inventory. */
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    /** A chest inventory of the given size (a multiple of 9, at most 54). */
    public CraftInventory(InventoryHolder holder, int size, String title)
    {
        this(holder, InventoryType.CHEST, size, title);
        if(size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chest size must be a multiple of 9 between 9 and 54: " + size);
    }

    public CraftInventory(InventoryHolder holder, InventoryType type, String title)
    {
        this(holder, type, type.getDefaultSize(), title);
    }

    protected CraftInventory(InventoryHolder holder, InventoryType type, int size, String title)
    {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item)
    {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Fills stacks of the same kind first, then empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd)
    {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for(int i = 0; i < toAdd.length; i++)
        {
            ItemStack item = toAdd[i];
            // A null element is skipped here, while the real Inventory.addItem rejects it with an
            // IllegalArgumentException.
            if(item == null || item.getType().isAir())
                continue;
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for(int slot = 0; slot < storageSize() && left > 0; slot++)
                if(items[slot] != null && items[slot].isSimilar(item) && items[slot].getAmount() < max)
                {
                    int move = Math.min(left, max - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + move);
                    left -= move;
                }
            for(int slot = 0; slot < storageSize() && left > 0; slot++)
                if(items[slot] == null)
                {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    items[slot] = placed;
                    left -= placed.getAmount();
                }
            if(left > 0)
            {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The slots that addItem may fill. */
    protected int storageSize()
    {
        return items.length;
    }

    @Override
    public ItemStack[] getContents()
    {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public void setContents(ItemStack[] contents)
    {
        if(contents.length > items.length)
            throw new IllegalArgumentException("Too many items: " + contents.length + " > " + items.length);
        for(int i = 0; i < items.length; i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public void clear()
    {
        Arrays.fill(items, null);
    }

    @Override
    public Iterator<ItemStack> iterator()
    {
        return Arrays.asList(items).iterator();
    }

    @Override
    public String toString()
    {
        return "CraftInventory{" + type + ", " + items.length + ", " + title + "}";
    }
}
