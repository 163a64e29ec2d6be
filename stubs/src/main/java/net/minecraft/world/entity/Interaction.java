// Part of the stand-in for the Minecraft server: the interaction entity (an invisible box that can be clicked).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity
{
    public Interaction(EntityType<? extends Interaction> type, Level level)
    {
        super(type, level);
    }
}
