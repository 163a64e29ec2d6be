/*
 * Lets an NPC click action run a stored command string for the clicking player, and lets that
 * string be edited from the action GUI. The action replaces variables and player-name
 * placeholders, then runs the command either through the Brigadier dispatcher with maximum
 * permission and suppressed output, or through Bukkit dispatch when the name matches a plugin
 * command. Editing uses a chat conversation below 1.21.6 and a dialog otherwise. Both check the
 * input against the dispatcher and store it with one leading slash on the action instance, then
 * mark the NPC as changed.
 */
package de.prinevex.npc.plugin.objects;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.CommandManager;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandException;
import org.bukkit.command.PluginCommand;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameter is the command text. A null or blank value means no command is set, so the click
 * does nothing and the icon shows the not-set text.
 */
public final class CommandActionOption extends AbstractPluginActionOption<String>
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Instances come only from the constructor reference handed to getOption in getCommandAction.
     */
    private CommandActionOption()
    {
    }

    static @NotNull NpcClickActionImpl.PluginActionOptions<String> getCommandAction()
    {
        // Passes the class and a constructor reference to getOption, which supplies the option
        // object used for this action.
        return getOption(CommandActionOption.class, CommandActionOption::new);
    }

    @Override
    String getName()
    {
        return "command";
    }

    @Override
    String getDefaultValue()
    {
        // With a null default, a fresh command action does nothing until a command is entered.
        return null;
    }

    @Override
    NpcClickAction getAction(String param)
    {
        return event ->
        {
            // Null or blank input makes the click a no-op, so an unset action stays silent.
            if (param == null || param.isBlank())
                return;

            // Variables are replaced first, then one leading slash is dropped. For example, "/give
            // {player} stone" clicked by a player named Alex becomes "give Alex stone" after the
            // replacements below.
            String modified = Value.replaceVariables(param, event);
            String commandToExecute = modified.startsWith("/") ? modified.substring(1) : modified;

            // Six spellings of the player-name placeholder are all replaced with the clicking
            // player's name.
            commandToExecute = commandToExecute
                    .replace("{player}", event.getPlayer().getName())
                    .replace("%player%", event.getPlayer().getName())
                    .replace("<player>", event.getPlayer().getName())
                    .replace("{player_name}", event.getPlayer().getName())
                    .replace("%player_name%", event.getPlayer().getName())
                    .replace("<player_name>", event.getPlayer().getName());

            String[] split = commandToExecute.split(" ");
            // A non-null result means the first word names a plugin-registered command, and that
            // decides which dispatch path is taken below.
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            // For a plugin command, the thrown RuntimeException jumps straight into the fallback
            // catch, so it is sent through Bukkit. Any other command runs through the Brigadier
            // dispatcher as the player with maximum permission. A syntax error or runtime failure
            // there also lands in the same fallback.
            try
            {
                // Plugin commands are dispatched through Bukkit in the fallback below
                if (command != null)
                    throw new RuntimeException();
                ((CommandDispatcher) CommandManager.DISPATCHER).execute(
                        commandToExecute,
                        WrappedServerPlayer.fromPlayer(event.getPlayer()).createCommandStack()
                                .withMaximumPermission()
                                .withSuppressedOutput()
                                .getHandle());

            }
            catch (CommandSyntaxException | RuntimeException e)
            {
                // Recorded before any change so that the finally block can restore the player's
                // operator status whatever happens.
                boolean isOp = event.getPlayer().isOp();
                PermissionAttachment attachment = null;

                try
                {
                    // A command that has a non-blank permission, used by a non-operator, is
                    // dispatched directly if the player holds that permission, or else under a
                    // temporary attachment that grants it. In every other case, including no
                    // permission, a blank one, or an operator player, the player is set as
                    // operator for the dispatch.
                    if (command != null && command.getPermission() != null && !command.getPermission().isBlank() && !isOp)
                    {
                        boolean hasPermission = event.getPlayer().hasPermission(command.getPermission());

                        if (!hasPermission)
                        {
                            // The attachment is created with a ten-tick lifetime and is also
                            // removed in the finally block.
                            attachment = event.getPlayer().addAttachment(NpcPlugin.plugin, command.getPermission(), true, 10);
                            Bukkit.dispatchCommand(event.getPlayer(), commandToExecute);
                        }
                        else
                        {
                            Bukkit.dispatchCommand(event.getPlayer(), commandToExecute);
                        }
                    }
                    else
                    {
                        event.getPlayer().setOp(true);
                        Bukkit.dispatchCommand(event.getPlayer(), commandToExecute);
                    }
                }
                catch (CommandException ex)
                {
                    // Dispatch failures are reported only to players with npc.admin. Other players
                    // see nothing.
                    if (event.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.known", true, ex.getMessage());
                }
                finally
                {
                    // Runs after every fallback outcome and puts operator status back to the
                    // recorded value. For a player who already was operator this changes nothing.
                    event.getPlayer().setOp(isOp);
                    if (attachment != null)
                        event.getPlayer().removeAttachment(attachment);
                }
            }
            catch (Exception e)
            {
                NpcPlugin.plugin.getLogger().warning(
                        "Error executing NPC command: " + modified + " for player " + event.getPlayer().getName() + " - " + e.getMessage());

                if (event.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.unknown", true);
            }
        };
    }

    @Override
    ItemBuilder getIcon(String param, Player player)
    {
        // The lore shows at most 20 characters. A 30-character command uses the "long" key with
        // its first 20 characters, a command of 23 or fewer characters uses "short" in full, and
        // an unset one uses "short" with the not-set text.
        return new ItemBuilder(Material.COMMAND_BLOCK_MINECART)
                .setLore(
                        param != null && !param.isEmpty() ? LocalizationManager.get(player,
                                "actions.command.value." + ((param.length() > 23) ? "long" : "short"),
                                (param.length() > 23) ?
                                        param.substring(0, 20) :
                                        param) :
                                LocalizationManager.get(player, "actions.command.value.short", LocalizationManager.get(player, "misc.not-set"))
                );
    }

    @Override
    String getClickAction(String param, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // Both editing branches first play a page-turn sound and close the inventory, then ask for
        // input.
        Player p = (Player) data.event().getWhoClicked();
        p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.2f);
        data.event().getWhoClicked().closeInventory();

        // Below 1.21.6, input is read from chat as a conversation; from 1.21.6 on, a dialog is
        // used. Both apply the same checks and store the same form.
        if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
        {
            new ConversationManager(NpcPlugin.plugin)
                    .withModality(false)
                    .withLocalEcho(false)
                    .withEscapeSequence("cancel")
                    .withTimeout(NpcApi.config.inputTime())
                    .addConversationAbandonedListener(abandonedEvent ->
                    {
                        // The action GUI is reopened through runTask on every abandonment, whether
                        // or not it was graceful.
                        Player player = (Player) abandonedEvent.getContext().getForWhom();

                        // A non-graceful end gets a message: the timeout text when the inactivity
                        // canceller ended it, and the cancelled text for any other canceller, such
                        // as typing the escape sequence.
                        if (!abandonedEvent.gracefulExit())
                        {
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                            ConversationContext context = abandonedEvent.getContext();
                            if (!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.command.input.cancelled", true);
                            else
                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.command.input.timeout", true);
                        }
                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl())));
                    })
                    .withFirstPrompt(new Prompt()
                    {

                        @Override
                        public boolean blocksForInput(@NotNull ConversationContext context)
                        {
                            // With no command set, the prompt simply waits. Otherwise a clickable
                            // message first suggests the current command without its slash, so the
                            // player can edit it instead of retyping it. Either way it returns
                            // true and waits for input.
                            if (param == null || param.isEmpty())
                                return true;

                            WrappedServerPlayer.fromPlayer((Player) context.getForWhom())
                                    .sendRawMessage(WrappedComponent.parseFromLegacy(
                                                    LocalizationManager.get((Player) context.getForWhom(), "actions.command.input.edit.text"))
                                            .setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                            .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND,
                                                    param.startsWith("/") ? param.substring(1) : param))
                                            .withHoverEvent(WrappedComponent.HoverEvent.create(WrappedComponent.create(
                                                    LocalizationManager.get((Player) context.getForWhom(), "actions.command.input.edit.hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));

                            return true;
                        }

                        @Override
                        public @NotNull String getPromptText(@NotNull ConversationContext context)
                        {
                            return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "actions.command.input.prompt") + "\n" +
                                    LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                        }

                        @Override
                        public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                        {
                            Player conversingPlayer = (Player) context.getForWhom();

                            // Returning this asks the same prompt again, keeping the conversation
                            // open after empty input.
                            if (input == null || input.trim().isEmpty())
                            {
                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                                LocalizedMessage.sendMessage(conversingPlayer, "actions.command.input.empty", true);
                                return this;
                            }

                            // The slash is stripped before parsing and added back once when
                            // storing. For example, "/say hi" and "say hi" both store "/say hi".
                            String processedInput = input.startsWith("/") ? input.substring(1) : input;

                            WrappedCommandSourceStack sourceStack = WrappedServerPlayer.fromPlayer((Player) context.getForWhom())
                                    .createCommandStack();

                            // Parsed with the player's own command stack, built without
                            // withMaximumPermission, unlike the stack used when the action runs.
                            ParseResults<?> results = ((CommandDispatcher) CommandManager.DISPATCHER).parse(processedInput, sourceStack.getHandle());

                            // Parse errors reject the input unless the config's avoidCommandCheck
                            // is on. Each exception message is sent to the player.
                            if (!results.getExceptions().isEmpty() && !NpcApi.config.avoidCommandCheck())
                            {
                                for (CommandSyntaxException exception : results.getExceptions().values())
                                    LocalizedMessage.sendMessage(conversingPlayer, "actions.command.error.syntax", true, exception.getMessage());

                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                                return this;
                            }

                            // Leftover unread text means the parser stopped before the end, for
                            // example because of extra arguments. That remaining text is shown to
                            // the player and the input is rejected.
                            if (results.getReader().canRead() && !NpcApi.config.avoidCommandCheck())
                            {
                                LocalizedMessage.sendMessage(conversingPlayer, "actions.command.error.arguments", true, results.getReader().getRemaining());
                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                                return this;
                            }

                            // The generic param field is written through Var.unsafeCast, and
                            // markChange flags the NPC as modified.
                            data.actionInstance().param = Var.unsafeCast("/" + processedInput);
                            data.npc().markChange();

                            conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                            LocalizedMessage.sendMessage(conversingPlayer, "actions.command.set", true, "/" + processedInput);

                            // Ending with END_OF_CONVERSATION counts as a graceful exit, so the
                            // abandoned listener sends no message and only reopens the GUI.
                            return Prompt.END_OF_CONVERSATION;
                        }

                    })
                    .buildConversation((Conversable) data.event().getWhoClicked())
                    .begin();
        }
        else
            DialogMenu.defaultDialog(p, param,
                    player -> player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl())),
                    (player, input) ->
                    {
                        // Applies the same checks as the conversation. Each rejection reopens the
                        // action GUI instead of asking again.
                        if (input == null || input.trim().isEmpty())
                        {
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                            LocalizedMessage.sendMessage(player, "actions.command.input.empty", true);
                            player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                            return;
                        }

                        String processedInput = input.startsWith("/") ? input.substring(1) : input;

                        WrappedCommandSourceStack sourceStack = WrappedServerPlayer.fromPlayer(player).createCommandStack();
                        ParseResults<?> results = ((CommandDispatcher) CommandManager.DISPATCHER).parse(processedInput, sourceStack.getHandle());

                        if (!results.getExceptions().isEmpty() && !NpcApi.config.avoidCommandCheck())
                        {
                            for (CommandSyntaxException exception : results.getExceptions().values())
                                LocalizedMessage.sendMessage(player, "actions.command.error.syntax", true, exception.getMessage());

                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                            player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                            return;
                        }

                        if (results.getReader().canRead() && !NpcApi.config.avoidCommandCheck())
                        {
                            LocalizedMessage.sendMessage(player, "actions.command.error.arguments", true, results.getReader().getRemaining());
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                            player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                            return;
                        }

                        data.actionInstance().param = Var.unsafeCast("/" + processedInput);
                        data.npc().markChange();

                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                        LocalizedMessage.sendMessage(player, "actions.command.set", true, "/" + processedInput);
                        player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
                    },
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.command.input.prompt"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.ok"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.back"),
                    LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.command.title"));
        // Returns the parameter as it was when clicked. New input arrives later through the
        // callbacks and is written to the action instance's param there.
        return param;
    }

    @Override
    @NotNull Class<String> getParamClass()
    {
        return String.class;
    }
}
