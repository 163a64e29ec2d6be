// Part of the stand-in for the Minecraft server: the client's packet with the lines typed into the sign editor.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ServerboundSignUpdatePacket implements Packet
{
    private final BlockPos pos;
    private final String[] lines;

    public ServerboundSignUpdatePacket(BlockPos pos, String[] lines)
    {
        this.pos = pos;
        this.lines = lines;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public String[] getLines()
    {
        return lines;
    }

    @Override
    public String toString()
    {
        return "pos=" + pos + " lines=" + String.join("|", lines);
    }
}
