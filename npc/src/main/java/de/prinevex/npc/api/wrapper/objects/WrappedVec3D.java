package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the server's three-double vector.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.phys.Vec3"
)
public class WrappedVec3D extends Wrapper
{
    private WrappedVec3D(Object handle)
    {
        super(handle);
    }

    /**
     * Wraps a server vector.
     *
     * @param handle The server vector.
     * @return the wrapped vector.
     */
    @NotNull
    public static WrappedVec3D fromHandle(@NotNull Object handle)
    {
        return new WrappedVec3D(handle);
    }

    /**
     * @return the x coordinate.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "x"
    )
    public double getX()
    {
        return getWrappedFieldValue();
    }

    /**
     * @return the y coordinate.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "y"
    )
    public double getY()
    {
        return getWrappedFieldValue();
    }

    /**
     * @return the z coordinate.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "z"
    )
    public double getZ()
    {
        return getWrappedFieldValue();
    }
}
