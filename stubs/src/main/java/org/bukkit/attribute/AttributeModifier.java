// Part of the stand-in for the Minecraft server: a change to an attribute carried by an item.
package org.bukkit.attribute;

public class AttributeModifier
{
    public enum Operation
    {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }

    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(String name, double amount, Operation operation)
    {
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public String getName() { return name; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
}
