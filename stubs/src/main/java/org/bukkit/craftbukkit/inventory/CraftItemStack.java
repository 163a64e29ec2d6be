// Part of the stand-in for the Minecraft server: converts between Bukkit and server-side item stacks.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.item.ItemStack;

public final class CraftItemStack
{
    private CraftItemStack()
    {
    }

    public static org.bukkit.inventory.ItemStack asBukkitCopy(Object nms)
    {
        ItemStack stack = (ItemStack) nms;
        return stack.isEmpty() ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : stack.getBukkitStack().clone();
    }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack)
    {
        return stack == null ? ItemStack.EMPTY : new ItemStack(stack.clone());
    }
}
