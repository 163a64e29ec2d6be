// Part of the stand-in for the Minecraft server: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity extends CommandSender
{
    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    double getHeight();

    boolean isOnGround();

    /** Whether the entity is still in its world. */
    boolean isValid();

    PersistentDataContainer getPersistentDataContainer();
}
