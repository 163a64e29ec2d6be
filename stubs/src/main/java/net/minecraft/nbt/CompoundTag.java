// Part of the stand-in for the Minecraft server: an NBT compound (named values in insertion order).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Only string values have typed setters and getters here; the server's class also has them for
 * numbers, lists and nested compounds.
 */
public class CompoundTag implements Tag
{
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag)
    {
        return tags.put(key, tag);
    }

    public void putString(String key, String value)
    {
        put(key, StringTag.valueOf(value));
    }

    public Tag get(String key)
    {
        return tags.get(key);
    }

    public Optional<String> getString(String key)
    {
        return Optional.ofNullable(tags.get(key)).flatMap(Tag::asString);
    }

    @Override
    public CompoundTag copy()
    {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode()
    {
        return tags.hashCode();
    }

    @Override
    public String toString()
    {
        return tags.entrySet().stream()
                .map(e -> (SIMPLE_KEY.matcher(e.getKey()).matches() ? e.getKey() : StringTag.quoteAndEscape(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
