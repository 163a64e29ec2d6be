// Part of the stand-in for the Minecraft server: the packet that sets an entity's absolute position and rotation on a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundEntityPositionSyncPacket(int id, double x, double y, double z, float yRot, float xRot, boolean onGround) implements Packet
{
    public static ClientboundEntityPositionSyncPacket of(Entity entity)
    {
        return new ClientboundEntityPositionSyncPacket(entity.getId(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(),
                entity.getXRot(), entity.onGround());
    }

    @Override
    public String toString()
    {
        return "id=" + id + " pos=" + x + " " + y + " " + z + " rot=" + yRot + " " + xRot + " onGround=" + onGround;
    }
}
