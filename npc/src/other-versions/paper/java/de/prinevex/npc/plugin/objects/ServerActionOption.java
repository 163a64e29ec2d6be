package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.utils.Var;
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
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link AbstractPluginActionOption} for managing server actions for NPCs.
 * This class defines how NPCs can send a player to another server through the BungeeCord channel.
 */
public final class ServerActionOption extends AbstractPluginActionOption<String>
{
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to ensure only internal or provided factory methods can create instances of {@link ServerActionOption}.
     * This is essential for the singleton-like pattern enforced by the registry.
     */
    private ServerActionOption() {}

    /**
     * Retrieves the {@link NpcClickActionImpl.PluginActionOptions} instance specifically for the "Server" action.
     * This is a deferred method that fetches the option from the registry.
     *
     * @return A collection of plugin actions representing the "Server" action.
     */
    @NotNull static NpcClickActionImpl.PluginActionOptions<String> getServerAction()
    {
        return (NpcClickActionImpl.PluginActionOptions<String>) AbstractPluginActionOption.getOption(ServerActionOption.class, ServerActionOption::new);
    }

    /**
     * Returns the internal name used to identify this specific action type in serialization/data storage.
     *
     * @return The unique string identifier for the "Server" action.
     */
    @Override
    String getName()
    {
        return "server";
    }

    /**
     * Provides the default value of the action parameter if none is explicitly set.
     * For the "Server" action, no server is set by default.
     *
     * @return A {@link Supplier} that provides null.
     */
    @Override
    Supplier<String> getDefaultValue()
    {
        return () -> null;
    }

    /**
     * Returns the core functional action implementation for the "Server" behavior.
     * The configured server name (with variables replaced) is sent as a BungeeCord "Connect" request.
     *
     * @param serverName The string for the named server
     * @return An {@link NpcClickAction} that connects the player to the server.
     */
    @Override
    NpcClickAction getAction(String serverName)
    {
        return e ->
        {
            // A null or blank name makes the click do nothing. That includes the default value,
            // which is null.
            if(serverName == null || serverName.isBlank())
                return;

            // Variables are replaced per click, using the triggering event, so the target can
            // differ for each player.
            var value = Value.replaceVariables(serverName, e);

            try
            {
                // The "connecting" message is sent before the request is built. On failure the
                // player therefore sees both it and the "failed" message.
                LocalizedMessage.sendMessage(e.getPlayer(), "actions.server.connecting", false, value);

                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bb);

                // Payload for the BungeeCord plugin channel: the "Connect" subcommand and then the
                // server name, each as a length-prefixed modified-UTF-8 string.
                out.writeUTF("Connect");
                out.writeUTF(value);

                e.getPlayer().sendPluginMessage(NpcPlugin.plugin, "BungeeCord", bb.toByteArray());
            }
            catch(Exception ex)
            {
                LocalizedMessage.sendMessage(e.getPlayer(), "actions.server.failed", false, value);
                NpcPlugin.plugin.getLogger().severe("BungeeCord Connect Error: " + ex.getMessage());
            }
        };
    }

    /**
     * Generates the {@link ItemBuilder} representing the "Server" action for display in a GUI.
     * The lore shows the configured server or a "not set" text.
     *
     * @param current The server name configured for this action.
     * @param p       The player viewing the GUI, used for localization and dynamic display.
     * @return An {@link ItemBuilder} configured to visually represent the "Server" action.
     */
    @Override
    ItemBuilder getIcon(String current, Player p)
    {
        var itemBuilder = new ItemBuilder(Material.ENDER_PEARL);
        // A null or empty name shows the localized "not set" text in place of the value.
        return itemBuilder.addLore(current != null && !current.isEmpty() ? LocalizationManager.getAsList(p, "actions.server.value", current) :
                LocalizationManager.getAsList(p, "actions.server.value", LocalizationManager.get(p, "misc.not-set")));
    }

    /**
     * Defines the behavior when a player clicks on the GUI icon for the "Server" action.
     * This method prompts the player for a chat input to set the server name.
     *
     * @param value The currently configured server name.
     * @param data  A data object containing things needed for the callback
     * @return The current value; the new server name is stored when the player answers the prompt.
     */
    @Override
    String getClickAction(String value, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        Player p = (Player) data.event().getWhoClicked();
        p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0F, 1.2F);
        // The inventory is closed so the player can type the answer in chat.
        data.event().getWhoClicked().closeInventory();

        ConversationManager conversation = new ConversationManager(NpcPlugin.plugin).withEscapeSequence("cancel").withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(event ->
        {
            Player player = event.player();

            if(!event.gracefulExit())
            {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0F, 1.0F);

                // The reason "timeout" distinguishes an expired prompt from one abandoned with
                // "cancel".
                if("timeout".equals(event.reason()))
                    LocalizedMessage.sendMessage(player, "actions.server.input.timeout", true, NpcApi.config.inputTime());
                else
                    LocalizedMessage.sendMessage(player, "actions.server.input.cancelled", true);
            }

            // The action GUI is reopened whether the input was entered, cancelled or timed out. It
            // is opened through the entity scheduler for that player.
            SchedulerProvider.get().runSyncForEntity(player, () -> player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl())));
        });

        var serverPrompt = new ConversationManager.Prompt()
        {
            @Override
            public Component getPromptText(Player player)
            {
                return Prefix.PREFIX.append(LocalizationManager.get(player, "actions.server.input.prompt").appendNewline()
                        .append(LocalizationManager.get(player, "misc.type.cancel")));
            }

            @Override
            public ConversationManager.Prompt onInput(Player player, String input)
            {
                if(input == null || input.trim().isEmpty())
                {
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0F, 1.0F);
                    LocalizedMessage.sendMessage(player, "actions.server.input.empty", true);
                    // Returning this asks again after blank input. Returning null ends the
                    // conversation.
                    return this;
                }

                // The raw input is stored as typed, without trimming.
                data.actionInstance().param = Var.unsafeCast(input);
                data.npc().markChange();

                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.2F);
                LocalizedMessage.sendMessage(player, "actions.server.set", true, input);
                return null;
            }
        };
        conversation.startConversation(p, serverPrompt);

        // The new name arrives later, through the chat prompt, which writes param directly. The
        // unchanged value is returned so this click stores nothing.
        return value;
    }

    /**
     * Returns the {@link Class} object representing the data type of the parameter
     * that this {@link AbstractPluginActionOption} instance manages ({@link String} in this case).
     *
     * @return The {@link Class} object for {@link String}.
     */
    @Override
    @NotNull Class<String> getParamClass()
    {
        return String.class;
    }
}
