package de.prinevex.npc.api.wrapper.objects;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import java.io.Serial;
import java.io.Serializable;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity type with its NBT data, from which the entity of an NPC is made. The data is kept as
 * SNBT text, so the snapshot can be serialized.
 */
public class WrappedEntitySnapshot implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The name of the entity type.
     */
    @NotNull
    private final String type;
    /**
     * The NBT data as SNBT text.
     */
    @NotNull
    private final String data;
    /**
     * The parsed data, made on first use.
     */
    @Nullable
    private transient WrappedCompoundTag tag;

    /**
     * Creates a snapshot with NBT data.
     *
     * @param type The entity type.
     * @param data The NBT data.
     */
    public WrappedEntitySnapshot(@NotNull EntityType type, @NotNull WrappedCompoundTag data)
    {
        this.type = type.name();
        this.data = data.toString();
        this.tag = data;
    }

    /**
     * Creates a snapshot without NBT data.
     *
     * @param type The entity type.
     */
    public WrappedEntitySnapshot(@NotNull EntityType type)
    {
        this.type = type.name();
        this.data = "{}";
    }

    /**
     * Gets the entity type.
     *
     * @return the entity type.
     */
    @NotNull
    public EntityType getType()
    {
        return EntityType.valueOf(type);
    }

    /**
     * Gets the NBT data.
     *
     * @return the NBT data; its {@code toString} gives the SNBT text.
     */
    @NotNull
    public WrappedCompoundTag getData()
    {
        if(tag == null)
        {
            try
            {
                tag = WrappedCompoundTag.parse(data);
            }
            catch(CommandSyntaxException e)
            {
                throw new IllegalStateException(e);
            }
        }

        return tag;
    }

    /**
     * Creates a new entity of this type with this data in the given world; it is not added to the
     * world.
     *
     * @param world The world.
     * @return the wrapped entity.
     */
    @NotNull
    public WrappedEntity<?> create(@NotNull World world)
    {
        WrappedCompoundTag entityTag = getData().copy();
        entityTag.putString("id", "minecraft:" + type.toLowerCase(Locale.ROOT));
        return new WrappedEntity<>(EntityLoader.load(entityTag, Var.getNmsLevel(world)));
    }

    /**
     * The entity type class, which loads entities from NBT.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_2, to = Versions.V26_2),
                    path = "net.minecraft.world.entity.EntityTypes"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V26_1),
                    path = "net.minecraft.world.entity.EntityType"
            )
    })
    private static final class EntityLoader
    {
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "loadEntityRecursive"
        )
        private static Object load(WrappedCompoundTag tag, Object level)
        {
            return Wrapper.invokeStaticWrappedMethod(tag, level, WrappedEntity.SpawnReason.LOAD, WrappedEntity.EntityProcessor.NOP);
        }
    }

    /**
     * Wrapper for an NBT compound.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.nbt.CompoundTag"
    )
    public static class WrappedCompoundTag extends Wrapper
    {
        /**
         * Creates a new wrapped object.
         *
         * @param handle The handle to be wrapped.
         */
        WrappedCompoundTag(Object handle)
        {
            super(handle);
        }

        /**
         * Parses SNBT text, such as {@code {NoAI:1b}}.
         *
         * @param snbt The text.
         * @return the compound.
         * @throws CommandSyntaxException if the text is not a valid compound; its message tells why.
         */
        @NotNull
        public static WrappedCompoundTag parse(@NotNull String snbt) throws CommandSyntaxException
        {
            return new WrappedCompoundTag(TagParser.parse(snbt));
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "copy"
        )
        private WrappedCompoundTag copy()
        {
            return new WrappedCompoundTag(invokeWrappedMethod());
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "putString"
        )
        private void putString(String key, String value)
        {
            invokeWrappedMethod(key, value);
        }

        /**
         * Gets the SNBT text of this compound.
         *
         * @return the SNBT text.
         */
        @Override
        public String toString()
        {
            return handle.toString();
        }

        /**
         * The server's SNBT parser.
         */
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "net.minecraft.nbt.TagParser"
        )
        private static final class TagParser
        {
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "parseCompoundFully"
            )
            private static Object parse(String snbt) throws CommandSyntaxException
            {
                // The parser's syntax error is passed on unchanged.
                return Wrapper.invokeStaticWrappedMethod(snbt);
            }
        }
    }
}
