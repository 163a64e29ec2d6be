// Part of the stand-in for the Minecraft server: the kinds of inventory and their slot kinds.
package org.bukkit.event.inventory;

public enum InventoryType
{
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle)
    {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public int getDefaultSize()
    {
        return size;
    }

    public String getDefaultTitle()
    {
        return title;
    }

    public enum SlotType
    {
        CONTAINER, QUICKBAR, ARMOR, RESULT, CRAFTING, OUTSIDE
    }
}
