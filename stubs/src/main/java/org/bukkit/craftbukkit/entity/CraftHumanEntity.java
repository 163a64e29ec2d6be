// Part of the stand-in for the Minecraft server: a human entity (inventory, cursor and the open view).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity
{
    private final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    /** The view shown when no other inventory is open: the crafting grid above the player's own inventory. */
    private final CraftInventoryView defaultView;
    private CraftInventoryView openView;
    private ItemStack cursor;

    public CraftHumanEntity(net.minecraft.world.entity.Entity handle, Location location)
    {
        super(handle, location);
        defaultView = new CraftInventoryView(this, new CraftInventory(this, InventoryType.CRAFTING, InventoryType.CRAFTING.getDefaultTitle()), inventory);
        openView = defaultView;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return openView; }
    @Override public double getHeight() { return 1.8; }
    @Override public double getEyeHeight() { return 1.62; }

    /** Whether an inventory other than the player's own is open. */
    public boolean hasInventoryOpen()
    {
        return openView != defaultView;
    }

    @Override
    public ItemStack getItemOnCursor()
    {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item)
    {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Closes the open inventory (if any), then fires InventoryOpenEvent; a cancelled open returns null. */
    @Override
    public InventoryView openInventory(Inventory inventory)
    {
        closeInventory();
        CraftInventoryView view = new CraftInventoryView(this, inventory, this.inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if(event.isCancelled())
            return null;
        openView = view;
        if(inventory instanceof CraftInventory craft)
            craft.getViewers().add(this);
        opened(view);
        return view;
    }

    /** Called after a view was opened (players print it). */
    protected void opened(InventoryView view)
    {
    }

    /** Fires InventoryCloseEvent for the open inventory and returns to the player's own one. */
    @Override
    public void closeInventory()
    {
        if(!hasInventoryOpen())
            return;
        CraftInventoryView view = openView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
        if(openView == view)
            openView = defaultView;
    }
}
