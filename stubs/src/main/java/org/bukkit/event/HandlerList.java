// Part of the stand-in for the Minecraft server: the registered handlers of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList
{
    private static final List<HandlerList> allLists = new ArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList()
    {
        synchronized(allLists)
        {
            allLists.add(this);
        }
    }

    /**
     * Bukkit throws IllegalStateException when the same registered listener is added twice, while
     * this stub adds it again, so it would run twice.
     */
    public synchronized void register(RegisteredListener listener)
    {
        handlers.add(listener);
        bake();
    }

    public synchronized void unregister(Listener listener)
    {
        if(handlers.removeIf(registered -> registered.getListener() == listener))
            bake();
    }

    public synchronized void unregister(Plugin plugin)
    {
        if(handlers.removeIf(registered -> registered.getPlugin() == plugin))
            bake();
    }

    /** The handlers ordered by priority, in registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners()
    {
        return baked;
    }

    private void bake()
    {
        baked = handlers.stream().sorted(Comparator.comparing(RegisteredListener::getPriority)).toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll(Listener listener)
    {
        synchronized(allLists)
        {
            allLists.forEach(list -> list.unregister(listener));
        }
    }

    public static void unregisterAll(Plugin plugin)
    {
        synchronized(allLists)
        {
            allLists.forEach(list -> list.unregister(plugin));
        }
    }
}
