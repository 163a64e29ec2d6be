// Part of the stand-in for the Minecraft server: entity attributes and their defaults.
package org.bukkit.attribute;

public enum Attribute
{
    GENERIC_MAX_HEALTH(20), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_ATTACK_DAMAGE(1);

    private final double defaultValue;

    Attribute(double defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue()
    {
        return defaultValue;
    }
}
