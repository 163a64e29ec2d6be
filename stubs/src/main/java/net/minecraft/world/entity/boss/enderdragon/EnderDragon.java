// Part of the stand-in for the Minecraft server: the ender dragon with its part entities.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity
{
    public final Entity[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level)
    {
        super(type, level);
        subEntities = new Entity[8];
        for(int i = 0; i < subEntities.length; i++)
            subEntities[i] = new Entity(EntityTypes.ENDER_DRAGON, level);
    }
}
