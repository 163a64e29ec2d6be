// Part of the stand-in for the Minecraft server: the position command argument ("x y z", each absolute or "~" relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<WorldCoordinates>
{
    public static Vec3Argument vec3()
    {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name)
    {
        return context.getArgument(name, WorldCoordinates.class).getPosition(context.getSource());
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException
    {
        // Local coordinates written with "^" are not read here, unlike Minecraft's position
        // argument, which accepts "^ ^ ^".
        WorldCoordinate x = WorldCoordinate.parse(reader, true);
        WorldCoordinate.readSeparator(reader);
        WorldCoordinate y = WorldCoordinate.parse(reader, false);
        WorldCoordinate.readSeparator(reader);
        return new WorldCoordinates(x, y, WorldCoordinate.parse(reader, true));
    }
}
