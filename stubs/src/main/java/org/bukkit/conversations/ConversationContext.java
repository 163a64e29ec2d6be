// Part of the stand-in for the Minecraft server: who a conversation is with and its session data.
package org.bukkit.conversations;

import java.util.Map;

import org.bukkit.plugin.Plugin;

public class ConversationContext
{
    private final Conversable forWhom;
    private final Map<Object, Object> sessionData;
    private final Plugin plugin;

    public ConversationContext(Plugin plugin, Conversable forWhom, Map<Object, Object> initialSessionData)
    {
        this.plugin = plugin;
        this.forWhom = forWhom;
        this.sessionData = initialSessionData;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public Conversable getForWhom()
    {
        return forWhom;
    }

    public Map<Object, Object> getAllSessionData()
    {
        return sessionData;
    }

    public Object getSessionData(Object key)
    {
        return sessionData.get(key);
    }

    public void setSessionData(Object key, Object value)
    {
        sessionData.put(key, value);
    }
}
