package de.prinevex.npc.plugin.objects;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.events.NpcPlayerEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedMinecraftServer;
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

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandException;
import org.bukkit.command.PluginCommand;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandActionOption extends AbstractPluginActionOption<CommandActionOption.CommandAction>
{
    /**
     * Serial version UID for serialization.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to enforce the Singleton pattern.
     */
    private CommandActionOption()
    {
    }

    /**
     * Gets the singleton instance of the command execution action option.
     *
     * @return The plugin action option for command execution.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<CommandAction> getCommandAction()
    {
        return getOption(CommandActionOption.class, CommandActionOption::new);
    }

    @Override
    String getName()
    {
        // Return the name used for this option's sub-action.
        return "command";
    }

    @Override
    Supplier<CommandAction> getDefaultValue()
    {
        // Default value is no command action.
        return () -> null;
    }

    @Override
    NpcClickAction getAction(CommandAction param)
    {
        // Return the action implementation as a lambda.
        return event -> {
            // If the command is not set, do nothing.
            if (param == null || (param.command == null || param.command.isBlank())) return;

            // Replace placeholders and remove leading slash.
            String s = Value.replaceVariables(param.command, event);
            s = (s.startsWith("/") ? s.substring(1) : s).replace("{player}", event.getPlayer().getName()).replace("%player%", event.getPlayer().getName()).replace("<player>", event.getPlayer().getName()).replace("{player_name}", event.getPlayer().getName()).replace("%player_name%", event.getPlayer().getName()).replace("<player_name>", event.getPlayer().getName());

            // Execute the command using the configured executor.
            if (param.commandExecutor != null) param.commandExecutor.commandExecutor.accept(event, s);
        };
    }

    @Override
    ItemBuilder getIcon(CommandAction param, Player player)
    {
        List<String> lore = new ArrayList<>();
        // Display the current command or a "not set" message.
        if (param == null || param.command == null || param.command.isEmpty())
            lore.add(LocalizationManager.get(player, "actions.command.value.short", LocalizationManager.get(player, "misc.not-set")));
        else lore.add(LocalizationManager.get(player, "actions.command.value." + (param.command.length() > 23 ? "long" : "short"), param.command.length() > 23 ? param.command.substring(0, 20) : param.command));

        lore.add(" ");

        // Display the available command executor options.
        lore.add(LocalizationManager.get(player, "actions.command.executor.title"));
        CommandExecutor executor = param == null || param.commandExecutor == null ? CommandExecutor.PLAYER : param.commandExecutor;

        for (CommandExecutor value : CommandExecutor.values())
        {
            String name = LocalizationManager.get(player, "actions.command.executor." + value.name().toLowerCase());
            if (executor == value) lore.add(ChatColor.GOLD + "> " + name);
            else lore.add(ChatColor.GRAY + " " + name);
        }

        return new ItemBuilder(Material.COMMAND_BLOCK_MINECART).setLore(lore);
    }

    @Override
    CommandAction getClickAction(CommandAction param, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        CommandAction action = param == null ? new CommandAction(null, CommandExecutor.PLAYER) : param;
        Player player = (Player) data.event().getWhoClicked();

        // Handle shift-clicks to cycle through command executors.
        if (data.event().getClick().isShiftClick())
        {
            CommandExecutor[] values = CommandExecutor.values();
            int i = action.commandExecutor.ordinal();
            CommandExecutor newExecutor = action.commandExecutor;
            boolean changed = false;
            float pitch = 1;

            if (data.event().getClick().isLeftClick())
            {
                newExecutor = values[(i + 1) % values.length];
                changed = true;
                pitch = 1.2f;
            }
            else if (data.event().getClick().isRightClick())
            {
                newExecutor = values[(i - 1 + values.length) % values.length];
                changed = true;
                pitch = 0.8f;
            }

            if (changed)
            {
                action.commandExecutor = newExecutor;
                Player p = (Player) data.event().getWhoClicked();
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1, pitch);

                // Update the item's lore to reflect the new executor selection.
                List<String> lore = new ArrayList<>();
                if (action.command == null || action.command.isEmpty()) lore.add(LocalizationManager.get(p, "actions.command.value.short", LocalizationManager.get(p, "misc.not-set")));
                else
                    lore.add(LocalizationManager.get(p, "actions.command.value." + (action.command.length() > 23 ? "long" : "short"), action.command.length() > 23 ? action.command.substring(0, 20) : action.command));

                lore.add(" ");
                lore.add(LocalizationManager.get(p, "actions.command.executor.title"));

                for (CommandExecutor value : CommandExecutor.values())
                {
                    String name = LocalizationManager.get(p, "actions.command.executor." + value.name().toLowerCase());
                    if (action.commandExecutor == value) lore.add(ChatColor.GOLD + "> " + name);
                    else lore.add(ChatColor.GRAY + " " + name);
                }

                ItemStack itemStack = data.event().getCurrentItem();
                if (itemStack != null)
                {
                    ItemMeta meta = itemStack.getItemMeta();
                    if (meta != null)
                    {
                        meta.setLore(lore);
                        itemStack.setItemMeta(meta);
                    }
                }

                // Save the change to the NPC.
                data.npc().markChange();
            }
            return action;
        }

        // For normal clicks, open the chat conversation or dialog to input a command.
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1, 1.2f);
        data.event().getWhoClicked().closeInventory();

        // Use a modern dialog if the version is supported.
        if (!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
        {
            commandDialog(player, action == null ? null : action.command, null, data);
            return action;
        }

        // Fallback to a chat-based conversation for older versions.
        new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel").withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(event -> {
            Player p = (Player) event.getContext().getForWhom();

            if (!event.gracefulExit())
            {
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                ConversationContext conversationContext = event.getContext();

                if (!(event.getCanceller() instanceof InactivityConversationCanceller)) LocalizedMessage.sendMessage((Player) conversationContext.getForWhom(), "actions.command.input.cancelled", true);
                else LocalizedMessage.sendMessage((Player) conversationContext.getForWhom(), "actions.command.input.timeout", true);
            }

            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl())));
        }).withFirstPrompt(new Prompt()
        {
            @Override
            public boolean blocksForInput(@NotNull ConversationContext conversationContext)
            {
                if (action == null || action.command == null || action.command.isEmpty()) return true;

                WrappedServerPlayer.fromPlayer((Player) conversationContext.getForWhom()).sendRawMessage(
                        WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) conversationContext.getForWhom(), "actions.command.input.edit.text")).setFormats(ChatFormat.ITALIC, ChatFormat.GREEN).withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, action.command.startsWith("/") ? action.command.substring(1) : action.command)).withHoverEvent(WrappedComponent.HoverEvent.create(
                                WrappedComponent.create(LocalizationManager.get((Player) conversationContext.getForWhom(), "actions.command.input.edit.hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));

                return true;
            }

            @Override
            public @NotNull String getPromptText(@NotNull ConversationContext conversationContext)
            {
                return Prefix.PREFIX + LocalizationManager.get((Player) conversationContext.getForWhom(), "actions.command.input.prompt") + "\n" + LocalizationManager.get((Player) conversationContext.getForWhom(), "misc.type.cancel");
            }

            @Override
            public Prompt acceptInput(@NotNull ConversationContext conversationContext, @Nullable String s)
            {
                Player player = (Player) conversationContext.getForWhom();

                // Check for empty input.
                if (s == null || s.trim().isEmpty())
                {
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                    LocalizedMessage.sendMessage(player, "actions.command.input.empty", true);
                    return this;
                }

                // Remove leading slash for parsing.
                String processed = s;
                if (s.startsWith("/")) processed = s.substring(1);

                // Parse the command to check for syntax errors.
                WrappedCommandSourceStack source = WrappedServerPlayer.fromPlayer((Player) conversationContext.getForWhom()).createCommandStack();
                ParseResults<?> parseResults = ((CommandDispatcher) CommandManager.DISPATCHER).parse(processed, source.getHandle());

                // If the parse is unsuccessful, show the error and repeat the prompt.
                if (!parseResults.getExceptions().isEmpty())
                {
                    for (CommandSyntaxException e : parseResults.getExceptions().values())
                        LocalizedMessage.sendMessage(player, "actions.command.error.syntax", true, e.getMessage());

                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                    return this;
                }

                // If there are unparsed arguments, warn the player.
                if (parseResults.getReader().canRead() && !NpcApi.config.avoidCommandCheck())
                {
                    LocalizedMessage.sendMessage(player, "actions.command.error.arguments", true, parseResults.getReader().getRemaining());
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                    return this;
                }

                // Save the valid command and end the conversation.
                action.command = s.startsWith("/") ? s : ("/" + s);
                data.actionInstance().param = (Serializable) Var.unsafeCast(action);
                data.npc().markChange();

                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                LocalizedMessage.sendMessage(player, "actions.command.set", true, "/" + processed);
                return END_OF_CONVERSATION;
            }
        }).buildConversation((Conversable) data.event().getWhoClicked()).begin();
        return action;
    }

    @Override
    @NotNull
    Class<CommandAction> getParamClass()
    {
        return CommandAction.class;
    }

    /**
     * Displays a dialog for the player to input a command.
     *
     * @param player         The player to show the dialog to.
     * @param current        The current command string for pre-filling the input.
     * @param error          An optional error message to display.
     * @param data           The plugin action data context.
     */
    private void commandDialog(@NotNull Player player, @Nullable String current, @Nullable String error, @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        DialogMenu.defaultErrorDialog(player, current, error, viewer -> viewer.openInventory(NpcActionGUI.getActionInventory(data.npc(), viewer, data.withTeleport(), data.page(), data.impl())), (submitter, s) -> {
            // Handle input validation.
            if (s == null || s.trim().isEmpty())
            {
                submitter.playSound(submitter.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                commandDialog(submitter, current, LocalizationManager.get(submitter, "actions.command.input.empty"), data);
                return;
            }

            // Remove leading slash for parsing.
            String param = s.startsWith("/") ? s.substring(1) : s;

            // Parse the command to check for syntax errors.
            WrappedCommandSourceStack source = WrappedServerPlayer.fromPlayer(submitter).createCommandStack();
            ParseResults<?> parseResults = ((CommandDispatcher) CommandManager.DISPATCHER).parse(param.replace("{player}", submitter.getName()).replace("%player%", submitter.getName()).replace("<player>", submitter.getName()).replace("{player_name}", submitter.getName()).replace("%player_name%", submitter.getName()).replace("<player_name>", submitter.getName()), source.getHandle());

            // If there are errors, show them and repeat the prompt.
            if (!parseResults.getExceptions().isEmpty() && !NpcApi.config.avoidCommandCheck())
            {
                List<String> errors = new ArrayList<>();
                for (CommandSyntaxException e : parseResults.getExceptions().values())
                    errors.add(LocalizationManager.get(submitter, "actions.command.error.syntax", e.getMessage()));
                submitter.playSound(submitter.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                commandDialog(submitter, s, String.join("\n", errors), data);
                return;
            }

            // If there are unparsed arguments, warn the player.
            if (parseResults.getReader().canRead() && !NpcApi.config.avoidCommandCheck())
            {
                submitter.playSound(submitter.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                commandDialog(submitter, s, LocalizationManager.get(submitter, "actions.command.error.arguments", parseResults.getReader().getRemaining()), data);
                return;
            }

            // Save the valid command.
            if (data.actionInstance().param instanceof CommandAction commandAction)
            {
                commandAction.command = "/" + param;
                data.actionInstance().param = (Serializable) Var.unsafeCast(commandAction);
            }

            data.npc().markChange();
            submitter.playSound(submitter.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
            LocalizedMessage.sendMessage(submitter, "actions.command.set", true, "/" + param);

            submitter.openInventory(NpcActionGUI.getActionInventory(data.npc(), submitter, data.withTeleport(), data.page(), data.impl()));
        }, LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.command.input.prompt"), LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.ok"), LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.back"), LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.command.title"));
    }

    /**
     * Enum for the different ways a command can be executed.
     */
    public enum CommandExecutor implements Serializable
    {
        /**
         * Executes the command as the player clicking.
         */
        PLAYER((npcClickActionEvent, commandToExecute) -> {
            // Execute the command as the player.
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // A plugin command cannot be run through the dispatcher, so throw an exception to fall back.
                if (command != null) throw new RuntimeException();
                ((CommandDispatcher) CommandManager.DISPATCHER).execute(commandToExecute, WrappedServerPlayer.fromPlayer(npcClickActionEvent.getPlayer()).createCommandStack().withMaximumPermission().withSuppressedOutput().getHandle());
            }
            catch (CommandSyntaxException | RuntimeException e)
            {
                // If the dispatcher fails, try to dispatch the command through Bukkit.
                boolean isOp = npcClickActionEvent.getPlayer().isOp();
                PermissionAttachment permissionAttachment = null;
                try
                {
                    // Grant the player temporary OP or the specific permission to run the command.
                    if (command == null || command.getPermission() == null || command.getPermission().isBlank() || isOp)
                    {
                        npcClickActionEvent.getPlayer().setOp(true);
                        Bukkit.dispatchCommand(npcClickActionEvent.getPlayer(), commandToExecute);
                    }
                    else
                    {
                        boolean hasPermission = npcClickActionEvent.getPlayer().hasPermission(command.getPermission());
                        if (!hasPermission)
                        {
                            permissionAttachment = npcClickActionEvent.getPlayer().addAttachment(NpcPlugin.plugin, command.getPermission(), true, 10);
                            Bukkit.dispatchCommand(npcClickActionEvent.getPlayer(), commandToExecute);
                            npcClickActionEvent.getPlayer().removeAttachment(permissionAttachment);
                            permissionAttachment = null;
                        }
                        else Bukkit.dispatchCommand(npcClickActionEvent.getPlayer(), commandToExecute);
                    }
                }
                catch (CommandException exception)
                {
                    if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.known", true, exception.getMessage()); // If it fails again, show an error.
                }
                finally
                {
                    // Always revoke the temporary OP status and remove permission attachments.
                    npcClickActionEvent.getPlayer().setOp(isOp);
                    if (permissionAttachment != null) npcClickActionEvent.getPlayer().removeAttachment(permissionAttachment);
                }
            }
            catch (Exception e)
            {
                // Catch unexpected errors during command parsing or execution.
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + npcClickActionEvent.getPlayer().getName() + " - " + e.getMessage());
                if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.unknown", true);
            }
        }),

        /**
         * Executes the command as the NPC itself.
         */
        NPC((npcClickActionEvent, commandToExecute) -> {
            // Execute the command as the NPC player.
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // A plugin command cannot be run through the dispatcher, so throw an exception to fall back.
                if (command != null) throw new RuntimeException();
                ((CommandDispatcher) CommandManager.DISPATCHER).execute(commandToExecute, npcClickActionEvent.getNpc().getServerPlayer().createCommandStack().withMaximumPermission().withSuppressedOutput().getHandle());
            }
            catch (CommandSyntaxException | RuntimeException e)
            {
                try
                {
                    // If the dispatcher fails, try to dispatch the command as the NPC with OP.
                    npcClickActionEvent.getNpc().getServerPlayer().getBukkitPlayer().setOp(true);
                    Bukkit.dispatchCommand(npcClickActionEvent.getNpc().getServerPlayer().getBukkitPlayer(), commandToExecute);
                }
                catch (CommandException exception)
                {
                    if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.known", true, exception.getMessage());
                }
            }
            catch (Exception e)
            {
                // Catch unexpected errors during command parsing or execution.
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + npcClickActionEvent.getPlayer().getName() + " - " + e.getMessage());
                if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.unknown", true);
            }
        }),

        /**
         * Executes the command as the server console.
         */
        CONSOLE((npcClickActionEvent, commandToExecute) -> {
            // Execute the command as the server console.
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // A plugin command cannot be run through the dispatcher, so throw an exception to fall back.
                if (command != null) throw new RuntimeException();
                ((CommandDispatcher) CommandManager.DISPATCHER).execute(commandToExecute, WrappedMinecraftServer.INSTANCE.createCommandSourceStack().withMaximumPermission().withSuppressedOutput().getHandle());
            }
            catch (CommandSyntaxException | RuntimeException e)
            {
                // If the dispatcher fails, try to dispatch the command from the server console.
                try
                {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandToExecute);
                }
                catch (CommandException exception)
                {
                    if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.known", true, exception.getMessage());
                }
            }
            catch (Exception e)
            {
                // Catch unexpected errors during command parsing or execution.
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + npcClickActionEvent.getPlayer().getName() + " - " + e.getMessage());
                if (npcClickActionEvent.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(npcClickActionEvent.getPlayer(), "actions.command.error.unknown", true);
            }
        });

        /**
         * Serial version UID for serialization.
         */
        @Serial
        private static final long serialVersionUID = 1L;
        private final BiConsumer<NpcPlayerEvent, String> commandExecutor;

        CommandExecutor(BiConsumer<NpcPlayerEvent, String> commandExecutor)
        {
            this.commandExecutor = commandExecutor;
        }
    }

    /**
     * A data class to hold the command and its executor type.
     */
    @JsonAdapter(CommandAction.Adapter.class)
    public static class CommandAction implements Serializable
    {
        /**
         * Serial version UID for serialization.
         */
        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * The command string to execute.
         */
        private String command;

        /**
         * The executor type for the command.
         */
        private CommandExecutor commandExecutor;

        /**
         * Private constructor to enforce creation via factory or internal methods.
         *
         * @param command         The command string.
         * @param commandExecutor The executor type.
         */
        private CommandAction(String command, CommandExecutor commandExecutor)
        {
            this.command = command;
            this.commandExecutor = commandExecutor == null ? CommandExecutor.PLAYER : commandExecutor;
        }

        /**
         * Custom Gson adapter for serializing and deserializing CommandAction objects.
         * It also reads a command that is stored as a plain string.
         */
        public static class Adapter extends TypeAdapter<CommandAction>
        {
            @Override
            public void write(JsonWriter jsonWriter, CommandAction commandAction) throws IOException
            {
                if (commandAction == null)
                {
                    jsonWriter.nullValue();
                    return;
                }
                jsonWriter.beginObject();
                jsonWriter.name("value").value(commandAction.command);
                jsonWriter.name("executor").value(commandAction.commandExecutor.name());
                jsonWriter.endObject();
            }

            @Override
            public CommandAction read(JsonReader jsonReader) throws IOException
            {
                if (jsonReader.peek() == JsonToken.NULL)
                {
                    jsonReader.nextNull();
                    return null;
                }

                // Handle the format where the command is a plain string.
                if (jsonReader.peek() == JsonToken.STRING) return new CommandAction(jsonReader.nextString(), CommandExecutor.PLAYER);

                String command = null;
                CommandExecutor executor = CommandExecutor.PLAYER;
                jsonReader.beginObject();

                // Read the object format with "value" and "executor" fields.
                while (jsonReader.hasNext())
                {
                    String name = jsonReader.nextName();
                    if ("value".equals(name) || "command".equals(name)) command = jsonReader.nextString();
                    else if ("executor".equals(name)) executor = CommandExecutor.valueOf(jsonReader.nextString());
                    else jsonReader.skipValue();
                }
                jsonReader.endObject();
                return new CommandAction(command, executor);
            }
        }
    }
}
