// Part of the stand-in for the Minecraft server: a server-side item stack (it holds a Bukkit item stack).
package net.minecraft.world.item;

public class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack(null);
    private final org.bukkit.inventory.ItemStack bukkitStack;

    public ItemStack(org.bukkit.inventory.ItemStack bukkitStack)
    {
        this.bukkitStack = bukkitStack;
    }

    public org.bukkit.inventory.ItemStack getBukkitStack()
    {
        return bukkitStack;
    }

    public boolean isEmpty()
    {
        return bukkitStack == null || bukkitStack.getType().isAir() || bukkitStack.getAmount() <= 0;
    }

    public int getCount()
    {
        return isEmpty() ? 0 : bukkitStack.getAmount();
    }

    @Override
    public String toString()
    {
        return isEmpty() ? "empty" : getCount() + " " + bukkitStack.getType();
    }
}
