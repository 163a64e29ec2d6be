// Part of the stand-in for the Minecraft server: an attribute's value on one entity.
package org.bukkit.attribute;

public interface AttributeInstance
{
    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    /** The value after modifiers (the stand-in has none, so the base value). */
    double getValue();
}
