package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that sends the scale attribute of an entity to the client. Set the scale first with
 * {@link WrappedEntity#setScale(double)}.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket"
)
public class UpdateAttributesPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entity The entity, which must be a living one.
     */
    public UpdateAttributesPacket(@NotNull WrappedEntity<?> entity)
    {
        super(createInstance(UpdateAttributesPacket.class, entity.getId(), List.of(entity.getScaleAttribute().getHandle())));
    }
}
