// Part of the stand-in for the Minecraft server: the synced data of an entity (values by key, sent in the set-entity-data packet).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class SynchedEntityData
{
    private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

    public <T> void set(EntityDataAccessor<T> accessor, T value)
    {
        values.put(accessor, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor)
    {
        return (T) values.get(accessor);
    }

    /**
     * All set values, in id order.
     */
    public List<DataValue> getNonDefaultValues()
    {
        List<DataValue> list = new ArrayList<>();
        values.forEach((accessor, value) -> list.add(new DataValue(accessor, value)));
        list.sort(Comparator.comparingInt(value -> value.accessor().id()));
        return list;
    }

    public record DataValue(EntityDataAccessor<?> accessor, Object value)
    {
        @Override
        public String toString()
        {
            return accessor.name() + "=" + (value instanceof Component component ? "\"" + component.getString() + "\"" : value);
        }
    }
}
