// Part of the stand-in for the Minecraft server: a step applied to each entity loaded from NBT.
package net.minecraft.world.entity;

public interface EntityProcessor
{
    EntityProcessor NOP = entity -> entity;

    Entity process(Entity entity);
}
