// Part of the stand-in for the Minecraft server: an NBT string.
package net.minecraft.nbt;

public class StringTag implements Tag
{
    final String value;

    private StringTag(String value)
    {
        this.value = value;
    }

    public static StringTag valueOf(String value)
    {
        return new StringTag(value);
    }

    /**
     * Always double-quotes, unlike the server, which single-quotes text whose first quote is
     * double.
     */
    public static String quoteAndEscape(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public Tag copy()
    {
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StringTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return quoteAndEscape(value);
    }
}
