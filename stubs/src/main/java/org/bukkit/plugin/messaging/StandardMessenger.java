// Part of the stand-in for the Minecraft server: keeps which plugin may send on which channel.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger
{
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel)
    {
        // Unlike Bukkit's StandardMessenger, which checks the plugin and the channel name and
        // throws on an invalid or reserved channel, this stub takes any plugin and channel, null
        // included.
        outgoing.computeIfAbsent(plugin, p -> new LinkedHashSet<>()).add(channel);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel)
    {
        Set<String> channels = outgoing.get(plugin);
        if(channels != null)
            channels.remove(channel);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin)
    {
        outgoing.remove(plugin);
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel)
    {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    @Override
    public synchronized Set<String> getOutgoingChannels(Plugin plugin)
    {
        return Set.copyOf(outgoing.getOrDefault(plugin, Set.of()));
    }
}
