// Part of the stand-in for the Minecraft server: a living entity (also used for types that have no class of their own here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity
{
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level)
    {
        super(type, level);
    }

}
