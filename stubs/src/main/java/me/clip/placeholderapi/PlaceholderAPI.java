// Part of the stand-in for the Minecraft server: the PlaceholderAPI plug-in's static entry point.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

import java.util.regex.Pattern;

/**
 * Finds %identifier_params% placeholders. The stand-in registers no expansions, so placeholders
 * are left as they are, as PlaceholderAPI does for an identifier it does not know.
 */
public final class PlaceholderAPI
{
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI()
    {
    }

    public static boolean containsPlaceholders(String text)
    {
        return text != null && PLACEHOLDER.matcher(text).find();
    }

    public static String setPlaceholders(Player player, String text)
    {
        return text;
    }
}
