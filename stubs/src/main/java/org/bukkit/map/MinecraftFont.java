// Part of the stand-in for the Minecraft server: the widths of the game's default font.
package org.bukkit.map;

public class MinecraftFont
{
    /** The default font. */
    public static final MinecraftFont Font = new MinecraftFont();

    /** Width in pixels of a character, without the one-pixel gap that follows it. */
    private static int charWidth(char c)
    {
        if("i!|.,:;'".indexOf(c) >= 0)
            return 1;
        if("l`".indexOf(c) >= 0)
            return 2;
        if("It[] ".indexOf(c) >= 0)
            return 3;
        if("fk\"()*<>{}".indexOf(c) >= 0)
            return 4;
        if(c == '@' || c == '~')
            return 6;
        return c < 128 ? 5 : 7;
    }

    /** The width of the text in pixels; section sign colour codes take no space. */
    public int getWidth(String text)
    {
        int width = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '\u00A7')
            {
                i++;
                continue;
            }
            width += charWidth(c) + 1;
        }
        return width > 0 ? width - 1 : 0;
    }
}
