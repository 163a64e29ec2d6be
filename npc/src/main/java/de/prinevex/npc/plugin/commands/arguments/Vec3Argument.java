package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedVec3D;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for {@code Vec3Argument} (or {@code ArgumentVec3} in older versions).
 * Provides access to the Vec3 coordinate argument type and parsing, resulting in a {@link WrappedVec3D}.
 */
@Mapping.WrapList(
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.coordinates.Vec3Argument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.coordinates.ArgumentVec3")
    })
public class Vec3Argument
{

    /**
     * Retrieves the no-parameter argument type for a 3D vector ({@code Vec3Argument#vec3}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "vec3"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> vec3()
    {
        // The vector type needs no build context, so nothing is passed.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the Vec3D from the command context using {@code Vec3Argument#getVec3} and
     * wraps it in a {@link WrappedVec3D}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A {@link WrappedVec3D} instance containing the parsed vector.
     */
    @Mapping.WrapList(
        {
            // In the older range this shares "a" with vec3(); only the parameter list separates
            // them.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getVec3"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull WrappedVec3D getVec3(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
    {
        // Context and name are passed in the mapped method's order, and the returned handle is
        // wrapped without further checks.
        return WrappedVec3D.fromHandle(Wrapper.invokeStaticWrappedMethod(commandContext, name));
    }
}
