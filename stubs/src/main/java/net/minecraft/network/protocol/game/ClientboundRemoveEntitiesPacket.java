// Part of the stand-in for the Minecraft server: the packet that removes entities from a client.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet
{
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds)
    {
        this.entityIds = entityIds;
    }

    @Override
    public String toString()
    {
        return "ids=" + Arrays.toString(entityIds);
    }
}
