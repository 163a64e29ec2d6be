// Part of the stand-in for the Minecraft server: the packet that sends synced entity data.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue> packedItems) implements Packet
{
    @Override
    public String toString()
    {
        return "id=" + id + " data=" + packedItems;
    }
}
