/*
 * Guards the plugin's NPC inventories. On close it discards the cursor item and the per-player GUI
 * data, then saves pending changes off the main thread. While the inventory is open it blocks
 * drags and most clicks in the player's own inventory. Any inventory opening is refused to a
 * player who is in a chat input conversation.
 */
package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.utils.Prefix;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;

public class InventoryListener implements Listener
{
	@EventHandler
	public void onClose(InventoryCloseEvent event)
	{
		if (!(event.getView().getTopInventory().getHolder() instanceof NpcHolder npcHolder))
			return;

		// The cursor item is discarded rather than put back into an inventory.
		if (event.getPlayer().getItemOnCursor() != null)
			event.getPlayer().setItemOnCursor(null);

		NpcActionGUI.storedData.remove(event.getPlayer().getUniqueId());

		// A plain holder is saved whenever it has unsaved changes, but an NPC is saved only if its
		// isSaved reports true.
		if (npcHolder.hasUnsavedChanges() && (!(npcHolder instanceof NPC npc) || npc.isSaved()))
		{
			final Player player = (Player) event.getPlayer();

			Bukkit.getScheduler().runTaskAsynchronously(NpcPlugin.plugin, () ->
			{
				try
				{
					// Locking on the holder keeps two closes of the same holder from writing it at
					// the same time.
					synchronized (npcHolder)
					{
						npcHolder.save();
					}
				} catch (IOException e)
				{
					final String errorMessage = Prefix.PREFIX + ChatColor.RED + "Error while trying to save NPC: " + e.getMessage();

					// The player was captured before the task started. The error message goes out
					// from a follow-up main-thread task and is skipped if the player logged off in
					// the meantime.
					if (player.isOnline())
						Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.sendMessage(errorMessage));

					NpcPlugin.plugin.getLogger().severe("Error saving NPC: " + e.getMessage());

					if (NpcApi.config.debug())
						e.printStackTrace();
				}
			});
		}
	}

	@EventHandler
	public void onClick(InventoryClickEvent event)
	{
		if (!(event.getView().getTopInventory().getHolder() instanceof NPC npc))
			return;

		// A click outside the window drops the cursor item. If the player had GUI data stored,
		// that data is discarded and a break sound plays.
		if (event.getSlotType() == InventoryType.SlotType.OUTSIDE)
		{
			event.setCancelled(true);
			event.getWhoClicked().setItemOnCursor(null);
			if (NpcActionGUI.storedData.remove(event.getWhoClicked().getUniqueId()) != null)
				GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1f, 1f);

			return;
		}

		if (event.getCursor() == null)
			return;

		// Clicks in the top inventory pass through here; only the player's own bottom inventory is
		// restricted.
		if (!event.getClickedInventory().equals(event.getView().getBottomInventory()))
			return;

		// Bottom-inventory clicks are allowed when the view title, with colors stripped, equals
		// the NPC's plain name. For example, a green title reading Guard matches an NPC named
		// Guard; every other bottom click is cancelled.
		if (ChatColor.stripColor(event.getView().getTitle()).equals(npc.getName().toLegacyNoColor(false)))
			return;

		event.setCancelled(true);
	}

	@EventHandler
	public void onDrag(InventoryDragEvent event)
	{
		if (!(event.getView().getTopInventory().getHolder() instanceof NpcHolder))
			return;

		event.setCancelled(true);
	}

	@EventHandler
	public void onOpen(InventoryOpenEvent event)
	{
		// This applies to every inventory, not only NPC ones.
		if(((Player) event.getPlayer()).isConversing())
			event.setCancelled(true);
	}
}
