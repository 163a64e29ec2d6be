/*
 * Opens a sign editor for a player on a sign that exists only on that player's client and routes
 * the typed lines back to a callback. open sends a fake sign at the first air block at or above
 * the player's block, stores the callback by UUID and asks the client to edit it. The packet
 * reader added in the constructor turns each incoming sign update into a SignInputEvent on the
 * main thread, and onSign restores the real block and passes the event to the stored callback.
 */
package de.prinevex.npc.plugin.utils.builder;

import de.prinevex.npc.api.utils.PacketReader;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.events.SignInputEvent;
import de.prinevex.npc.plugin.utils.wrapper.OpenSignEditorPacket;
import de.prinevex.npc.plugin.utils.wrapper.SignBlockEntity;
import de.prinevex.npc.plugin.utils.wrapper.SignUpdatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.util.Consumer;
import org.jetbrains.annotations.NotNull;

public class SignBuilder implements Listener
{
	/**
	 * One pending callback per player; opening again before an answer replaces the earlier
	 * callback.
	 */
	private static final Map<UUID, Consumer<SignInputEvent>> events = new HashMap<>();

	public SignBuilder()
	{
		// onSign receives events only once this instance is registered as a listener; the
		// constructor itself only adds the packet reader.
		PacketReader.addReader((player, packetObject) ->
		{
			if(!PacketWrapper.PacketHolder.is(packetObject, SignUpdatePacket.class))
				return;

			SignUpdatePacket packet = PacketWrapper.PacketHolder.wrap(packetObject, SignUpdatePacket.class);
			// Delay 0 fires the event from a scheduler task on the main server thread rather than
			// inside the reader.
			Bukkit.getScheduler().scheduleSyncDelayedTask(NpcPlugin.plugin, () ->
					Bukkit.getPluginManager().callEvent(new SignInputEvent(player, packet.getLocation(), packet.getLines())), 0);
		});
	}

	public static void open(@NotNull Player player, @NotNull Consumer<SignInputEvent> event, @NotNull String... text)
	{
		Location location = new Location(player.getWorld(), player.getLocation().getBlockX(), player.getLocation().getBlockY(),
				player.getLocation().getBlockZ());
		// Starts at the block the player stands in and climbs until it finds air, so the fake sign
		// takes the place of air in the player's view.
		while(!location.getBlock().getType().isAir())
			location.setY(location.getY() + 1);

		SignBlockEntity sign = new SignBlockEntity(location);
		sign.setAllowedPlayerEditor(player.getUniqueId());
		SignBlockEntity.SignText signText = sign.getText();

		// Entry i of text fills line i, and signText is reassigned because setMessage returns the
		// updated text.
		for(int i = 0; i < text.length; i++)
			signText = signText.setMessage(i, WrappedComponent.parseFromLegacy(text[i]));

		sign.setSignText(signText);
		sign.setLevel(player.getWorld());

		// The block change goes only to this player; the world itself is not changed.
		player.sendBlockChange(location, Material.OAK_SIGN.createBlockData());

		WrappedServerPlayer serverPlayer = WrappedServerPlayer.fromPlayer(player);
		serverPlayer.sendPacket(sign.getUpdatePacket());
		// The sign contents are sent before the open packet, so the editor has the prefilled lines
		// when it opens.
		serverPlayer.sendPacket(new OpenSignEditorPacket(location));

		events.put(player.getUniqueId(), event);
	}

	@EventHandler
	public void onSign(SignInputEvent event)
	{
		// Takes the pending callback out first, so a callback that opens the editor again keeps
		// its new callback.
		Consumer<SignInputEvent> callback = events.remove(event.getPlayer().getUniqueId());

		Location location = event.getLocation();
		// Restores the real block on the client in the player's current world before the
		// callback runs.
		location.setWorld(event.getPlayer().getWorld());
		event.getPlayer().sendBlockChange(location, location.getBlock().getBlockData());

		// With no pending callback, such as a sign update not started by open, the block is still
		// restored and nothing else runs.
		if(callback != null)
			callback.accept(event);
	}
}
