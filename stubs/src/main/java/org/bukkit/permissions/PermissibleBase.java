// Part of the stand-in for the Minecraft server: the permission state that players and the console delegate to.
package org.bukkit.permissions;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Op flag plus attachments. A permission set by an attachment wins (the latest attachment first);
 * any other permission is granted to operators only.
 */
public class PermissibleBase implements Permissible
{
    /**
     * Holds its own op flag, unlike Bukkit's PermissibleBase, which asks the ServerOperator it was
     * built with.
     */
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    public PermissibleBase(boolean op)
    {
        this.op = op;
    }

    @Override
    public boolean isOp()
    {
        return op;
    }

    @Override
    public void setOp(boolean value)
    {
        op = value;
    }

    @Override
    public boolean hasPermission(String name)
    {
        String key = name.toLowerCase(Locale.ROOT);
        for(int i = attachments.size() - 1; i >= 0; i--)
        {
            Boolean value = attachments.get(i).getPermissions().get(key);
            if(value != null)
                return value;
        }
        // Only ops get an unset permission here, unlike Bukkit, which uses a registered
        // permission's own default and its children.
        return isOp();
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin)
    {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value)
    {
        PermissionAttachment attachment = addAttachment(plugin);
        attachment.setPermission(name, value);
        return attachment;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks)
    {
        PermissionAttachment attachment = addAttachment(plugin, name, value);
        Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, attachment::remove, ticks);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment)
    {
        if(!attachments.remove(attachment))
            throw new IllegalArgumentException("The attachment is not part of this permissible");
    }
}
