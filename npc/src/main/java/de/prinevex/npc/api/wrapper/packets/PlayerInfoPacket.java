package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import java.lang.reflect.RecordComponent;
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
         * Creates the packet for one player, listed with the given latency and list order. The
         * server reads both from the player's connection, which the body of an NPC does not have,
         * so they are set on the packet's entries.
         *
         * @param player    The player.
         * @param latency   The latency in milliseconds, shown as bars.
         * @param listOrder The place in the player list; higher comes first.
         */
        public Add(@NotNull WrappedServerPlayer player, int latency, int listOrder)
        {
            super(create(player));
            setEntries(getEntries().stream().map(entry -> withLatency(entry, latency, listOrder)).toList());
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "entries"
        )
        private List<?> getEntries()
        {
            return getWrappedFieldValue();
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "entries"
        )
        private void setEntries(List<?> entries)
        {
            setWrappedFieldValue(entries);
        }

        /**
         * Copies an entry, a record, with the latency and the list order replaced.
         */
        private static Object withLatency(Object entry, int latency, int listOrder)
        {
            RecordComponent[] components = entry.getClass().getRecordComponents();
            Object[] values = new Object[components.length];
            for(int i = 0; i < components.length; i++)
                values[i] = switch(components[i].getName())
                {
                    case "latency" -> latency;
                    case "listOrder" -> listOrder;
                    default -> Reflections.invokeMethod(entry, components[i].getName()).get();
                };
            return Reflections.newInstance(entry.getClass(), values);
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
