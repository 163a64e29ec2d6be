// Part of the stand-in for the Minecraft server: the packet that sends attribute values of an entity (such as its scale).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class ClientboundUpdateAttributesPacket implements Packet
{
    private final int entityId;
    private final List<String> attributes;

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes)
    {
        this.entityId = entityId;
        this.attributes = attributes.stream().map(AttributeInstance::toString).toList();
    }

    @Override
    public String toString()
    {
        return "id=" + entityId + " attributes=" + attributes;
    }
}
