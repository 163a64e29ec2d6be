// Part of the stand-in for the Minecraft server: the client's use-entity packet (a right click, or an attack for a left click).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundInteractPacket implements Packet
{
    private final int entityId;
    private final boolean attack;

    public ServerboundInteractPacket(int entityId, boolean attack)
    {
        this.entityId = entityId;
        this.attack = attack;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public boolean isAttack()
    {
        return attack;
    }

    @Override
    public String toString()
    {
        return "id=" + entityId + " attack=" + attack;
    }
}
