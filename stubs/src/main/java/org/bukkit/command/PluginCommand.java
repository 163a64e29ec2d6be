// Part of the stand-in for the Minecraft server: a command that a plugin declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand
{
    private final String name;
    private final Plugin owningPlugin;
    private final List<String> aliases;
    private String permission;

    public PluginCommand(String name, Plugin owner, List<String> aliases, String permission)
    {
        this.name = name;
        this.owningPlugin = owner;
        this.aliases = aliases;
        this.permission = permission;
    }

    public String getName()
    {
        return name;
    }

    public Plugin getPlugin()
    {
        return owningPlugin;
    }

    public List<String> getAliases()
    {
        return aliases;
    }

    /** Null when the command needs no permission. */
    public String getPermission()
    {
        return permission;
    }

    public void setPermission(String permission)
    {
        this.permission = permission;
    }
}
