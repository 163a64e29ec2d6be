/*
 * Builds the three-row chest menu in which a player edits an NPC's attack-entity goal, and writes
 * the edited values back to that goal. Every handler reads and changes one AttackEntityData
 * object, which holds the pending range, speed and target filter. Each reopen of the menu is a
 * fresh call to getConfigurationInventory with that same object, so unsaved edits survive moving
 * between submenus. Filter text comes from a dialog on servers at 1.21.6 or newer and from a chat
 * conversation on older ones, and both paths check it with PredicateParser before storing it.
 * Nothing reaches the goal until the save button calls AttackEntityData.createGoal, which either
 * updates the existing goal or creates a new one and adds it to the NPC.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.goals.AttackEntityGoal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.RegistryPredicate;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.GoalGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.PredicateParser;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GUI configuration for AttackEntity goal.
 */
public final class AttackEntityConfiguration extends GoalConfigurator<AttackEntityGoal, AttackEntityConfiguration.AttackEntityData>
{

    AttackEntityConfiguration()
    {
        // Passes the menu icon, the name and description localization keys and the data factory.
        // AttackEntityData::new accepts a null goal, which is the case when a new goal is being
        // added rather than an existing one edited.
        super(Material.IRON_SWORD, "menu.goal.name.attack-entity", "menu.goal.description.attack-entity", 11, AttackEntityData::new);
    }

    @Override
    protected @NotNull Class<AttackEntityGoal> getGoalClass()
    {
        return AttackEntityGoal.class;
    }

    @Override
    public @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @NotNull AttackEntityData data, @NotNull Player player,
                                                        boolean fromList)
    {
        // A 27-slot inventory is three rows of nine, so slots 11, 13 and 15 used below sit in the
        // middle row. The localized label has its colour codes stripped, so it keeps the dark-grey
        // colour of the separator before it.
        InventoryBuilder builder = new InventoryBuilder(npc, 27,
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> "
                        + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.configure.attack-entity")));

        // Row 0: Priority and condition settings
        builder.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
        // The callback rebuilds this menu with the same data object, so returning from the
        // condition editor keeps the edits made here.
        builder.setItem(CONDITION_SLOT, createConditionItem(data, player,
                p -> p.openInventory(getConfigurationInventory(npc, data, player, fromList))));

        // Target Filter
        Material filterMaterial =
                (data.filterExpression != null && !data.filterExpression.isEmpty()) ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK;

        // Slot 11 edits the target filter. This lore must match updateTargetFilterLore line for
        // line, because a middle-click replaces the whole lore through that method.
        builder.setItem(11, new ItemBuilder(filterMaterial).setName(LocalizationManager.get(player, "menu.goal.setting.target-filter"))
                .addLore(ChatColor.GRAY
                        + LocalizationManager.get(player, "menu.goal.current.toggle",
                        (data.filterExpression != null && !data.filterExpression.isEmpty())
                                ? (ChatColor.GREEN + truncate(data.filterExpression))
                                : LocalizationManager.get(player, "menu.goal.value.none")))
                .addLore(" ").addLore(LocalizationManager.get(player, "menu.goal.action.click-edit-filter"))
                .addLore(LocalizationManager.get(player, "menu.goal.action.middle-clear")).addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.lore.available-variables"))
                .addLore(LocalizationManager.get(player, "menu.goal.lore.variable-distance"))
                .addLore(LocalizationManager.get(player, "menu.goal.lore.variable-entity-pos"))
                .addLore(LocalizationManager.get(player, "menu.goal.lore.variable-npc-pos"))
                .addLore(LocalizationManager.get(player, "menu.goal.lore.variable-entity-health")).addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.lore.command-checks")).setClickHandler(event ->
                {
                    // Cancelling stops the player from taking the button out of the menu; each
                    // click handler built in this method starts this way.
                    event.setCancelled(true);

                    // Middle-click: Löschen
                    if (event.getClick() == ClickType.MIDDLE)
                    {
                        ItemStack button = event.getCurrentItem();
                        // Clearing only updates the clicked item in place and leaves the menu
                        // open. The change reaches the goal only on save, which turns a null
                        // filter into "1".
                        data.filterExpression = null;
                        updateTargetFilterLore(button, null, player);
                        GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
                        return;
                    }

                    // The menu is closed before text entry starts; both input paths reopen it with
                    // the same data when they finish.
                    event.getWhoClicked().closeInventory();
                    // Servers at version 1.21.6 or newer get the dialog; older ones fall back to a
                    // chat conversation.
                    if (!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
                    {
                        openTargetFilterDialog(player, npc, data, fromList, null, data.filterExpression);
                    }
                    else
                    {
                        // A non-modal conversation keeps other chat reaching the player, disabled
                        // local echo keeps the typed text from being echoed back, typing "cancel"
                        // ends it, and the timeout comes from the plugin config.
                        new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel")
                                .withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(abandonedEvent ->
                                {
                                    Player current_player = (Player) abandonedEvent.getContext().getForWhom();

                                    // A graceful exit is the prompt returning END_OF_CONVERSATION.
                                    // Cancelling, timing out or any other canceller ends it
                                    // non-gracefully and plays the rejection sound.
                                    if (!abandonedEvent.gracefulExit())
                                    {
                                        current_player.playSound(current_player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                                        // A timeout gets only the sound, with no cancel message.
                                        if (!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
                                            LocalizedMessage.sendMessage(current_player, "menu.goal.message.input-cancelled", true);
                                    }
                                    // Runs for graceful and non-graceful ends alike, so the menu
                                    // always comes back. Scheduling it as a task moves the reopen
                                    // to a later server tick instead of running it inside the
                                    // conversation callback.
                                    Bukkit.getScheduler().runTask(NpcPlugin.plugin,
                                            () -> current_player.openInventory(getConfigurationInventory(npc, data, current_player, fromList)));
                                }).withFirstPrompt(new StringPrompt()
                                {
                                    @Override
                                    public @NotNull String getPromptText(@NotNull ConversationContext ctx)
                                    {
                                        return Prefix.PREFIX + LocalizationManager.get(player, "menu.goal.prompt.filter-expression") + "\n"
                                                + LocalizationManager.get((Player) ctx.getForWhom(), "misc.type.cancel");
                                    }

                                    @Override
                                    public @Nullable Prompt acceptInput(@NotNull ConversationContext ctx, @Nullable String input)
                                    {
                                        // A null input ends the conversation with the cancel
                                        // message and leaves the filter unchanged.
                                        if (input == null)
                                        {
                                            LocalizedMessage.sendMessage((Player) ctx.getForWhom(), "menu.goal.message.input-cancelled", true);
                                            return END_OF_CONVERSATION;
                                        }

                                        // A non-null result is the error text. The chat path
                                        // passes false as the second argument, where the dialog
                                        // path passes true.
                                        String error = PredicateParser.validateExpression(input, false, player);
                                        if (error != null)
                                        {
                                            ctx.getForWhom().sendRawMessage(LocalizationManager.get(player,
                                                    "menu.goal.message" + ".validation-error", error));
                                            // Returning this prompt asks again, so the player
                                            // retries until the input is valid, cancelled or timed
                                            // out.
                                            return this;
                                        }

                                        // Stored trimmed, so surrounding spaces never reach the
                                        // parser when the goal is saved.
                                        data.filterExpression = input.trim();
                                        ctx.getForWhom().sendRawMessage(LocalizationManager.get(player, "menu.goal.message.filter-set"));
                                        return END_OF_CONVERSATION;
                                    }
                                }).buildConversation(player).begin();
                    }
                }).build());

        // Custom Attack Range
        builder.setItem(13, new ItemBuilder(Material.COMPASS).setName(LocalizationManager.get(player, "menu.goal.setting.custom-attack-range"))
                .addLore(ChatColor.GRAY +
                        LocalizationManager.get(player, "menu.goal.current.toggle",
                                data.customAttackRange < 1.0 ? LocalizationManager.get(player, "menu.goal.message.disabled") : ChatColor.GREEN
                                        + String.format("%.1f", data.customAttackRange) + " blocks"))
                .addLore(" ").addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "1", "block"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "1", "block"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1", "blocks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset",
                        LocalizationManager.get(player, "menu.goal.message.disabled"))).setClickHandler(event ->
                {
                    // Slot 13 edits the custom range. This handler only produces -1, meaning
                    // disabled, or values from 1.0 upward, and any value below 1.0 is shown as
                    // disabled.
                    event.setCancelled(true);

                    // Middle-click: Zurücksetzen auf -1
                    if (event.getClick() == ClickType.MIDDLE)
                    {
                        double newRange = -1;
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 1.0f);
                        updateCustomAttackRangeLore(event.getCurrentItem(), newRange, player);
                        data.customAttackRange = newRange;
                        return;
                    }

                    // Starting from the current value means click types not handled below, such as
                    // a double click, leave it unchanged and end in the no-change sound.
                    double newRange = data.customAttackRange;
                    if (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT)
                    {
                        // Aus deaktiviert: Starte bei 1
                        if (data.customAttackRange < 1.0)
                            newRange = 1.0;
                            // Left-click: +1, Shift-Left: +0.1
                        else if (event.getClick() == ClickType.LEFT)
                        {
                            // Rounding to tenths removes binary drift. A sum that comes out as
                            // 2.4000000000000004 becomes round(24.000000000000004) / 10 = 2.4, so
                            // values stay clean for display and for the exact 1.0 comparison
                            // below.
                            newRange = Math.round((data.customAttackRange + 1.0) * 10.0) / 10.0;
                        }
                        else
                        {
                            newRange = Math.round((data.customAttackRange + 0.1) * 10.0) / 10.0;
                        }
                    }
                    else if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT)
                    {
                        // Bei 1: deaktivieren (-1)
                        if (data.customAttackRange == 1.0)
                            newRange = -1;
                            // Unter 1: nichts tun
                        else if (data.customAttackRange > 1.0)
                        {
                            // Right-click: -1, Shift-Right: -0.1
                            if (event.getClick() == ClickType.RIGHT)
                            {
                                // Values between 1.0 and 2.0 can fall below 1.0 here, e.g. 1.5 − 1
                                // = 0.5. Such a value is stored as the disabled marker −1.
                                newRange = Math.round((data.customAttackRange - 1.0) * 10.0) / 10.0;
                                if (newRange < 1.0)
                                    newRange = -1;
                            }
                            else
                            {
                                // Shift-right steps down by 0.1 without the below-1 check. From
                                // 1.1 it gives 1.0000000000000002, which rounds to exactly 1.0,
                                // and the next right or shift-right click then disables the range.
                                newRange = Math.round((data.customAttackRange - 0.1) * 10.0) / 10.0;
                            }
                        }
                    }

                    // Clamp zwischen -1 und 100
                    newRange = Math.clamp(newRange, -1, 100);

                    // Clamping to -1..100 caps growth. A left-click at 99.5 gives 100.5, which is
                    // clamped to 100. At 100 a further left-click yields 101, clamped back to 100,
                    // so this check finds no change and plays the lower no-change sound.
                    if (newRange != data.customAttackRange)
                    {
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, 1.2f);
                        updateCustomAttackRangeLore(event.getCurrentItem(), newRange, player);
                        data.customAttackRange = newRange;
                    }
                    else
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
                }).build());

        //Speed
        builder.setItem(15, new ItemBuilder(Material.FEATHER).setName(LocalizationManager.get(player, "menu.goal.setting.speed"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.no-unit", String.format("%.2f", data.speed)))
                .addLore(" ").addLore(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "0.05"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "0.05"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "0.01"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(0.25))).setClickHandler(event ->
                {
                    event.setCancelled(true);

                    // Middle-click resets to 0.25, the same default a new goal gets in
                    // AttackEntityData.
                    if (event.getClick() == ClickType.MIDDLE)
                    {
                        double newSpeed = 0.25;
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
                        updateSpeedLore(event.getCurrentItem(), newSpeed, player);
                        data.speed = newSpeed;
                        return;
                    }

                    // Reading the click type and applying the limits and step sizes are left to
                    // GUIUtils.handleNumericClick. It hands the candidate speed and a sound pitch
                    // to the callback below.
                    GUIUtils.handleNumericClick(event, data.speed, 0.1, 1.0, 0.05, 0.01, 0.05, 0.01, (newSpeed, pitch) ->
                    {
                        // Rounds to hundredths, so drift such as 0.30000000000000004 becomes
                        // round(30.000000000000004) / 100 = 0.3. The comparison then sees an
                        // unchanged value as equal.
                        newSpeed = Math.round(newSpeed * 100.0) / 100.0;
                        if (newSpeed != data.speed)
                        {
                            GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
                            updateSpeedLore(event.getCurrentItem(), newSpeed, player);
                            data.speed = newSpeed;
                        }
                        else
                            GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
                    });
                }).build());

        // Back and Save buttons
        builder.setItem(-1, new ItemBuilder(Material.LIME_DYE).setName(LocalizationManager.get(player, "menu.goal.save.title"))
                .setLore(LocalizationManager.get(player, "menu.goal.save.description")).setClickHandler(event ->
                {
                    event.setCancelled(true);

                    // An empty filter is saved as the expression "1". Because of this, createGoal
                    // always receives a non-empty expression and builds a PredicateParser instead
                    // of clearing the filter.
                    if (data.filterExpression == null || data.filterExpression.isEmpty())
                        data.filterExpression = "1";

                    // Writes the pending values into the goal, creating it and adding it to the
                    // NPC if it is new; markChange is called only after that write.
                    data.createGoal(npc);
                    npc.markChange();
                    GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                    // Returns to page 1 of the goal list, whichever page the goal was opened from.
                    event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), fromList, 1));
                }).build());

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);
            // A null goal means a new goal that was never saved, so back leads to the add-goal
            // menu instead of the goal list.
            if (data.goal == null)
                event.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), fromList));
            else
                event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), fromList, 1));
        });

        return builder.fillOut().build();
    }

    /**
     * Rewrites the range button's lore after a click so the whole menu need not be rebuilt. Its
     * lines must stay identical to those set up for slot 13. A null item or meta leaves the button
     * as it is.
     */
    private void updateCustomAttackRangeLore(@Nullable ItemStack button, double range, @NotNull Player player)
    {
        if (button == null)
            return;

        ItemMeta meta = button.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle",
                range < 1.0 ? LocalizationManager.get(player, "menu.goal.message.disabled") : ChatColor.GREEN
                        + String.format("%.1f", range) + " blocks"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "1", "block"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "1", "block"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", LocalizationManager.get(player, "menu.goal.message.disabled")));

        meta.setLore(lore);
        button.setItemMeta(meta);
    }

    /**
     * Updates the target filter button lore and material based on filter expression.
     *
     * @param button Button to update
     * @param expression Current expression
     * @param player Player viewing the menu
     */
    private void updateTargetFilterLore(@Nullable ItemStack button, @NotNull String expression, @NotNull Player player)
    {
        if (button == null)
            return;

        // Null and empty both count as no filter, which matches the material chosen when the menu
        // is first built.
        boolean hasFilter = expression != null && !expression.isEmpty();

        // Change material based on filter state
        if (hasFilter)
            button.setType(Material.WRITTEN_BOOK);
        else
            button.setType(Material.WRITABLE_BOOK);

        // The meta is read after setType, so the lore is written onto the meta of the book type
        // just set.
        ItemMeta meta = button.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle",
                hasFilter ? ChatColor.GREEN + truncate(expression) : LocalizationManager.get(player, "menu.goal.value.none")));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.action.click-edit-filter"));
        lore.add(LocalizationManager.get(player, "menu.goal.action.middle-clear"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.lore.available-variables"));
        lore.add(LocalizationManager.get(player, "menu.goal.lore.variable-distance"));
        lore.add(LocalizationManager.get(player, "menu.goal.lore.variable-entity-pos"));
        lore.add(LocalizationManager.get(player, "menu.goal.lore.variable-npc-pos"));
        lore.add(LocalizationManager.get(player, "menu.goal.lore.variable-entity-health"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.lore.command-checks"));

        meta.setLore(lore);
        button.setItemMeta(meta);
    }

    /**
     * Uses the same pattern for the speed button. Its lines mirror the initial lore of slot 15,
     * including the 0.25 reset value.
     */
    private void updateSpeedLore(@Nullable ItemStack button, double speed, @NotNull Player player)
    {
        if (button == null)
            return;

        ItemMeta meta = button.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(LocalizationManager.get(player, "menu.goal.current.no-unit", String.format("%.2f", speed)));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "0.05"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "0.05"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "0.01"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)));

        meta.setLore(lore);
        button.setItemMeta(meta);
    }

    /**
     * Opens the dialog UI for filter input.
     *
     * @param player Player
     * @param npc NPC
     * @param data Goal data
     * @param fromList If opened from list
     * @param error Error message if validation failed
     * @param enteredExpr Previously entered expression
     */
    private void openTargetFilterDialog(@NotNull Player player, @NotNull NPC npc, @NotNull AttackEntityData data, boolean fromList,
                                        @Nullable String error, @Nullable String enteredExpr)
    {
        // Opens a dialog prefilled with enteredExpr and showing error. Both the back action and a
        // null input return to the menu without touching the data.
        DialogMenu.defaultErrorDialog(player, enteredExpr, error, p -> p.openInventory(getConfigurationInventory(npc, data, p, fromList)),
                (p, input) ->
                {
                    if (input == null)
                    {
                        p.openInventory(getConfigurationInventory(npc, data, p, fromList));
                        return;
                    }

                    // Only an input that passes validation is stored, and it is stored trimmed.
                    String validationError = PredicateParser.validateExpression(input, true, p);
                    if (validationError != null)
                    {
                        // Reopening the dialog recursively carries the rejected input and its red
                        // error. The player then sees the text to correct instead of an empty
                        // field.
                        openTargetFilterDialog(p, npc, data, fromList, ChatColor.RED + validationError, input);
                        return;
                    }

                    data.filterExpression = input.trim();
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
                    p.openInventory(getConfigurationInventory(npc, data, p, fromList));
                }, LocalizationManager.get(player, "menu.goal.prompt.filter-simple"), LocalizationManager.get(player, "misc.ok"),
                LocalizationManager.get(player, "misc.back"), LocalizationManager.get(player, "menu.goal.setting.target-filter"));
    }

    @Override
    public @NotNull String getConfigurationDisplay(@NotNull AttackEntityGoal goal, @NotNull Player player)
    {
        // Summarises the saved goal itself rather than pending menu data, with one bullet line for
        // each setting.
        StringBuilder display = new StringBuilder();
        display.append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.priority")).append(": ")
                .append(ChatColor.WHITE).append(getPriorityLocalization(goal.getPriority(), player));
        // Only exactly -1 shows as disabled here, whereas the menu shows any value below 1.0 as
        // disabled.
        display.append("\n").append(ChatColor.GRAY).append("• ")
                .append(LocalizationManager.get(player, "menu.goal.setting.custom-attack-range")).append(": ").append(ChatColor.WHITE)
                .append(goal.getCustomAttackRange() == -1 ? LocalizationManager.get(player, "menu.goal.message.disabled") :
                        String.format("%.1f", goal.getCustomAttackRange()) + ChatColor.GRAY + " blocks");

        display.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.speed"))
                .append(": ").append(ChatColor.WHITE).append(String.format("%.2f", goal.getSpeed()));

        // A missing filter, a null expression or one made only of whitespace all show as "none" in
        // red.
        if (goal.getTargetFilter() == null || goal.getTargetFilter().expression() == null || goal.getTargetFilter().expression().trim()
                .isEmpty())
            display.append("\n").append(ChatColor.GRAY).append("• ")
                    .append(LocalizationManager.get(player, "menu.goal.setting.target-filter")).append(": ").append(ChatColor.RED)
                    .append(LocalizationManager.get(player, "menu.goal.value.none"));
        else
            display.append("\n").append(ChatColor.GRAY).append("• ")
                    .append(LocalizationManager.get(player, "menu.goal.setting.target-filter")).append(": ").append(ChatColor.WHITE)
                    .append(truncate(goal.getTargetFilter().expression()));

        return display.toString();
    }

    /**
     * Configuration data for AttackEntity goal.
     */
    public static class AttackEntityData extends ConfigurationData<AttackEntityGoal>
    {

        /**
         * -1 marks the custom range as disabled.
         */
        private double customAttackRange;
        /**
         * Null or empty means no filter while editing; save replaces it with "1".
         */
        private String filterExpression;
        private double speed;

        /**
         * A null goal means a new goal, with defaults of range -1, no filter and speed 0.25.
         * Otherwise the goal's current values are copied, with the filter taken as its expression
         * text.
         */
        protected AttackEntityData(@Nullable AttackEntityGoal goal)
        {
            super(goal);
            this.customAttackRange = goal != null ? goal.getCustomAttackRange() : -1;
            this.filterExpression = goal != null && goal.getTargetFilter() != null ? goal.getTargetFilter().expression() : null;
            this.speed = goal != null ? goal.getSpeed() : 0.25;
        }

        @Override
        protected @NotNull AttackEntityGoal createGoal(@NotNull NPC npc)
        {
            // An existing goal is changed in place rather than replaced. A new goal is built from
            // the pending values and added to the NPC, and this.goal is set, so a second call
            // updates it instead of adding another.
            if (this.goal != null)
            {

                this.goal.setCustomAttackRange(customAttackRange);
                this.goal.setSpeed(speed);
                // Each save builds a fresh PredicateParser from the stored text; empty text clears
                // the goal's filter.
                if (filterExpression != null && !filterExpression.isEmpty())
                    this.goal.setTargetFilter(new PredicateParser<>(filterExpression));
                else
                    this.goal.setTargetFilter(null);
            }
            else
            {
                RegistryPredicate<LivingEntity> filter = null;
                if (filterExpression != null && !filterExpression.isEmpty())
                    filter = new PredicateParser<>(filterExpression);

                this.goal = new AttackEntityGoal(filter, customAttackRange, this.speed);
                npc.addGoal(this.goal);
            }
            // Both branches end by passing the goal to the createGoal overload that takes a goal,
            // and return its result.
            return createGoal(this.goal);
        }
    }
}
