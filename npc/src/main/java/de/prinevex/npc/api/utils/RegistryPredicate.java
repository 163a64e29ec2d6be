/*
 * Holds a registry key and an optional expression, and tests a target against an NPC by compiling
 * them through NpcRegistry on every call. Location targets go to compileCondition, LivingEntity
 * targets go to compileTargetFilter, and anything else fails. Equality and hashing rest on the key
 * and expression alone, so two instances built from the same pair are interchangeable.
 */
package de.prinevex.npc.api.utils;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.serialize.NpcRegistry;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegistryPredicate<T> implements SerializableBiPredicate<T, NPC>
{
    protected final String key;
    protected final String expression;

    public RegistryPredicate(@NotNull String key, @Nullable String expression)
    {
        this.key = key;
        this.expression = expression;
    }

    public @NotNull String key()
    {
        return key;
    }

    public @Nullable String expression()
    {
        return expression;
    }

    @Override
    public boolean test(T target, NPC npc)
    {
        // Compilation runs on each test, and nothing is cached in this instance.
        if (target instanceof Location location)
            return NpcRegistry.compileCondition(key, expression).test(location, npc);

        if (target instanceof LivingEntity entity)
            return NpcRegistry.compileTargetFilter(key, expression).test(entity, npc);

        // A null target, or any other type, yields false.
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegistryPredicate<?> that = (RegistryPredicate<?>) o;
        return Objects.equals(key, that.key) && Objects.equals(expression, that.expression);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key, expression);
    }

    @Override
    public String toString()
    {
        return "RegistryPredicate[key=" + key + ", expression=" + expression + "]";
    }
}
