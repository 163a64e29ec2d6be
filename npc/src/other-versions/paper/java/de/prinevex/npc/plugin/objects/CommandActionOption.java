/*
 * Defines the "command" click action for NPCs. Its parameter is a CommandAction holding a command
 * string and an executor. The option draws that parameter as an inventory icon and lets it be
 * edited from the action GUI. Shift clicks cycle the executor in place, while a plain click closes
 * the inventory and starts a chat conversation. That conversation checks the typed command against
 * the server's Brigadier dispatcher before storing it with a leading slash. When a player triggers
 * the NPC, getAction fills in variables and player-name placeholders, strips the slash and hands
 * the string to the executor's BiConsumer. Each executor tries the vanilla dispatcher first and
 * falls back to a scheduled Bukkit dispatch. CommandAction is read and written as JSON through its
 * own Gson adapter.
 */
package de.prinevex.npc.plugin.objects;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.events.NpcPlayerEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.utils.Var;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandException;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for handling the command action option in an NPC plugin.
 * <p>
 * It extends AbstractPluginActionOption and provides methods for getting the icon, handling the click action
 * that edits the command or its executor, building the action that runs the command, and getting the parameter class.
 */
public final class CommandActionOption extends AbstractPluginActionOption<CommandActionOption.CommandAction>
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept private so that the constructor reference passed in getCommandAction is the only way an
     * instance is created here.
     */
    private CommandActionOption()
    {
    }

    /**
     * Gets the command action option for the NPC.
     *
     * @return The command action option for the NPC.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<CommandAction> getCommandAction()
    {
        // Hands the class and a constructor reference to getOption, which builds the option
        // descriptor returned to callers.
        return getOption(CommandActionOption.class, CommandActionOption::new);
    }


    @Override
    String getName()
    {
        return "command";
    }


    @Override
    Supplier<CommandAction> getDefaultValue()
    {
        // A null parameter means "no command yet": getAction then does nothing, getIcon shows the
        // not-set text, and getClickAction replaces it with a fresh PLAYER action.
        return () -> null;
    }


    @Override
    NpcClickAction getAction(CommandAction commandAction)
    {
        return event -> {
            // A null action, a null command or a whitespace-only command makes the click do
            // nothing, so no empty string ever reaches an executor.
            if (commandAction == null || commandAction.command == null || commandAction.command.isBlank())
                return;

            // Variables are filled in before one leading slash is stripped, so a stored "/say hi
            // {player}" clicked by Steve becomes "say hi Steve".
            String modified = Value.replaceVariables(commandAction.command, event);
            String commandToExecute = modified.startsWith("/") ? modified.substring(1) : modified;

            // Six placeholder spellings are each replaced with the clicking player's name. This
            // runs after Value.replaceVariables, so any of these spellings still left in the text
            // are covered too.
            commandToExecute = commandToExecute.replace("{player}", event.getPlayer().getName())
                    .replace("%player%", event.getPlayer().getName())
                    .replace("<player>", event.getPlayer().getName())
                    .replace("{player_name}", event.getPlayer().getName())
                    .replace("%player_name%", event.getPlayer().getName())
                    .replace("<player_name>", event.getPlayer().getName());

            // Runs the executor's BiConsumer with the event and the finished command string; a
            // null executor skips execution entirely.
            if (commandAction.commandExecutor != null)
                commandAction.commandExecutor.commandExecutor.accept(event, commandToExecute);
        };
    }

    @Override
    ItemBuilder getIcon(CommandAction commandAction, Player player)
    {
        List<Component> lore = new ArrayList<>();
        // Commands longer than 23 characters use the "long" lore key with only their first 20
        // characters. A 30-character command shows 20 characters, while a 23-character one is
        // shown whole under "short".
        if (commandAction == null || commandAction.command == null || commandAction.command.isEmpty())
        {
            lore.addAll(LocalizationManager.getAsList(player, "actions.command.value.short", LocalizationManager.get(player, "misc.not-set")));
        }
        else
        {
            lore.addAll(LocalizationManager.getAsList(player, "actions.command.value." + (commandAction.command.length() > 23 ? "long" : "short"),
                    (commandAction.command.length() > 23 ? commandAction.command.substring(0, 20) : commandAction.command)));
        }
        lore.add(Component.empty());

        lore.addAll(LocalizationManager.getAsList(player, "actions.command.executor.title"));

        // With no action or no executor, PLAYER is highlighted, which matches the constructor's
        // default.
        CommandExecutor currentExecutor = (commandAction != null && commandAction.commandExecutor != null) ? commandAction.commandExecutor : CommandExecutor.PLAYER;
        // One lore line per constant in declaration order: the current one is gold with "> ", the
        // others are gray with a leading space.
        for (CommandExecutor executor : CommandExecutor.values())
        {
            var execName = LocalizationManager.get(player, "actions.command.executor." + executor.name().toLowerCase());
            if (currentExecutor == executor)
                lore.add(Component.text("> ").append(execName).color(NamedTextColor.GOLD));
            else
                lore.add(Component.text(" ").append(execName).color(NamedTextColor.GRAY));
        }
        return new ItemBuilder(Material.COMMAND_BLOCK_MINECART).setLore(lore);
    }

    @Override
    CommandAction getClickAction(CommandAction commandAction, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // A null parameter is replaced by a new action with no command and the PLAYER executor;
        // this object is what the method returns and what the conversation later edits.
        CommandAction currentCommand = commandAction == null ? new CommandAction(null, CommandExecutor.PLAYER) : commandAction;
        Player player = (Player) data.event().getWhoClicked();

        // Shift clicks change only the executor and never open the conversation.
        if (data.event().getClick().isShiftClick())
        {
            CommandExecutor[] values = CommandExecutor.values();
            int currentIndex = currentCommand.commandExecutor.ordinal();
            CommandExecutor newExecutor = currentCommand.commandExecutor;
            boolean changed = false;
            float pitch = 1.0f;

            if (data.event().getClick().isLeftClick())
            {
                // Left click steps forward with wrap-around: PLAYER, then NPC, then CONSOLE, then
                // PLAYER again, played at a higher pitch.
                newExecutor = values[(currentIndex + 1) % values.length];
                changed = true;
                pitch = 1.2f;
            } else if (data.event().getClick().isRightClick())
            {
                // Right click steps backward. Adding values.length keeps the index non-negative:
                // PLAYER at 0 gives (0 - 1 + 3) % 3 = 2, which is CONSOLE.
                newExecutor = values[(currentIndex - 1 + values.length) % values.length];
                changed = true;
                pitch = 0.8f;
            }

            // Shift clicks that are neither left nor right leave the executor unchanged and only
            // return the current action.
            if (changed)
            {
                currentCommand.commandExecutor = newExecutor;
                Player whoClicked = (Player) data.event().getWhoClicked();
                whoClicked.playSound(whoClicked.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, pitch);

                // Rebuilds the lore of the clicked item directly, following the same rules as
                // getIcon, so the open inventory shows the new executor without being reopened.
                List<Component> modifiedLore = new ArrayList<>();
                if (currentCommand.command == null || currentCommand.command.isEmpty())
                {
                    modifiedLore.addAll(LocalizationManager.getAsList(whoClicked, "actions.command.value.short", LocalizationManager.get(whoClicked, "misc.not-set")));
                } else
                {
                    modifiedLore.addAll(LocalizationManager.getAsList(whoClicked, "actions.command.value." + (currentCommand.command.length() > 23 ? "long" : "short"),
                            currentCommand.command.length() > 23 ? currentCommand.command.substring(0, 20) : currentCommand.command));
                }
                modifiedLore.add(Component.empty());
                // Here the executor title is added as a single component, whereas getIcon adds it
                // as a list.
                modifiedLore.add(LocalizationManager.get(whoClicked, "actions.command.executor.title"));
                for (CommandExecutor executor : CommandExecutor.values())
                {
                    var execName = LocalizationManager.get(whoClicked, "actions.command.executor." + executor.name().toLowerCase());
                    if (currentCommand.commandExecutor == executor)
                        modifiedLore.add(Component.text("> ").append(execName).color(NamedTextColor.GOLD));
                    else
                        modifiedLore.add(Component.text(" ").append(execName).color(NamedTextColor.GRAY));
                }

                ItemStack current = data.event().getCurrentItem();
                if (current != null)
                {
                    ItemMeta meta = current.getItemMeta();
                    if (meta != null)
                    {
                        meta.lore(modifiedLore);
                        current.setItemMeta(meta);
                    }
                }
                // Flags the NPC as modified after the executor has been mutated in place.
                data.npc().markChange();
            }
            return currentCommand;
        }

        // A plain click closes the inventory so the player can type the command in chat.
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f);
        data.event().getWhoClicked().closeInventory();

        // The conversation ends when the player types "cancel" or after the configured input time.
        // The abandon listener plays a sound and sends a timeout or cancel message only for exits
        // that were not graceful.
        ConversationManager conversation = new ConversationManager(NpcPlugin.plugin).withEscapeSequence("cancel").withTimeout(NpcApi.config.inputTime())
                .addConversationAbandonedListener(event ->
                {
                    Player p = event.player();
                    if (!event.gracefulExit())
                    {
                        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        if ("timeout".equals(event.reason()))
                            LocalizedMessage.sendMessage(p, "actions.command.input.timeout", true, NpcApi.config.inputTime());
                        else
                            LocalizedMessage.sendMessage(p, "actions.command.input.cancelled", true);
                    }
                    // In every case the action GUI is reopened on the player's scheduler thread,
                    // with the same NPC, teleport flag, page and implementation.
                    SchedulerProvider.get().runSyncForEntity(p,
                            () -> p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl())));
                });

        ConversationManager.Prompt commandPrompt = new ConversationManager.Prompt()
        {
            @Override
            public Component getPromptText(Player p)
            {
                Component c = Prefix.PREFIX.append(LocalizationManager.get(p, "actions.command.input.prompt")
                        .appendNewline()
                        .append(LocalizationManager.get(p, "misc.type.cancel")));

                // When a command is already stored, a clickable green line is added that puts the
                // current command, without its leading slash, into the player's chat box for
                // editing.
                if (currentCommand != null && currentCommand.command != null && !currentCommand.command.isEmpty())
                {
                    c = c.appendNewline().append(LocalizationManager.get(p, "actions.command.input.edit.text").color(NamedTextColor.GREEN).decorate(TextDecoration.ITALIC)
                            .clickEvent(ClickEvent.suggestCommand(currentCommand.command.startsWith("/") ? currentCommand.command.substring(1) : currentCommand.command))
                            .hoverEvent(HoverEvent.showText(LocalizationManager.get(p, "actions.command.input.edit.hover").color(NamedTextColor.GRAY).decorate(TextDecoration.ITALIC))));
                }
                return c;
            }

            @Override
            public ConversationManager.Prompt onInput(Player p, String input)
            {
                // Empty or whitespace-only input is rejected, and returning this prompts again.
                if (input == null || input.trim().isEmpty())
                {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    LocalizedMessage.sendMessage(p, "actions.command.input.empty", true);
                    return this;
                }

                // Strips one leading slash so that both "/time set day" and "time set day" parse
                // the same way.
                String processedInput = input.startsWith("/") ? input.substring(1) : input;

                // Parses with a command source built from the player's own handle, so the check
                // uses the player's context; the command is only parsed, not run.
                CommandSourceStack commandSourceStack = ((CraftPlayer) p).getHandle().createCommandSourceStack();
                ParseResults<?> results = CommandManager.DISPATCHER.parse(processedInput, commandSourceStack);

                // Each exception collected by the parse is reported to the player, and the prompt
                // repeats.
                if (!results.getExceptions().isEmpty())
                {
                    for (var e : results.getExceptions().values())
                        LocalizedMessage.sendMessage(p, "actions.command.error.syntax", true, e.getMessage());
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    return this;
                }

                // Text left unread after parsing means the dispatcher did not take all of the
                // input. That is rejected unless the config's avoidCommandCheck is on, and the
                // leftover text is shown to the player.
                if (results.getReader().canRead() && !NpcApi.config.avoidCommandCheck())
                {
                    LocalizedMessage.sendMessage(p, "actions.command.error.arguments", true, results.getReader().getRemaining());
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    return this;
                }

                // The command is stored with a leading slash, which getAction strips again at run
                // time.
                currentCommand.command = "/" + processedInput;
                // Writes the edited action back as the action instance's parameter; Var.unsafeCast
                // adapts it to the parameter field's type.
                data.actionInstance().param = Var.unsafeCast(currentCommand);
                data.npc().markChange();
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                LocalizedMessage.sendMessage(p, "actions.command.set", true, "/" + processedInput);
                // Returning null instead of a prompt asks for no further input after a valid
                // command.
                return null;
            }
        };

        // The conversation continues after this method returns, so the action returned here is
        // edited later by onInput.
        conversation.startConversation(player, commandPrompt);
        return currentCommand;
    }

    @Override
    @NotNull
    Class<CommandAction> getParamClass()
    {
        return CommandAction.class;
    }

    /**
     * Enum representing different types of command executors.
     * <p>
     * This enum is used to define the context in which a command should be executed.
     * Each constant in this enum represents a different type of executor and contains a corresponding BiConsumer
     * that is responsible for executing the command.
     */
    public enum CommandExecutor implements Serializable
    {
        /**
         * Represents an executor that is a player.
         * The executor's action runs the command as the player.
         */
        PLAYER((event, commandToExecute) ->
        {
            // The first space-separated word is the command label, used to find a command
            // registered through Bukkit.
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // Plugin commands are dispatched through Bukkit instead
                if (command != null)
                    throw new RuntimeException();

                // Runs through the vanilla dispatcher as the clicking player, with output
                // suppressed and the permission level raised to 4. The forced exception above, a
                // syntax error or any runtime error moves execution to the Bukkit fallback.
                CommandManager.DISPATCHER.execute(commandToExecute, ((CraftPlayer) event.getPlayer()).getHandle().createCommandSourceStack()
                        .withSuppressedOutput().withMaximumPermission(4));
            } catch (CommandSyntaxException | RuntimeException e)
            {
                // The fallback has three cases, all dispatched later on the player's scheduler
                // thread and wrapped in runReporting.
                boolean isOp = event.getPlayer().isOp();
                try
                {
                    // A Bukkit command with a non-blank permission, run by a non-op, is checked
                    // against that permission. A player who lacks it gets it temporarily through
                    // dispatchWithPermission; a player who has it gets a normal dispatch.
                    if (command != null && command.getPermission() != null && !command.getPermission().isBlank() && !isOp)
                    {
                        boolean hasPermission = event.getPlayer().hasPermission(command.getPermission());
                        if (!hasPermission)
                        {
                            String permission = command.getPermission();
                            SchedulerProvider.get().runSyncForEntity(event.getPlayer(),
                                    () -> runReporting(event.getPlayer(), () -> dispatchWithPermission(event.getPlayer(), permission, commandToExecute)));
                        } else
                        {
                            SchedulerProvider.get().runSyncForEntity(event.getPlayer(), () -> runReporting(event.getPlayer(), () -> Bukkit.dispatchCommand(event.getPlayer(), commandToExecute)));
                        }
                    } else
                    {
                        // Unknown commands, commands without a permission and op players all go
                        // through dispatchAsOp.
                        SchedulerProvider.get().runSyncForEntity(event.getPlayer(), () -> runReporting(event.getPlayer(), () -> dispatchAsOp(event.getPlayer(), commandToExecute)));
                    }
                } catch (CommandException ex)
                {
                    // Only CommandException raised while scheduling is caught here; errors thrown
                    // inside the scheduled task are handled by runReporting.
                    if (event.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.known", true, ex.getMessage());
                }
            } catch (Exception e)
            {
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + event.getPlayer().getName()
                        + " - " + e.getMessage());
                if (event.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.unknown", true);
            }
        }),

        /**
         * Represents an executor that is an NPC.
         * The executor's action runs the command as the NPC.
         */
        NPC((event, commandToExecute) ->
        {
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // Plugin commands are dispatched through Bukkit instead
                if (command != null)
                    throw new RuntimeException();

                // Runs the vanilla command as the NPC's server player, with suppressed output and
                // permission level 4.
                CommandManager.DISPATCHER.execute(commandToExecute, ((ServerPlayer) event.getNpc().getServerPlayer()).createCommandSourceStack()
                        .withSuppressedOutput().withMaximumPermission(4));
            } catch (CommandSyntaxException | RuntimeException e)
            {
                try
                {
                    // The fallback runs as op on the NPC's Bukkit entity and is scheduled for that
                    // entity, while errors are reported to the triggering player.
                    SchedulerProvider.get().runSyncForEntity(((ServerPlayer) event.getNpc().getServerPlayer()).getBukkitEntity(),
                            () -> runReporting(event.getPlayer(), () -> dispatchAsOp(((ServerPlayer) event.getNpc().getServerPlayer()).getBukkitEntity(), commandToExecute)));
                } catch (CommandException ex)
                {
                    if (event.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.known", true, ex.getMessage());
                }
            } catch (Exception e)
            {
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + event.getPlayer().getName()
                        + " - " + e.getMessage());
                if (event.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.unknown", true);
            }
        }),

        /**
         * Represents an executor that is a console.
         * The executor's action runs the command as a console.
         */
        CONSOLE((event, commandToExecute) ->
        {
            String[] split = commandToExecute.split(" ");
            PluginCommand command = Bukkit.getPluginCommand(split[0]);

            try
            {
                // Plugin commands are dispatched through Bukkit instead
                if (command != null)
                    throw new RuntimeException();

                // Runs the vanilla command with the server's own command source, which is the
                // console context.
                CommandManager.DISPATCHER.execute(commandToExecute, ((CraftServer) Bukkit.getServer()).getServer().createCommandSourceStack()
                        .withSuppressedOutput().withMaximumPermission(4));
            } catch (CommandSyntaxException | RuntimeException e)
            {
                try
                {
                    // The fallback dispatches as the console sender through the scheduler's global
                    // sync task rather than an entity-bound one.
                    SchedulerProvider.get().runSync(() -> runReporting(event.getPlayer(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandToExecute)));
                } catch (CommandException ex)
                {
                    if (event.getPlayer().hasPermission("npc.admin"))
                        LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.known", true, ex.getMessage());
                }
            } catch (Exception e)
            {
                NpcPlugin.plugin.getLogger().warning("Error executing NPC command: " + commandToExecute + " for player " + event.getPlayer().getName()
                        + " - " + e.getMessage());
                if (event.getPlayer().hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(event.getPlayer(), "actions.command.error.unknown", true);
            }
        });

        private static final long serialVersionUID = 1L;

        /**
         * The action invoked by getAction with the trigger event and the fully substituted command
         * string.
         */
        private final BiConsumer<NpcPlayerEvent, String> commandExecutor;

        CommandExecutor(BiConsumer<NpcPlayerEvent, String> commandExecutor)
        {
            this.commandExecutor = commandExecutor;
        }

        /**
         * Grants op only for the one dispatch. The finally block restores the earlier op state
         * even when the dispatch throws, so an op player stays op.
         */
        private static void dispatchAsOp(Player player, String commandToExecute)
        {
            boolean wasOp = player.isOp();
            try
            {
                player.setOp(true);
                Bukkit.dispatchCommand(player, commandToExecute);
            } finally
            {
                player.setOp(wasOp);
            }
        }

        private static void dispatchWithPermission(Player player, String permission, String commandToExecute)
        {
            // Attaches the single permission set to true with a 10-tick expiry, as a fallback if
            // removal below does not happen.
            PermissionAttachment attachment = player.addAttachment(NpcPlugin.plugin, permission, true, 10);
            try
            {
                Bukkit.dispatchCommand(player, commandToExecute);
            } finally
            {
                // The attachment is removed right after the dispatch; the null check covers an
                // attachment that could not be created.
                if (attachment != null)
                    player.removeAttachment(attachment);
            }
        }

        /**
         * Runs a dispatch and shows any CommandException to players with npc.admin, hiding it from
         * everyone else; other exceptions propagate.
         */
        private static void runReporting(Player player, Runnable dispatch)
        {
            try
            {
                dispatch.run();
            } catch (CommandException ex)
            {
                if (player.hasPermission("npc.admin"))
                    LocalizedMessage.sendMessage(player, "actions.command.error.known", true, ex.getMessage());
            }
        }
    }

    /**
     * Represents a command action for an NPC.
     */
    @JsonAdapter(CommandAction.Adapter.class)
    public static class CommandAction implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the command text, which the conversation stores with a leading slash; null means
         * no command has been set.
         */
        private String command;
        private CommandExecutor commandExecutor;

        private CommandAction(String command, CommandExecutor commandExecutor)
        {
            this.command = command;
            // A null executor falls back to PLAYER, so the executor is never null and the adapter
            // can call name() on it.
            this.commandExecutor = commandExecutor != null ? commandExecutor : CommandExecutor.PLAYER;
        }

        public static class Adapter extends TypeAdapter<CommandAction>
        {
            @Override
            public void write(JsonWriter out, CommandAction value) throws IOException
            {
                // A null action is written as JSON null and read back as null.
                if (value == null)
                {
                    out.nullValue();
                    return;
                }
                // Written as an object of the form {"value": "/cmd", "executor": "PLAYER"}; a null
                // command becomes a JSON null value.
                out.beginObject();
                out.name("value").value(value.command);
                out.name("executor").value(value.commandExecutor.name());
                out.endObject();
            }

            @Override
            public CommandAction read(JsonReader in) throws IOException
            {
                if (in.peek() == JsonToken.NULL)
                {
                    in.nextNull();
                    return null;
                }

                // A bare JSON string is also accepted and read as that command with the PLAYER
                // executor.
                if (in.peek() == JsonToken.STRING)
                    return new CommandAction(in.nextString(), CommandExecutor.PLAYER);

                String command = null;
                CommandExecutor commandExecutor = CommandExecutor.PLAYER;
                in.beginObject();
                while (in.hasNext())
                {
                    String name = in.nextName();
                    // Both "value" and "command" supply the command, and whichever comes last
                    // wins. Unknown keys are skipped, and an executor name must exactly match a
                    // constant or valueOf throws.
                    if ("value".equals(name) || "command".equals(name))
                        command = in.nextString();
                    else if ("executor".equals(name))
                        commandExecutor = CommandExecutor.valueOf(in.nextString());
                    else
                        in.skipValue();
                }
                in.endObject();
                // Missing keys keep their defaults: no command and the PLAYER executor.
                return new CommandAction(command, commandExecutor);
            }
        }
    }
}
