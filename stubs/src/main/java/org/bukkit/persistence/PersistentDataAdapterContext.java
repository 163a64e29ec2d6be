// Part of the stand-in for the Minecraft server: what a data type may use while converting.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext
{
    PersistentDataContainer newPersistentDataContainer();
}
