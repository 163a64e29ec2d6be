/*
 * Builds the menus for editing an NPC's goals: a paged list of its current goals with an add
 * button, a grid of every registered goal configurator for adding a goal, and a two-button
 * confirmation for deleting one. Each goal in the list is shown and opened through the
 * GoalConfigurator found for it. A right click on a goal leads to the confirmation, and any other
 * click opens that goal's configuration inventory. Adding, deleting and cancelling return to page
 * 1 of the list, and its back arrow leads to NpcGUI.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.plugin.goals.GoalConfigurator;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.PageInventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * GUI for managing goals (AI) for an NPC.
 */
public class GoalGUI
{

    /**
     * Returns the goal inventory for the given NPC.
     *
     * @param npc    The NPC whose goals are to be displayed.
     * @param player The player who will see the inventory.
     * @return The inventory.
     */
    @NotNull
    public static Inventory getGoalInventory(@NotNull NPC npc, @NotNull Player player, boolean isList, int page)
    {
        // The paged builder gets one item per goal from getItemsFromGoals and a hotbar holding the
        // add button; that button opens the add menu for the player who clicked.
        var builder = new PageInventoryBuilder(
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.title")),
                npc,
                getItemsFromGoals(npc.getGoals(), player, isList),
                true,
                new PageInventoryBuilder.Hotbar(3,
                        SkullBuilder.LIME_PLUS.clone()
                                .setName(LocalizationManager.get(player, "menu.goal.add.title"))
                                .setLore(LocalizationManager.get(player, "menu.goal.add.description"))
                                .setClickHandler(e ->
                                {
                                    e.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                                    e.getWhoClicked().openInventory(getAddGoalInventory(npc, (Player) e.getWhoClicked(), isList));
                                })
                                .build()
                )
        );
        // The back arrow returns to the NPC's main menu, built with build() for the clicking
        // player.
        builder.setArrowBackEvent(e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            e.getWhoClicked().openInventory(NpcGUI.getInventory(npc, (Player) e.getWhoClicked(), isList).build());
        });
        // Free slots are filled with blank-named, tooltip-hidden panes whose handler only cancels
        // the click and plays a quiet high click; getInventory picks the requested page.
        return builder
                .withBorder()
                .withPlaceHolder(
                        new ItemBuilder(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                                .setName(" ")
                                .hideFlags(true)
                                .hideAttributes()
                                .hideTooltip()
                                .setClickHandler(e ->
                                {
                                    e.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 0.5f, 1.5f);
                                })
                                .build()
                )
                .getInventory(page, player);
    }

    /**
     * Returns the inventory for adding a new goal.
     *
     * @param npc    The NPC to which the goal is to be added.
     * @param player The player who will see the inventory.
     * @return The inventory.
     */
    @NotNull
    public static Inventory getAddGoalInventory(@NotNull NPC npc, @NotNull Player player, boolean isList)
    {
        // A 36-slot menu where each registered configurator places its own icon at the slot it
        // reports through getSlot().
        var builder = new InventoryBuilder(
                npc,
                36,
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.add.title"))
        );

        // Add goal selection items
        GoalConfigurator.getGoalConfiguratorMap().values().forEach(goalConfig -> builder.setItem(goalConfig.getSlot(),
                new ItemBuilder(goalConfig.getIcon())
                        .hideAttributes()
                        .hideFlags(true)
                        .setName(LocalizationManager.get(player, goalConfig.getNameKey()))
                        .setLore(LocalizationManager.get(player, goalConfig.getDescriptionKey()))
                        .setClickHandler(e ->
                        {
                            e.setCancelled(true);
                            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                            // The configuration inventory is built for the player who clicked, and
                            // the null goal marks that a new goal is being created.
                            e.getWhoClicked().openInventory(goalConfig.getConfigurationInventory(npc, null, (Player) e.getWhoClicked(), isList)); // Pass null for new goal
                        })
                        .build()
        ));

        // Back button
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            // The back button always returns to page 1 of the goal list.
            e.getWhoClicked().openInventory(getGoalInventory(npc, (Player) e.getWhoClicked(), isList, 1));
        });

        // Unlike CombatGUI, this menu is finished with fillOut and then built into an inventory
        // right away.
        return builder.fillOut().build();
    }

    /**
     * Converts a list of goals into a list of ItemStacks.
     *
     * @param goals  The list of goals.
     * @param player The player who will see the items.
     * @return The list of ItemStacks.
     */
    @NotNull
    private static List<ItemStack> getItemsFromGoals(@NotNull List<Goal> goals, @NotNull Player player, boolean isList)
    {
        List<ItemStack> items = new ArrayList<>();

        // Items are added in the order of the goal list, so the paged menu shows goals in that
        // same order.
        for (var goal : goals)
        {
            // A goal without a registered configurator falls back to a PAPER icon and empty
            // localization keys, and gets no configuration lore.
            GoalConfigurator<Goal, ?> configurator = GoalConfigurator.getGoalConfigurator(goal);
            Material mat = configurator == null ? Material.PAPER : configurator.getIcon();
            String localizationKey = configurator == null ? "" : configurator.getNameKey();
            String descLocalizationKey = configurator == null ? "" : configurator.getDescriptionKey();


            var itemBuilder = new ItemBuilder(mat)
                    .hideAttributes()
                    .hideFlags(true)
                    .setName(LocalizationManager.get(player, localizationKey))
                    .setLore(LocalizationManager.get(player, descLocalizationKey))
                    .addLore(" ");
            // The configurator's description of the goal's current settings sits between the two
            // spacer lines.
            if (configurator != null)
                itemBuilder.addLore(configurator.getConfigurationDisplay(goal, player));
            var item = itemBuilder
                    .addLore(" ")
                    .addLore(LocalizationManager.get(player, "menu.goal.action.right-click-delete"))
                    .setClickHandler(e ->
                    {
                        e.setCancelled(true);
                        // The NPC is taken from the holder of the clicked inventory, since this
                        // method receives no NPC; the list inventory is built with the NPC passed
                        // to PageInventoryBuilder.
                        NPC npc = (NPC) e.getInventory().getHolder();
                        // Any right click, shifted or not, opens the delete confirmation and
                        // returns early, so the configurator below is not opened.
                        if (e.getClick().isRightClick())
                        {
                            Player p = (Player) e.getWhoClicked();
                            GUIUtils.playSoundForPlayer(e, Sound.BLOCK_LAVA_POP, 1f, 0.8f);
                            // The confirmation title joins the goal menu title with the goal's
                            // stripped localized name.
                            var confirmInventory = new InventoryBuilder(npc, 27,
                                    LocalizationManager.get(p, "menu.goal.title") + ChatColor.DARK_GRAY +
                                            " >> " + ChatColor.stripColor(LocalizationManager.get(p, localizationKey))
                            );
                            confirmInventory.setItem(12,
                                    SkullBuilder.CHECKMARK.clone()
                                            .setName(LocalizationManager.get(p, "menu.goal.delete.confirm.title"))
                                            .setLore(LocalizationManager.get(p, "menu.goal.delete.confirm.description"))
                                            .setClickHandler(e2 ->
                                            {
                                                e2.setCancelled(true);
                                                GUIUtils.playSoundForPlayer(e2, Sound.BLOCK_ANVIL_DESTROY, 1f, 1f);
                                                // Removes the exact goal object captured when the
                                                // list item was built, marks the NPC as changed,
                                                // reports success in chat and returns to page 1.
                                                npc.removeGoal(goal);
                                                npc.markChange();
                                                p.sendMessage(LocalizationManager.get(p, "menu.goal.delete.success"));
                                                e2.getWhoClicked().openInventory(getGoalInventory(npc, (Player) e2.getWhoClicked(), isList, 1));
                                            })
                                            .build()
                            );
                            confirmInventory.setItem(14,
                                    SkullBuilder.RED_X.clone()
                                            .setName(LocalizationManager.get(p, "misc.cancel"))
                                            .setClickHandler(e2 ->
                                            {
                                                e2.setCancelled(true);
                                                GUIUtils.playSoundForPlayer(e2, Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
                                                // Cancel changes nothing and returns to page 1 of
                                                // the goal list.
                                                e2.getWhoClicked().openInventory(getGoalInventory(npc, (Player) e2.getWhoClicked(), isList, 1));
                                            })
                                            .build()
                            );
                            p.openInventory(confirmInventory.fillOut().build());
                            return;
                        }
                        // Left and other non-right clicks open the goal's configurator with the
                        // existing goal, so it edits that goal instead of creating one.
                        GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                        e.getWhoClicked().openInventory(configurator.getConfigurationInventory(npc, goal, (Player) e.getWhoClicked(), isList)); // Open configurator for existing goal
                    })
                    .build();

            // Every goal yields exactly one item, whether or not a configurator was found for it.
            items.add(item);
        }

        return items;
    }
}
