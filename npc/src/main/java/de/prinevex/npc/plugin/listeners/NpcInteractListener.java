/*
 * Opens the NPC editing GUI when an admin in edit mode interacts with an editable NPC. It runs at
 * the highest priority, after lower-priority handlers.
 */
package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.movement.MovementRecorder;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.EditManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;

import org.bukkit.Sound;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class NpcInteractListener implements Listener
{
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onInteract(NpcInteractEvent event)
	{
		// Both conditions must hold; a player answering a tracked chat prompt cannot interact with
		// NPCs at all.
		if (event.getPlayer().isConversing() && ConversationManager.activeConversations.containsKey(event.getPlayer().getUniqueId()))
		{
			event.setCancelled(true);
			return;
		}

		// During movement recording the event is left uncancelled.
		if (MovementRecorder.isRecording(event.getPlayer()))
			return;

		if (!event.getPlayer().hasPermission("npc.admin"))
			return;

		if (!EditManager.isEditing(event.getPlayer()))
			return;

		if (!event.getNpc().isEditable())
		{
			LocalizedMessage.sendMessage(event.getPlayer(), "misc.interact.not-editable", true);
			return;
		}

		NpcGUI.getInventory(event.getNpc(), event.getPlayer(), false)
				.open(event.getPlayer(),
						new InventoryBuilder.Animation(InventoryBuilder.AnimationType.UP, 1, Sound.BLOCK_NOTE_BLOCK_HAT));

		// The event is cancelled only on this path and on the conversation path above.
		event.setCancelled(true);
	}
}
