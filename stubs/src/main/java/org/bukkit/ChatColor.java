// Part of the stand-in for the Minecraft server: the legacy chat colour and format codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor
{
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true), ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;
    private final boolean format;

    ChatColor(char code)
    {
        this(code, false);
    }

    ChatColor(char code, boolean format)
    {
        this.code = code;
        this.format = format;
    }

    public char getChar()
    {
        return code;
    }

    public boolean isFormat()
    {
        return format;
    }

    public boolean isColor()
    {
        return !format && this != RESET;
    }

    @Override
    public String toString()
    {
        return new String(new char[]{COLOR_CHAR, code});
    }

    public static ChatColor getByChar(char code)
    {
        // This stub lower-cases the given char, so 'A' finds GREEN, unlike Bukkit, whose lookup
        // only knows the lower-case chars and gives null for 'A'.
        for(ChatColor color : values())
            if(color.code == Character.toLowerCase(code))
                return color;
        return null;
    }

    /** Removes every colour and format code; null stays null. */
    public static String stripColor(String input)
    {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }

    /** Replaces altColorChar by the colour char wherever it is followed by a valid code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
    {
        char[] chars = textToTranslate.toCharArray();
        for(int i = 0; i < chars.length - 1; i++)
        {
            if(chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) > -1)
            {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
