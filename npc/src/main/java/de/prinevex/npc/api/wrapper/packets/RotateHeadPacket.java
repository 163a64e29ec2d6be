package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that turns an entity's head.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundRotateHeadPacket"
)
public class RotateHeadPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entity The entity.
     * @param yaw    The head yaw in 256ths of a turn.
     */
    public RotateHeadPacket(@NotNull WrappedEntity<?> entity, byte yaw)
    {
        super(createInstance(RotateHeadPacket.class, entity, yaw));
    }
}
