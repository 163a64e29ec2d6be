// Part of the stand-in for the Minecraft server: a player's network connection; incoming packets pass its netty pipeline.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class Connection extends ChannelInboundHandlerAdapter
{
    static
    {
        // The in-memory channel needs no direct memory access; this keeps netty from using (and the JDK from warning about) Unsafe.
        System.setProperty("io.netty.noUnsafe", "true");
    }

    public final Channel channel;
    private ServerGamePacketListenerImpl packetListener;

    /**
     * Opens an in-memory channel whose last handler, "packet_handler", hands each incoming packet to the server.
     */
    public Connection()
    {
        EmbeddedChannel embedded = new EmbeddedChannel();
        embedded.pipeline().addLast("packet_handler", this);
        this.channel = embedded;
    }

    public void setListener(ServerGamePacketListenerImpl packetListener)
    {
        this.packetListener = packetListener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet)
    {
        if(packetListener != null)
            packetListener.handle(packet);
    }

    public void disconnect()
    {
        channel.close();
    }
}
