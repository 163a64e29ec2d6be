package de.prinevex.npc.api.wrapper.objects;

import com.mojang.authlib.GameProfile;

import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the server player behind a Bukkit {@link Player}, or behind a fake player that only
 * exists through packets.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.server.level.ServerPlayer"
)
public class WrappedServerPlayer extends WrappedEntity<Player>
{
    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    WrappedServerPlayer(Object handle)
    {
        super(handle);
    }

    /**
     * Gets the server player of a Bukkit player.
     *
     * @param player The player.
     * @return the wrapped server player.
     */
    @NotNull
    public static WrappedServerPlayer fromPlayer(@NotNull Player player)
    {
        return fromEntity(player, WrappedServerPlayer.class);
    }

    /**
     * Creates a new server player that is not added to the server, such as the body of a player NPC.
     *
     * @param world   The world the player is created in.
     * @param profile The game profile with the name, the ID and the skin.
     * @return the wrapped server player.
     */
    @NotNull
    public static WrappedServerPlayer create(@NotNull World world, @NotNull GameProfile profile)
    {
        return new WrappedServerPlayer(createInstance(WrappedServerPlayer.class, WrappedMinecraftServer.INSTANCE, Var.getNmsLevel(world), profile));
    }

    /**
     * Sends a packet to this player.
     *
     * @param packet The packet.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "connection"
    )
    public void sendPacket(@NotNull PacketWrapper packet)
    {
        new Connection(getWrappedFieldValue()).send(packet);
    }

    /**
     * Sends a chat message to this player.
     *
     * @param component The message.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "sendSystemMessage"
    )
    public void sendRawMessage(@NotNull WrappedComponent component)
    {
        invokeWrappedMethod(component);
    }

    /**
     * Creates a command source for this player, with the player's position, rotation and permission.
     *
     * @return the command source.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "createCommandSourceStack"
    )
    @NotNull
    public WrappedCommandSourceStack createCommandStack()
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod());
    }

    /**
     * Gets the game profile of this player.
     *
     * @return the game profile.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getGameProfile"
    )
    @NotNull
    public GameProfile getGameProfile()
    {
        return invokeWrappedMethod();
    }

    /**
     * Checks whether this player stands on the ground.
     *
     * @return true if on the ground.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "onGround"
    )
    public boolean isOnGround()
    {
        return invokeWrappedMethod();
    }

    /**
     * Sets which parts of the skin are shown, such as the jacket or the hat.
     *
     * @param mask The shown parts, one bit each.
     */
    public void setSkinParts(byte mask)
    {
        getEntityData().set(PlayerData.DATA_PLAYER_MODE_CUSTOMISATION, mask);
    }

    /**
     * The synced data accessors of a player.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.entity.player.Player"
    )
    private static final class PlayerData extends Wrapper
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_PLAYER_MODE_CUSTOMISATION")
        private static final Object DATA_PLAYER_MODE_CUSTOMISATION = getStaticWrappedFieldValue("DATA_PLAYER_MODE_CUSTOMISATION").orElse(null);

        private PlayerData()
        {
            super(null);
        }
    }

    /**
     * The game connection of a player, through which packets are sent.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.server.network.ServerGamePacketListenerImpl"
    )
    private static class Connection extends Wrapper
    {
        private Connection(Object handle)
        {
            super(handle);
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "send"
        )
        private void send(PacketWrapper packet)
        {
            invokeWrappedMethod(packet);
        }
    }
}
