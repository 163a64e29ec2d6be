// Part of the stand-in for the Minecraft server: the client's use-entity packet (a right click with a hand, at a point
// of the entity or not, or an attack for a left click).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public class ServerboundInteractPacket implements Packet
{
    private final int entityId;
    private final boolean attack;
    private final Object action;

    public ServerboundInteractPacket(int entityId, boolean attack, Object action)
    {
        this.entityId = entityId;
        this.attack = attack;
        this.action = action;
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
        return "id=" + entityId + " attack=" + attack + (action == null ? "" : " " + action);
    }

    public record InteractionAction(InteractionHand hand)
    {
    }

    public record InteractionAtLocationAction(InteractionHand hand, Vec3 location)
    {
    }
}
