// Part of the stand-in for the Minecraft server: the plugin list and the event bus.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager
{
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private File pluginsFolder = new File("plugins");

    public SimplePluginManager(Server server)
    {
        this.server = server;
    }

    /** The folder that holds each plugin's data folder, "plugins" under the working directory by default. */
    public void setPluginsFolder(File pluginsFolder)
    {
        this.pluginsFolder = pluginsFolder;
    }

    @Override
    public synchronized Plugin getPlugin(String name)
    {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins()
    {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name)
    {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin)
    {
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin loadPlugin(File file)
    {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(file, server, pluginsFolder);
        synchronized(this)
        {
            if(plugins.containsKey(plugin.getName()))
                throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
            plugins.put(plugin.getName(), plugin);
        }
        plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
        plugin.onLoad();
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin)
    {
        if(plugin.isEnabled())
            return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try
        {
            // No PluginEnableEvent is fired and the plugin.yml commands are not registered, unlike
            // Bukkit, which does both when enabling.
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch(Throwable t)
        {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plugin's tasks and drops its listeners and channels. */
    @Override
    public void disablePlugin(Plugin plugin)
    {
        if(!plugin.isEnabled())
            return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try
        {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch(Throwable t)
        {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        // Unlike Bukkit, no PluginDisableEvent is fired, the plugin's services stay registered and
        // its incoming channels are not unregistered.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    @Override
    public void disablePlugins()
    {
        Plugin[] all = getPlugins();
        for(int i = all.length - 1; i >= 0; i--)
            disablePlugin(all[i]);
    }

    /** Calls the handlers of enabled plugins in priority order; a handler's exception is logged. */
    @Override
    public void callEvent(Event event)
    {
        // No thread check, unlike Bukkit, which throws IllegalStateException when a synchronous
        // event is fired off the main thread or an asynchronous one on it.
        for(RegisteredListener registration : event.getHandlers().getRegisteredListeners())
        {
            if(!registration.getPlugin().isEnabled())
                continue;
            try
            {
                registration.callEvent(event);
            } catch(Throwable t)
            {
                Throwable cause = t instanceof InvocationTargetException ite ? ite.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** Registers every method marked with @EventHandler that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin)
    {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if(!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for(Method method : methods)
        {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A marked method with a wrong signature is skipped silently, unlike Bukkit, which
            // logs an error for it.
            if(handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                continue;
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) ->
            {
                if(eventClass.isInstance(event))
                    method.invoke(l, event);
            };
            getHandlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    private static HandlerList getHandlerList(Class<? extends Event> eventClass)
    {
        for(Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass())
        {
            try
            {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch(NoSuchMethodException ignored)
            {
            } catch(ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot get the handler list of " + eventClass.getName(), e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName() + ". Static getHandlerList method required!");
    }
}
