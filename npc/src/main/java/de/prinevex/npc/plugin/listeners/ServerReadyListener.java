/*
 * Once the server finishes loading, this waits 20 ticks and then, on the main thread, creates the
 * NPC API instance from the loaded config and loads paths, in that order. The API gets a provider
 * that returns the localized disabled text in upper case.
 */
package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.PathManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.scheduler.BukkitRunnable;

public record ServerReadyListener(NpcPlugin plugin) implements Listener
{
	@EventHandler
	public void onReady(ServerLoadEvent event)
	{
		new BukkitRunnable()
		{
			@Override
			public void run()
			{
				NpcPlugin.plugin.getLogger().info("Loading NpcApi...");
				NpcApi.createInstance(plugin, NpcPlugin.loadConfig(plugin)).setDisabledMessageProvider(player -> LocalizationManager.get(player, "misc.disabled").toUpperCase());
				NpcPlugin.plugin.getLogger().info("Loading paths...");
				PathManager.loadPaths();
			}
		}.runTaskLater(NpcPlugin.plugin, 20);
	}
}
