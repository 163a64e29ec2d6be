// Part of the stand-in for the Minecraft server: the packet that sends a block entity's data (such as a sign's text).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockEntityDataPacket(BlockPos pos, String type, CompoundTag tag) implements Packet
{
    public BlockPos getPos()
    {
        return pos;
    }

    @Override
    public String toString()
    {
        return "pos=" + pos + " type=" + type + " data=" + tag;
    }
}
