// Part of the stand-in for the Minecraft server: the packet that removes players from a client's player list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet
{
    @Override
    public String toString()
    {
        return "uuids=" + profileIds;
    }
}
