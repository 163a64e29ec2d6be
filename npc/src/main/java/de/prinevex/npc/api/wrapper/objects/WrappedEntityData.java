package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the synced data of an entity, which the client gets through entity data packets.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.syncher.SynchedEntityData"
)
public class WrappedEntityData extends Wrapper
{
    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    WrappedEntityData(Object handle)
    {
        super(handle);
    }

    /**
     * Gets the values that differ from their defaults, as an entity data packet carries them.
     *
     * @return the values; empty if all are at their defaults.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getNonDefaultValues"
    )
    @NotNull
    public List<?> getNonDefaultValues()
    {
        List<?> values = invokeWrappedMethod();
        return values == null ? List.of() : values;
    }

    /**
     * Sets a synced value.
     *
     * @param accessor The server's accessor of the value, as the entity class declares it.
     * @param value    The value.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "set"
    )
    public void set(@NotNull Object accessor, @NotNull Object value)
    {
        invokeWrappedMethod(accessor, value);
    }
}
