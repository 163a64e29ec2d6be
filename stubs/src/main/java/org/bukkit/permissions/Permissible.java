// Part of the stand-in for the Minecraft server: something that holds permissions.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator
{
    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    /** The attachment removes itself after the given number of ticks. */
    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks);

    void removeAttachment(PermissionAttachment attachment);
}
