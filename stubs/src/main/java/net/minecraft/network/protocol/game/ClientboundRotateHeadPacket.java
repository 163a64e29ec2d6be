// Part of the stand-in for the Minecraft server: the packet that turns an entity's head.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet
{
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot)
    {
        this.entityId = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    @Override
    public String toString()
    {
        return "id=" + entityId + " yaw=" + yHeadRot * 360F / 256F;
    }
}
