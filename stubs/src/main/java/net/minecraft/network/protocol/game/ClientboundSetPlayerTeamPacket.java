// Part of the stand-in for the Minecraft server: the packet that adds, changes or removes a team on a client.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.PlayerTeam;

public class ClientboundSetPlayerTeamPacket implements Packet
{
    private final String method;
    private final String name;
    private final String parameters;

    private ClientboundSetPlayerTeamPacket(String method, String name, String parameters)
    {
        this.method = method;
        this.name = name;
        this.parameters = parameters;
    }

    /**
     * @param create true when the team is new to the client (its players are sent too)
     */
    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean create)
    {
        String parameters = " color=" + team.getColor().getName() + " nametag=" + team.getNameTagVisibility().name().toLowerCase(Locale.ROOT)
                + " collision=" + team.getCollisionRule().name().toLowerCase(Locale.ROOT)
                + (create ? " players=" + List.copyOf(team.getPlayers()) : "");
        return new ClientboundSetPlayerTeamPacket(create ? "add" : "change", team.getName(), parameters);
    }

    public static ClientboundSetPlayerTeamPacket createRemovePacket(PlayerTeam team)
    {
        return new ClientboundSetPlayerTeamPacket("remove", team.getName(), "");
    }

    @Override
    public String toString()
    {
        return method + " team=" + name + parameters;
    }
}
