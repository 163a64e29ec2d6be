/*
 * Builds the chest menu for editing a wander goal, with four items for the minimum delay, maximum
 * delay, radius and speed, plus save and back buttons. Every click handler captures the same
 * WanderData object, changes one of its fields and rewrites the clicked item's lore in place, so
 * the inventory is never rebuilt during editing. Edits stay only in that data object until the
 * save button calls createGoal, which writes them into the existing WanderGoal or creates and adds
 * a new one, then marks the NPC as changed. getConfigurationDisplay turns a stored goal back into
 * a multi-line summary.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.npc.api.ai.goals.WanderGoal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.GoalGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration handler for Wander goals.
 * Handles the GUI for setting delays, radius, and speed.
 */
public final class WanderConfiguration extends GoalConfigurator<WanderGoal, WanderConfiguration.WanderData>
{
    WanderConfiguration()
    {
        // WanderData::new is the factory the base class uses to make the data object from an
        // existing goal, or from null for a new one.
        super(Material.FEATHER, "menu.goal.name.wander", "menu.goal.description.wander", 13,
                WanderData::new);
    }

    /**
     * The inventory has 27 slots, and its title is the NPC's legacy-formatted name, a dark gray
     * ">>" and the localized menu label with its colors stripped. All handlers read and write the
     * single data instance passed in, so values survive while the player clicks around.
     */
    @NotNull
    @Override
    public Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable WanderData data, @NotNull Player player, boolean isList)
    {
        InventoryBuilder inventory = new InventoryBuilder(npc, 27,
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
                        LocalizationManager.get(player, "menu.goal.configure.wander")));

        // Add configuration items
        inventory.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
        // The callback reopens this same menu with the same data object, so unsaved delay, radius
        // and speed edits persist through the condition editor and back.
        inventory.setItem(CONDITION_SLOT, createConditionItem(data, player, p -> p.openInventory(getConfigurationInventory(npc, data, player, isList))));

        // The lore shows the value both in ticks and in seconds at 20 ticks per second, e.g. 40
        // ticks gives "2.0". These lines must stay in the same order as the list in
        // updateMinDelayLore, because clicks replace this lore with that list.
        inventory.setItem(10, new ItemBuilder(Material.CLOCK)
                .setName(LocalizationManager.get(player, "menu.goal.setting.min-delay"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.value", data.minDelay, "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.ticks.seconds",
                        String.format("%.1f", data.minDelay / 20.0)))
                .addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(40)))
                .setClickHandler(event ->
                {
                    // Cancelling the event stops the player from picking up or moving the menu
                    // item.
                    event.setCancelled(true);

                    // Handle middle click reset
                    if (event.getClick() == ClickType.MIDDLE) {
                        // The reset targets 40 but is capped below the current maximum so that
                        // minDelay < maxDelay still holds; with maxDelay 30 the reset gives 29.
                        int newMinDelay = Math.min(40, data.maxDelay - 1);
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1F, 1f);
                        // Only the clicked item's lore is redrawn; the seconds line is recomputed
                        // from the new value.
                        updateMinDelayLore(event.getCurrentItem(), newMinDelay, player);
                        data.minDelay = newMinDelay;
                        return;
                    }

                    // The bounds are suppliers, so they are evaluated at click time and see the
                    // current maxDelay even if it changed after this menu was built. The step
                    // values match the 10 and 1 tick amounts advertised in the lore.
                    GUIUtils.handleNumericClick(
                            event,
                            data.minDelay,
                            () -> 1.0, // Min value
                            () -> data.maxDelay - 1, // Max value: maxDelay - 1
                            10.0,
                            1.0,
                            10.0,
                            1.0,
                            (newValue, pitch) ->
                            {
                                // The callback also runs when the value can't move, for example at
                                // a bound, so the comparison picks a clicking sound for a real
                                // change and the low hat sound for no change.
                                int newMinDelay = (int) newValue;

                                if (newMinDelay != data.minDelay)
                                {
                                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1F, pitch);
                                    updateMinDelayLore(event.getCurrentItem(), newMinDelay, player);
                                    data.minDelay = newMinDelay;
                                }
                                else GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1F, 0.7F);
                            }
                    );
                })
                .build());

        // This is the mirror of the minimum delay item, with a reset value of 140 and the seconds
        // line derived the same way, e.g. 140 ticks gives "7.0".
        inventory.setItem(12, new ItemBuilder(Material.CLOCK)
                .setName(LocalizationManager.get(player, "menu.goal.setting.max-delay"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.value", data.maxDelay, "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.ticks.seconds",
                        String.format("%.1f", data.maxDelay / 20.0)))
                .addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(140)))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);

                    // Handle middle click reset
                    if (event.getClick() == ClickType.MIDDLE) {
                        // The reset is raised above the current minimum when needed; with minDelay
                        // 200 the maximum becomes 201 instead of 140.
                        int newMaxDelay = Math.max(140, data.minDelay + 1);
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1F, 1f);
                        updateMaxDelayLore(event.getCurrentItem(), newMaxDelay, player);
                        data.maxDelay = newMaxDelay;
                        return;
                    }

                    // The lower bound is read live as minDelay + 1, and the upper bound is fixed
                    // at 1000 ticks.
                    GUIUtils.handleNumericClick(
                            event,
                            data.maxDelay,
                            () -> data.minDelay + 1, // Min value
                            () -> 1000.0, // Max value
                            10.0,
                            1.0,
                            10.0,
                            1.0,
                            (newValue, pitch) ->
                            {
                                int newMaxDelay = (int) newValue;

                                if (newMaxDelay != data.maxDelay)
                                {
                                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1F, pitch);
                                    updateMaxDelayLore(event.getCurrentItem(), newMaxDelay, player);
                                    data.maxDelay = newMaxDelay;
                                }
                                else GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1F, 0.7F);
                            }
                    );
                })
                .build());

        // The radius uses whole blocks with 1 and 5 block steps and resets to 10.
        inventory.setItem(14, new ItemBuilder(Material.COMPASS)
                .setName(LocalizationManager.get(player, "menu.goal.setting.radius"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.value", data.radius, "blocks"))
                .addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "1", "block"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "1", "block"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "5", "blocks"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(10)))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);

                    // Handle middle click reset
                    if (event.getClick() == ClickType.MIDDLE) {
                        int newRadius = 10;
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1F, 1f);
                        updateRadiusLore(event.getCurrentItem(), newRadius, player);
                        data.radius = newRadius;
                        return;
                    }

                    // Plain numeric bounds 1 and 100 are passed here instead of suppliers, because
                    // the radius does not depend on another field.
                    GUIUtils.handleNumericClick(
                            event,
                            data.radius,
                            1, // Min value
                            100, // Max value
                            1,
                            5,
                            1,
                            5,
                            (newValue, pitch) ->
                            {
                                // The new value is truncated to an int before comparing, so a
                                // value that matches the current radius after truncation counts as
                                // no change.
                                int newRadius = (int) newValue;

                                if (newRadius != data.radius)
                                {
                                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1F, pitch);
                                    updateRadiusLore(event.getCurrentItem(), newRadius, player);
                                    data.radius = newRadius;
                                }
                                else GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1F, 0.7F);
                            }
                    );
                })
                .build());

        // The speed has no unit and is always shown with two decimals, e.g. 0.25 prints as "0.25".
        inventory.setItem(16, new ItemBuilder(Material.FEATHER)
                .setName(LocalizationManager.get(player, "menu.goal.setting.speed"))
                .addLore(LocalizationManager.get(player, "menu.goal.current.no-unit",
                        String.format("%.2f", data.speed)))
                .addLore(" ")
                .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "0.05"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "0.05"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "0.01"))
                .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);

                    // Handle middle click reset
                    if (event.getClick() == ClickType.MIDDLE) {
                        double newSpeed = 0.25;
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1F, 1f);
                        updateSpeedLore(event.getCurrentItem(), newSpeed, player);
                        data.speed = newSpeed;
                        return;
                    }

                    // The speed moves between 0.01 and 1.0 in steps of 0.05 and 0.01, matching the
                    // lore.
                    GUIUtils.handleNumericClick(
                            event,
                            data.speed,
                            0.01, // Min value
                            1.0, // Max value
                            0.05,
                            0.01,
                            0.05,
                            0.01,
                            (newValue, pitch) ->
                            {
                                // Round to 2 decimal places
                                double newSpeed = Math.round(newValue * 100.0) / 100.0;

                                // An exact double comparison works here only because both sides
                                // are already rounded to hundredths. Without the rounding, 0.25 +
                                // 0.05 would give 0.30000000000000004, which would then be stored
                                // and compared.
                                if (newSpeed != data.speed)
                                {
                                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1F, pitch);
                                    updateSpeedLore(event.getCurrentItem(), newSpeed, player);
                                    data.speed = newSpeed;
                                }
                                else GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1F, 0.7F);
                            }
                    );
                })
                .build());

        // Save button
        inventory.setItem(-1, new ItemBuilder(Material.LIME_DYE)
                .setName(LocalizationManager.get(player, "menu.goal.save.title"))
                .setLore(LocalizationManager.get(player, "menu.goal.save.description"))
                .setClickHandler(event ->
                {
                    // Saving commits every field at once through createGoal; after that the player
                    // is sent to page 1 of the goal list.
                    event.setCancelled(true);
                    data.createGoal(npc);
                    // The NPC is flagged as changed after the goal is written, so the new settings
                    // are included in whatever the NPC does with pending changes.
                    npc.markChange();
                    GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1F, 1.5f);
                    event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
                })
                .build());

        // Back button
        inventory.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1F, 0.8F);

            // A null goal means this data was made for a goal that has not been saved yet, so back
            // returns to the add-goal menu. Otherwise it returns to the goal list, and unsaved
            // edits are dropped with the data object.
            if (data.goal == null)
                event.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
            else event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
        });

        return inventory.fillOut().build();
    }

    /**
     * This rebuilds the whole lore list rather than patching one line, so it must produce the same
     * lines as the minimum delay item's builder. The display name is left untouched because only
     * the lore is replaced.
     */
    private void updateMinDelayLore(@Nullable ItemStack item, int minDelay, @NotNull Player player)
    {
        // A click on an empty slot or an item without meta has nothing to redraw, so the method
        // returns early. The caller still stores the new value in the data.
        if(item == null) return;
        ItemMeta meta = item.getItemMeta();
        if(meta == null) return;

        List<String> lore = new ArrayList<>();
        lore.add(LocalizationManager.get(player, "menu.goal.current.value", minDelay, "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.current.ticks.seconds",
                String.format("%.1f", minDelay / 20.0)));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(40)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * This is the same rebuild as updateMinDelayLore, with the maximum delay value and the reset
     * value of 140.
     */
    private void updateMaxDelayLore(@Nullable ItemStack item, int maxDelay, @NotNull Player player)
    {
        if(item == null) return;
        ItemMeta meta = item.getItemMeta();
        if(meta == null) return;

        List<String> lore = new ArrayList<>();
        lore.add(LocalizationManager.get(player, "menu.goal.current.value", maxDelay, "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.current.ticks.seconds",
                String.format("%.1f", maxDelay / 20.0)));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(140)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * This rebuilds the radius lore without a seconds line, so it has one line fewer than the
     * delay items.
     */
    private void updateRadiusLore(@Nullable ItemStack item, int radius, @NotNull Player player)
    {
        if(item == null) return;

        ItemMeta meta = item.getItemMeta();
        if(meta == null) return;

        List<String> lore = new ArrayList<>();
        lore.add(LocalizationManager.get(player, "menu.goal.current.value", radius, "blocks"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "1", "block"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "1", "block"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "5", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(10)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * The speed is formatted to two decimals here too, so the rewritten lore matches how the item
     * first showed it.
     */
    private void updateSpeedLore(@Nullable ItemStack item, double speed, @NotNull Player player)
    {
        if(item == null) return;

        ItemMeta meta = item.getItemMeta();
        if(meta == null) return;

        List<String> lore = new ArrayList<>();
        lore.add(LocalizationManager.get(player, "menu.goal.current.no-unit", String.format("%.2f", speed)));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "0.05"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "0.05"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "0.01"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    @NotNull
    @Override
    public String getConfigurationDisplay(@NotNull WanderGoal goal, @NotNull Player player)
    {
        // The summary is one string with "\n" separators, one bullet per setting. Delays appear as
        // ticks plus seconds, e.g. 140 gives "140 ticks (7.0s)", and speed is shown to two
        // decimals.
        return ChatColor.GRAY + "\u2022 " + LocalizationManager.get(player, "menu.goal.setting.priority")
                + ": " + ChatColor.WHITE + getPriorityLocalization(goal.getPriority(), player) + "\n"
                + ChatColor.GRAY + "\u2022 " + LocalizationManager.get(player, "menu.goal.setting.min-delay")
                + ": " + ChatColor.WHITE + goal.getMinDelay() + ChatColor.GRAY + " ticks"
                + ChatColor.DARK_GRAY + " (" + String.format("%.1f", goal.getMinDelay() / 20.0) + "s)\n"
                + ChatColor.GRAY + "\u2022 " + LocalizationManager.get(player, "menu.goal.setting.max-delay")
                + ": " + ChatColor.WHITE + goal.getMaxDelay() + ChatColor.GRAY + " ticks"
                + ChatColor.DARK_GRAY + " (" + String.format("%.1f", goal.getMaxDelay() / 20.0) + "s)\n"
                + ChatColor.GRAY + "\u2022 " + LocalizationManager.get(player, "menu.goal.setting.radius")
                + ": " + ChatColor.WHITE + goal.getRadius() + ChatColor.GRAY + " blocks\n"
                + ChatColor.GRAY + "\u2022 " + LocalizationManager.get(player, "menu.goal.setting.speed")
                + ": " + ChatColor.WHITE + String.format("%.2f", goal.getSpeed());
    }

    @Override
    @NotNull
    protected Class<WanderGoal> getGoalClass()
    {
        return WanderGoal.class;
    }

    /**
     * Data class for Wander goal configuration.
     */
    public static class WanderData extends ConfigurationData<WanderGoal>
    {
        /**
         * The delays are counted in ticks and the radius in blocks. Through this menu the delays
         * keep minDelay < maxDelay, and the values from an edited goal are taken as they are
         * without checks.
         */
        private int minDelay, maxDelay, radius;
        private double speed;

        /**
         * Creates WanderData with values from an existing goal (for editing)
         * or default values (for creating new).
         */
        protected WanderData(@Nullable WanderGoal goal)
        {
            super(goal);
            // When a goal is given, all four fields are copied from it for editing; otherwise the
            // defaults 40, 140, 10 and 0.25 match the middle-click reset values in the menu.
            this.minDelay = goal != null ? goal.getMinDelay() : 40;
            this.maxDelay = goal != null ? goal.getMaxDelay() : 140;
            this.radius = goal != null ? goal.getRadius() : 10;
            this.speed = goal != null ? goal.getSpeed() : 0.25;
        }

        @Override
        @NotNull
        protected WanderGoal createGoal(@NotNull NPC npc)
        {
            // An existing goal is changed in place with its setters, so the NPC keeps the same
            // goal object and no duplicate is added.
            if (goal != null)
            {
                goal.setMinDelay(minDelay);
                goal.setMaxDelay(maxDelay);
                goal.setRadius(radius);
                goal.setSpeed(speed);
            }
            else
            {
                // The constructor takes the radius first and then the delays and speed, which
                // differs from the field order. The new goal is stored in goal, so a second save
                // through this data updates it instead of adding another.
                goal = new WanderGoal(radius, minDelay, maxDelay, speed);
                npc.addGoal(goal);
            }

            // The finished goal is passed to the base class's createGoal overload, whose result is
            // what this method returns.
            return createGoal(goal);
        }
    }
}
