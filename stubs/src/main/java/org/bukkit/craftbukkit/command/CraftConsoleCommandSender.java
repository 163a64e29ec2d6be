// Part of the stand-in for the Minecraft server: the console, which prints what it is sent as "[console] <text>".
package org.bukkit.craftbukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The console is an operator, so it has every permission no attachment takes away. */
public class CraftConsoleCommandSender implements ConsoleCommandSender
{
    private final PermissibleBase perm = new PermissibleBase(true);
    private final Spigot spigot = new Spigot()
    {
        @Override
        public void sendMessage(BaseComponent... components)
        {
            CraftConsoleCommandSender.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    };

    @Override
    public void sendMessage(String message)
    {
        // This stub puts "[console] " before the text; the real console sender prints only the
        // colour-stripped text.
        System.out.println("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public String getName()
    {
        return "CONSOLE";
    }

    @Override
    public Spigot spigot()
    {
        return spigot;
    }

    @Override
    public boolean isOp()
    {
        return perm.isOp();
    }

    @Override
    public void setOp(boolean value)
    {
        throw new UnsupportedOperationException("Cannot change operator status of the server console");
    }

    @Override
    public boolean hasPermission(String name)
    {
        return perm.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin)
    {
        return perm.addAttachment(plugin);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value)
    {
        return perm.addAttachment(plugin, name, value);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks)
    {
        return perm.addAttachment(plugin, name, value, ticks);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment)
    {
        perm.removeAttachment(attachment);
    }
}
