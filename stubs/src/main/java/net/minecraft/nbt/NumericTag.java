// Part of the stand-in for the Minecraft server: an NBT number (byte, short, int, long, float or double by its suffix).
package net.minecraft.nbt;

/**
 * Stands for every number type in one class, telling them apart only by value type and suffix,
 * where the server has a separate tag class for each.
 */
public class NumericTag implements Tag
{
    final Number value;
    private final String suffix;

    NumericTag(Number value, String suffix)
    {
        this.value = value;
        this.suffix = suffix;
    }

    public static NumericTag valueOf(byte value)
    {
        return new NumericTag(value, "b");
    }

    public static NumericTag valueOf(short value)
    {
        return new NumericTag(value, "s");
    }

    public static NumericTag valueOf(int value)
    {
        return new NumericTag(value, "");
    }

    public static NumericTag valueOf(long value)
    {
        return new NumericTag(value, "L");
    }

    public static NumericTag valueOf(float value)
    {
        return new NumericTag(value, "f");
    }

    public static NumericTag valueOf(double value)
    {
        return new NumericTag(value, "d");
    }

    @Override
    public Tag copy()
    {
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NumericTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value + suffix;
    }
}
