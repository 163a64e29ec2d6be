// Part of the stand-in for the Minecraft server: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer
{
    /** Null when the server has never seen this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** Milliseconds since the epoch when the player was last seen, 0 if never. */
    long getLastPlayed();
}
