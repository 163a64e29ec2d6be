// Part of the stand-in for the Minecraft server: an object that a configuration can store.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Besides serialize, the class needs a static deserialize(Map) or valueOf(Map) method or a
 * constructor taking the Map.
 */
public interface ConfigurationSerializable
{
    Map<String, Object> serialize();
}
