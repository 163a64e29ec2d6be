// Part of the stand-in for the Minecraft server: an entity with health.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public interface LivingEntity extends Entity
{
    double getHealth();

    void setHealth(double health);

    double getEyeHeight();

    /** The location of the eyes: the entity's location raised by the eye height. */
    Location getEyeLocation();

    /** Takes the damage off the health (not below 0). */
    void damage(double amount);

    /** Whether the health has reached 0. */
    boolean isDead();

    AttributeInstance getAttribute(Attribute attribute);
}
