// Part of the stand-in for the Minecraft server: authlib profile properties by name.
package com.mojang.authlib.properties;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public class PropertyMap
{
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public PropertyMap()
    {
    }

    public PropertyMap(Multimap<String, Property> properties)
    {
        this.properties.putAll(properties);
    }

    /**
     * The properties with this name; empty when there is none.
     */
    public Collection<Property> get(String name)
    {
        return properties.get(name);
    }

    public boolean put(String name, Property property)
    {
        return properties.put(name, property);
    }
}
