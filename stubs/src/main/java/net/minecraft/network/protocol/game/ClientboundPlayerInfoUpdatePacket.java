// Part of the stand-in for the Minecraft server: the packet that adds players to a client's player list (name, profile, skin).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet
{
    private final List<String> entries;

    private ClientboundPlayerInfoUpdatePacket(List<String> entries)
    {
        this.entries = entries;
    }

    /**
     * The packet for players the client does not know yet.
     */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players)
    {
        return new ClientboundPlayerInfoUpdatePacket(players.stream()
                .map(player -> player.getScoreboardName() + "/" + player.getUUID() + player.getGameProfile().getProperties().get("textures").stream()
                        .map(texture -> " skin=" + texture.value()).findFirst().orElse("")).toList());
    }

    @Override
    public String toString()
    {
        return "add players=" + entries;
    }
}
