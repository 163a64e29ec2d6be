/*
 * Builds and runs a 27-slot chest menu that edits one WalkPathData (path, speed and rotation flag)
 * for an NPC's walk-path goal. Each click handler changes the WalkPathData object its lambda
 * captured, so the settings survive every time the inventory is rebuilt or reopened. Clicking the
 * path item closes the menu and asks for a path name, through a DialogMenu dialog on 1.21.6 and
 * newer or a chat conversation on older servers. Both routes look the name up in PathManager, fall
 * back to a .rec file, reject paths in another world and then reopen the menu. The save button
 * only works once a path is set; saving calls createGoal, marks the NPC changed and returns to the
 * goal list.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.goals.WalkPathGoal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.MovementCommand;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.GoalGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static de.prinevex.npc.api.utils.Versions.isCurrentVersionSmallerThan;
import static de.prinevex.npc.plugin.gui.GUIUtils.playSoundForPlayer;
import static de.prinevex.npc.plugin.manager.LocalizationManager.get;
import static org.bukkit.ChatColor.*;

/**
 * Configurator for {@link WalkPathGoal}.
 *
 * <p>Allows setting:
 * <ul>
 *     <li>Path selection</li>
 *     <li>Speed adjustment (0.01 – 1.0)</li>
 *     <li>Rotation toggle</li>
 * </ul>
 *
 * <p>Paths are stored in the {@link PathManager} and can be assigned
 * via interactive Dialogs (version ≥ 1.21.6) or Conversations (older versions).
 */
public final class WalkPathConfiguration extends GoalConfigurator<WalkPathGoal, WalkPathConfiguration.WalkPathData>
{
    /** Creates the walk path configuration */
    WalkPathConfiguration()
    {
        // WalkPathData::new fits the WalkPathData(WalkPathGoal) constructor, so the data either
        // copies an existing goal or starts from defaults when given null.
        super
                (
                        Material.DIRT_PATH,
                        "menu.goal.name.walk-path",
                        "menu.goal.description.walk-path",
                        5,
                        WalkPathData::new
                );
    }

    /**
     * Builds the whole menu from data on every call, so a rebuilt inventory always matches the
     * current settings; the other handlers in this class call it again to refresh.
     */
    @Override
    protected @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @NotNull WalkPathData data, @NotNull Player player, boolean isList)
    {
        // The title is the NPC's legacy-formatted name, a dark gray ">>" and the localized heading
        // with its color codes stripped.
        InventoryBuilder builder = new InventoryBuilder(npc, 27, npc.getName().toLegacy(false) + DARK_GRAY + " >> " + stripColor(get(player, "menu.goal.configure.walk-path")));

        builder.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
        // The condition item's return callback reopens this same menu with the same data object,
        // so edits made before that detour are kept.
        builder.setItem(CONDITION_SLOT, createConditionItem(data, player, p -> p.openInventory(getConfigurationInventory(npc, data, player, isList))));

        // Path
        builder.setItem(11, new ItemBuilder(Material.MAP)
                .setName(get(player, "menu.goal.setting.path"))
                .addLore(get(player, "menu.goal.current.toggle", data.path != null && data.path.getName() != null ? GREEN + data.path.getName() : GRAY + get(player, "menu.goal.value.none")))
                .addLore(" ")
                .addLore(get(player, "menu.goal.action.click-set"))
                .addLore(get(player, "menu.goal.action.middle-clear"))
                .setClickHandler(clickEvent ->
                {
                    // Cancelling stops the player from taking the display item out of the menu.
                    clickEvent.setCancelled(true);

                    // A middle click clears the path and rebuilds the inventory, so the save slot
                    // shows the barrier again.
                    if (clickEvent.getClick() == ClickType.MIDDLE)
                    {
                        data.path = null;
                        playSoundForPlayer(clickEvent, Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
                        updatePathLore(clickEvent.getCurrentItem(), null, player);
                        clickEvent.getWhoClicked().openInventory(getConfigurationInventory(npc, data, player, isList));
                    } else
                    {
                        // The menu is closed first so the player can type into the dialog or chat;
                        // every input route reopens the menu afterwards.
                        clickEvent.getWhoClicked().closeInventory();
                        openPathSelectionDialog(player, npc, data, isList);
                    }
                })
                .build());

        // Speed lives on a feather in slot 13; the handlers below rewrite its lore in place rather
        // than rebuilding the inventory.
        builder.setItem(13, new ItemBuilder(Material.FEATHER)
                .setName(get(player, "menu.goal.setting.speed"))
                .addLore(GRAY + get(player, "menu.goal.current.no-unit", String.format("%.2f", data.speed)))
                .addLore(" ")
                .addLore(get(player, "menu.goal.click.left-plus-no-unit", "0.05"))
                .addLore(get(player, "menu.goal.click.right-minus-no-unit", "0.05"))
                .addLore(get(player, "menu.goal.click.shift-both-no-unit", "0.01"))
                .addLore(get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)))
                .setClickHandler(clickEvent -> {
                    clickEvent.setCancelled(true);

                    // A middle click resets the speed to 0.25, the same default WalkPathData uses
                    // for a new goal, and returns before the numeric step handling.
                    if (clickEvent.getClick() == ClickType.MIDDLE)
                    {
                        double newSpeed = 0.25;
                        playSoundForPlayer(clickEvent, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                        updateSpeedLore(clickEvent.getCurrentItem(), newSpeed, player);
                        data.speed = newSpeed;
                        return;
                    }
                    // The call gets the current speed and the bounds 0.01 and 1, matching the
                    // range in the class doc, plus the 0.05 and 0.01 steps the lore advertises;
                    // the callback receives the new value and a sound pitch.
                    GUIUtils.handleNumericClick(
                            clickEvent,
                            data.speed,
                            0.01,
                            1,
                            0.05,
                            0.01,
                            0.05,
                            0.01,
                            (newValue, pitch) -> {
                                // Rounding to two decimals stops floating-point drift from piling
                                // up over many steps: a sum such as 0.30000000000000004 is stored
                                // as 0.3 and shown as "0.30".
                                double newSpeed = Math.round(newValue * 100.0) / 100.0;
                                // When the rounded value equals the stored speed, only a low hat
                                // sound plays and neither the lore nor the data changes.
                                if (newSpeed != data.speed)
                                {
                                    playSoundForPlayer(clickEvent, Sound.BLOCK_COMPARATOR_CLICK, 1f, pitch);
                                    updateSpeedLore(clickEvent.getCurrentItem(), newSpeed, player);
                                    data.speed = newSpeed;
                                } else playSoundForPlayer(clickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 0.7f);
                            }
                    );
                })
                .build());

        // With Rotation toggle
        builder.setItem(15, new ItemBuilder(data.withRotation ? Material.GLOWSTONE_DUST : Material.GUNPOWDER)
                .setName(get(player, "menu.goal.setting.with-rotation"))
                .addLore(get(player, "menu.goal.current.toggle", data.withRotation ? get(player, "menu.goal.current.enabled") : GRAY + get(player, "menu.goal.current.disabled")))
                .addLore(" ")
                .addLore(get(player, "menu.goal.toggle.click"))
                .setClickHandler(clickEvent -> {
                    // The new state is computed first so the sound, the item and the stored flag
                    // all use the same value.
                    clickEvent.setCancelled(true);
                    boolean newWithRotation = !data.withRotation;
                    playSoundForPlayer(clickEvent, newWithRotation ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT,
                            1f, newWithRotation ? 1.2f : 0.8f);
                    // updateWithRotationLore also swaps the material between glowstone dust and
                    // gunpowder, so the changed stack is written back into the clicked slot.
                    ItemStack updatedItem = updateWithRotationLore(clickEvent.getCurrentItem(), newWithRotation, player);
                    clickEvent.getClickedInventory().setItem(clickEvent.getSlot(), updatedItem);
                    data.withRotation = newWithRotation;
                })
                .build());

        // With no path set, the save slot holds a barrier whose handler only plays a bass sound,
        // so a goal without a path cannot be saved from this menu.
        if (data.path == null)
            builder.setItem(-1, new ItemBuilder(Material.BARRIER)
                    .setName(RED + get(player, "menu.goal.save.title"))
                    .setLore(RED + get(player, "menu.goal.message.path-not-set"))
                    .setClickHandler(clickEvent -> {
                        clickEvent.setCancelled(true);
                        playSoundForPlayer(clickEvent, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
                    })
                    .build());
        else builder.setItem(-1, new ItemBuilder(Material.LIME_DYE)
                .setName(get(player, "menu.goal.save.title"))
                .setLore(get(player, "menu.goal.save.description"))
                .setClickHandler(clickEvent -> {
                    clickEvent.setCancelled(true);
                    // createGoal either updates the goal being edited or builds a new one and adds
                    // it to the NPC; markChange is called after that so the change is recorded.
                    data.createGoal(npc);
                    npc.markChange();
                    playSoundForPlayer(clickEvent, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);
                    // After saving, the player returns to the first page of the NPC's goal list.
                    clickEvent.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) clickEvent.getWhoClicked(), isList, 1));
                })
                .build());

        builder.setArrowLeft(get(player, "misc.back"),
                clickEvent -> {
                    clickEvent.setCancelled(true);
                    playSoundForPlayer(clickEvent, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                    // A null goal means a new goal is being added, so "back" goes to the add-goal
                    // list; otherwise it goes to the first page of the existing goals.
                    if (data.goal == null)
                        clickEvent.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) clickEvent.getWhoClicked(), isList));
                    else
                        clickEvent.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) clickEvent.getWhoClicked(), isList, 1));
                });

        // fillOut runs before build so the unused slots are filled in the final inventory.
        return builder.fillOut().build();
    }

    /**
     * Updates the lore of the path item to reflect the currently selected path or state.
     *
     * @param item The path item in the inventory (can be null).
     * @param path The selected path (null if unset/cleared).
     * @param player The player viewing the GUI, for localization.
     */
    private void updatePathLore(@Nullable ItemStack item, @Nullable Path.SerializablePath path, @NotNull Player player)
    {
        // A null item, or an item without meta, leaves nothing to change, so the method returns
        // quietly.
        if (item == null)
            return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;
        // The lore is rebuilt in the same order as in getConfigurationInventory, so an updated
        // item looks like a freshly built one.
        List<String> lore = new ArrayList<>();
        lore.add(get(player, "menu.goal.current.toggle", path != null && path.getName() != null ? GREEN + path.getName() : GRAY + get(player, "menu.goal.value.none")));
        lore.add(" ");
        lore.add(get(player, "menu.goal.action.click-set"));
        lore.add(get(player, "menu.goal.action.middle-clear"));
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Updates the lore of the speed item to reflect the current numeric speed setting.
     *
     * @param item The speed item in the inventory (can be null).
     * @param speed The current speed value.
     * @param player The player viewing the GUI, for localization.
     */
    private void updateSpeedLore(@Nullable ItemStack item, double speed, @NotNull Player player)
    {
        if (item == null)
            return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;
        List<String> lore = new ArrayList<>();
        // The speed uses the same "%.2f" format as the initial item, so 0.3 shows as "0.30" and 1
        // shows as "1.00".
        lore.add(GRAY + get(player, "menu.goal.current.no-unit", String.format("%.2f", speed)));
        lore.add(" ");
        lore.add(get(player, "menu.goal.click.left-plus-no-unit", "0.05"));
        lore.add(get(player, "menu.goal.click.right-minus-no-unit", "0.05"));
        lore.add(get(player, "menu.goal.click.shift-both-no-unit", "0.01"));
        lore.add(get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)));
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Updates the lore and material of the "with rotation" toggle item.
     *
     * @param item The "with rotation" item in the inventory (can be null).
     * @param withRotation Whether rotation is currently enabled.
     * @param player The player viewing the GUI, for localization.
     * @return The updated {@link ItemStack}, or null if the input item was null.
     */
    private @Nullable ItemStack updateWithRotationLore(@Nullable ItemStack item, boolean withRotation, @NotNull Player player)
    {
        // A null item is passed straight through as null; an item without meta is returned
        // unchanged so the caller can still write it back into the slot.
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // The material changes before the meta is reapplied, which mirrors the glowstone dust or
        // gunpowder choice made when the menu is built.
        item.setType(withRotation ? Material.GLOWSTONE_DUST : Material.GUNPOWDER);
        List<String> lore = new ArrayList<>();
        lore.add(GRAY + get(player, "menu.goal.current.toggle", withRotation ? get(player, "menu.goal.current.enabled") : get(player, "menu.goal.current.disabled")));
        lore.add(" ");
        lore.add(get(player, "menu.goal.toggle.click"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Opens a dialog or conversation for the player to select a path for the NPC to walk.
     *
     * @param player The player interacting with the GUI.
     * @param npc    The NPC that will walk the path.
     * @param data   The {@link WalkPathData} instance containing the current goal configuration.
     * @param isList Whether this configuration is part of a list of goals.
     */
    private void openPathSelectionDialog(@NotNull Player player, @NotNull NPC npc, @NotNull WalkPathData data, boolean isList)
    {
        // Holds the current path name, or null when none is set or the path has no name, and hands
        // it to the dialog.
        String currentName = data.path != null ? data.path.getName() : null;

        // Servers at 1.21.6 or newer get the dialog; older versions fall through to the chat
        // conversation below.
        if (!isCurrentVersionSmallerThan(Versions.V1_21_6))
        {
            // Use interactive dialog for version >= 1.21.6
            DialogMenu.defaultDialog(
                    player,
                    currentName,
                    p -> p.openInventory(getConfigurationInventory(npc, data, p, isList)),
                    (player1, input) -> {
                        // Blank input sets nothing: it plays a refusal sound, sends a message and
                        // reopens the menu with the old data.
                        if (input == null || input.trim().isEmpty())
                        {
                            player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                            LocalizedMessage.sendMessage(player1, "actions.path.name.input.empty", true);
                            player1.openInventory(getConfigurationInventory(npc, data, player1, isList));
                            return;
                        }

                        // The lookup is by the raw input string in the PathManager instance for
                        // this player.
                        Optional<Path> newPathOptional = PathManager.getInstance(player1).getPath(input);

                        if (newPathOptional.isEmpty())
                        {
                            // check if path can be restored
                            File file = new File(MovementCommand.movementsFolder, input + ".rec");

                            // A recording file that exists but is not loaded still counts: a Path
                            // with no locations and only the name is stored, and the world check
                            // below is skipped for it.
                            if (file.exists())
                            {
                                data.path = new Path(null, null);
                                data.path.setName(input);

                                updatePathLore(null, data.path.toSerializablePath(), player1);
                                player1.playSound(player1.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                                LocalizedMessage.sendMessage(player1, "actions.path.set", true, input);
                                player1.openInventory(getConfigurationInventory(npc, data, player1, isList));
                                return;
                            }

                            // An unknown name with no recording file leaves data.path as it was
                            // and sends the player back to the menu.
                            player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                            LocalizedMessage.sendMessage(player1, "command.path.not-exists", true, input);
                            player1.openInventory(getConfigurationInventory(npc, data, player1, isList));
                            return;
                        }

                        Path newPath = newPathOptional.get();

                        // The world of the path's first location must equal the NPC's world; a
                        // path recorded elsewhere is refused and the earlier selection stays.
                        if (!newPath.asLocations().getFirst().getWorld().equals(npc.getLocation().getWorld()))
                        {
                            player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                            LocalizedMessage.sendMessage(player1, "actions.path.other-world", true);
                            player1.openInventory(getConfigurationInventory(npc, data, player1, isList));
                            return;
                        }

                        data.path = newPath;

                        player1.playSound(player1.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                        LocalizedMessage.sendMessage(player1, "actions.path.set", true, input);

                        // Unlike the earlier branches, the success branch reopens the menu through
                        // the scheduler, which opens it as a separate server task.
                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player1.openInventory(getConfigurationInventory(npc, data, player1, isList)));
                    },
                    get(player, "actions.path.name.input.prompt"),
                    get(player, "misc.ok"),
                    get(player, "misc.back"),
                    get(player, "menu.goal.configure.walk-path")
            );
        } else
        {
            // Use chat conversation on older servers
            new ConversationManager(NpcPlugin.plugin)
                    .withModality(false)
                    .withLocalEcho(false)
                    .withEscapeSequence("cancel")
                    .withTimeout(NpcApi.config.inputTime())
                    .addConversationAbandonedListener(abandonedEvent -> {
                        // The listener runs when the conversation is abandoned; the player is read
                        // from the conversation context.
                        Player player1 = (Player) abandonedEvent.getContext().getForWhom();

                        // A non-graceful end, such as typing "cancel" or timing out, plays a
                        // refusal sound.
                        if (!abandonedEvent.gracefulExit())
                        {
                            player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                            // The cancelled message is skipped for an inactivity timeout and sent
                            // for every other canceller.
                            if (!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
                                LocalizedMessage.sendMessage(player1, "menu.goal.message.input-cancelled", true);
                        }

                        // Whichever way the conversation ends, the menu is reopened through the
                        // scheduler with the current data.
                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player1.openInventory(getConfigurationInventory(npc, data, player1, isList)));
                    })
                    .withFirstPrompt(new StringPrompt()
                    {
                        public @NotNull String getPromptText(@NotNull ConversationContext context) {
                            // The prompt is localized for the player who opened the menu and adds
                            // the hint about typing cancel.
                            return Prefix.PREFIX + get(player, "actions.path.name.input.prompt") + "\n" + get(player, "misc.type.cancel");
                        }

                        // This prompt follows the same lookup rules as the dialog branch; the
                        // difference is that a failed input returns this prompt, so the player can
                        // try again without leaving the chat.
                        public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                        {
                            Player player = (Player) context.getForWhom();

                            if (input == null || input.trim().isEmpty())
                            {
                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                LocalizedMessage.sendMessage(player, "actions.path.name.input.empty", true);
                                // Returning the same prompt asks for the name again instead of
                                // ending the conversation.
                                return this;
                            }

                            Optional<Path> newPathOptional = PathManager.getInstance(player).getPath(input);

                            if (newPathOptional.isEmpty())
                            {
                                // check if path can be restored
                                File file = new File(MovementCommand.movementsFolder, input + ".rec");

                                // As in the dialog branch, an existing recording file gives a
                                // name-only Path that has no locations, and the world check is not
                                // made.
                                if (file.exists())
                                {
                                    data.path = new Path(null, null);
                                    data.path.setName(input);

                                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                                    LocalizedMessage.sendMessage(player, "actions.path.set", true, input);

                                    // The reopen is queued through the scheduler before the
                                    // conversation returns END_OF_CONVERSATION.
                                    Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.openInventory(getConfigurationInventory(npc, data, player, isList)));
                                    return Prompt.END_OF_CONVERSATION;
                                }

                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                LocalizedMessage.sendMessage(player, "command.path.not-exists", true, input);
                                // An unknown name keeps the conversation open so the player can
                                // type another one.
                                return this;
                            }

                            Path newPath = newPathOptional.get();

                            // A path from another world is refused, and the same prompt is asked
                            // again.
                            if (!newPath.asLocations().getFirst().getWorld().equals(npc.getLocation().getWorld()))
                            {
                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                LocalizedMessage.sendMessage(player, "actions.path.other-world", true);
                                return this;
                            }

                            data.path = newPath;

                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                            LocalizedMessage.sendMessage(player, "actions.path.set", true, input);

                            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.openInventory(getConfigurationInventory(npc, data, player, isList)));
                            return Prompt.END_OF_CONVERSATION;
                        }
                    }).buildConversation(player).begin();
        }
    }

    /**
     * Builds a multi-line summary of a saved goal: priority, path name (or a red "not set"), speed
     * with two decimals, and rotation state, one "• " line each.
     */
    @Override
    public @NotNull String getConfigurationDisplay(@NotNull WalkPathGoal goal, @NotNull Player player)
    {
        StringBuilder display = new StringBuilder();
        display.append(GRAY).append("• ").append(get(player, "menu.goal.setting.priority")).append(": ").append(WHITE)
                .append(getPriorityLocalization(goal.getPriority(), player));

        if (goal.getPath() != null)
        {
            display.append("\n").append(GRAY).append("• ").append(get(player, "menu.goal.setting.path")).append(": ")
                    .append(WHITE).append(goal.getPath().getName());
        } else
        {
            display.append("\n").append(GRAY).append("• ").append(get(player, "menu.goal.setting.path")).append(": ")
                    .append(RED).append(get(player, "menu.goal.value.not-set"));
        }

        display.append("\n").append(GRAY).append("• ").append(get(player, "menu.goal.setting.speed")).append(": ")
                .append(WHITE).append(String.format("%.2f", goal.getSpeed()));

        display.append("\n").append(GRAY).append("• ").append(get(player, "menu.goal.setting.with-rotation")).append(": ")
                .append(WHITE)
                .append(goal.isWithRotation() ? get(player, "misc.enabled") : get(player, "misc.disabled"));

        return display.toString();
    }

    /**
     * Returns the goal type this configurator handles.
     */
    @Override
    protected @NotNull Class<WalkPathGoal> getGoalClass()
    {
        return WalkPathGoal.class;
    }

    /**
     * Mutable data holder for walk path configuration.
     */
    public static class WalkPathData extends ConfigurationData<WalkPathGoal>
    {
        /**
         * Null until a path is chosen; the save button in the menu stays a barrier while it is
         * null.
         */
        private Path path;
        /**
         * Starts at 0.25 for new goals; the menu keeps it between 0.01 and 1 and rounds it to two
         * decimals.
         */
        private double speed;
        /**
         * Copied from the goal when editing; defaults to true for a new goal.
         */
        private boolean withRotation;

        /**
         * Constructor that creates a data holder from an existing goal or defaults.
         */
        protected WalkPathData(@Nullable WalkPathGoal goal)
        {
            // The goal is handed to the superclass before its settings are copied into the fields.
            super(goal);
            this.path = goal != null ? goal.getPath() : null;
            this.speed = goal != null ? goal.getSpeed() : 0.25;
            // For a null goal this is true; for an existing goal it copies the goal's flag, so a
            // goal with rotation off gives false.
            this.withRotation = goal == null || goal.isWithRotation();
        }

        /**
         * Creates or updates a {@link WalkPathGoal} based on the configuration data.
         *
         * @param npc The NPC to configure.
         * @return The configured {@link WalkPathGoal}.
         */
        @Override
        protected @NotNull WalkPathGoal createGoal(@NotNull NPC npc)
        {
            // An existing goal is updated in place, so saving again never adds a second copy to
            // the NPC.
            if (goal != null)
            {
                goal.setPath(path);
                goal.setSpeed(speed);
                goal.setWithRotation(withRotation);
            } else
            {
                // A new goal is built from the path with the chosen speed and rotation and stored
                // in goal, so the next save takes the update branch above.
                goal = new WalkPathGoal.Builder(path)
                        .speed(speed)
                        .withRotation(withRotation)
                        .build();
                npc.addGoal(goal);
            }
            // The method returns the result of the inherited createGoal(goal) overload for the
            // goal it just updated or created.
            return createGoal(goal);
        }
    }
}
