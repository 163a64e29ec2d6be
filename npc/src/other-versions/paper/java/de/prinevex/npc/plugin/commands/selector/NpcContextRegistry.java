package de.prinevex.npc.plugin.commands.selector;

import de.prinevex.npc.api.objects.NPC;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry that tracks the currently selected NPC for each command source.
 * <p>
 * This is used to maintain context (like for relative selectors like @s)
 * across multiple NPC commands in the plugin.
 */
public class NpcContextRegistry
{

    /**
     * Maps use ConcurrentHashMap, so a null source or a null value throws NullPointerException.
     * Entries persist until clear is called for that source.
     */
    private static final Map<Object, NPC> ACTIVE_CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<Object, Boolean> CHANGED_STATE = new ConcurrentHashMap<>();
    private static final Map<Object, Boolean> RELOAD_STATE = new ConcurrentHashMap<>();

    /**
     * Sets the active NPC context for a source.
     *
     * @param source the command source
     * @param npc    the selected NPC
     */
    public static void setContext(Object source, NPC npc)
    {
        // Replaces any NPC previously selected for this source. Sources are matched by equals and
        // hashCode.
        ACTIVE_CONTEXTS.put(source, npc);
    }

    /**
     * Retrieves the selected NPC for the given source.
     *
     * @param source the command source
     * @return an {@link Optional} of the selected NPC
     */
    public static Optional<NPC> getSelectedNpc(Object source)
    {
        return Optional.ofNullable(ACTIVE_CONTEXTS.get(source));
    }

    /**
     * Marks whether the NPC state has changed for a source.
     *
     * @param source the command source
     * @param changed true if the NPC was changed
     */
    public static void markChanged(Object source, boolean changed)
    {
        CHANGED_STATE.put(source, changed);
    }

    /**
     * Checks if the NPC state was changed for a source.
     *
     * @param source the command source
     * @return true if changed, false otherwise
     */
    public static boolean hasChanged(Object source)
    {
        // An unset source counts as unchanged.
        return CHANGED_STATE.getOrDefault(source, false);
    }

    /**
     * Sets whether the NPC should be reloaded after update.
     *
     * @param source the command source
     * @param reload true if the NPC should reload
     */
    public static void setShouldReload(Object source, boolean reload)
    {
        RELOAD_STATE.put(source, reload);
    }

    /**
     * Gets whether the NPC should be reloaded for a source.
     *
     * @param source the command source
     * @return an {@link Optional} containing true/false, or empty if not set
     */
    public static Optional<Boolean> getShouldReload(Object source)
    {
        // Empty means no value was set, which is kept distinct from an explicit false.
        return Optional.ofNullable(RELOAD_STATE.get(source));
    }

    /**
     * Clears all contexts associated with a source.
     *
     * @param source the command source
     */
    public static void clear(Object source)
    {
        // Removes all three entries together so no stale state from a previous command survives.
        ACTIVE_CONTEXTS.remove(source);
        CHANGED_STATE.remove(source);
        RELOAD_STATE.remove(source);
    }
}
