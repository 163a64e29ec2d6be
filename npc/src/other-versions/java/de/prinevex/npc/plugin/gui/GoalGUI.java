/*
 * Builds the chest menus for listing, adding and deleting an NPC's goals, and wires their click
 * handlers so a player can move between them. getGoalInventory shows a paginated list of items
 * made by getItemsFromGoals, with a hotbar button that opens getAddGoalInventory and a back arrow
 * to the NPC's main menu. getAddGoalInventory places one icon for each registered GoalConfigurator
 * at that configurator's own slot. Each goal item opens its configurator on a non-right click, or
 * a two-button delete confirmation on a right click. The isList flag is passed unchanged through
 * every handler, so each menu reached carries the same value.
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
 * Manages the GUI for configuring NPC goals/behaviors. Provides interfaces for goal management (add/edit/delete)
 */
public class GoalGUI
{

	/**
	 * Creates main goal management interface with paginated list of current NPC goals.
	 *
	 * @param npc          The target NPC to configure
	 * @param player       The player viewing the inventory (for language)
	 * @param isList       Whether this NPC is part of a list (for navigation)
	 * @param page         Current page number (1-based)
	 * @return Goal management inventory
	 */
	@NotNull
	public static Inventory getGoalInventory(@NotNull final NPC npc, @NotNull final Player player, final boolean isList, final int page)
	{
		// The title is the NPC's legacy-formatted name, a dark gray separator and the localized
		// menu title with its color codes stripped.
		final PageInventoryBuilder pageInventoryBuilder = new PageInventoryBuilder(npc.getName().toLegacy(false) + ChatColor.DARK_GRAY
				+ " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.title")), npc,
				getItemsFromGoals(npc.getGoals(), player, isList), true, new PageInventoryBuilder.Hotbar(3,
						SkullBuilder.LIME_PLUS.setName(LocalizationManager.get(player, "menu.goal.add.title"))
								.setLore(LocalizationManager.get(player, "menu.goal.add.description")).setClickHandler(event ->
								{
									// Every handler cancels the click first, so the clicked item
									// stays in the menu instead of being picked up.
									event.setCancelled(true);
									GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 1f);
									event.getWhoClicked().openInventory(getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
								}).build()));

		// The back arrow reopens the NPC's main menu, with a lower pitch (0.8) than forward
		// navigation clicks.
		pageInventoryBuilder.setArrowBackEvent(event ->
		{
			event.setCancelled(true);
			GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8f);
			event.getWhoClicked().openInventory(NpcGUI.getInventory(npc, (Player) event.getWhoClicked(), isList).build());
		});

		// Empty slots get a blank, tooltip-hidden pane whose click only plays a quiet sound; the
		// requested page is built for this player.
		return pageInventoryBuilder.withBorder()
				.withPlaceHolder(new ItemBuilder(Material.LIGHT_GRAY_STAINED_GLASS_PANE).setName(" ").hideFlags(true).hideAttributes()
						.hideTooltip().setClickHandler(event ->
						{
							event.setCancelled(true);
							GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 0.5f, 1.5f);
						}).build()).getInventory(page, player);
	}

	/**
	 * Creates goal addition interface showing all available goal types.
	 *
	 * @param npc      The target NPC to configure
	 * @param player   The player viewing the inventory (for language)
	 * @param isList   Whether this NPC is part of a list (for navigation)
	 * @return Goal addition inventory
	 */
	@NotNull
	public static Inventory getAddGoalInventory(@NotNull final NPC npc, @NotNull final Player player, final boolean isList)
	{
		// 36 slots give four rows of nine.
		final InventoryBuilder builder = new InventoryBuilder(npc, 36,
				npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
						LocalizationManager.get(player, "menu.goal.add.title")));

		for(final GoalConfigurator<? extends Goal, ? extends GoalConfigurator.ConfigurationData<? extends Goal>> configurator : GoalConfigurator.getGoalConfiguratorMap()
				.values())
		{
			// The slot comes from the configurator, so the layout of this menu depends on the
			// registry contents rather than on iteration order.
			builder.setItem(configurator.getSlot(),
					new ItemBuilder(configurator.getIcon()).hideAttributes().hideFlags(true)
							.setName(LocalizationManager.get(player, configurator.getNameKey()))
							.setLore(LocalizationManager.get(player, configurator.getDescriptionKey())).setClickHandler(event ->
							{
								event.setCancelled(true);
								GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 1f);
								// Passes null instead of an existing goal, unlike the edit path in
								// getItemsFromGoals, which passes the clicked goal.
								event.getWhoClicked().openInventory(
										configurator.getConfigurationInventory(npc, null, (Player) event.getWhoClicked(), isList));
							}).build());
		}

		builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
		{
			event.setCancelled(true);
			GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
			// Going back always lands on page 1 of the goal list, whatever page was shown before.
			event.getWhoClicked().openInventory(getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
		});

		return builder.fillOut().build();
	}
	
	
	/**
	 * Converts goals to visual ItemStacks for display.
	 *
	 * @param goals  List of goals to display
	 * @param player Player for localization
	 * @param isList Whether in list mode (affects navigation)
	 * @return List of goal display items
	 */
	@NotNull
	private static List<ItemStack> getItemsFromGoals(@NotNull final List<Goal> goals, @NotNull final Player player, final boolean isList)
	{
		final List<ItemStack> items = new ArrayList<>();

		for(final Goal goal : goals)
		{
			// A goal without a registered configurator still gets an item: paper, with empty name
			// and description keys handed to LocalizationManager.
			final GoalConfigurator<Goal, ?> configurator = GoalConfigurator.getGoalConfigurator(goal);
			final Material material = configurator == null ? Material.PAPER : configurator.getIcon();
			final String goalName = configurator == null ? "" : configurator.getNameKey();
			final String description = configurator == null ? "" : configurator.getDescriptionKey();

			// Lore layout: description, blank line, the configurator's display lines (only when
			// one exists), blank line, then the delete hint.
			final ItemBuilder itemBuilder = new ItemBuilder(material).hideAttributes().hideFlags(true)
					.setName(LocalizationManager.get(player, goalName)).setLore(LocalizationManager.get(player, description)).addLore(" ");
			if(configurator != null)
			{
				itemBuilder.addLore(configurator.getConfigurationDisplay(goal, player));
			}
			itemBuilder.addLore(" ")
					.addLore(LocalizationManager.get(player, "menu.goal.action.right-click-delete")).setClickHandler(event ->
					{
						event.setCancelled(true);

						// The NPC is read from the clicked inventory's holder at click time rather
						// than captured from this method.
						final NPC npc = (NPC) event.getInventory().getHolder();

						if(event.getClick().isRightClick())
						{
							final Player whoClicked = (Player) event.getWhoClicked();
							GUIUtils.playSoundForPlayer(event, Sound.BLOCK_LAVA_POP, 1f, 0.8f);

							// A 27-slot, three-row confirmation menu titled with the goal list
							// title and the goal's localized name.
							final InventoryBuilder confirmBuilder = new InventoryBuilder(npc, 27,
									LocalizationManager.get(whoClicked, "menu.goal.title") + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
											LocalizationManager.get(whoClicked, goalName)));

							// Slots 12 and 14 sit in the middle row on either side of the centre
							// slot 13.
							confirmBuilder.setItem(12,
									SkullBuilder.CHECKMARK.clone()
											.setName(LocalizationManager.get(whoClicked, "menu.goal.delete.confirm.title"))
											.setLore(LocalizationManager.get(whoClicked, "menu.goal.delete.confirm.description"))
											.setClickHandler(e ->
											{
												e.setCancelled(true);
												GUIUtils.playSoundForPlayer(e, Sound.BLOCK_ANVIL_DESTROY, 1f, 1f);
												// After removal the NPC is flagged with markChange,
												// the player is told, and the list reopens at page
												// 1.
												npc.removeGoal(goal);
												npc.markChange();
												whoClicked.sendMessage(LocalizationManager.get(whoClicked, "menu.goal.delete.success"));
												e.getWhoClicked().openInventory(getGoalInventory(npc, (Player) e.getWhoClicked(), isList, 1));
											}).build());

							// Cancel changes nothing and returns to page 1 of the goal list.
							confirmBuilder.setItem(14, SkullBuilder.RED_X.clone()
									.setName(LocalizationManager.get(whoClicked, "misc.cancel")).setClickHandler(e ->
									{
										e.setCancelled(true);
										GUIUtils.playSoundForPlayer(e, Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
										e.getWhoClicked().openInventory(getGoalInventory(npc, (Player) e.getWhoClicked(), isList, 1));
									}).build());

							whoClicked.openInventory(confirmBuilder.fillOut().build());
							// Returning here keeps a right click from also falling through to the
							// configuration menu below.
							return;
						}
						// Any click that is not a right click (left, middle and others) opens the
						// configurator's menu for this existing goal.
						GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 1f);
						event.getWhoClicked()
								.openInventory(configurator.getConfigurationInventory(npc, goal, (Player) event.getWhoClicked(), isList));
					});
			items.add(itemBuilder.build());
		}
		return items;
	}
}
