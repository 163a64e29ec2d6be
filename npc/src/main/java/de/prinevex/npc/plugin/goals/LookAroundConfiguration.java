/*
 * Builds a 27-slot chest menu for editing a look-around goal's minimum and maximum durations in
 * ticks, shows a saved goal as text, and holds the edited values in LookAroundData. Every click
 * handler in the menu reads and writes one shared LookAroundData instance, so edits made by clicks
 * stay in place until Save or Back. Save hands that data to createGoal, which either updates the
 * goal it wraps or creates a new goal and adds it to the NPC. The click handlers keep the rule
 * that minDuration is below maxDuration: each bound is computed from the other field at the time
 * of the click.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.npc.api.ai.goals.LookAroundGoal;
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
 * Configuration handler for the "Look Around" goal.
 * <p>
 * Allows configuring the minimum and maximum look-around duration in ticks.
 */
public final class LookAroundConfiguration extends GoalConfigurator<LookAroundGoal, LookAroundConfiguration.LookAroundData>
{
	LookAroundConfiguration()
	{
		// The factory LookAroundData::new is what produces the data object later passed to
		// getConfigurationInventory.
		super(Material.ENDER_EYE, "menu.goal.name.look-around", "menu.goal.description.look-around", 23, LookAroundData::new);
	}

	@Override
	public @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable LookAroundData data, @NotNull Player player, boolean isList)
	{
		// The title joins the NPC's legacy-formatted name with the localized menu name. The menu
		// name has its colours stripped so that it takes the dark gray of the separator.
		InventoryBuilder builder = new InventoryBuilder(npc, 27,
				npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
						LocalizationManager.get(player, "menu.goal.configure.look-around")));

		// --- Priority (slot 0) and condition (slot 8) ---
		builder.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
		// The callback reopens this same menu with the same data object, so duration edits made
		// before changing the condition are kept.
		builder.setItem(CONDITION_SLOT, createConditionItem(data, player, clicker -> clicker.openInventory(getConfigurationInventory(npc, data, player, isList))));

		// --- Minimum Duration Setting (slot 12) ---
		builder.setItem(12, new ItemBuilder(Material.CLOCK).setName(LocalizationManager.get(player, "menu.goal.setting.min-duration"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.value", data.minDuration, "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", data.minDuration / 20.0)))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(20)))
				.setClickHandler(event ->
				{
					// Cancelling keeps the player from picking up or moving the clock item; every
					// handler in this menu does the same.
					event.setCancelled(true);

					// --- Middle click resets minDuration to default 20 ---
					if(event.getClick() == ClickType.MIDDLE)
					{
						// A reset cannot reach or pass the current maximum. For example, with
						// maxDuration 15 the reset gives 14 rather than 20, even though the lore
						// hint still shows 20.
						final int newMinDuration = Math.min(20, data.maxDuration - 1);
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
						// The lore of the clicked item is rewritten in place, so the menu does not
						// have to be rebuilt to show the new value.
						updateMinDurationLore(event.getCurrentItem(), newMinDuration, player);
						data.minDuration = newMinDuration;
						return;
					}

					// --- Left/right click adjusts minDuration ---
					// cap = maxDuration - 1 so min never meets or exceeds max
					GUIUtils.handleNumericClick(event, (double) data.minDuration, () -> 1.0, () -> (double) data.maxDuration - 1, 10.0, 1.0, 10.0, 1.0,
						(newValue, pitch) ->
						{
							// The bound suppliers are lambdas, so maxDuration is read when the
							// click happens and not when the menu was built. The cast drops any
							// fraction, which cannot arise from whole-number steps applied to an
							// int.
							final int updatedMinDuration = (int) newValue;
							// When the computed value equals the current one, nothing is written
							// and a low hat sound plays as "no change" feedback.
							if(updatedMinDuration != data.minDuration)
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
								updateMinDurationLore(event.getCurrentItem(), updatedMinDuration, player);
								data.minDuration = updatedMinDuration;
							}
							else
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
							}
						});
				})
				.build());

		// --- Maximum Duration Setting (slot 14) ---
		builder.setItem(14, new ItemBuilder(Material.CLOCK).setName(LocalizationManager.get(player, "menu.goal.setting.max-duration"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.value", data.maxDuration, "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", data.maxDuration / 20.0)))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(80)))
				.setClickHandler(event ->
				{
					event.setCancelled(true);

					// --- Middle click resets maxDuration to default 80 ---
					if(event.getClick() == ClickType.MIDDLE)
					{
						// A reset never falls to or below the minimum. For example, with
						// minDuration 95 the reset gives 96 instead of 80.
						final int newMaxDuration = Math.max(80, data.minDuration + 1);
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
						// The same in-place lore update as for the minimum, so the displayed value
						// matches data.maxDuration.
						updateMaxDurationLore(event.getCurrentItem(), newMaxDuration, player);
						data.maxDuration = newMaxDuration;
						return;
					}

					// --- Left/right click adjusts maxDuration ---
					// floor = minDuration + 1 so max never meets or falls below min
					GUIUtils.handleNumericClick(event, (double) data.maxDuration, () -> (double) data.minDuration + 1, () -> 1000.0, 10.0, 1.0, 10.0, 1.0,
						(newValue, pitch) ->
						{
							// The lower bound supplier reads minDuration at click time, and the
							// upper bound is fixed at 1000 ticks.
							final int updatedMaxDuration = (int) newValue;
							if(updatedMaxDuration != data.maxDuration)
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
								updateMaxDurationLore(event.getCurrentItem(), updatedMaxDuration, player);
								data.maxDuration = updatedMaxDuration;
							}
							else
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
							}
						});
				})
				.build());

		// --- Save Button ---
		builder.setItem(-1, new ItemBuilder(Material.LIME_DYE).setName(LocalizationManager.get(player, "menu.goal.save.title"))
				.setLore(LocalizationManager.get(player, "menu.goal.save.description"))
				.setClickHandler(event ->
				{
					event.setCancelled(true);

					// On the first save this creates the goal and adds it to the NPC; after that
					// it updates the same goal. markChange then flags the NPC as modified.
					data.createGoal(npc);
					npc.markChange();

					GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);

					// Saving always returns to the first page of the goal list.
					event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
				})
				.build());

		// --- Back Button ---
		builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
		{
			event.setCancelled(true);

			GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);

			// A null goal means this data was never saved, so Back leads to the add-goal menu
			// instead of the goal list.
			if(data.goal == null)
				event.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
			else
				event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
		});

		// fillOut runs before build so that the slots left empty are filled.
		return builder.fillOut().build();
	}

	/**
	 * Updates the lore of the minimum duration item to reflect the given tick value.
	 *
	 * @param item        the clock item to update, may be null
	 * @param minDuration the new minimum duration in ticks
	 * @param player      the player for localization
	 */
	private void updateMinDurationLore(@Nullable ItemStack item, int minDuration, @NotNull Player player)
	{
		// An empty clicked slot leaves nothing to update.
		if(item == null) return;

		ItemMeta meta = item.getItemMeta();
		if(meta == null) return;

		// The whole lore list is rebuilt, and it must stay line-for-line the same as the lore
		// built in getConfigurationInventory. The reset hint stays 20 even when the reset is
		// capped lower.
		List<String> lore = new ArrayList<>();
		lore.add(LocalizationManager.get(player, "menu.goal.current.value", minDuration, "ticks"));
		// Ticks are divided by 20 per second, so 30 ticks shows as "1.5".
		lore.add(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", minDuration / 20.0)));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(20)));

		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Updates the lore of the maximum duration item to reflect the given tick value.
	 *
	 * @param item        the clock item to update, may be null
	 * @param maxDuration the new maximum duration in ticks
	 * @param player      the player for localization
	 */
	private void updateMaxDurationLore(@Nullable ItemStack item, int maxDuration, @NotNull Player player)
	{
		// This mirrors updateMinDurationLore, except that the reset hint is 80.
		if(item == null) return;

		ItemMeta meta = item.getItemMeta();
		if(meta == null) return;

		List<String> lore = new ArrayList<>();
		lore.add(LocalizationManager.get(player, "menu.goal.current.value", maxDuration, "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", maxDuration / 20.0)));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(80)));

		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * {@inheritDoc}
	 * Formats the goal as a bulleted list showing priority and both duration settings
	 * (with human-readable second conversions).
	 */
	@Override
	public @NotNull String getConfigurationDisplay(@NotNull LookAroundGoal goal, @NotNull Player player)
	{
		// The result is three bullet lines joined by newlines: priority, then minimum and maximum
		// in ticks with seconds. For example, a maximum of 80 shows "80 ticks (4.0s)".
		return ChatColor.GRAY + "• " + LocalizationManager.get(player, "menu.goal.setting.priority") + ": " + ChatColor.WHITE + getPriorityLocalization(goal.getPriority(), player) + "\n" + ChatColor.GRAY + "•" +
				" " + LocalizationManager.get(player, "menu.goal.setting.min-duration") + ": " + ChatColor.WHITE + goal.getMinDuration() + ChatColor.GRAY + " ticks" + ChatColor.DARK_GRAY + " (" + String.format("%.1f", goal.getMinDuration() / 20.0) + "s)" + "\n" + ChatColor.GRAY + "•" +
				" " + LocalizationManager.get(player, "menu.goal.setting.max-duration") + ": " + ChatColor.WHITE + goal.getMaxDuration() + ChatColor.GRAY + " ticks" + ChatColor.DARK_GRAY + " (" + String.format("%.1f", goal.getMaxDuration() / 20.0) + "s)";
	}

	@Override
	protected @NotNull Class<LookAroundGoal> getGoalClass()
	{
		return LookAroundGoal.class;
	}

	/**
	 * Data class for the Look Around goal configuration.
	 * Holds the active values for minimum and maximum look-around duration in ticks.
	 */
	public static class LookAroundData extends ConfigurationData<LookAroundGoal>
	{
		/**
		 * The GUI handlers keep minDuration below maxDuration. A new goal defaults to 20, or 1
		 * second.
		 */
		private int minDuration;
		/**
		 * Defaults to 80 ticks, or 4 seconds, for a new goal.
		 */
		private int maxDuration;

		/**
		 * A null goal means a goal is being added, so the defaults are used. Otherwise the current
		 * values of the goal are copied so that edits start from them.
		 */
		protected LookAroundData(@Nullable LookAroundGoal goal)
		{
			super(goal);
			this.minDuration = goal != null ? goal.getMinDuration() : 20;
			this.maxDuration = goal != null ? goal.getMaxDuration() : 80;
		}

		@Override
		protected @NotNull LookAroundGoal createGoal(@NotNull NPC npc)
		{
			// An existing goal is changed in place and is not added again. A new goal is stored in
			// the goal field, so a second save updates it instead of adding a duplicate.
			if(goal != null)
			{
				goal.setMinDuration(minDuration);
				goal.setMaxDuration(maxDuration);
			}
			else
			{
				goal = new LookAroundGoal(minDuration, maxDuration);
				npc.addGoal(goal);
			}

			// This passes the goal to the createGoal overload that takes a goal and returns its
			// result.
			return createGoal(goal);
		}
	}
}
