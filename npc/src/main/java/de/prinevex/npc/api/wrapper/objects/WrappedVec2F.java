package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

/**
 * Wrapper for the server's two-float vector, used for rotations: x is the pitch, y the yaw.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.phys.Vec2"
)
public class WrappedVec2F extends Wrapper
{
    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    public WrappedVec2F(Object handle)
    {
        super(handle);
    }

    /**
     * Gets the yaw.
     *
     * @return the yaw.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "y"
    )
    public float getYaw()
    {
        return getWrappedFieldValue();
    }

    /**
     * Gets the pitch.
     *
     * @return the pitch.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "x"
    )
    public float getPitch()
    {
        return getWrappedFieldValue();
    }
}
