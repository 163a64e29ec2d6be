// Part of the stand-in for the Minecraft server: an entity type (key, size, factory); the constants are in EntityTypes.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity>
{
    private static final Map<String, EntityType<?>> BY_KEY = new LinkedHashMap<>();
    private final String key;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;

    EntityType(String name, BiFunction<EntityType<T>, Level, T> factory, float width, float height)
    {
        this.key = "minecraft:" + name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        BY_KEY.put(key, this);
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    public T create(Level level, EntitySpawnReason reason)
    {
        return factory.apply(this, level);
    }

    /**
     * Finds the type of a key such as "zombie" or "minecraft:zombie". Types without a class of their own give a plain living entity.
     */
    public static Optional<EntityType<?>> byString(String key)
    {
        // Touching a constant loads EntityTypes, so that its keys are known.
        EntityTypes.ARMOR_STAND.getWidth();
        String full = (key.contains(":") ? key : "minecraft:" + key).toLowerCase(Locale.ROOT);
        if(!full.matches("minecraft:[a-z0-9_]+"))
            return Optional.empty();
        EntityType<?> type = BY_KEY.get(full);
        return Optional.of(type != null ? type : new EntityType<>(full.substring(10), LivingEntity::new, 0.6F, 1.8F));
    }

    @Override
    public String toString()
    {
        return key;
    }
}
