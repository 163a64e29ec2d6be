// Part of the stand-in for the Minecraft server: the packet that shows an entity to a client.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet
{
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    /**
     * Ignores serverEntity, while the server's packet also carries velocity, head yaw and extra
     * data and packs rotations into bytes.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity)
    {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
    }

    @Override
    public String toString()
    {
        return "id=" + id + " type=" + type + " uuid=" + uuid + " pos=" + x + " " + y + " " + z + " rot=" + yRot + " " + xRot;
    }
}
