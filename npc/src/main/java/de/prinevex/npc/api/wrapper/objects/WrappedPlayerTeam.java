package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.packets.CustomPacket;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for a scoreboard team that is only shown to clients through packets. Each player name has
 * at most one such team, which holds that name; the team gives an NPC its glow colour and name tag
 * visibility.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.scores.PlayerTeam"
)
public class WrappedPlayerTeam extends Wrapper
{
    /**
     * The teams by the player name they hold.
     */
    private static final Map<String, WrappedPlayerTeam> TEAMS = new ConcurrentHashMap<>();

    private WrappedPlayerTeam(Object handle)
    {
        super(handle);
    }

    /**
     * Gets the team of a player name, creating it with that name as its only entry.
     *
     * @param playerName The player name.
     * @return the team.
     */
    @NotNull
    public static WrappedPlayerTeam of(@NotNull String playerName)
    {
        return TEAMS.computeIfAbsent(playerName, name ->
        {
            WrappedPlayerTeam team = new WrappedPlayerTeam(createInstance(WrappedPlayerTeam.class, new Scoreboard(), name));
            team.getPlayers().add(name);
            return team;
        });
    }

    /**
     * Drops the team of a player name, so that the next {@link #of(String)} builds a new one.
     *
     * @param playerName The player name.
     */
    public static void clear(@NotNull String playerName)
    {
        TEAMS.remove(playerName);
    }

    /**
     * Sets the colour of the team, which is the glow colour of its members.
     *
     * @param color The colour.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setColor"
    )
    public void setColor(@NotNull ChatFormat color)
    {
        invokeWrappedMethod(color);
    }

    /**
     * Sets whether the name tags of the members are shown.
     *
     * @param visible true to show them.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setNameTagVisibility"
    )
    public void setNameTagVisible(boolean visible)
    {
        invokeWrappedMethod(visible ? Visibility.ALWAYS : Visibility.NEVER);
    }

    /**
     * Sets whether the members push other entities and are pushed by them.
     *
     * @param collision true to let them collide.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setCollisionRule"
    )
    public void setCollision(boolean collision)
    {
        invokeWrappedMethod(collision ? CollisionRule.ALWAYS : CollisionRule.NEVER);
    }

    /**
     * Gets the packet that adds the team, or updates it, on a client.
     *
     * @return the packet.
     */
    @NotNull
    public PacketWrapper getAddPacket()
    {
        return TeamPacket.createAddOrModifyPacket(this);
    }

    /**
     * Gets the packet that removes the team from a client.
     *
     * @return the packet.
     */
    @NotNull
    public PacketWrapper getRemovePacket()
    {
        return TeamPacket.createRemovePacket(this);
    }

    /**
     * Gets the names of the members, which may be changed.
     *
     * @return the names.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getPlayers"
    )
    @NotNull
    public Collection<String> getPlayers()
    {
        return invokeWrappedMethod();
    }

    /**
     * The scoreboard a team belongs to; the teams here use one of their own.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.scores.Scoreboard"
    )
    private static final class Scoreboard extends Wrapper
    {
        private Scoreboard()
        {
            super(createInstance(Scoreboard.class));
        }
    }

    /**
     * The name tag visibility of a team.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.scores.Team$Visibility"
    )
    private enum Visibility implements EnumWrapper
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "ALWAYS")
        ALWAYS,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "NEVER")
        NEVER;

        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }

    /**
     * The collision rule of a team.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.scores.Team$CollisionRule"
    )
    private enum CollisionRule implements EnumWrapper
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "ALWAYS")
        ALWAYS,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "NEVER")
        NEVER;

        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }

    /**
     * The packet that sends a team to a client.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket"
    )
    private static final class TeamPacket
    {
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "createAddOrModifyPacket"
        )
        private static PacketWrapper createAddOrModifyPacket(WrappedPlayerTeam team)
        {
            return new CustomPacket(invokeStaticWrappedMethod(team, true));
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "createRemovePacket"
        )
        private static PacketWrapper createRemovePacket(WrappedPlayerTeam team)
        {
            return new CustomPacket(invokeStaticWrappedMethod(team));
        }
    }
}
