package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

/**
 * The packets that move or turn an entity relative to its last position.
 */
public final class MoveEntityPacket
{
    private MoveEntityPacket()
    {
    }

    /**
     * The packet that turns an entity's body without moving it.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.protocol.game.ClientboundMoveEntityPacket$Rot"
    )
    public static class Rot extends PacketWrapper
    {
        /**
         * Creates the packet.
         *
         * @param entityId The entity ID.
         * @param yaw      The yaw in 256ths of a turn.
         * @param pitch    The pitch in 256ths of a turn.
         * @param onGround Whether the entity is on the ground.
         */
        public Rot(int entityId, byte yaw, byte pitch, boolean onGround)
        {
            super(createInstance(Rot.class, entityId, yaw, pitch, onGround));
        }
    }
}
