// Part of the stand-in for the Minecraft server: an NBT value; toString gives its SNBT text.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag
{
    Tag copy();

    default Optional<Double> asDouble()
    {
        return this instanceof NumericTag numeric ? Optional.of(numeric.value.doubleValue()) : Optional.empty();
    }

    default Optional<String> asString()
    {
        return this instanceof StringTag string ? Optional.of(string.value) : Optional.empty();
    }
}
