package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedVec2F;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for {@code RotationArgument} (or {@code ArgumentRotation} in older versions).
 * Provides access to argument types and parsing for absolute or relative world coordinates
 * used to define rotations.
 */
@Mapping.WrapList(
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.coordinates.RotationArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.coordinates.ArgumentRotation")
    })
public class RotationArgument
{

    /**
     * Retrieves the no-parameter argument type for a rotation ({@code RotationArgument#rotation}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "rotation"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> rotation()
    {
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the parsed rotation argument from the context and wraps it in a {@link WorldCoordinates} instance.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A {@link WorldCoordinates} instance.
     */
    public static WorldCoordinates getRotation(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {
        // No static method is mapped for this lookup. The value is read straight from the context,
        // with the server class mapped for WorldCoordinates as the expected type. It still needs
        // getRotation(source) to become an actual rotation.
        return new WorldCoordinates(commandContext.getArgument(name, Wrapper.getWrappedClass(WorldCoordinates.class)));
    }

    /**
     * Wrapper for {@code WorldCoordinates} (or {@code VectorPosition} in older versions).
     * Provides access to the calculated rotation vector based on command source context.
     */
    @Mapping.WrapList(
        {
            // Only these two version ranges are mapped for the nested class, matching the outer
            // class.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.coordinates.WorldCoordinates"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.coordinates.VectorPosition")
        })
    public static class WorldCoordinates extends Wrapper
    {

        // Private, so instances only come from getRotation above, wrapping the value read from the
        // context.
        private WorldCoordinates(Object handle)
        {
            super(handle);
        }

        /**
         * Calculates the rotation {@link WrappedVec2F} based on the provided
         * command source stack ({@code WorldCoordinates#getRotation}).
         *
         * @param source The command source stack providing context (e.g., current rotation for relative coords).
         * @return A {@link WrappedVec2F} representing the calculated rotation.
         */
        @Mapping.WrapList(
            {
                // In the older range the mapped name is "b", not "a" as for the other methods
                // here.
                @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getRotation"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
            })
        @NotNull
        public WrappedVec2F getRotation(@NotNull final WrappedCommandSourceStack source)
        {
            // The source's handle is passed, not the wrapper. Relative rotations depend on that
            // source, so one parsed argument can give different results for different sources.
            return new WrappedVec2F(invokeWrappedMethod(source.getHandle()));
        }
    }
}
