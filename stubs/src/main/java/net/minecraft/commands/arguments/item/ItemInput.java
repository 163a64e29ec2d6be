// Part of the stand-in for the Minecraft server: a parsed item of a command argument.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.world.item.ItemStack;

import org.bukkit.Material;

public class ItemInput
{
    private final Material material;

    public ItemInput(Material material)
    {
        this.material = material;
    }

    public ItemStack createItemStack(int count, boolean checkSize) throws CommandSyntaxException
    {
        if(checkSize && count > material.getMaxStackSize())
            throw new SimpleCommandExceptionType(new LiteralMessage("Can't give more than " + material.getMaxStackSize() + " items")).create();
        // The stack is made from the material and count alone, with no item components as in
        // Minecraft.
        return new ItemStack(new org.bukkit.inventory.ItemStack(material, count));
    }
}
