// Part of the stand-in for the Minecraft server: the packet that adds players to a client's player list (name, profile, skin, latency, list order).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet
{
    private final List<Entry> entries;

    private ClientboundPlayerInfoUpdatePacket(List<Entry> entries)
    {
        this.entries = entries;
    }

    /**
     * The packet for players the client does not know yet. The stand-in measures no latency and sorts no list, so both are 0.
     */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players)
    {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(player -> new Entry(player.getUUID(), player.getGameProfile(), 0, 0)).toList());
    }

    @Override
    public String toString()
    {
        return "add players=" + entries.stream().map(entry -> entry.profile().getName() + "/" + entry.profileId() + " latency=" + entry.latency()
                + " order=" + entry.listOrder() + entry.profile().getProperties().get("textures").stream().map(texture -> " skin=" + texture.value())
                .findFirst().orElse("")).toList();
    }

    /**
     * One player of the packet.
     */
    public record Entry(UUID profileId, GameProfile profile, int latency, int listOrder)
    {
    }
}
