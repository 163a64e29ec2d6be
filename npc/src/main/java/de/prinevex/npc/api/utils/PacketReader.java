package de.prinevex.npc.api.utils;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the packets that players' clients send. A handler is put into each player's channel when
 * the API starts and when a player joins, and taken out on quit and when the API stops. Every
 * incoming packet goes to the registered readers; a click on an NPC's entity becomes an
 * {@link NpcInteractEvent}.
 */
public final class PacketReader
{
    private static final String HANDLER_NAME = "npc_packet_reader";
    private static final String INTERACT_PACKET = "net.minecraft.network.protocol.game.ServerboundInteractPacket";
    private static final List<BiConsumer<Player, Object>> READERS = new CopyOnWriteArrayList<>();

    private PacketReader()
    {
    }

    /**
     * Registers a reader that sees every incoming packet with the player who sent it. Readers run
     * on the network thread.
     *
     * @param onIncomingPacket the reader
     */
    public static void addReader(@NotNull BiConsumer<Player, Object> onIncomingPacket)
    {
        READERS.add(onIncomingPacket);
    }

    /**
     * Puts the handler into every online player's channel.
     */
    public static void start()
    {
        Bukkit.getOnlinePlayers().forEach(PacketReader::inject);
    }

    /**
     * Takes the handler out of every online player's channel.
     */
    public static void stop()
    {
        Bukkit.getOnlinePlayers().forEach(PacketReader::uninject);
    }

    /**
     * Puts the handler into a player's channel, before the server's own packet handler. A player
     * who has it already keeps the one.
     *
     * @param player the player
     */
    public static void inject(@NotNull Player player)
    {
        Channel channel = channel(player);
        if(channel.pipeline().get(HANDLER_NAME) != null)
            return;
        channel.pipeline().addBefore("packet_handler", HANDLER_NAME, new ChannelInboundHandlerAdapter()
        {
            @Override
            public void channelRead(@NotNull ChannelHandlerContext ctx, @NotNull Object packet) throws Exception
            {
                handle(player, packet);
                super.channelRead(ctx, packet);
            }
        });
    }

    /**
     * Takes the handler out of a player's channel.
     *
     * @param player the player
     */
    public static void uninject(@NotNull Player player)
    {
        Channel channel = channel(player);
        if(channel.pipeline().get(HANDLER_NAME) != null)
            channel.pipeline().remove(HANDLER_NAME);
    }

    private static void handle(@NotNull Player player, @NotNull Object packet)
    {
        for(BiConsumer<Player, Object> reader : READERS)
        {
            try
            {
                reader.accept(player, packet);
            }
            catch(Exception e)
            {
                if(NpcApi.config.debug())
                    e.printStackTrace();
            }
        }

        if(!packet.getClass().getName().equals(INTERACT_PACKET))
            return;
        int entityId = (int) Reflections.invokeMethod(packet, "getEntityId").get();
        boolean attack = (boolean) Reflections.invokeMethod(packet, "isAttack").get();
        // One right-click sends an interact-at and an interact per hand; only the main hand's
        // interact-at, sent first on every right-click, counts.
        if(!attack && !isMainHandInteract(packet))
            return;
        NpcManager.fromEntityId(entityId).ifPresent(npc ->
        {
            // The event and the click action belong on the main thread.
            Runnable interact = () -> interact(player, npc, attack ? ClickActionType.LEFT : ClickActionType.RIGHT);
            if(Bukkit.isPrimaryThread())
                interact.run();
            else
                Bukkit.getScheduler().runTask(NpcApi.plugin, interact);
        });
    }

    private static boolean isMainHandInteract(@NotNull Object packet)
    {
        Object action = field(packet, "action");
        if(!action.getClass().getSimpleName().equals("InteractionAtLocationAction"))
            return false;
        return ((Enum<?>) field(action, "hand")).name().equals("MAIN_HAND");
    }

    private static void interact(@NotNull Player player, @NotNull NPC npc, @NotNull ClickActionType type)
    {
        NpcInteractEvent event = new NpcInteractEvent(player, npc, type);
        Bukkit.getPluginManager().callEvent(event);
        // A disabled NPC still fires the event, so it can be edited, but runs no action.
        if(event.isCancelled() || !npc.isEnabled() || npc.getClickEvent() == null)
            return;
        npc.getClickEvent().call(event);
    }

    /**
     * Gets the netty channel of a player's connection: the server player's connection, its
     * network connection, and that one's channel.
     */
    @NotNull
    private static Channel channel(@NotNull Player player)
    {
        Object listener = field(WrappedServerPlayer.fromPlayer(player).getHandle(), "connection");
        return (Channel) field(field(listener, "connection"), "channel");
    }

    private static Object field(@NotNull Object target, @NotNull String name)
    {
        for(Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            try
            {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch(NoSuchFieldException ignored)
            {
            }
            catch(IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name + " in " + target.getClass().getName());
    }
}
