package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.plugin.objects.WaitActionOption;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.PaperDialogResponseView;
import io.papermc.paper.event.player.PaperPlayerCustomClickEvent;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Listens for custom click events from dialogs, specifically those in the "npc" namespace.
 * This class is only functional on PaperMC servers that support the required event and NMS access.
 */
public class CustomClickEventListener implements Listener
{

	/**
	 * Handles custom click events triggered from dialogs.
	 * This method is specific to Paper and uses NMS to read dialog response data.
	 *
	 * @param event The {@link PaperPlayerCustomClickEvent} triggered by a dialog action.
	 * @throws NoSuchFieldException   if the 'payload' field cannot be found via reflection.
	 * @throws IllegalAccessException if the 'payload' field is not accessible.
	 */
	@EventHandler
	public void onCustomClick(PaperPlayerCustomClickEvent event) throws NoSuchFieldException, IllegalAccessException
	{
		// Only handle clicks from players in the game phase.
		if(!(event.getCommonConnection() instanceof PlayerGameConnection conn))
			return;

		Player player = conn.getPlayer();

		// The key's value is used both as the prefix for map keys and as the wait-data name. For
		// example, npc:form with a payload entry "amount" = 3 yields "form-amount" -> 3.0.
		Key key = event.getIdentifier();

		// Only handle keys from our namespace.
		if(!key.namespace().equalsIgnoreCase("npc"))
			return;

		// --- Access the dialog response payload via reflection ---
		// The PaperDialogResponseView class does not expose the payload data directly.
		PaperDialogResponseView dialogResponseView = (PaperDialogResponseView)event.getDialogResponseView();
		// The field is looked up only on the runtime class. If the lookup or access fails, the
		// exception leaves the handler and no wait data is executed.
		Field payloadField = dialogResponseView.getClass().getDeclaredField("payload");
		payloadField.setAccessible(true);
		CompoundTag nbt = (CompoundTag)payloadField.get(dialogResponseView);

		// --- Process and collect numeric data from the dialog ---
		Map<String, Double> map = nbt.entrySet().stream().filter(stringTagEntry ->
		{
			// Entries with no numeric form are dropped, so orElse(0.0) below is never reached for
			// kept entries.
			try
			{
				// Filter for entries that can be converted to a double.
				return stringTagEntry.getValue().asDouble().isPresent();
			}
			catch(Exception e)
			{
				// A failing entry is skipped without any log output unless debug mode is on.
				if(NpcApi.config.debug())
					e.printStackTrace();
				return false;
			}
		}).collect(Collectors.toMap(o -> key.value() + "-" + o.getKey(), // The key is prefixed with the dialog's value.
				entry -> entry.getValue().asDouble().orElse(0.0)));

		// --- Trigger the wait action with the collected data ---
		WaitActionOption.executeWaitData(player, key.value(), map);
	}
}
