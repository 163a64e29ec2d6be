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
 * Utility class for retrieving NBT tag compound arguments from command contexts.
 * <p>
 * This class provides methods to parse and retrieve NBT data from command arguments,
 * allowing commands to accept raw NBT data as input for entity or item manipulation.
 */
@Mapping.WrapList({
        // The newer range uses CompoundTagArgument and the older one uses ArgumentNBTTag. Both
        // supply the factory and getter mapped below.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.commands.arguments.CompoundTagArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentNBTTag")
})
public class NbtArgument
{
    /**
     * Creates an NBT argument type for command parsing.
     *
     * @return an ArgumentType for NBT compound tags
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "compoundTag"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    @NotNull
    public static ArgumentType<?> nbt()
    {
        // No command build context is passed, unlike the item and component factories.
        return Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves an NBT argument from the command context.
     * <p>
     * The NBT data is parsed from the command input and wrapped in a
     * {@link WrappedEntitySnapshot.WrappedCompoundTag} for version-agnostic handling.
     *
     * @param context the command context containing the NBT argument
     * @param name the name of the argument to retrieve
     * @return the parsed NBT compound tag
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getCompoundTag"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public static WrappedEntitySnapshot.WrappedCompoundTag getNbt(@NotNull CommandContext<?> context, @NotNull String name)
    {
        Object nbtTagCompound = Wrapper.invokeStaticWrappedMethod(context, name);
        // orElseThrow throws NoSuchElementException when the returned object cannot be wrapped.
        // This method therefore never returns null, and callers see that exception rather than a
        // CommandSyntaxException.
        return Reflections.getInstance(WrappedEntitySnapshot.WrappedCompoundTag.class, nbtTagCompound).orElseThrow();
    }
}
