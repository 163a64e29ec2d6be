package de.prinevex.npc.api.pathfinding.environment;

import de.prinevex.npc.api.NpcApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Memo of the configured pathfinding passable override, keyed by {@link BlockData} so the predicate is consulted
 * once per distinct block state. The cache clears itself when the configured predicate instance changes.
 */
public final class PassableOverrides
{

    private PassableOverrides()
    {
    }

    /**
     * Verdicts are shared by every block with an equal state, whatever its position, even though
     * the predicate receives the block.
     */
    private static final Map<BlockData, Boolean> CACHE = new ConcurrentHashMap<>();
    /**
     * The override predicate the cached verdicts were computed for.
     */
    @Nullable
    private static volatile Predicate<Block> cachedFor;

    /**
     * Cached verdict for the block state, or {@code null} when none is cached.
     */
    @Nullable
    static Boolean cached(@NotNull BlockData data)
    {
        sync();
        return CACHE.get(data);
    }

    /**
     * Consults the override for {@code block} and caches the verdict under {@code expected}. Does nothing when a
     * verdict is already cached or the block's current data differs from {@code expected}; a throwing predicate
     * caches {@code false}.
     */
    static void resolve(@NotNull Block block, @NotNull BlockData expected)
    {
        sync();
        // A block that changed since expected was read is not tested, so a verdict is never stored
        // under a state it was not computed for.
        if (CACHE.containsKey(expected) || !block.getBlockData().equals(expected))
        {
            return;
        }
        boolean result;
        try
        {
            result = NpcApi.config.pathfindingPassableOverride().test(block);
        }
        catch (Throwable throwable)
        {
            // Catching Throwable includes errors. The false verdict is cached, so the predicate is
            // not retried for that state.
            result = false;
        }

        CACHE.put(expected, result);
    }

    /**
     * Drops every cached verdict.
     */
    public static void clear()
    {
        CACHE.clear();
    }

    private static void sync()
    {
        Predicate<Block> current = NpcApi.config.pathfindingPassableOverride();
        // Identity comparison: any new predicate instance clears the cache. The lock and second
        // check make only one thread clear and swap.
        if (current != cachedFor)
        {
            synchronized (PassableOverrides.class)
            {
                if (current != cachedFor)
                {
                    CACHE.clear();
                    cachedFor = current;
                }
            }
        }
    }
}
