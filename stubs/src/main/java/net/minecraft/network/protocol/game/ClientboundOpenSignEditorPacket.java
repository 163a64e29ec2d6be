// Part of the stand-in for the Minecraft server: the packet that opens the sign editor on a client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundOpenSignEditorPacket implements Packet
{
    private final BlockPos pos;
    private final boolean isFrontText;

    public ClientboundOpenSignEditorPacket(BlockPos pos, boolean isFrontText)
    {
        this.pos = pos;
        this.isFrontText = isFrontText;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    @Override
    public String toString()
    {
        return "pos=" + pos + " front=" + isFrontText;
    }
}
