package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for the server's command source, the source type of the server's Brigadier dispatcher.
 * The {@code with...} methods return new sources and leave this one unchanged.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.commands.CommandSourceStack"
)
public class WrappedCommandSourceStack extends Wrapper
{
    /**
     * Wraps a command source.
     *
     * @param source The server command source, as Brigadier hands it over.
     */
    public WrappedCommandSourceStack(@NotNull Object source)
    {
        super(source);
    }

    /**
     * Gets the Bukkit sender behind this source.
     *
     * @return the sender.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getBukkitSender"
    )
    @NotNull
    public CommandSender getBukkitSender()
    {
        return invokeWrappedMethod();
    }

    /**
     * Gets the entity that runs the command. A server player is wrapped as {@link WrappedServerPlayer}.
     *
     * @return the entity, or null if the source has none.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getEntity"
    )
    @Nullable
    public <E extends WrappedEntity<?>> E getEntity()
    {
        Object entity = invokeWrappedMethod();

        if(entity == null)
            return null;

        WrappedEntity<?> wrapped = new WrappedEntity<>(entity);
        return Var.unsafeCast(WrappedEntity.is(wrapped, WrappedServerPlayer.class) ? new WrappedServerPlayer(entity) : wrapped);
    }

    /**
     * Gets a source that runs as the given entity.
     *
     * @param entity The entity.
     * @return the new source.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withEntity"
    )
    @NotNull
    public WrappedCommandSourceStack withEntity(@NotNull WrappedEntity<?> entity)
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod(entity));
    }

    /**
     * Gets the position, rotation and world of this source.
     *
     * @return the location.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getBukkitLocation"
    )
    @NotNull
    public Location getLocation()
    {
        return invokeWrappedMethod();
    }

    /**
     * Gets a source at the given location: its world, position and rotation.
     *
     * @param location The location.
     * @return the new source.
     */
    @NotNull
    public WrappedCommandSourceStack withLocation(@NotNull Location location)
    {
        return withLevel(Var.getNmsLevel(location.getWorld()))
                .withPosition(createInstance(WrappedVec3D.class, location.getX(), location.getY(), location.getZ()))
                .withRotation(createInstance(WrappedVec2F.class, location.getPitch(), location.getYaw()));
    }

    /**
     * Gets a source whose command feedback is not shown.
     *
     * @return the new source.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withSuppressedOutput"
    )
    @NotNull
    public WrappedCommandSourceStack withSuppressedOutput()
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod());
    }

    /**
     * Gets a source with the highest permission level (4).
     *
     * @return the new source.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withMaximumPermission"
    )
    @NotNull
    public WrappedCommandSourceStack withMaximumPermission()
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod(4));
    }

    /**
     * Reads the silent flag of this source, which suppresses command feedback.
     *
     * @return true if the source is silent.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "isSilent"
    )
    public boolean isSilent()
    {
        return invokeWrappedMethod();
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withLevel"
    )
    private WrappedCommandSourceStack withLevel(Object level)
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod(level));
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withPosition"
    )
    private WrappedCommandSourceStack withPosition(Object position)
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod(position));
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withRotation"
    )
    private WrappedCommandSourceStack withRotation(Object rotation)
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod(rotation));
    }
}
