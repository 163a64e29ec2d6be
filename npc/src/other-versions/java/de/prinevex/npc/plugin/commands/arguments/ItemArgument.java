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
 * Wrapper for {@code ItemArgument} (or {@code ArgumentItemStack} in earlier versions).
 * Provides access to argument types and retrieval methods for handling Minecraft
 * items parsed from commands.
 */
@Mapping.WrapList(
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.item.ItemArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.item.ArgumentItemStack")
    })
public class ItemArgument
{

    /**
     * Retrieves the argument type for an item ({@code ItemArgument#item}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "item"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> item()
    {
        // Like the component type, the item type is built with the command build context from
        // NpcContextRegistry.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod(NpcContextRegistry.COMMAND_BUILD_CONTEXT.get());
    }

    /**
     * Retrieves a single Bukkit {@link ItemStack} from the context using {@code ItemArgument#getItem}
     * and converts it from NMS using {@code Var#fromNmsItemStack}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A Bukkit ItemStack instance corresponding to the resolved item.
     */
    @Mapping.WrapList(
        {
            // In the older range this shares "a" with item(); only the parameter list separates
            // them.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getItem"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static ItemStack getItem(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {

        final Object itemInput = Wrapper.invokeStaticWrappedMethod(commandContext, name);

        Object nmsStack;
        // Any exception from the two-argument call, not only a missing overload, leads to the
        // one-argument retry. If the retry also fails, its exception reaches the caller.
        try
        {
            // The method name is chosen at run time: "a" below V26_1, "createItemStack" from V26_1
            // on. The count is always 1, and this first attempt adds false as a second argument.
            nmsStack = Reflections.invokeMethod(itemInput, Versions.isCurrentVersionSmallerThan(Versions.V26_1) ? "a" : "createItemStack", 1, false).get();
        }
        catch(Exception e)
        {
            // Fall back to the overload that takes only the count
            nmsStack = Reflections.invokeMethod(itemInput, Versions.isCurrentVersionSmallerThan(Versions.V26_1) ? "a" : "createItemStack", 1).get();
        }

        // Conversion to a Bukkit stack happens only after one of the two calls has produced a
        // handle.
        return Var.fromNmsItemStack(nmsStack);
    }
}
