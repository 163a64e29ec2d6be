// Part of the stand-in for the Minecraft server: the rotation command argument ("yaw pitch", each absolute or "~" relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RotationArgument implements ArgumentType<WorldCoordinates>
{
    public static RotationArgument rotation()
    {
        return new RotationArgument();
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException
    {
        WorldCoordinate yaw = WorldCoordinate.parse(reader, false);
        WorldCoordinate.readSeparator(reader);
        WorldCoordinate pitch = WorldCoordinate.parse(reader, false);
        return new WorldCoordinates(pitch, yaw, new WorldCoordinate(true, 0));
    }
}
