// Part of the stand-in for the Minecraft server: the attribute constants.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes
{
    public static final Attribute SCALE = new Attribute("scale", 1);

    private Attributes()
    {
    }
}
