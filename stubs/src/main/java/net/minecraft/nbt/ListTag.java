// Part of the stand-in for the Minecraft server: an NBT list (or a typed number array when it has a prefix such as "I;").
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class ListTag extends ArrayList<Tag> implements Tag
{
    private final String arrayPrefix;

    public ListTag()
    {
        this("");
    }

    ListTag(String arrayPrefix)
    {
        this.arrayPrefix = arrayPrefix;
    }

    @Override
    public ListTag copy()
    {
        ListTag copy = new ListTag(arrayPrefix);
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public String toString()
    {
        return stream().map(Tag::toString).collect(Collectors.joining(",", "[" + arrayPrefix, "]"));
    }
}
