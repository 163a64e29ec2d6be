// Part of the stand-in for the Minecraft server: a persistent data container kept in a map.
package org.bukkit.craftbukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CraftPersistentDataContainer implements PersistentDataContainer
{
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    private final PersistentDataAdapterContext context = CraftPersistentDataContainer::new;

    public CraftPersistentDataContainer()
    {
    }

    /** A container with the same values (values are immutable or containers, which are copied too). */
    public synchronized CraftPersistentDataContainer copy()
    {
        CraftPersistentDataContainer copy = new CraftPersistentDataContainer();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CraftPersistentDataContainer inner ? inner.copy() : value));
        return copy;
    }

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value)
    {
        // Null keys and values are not rejected in this stub, unlike CraftBukkit, which throws
        // IllegalArgumentException for them.
        values.put(key, type.toPrimitive(value, context));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type)
    {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(NamespacedKey key)
    {
        return values.containsKey(key);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type)
    {
        Object value = values.get(key);
        // A value stored under another primitive type gives null in this stub, unlike CraftBukkit,
        // which throws IllegalArgumentException.
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value), context) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue)
    {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public synchronized Set<NamespacedKey> getKeys()
    {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public synchronized void remove(NamespacedKey key)
    {
        values.remove(key);
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext()
    {
        return context;
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        return o instanceof CraftPersistentDataContainer other && values.equals(other.getRaw());
    }

    @Override
    public synchronized int hashCode()
    {
        return values.hashCode();
    }

    private synchronized Map<NamespacedKey, Object> getRaw()
    {
        return new LinkedHashMap<>(values);
    }
}
