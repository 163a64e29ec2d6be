// Part of the stand-in for the Minecraft server: metadata of player heads.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta
{
    /** Whether a profile (owner or texture) is set. */
    boolean hasOwner();
}
