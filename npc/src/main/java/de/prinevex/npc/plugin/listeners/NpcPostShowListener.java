package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.events.NpcPostShowEvent;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Listens for the {@link NpcPostShowEvent}.
 * This listener is responsible for running actions when an NPC is shown to a player,
 * specifically the "run on show" click event.
 */
public class NpcPostShowListener implements Listener
{

	/**
	 * Executes the 'run on show' click action if the NPC is shown
	 * to a new viewer.
	 *
	 * @param event The {@link NpcPostShowEvent} triggered after an NPC is shown to a player.
	 */
	@EventHandler
	public void onShow(NpcPostShowEvent event)
	{
		// --- Check if the action should be run ---

		// The action is not run if the player is already a viewer.
		if(event.wasViewer())
			return;

		// The action is only executed if the NPC's click event is configured
		// with the "runOnShow" flag set to true.
		if(!(event.getNpc().getClickEvent() instanceof NpcClickActionImpl impl && impl.runOnShow()))
			return;

		// --- Execute the click event ---
		impl.call(new NpcInteractEvent(event.getPlayer(), event.getNpc(), ClickActionType.BOTH));
	}
}
