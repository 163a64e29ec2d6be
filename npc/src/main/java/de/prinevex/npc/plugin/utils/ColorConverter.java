package de.prinevex.npc.plugin.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * A utility class for converting between {@link ChatColor} and {@link Material} representing dyes.
 * This class provides a map that associates each color with its corresponding dye item, and methods to convert between the two.
 * It is used to translate Minecraft chat colors to their representative dye Materials and vice versa.
 */
public final class ColorConverter
{
    /**
     * A map used to associate Minecraft chat colors with their corresponding material dyes.
     * This map allows for conversion between {@link ChatColor} and {@link Material}, helping translate
     * between Minecraft chat color codes and their visual representations using dyes.
     * <p>
     * The map is initialized with a predefined set of color-to-dye conversions. Each {@link ChatColor}
     * corresponds to a specific {@link Material} dye that visually matches the color.
     * </p>
     */
    private static final HashMap<ChatColor, Material> colorMap = new LinkedHashMap<>()
    {{
        // Only these sixteen colors have a dye. Formatting codes such as BOLD or RESET are absent,
        // so lookups for them return null.
        put(ChatColor.WHITE, Material.WHITE_DYE);
        put(ChatColor.GOLD, Material.ORANGE_DYE);
        put(ChatColor.LIGHT_PURPLE, Material.MAGENTA_DYE);
        put(ChatColor.AQUA, Material.LIGHT_BLUE_DYE);
        put(ChatColor.YELLOW, Material.YELLOW_DYE);
        put(ChatColor.GREEN, Material.LIME_DYE);
        put(ChatColor.DARK_GRAY, Material.GRAY_DYE);
        put(ChatColor.GRAY, Material.LIGHT_GRAY_DYE);
        put(ChatColor.DARK_AQUA, Material.CYAN_DYE);
        put(ChatColor.DARK_PURPLE, Material.PURPLE_DYE);
        put(ChatColor.BLUE, Material.BLUE_DYE);
        // BLUE and DARK_BLUE share BLUE_DYE, as RED and DARK_RED share RED_DYE below. For these
        // dyes getChatColor returns the key put here first, since the map keeps insertion order.
        put(ChatColor.DARK_BLUE, Material.BLUE_DYE);
        put(ChatColor.RED, Material.RED_DYE);
        put(ChatColor.DARK_RED, Material.RED_DYE);
        put(ChatColor.BLACK, Material.BLACK_DYE);
        put(ChatColor.DARK_GREEN, Material.GREEN_DYE);
    }};

    /**
     * Retrieves the {@link Material} associated with the given {@link ChatColor}.
     * <p>
     * This method looks up the corresponding dye material for a provided chat color from the predefined map.
     * If the chat color is not found in the map, it returns {@code null}.
     *
     * @param chatColor The {@link ChatColor} for which the corresponding {@link Material} dye is to be found.
     * @return The {@link Material} dye that corresponds to the given {@link ChatColor}, or {@code null} if no mapping exists.
     */
    public static Material getMaterial(ChatColor chatColor)
    {
        // A missing key yields null, so callers must handle colors that have no dye.
        return colorMap.getOrDefault(chatColor, null);
    }

    /**
     * Retrieves the {@link ChatColor} associated with the given {@link Material}.
     * <p>
     * This method looks up the corresponding chat color for a provided material dye from the predefined map.
     * If the material is not found in the map, it returns {@code null}.
     *
     * @param material The {@link Material} for which the corresponding {@link ChatColor} is to be found.
     * @return The {@link ChatColor} that corresponds to the given {@link Material}, or {@code null} if no mapping exists.
     */
    public static ChatColor getChatColor(Material material)
    {
        // Linear scan over the map. Enum constants compare by identity. A null material matches
        // nothing because no value is null, so the result is null.
        return colorMap.entrySet().stream()
                .filter(entry -> entry.getValue() == material)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}
