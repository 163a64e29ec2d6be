/*
 * Keeps per-command-source state in three maps: the NPC a source acts as, a changed flag and a
 * reload flag. Entries are set and read through static methods and removed together by clear. The
 * maps are WeakHashMaps, so an entry also goes away once its source object is no longer referenced
 * elsewhere. COMMAND_BUILD_CONTEXT reflectively obtains a build context from the server's command
 * handler.
 */
package de.prinevex.npc.plugin.commands.selector;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.objects.WrappedMinecraftServer;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public class NpcContextRegistry
{
    private static final Map<Object, NPC> ACTIVE_CONTEXTS = new WeakHashMap<>();
    private static final Map<Object, Boolean> CHANGED_STATE = new WeakHashMap<>();
    private static final Map<Object, Boolean> RELOAD_STATE = new WeakHashMap<>();

    /**
     * Each get calls a static method on the command handler's class, picking the method name by
     * comparing the running version with Versions.V26_1, and passes the vanilla registry.
     */
    public static final Supplier<Object> COMMAND_BUILD_CONTEXT = () -> Reflections.invokeStaticMethod(
            WrappedMinecraftServer.INSTANCE.commands().getHandle().getClass(),
            Versions.isCurrentVersionSmallerThan(Versions.V26_1) ? "a" : "createValidationContext", WrappedMinecraftServer.vanillaRegistry()).get();

    public static void setContext(Object source, NPC npc)
    {
        ACTIVE_CONTEXTS.put(source, npc);
    }

    public static Optional<NPC> getSelectedNpc(Object source)
    {
        return Optional.ofNullable(ACTIVE_CONTEXTS.get(source));
    }

    public static void markChanged(Object source, boolean changed)
    {
        CHANGED_STATE.put(source, changed);
    }

    public static boolean hasChanged(Object source)
    {
        // A source that was never marked counts as unchanged.
        return CHANGED_STATE.getOrDefault(source, false);
    }

    public static void setShouldReload(Object source, boolean reload)
    {
        RELOAD_STATE.put(source, reload);
    }

    public static Optional<Boolean> getShouldReload(Object source)
    {
        // Empty when never set, which lets callers tell "not set" apart from an explicit false.
        return Optional.ofNullable(RELOAD_STATE.get(source));
    }

    public static void clear(Object source)
    {
        ACTIVE_CONTEXTS.remove(source);
        CHANGED_STATE.remove(source);
        RELOAD_STATE.remove(source);
    }
}
