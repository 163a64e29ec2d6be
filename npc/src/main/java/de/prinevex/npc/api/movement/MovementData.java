package de.prinevex.npc.api.movement;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One frame of a {@link MovementRecording}: a position with rotation, without a world, and the time
 * of the frame in milliseconds after the first one.
 *
 * @param x         the x-coordinate
 * @param y         the y-coordinate
 * @param z         the z-coordinate
 * @param yaw       the yaw
 * @param pitch     the pitch
 * @param timestamp milliseconds after the first frame
 */
public record MovementData(double x, double y, double z, float yaw, float pitch, long timestamp)
{
    /**
     * Creates a frame from a location.
     *
     * @param location    the position and rotation
     * @param timestampMs milliseconds after the first frame
     */
    public MovementData(@NotNull Location location, long timestampMs)
    {
        this(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), timestampMs);
    }

    /**
     * Places the frame in a world.
     *
     * @param world the world
     * @return the location of the frame
     */
    @NotNull
    public Location toLocation(@Nullable World world)
    {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
