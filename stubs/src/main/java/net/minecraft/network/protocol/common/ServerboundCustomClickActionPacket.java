// Part of the stand-in for the Minecraft server: the client's custom click packet (a dialog button with its payload).
package net.minecraft.network.protocol.common;

import com.google.gson.JsonElement;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, JsonElement payload) implements Packet
{
    @Override
    public String toString()
    {
        return "id=" + id + " payload=" + payload;
    }
}
