package de.prinevex.npc.plugin.utils.builder;

import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.utils.PacketReader;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.plugin.events.SignInputEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class to open a sign input screen for a player and listen for text input via sign updates.
 * <p>
 * This class intercepts sign update packets from players and allows developers to respond
 * to the typed sign input. It also sends a custom sign GUI to players when called.
 */
public class SignBuilder implements Listener
{

    /**
     * Pending callbacks keyed by player UUID; opening again for the same player replaces the
     * earlier callback before it fires.
     */
    private static final Map<UUID, Consumer<SignInputEvent>> events = new ConcurrentHashMap<>();

    /**
     * Constructor used internally to register a packet reader to intercept sign update events.
     */
    public SignBuilder()
    {
        // The reader sees every incoming packet; anything other than a sign update is ignored.
        PacketReader.addReader((player, obj) ->
        {
            if(!(obj instanceof ServerboundSignUpdatePacket packet))
                return;

            BlockPos pos = packet.getPos();
            // The packet carries only block coordinates, so the sending player's current world is
            // used.
            Location location = new Location(player.getWorld(), pos.getX(), pos.getY(), pos.getZ());
            // The event is fired through the scheduler's sync runner instead of directly inside
            // the packet reader callback.
            SchedulerProvider.get().runSync(() -> Bukkit.getPluginManager().callEvent(new SignInputEvent(player, location, packet.getLines())));
        });
    }

    /**
     * Opens a sign editor screen for the given player and registers an event handler
     * to be called when the sign input is submitted.
     *
     * @param player  The player who should see the sign editor.
     * @param event   A consumer that will be called once the player submits the sign text.
     * @param text    Optional default text to show on the sign.
     */
    public static void open(@NotNull Player player, @NotNull Consumer<SignInputEvent> event, @NotNull String... text)
    {
        // Climbs from the player's block position to the first air block, so the fake sign covers
        // air rather than a real block on the client.
        Location location = new Location(player.getWorld(), player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ());
        while(!location.getBlock().getType().isAir())
            location.setY(location.getY() + 1.0);

        BlockPos pos = new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // This sign entity is never placed in the world; it exists only to build the block entity
        // update packet.
        SignBlockEntity sign = new SignBlockEntity(pos, Blocks.OAK_SIGN.defaultBlockState());
        sign.setAllowedPlayerEditor(player.getUniqueId());
        // SignText is immutable: setMessage returns a new copy, so the result has to be reassigned
        // on each line.
        SignText signText = sign.getText(true);

        for(int i = 0; i < text.length; i++)
            signText = signText.setMessage(i, Component.literal(text[i]));

        sign.setText(signText, true);

        // The sign gets the player's world before its update packet is built.
        sign.setLevel(((CraftWorld) player.getWorld()).getHandle());
        // Order matters: the client needs the fake sign block, then its text, before the editor
        // packet opens at that position.
        player.sendBlockChange(location, Material.OAK_SIGN.createBlockData());
        ((CraftPlayer) player).getHandle().connection.send(sign.getUpdatePacket());
        ((CraftPlayer) player).getHandle().connection.send(new ClientboundOpenSignEditorPacket(pos, true));
        // The reply comes back as a SignInputEvent handled by onSign.
        events.put(player.getUniqueId(), event);
    }

    /**
     * Called when the player submits sign text. It restores the original block to prevent
     * visual artifacts and then executes the stored callback.
     *
     * @param event The {@link SignInputEvent} containing player and location.
     */
    @EventHandler
    public void onSign(SignInputEvent event)
    {
        // Players without a pending callback get a no-op, so their fake block is still restored
        // below.
        Consumer<SignInputEvent> callback = events.getOrDefault(event.getPlayer().getUniqueId(), (event1) ->
        {
        });
        Location location = event.getLocation();
        location.setWorld(event.getPlayer().getWorld());
        // Resends the real server block at that position, replacing the fake sign on the client.
        event.getPlayer().sendBlockChange(location, location.getBlock().getBlockData());
        // Removed after use, so each open delivers its callback at most once; a callback
        // registered again during the call is kept.
        events.remove(event.getPlayer().getUniqueId(), callback);
        callback.accept(event);
    }

    /**
     * Retrieves the static {@code SignTextSlot.FRONT} value using reflection.
     *
     * @return The {@code SignTextSlot.FRONT} enum value.
     */
    private static Object getFrontEnum()
    {
        return Reflections.getStaticField("net.minecraft.world.level.block.entity.SignTextSlot", "FRONT");
    }

}
