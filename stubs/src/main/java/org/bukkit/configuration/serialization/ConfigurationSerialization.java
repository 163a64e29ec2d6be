// Part of the stand-in for the Minecraft server: turns "=="-typed maps back into objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class ConfigurationSerialization
{
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    private ConfigurationSerialization()
    {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz)
    {
        // The stub registers the class under its name only and reads no SerializableAs annotation,
        // which Bukkit uses to add the alias as well.
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias)
    {
        aliases.put(alias, clazz);
    }

    public static void unregisterClass(Class<? extends ConfigurationSerializable> clazz)
    {
        // Removes only one alias that maps to the class, whereas Bukkit removes all of them.
        aliases.values().remove(clazz);
    }

    /** A registered class, else a class of that name from the server or a plugin, else null. */
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias)
    {
        // Bukkit looks only in the registry, while this stub falls back to loading a class of that
        // name.
        Class<? extends ConfigurationSerializable> registered = aliases.get(alias);
        if(registered != null)
            return registered;
        Class<?> found = load(alias, Thread.currentThread().getContextClassLoader());
        if(found == null)
            found = load(alias, ConfigurationSerialization.class.getClassLoader());
        if(found == null && Bukkit.getServer() != null)
            for(Plugin plugin : Bukkit.getPluginManager().getPlugins())
                if(found == null)
                    found = load(alias, plugin.getClass().getClassLoader());
        return found != null && ConfigurationSerializable.class.isAssignableFrom(found) ? found.asSubclass(ConfigurationSerializable.class) : null;
    }

    private static Class<?> load(String name, ClassLoader loader)
    {
        try
        {
            return loader == null ? null : Class.forName(name, true, loader);
        } catch(ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }

    /** The registered alias of the class, else its name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz)
    {
        for(Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : aliases.entrySet())
            if(entry.getValue() == clazz)
                return entry.getKey();
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args)
    {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if(alias == null)
            throw new IllegalArgumentException("Cannot have null alias");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if(clazz == null)
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return deserializeObject(args, clazz);
    }

    /** Uses the static deserialize(Map) or valueOf(Map) method, else the constructor taking a Map. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz)
    {
        // Any failure throws IllegalArgumentException here, whereas Bukkit returns null and logs
        // any exception that the method or constructor threw.
        try
        {
            for(String name : new String[]{"deserialize", "valueOf"})
            {
                try
                {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if(Modifier.isStatic(method.getModifiers()) && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType()))
                    {
                        method.setAccessible(true);
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch(NoSuchMethodException ignored)
                {
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch(InvocationTargetException e)
        {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e.getCause());
        } catch(ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName() + ": it has no deserialize(Map), valueOf(Map) or Map constructor", e);
        }
    }
}
