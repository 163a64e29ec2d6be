package de.prinevex.npc.api.utils.serialize;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.interfaces.NpcClickAction;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * The Gson instances that NPC files and stored action parameters are written and read with.
 * Values of an interface or abstract type (click actions, goals) are written together with
 * their class name, so they read back as the same class. Locations are written with their
 * world's name.
 */
public final class ObjectSaver
{
    /**
     * Writes values in one line, without null fields.
     */
    public static final Gson CLEAN_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new TypedFactory())
            .registerTypeHierarchyAdapter(Location.class, new LocationAdapter().nullSafe())
            .disableHtmlEscaping()
            .create();

    /**
     * Writes values indented, for the files of NPCs.
     */
    public static final Gson GSON = CLEAN_GSON.newBuilder().setPrettyPrinting().create();

    private ObjectSaver()
    {
    }

    /**
     * Writes values whose declared type is {@link NpcClickAction} or {@link Goal} as
     * {@code {"class": name, "data": value}}; the value itself goes through the adapter of its
     * own class.
     */
    private static final class TypedFactory implements TypeAdapterFactory
    {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            if(type.getRawType() != NpcClickAction.class && type.getRawType() != Goal.class)
                return null;

            return new TypeAdapter<T>()
            {
                @Override
                public void write(JsonWriter out, T value) throws IOException
                {
                    if(value == null)
                    {
                        out.nullValue();
                        return;
                    }
                    JsonObject object = new JsonObject();
                    object.addProperty("class", value.getClass().getName());
                    object.add("data", gson.toJsonTree(value, value.getClass()));
                    gson.toJson(object, out);
                }

                @Override
                public T read(JsonReader in) throws IOException
                {
                    JsonElement element = JsonParser.parseReader(in);
                    if(element.isJsonNull())
                        return null;
                    JsonObject object = element.getAsJsonObject();
                    try
                    {
                        Class<?> clazz = Class.forName(object.get("class").getAsString(), true, ObjectSaver.class.getClassLoader());
                        return (T) gson.fromJson(object.get("data"), clazz);
                    }
                    catch(ClassNotFoundException e)
                    {
                        throw new IOException("Unknown class " + object.get("class"), e);
                    }
                }
            };
        }
    }

    /**
     * Writes a location as its world name, coordinates and rotation.
     */
    private static final class LocationAdapter extends TypeAdapter<Location>
    {
        @Override
        public void write(JsonWriter out, Location location) throws IOException
        {
            out.beginObject();
            out.name("world").value(location.getWorld() == null ? null : location.getWorld().getName());
            out.name("x").value(location.getX());
            out.name("y").value(location.getY());
            out.name("z").value(location.getZ());
            out.name("yaw").value(location.getYaw());
            out.name("pitch").value(location.getPitch());
            out.endObject();
        }

        @Override
        public Location read(JsonReader in)
        {
            JsonObject object = JsonParser.parseReader(in).getAsJsonObject();
            World world = object.has("world") && !object.get("world").isJsonNull() ? Bukkit.getWorld(object.get("world").getAsString()) : null;
            return new Location(world, object.get("x").getAsDouble(), object.get("y").getAsDouble(), object.get("z").getAsDouble(),
                    object.get("yaw").getAsFloat(), object.get("pitch").getAsFloat());
        }
    }
}
