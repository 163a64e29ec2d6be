package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.plugin.commands.selector.NpcContextRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for {@code ComponentArgument} (or {@code ArgumentChatComponent}
 * in older versions). Provides access to chat component argument types,
 * allowing the parsing and retrieval of structured text from commands.
 */
@Mapping.WrapList(
    {
        // Only these two version ranges are mapped. A server version outside both has no class
        // path here.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.ComponentArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentChatComponent")
    })
public class ComponentArgument
{

    /**
     * Retrieves the argument type for a component ({@code ComponentArgument#textComponent}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "textComponent"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> component()
    {
        // Unlike the parameterless argument types, this one is built with the command build
        // context currently held in NpcContextRegistry. The registry value at build time is what
        // the type receives.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod(NpcContextRegistry.COMMAND_BUILD_CONTEXT.get());
    }

    /**
     * Retrieves a {@link WrappedComponent} from the context using {@code ComponentArgument#getResolvedComponent}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @param sender         The entity used for resolving the component, or {@code null}.
     * @return A {@link WrappedComponent} containing the parsed component
     */
    @Mapping.WrapList({
        // In the older range this shares the name "a" with component() and getRawComponent(). Only
        // the parameter list tells these overloads apart.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getResolvedComponent"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public static WrappedComponent getComponent(
        @NotNull final CommandContext<?> commandContext,
        @NotNull final String name,
        @Nullable final WrappedEntity<?> sender)
    {
        // A null sender is passed on as a null handle rather than rejected. Otherwise the wrapped
        // entity's handle is unwrapped for the call.
        return WrappedComponent.fromHandle(Wrapper.invokeStaticWrappedMethod(commandContext, name, sender == null ? null : sender.getHandle()));
    }

    /**
     * Retrieves a raw {@link WrappedComponent} from the context using {@code ComponentArgument#getRawComponent}.
     * This does not perform selectors or entity processing.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A {@link WrappedComponent} containing the parsed raw component
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getRawComponent"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static WrappedComponent getRawComponent(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {
        // Only context and name are passed, with no sender handle, which selects the two-parameter
        // overload.
        return WrappedComponent.fromHandle(Wrapper.invokeStaticWrappedMethod(commandContext, name));
    }
}
