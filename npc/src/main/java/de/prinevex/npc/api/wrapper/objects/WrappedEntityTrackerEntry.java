package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the server's tracker entry of an entity, from which its spawn packet is made. The entry
 * built here sends no updates of its own.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.server.level.ServerEntity"
)
public class WrappedEntityTrackerEntry extends Wrapper
{
    /**
     * Creates a tracker entry for the given entity in its level, with an update interval of one tick,
     * no motion tracking and a broadcast that drops the packets.
     *
     * @param entity The entity.
     */
    public WrappedEntityTrackerEntry(@NotNull WrappedEntity<?> entity)
    {
        super(createInstance(WrappedEntityTrackerEntry.class, entity.getServer(), entity, 1, false, (Consumer<Object>) packet ->
        {
        }));
    }
}
