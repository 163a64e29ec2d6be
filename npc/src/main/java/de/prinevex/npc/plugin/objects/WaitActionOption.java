/*
 * Implements the "wait" NPC click-action option, which pauses an action sequence until either a
 * set time passes or the player sends a matching trigger string. Configuration happens in a
 * 27-slot GUI with two mutually exclusive items: a clock (slot 12) for the time mode and an
 * observer (slot 14) for the command mode. Command text is entered through DialogMenu on 1.21.6
 * and newer, or through the Bukkit Conversation API on older versions. executeWaitData resumes a
 * paused sequence: it finds the player's matching CommandWaitData in
 * NpcClickActionImpl.waitingPlayers, stores any supplied parameters as local variables, and
 * schedules the rest of the sequence. WaitAction is the serializable parameter object that the GUI
 * edits in place and writes back to the action instance.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action option that allows pausing an NPC action sequence based on either a timer or
 * receiving a specific command from the player. Execution resumes after the condition is met.
 */
public final class WaitActionOption extends AbstractPluginActionOption<WaitActionOption.WaitAction> {

    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances are created only through the constructor reference that getWaitAction
     * passes to getOption.
     */
    private WaitActionOption() {
    }

    /**
     * Gets the plugin action option for waiting.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<WaitAction> getWaitAction() {
        // Delegates to the inherited getOption, passing this class and its private constructor as
        // the supplier.
        return getOption(WaitActionOption.class, WaitActionOption::new);
    }

    /**
     * Executes the waiting data for a player when a specific command string is received.
     *
     * @param player The player who can continue.
     * @param name  The received command/trigger.
     * @param parameters      Potential variables for potential use after continue.
     */
    public static void executeWaitData(@NotNull Player player, @NotNull String name, @Nullable Map<String, Double> parameters) {
        // Takes the collection of pending waits stored under the player's UUID, skips null entries
        // and picks one whose expectedCommand equals the received name exactly (String.equals, so
        // case-sensitive). If several match, findAny resumes only one per call.
        NpcClickActionImpl.waitingPlayers.get(player.getUniqueId())
                .stream()
                .filter(Objects::nonNull)
                .filter(commandWaitData -> commandWaitData.expectedCommand.equals(name))
                .findAny()
                .ifPresent(commandWaitData ->
                {
                    // The entry is removed before the sequence resumes, so a second identical
                    // trigger cannot resume the same wait again.
                    NpcClickActionImpl.waitingPlayers.remove(player.getUniqueId(), commandWaitData);
                    // A fresh local variable scope receives the trigger's parameters before the
                    // sequence continues.
                    SetVariableActionOption.LocalVariable local = SetVariableActionOption.LocalVariable.local();
                    if (parameters != null) {
                        parameters.forEach((key, value) ->
                        {
                            try {
                                // Each map entry is saved as a numeric local variable bound to the
                                // original interaction event. The try sits inside the forEach
                                // lambda, so one failing entry (including a null value) does not
                                // stop the rest. The stack trace is printed only when debug is
                                // enabled.
                                local.save(SetVariableActionOption.VariableOption.of(key, Value.of(value.doubleValue()), local), commandWaitData.event());
                            } catch (Exception e) {
                                if (NpcApi.config.debug())
                                    e.printStackTrace();
                            }
                        });
                    }
                    // Resumes on the server thread on a later tick, starting at nextActionIndex
                    // with the original event and the optional onEnd callback carried in the wait
                    // data.
                    Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> commandWaitData.impl.runAsync(player.getUniqueId(), commandWaitData.nextActionIndex, commandWaitData.event, commandWaitData.onEnd));
                });
    }

    /**
     * Creates the configuration inventory for the wait action.
     */
    @NotNull
    private static Inventory getWaitInventory(@NotNull Player player, @NotNull WaitAction action,
                                              @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data) {
        // Three-row inventory whose title chains the NPC's legacy-formatted name, the click-action
        // menu title and the wait title. Colour codes are stripped from the two localized parts so
        // the dark-gray separators stay visible.
        InventoryBuilder builder = new InventoryBuilder(data.npc(), 27, data.npc().getName(player).toLegacy(false) + ChatColor.DARK_GRAY
                + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")) + ChatColor.DARK_GRAY
                + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "actions.wait.title")));

        // Time-based wait option.
        builder.setItem(12,
                new ItemBuilder(Material.CLOCK).setName(
                                LocalizationManager.get(player, action.isTimeSelected ? "actions.wait.time.selected" :
                                        "actions.wait.time.unselected"))
                        .addLore(LocalizationManager.get(player, "actions.wait.time.value", action.getTime()))
                        .addEnchantmentGlint(action.isTimeSelected)
                        .hideFlags(true)
                        .hideAttributes()
                        .setClickHandler(event ->
                        {
                            // Cancelled so the display item cannot be picked up or moved.
                            event.setCancelled(true);

                            // The first click on the unselected clock only switches the mode to
                            // time. Changing the value requires clicking it again once it is
                            // selected.
                            if (!action.isTimeSelected)
                            {
                                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                                action.isTimeSelected = true;
                                // The same mutated WaitAction is reassigned to the action
                                // instance, and markChange flags the NPC so the edit is kept.
                                data.actionInstance().param = Var.unsafeCast(action);
                                data.npc().markChange();
                                // Adds a glint to the clicked item and refreshes its name to the
                                // selected variant.
                                event.getCurrentItem().addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                                ItemMeta itemMeta = event.getCurrentItem().getItemMeta();
                                itemMeta.setDisplayName(LocalizationManager.get(player, action.isTimeSelected ? "actions.wait.time.selected" :
                                        "actions.wait.time.unselected"));
                                event.getCurrentItem().setItemMeta(itemMeta);

                                // Relies on the command item sitting in slot 14. If the slot
                                // layout changes, this index and the setItem calls must change
                                // with it.
                                ItemStack other = event.getClickedInventory().getItem(14);
                                other.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);

                                ItemMeta meta = other.getItemMeta();
                                // Clears the other item's glint and turns green colour codes in
                                // its name red, marking it as deselected without rebuilding the
                                // inventory.
                                meta.setDisplayName(meta.getDisplayName().replace(ChatColor.GREEN.toString(), ChatColor.RED.toString()));
                                other.setItemMeta(meta);
                                return;
                            }
                            double originalValue = action.getTime();
                            double newValue = action.getTime();
                            Sound soundToPlay = null;
                            float pitch = 1.0f;
                            float volume = 1.0f;

                            // Shift-left doubles and shift-right halves; plain left adds 0.05 and
                            // plain right subtracts 0.05. Every path clamps the result to the
                            // range 0.05 to 600.
                            if (event.isShiftClick())
                            {
                                if (event.getClick().isLeftClick())
                                {
                                    newValue *= 2.0;
                                    if (newValue > 600.0) newValue = 600.0;
                                }
                                else if (event.getClick().isRightClick())
                                {
                                    newValue /= 2.0;
                                    if (newValue < 0.05) newValue = 0.05;
                                }
                            }
                            else
                            {
                                if (event.getClick().isLeftClick())
                                {
                                    newValue += 0.05;
                                    if (newValue > 600.0) newValue = 600.0;
                                }
                                else if (event.getClick().isRightClick())
                                {
                                    newValue -= 0.05;
                                    if (newValue < 0.05) newValue = 0.05;
                                }
                            }

                            // Snaps the value to the nearest multiple of 0.05. Example: halving
                            // 0.15 gives 0.075, 0.075 × 20 = 1.5, which rounds to 2, giving 0.1.
                            newValue = Math.round(newValue * 20.0) / 20.0;

                            // The tolerance absorbs floating-point noise from the arithmetic
                            // above, so only a real step counts as a change.
                            boolean actuallyChanged = Math.abs(newValue - originalValue) > 0.001;

                            if (actuallyChanged)
                            {
                                soundToPlay = Sound.BLOCK_COMPARATOR_CLICK;
                                // A rising pitch signals an increase and a falling pitch a
                                // decrease. The new time is stored on the shared WaitAction and
                                // written back to the action instance.
                                if (newValue > originalValue) { pitch = 1.2f; }
                                else if (newValue < originalValue) { pitch = 0.8f; }
                                else { pitch = 1.0f; }
                                data.actionInstance().param = Var.unsafeCast(action.setTime(newValue));
                                data.npc().markChange();
                            } else if (event.getClick().isLeftClick() || event.getClick().isRightClick())
                            {
                                soundToPlay = Sound.UI_BUTTON_CLICK;
                                pitch = 0.7f;
                                volume = 0.8f;
                            }

                            if (soundToPlay != null)
                            {
                                Player p = (Player) event.getWhoClicked();
                                p.playSound(p.getLocation(), soundToPlay, volume, pitch);
                            }

                            // Only the lore is refreshed, with each newline in the localized text
                            // becoming a separate lore line. The item name is left as it is.
                            ItemStack currentItem = event.getCurrentItem();
                            if (currentItem != null && currentItem.hasItemMeta())
                            {
                                ItemMeta meta = currentItem.getItemMeta();
                                List<String> lore = Arrays.stream(LocalizationManager.get((Player)event.getWhoClicked(), "actions.wait.time.value", newValue).split("\n")).toList();
                                meta.setLore(lore);
                                currentItem.setItemMeta(meta);
                            }
                        })
                        .build());

        // Command-based wait option.
        builder.setItem(14,
                new ItemBuilder(Material.OBSERVER).setName(
                                LocalizationManager.get(player, !action.isTimeSelected ? "actions.wait.command.selected" :
                                        "actions.wait.command.unselected"))
                        .addLore(action.getCommand() != null && !action.getCommand().isEmpty() ? LocalizationManager.get(player,
                                "actions.wait.command.value." + (action.getCommand().length() > 23 ? "long" : "short"),
                                action.getCommand().length() > 23 ? action.getCommand().substring(0, 20) : action.getCommand()) :
                                LocalizationManager.get(player, "actions.wait.command.value.short", LocalizationManager.get(player,
                                        "misc.not-set")))
                        .addEnchantmentGlint(!action.isTimeSelected)
                        .hideFlags(true)
                        .hideAttributes()
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);

                            // Mirrors the clock's behaviour: the first click on the unselected
                            // observer switches to command mode and marks the clock in slot 12 as
                            // deselected. Editing needs a second click.
                            if (action.isTimeSelected)
                            {
                                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                                action.isTimeSelected = false;
                                data.actionInstance().param = Var.unsafeCast(action);
                                data.npc().markChange();
                                event.getCurrentItem().addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                                ItemMeta itemMeta = event.getCurrentItem().getItemMeta();
                                itemMeta.setDisplayName(LocalizationManager.get(player, !action.isTimeSelected ? "actions.wait.command.selected" :
                                        "actions.wait.command.unselected"));
                                event.getCurrentItem().setItemMeta(itemMeta);

                                ItemStack other = event.getClickedInventory().getItem(12);
                                other.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                                ItemMeta meta = other.getItemMeta();
                                meta.setDisplayName(meta.getDisplayName().replace(ChatColor.GREEN.toString(), ChatColor.RED.toString()));
                                other.setItemMeta(meta);
                                return;
                            }

                            // The inventory is closed before text entry, because both input paths
                            // reopen a freshly built wait inventory when they finish.
                            event.getWhoClicked().closeInventory();
                            GUIUtils.playSoundForPlayer(event, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f);

                            // On 1.21.6 and newer, a dialog is used. It is pre-filled with the
                            // current command, its back callback simply reopens the GUI, and its
                            // submit callback saves the text.
                            if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6)) {
                                DialogMenu.defaultDialog((Player) event.getWhoClicked(),
                                        action.getCommand(),
                                        viewer -> viewer.openInventory(getWaitInventory(viewer, action, data)),

                                        (viewer, s) ->
                                        {
                                            // Blank dialog input is normalised to null, which
                                            // clears the command and makes the item show "not set"
                                            // again.
                                            if (s != null && s.trim().isEmpty()) s = null;

                                            // Stores the new command, confirms with a sound and a
                                            // message (showing "null" when it was cleared), and
                                            // then rebuilds the GUI so the lore reflects the
                                            // change.
                                            data.actionInstance().param = Var.unsafeCast(action.setCommand(s));
                                            data.npc().markChange();
                                            viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                                            LocalizedMessage.sendMessage(viewer, "actions.wait.command.set", true, s != null ? s : "null");

                                            viewer.openInventory(getWaitInventory(viewer, action, data));
                                        },
                                        LocalizationManager.get(player,"actions.wait.input.prompt"),
                                        LocalizationManager.get(player, "misc.ok"),
                                        LocalizationManager.get(player, "misc.back"),
                                        LocalizationManager.get(player,"actions.wait.title")
                                );
                                // Returning here keeps the conversation path below from also
                                // starting.
                                return;
                            }

                            // Use the Conversation API for text input on older versions.
                            new ConversationManager(NpcPlugin.plugin)
                                    .withModality(false)
                                    .withLocalEcho(false)
                                    .withEscapeSequence("cancel")
                                    .withTimeout(NpcApi.config.inputTime())
                                    .addConversationAbandonedListener(abandonedEvent ->
                                    {
                                        // The abandon listener fires on every ending, including a
                                        // normal END_OF_CONVERSATION. Only a non-graceful exit
                                        // (escape sequence or timeout) plays the failure sound and
                                        // sends a message.
                                        Player viewer = (Player) abandonedEvent.getContext().getForWhom();
                                        if (!abandonedEvent.gracefulExit())
                                        {
                                            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                            ConversationContext context = abandonedEvent.getContext();

                                            // A timeout comes from InactivityConversationCanceller
                                            // and gets the timeout message with the configured
                                            // time. Any other canceller is reported as a
                                            // cancellation.
                                            if (!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
                                            {
                                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.wait.input.cancelled", true);
                                            }
                                            else
                                            {
                                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.wait.input.timeout", true, NpcApi.config.inputTime());
                                            }
                                        }

                                        // Reopen the previous GUI after a tick.
                                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> viewer.openInventory(getWaitInventory(viewer, action, data)));

                                    })
                                    .withFirstPrompt(new Prompt()
                                    {
                                        // Always blocks for input. When a command already exists,
                                        // it first sends a clickable chat line that suggests the
                                        // current command, so the player can edit it instead of
                                        // retyping it.
                                        @Override
                                        public boolean blocksForInput(@NotNull ConversationContext context)
                                        {
                                            // No existing command, so there is nothing to suggest
                                            // and the edit hint is skipped.
                                            if (action.getCommand() == null) return true;
                                            WrappedServerPlayer.fromPlayer((Player) context.getForWhom()).sendRawMessage(WrappedComponent.parseFromLegacy(
                                                            LocalizationManager.get((Player) context.getForWhom(), "actions.wait.input.edit.text"))
                                                    .setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                                    .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, action.getCommand()))
                                                    .withHoverEvent(WrappedComponent.HoverEvent.create(
                                                            WrappedComponent.create(LocalizationManager.get((Player) context.getForWhom(), "actions.wait.input.edit.hover"))
                                                                    .setFormats(ChatFormat.GRAY, ChatFormat.ITALIC)
                                                    )));
                                            return true;
                                        }

                                        @Override
                                        @NotNull
                                        public String getPromptText(@NotNull ConversationContext context)
                                        {
                                            // The prompt text is the plugin prefix followed by the
                                            // localized input prompt.
                                            return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "actions.wait.input.prompt");
                                        }

                                        // Non-blank input is stored as typed, without trimming,
                                        // and ends the conversation. Blank or null input sends an
                                        // error and returns this prompt to ask again.
                                        @Override
                                        public Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                                        {
                                            Player conversingPlayer = (Player) context.getForWhom();

                                            if (input != null && !input.trim().isEmpty())
                                            {
                                                data.actionInstance().param = Var.unsafeCast(action.setCommand(input));
                                                data.npc().markChange();
                                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                                                LocalizedMessage.sendMessage(conversingPlayer, "actions.wait.command.set", true, input);

                                                // End the conversation. The abandon listener will handle reopening the GUI.
                                                return Prompt.END_OF_CONVERSATION;
                                            }

                                            // Reached for null or whitespace-only input, so unlike
                                            // the dialog path a command cannot be cleared here.
                                            conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                            LocalizedMessage.sendMessage(conversingPlayer, "actions.wait.input.empty", true);
                                            return this;
                                        }
                                    })
                                    .buildConversation(player).begin();
                        })
                        .build());

        // The back arrow returns to the action list, keeping the teleport flag, the page and the
        // action implementation from data.
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            event.getWhoClicked().openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(),
                    data.impl()));
        });
        // fillOut fills the remaining slots before the inventory is built.
        return builder.fillOut().build();
    }

    @Override
    String getName() {
        // The key this option is registered and identified under.
        return "wait";
    }

    @Override
    WaitAction getDefaultValue() {
        // No default parameter object is returned. getIcon and getClickAction both substitute a
        // new WaitAction, which defaults to time mode with a time of 1.0, when they receive null.
        return null;
    }

    @Override
    NpcClickAction getAction(WaitAction option) {
        return null;
    }

    @Override
    ItemBuilder getIcon(WaitAction value, Player player) {
        // A null value is replaced by a fresh default so the icon can still be built.
        if (value == null) value = new WaitAction();
        String lore;
        if (value.isTimeSelected)
        {
            // Only the first line of the possibly multi-line time text is used, since the icon
            // gets a single lore line.
            lore = LocalizationManager.get(player, "actions.wait.time.value", value.getTime()).split("\n")[0];
        } else if (value.getCommand() == null)
        {
            lore = LocalizationManager.get(player, "actions.wait.command.value.short", LocalizationManager.get(player, "misc.not-set"));
        } else
        {
            // Uses the same 23/20 truncation rule as the command item in the configuration GUI.
            lore = value.getCommand().length() > 23
                    ? LocalizationManager.get(player, "actions.wait.command.value.long", value.getCommand().substring(0, 20))
                    : LocalizationManager.get(player, "actions.wait.command.value.short", value.getCommand());
        }
        return new ItemBuilder(Material.CLOCK).addLore(lore);
    }

    @Override
    WaitAction getClickAction(WaitAction value, NpcClickActionImpl.PluginActionOptions.PluginActionData data) {
        // A null value is replaced by a fresh default. That instance is the one the GUI mutates
        // and the one returned to the caller.
        if (value == null) value = new WaitAction();
        // The clicker is cast to Player, and the configuration GUI opens directly from the click.
        Player player = (Player) data.event().getWhoClicked();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1f);
        player.openInventory(getWaitInventory(player, value, data));
        return value;
    }

    @Override
    @NotNull Class<WaitAction> getParamClass() {
        // Lets the base class know the concrete parameter type.
        return WaitAction.class;
    }

    /**
     * Represents the parameters of the Wait action.
     */
    public static class WaitAction implements Serializable {
        /**
         * Instances are serialized, so fields added later affect the stored form.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Package-private so the GUI click handlers can toggle the mode directly. True means time
         * mode; false means command mode.
         */
        boolean isTimeSelected = true;
        /**
         * Kept within 0.05 to 600 in multiples of 0.05 by the GUI handler. Setting it through
         * setTime bypasses that clamping.
         */
        private double time = 1.0;
        /**
         * Null means no trigger is set. The dialog path can reset it to null, while the
         * conversation path only accepts non-blank text.
         */
        private String command = null;

        @Nullable
        public String getCommand() {
            return command;
        }

        @NotNull
        public WaitAction setCommand(@Nullable String command) {
            // Returns this so the GUI can store and reassign the parameter in one expression.
            this.command = command;
            return this;
        }

        public double getTime() {
            return time;
        }

        @NotNull
        public WaitAction setTime(double time) {
            this.time = time;
            return this;
        }
    }

    /**
     * Data stored for a player who is waiting for a specific command.
     *
     * @param nextActionIndex The sequence index of the action *after* the wait action.
     * @param event           The original interaction event.
     * @param expectedCommand The command the player must enter.
     * @param impl            The NpcClickActionImpl containing the full sequence.
     * @param onEnd           Optional callback run when the sequence ends.
     */
    public record CommandWaitData(int nextActionIndex, @NotNull NpcInteractEvent event, @NotNull String expectedCommand,
                                  @NotNull NpcClickActionImpl impl, @Nullable Runnable onEnd) {
    }

    /**
     * Holds a continuation callback for an action to run after it finishes.
     */
    public static abstract class NextAction
    {
        /**
         * Marked transient so it is excluded from Java serialization of any serializable subclass,
         * meaning a deserialized instance has no continuation until setNext is called.
         */
        protected transient Runnable next;

        public void setNext(@Nullable Runnable next)
        {
            // Null is accepted and clears any previously set continuation.
            this.next = next;
        }
    }
}
