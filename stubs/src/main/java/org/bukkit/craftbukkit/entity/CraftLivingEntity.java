// Part of the stand-in for the Minecraft server: a living entity (health and attributes).
package org.bukkit.craftbukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity
{
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health = Attribute.GENERIC_MAX_HEALTH.getDefaultValue();

    public CraftLivingEntity(net.minecraft.world.entity.Entity handle, Location location)
    {
        super(handle, location);
    }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double health)
    {
        if(health < 0 || health > getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue())
            throw new IllegalArgumentException("Health out of range: " + health);
        this.health = health;
    }

    /** The eyes sit at 85% of the height, as for most mobs. */
    @Override
    public double getEyeHeight()
    {
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation()
    {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public void damage(double amount)
    {
        // Damage only lowers health here, with no damage event, armor or death handling, all of
        // which the server applies.
        health = Math.max(0, health - amount);
    }

    @Override
    public boolean isDead()
    {
        return health <= 0;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute)
    {
        // Any attribute gets an instance at its default here, whereas the server gives null for
        // attributes the entity type lacks.
        return attributes.computeIfAbsent(attribute, Instance::new);
    }

    private static class Instance implements AttributeInstance
    {
        private final Attribute attribute;
        private double base;

        Instance(Attribute attribute)
        {
            this.attribute = attribute;
            this.base = attribute.getDefaultValue();
        }

        @Override public Attribute getAttribute() { return attribute; }
        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double value) { base = value; }
        /**
         * The value is the base alone, whereas the server's instance applies its modifiers on top
         * of the base.
         */
        @Override public double getValue() { return base; }
    }
}
