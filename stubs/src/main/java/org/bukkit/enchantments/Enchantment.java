// Part of the stand-in for the Minecraft server: enchantments (a selection of the game's).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bukkit declares a constant for every enchantment in the game, but this stub has only these four,
 * so getByName finds no others.
 */
public final class Enchantment
{
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS", 5);
    public static final Enchantment PROTECTION = new Enchantment("PROTECTION", 4);
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING", 3);
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("LUCK_OF_THE_SEA", 3);

    private final String name;
    private final int maxLevel;

    private Enchantment(String name, int maxLevel)
    {
        this.name = name;
        this.maxLevel = maxLevel;
        BY_NAME.put(name, this);
    }

    /** The enchantment of that name, or null. */
    public static Enchantment getByName(String name)
    {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }

    @Override
    public String toString()
    {
        return "Enchantment[minecraft:" + name.toLowerCase(Locale.ROOT) + "]";
    }
}
