// Part of the stand-in for the Minecraft server: the synced data of an entity (values by id, sent in the set-entity-data packet).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData
{
    private final Entity entity;
    private final Map<Integer, Object> values = new TreeMap<>();

    public SynchedEntityData(Entity entity)
    {
        this.entity = entity;
    }

    public void set(int id, Object value)
    {
        values.put(id, value);
    }

    public Object get(int id)
    {
        return values.get(id);
    }

    /**
     * All set values as id and value pairs, in id order.
     */
    public List<DataValue> packAll()
    {
        List<DataValue> list = new ArrayList<>();
        values.forEach((id, value) -> list.add(new DataValue(id, value)));
        return list;
    }

    public List<DataValue> getNonDefaultValues()
    {
        return packAll();
    }

    public record DataValue(int id, Object value)
    {
        @Override
        public String toString()
        {
            return id + "=" + value;
        }
    }
}
