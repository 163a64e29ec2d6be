package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for {@code UuidArgument} (or {@code ArgumentUUID} in older versions).
 * Provides access to the UUID argument type and retrieval method.
 */
@Mapping.WrapList(
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.UuidArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentUUID")
    })
public class UUIDArgument
{

    /**
     * Retrieves the no-parameter argument type for a UUID ({@code UuidArgument#uuid}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "uuid"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> uuid()
    {
        // The UUID type needs no build context, so nothing is passed.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the UUID from the command context.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return The parsed {@link UUID}.
     */
    public static UUID getUUID(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {
        // UUID is a JDK type, so Brigadier's getArgument is used directly with no mapping. It
        // throws IllegalArgumentException when no argument has this name or its value is not a
        // UUID.
        return commandContext.getArgument(name, UUID.class);
    }
}
