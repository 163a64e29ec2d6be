// Part of the stand-in for the Minecraft server: authlib player profile.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/**
 * A player's id, name and properties such as the skin texture.
 */
public class GameProfile
{
    private final UUID id;
    private final String name;
    private final PropertyMap properties;

    public GameProfile(UUID id, String name)
    {
        this(id, name, new PropertyMap());
    }

    public GameProfile(UUID id, String name, PropertyMap properties)
    {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public PropertyMap getProperties()
    {
        return properties;
    }

    /**
     * The properties, under the accessor name that newer servers use.
     */
    public PropertyMap properties()
    {
        return properties;
    }
}
