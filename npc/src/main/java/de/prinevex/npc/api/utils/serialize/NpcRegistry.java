package de.prinevex.npc.api.utils.serialize;

import de.prinevex.npc.api.objects.NPC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the parsers that turn stored expressions into conditions and target filters. Conditions
 * and filters are saved as a parser key and the expression text, and compiled here when they are
 * tested.
 */
public final class NpcRegistry
{
    private static final Map<String, Function<String, ? extends BiPredicate<? super Location, NPC>>> CONDITION_PARSERS = new ConcurrentHashMap<>();
    private static final Map<String, Function<String, ? extends BiPredicate<? super LivingEntity, NPC>>> TARGET_FILTER_PARSERS = new ConcurrentHashMap<>();

    private NpcRegistry()
    {
    }

    /**
     * Registers the parser of location conditions for a key. A later parser replaces an earlier
     * one with the same key.
     *
     * @param key    the parser key
     * @param parser turns an expression into a condition
     */
    public static void registerConditionParser(@NotNull String key, @NotNull Function<String, ? extends BiPredicate<? super Location, NPC>> parser)
    {
        CONDITION_PARSERS.put(key, parser);
    }

    /**
     * Registers the parser of target filters for a key. A later parser replaces an earlier one
     * with the same key.
     *
     * @param key    the parser key
     * @param parser turns an expression into a target filter
     */
    public static void registerTargetFilterParser(@NotNull String key, @NotNull Function<String, ? extends BiPredicate<? super LivingEntity, NPC>> parser)
    {
        TARGET_FILTER_PARSERS.put(key, parser);
    }

    /**
     * Compiles a location condition with the parser of the given key.
     *
     * @param key        the parser key
     * @param expression the expression
     * @return the condition
     * @throws IllegalArgumentException if no parser is registered for the key
     */
    @NotNull
    public static BiPredicate<Location, NPC> compileCondition(@NotNull String key, String expression)
    {
        Function<String, ? extends BiPredicate<? super Location, NPC>> parser = CONDITION_PARSERS.get(key);
        if(parser == null)
            throw new IllegalArgumentException("No condition parser registered for key " + key);
        return parser.apply(expression)::test;
    }

    /**
     * Compiles a target filter with the parser of the given key.
     *
     * @param key        the parser key
     * @param expression the expression
     * @return the target filter
     * @throws IllegalArgumentException if no parser is registered for the key
     */
    @NotNull
    public static BiPredicate<LivingEntity, NPC> compileTargetFilter(@NotNull String key, String expression)
    {
        Function<String, ? extends BiPredicate<? super LivingEntity, NPC>> parser = TARGET_FILTER_PARSERS.get(key);
        if(parser == null)
            throw new IllegalArgumentException("No target filter parser registered for key " + key);
        return parser.apply(expression)::test;
    }
}
