package de.prinevex.npc.api.wrapper.objects;

import com.google.common.collect.ImmutableList;

import de.prinevex.npc.api.objects.NameDisplayOptions;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.enums.Pose;
import de.prinevex.npc.api.wrapper.packets.CustomPacket;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the {@link Entity} class.
 *
 * @param <T> The type of the entity that extends {@link Entity}.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2),
        path = "net.minecraft.world.entity.Entity"
)
public class WrappedEntity<T extends Entity> extends Wrapper
{
    /**
     * The data of this NMS entity, used for synced data requests.
     */
    public String data = "{}";
    /**
     * Default bounding box for the entity.
     * This value is immutable and will not be modified.
     */
    @NotNull
    private final BoundingBox defaultBoundingBox;

    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    WrappedEntity(Object handle)
    {
        super(handle);
        // The box is captured once, after the handle has been set by the super call. Later calls
        // to getDefaultBoundingBox return this first box, even if the entity changes size or
        // moves.
        defaultBoundingBox = getBoundingBox();
    }

    /**
     * Converts a Bukkit entity to a {@link WrappedEntity}.
     * <p>
     * This method retrieves the handle of the given entity and converts it
     * to an NMS {@link WrappedEntity}.
     *
     * @param entity The Bukkit entity to convert. Must not be null.
     * @param clazz  The class of the wrapper
     * @return The converted NMS entity.
     */
    @NotNull
    public static <T extends Entity, V extends WrappedEntity<T>> V fromEntity(@NotNull T entity, @NotNull Class<V> clazz)
    {
        try
        {
            // The wrapper class must declare a constructor that takes a single Object. It may be
            // non-public, so access is forced before it is called.
            Constructor<V> constructor = clazz.getDeclaredConstructor(Object.class);
            constructor.setAccessible(true);
            // The Bukkit entity's getHandle is called reflectively, and its result becomes the NMS
            // handle passed to the wrapper.
            return constructor.newInstance(Reflections.invokeMethod(entity, "getHandle")
                    .get());
        }
        catch(NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e)
        {
            return null;
        }
    }

    /**
     * Checks whether the handle of the given entity is exactly the NMS class mapped by the given wrapper class
     * for the current version.
     *
     * @param entity The entity to check.
     * @param clazz  The wrapper class to compare against.
     * @return true if the handle class matches the mapped class.
     */
    public static <T extends WrappedEntity<? extends Entity>> boolean is(WrappedEntity<?> entity, Class<T> clazz)
    {
        // Mappings are checked in declaration order, and the first one that covers the running
        // version decides the result.
        Mapping[] mappings = clazz.getAnnotationsByType(Mapping.class);

        for(Mapping mapping : mappings)
            if(Versions.containsCurrentVersion(mapping))
                return getTargetClass(mapping).equals(entity.getHandle()
                        .getClass());

        // This is reached when no mapping covers the running version.
        return false;
    }

    /**
     * Gets the Bukkit entity instance associated with the NMS entity.
     *
     * @return the Bukkit entity instance.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2),
            path = "getBukkitEntity"
    )
    @NotNull
    public T getBukkitPlayer()
    {
        return invokeWrappedMethod();
    }

    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "absSnapTo"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                    path = "a"
            )
    })
    public void moveTo(@NotNull Location location)
    {
        // The arguments must keep the mapped method's order: x, y and z as doubles, then yaw and
        // pitch as floats. The location's world is not passed, so only coordinates and rotation
        // change.
        invokeWrappedMethod(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Gets the entity data accessor.
     *
     * @return the entity data accessor.
     */
    @Mapping.WrapList({
            // Names are reused across versions, such as "au" for 1.21.2 to 1.21.4 and for 1.21.6,
            // and "ar" for 1.21 and 1.21.5. Keep each name tied to its own range.
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "getEntityData"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_11),
                    path = "aD"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_9),
                    path = "aC"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_6),
                    path = "au"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_5),
                    path = "ar"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_4),
                    path = "au"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21),
                    path = "ar"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_20_6),
                    path = "ap"
            )
    })
    @NotNull
    public WrappedEntityData getEntityData()
    {
        // Each call wraps the accessor in a new WrappedEntityData.
        return new WrappedEntityData(invokeWrappedMethod());
    }

    /**
     * Sets the passengers of this entity.
     *
     * @param passengers the new passengers.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "passengers"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
                    path = "aS"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_6),
                    path = "aR"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_5),
                    path = "u"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_4),
                    path = "q"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                    path = "p"
            )
    })
    public void setPassengers(WrappedEntity<?>... passengers)
    {
        // The field is replaced outright with an immutable list of the given handles. Passing no
        // arguments clears the passengers. A null passenger fails when its handle is read.
        setWrappedFieldValue(ImmutableList.copyOf(Arrays.stream(passengers)
                .map(wrappedEntity -> wrappedEntity.handle)
                .toList()));
    }

    /**
     * Gets the server associated with this entity.
     *
     * @return the server instance.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "level"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_11),
                    path = "ao"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_9),
                    path = "an"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_6),
                    path = "ai"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_5),
                    path = "cU"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                    path = "cN"
            )
    })
    @NotNull
    public Object getServer()
    {
        // The level is returned as the raw NMS object, with no wrapper around it.
        return invokeWrappedMethod();
    }

    /**
     * Gets the packet for adding this entity to the world.
     *
     * @return the packet wrapper.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "getAddEntityPacket"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21, to = Versions.V1_21_11),
                    path = "a"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_20_6),
                    path = "dl"
            )
    })
    @NotNull
    public PacketWrapper getAddEntityPacket()
    {
        // Before 1.21, the mapped method takes no arguments. From 1.21 on, it takes a tracker
        // entry built from this entity. The version check must stay in line with the V1_21
        // boundary in the mappings above.
        return Versions.isCurrentVersionSmallerThan(Versions.V1_21) ? new CustomPacket(invokeWrappedMethod()) : new CustomPacket(invokeWrappedMethod(new WrappedEntityTrackerEntry(this)));
    }

    /**
     * Gets the current bounding box of the entity
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "getBoundingBox"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_11),
                    path = "dj"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_9),
                    path = "de"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_6),
                    path = "cV"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_5),
                    path = "cR"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                    path = "cK")
    })
    public BoundingBox getBoundingBox()
    {
        // Each call returns a new wrapper around the box as it is now, unlike the default box
        // captured at construction.
        return new BoundingBox(invokeWrappedMethod());
    }

    /**
     * Gets the default bounding box of the entity.
     *
     * @return The default bounding box of the entity.
     */
    @NotNull
    public BoundingBox getDefaultBoundingBox()
    {
        // This is the box read in the constructor. It does not follow later changes to the entity.
        return defaultBoundingBox;
    }

    /**
     * Sets the ID of this entity.
     *
     * @param id the new ID.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "setId"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
                    path = "e"
            )
    })
    public void setId(int id)
    {
        // Only versions from 1.21.9 on have a mapping for this method.
        invokeWrappedMethod(id);
    }

    /**
     * Sets the scale of this entity; an update attributes packet sends it to clients. Only living
     * entities have it.
     *
     * @param scale the scale, 1 for the normal size.
     */
    public void setScale(double scale)
    {
        getScaleAttribute().setBaseValue(scale);
    }

    /**
     * Gets the scale attribute of this entity. Only living entities have it.
     *
     * @return the scale attribute.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getAttribute"
    )
    @NotNull
    public AttributeInstance getScaleAttribute()
    {
        return new AttributeInstance(invokeWrappedMethod(Attributes.SCALE));
    }

    /**
     * Gets the name under which this entity is listed in teams: a player's name, or else its UUID.
     *
     * @return the name.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getScoreboardName"
    )
    @NotNull
    public String getName()
    {
        return invokeWrappedMethod();
    }

    /**
     * Sets whether this entity glows; the glow takes the colour of its team.
     *
     * @param glowing true to glow.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setGlowingTag"
    )
    public void setGlowing(boolean glowing)
    {
        invokeWrappedMethod(glowing);
    }

    /**
     * Sets the pose of this entity.
     *
     * @param pose The pose.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setPose"
    )
    public void setPose(@NotNull Pose pose)
    {
        invokeWrappedMethod(pose);
    }

    /**
     * Sets whether this entity is invisible.
     *
     * @param invisible true to hide the entity.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setInvisible"
    )
    public void setInvisible(boolean invisible)
    {
        invokeWrappedMethod(invisible);
    }

    /**
     * Gets the ID of this entity.
     *
     * @return The ID of this entity.
     */
    public int getId()
    {
        // The ID comes from the Bukkit entity, so this method needs no per-version mapping.
        return getBukkitPlayer().getEntityId();
    }

    /**
     * Gets the World in which the Entity is located
     *
     * @return The World of this Entity
     */
    @NotNull
    public World getWorld()
    {
        return getBukkitPlayer().getWorld();
    }

    /**
     * Enum representing the reasons for removing an entity.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2),
            path = "net.minecraft.world.entity.Entity$RemovalReason"
    )
    enum RemovalReason implements EnumWrapper
    {
        /**
         * Indicates that the entity was discarded.
         */
        @Mapping.WrapList({
                // Each entry gives the NMS constant name for its version range. The Java constant
                // name is kept the same for all versions.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "DISCARDED"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                        path = "b"
                )
        })
        DISCARDED;

        /**
         * Gets the underlying handle of this enum entry.
         *
         * @return the handle representing the enum entry.
         */
        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }

    /**
     * Enum representing the reasons for spawning an entity.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V26_2),
            path = "net.minecraft.world.entity.EntitySpawnReason"
    )
    enum SpawnReason implements EnumWrapper
    {
        /**
         * Indicates that the entity was loaded.
         */
        @Mapping.WrapList({
                // The enclosing enum is mapped only from 1.21.2 on, so this constant has no NMS
                // counterpart on 1.20.6 or 1.21.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "LOAD"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_11),
                        path = "r"
                )
        })
        LOAD;

        /**
         * Gets the underlying handle of this enum entry.
         *
         * @return the handle representing the enum entry.
         */
        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }

    /**
     * Class representing an entity processor.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V1_21_11, to = Versions.V26_2),
            path = "net.minecraft.world.entity.EntityProcessor"
    )
    static class EntityProcessor extends Wrapper
    {
        /**
         * No-op entity processor.
         */
        @Mapping.WrapList({
                // The enclosing class is mapped only from 1.21.11 on. On earlier versions the
                // lookup finds nothing, so NOP is null.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "NOP"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_11),
                        path = "a"
                )
        })
        public static final Object NOP = getStaticWrappedFieldValue("NOP").orElse(null);

        /**
         * Private constructor to prevent instantiation.
         */
        private EntityProcessor()
        {
            // No instance is ever created. The class exists only to resolve its static field.
            super(null);
        }
    }

    /**
     * Class representing entity types.
     */
    @Mapping.WrapList({
            // Version 26.1 uses a different class name from both 26.2 and the 1.x versions. Each
            // entry covers its own versions, so none of them can be merged.
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_2, to = Versions.V26_2),
                    path = "net.minecraft.world.entity.EntityTypes"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V26_1),
                    path = "net.minecraft.world.entity.EntityType"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                    path = "net.minecraft.world.entity.EntityTypes"
            )
    })
    public static class EntityTypes extends Wrapper
    {
        /**
         * Armor stand entity type.
         */
        @Mapping.WrapList({
                // These constants are resolved once, when the class is initialized. A constant is
                // null when no entry covers the running version.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "ARMOR_STAND"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
                        path = "h"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_21_5, to = Versions.V1_21_6),
                        path = "g"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_4),
                        path = "f"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                        path = "d"
                )
        })
        public static final Object ARMOR_STAND = getStaticWrappedFieldValue("ARMOR_STAND").orElse(null);

        /**
         * Text display entity type.
         */
        @Mapping.WrapList({
                // Codes repeat across versions, so an entry cannot be dropped just because its
                // name matches another one.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "TEXT_DISPLAY"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_11),
                        path = "bD"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_9),
                        path = "bA"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_6),
                        path = "bx"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_5),
                        path = "bw"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_4),
                        path = "bu"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_2),
                        path = "bv"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                        path = "bb"
                )
        })
        public static final Object TEXT_DISPLAY = getStaticWrappedFieldValue("TEXT_DISPLAY").orElse(null);

        /**
         * Interaction entity type.
         */
        @Mapping.WrapList({
                // The same code, "ap", points to this type in both 1.21.2 and 1.21.5, while 1.21.4
                // uses "ao" in between. Each version needs its own entry.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "INTERACTION"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_11),
                        path = "at"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_9),
                        path = "as"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_6),
                        path = "aq"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_5),
                        path = "ap"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_4),
                        path = "ao"
                ),
                @Mapping(
                        fixed = @Mapping.Fixed(Versions.V1_21_2),
                        path = "ap"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
                        path = "ae"
                )
        })
        public static final Object INTERACTION = getStaticWrappedFieldValue("INTERACTION").orElse(null);

        /**
         * Private constructor to prevent instantiation.
         */
        private EntityTypes()
        {
            // No instance is ever created. The class only holds static type constants.
            super(null);
        }
    }

    /**
     * Class holding the attribute types.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.entity.ai.attributes.Attributes"
    )
    static class Attributes extends Wrapper
    {
        /**
         * Scale attribute type.
         */
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "SCALE"
        )
        public static final Object SCALE = getStaticWrappedFieldValue("SCALE").orElse(null);

        /**
         * Private constructor to prevent instantiation.
         */
        private Attributes()
        {
            super(null);
        }
    }

    /**
     * Class representing the value of one attribute of an entity.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.entity.ai.attributes.AttributeInstance"
    )
    public static class AttributeInstance extends Wrapper
    {
        /**
         * Private constructor; instances come from {@link WrappedEntity#getScaleAttribute()}.
         */
        private AttributeInstance(Object handle)
        {
            super(handle);
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "setBaseValue"
        )
        private void setBaseValue(double value)
        {
            invokeWrappedMethod(value);
        }
    }

    /**
     * Class representing a bounding box.
     */
    @Mapping.WrapList({
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "net.minecraft.world.phys.AABB"
            ),
            @Mapping(
                    range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                    path = "net.minecraft.world.phys.AxisAlignedBB"
            )
    })
    public static class BoundingBox extends Wrapper
    {
        /**
         * Private constructor to prevent instantiation.
         */
        private BoundingBox(Object handle)
        {
            // Only code inside WrappedEntity can create boxes, which it does from a mapped NMS box
            // object.
            super(handle);
        }

        /**
         * Gets the x size of the bounding box.
         *
         * @return the x size of the bounding box.
         */
        @Mapping.WrapList({
                // The method names change only at the 26.1 boundary. The same split applies to the
                // y and z sizes below.
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "getXsize"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                        path = "b"
                )
        })
        public double getXSize()
        {
            return invokeWrappedMethod();
        }

        /**
         * Gets the y size of the bounding box.
         *
         * @return the y size of the bounding box.
         */
        @Mapping.WrapList({
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "getYsize"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                        path = "c"
                )
        })
        public double getYSize()
        {
            return invokeWrappedMethod();
        }

        /**
         * Gets the z size of the bounding box.
         *
         * @return the z size of the bounding box.
         */
        @Mapping.WrapList({
                @Mapping(
                        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                        path = "getZsize"
                ),
                @Mapping(
                        range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                        path = "d"
                )
        })
        public double getZSize()
        {
            return invokeWrappedMethod();
        }
    }

    /**
     * Abstract class representing a wrapped name tag.
     *
     * @param <T> The type of the entity that extends {@link Entity}.
     */
    public static abstract class WrappedNameTag<T extends Entity> extends WrappedEntity<T>
    {
        /**
         * Creates a new wrapped object.
         *
         * @param handle The handle to be wrapped.
         */
        protected WrappedNameTag(Object handle)
        {
            // Construction also captures the default bounding box, so the handle must already be a
            // usable entity.
            super(handle);
        }

        /**
         * Updates the entity with the provided component and name tag options.
         *
         * @param component The component to update the entity with.
         * @param options   The options for the name tag.
         * @return The updated entity data.
         */
        public abstract WrappedEntityData applyData(WrappedComponent component, @NotNull NameDisplayOptions options);
    }
}
