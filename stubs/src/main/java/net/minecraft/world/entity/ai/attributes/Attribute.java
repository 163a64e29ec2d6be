// Part of the stand-in for the Minecraft server: an entity attribute (name and default value).
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue)
{
}
