/*
 * Registers the "server" click action, whose parameter is a server name string. When the NPC is
 * clicked, variables in the name are replaced for that event and the player is sent a BungeeCord
 * "Connect" plugin message for the result. Editing the action closes the editor and asks for a new
 * name, through a DialogMenu dialog on 1.21.6 and later or a chat conversation on older versions.
 * Both paths write accepted input straight into data.actionInstance().param, mark the NPC changed
 * and reopen NpcActionGUI, so getClickAction returns the old value while the new one arrives
 * later.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type ServerActionOption is an implementation of {@link AbstractPluginActionOption} that allows
 * transferring a player to another server via the BungeeCord plugin channel.
 */
public final class ServerActionOption extends AbstractPluginActionOption<String>
{
    private static final long serialVersionUID = 1L;

    private ServerActionOption(){}

    @NotNull
    static NpcClickActionImpl.PluginActionOptions<String> getServerAction()
    {
        return getOption(ServerActionOption.class, ServerActionOption::new);
    }

    @Override
    String getName(){ return "server"; }

    /**
     * Null means unset: getAction then does nothing and the icon shows the not-set text.
     */
    @Override
    String getDefaultValue(){ return null; }

    @Override
    NpcClickAction getAction(String s)
    {
        return e ->
        {
            // Blank or unset names send nothing, not even a message.
            if (s == null || s.isBlank())
                return;

            // Replaced once per click; the replaced text is what both messages show and what is
            // sent.
            String modified = Value.replaceVariables(s, e);
            try
            {
                LocalizedMessage.sendMessage(e.getPlayer(), "actions.server.connecting", false, modified);

                // Payload is two modified-UTF strings, "Connect" then the server name, as the
                // BungeeCord channel expects; it is sent through the clicking player's connection.
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bb);
                out.writeUTF("Connect");
                out.writeUTF(modified);
                e.getPlayer().sendPluginMessage(NpcPlugin.plugin, "BungeeCord", bb.toByteArray());
            }
            catch (Exception ex)
            {
                // Any failure while building or sending tells the player and logs only the
                // exception message.
                LocalizedMessage.sendMessage(e.getPlayer(), "actions.server.failed", false, modified);
                NpcPlugin.plugin.getLogger().severe("BungeeCord Connect Error: " + ex.getMessage());
            }
        };
    }

    @Override
    ItemBuilder getIcon(String s, Player player)
    {
        // An empty string counts as unset here, while getAction also treats whitespace-only names
        // as unset.
        return new ItemBuilder(Material.ENDER_PEARL).addLore(s != null && !s.isEmpty() ? LocalizationManager.get(player, "actions.server.value", s) : LocalizationManager.get(player, "actions.server.value", LocalizationManager.get(player, "misc.not-set")));
    }

    @Override
    String getClickAction(String currentServer, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        Player p = (Player) data.event().getWhoClicked();
        p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1, 1.2F);
        // The inventory is closed so the player can answer in the dialog or in chat.
        data.event().getWhoClicked().closeInventory();

        // Servers at 1.21.6 or newer use the dialog; older ones fall through to the chat
        // conversation below.
        if (!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
        {
            // The dialog receives currentServer; the one-argument callback only reopens the action
            // GUI, the two-argument one receives the entered text.
            DialogMenu.defaultDialog(p, currentServer,
                    player -> player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl())),
                    (player, s) ->
                    {
                        // Blank input is rejected and the GUI reopened without touching the
                        // parameter.
                        if (s == null || s.trim().isEmpty())
                        {
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                            LocalizedMessage.sendMessage(player, "actions.server.input.empty", true);
                            player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                            return;
                        }
                        // The new value is written straight into the action instance; the return
                        // value of getClickAction does not carry it.
                        data.actionInstance().param = Var.unsafeCast(s);
                        data.npc().markChange();
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                        LocalizedMessage.sendMessage(player, "actions.server.set", true, s);
                        player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                    },
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.server.input.prompt"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.ok"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.back"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.server.title")
            );
            // Returns the old value at once; the dialog updates the parameter later.
            return currentServer;
        }

        // Non-modal, no local echo, typing "cancel" ends it, and it times out after the configured
        // input time.
        new ConversationManager(NpcPlugin.plugin)
                .withModality(false)
                .withLocalEcho(false)
                .withEscapeSequence("cancel")
                .withTimeout(NpcApi.config.inputTime())
                .addConversationAbandonedListener(e ->
                {
                    Player player = (Player) e.getContext().getForWhom();
                    // Cancel and timeout end non-gracefully; a timeout reports the configured
                    // time, anything else the cancelled message, while reaching
                    // END_OF_CONVERSATION shows nothing extra here.
                    if (!e.gracefulExit())
                    {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

                        ConversationContext c = e.getContext();
                        if (!(e.getCanceller() instanceof InactivityConversationCanceller))
                            LocalizedMessage.sendMessage((Player) c.getForWhom(), "actions.server.input.cancelled", true);
                        else
                            LocalizedMessage.sendMessage((Player) c.getForWhom(), "actions.server.input.timeout", true, NpcApi.config.inputTime());
                    }

                    // Every end, successful or not, reopens the action GUI, scheduled as a task on
                    // the server's main thread.
                    Bukkit.getScheduler().runTask(NpcPlugin.plugin,
                            () -> player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()))
                    );

                }).withFirstPrompt(new Prompt()
                {

                    @Override
                    public boolean blocksForInput(@NotNull ConversationContext context)
                    {
                        // Without a current value there is nothing to suggest; otherwise a
                        // clickable line puts the current name into the player's chat input for
                        // editing.
                        if (currentServer == null || currentServer.isEmpty())
                            return true;

                        WrappedServerPlayer.fromPlayer((Player) context.getForWhom()).sendRawMessage(
                                WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) context.getForWhom(), "actions.server.input.edit.text"))
                                        .setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                        .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, currentServer))
                                        .withHoverEvent(WrappedComponent.HoverEvent.create(WrappedComponent.create(LocalizationManager.get((Player) context.getForWhom(), "actions.server.input.edit.hover"))
                                                .setFormats(ChatFormat.GRAY, ChatFormat.ITALIC)))
                        );

                        // Always waits for chat input.
                        return true;
                    }

                    @NotNull
                    @Override
                    public String getPromptText(@NotNull ConversationContext context)
                    {
                        return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "actions.server.input.prompt") + "\n" + LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                    }

                    @Override
                    public Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                    {
                        Player conversingPlayer = (Player) context.getForWhom();
                        if (input == null || input.trim().isEmpty())
                        {
                            conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                            LocalizedMessage.sendMessage(conversingPlayer, "actions.server.input.empty", true);
                            // Returning this repeats the same prompt after the empty-input
                            // message.
                            return this;
                        }

                        data.actionInstance().param = Var.unsafeCast(input);
                        data.npc().markChange();
                        conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                        LocalizedMessage.sendMessage(conversingPlayer, "actions.server.set", true, input);
                        // Ends gracefully, so the abandoned listener only reopens the GUI.
                        return END_OF_CONVERSATION;
                    }
                })
                .buildConversation((Conversable) data.event().getWhoClicked())
                .begin();

        return currentServer;
    }

    @Override
    @NotNull Class<String> getParamClass(){ return String.class; }
}
