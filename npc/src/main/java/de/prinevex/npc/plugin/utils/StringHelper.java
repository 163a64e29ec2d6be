package de.prinevex.npc.plugin.utils;

import java.awt.Color;

import net.md_5.bungee.api.ChatColor;

/**
 * Small helpers for the text shown in chat and in the menus.
 */
public final class StringHelper
{
    private StringHelper()
    {
    }

    /**
     * Turns an enum-style name into words with capital initials, e.g. "ARMOR_STAND" becomes
     * "Armor Stand".
     *
     * @param name The name, words separated by underscores or spaces.
     * @return The name in title case.
     */
    public static String toTitleCase(String name)
    {
        StringBuilder builder = new StringBuilder();
        for(String word : name.toLowerCase().split("[_ ]+"))
        {
            if(word.isEmpty())
                continue;
            if(!builder.isEmpty())
                builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * Colours each character of a text with a hex colour that runs evenly from the start colour to
     * the end colour.
     *
     * @param text  The text to colour.
     * @param start The colour of the first character, e.g. "#00b0b6".
     * @param end   The colour of the last character.
     * @return The text with a legacy hex colour code before each character.
     */
    public static String generateGradientString(String text, String start, String end)
    {
        Color from = Color.decode(start);
        Color to = Color.decode(end);
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < text.length(); i++)
        {
            // A single character takes the start colour.
            double ratio = text.length() == 1 ? 0 : (double) i / (text.length() - 1);
            int red = (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * ratio);
            int green = (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * ratio);
            int blue = (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * ratio);
            builder.append(ChatColor.of(new Color(red, green, blue))).append(text.charAt(i));
        }
        return builder.toString();
    }
}
