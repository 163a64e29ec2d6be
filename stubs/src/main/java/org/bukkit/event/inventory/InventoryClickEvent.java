// Part of the stand-in for the Minecraft server: a click on a slot of an open view (or outside it).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots are those of the view; a negative raw slot is a click outside the window. */
public class InventoryClickEvent extends InventoryInteractEvent
{
    private static final HandlerList handlers = new HandlerList();

    private final ClickType click;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click)
    {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.clickedInventory = rawSlot < 0 ? null : view.getInventory(rawSlot);
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
    }

    public ClickType getClick()
    {
        return click;
    }

    public InventoryType.SlotType getSlotType()
    {
        return slotType;
    }

    public int getRawSlot()
    {
        return rawSlot;
    }

    /** The slot number inside the clicked inventory. */
    public int getSlot()
    {
        return whichSlot;
    }

    /** Null for a click outside the window. */
    public Inventory getClickedInventory()
    {
        return clickedInventory;
    }

    public ItemStack getCurrentItem()
    {
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    public void setCurrentItem(ItemStack stack)
    {
        if(clickedInventory != null)
            clickedInventory.setItem(whichSlot, stack);
    }

    /** The item the player holds on the cursor. */
    public ItemStack getCursor()
    {
        return getWhoClicked().getItemOnCursor();
    }

    public boolean isLeftClick()
    {
        return click.isLeftClick();
    }

    public boolean isRightClick()
    {
        return click.isRightClick();
    }

    public boolean isShiftClick()
    {
        return click.isShiftClick();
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
