// Part of the stand-in for the Minecraft server: a living entity (also used for types that have no class of their own here).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity
{
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level)
    {
        super(type, level);
    }

    public AttributeInstance getAttribute(Attribute attribute)
    {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }
}
