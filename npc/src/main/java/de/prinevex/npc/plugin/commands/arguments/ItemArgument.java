package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.plugin.commands.selector.NpcContextRegistry;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for retrieving item arguments from command contexts.
 * <p>
 * This class provides methods to parse and retrieve item stacks from command arguments,
 * supporting item IDs with optional components and NBT data.
 */
@Mapping.WrapList({
        // The newer range uses ItemArgument and the older one uses ArgumentItemStack. Both classes
        // must offer the factory and getter mapped below.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.commands.arguments.item.ItemArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.item.ArgumentItemStack")
})
public class ItemArgument
{
    /**
     * Creates an item argument type for command parsing.
     *
     * @return an ArgumentType for Minecraft items with component support
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "item"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    @NotNull
    public static ArgumentType<?> item()
    {
        // Like the component factory, this passes the current command build context from
        // NpcContextRegistry.
        return Wrapper.invokeStaticWrappedMethod(NpcContextRegistry.COMMAND_BUILD_CONTEXT.get());
    }

    /**
     * Retrieves an item argument from the command context as an ItemStack.
     * <p>
     * The item is created with a count of 1.
     *
     * @param context the command context containing the item argument
     * @param name the name of the argument to retrieve
     * @return the item stack specified in the argument
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getItem"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public static ItemStack getItem(@NotNull CommandContext<?> context, @NotNull String name)
    {
        // The argument value is the parsed item input, not yet an item stack. It is turned into
        // one below.
        Object inputItem = Wrapper.invokeStaticWrappedMethod(context, name);
        // Try the (count, boolean) overload first and fall back to the count-only one
        Object item;
        // The two-argument call is tried first. Any exception, including a missing overload or a
        // failing get, falls back to the count-only call, whose own failure is not caught. The
        // count is always 1.
        try
        {
            // Before V26_1 the method is reached under "a", and from V26_1 on as createItemStack.
            // The fallback call below uses the same rule.
            item = Reflections.invokeMethod(inputItem,
                    Versions.isCurrentVersionSmallerThan(Versions.V26_1) ? "a" : "createItemStack", 1, false).get();
        } catch (Exception e)
        {
            item = Reflections.invokeMethod(inputItem,
                    Versions.isCurrentVersionSmallerThan(Versions.V26_1) ? "a" : "createItemStack", 1).get();
        }
        // The server-side stack is converted to a Bukkit ItemStack before it is returned.
        return Var.fromNmsItemStack(item);
    }
}
