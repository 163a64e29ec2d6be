// Part of the stand-in for the Minecraft server: an RGB colour.
package org.bukkit;

public final class Color
{
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color AQUA = fromRGB(0, 255, 255);

    private final int rgb;

    private Color(int rgb)
    {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue)
    {
        if((red | green | blue) >> 8 != 0)
            throw new IllegalArgumentException("Colour component out of range: " + red + ", " + green + ", " + blue);
        return new Color(red << 16 | green << 8 | blue);
    }

    public int getRed() { return rgb >> 16 & 0xFF; }
    public int getGreen() { return rgb >> 8 & 0xFF; }
    public int getBlue() { return rgb & 0xFF; }
    public int asRGB() { return rgb; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode()
    {
        return rgb;
    }

    @Override
    public String toString()
    {
        // Prints "#" and six hex digits, such as #FF0000 for RED; Bukkit's own Color prints a
        // different, bracketed form.
        return String.format("#%06X", rgb);
    }
}
