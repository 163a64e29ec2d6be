// Part of the stand-in for the Minecraft server: an entity's value of one attribute.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance
{
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute)
    {
        this.attribute = attribute;
        this.baseValue = attribute.defaultValue();
    }

    public void setBaseValue(double baseValue)
    {
        this.baseValue = baseValue;
    }

    @Override
    public String toString()
    {
        return attribute.name() + "=" + baseValue;
    }
}
