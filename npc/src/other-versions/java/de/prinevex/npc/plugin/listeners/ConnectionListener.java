package de.prinevex.npc.plugin.listeners;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.UpdateChecker;

import java.util.UUID;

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

/**
 * Clears per-player plugin state when a player quits and shows update and beta notices to admins
 * when they join.
 */
public class ConnectionListener implements Listener
{

    /**
     * Handles player quit events by cleaning up any ongoing conversations or waiting actions associated with the player.
     *
     * @param e the PlayerQuitEvent instance representing the player quitting the server
     */
    @EventHandler
    public void onLeave(PlayerQuitEvent e)
    {
        // Abandons an open conversation so it does not outlive the player.
        if(ConversationManager.activeConversations.containsKey(e.getPlayer().getUniqueId()))
            ConversationManager.activeConversations.get(e.getPlayer().getUniqueId()).abandon();

        // Drops every waiting entry for this player so no pending click input stays queued.
        NpcClickActionImpl.waitingPlayers.removeAll(e.getPlayer().getUniqueId());

        // Stop any click actions still running for this player
        UUID playerId = e.getPlayer().getUniqueId();
        // Only NpcClickActionImpl tracks per-player runs; other NpcClickAction implementations are
        // left alone.
        NpcManager.getList().forEach(npc -> {
            NpcClickAction clickAction = npc.getClickEvent();
            if(clickAction instanceof NpcClickActionImpl impl)
                impl.stopAll(playerId);
        });
    }

    /**
     * Handles player join events by checking for updates for admin players and notifying them about beta versions of the plugin.
     *
     * @param e the PlayerJoinEvent instance representing the player joining the server
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent e)
    {
        // Players who are neither op nor hold npc.admin get neither the update check nor the beta
        // notice.
        if(!e.getPlayer().isOp() && !e.getPlayer().hasPermission("npc.admin"))
            return;

        UpdateChecker.checkForUpdates(e.getPlayer(), false);
        // Any version string containing "beta" triggers the notice. The match is case-sensitive.
        if(NpcPlugin.plugin.getDescription().getVersion().contains("beta"))
        {
            TextComponent text = new TextComponent("You are using a beta version of this plugin! Please report any bugs and issues to the issue tracker on");
            text.setColor(ChatColor.RED);

            // Extras are joined without separators, so the space between the sentence and the link
            // text has to be added explicitly.
            text.addExtra(" ");

            TextComponent validate = new TextComponent("GitHub");
            validate.setColor(ChatColor.AQUA);
            validate.setUnderlined(true);
            validate.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://git.example/npc-plugin/issues"));
            validate.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(ChatColor.GRAY + "Click to open the issue tracker")}));
            text.addExtra(validate);


            text.addExtra(" or via Discord ");

            TextComponent middle = new TextComponent("@npcdev");
            middle.setColor(ChatColor.YELLOW);
            text.addExtra(middle);

            TextComponent end = new TextComponent("!");
            end.setColor(ChatColor.RED);
            text.addExtra(end);
            // The prefix is parsed from legacy colour codes and sent as the first component, so
            // the notice starts with it.
            e.getPlayer().spigot().sendMessage(new BaseComponent[]{TextComponent.fromLegacy(Prefix.PREFIX), text});
        }
    }
}
