package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * The packets that add a player to the client's player list, which a player entity needs before it
 * can be spawned, and remove it again.
 */
public final class PlayerInfoPacket
{
    private PlayerInfoPacket()
    {
    }

    /**
     * The packet that adds players, with their profile and skin, to the player list.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket"
    )
    public static class Add extends PacketWrapper
    {
        /**
         * Creates the packet for one player.
         *
         * @param player The player.
         */
        public Add(@NotNull WrappedServerPlayer player)
        {
            super(create(player));
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "createPlayerInitializing"
        )
        private static Object create(WrappedServerPlayer player)
        {
            return invokeStaticWrappedMethod(List.of(player.getHandle()));
        }
    }

    /**
     * The packet that removes players from the player list.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket"
    )
    public static class Remove extends PacketWrapper
    {
        /**
         * Creates the packet.
         *
         * @param uuids The IDs of the players.
         */
        public Remove(@NotNull UUID... uuids)
        {
            super(createInstance(Remove.class, List.of(uuids)));
        }
    }
}
