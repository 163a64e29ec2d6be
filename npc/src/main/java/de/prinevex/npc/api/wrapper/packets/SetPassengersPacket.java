package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that sends the passengers of an entity to the client. Set them first with
 * {@link WrappedEntity#setPassengers(WrappedEntity[])}.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundSetPassengersPacket"
)
public class SetPassengersPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param vehicle The entity the passengers ride.
     */
    public SetPassengersPacket(@NotNull WrappedEntity<?> vehicle)
    {
        super(createInstance(SetPassengersPacket.class, vehicle));
    }
}
