// Part of the stand-in for the Minecraft server: the server side of a player's connection; records and prints each packet sent.
package net.minecraft.server.network;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.event.player.PlayerCustomClickEvent;

public class ServerGamePacketListenerImpl
{
    public final Connection connection;
    public final ServerPlayer player;
    public final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
    private final MinecraftServer server;
    private BlockPos signEditorPos;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player)
    {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    /**
     * Sends a packet to the client: it is recorded in {@link #sent} and printed as "[packet name] Kind fields".
     */
    public void send(Object packet)
    {
        sent.add(packet);
        if(packet instanceof ClientboundOpenSignEditorPacket open)
            signEditorPos = open.getPos();
        else if(packet instanceof ClientboundBlockEntityDataPacket data)
            signEditorPos = data.getPos();
        String kind = packet.getClass().getName().substring(packet.getClass().getPackageName().length() + 1).replace('$', '.');
        player.getBukkitEntity().receive("[packet " + player.getScoreboardName() + "] " + kind + " " + packet);
    }

    /**
     * The position of the sign editor last opened for this player (or of the last block entity sent to it, such as the sign
     * that the editor is opened on).
     */
    public BlockPos getSignEditorPos()
    {
        return signEditorPos;
    }

    /**
     * Handles a packet that came through the whole pipeline: a custom click fires the Bukkit event on the main thread.
     */
    public void handle(Object packet)
    {
        if(packet instanceof ServerboundCustomClickActionPacket click)
        {
            NamespacedKey key = new NamespacedKey(click.id().getNamespace(), click.id().getPath());
            JsonElement payload = click.payload();
            server.execute(() -> Bukkit.getPluginManager().callEvent(new PlayerCustomClickEvent(player.getBukkitEntity(), key, payload)));
        }
    }
}
