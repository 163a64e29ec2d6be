/*
 * Cleans up per-player state when a player quits. On join, it tells operators or holders of
 * npc.admin about updates and, for beta builds, sends a clickable bug-report notice. The quit
 * handler ends any tracked input conversation and drops the player's waiting click-action entries,
 * so nothing keyed by the departed player's id lingers.
 */
package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.UpdateChecker;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ConnectionListener implements Listener
{
	@EventHandler
	public void onLeave(PlayerQuitEvent event)
	{
		// The map is checked first so abandon is never called on a missing entry. Abandoning lets
		// the conversation's own end-of-input handling run while the player is leaving.
		if(ConversationManager.activeConversations.containsKey(event.getPlayer().getUniqueId()))
			ConversationManager.activeConversations.get(event.getPlayer().getUniqueId()).abandon();

		NpcClickActionImpl.waitingPlayers.removeAll(event.getPlayer().getUniqueId());
	}

	@EventHandler(priority = EventPriority.LOW)
	public void onJoin(PlayerJoinEvent event)
	{
		// Every other player gets neither the update check nor the beta notice.
		if (!(event.getPlayer().isOp() || event.getPlayer().hasPermission("npc.admin")))
			return;

		UpdateChecker.checkForUpdates(event.getPlayer(), false);

		// A version string without the lowercase word beta returns here, because the match is
		// case-sensitive.
		if (!NpcPlugin.plugin.getDescription().getVersion().contains("beta"))
			return;

		TextComponent textComponent = new TextComponent("You are using a beta version of this plugin! Please report any bugs and issues to the issue tracker on");
		textComponent.setColor(ChatColor.RED);

		textComponent.addExtra(" ");

		TextComponent github = new TextComponent("GitHub");
		github.setColor(ChatColor.AQUA);
		github.setUnderlined(true);
		// Only this word is clickable and shows a hover hint; the surrounding text carries no
		// events.
		github.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://tracker.example/issues"));
		github.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(ChatColor.GRAY + "Click to open the issue tracker")}));
		textComponent.addExtra(github);

		textComponent.addExtra(" or via Discord ");

		TextComponent discord = new TextComponent("@npcdev");
		discord.setColor(ChatColor.YELLOW);
		textComponent.addExtra(discord);

		TextComponent last = new TextComponent("!");
		last.setColor(ChatColor.RED);
		textComponent.addExtra(last);

		// The prefix is parsed from legacy color codes and sent as its own component ahead of the
		// message, so its styling stays separate from the red text.
		event.getPlayer().spigot().sendMessage(new BaseComponent[]{TextComponent.fromLegacy(Prefix.PREFIX), textComponent});
	}
}
