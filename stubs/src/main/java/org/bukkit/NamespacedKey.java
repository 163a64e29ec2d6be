// Part of the stand-in for the Minecraft server: a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey
{
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key)
    {
        // Bukkit also rejects a full "namespace:key" of 256 characters or more, but this stub
        // checks only the characters.
        if(!namespace.matches("[a-z0-9._-]+"))
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if(!key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** The namespace is the lower-cased plugin name. */
    public NamespacedKey(Plugin plugin, String key)
    {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key)
    {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key", or "key" in the minecraft namespace; null when it is not valid. */
    public static NamespacedKey fromString(String string)
    {
        // An empty string yields null in this stub, while Bukkit's fromString throws
        // IllegalArgumentException for it.
        int colon = string.indexOf(':');
        try
        {
            return colon < 0 ? minecraft(string) : new NamespacedKey(colon == 0 ? MINECRAFT : string.substring(0, colon), string.substring(colon + 1));
        } catch(IllegalArgumentException e)
        {
            return null;
        }
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString()
    {
        return namespace + ":" + key;
    }
}
