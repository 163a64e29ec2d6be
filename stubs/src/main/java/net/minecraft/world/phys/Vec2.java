// Part of the stand-in for the Minecraft server: a vector of two floats (rotations: x is the pitch, y the yaw).
package net.minecraft.world.phys;

public class Vec2
{
    public static final Vec2 ZERO = new Vec2(0, 0);
    public final float x;
    public final float y;

    public Vec2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
