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
 * Utility class for retrieving chat component arguments from command contexts.
 * <p>
 * This class provides methods to parse and retrieve formatted text components
 * (such as messages with styling, colors, etc.) from command arguments.
 */
@Mapping.WrapList({
        // Each entry maps one server version range to the class whose static methods this wrapper
        // calls. A version outside both ranges has no entry here.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.commands.arguments.ComponentArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentChatComponent")
})
public class ComponentArgument
{
    /**
     * Creates a chat component argument type for command parsing.
     *
     * @return an ArgumentType for Minecraft chat components with formatting
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "textComponent"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    @NotNull
    public static ArgumentType<?> component()
    {
        // The factory receives the command build context read from NpcContextRegistry at call
        // time. The entity and NBT factories take no arguments.
        return Wrapper.invokeStaticWrappedMethod(NpcContextRegistry.COMMAND_BUILD_CONTEXT.get());
    }

    /**
     * Retrieves and resolves a chat component argument from the command context.
     * <p>
     * The component is resolved for the specified entity, allowing format
     * placeholders and selectors to be properly replaced.
     *
     * @param context the command context containing the raw component
     * @param name the name of the argument to retrieve
     * @param entity the entity context for resolving the component (can be null)
     * @return the resolved chat component
     */
    @Mapping.WrapList({
            // In the older range, component, getComponent and getRawComponent all map to "a", so
            // only their argument lists tell them apart. Keep the parameters in step with the
            // mapped overloads.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getResolvedComponent"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public static WrappedComponent getComponent(@NotNull CommandContext<?> context, @NotNull String name, @Nullable WrappedEntity<?> entity)
    {
        // A null entity is passed on as a null handle rather than skipped, so resolution still
        // runs without an entity context.
        return WrappedComponent.fromHandle(
                Wrapper.invokeStaticWrappedMethod(context, name, entity == null ? null : entity.getHandle()));
    }

    /**
     * Retrieves a raw chat component argument from the command context.
     * <p>
     * The component is not resolved, meaning placeholders and selectors
     * remain unprocessed.
     *
     * @param context the command context containing the raw component
     * @param name the name of the argument to retrieve
     * @return the raw chat component
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getRawComponent"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public static WrappedComponent getRawComponent(@NotNull CommandContext<?> context, @NotNull String name)
    {
        // This is the same lookup as getComponent with only context and name, so no entity handle
        // takes part.
        return WrappedComponent.fromHandle(Wrapper.invokeStaticWrappedMethod(context, name));
    }
}
