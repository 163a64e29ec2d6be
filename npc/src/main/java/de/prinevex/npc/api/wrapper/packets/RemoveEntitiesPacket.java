package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

/**
 * The packet that removes entities from the client.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket"
)
public class RemoveEntitiesPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entityIds The entity IDs.
     */
    public RemoveEntitiesPacket(int... entityIds)
    {
        super(createInstance(RemoveEntitiesPacket.class, (Object) entityIds));
    }
}
