package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for {@code CompoundTagArgument} (or {@code ArgumentNBTTag} in older versions).
 * Provides access to the argument type and retrieval method for parsing NBT (Named Binary Tag)
 * data from command inputs.
 */
@Mapping.WrapList(
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.CompoundTagArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentNBTTag")
    })
public class NbtArgument
{

    /**
     * Retrieves the no-parameter argument type for NBT data ({@code CompoundTagArgument#compoundTag}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            // In the older range this shares "a" with getNbt; the parameter list separates them.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "compoundTag"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> nbt()
    {
        // The NBT type needs no build context, so nothing is passed.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the compound tag from the context using {@code CompoundTagArgument#getCompoundTag}
     * and wraps it in a {@link WrappedEntitySnapshot.WrappedCompoundTag}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A {@link WrappedEntitySnapshot.WrappedCompoundTag} instance wrapping the parsed NBT data.
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getCompoundTag"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static WrappedEntitySnapshot.WrappedCompoundTag getNbt(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {

        // Context and argument name are passed in the mapped method's order.
        final Object nbtTagCompound = Wrapper.invokeStaticWrappedMethod(commandContext, name);

        // A handle that cannot be wrapped ends in NoSuchElementException from orElseThrow. Unlike
        // EntityArgument, this is not a CommandSyntaxException, so it is not reported as a command
        // error.
        return Reflections.getInstance(WrappedEntitySnapshot.WrappedCompoundTag.class, nbtTagCompound).orElseThrow();
    }
}
