package de.prinevex.npc.api.wrapper.objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.SerializableFunction;
import de.prinevex.npc.api.utils.Var;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;

import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class for creating and duplicating entities as a snapshot.
 * <p>
 * This class is used to store entity data (like NBT) in a serializable way,
 * allowing the creation of fresh entity instances.
 */
public class WrappedEntitySnapshot implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The enum name is stored as a string. getType resolves it with valueOf, and create writes its
     * lowercase form as "id", so ZOMBIE becomes "zombie".
     */
    private final String type;

    /**
     * Held as compressed NBT bytes. In JSON the adapter writes it as an SNBT string.
     */
    @JsonAdapter(SnapshotDataJsonAdapter.class)
    private final byte[] data;

    /**
     * Transient, so Java serialization and Gson skip it. After deserialization it is null, and
     * create returns the loaded entity unchanged.
     */
    private final transient SerializableFunction<? extends Entity, ? extends Entity> entityFunction;

    /**
     * Creates a new EntitySnapshot with NBT data and no custom entity function.
     *
     * @param type The entity type.
     * @param data The entity NBT data. Can be {@code null}.
     */
    public WrappedEntitySnapshot(@NotNull final EntityType type, @Nullable CompoundTag data)
    {
        this.type = type.name();

        // Stays null if writing fails, so the snapshot then behaves as if it had no data.
        byte[] tempData = null;
        if(data != null)
        {
            try
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                NbtIo.writeCompressed(data, baos);
                tempData = baos.toByteArray();
            }
            catch(IOException ignored){}
        }
        this.data = tempData;
        this.entityFunction = entity -> entity;
    }

    /**
     * Creates a new EntitySnapshot with a custom entity function and no NBT data.
     *
     * @param type           The entity type.
     * @param entityFunction The custom entity function.
     */
    public WrappedEntitySnapshot(@NotNull final EntityType type, @NotNull final SerializableFunction<? extends Entity, ? extends Entity> entityFunction)
    {
        this.type = type.name();
        this.data = null;
        this.entityFunction = entityFunction;
    }

    /**
     * Creates a new EntitySnapshot without NBT data or a custom entity function.
     *
     * @param type The entity type.
     */
    public WrappedEntitySnapshot(@NotNull final EntityType type)
    {
        this(type, (CompoundTag) null);
    }

    /**
     * Gets the entity type.
     *
     * @return The entity type.
     */
    @NotNull
    public EntityType getType()
    {
        return EntityType.valueOf(type);
    }

    /**
     * Gets the entity data.
     *
     * @return The entity NBT data, or an empty tag if none is stored or it cannot be read.
     */
    @NotNull
    public CompoundTag getData()
    {
        // A new tag is built on every call, so callers may change it without touching the stored
        // bytes.
        if(data == null)
            return new CompoundTag();

        try
        {
            return NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
        }
        catch(IOException ignored){}

        return new CompoundTag();
    }

    /**
     * Creates a new entity in the specified world linked to the given NPC.
     *
     * @param world the world to create the entity in
     * @param npc   the NPC to link
     * @return the created NMS entity
     */
    @NotNull
    public net.minecraft.world.entity.Entity create(@NotNull final World world, @NotNull final NPC npc)
    {
        final CompoundTag data = getData();
        // loadEntityRecursive picks the entity type from "id". This overwrites any "id" already in
        // the stored data.
        data.putString("id", type.toLowerCase(Locale.ROOT));

        final net.minecraft.world.entity.Entity entity = net.minecraft.world.entity.EntityType.loadEntityRecursive(data, ((CraftWorld) world).getHandle(), Function.identity());

        // The NPC receives the SNBT of the tag including "id".
        npc.data = data.toString();

        if(entityFunction == null)
            return entity;

        try
        {
            // Raw casts are needed because of the wildcard types. The function's result must be a
            // CraftEntity.
            return ((CraftEntity) ((SerializableFunction) entityFunction).apply((Entity) Var.unsafeCast(entity.getBukkitEntity()))).getHandle();
        }
        catch(IllegalStateException exception)
        {
            // The entity function cannot run on this thread; fall back to the unmodified entity.
            NpcApi.plugin.getLogger().warning("The entity function of an NPC (" + type
                    + ") could not be applied from this thread: " + exception.getMessage());
            return entity;
        }
    }

    private static class SnapshotDataJsonAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]>
    {
        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Null and empty arrays both become JSON null, which deserializes back to null,
            // meaning no data.
            if(src == null || src.length == 0)
                return JsonNull.INSTANCE;

            try
            {
                // Convert binary NBT to NBT string format
                final CompoundTag data = NbtIo.readCompressed(new ByteArrayInputStream(src), NbtAccounter.unlimitedHeap());
                // The tag is written as SNBT text, which deserialize parses back into compressed
                // bytes.
                return new JsonPrimitive(data.toString());
            }
            catch(IOException e)
            {
                return JsonNull.INSTANCE;
            }
        }

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            if(json == null || json.isJsonNull())
                return null;

            // SNBT format (String)
            if(json.isJsonPrimitive())
            {
                try
                {
                    final CompoundTag data = TagParser.parseTag(json.getAsString());
                    byte[] tempData = null;
                    try
                    {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        NbtIo.writeCompressed(data, baos);
                        tempData = baos.toByteArray();
                    }
                    catch(IOException ignored){}
                    // Null here if compression failed, so the value loads as if no data were
                    // stored.
                    return tempData;
                }
                catch(CommandSyntaxException e)
                {
                    throw new JsonParseException("Failed to parse SNBT string back to NBT byte array", e);
                }
            }

            // Direct byte array format
            if(json.isJsonArray())
            {
                // Also accepts a plain number array, the form Gson itself uses for byte[].
                return context.deserialize(json, byte[].class);
            }

            // JSON objects yield null, meaning no data.
            return null;
        }
    }
}
