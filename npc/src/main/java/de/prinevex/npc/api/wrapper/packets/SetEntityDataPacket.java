package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntityData;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that sends the synced data of an entity (pose, flags, name and the like) to the client.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket"
)
public class SetEntityDataPacket extends PacketWrapper
{
    /**
     * Creates the packet with the values that differ from their defaults.
     *
     * @param entityId The entity ID.
     * @param data     The entity data.
     */
    public SetEntityDataPacket(int entityId, @NotNull WrappedEntityData data)
    {
        super(createInstance(SetEntityDataPacket.class, entityId, data.getNonDefaultValues()));
    }
}
