// Part of the stand-in for the Minecraft server: a namespaced key such as "minecraft:stone".
package net.minecraft.resources;

public class Identifier
{
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path)
    {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier parse(String text)
    {
        int colon = text.indexOf(':');
        // Unlike the server's parse, this checks no characters and keeps an empty namespace for
        // ":stone" instead of using minecraft.
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
