// Part of the stand-in for the Minecraft server: three coordinates of a command argument (a position, or a rotation as pitch and yaw).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z)
{
    public Vec3 getPosition(CommandSourceStack source)
    {
        Vec3 position = source.getPosition();
        return new Vec3(x.get(position.x), y.get(position.y), z.get(position.z));
    }

    /**
     * The rotation relative to the source's: x is the pitch, y the yaw.
     */
    public Vec2 getRotation(CommandSourceStack source)
    {
        Vec2 rotation = source.getRotation();
        return new Vec2((float) x.get(rotation.x), (float) y.get(rotation.y));
    }
}
