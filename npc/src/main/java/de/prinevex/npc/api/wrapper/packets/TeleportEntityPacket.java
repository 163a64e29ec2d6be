package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that sets an entity's position and rotation on the client to those it has on the server.
 * Move the entity first with {@link WrappedEntity#moveTo(org.bukkit.Location)}.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket"
)
public class TeleportEntityPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entity The entity.
     */
    public TeleportEntityPacket(@NotNull WrappedEntity<?> entity)
    {
        super(create(entity));
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "of"
    )
    private static Object create(WrappedEntity<?> entity)
    {
        return invokeStaticWrappedMethod(entity);
    }
}
