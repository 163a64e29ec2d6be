package de.prinevex.npc.plugin.goals;

import de.prinevex.npc.api.ai.goals.WaitGoal;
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
 * Configuration handler for the {@link WaitGoal} in the goal-editor GUI.
 * <p>
 * Presents an inventory containing:
 * <ul>
 *   <li>A priority setting item (slot 0)</li>
 *   <li>A condition setting item (slot 8)</li>
 *   <li>A clock item for adjusting the wait duration in ticks (slot 13) -
 *       left/right click steps by +/-10 ticks, shift-click steps by +/-1 tick,
 *       middle-click resets to the default of 20 ticks (1 second)</li>
 * </ul>
 */
public final class WaitConfiguration extends GoalConfigurator<WaitGoal, WaitConfiguration.WaitData>
{
	WaitConfiguration()
	{
		super(Material.CLOCK, "menu.goal.name.wait", "menu.goal.description.wait", 21, WaitData::new);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Slot 13 contains a clock item that lets the user adjust the wait duration.
	 * Left/right clicks step by 10 ticks (1 with shift), and middle-click resets
	 * to the default of 20 ticks (1 second).
	 */
	@Override
	public @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable WaitData data, @NotNull Player player, boolean isList)
	{
		// Clicks change only the data object, and the goal is left alone until Save is pressed.
		InventoryBuilder builder =
				new InventoryBuilder(npc, 27, npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.configure.wait")));

		// --- Priority (slot 0) and condition (slot 8) ---
		builder.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
		// Coming back from the condition menu rebuilds this inventory around the same data object,
		// so the edited duration is kept.
		builder.setItem(CONDITION_SLOT, createConditionItem(data, player, clicker -> clicker.openInventory(getConfigurationInventory(npc, data, player, isList))));

		// --- Duration Setting (slot 13) ---
		builder.setItem(13,
				new ItemBuilder(Material.CLOCK).setName(LocalizationManager.get(player, "menu.goal.setting.duration"))
						.addLore(LocalizationManager.get(player, "menu.goal.current.value", data.duration, "ticks"))
						.addLore(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", data.duration / 20.0)))
						.addLore(" ")
						.addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"))
						.addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"))
						.addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"))
						.addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", "20"))
						.setClickHandler(event ->
						{
							// Cancelling the click stops the clock from being picked up or moved.
							event.setCancelled(true);

							// --- Middle click resets duration to default 20 ticks (1 second) ---
							if(event.getClick() == ClickType.MIDDLE)
							{
								// This must match the default of 20 in WaitData and the "20" shown
								// in both lore lists.
								final int newDuration = 20;
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
								updateDurationLore(event.getCurrentItem(), newDuration, player);
								data.duration = newDuration;
								return;
							}

							// --- Left/right click adjusts duration by 10 (with shift: 1) ---
							GUIUtils.handleNumericClick(event, data.duration, 1, 1000, // min/max duration between 1 tick and ~50 seconds
									10, 1, // normal step ±10, shift step ±1
									10, 1, (newValue, pitch) ->
							{
								// Bounds and steps are whole numbers, so the int cast loses
								// nothing. An unchanged value, such as a step that is stopped at 1
								// or 1000, gets the hat sound and leaves the lore as it is.
								final int updatedDuration = (int) newValue;
								if(updatedDuration != data.duration)
								{
									GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
									updateDurationLore(event.getCurrentItem(), updatedDuration, player);
									data.duration = updatedDuration;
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

					// The goal is written, or first created, only here, and then the NPC is
					// flagged as changed.
					data.createGoal(npc);
					npc.markChange();

					GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);

					event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
				})
				.build());

		// --- Back Button ---
		builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
		{
			event.setCancelled(true);

			GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);

			// A null goal means this goal was never saved, so Back returns to the add-goal list.
			if(data.goal == null)
				event.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
			else
				event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
		});

		return builder.fillOut().build();
	}

	/**
	 * Updates the lore of the duration item to reflect the given tick value.
	 *
	 * @param item     the clock item to update, may be null
	 * @param duration the new wait duration in ticks
	 * @param player   the player for localization
	 */
	private void updateDurationLore(@Nullable ItemStack item, int duration, @NotNull Player player)
	{
		// With no item or no meta there is nothing to update.
		if(item == null) return;

		ItemMeta meta = item.getItemMeta();
		if(meta == null) return;

		// This must list the same lines in the same order as the lore set up in
		// getConfigurationInventory. For example, 30 ticks shows as "1.5" seconds.
		List<String> lore = new ArrayList<>();
		lore.add(LocalizationManager.get(player, "menu.goal.current.value", duration, "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.current.ticks.seconds", String.format("%.1f", duration / 20.0)));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "10", "ticks"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "1", "tick"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", "20"));

		meta.setLore(lore);
		// Changes to the meta take effect on the item only once they are written back.
		item.setItemMeta(meta);
	}

	/**
	 * {@inheritDoc}
	 * Formats the goal as a bulleted list showing priority and duration (ticks + seconds).
	 */
	@Override
	public @NotNull String getConfigurationDisplay(@NotNull WaitGoal goal, @NotNull Player player)
	{
		// Reads the saved goal rather than the editor data. For example, 40 ticks shows as "40
		// ticks (2.0s)".
		return ChatColor.GRAY + "• " + LocalizationManager.get(player, "menu.goal.setting.priority") + ": " + ChatColor.WHITE + getPriorityLocalization(goal.getPriority(), player) + "\n" + ChatColor.GRAY + "•" +
				" " + LocalizationManager.get(player, "menu.goal.setting.duration") + ": " + ChatColor.WHITE + goal.getDurationTicks() + ChatColor.GRAY + " ticks" + ChatColor.DARK_GRAY + " (" + String.format("%.1f", goal.getDurationTicks() / 20.0) + "s)";
	}

	@Override
	protected @NotNull Class<WaitGoal> getGoalClass()
	{
		return WaitGoal.class;
	}

	/**
	 * Holds the editable state for the wait goal.
	 * The {@code duration} field stores the wait length in ticks (20 ticks = 1 second).
	 */
	public static class WaitData extends ConfigurationData<WaitGoal>
	{
		private int duration;

		protected WaitData(@Nullable WaitGoal goal)
		{
			super(goal);
			// Without an existing goal the default is 20 ticks, the same value the middle-click
			// reset uses.
			this.duration = goal != null ? goal.getDurationTicks() : 20;
		}

		@Override
		protected @NotNull WaitGoal createGoal(@NotNull NPC npc)
		{
			// An existing goal is changed in place, so saving more than once never adds a second
			// goal to the NPC.
			if(goal != null)
				goal.setDurationTicks(duration);
			else
			{
				goal = new WaitGoal(duration);
				npc.addGoal(goal);
			}

			// This passes the now non-null goal to the createGoal overload that takes a goal. It
			// is not a recursive call into this method.
			return createGoal(goal);
		}
	}
}
