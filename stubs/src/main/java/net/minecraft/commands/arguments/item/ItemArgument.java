// Part of the stand-in for the Minecraft server: the item command argument (an item id such as "minecraft:stone").
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;

import org.bukkit.Material;

public class ItemArgument implements ArgumentType<ItemInput>
{
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    public static ItemArgument item(CommandBuildContext context)
    {
        return new ItemArgument();
    }

    public static ItemInput getItem(CommandContext<?> context, String name)
    {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        // Only the item id is read; Minecraft also takes item components in brackets after the id,
        // which here stay unread.
        while(reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_:./-".indexOf(reader.peek()) >= 0))
            reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        String name = id.startsWith("minecraft:") ? id.substring(10) : id;
        Material material = name.contains(":") ? null : Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if(material == null || !material.isItem())
        {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader, id);
        }
        return new ItemInput(material);
    }
}
