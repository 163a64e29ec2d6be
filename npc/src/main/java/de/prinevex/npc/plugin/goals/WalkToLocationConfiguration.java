/*
 * Builds the chest-menu editor for an NPC's walk-to-location goal and turns the player's choices
 * into a live goal. getConfigurationInventory lays out items whose click handlers write straight
 * into one shared WalkToLocationData instance and patch the clicked item's lore in place, so most
 * changes show without rebuilding the menu. The target location is typed as text, through a chat
 * conversation below V1_21_6 or a dialog otherwise; both paths run parseCoordinates and then
 * checkLocationAccessibility before storing it, and both return the player to this menu. Saving
 * calls WalkToLocationData.createGoal, which updates the edited goal or builds and registers a new
 * one, and then marks the NPC as changed.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.goals.WalkToLocationGoal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.algorithm.AStarPathfinder;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.GoalGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration UI for the walk-to-location goal: target location, max iterations, speed,
 * diagonal movement and rotation. The target location is entered through a dialog on 1.21.6+
 * and through a chat conversation on older versions.
 */
public final class WalkToLocationConfiguration
		extends GoalConfigurator<WalkToLocationGoal, WalkToLocationConfiguration.WalkToLocationData>
{

	/**
	 * Creates the walk-to-location configuration.
	 */
	WalkToLocationConfiguration()
	{
		// Uses the compass as the goal's icon and WalkToLocationData::new as the factory, so each
		// edit session gets a data object filled from the goal being edited, or defaults when the
		// goal is new.
		super(Material.COMPASS, "menu.goal.name.walk-to-location", "menu.goal.description.walk-to-location", 3, WalkToLocationData::new);
	}

	/**
	 * Builds a fresh 27-slot menu from the current data each time it is called; the conversation,
	 * dialog and clear paths all call it again to show the player the updated state.
	 */
	@Override
	protected @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable WalkToLocationData data, @NotNull Player player, boolean isList)
	{
		// The title combines the NPC's legacy-formatted name with the localized menu label, with
		// colour codes stripped from that label.
		InventoryBuilder inventory = new InventoryBuilder(npc, 27, npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.goal.configure.walk-to-location")));

		inventory.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
		// After editing conditions, the callback reopens this same configuration menu with the
		// same data, so edits made here before the condition menu was opened are kept.
		inventory.setItem(CONDITION_SLOT, createConditionItem(data, player, conditionPlayer -> conditionPlayer.openInventory(getConfigurationInventory(npc, data, player, isList))));

		// Slots 11 to 15 hold target location, max iterations, speed, diagonal movement and
		// rotation; the lore written here must match what the matching update*Lore method rebuilds
		// later.
		inventory.setItem(11, new ItemBuilder(Material.COMPASS)
				.setName(LocalizationManager.get(player, "menu.goal.setting.target-location"))
				.addLore(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle",
						data.targetLocation != null
								? ChatColor.GREEN + formatLocation(data.targetLocation)
								: LocalizationManager.get(player, "menu.goal.value.none")))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.action.click-set-location"))
				.addLore(LocalizationManager.get(player, "menu.goal.action.middle-clear"))
				.addLore(LocalizationManager.get(player, "menu.goal.action.supports-relative"))
				.setClickHandler(event ->
				{
					// Every handler cancels the event first so the player cannot take the display
					// item out of the menu.
					event.setCancelled(true);
					// Any click except middle starts location input; middle click clears the
					// target instead.
					if (event.getClick() != ClickType.MIDDLE)
					{
						// The menu is closed so that chat input or the dialog can take over; both
						// input paths reopen it once they finish.
						event.getWhoClicked().closeInventory();
						// Pre-fills the dialog with the current target at one decimal, e.g. 12.0
						// 64.5 -3.0; with no target set, the dialog opens empty.
						String currentText = data.targetLocation != null ? String.format("%.1f %.1f %.1f", data.targetLocation.getX(), data.targetLocation.getY(), data.targetLocation.getZ()) : null;
						if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
						{
							// The conversation is not modal, does not echo the player's input,
							// ends when the player types cancel, and times out after the
							// configured input time.
							new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel").withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(abandonedEvent ->
							{
								// The abandoned listener runs on every end of the conversation,
								// whether the input was accepted or the player cancelled or timed
								// out.
								Player returningPlayer = (Player) abandonedEvent.getContext().getForWhom();
								// A graceful exit means acceptInput returned END_OF_CONVERSATION,
								// which only happens after a valid location was accepted; every
								// other exit plays the refusal sound.
								if (!abandonedEvent.gracefulExit())
								{
									returningPlayer.playSound(returningPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
									// A timeout plays only the sound, while the cancel keyword and
									// other cancellers also get the input-cancelled message.
									if (!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
										LocalizedMessage.sendMessage(returningPlayer, "menu.goal.message.input-cancelled", true);
								}
								// The menu reopens in every case, so the player always returns to
								// the editor with whatever the data holds now.
								returningPlayer.openInventory(getConfigurationInventory(npc, data, returningPlayer, isList));
							}).withFirstPrompt(new StringPrompt()
							{
								@Override
								public @NotNull String getPromptText(@NotNull ConversationContext context)
								{
									return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "menu.goal.prompt.coordinates") + "\n" +
											LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
								}

								@Override
								public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
								{
									// Blank input keeps the same prompt active instead of ending
									// the conversation, so the player can simply type again.
									if (input == null || input.trim().isEmpty())
									{
										LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.goal.message.input-empty", true);
										return this;
									}
									// same parse and accessibility checks as the dialog flow
									Location parsed = parseCoordinates(input, (Player) context.getForWhom());
									// The accessibility check only runs on input that parsed;
									// unparseable text skips it and reaches the
									// invalid-coordinates message further down.
									if (parsed != null)
									{
										String accessibilityError = checkLocationAccessibility((Player) context.getForWhom(), parsed, npc);
										if (accessibilityError != null)
										{
											// The localized error is sent as raw text behind the
											// prefix, and returning this prompt lets the player
											// try another position.
											context.getForWhom().sendRawMessage(Prefix.PREFIX + accessibilityError);
											return this;
										}
									}
									Location newLocation = parsed;
									if (newLocation != null)
									{
										// Entering the stored target again ends the conversation
										// with an unchanged message rather than a set message; the
										// data is written only when X, Y or Z differs.
										if (!locationEquals(newLocation, data.targetLocation))
										{
											data.targetLocation = newLocation;
											LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.goal.message.location-set", true);
										}
										else
											LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.goal.message.location-unchanged", true);
										// Ending here is the graceful exit, so the listener
										// reopens the menu without playing the refusal sound.
										return Prompt.END_OF_CONVERSATION;
									}
									LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.goal.message.invalid-coordinates", true);
									return this;
								}
							}).buildConversation(player).begin();
						}
						else
							openLocationDialog(player, npc, data, isList, null, currentText);
					}
					else
					{
						// Clearing plays the break sound and leaves the player in the menu instead
						// of starting any input.
						GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
						// The clicked item is updated, then the inventory is rebuilt so the save
						// button matches the cleared target.
						updateTargetLocationLore(event.getCurrentItem(), null, player);
						data.targetLocation = null;
						event.getWhoClicked().openInventory(getConfigurationInventory(npc, data, player, isList));
					}
				}).build());

		// Max iterations starts at 5000 for a new goal, and the middle-click reset returns it to
		// that same value.
		inventory.setItem(12, new ItemBuilder(Material.REPEATER)
				.setName(LocalizationManager.get(player, "menu.goal.setting.max-iterations"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.no-unit", data.maxIterations))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "1000"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "1000"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "100"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(5000)))
				.setClickHandler(event ->
				{
					event.setCancelled(true);
					if (event.getClick() == ClickType.MIDDLE)
					{
						// The reset value is written into the lore before the data, and the menu
						// is not rebuilt, so only this item changes.
						int defaultValue = 5000;
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
						updateMaxIterationsLore(event.getCurrentItem(), defaultValue, player);
						data.maxIterations = defaultValue;
					}
					else
					{
						// The lower bound of 1 and upper bound of Integer.MAX_VALUE are handed to
						// GUIUtils together with the step sizes also shown in the lore, 1000 for
						// normal clicks and 100 with shift.
						GUIUtils.handleNumericClick(event, data.maxIterations, 1, Integer.MAX_VALUE, 1000, 100, 1000, 100, (value, pitch) ->
						{
							// The callback gets the new value as a number and casts it to int;
							// when it equals the stored value nothing is written and the dull hat
							// sound plays instead of the click.
							int newValue = (int) value;
							if (newValue != data.maxIterations)
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
								updateMaxIterationsLore(event.getCurrentItem(), newValue, player);
								data.maxIterations = newValue;
							}
							else
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
						});
					}
				}).build());

		// Speed is shown with two decimals both here and in updateSpeedLore, so 0.3 appears as
		// 0.30.
		inventory.setItem(13, new ItemBuilder(Material.FEATHER)
				.setName(LocalizationManager.get(player, "menu.goal.setting.speed"))
				.addLore(LocalizationManager.get(player, "menu.goal.current.no-unit", String.format("%.2f", data.speed)))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "0.05"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "0.05"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "0.01"))
				.addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(0.25)))
				.setClickHandler(event ->
				{
					event.setCancelled(true);
					if (event.getClick() == ClickType.MIDDLE)
					{
						double defaultValue = 0.25;
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
						updateSpeedLore(event.getCurrentItem(), defaultValue, player);
						data.speed = defaultValue;
					}
					else
					{
						// The range passed is 0.01 to 1.0, with steps of 0.05 for normal clicks
						// and 0.01 with shift, matching the lore above.
						GUIUtils.handleNumericClick(event, data.speed, 0.01, 1.0, 0.05, 0.01, 0.05, 0.01, (value, pitch) ->
						{
							// round to two decimals
							double rounded = Math.round(value * 100.0) / 100.0;
							// Rounding removes floating-point drift before comparing, e.g. 0.25 +
							// 0.05 gives 0.30000000000000004, which times 100 rounds to 30 and so
							// becomes 0.3; without it, repeated clicks would store and compare
							// values that differ in the last digits.
							if (rounded != data.speed)
							{
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
								updateSpeedLore(event.getCurrentItem(), rounded, player);
								data.speed = rounded;
							}
							else
								GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
						});
					}
				}).build());

		// The icon material itself shows the state, a blaze rod when diagonal movement is on and a
		// stick when off; updateAllowDiagonalLore swaps it the same way.
		inventory.setItem(14, new ItemBuilder(data.allowDiagonal ? Material.BLAZE_ROD : Material.STICK)
				.setName(LocalizationManager.get(player, "menu.goal.setting.allow-diagonal"))
				.addLore(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle", data.allowDiagonal ? LocalizationManager.get(player, "menu.goal.current.enabled") : LocalizationManager.get(player, "menu.goal.current.disabled")))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.toggle.click"))
				.setClickHandler(event ->
				{
					event.setCancelled(true);
					// Each click flips the flag, with a higher-pitched pling for turning it on and
					// a lower hat sound for turning it off.
					boolean newValue = !data.allowDiagonal;
					GUIUtils.playSoundForPlayer(event, newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, newValue ? 1.2f : 0.8f);
					updateAllowDiagonalLore(event.getCurrentItem(), newValue, player);
					data.allowDiagonal = newValue;
				}).build());

		// Glowstone dust marks rotation as on and gunpowder marks it off, mirrored by
		// updateWithRotationLore when toggled.
		inventory.setItem(15, new ItemBuilder(data.withRotation ? Material.GLOWSTONE_DUST : Material.GUNPOWDER)
				.setName(LocalizationManager.get(player, "menu.goal.setting.with-rotation"))
				.addLore(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle", data.withRotation ? LocalizationManager.get(player, "menu.goal.current.enabled") : LocalizationManager.get(player, "menu.goal.current.disabled")))
				.addLore(" ")
				.addLore(LocalizationManager.get(player, "menu.goal.toggle.click"))
				.setClickHandler(event ->
				{
					event.setCancelled(true);
					boolean newValue = !data.withRotation;
					GUIUtils.playSoundForPlayer(event, newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, newValue ? 1.2f : 0.8f);
					updateWithRotationLore(event.getCurrentItem(), newValue, player);
					data.withRotation = newValue;
				}).build());

		// The save item depends on the target only, and is chosen when the menu is built; that is
		// why clearing the target rebuilds the whole menu instead of patching the one item.
		if (data.targetLocation == null)
		{
			inventory.setItem(-1, new ItemBuilder(Material.BARRIER).setName(ChatColor.RED + LocalizationManager.get(player, "menu.goal.save.title"))
					.setLore(ChatColor.RED + LocalizationManager.get(player, "menu.goal.message.location-not-set"))
					.setClickHandler(event ->
					{
						// Without a target the barrier only plays a low note, so the data is never
						// saved from this menu with a null location.
						event.setCancelled(true);
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
					}).build());
		}
		else
		{
			inventory.setItem(-1, new ItemBuilder(Material.LIME_DYE).setName(LocalizationManager.get(player, "menu.goal.save.title"))
					.setLore(LocalizationManager.get(player, "menu.goal.save.description"))
					.setClickHandler(event ->
					{
						event.setCancelled(true);
						// createGoal writes the data into the goal, or builds and adds one to the
						// NPC, and markChange runs afterwards so the new values are the ones
						// flagged as changed.
						data.createGoal(npc);
						npc.markChange();
						GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);
						// After saving, the player lands on page 1 of the NPC's goal list.
						event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
					}).build());
		}

		inventory.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
		{
			event.setCancelled(true);
			GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
			// A null goal means the goal was never saved, so the back arrow returns to the
			// add-goal menu; an edited or saved goal returns to the goal list.
			if (data.goal == null)
				event.getWhoClicked().openInventory(GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
			else
				event.getWhoClicked().openInventory(GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
		});

		return inventory.fillOut().build();
	}

	/**
	 * Rebuilds the whole lore of the clicked target item instead of editing one line, keeping the
	 * same order as in getConfigurationInventory; a null item or null meta leaves it unchanged.
	 */
	private void updateTargetLocationLore(@Nullable ItemStack item, @Nullable Location location, @NotNull Player player)
	{
		if (item == null)
			return;
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return;

		// A null location shows the localized none value; otherwise the coordinates appear in
		// green through formatLocation.
		List<String> lore = new ArrayList<>();
		lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle", location != null ? ChatColor.GREEN + formatLocation(location) : LocalizationManager.get(player, "menu.goal.value.none")));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.action.click-set-location"));
		lore.add(LocalizationManager.get(player, "menu.goal.action.middle-clear"));
		lore.add(LocalizationManager.get(player, "menu.goal.action.supports-relative"));

		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Rewrites the max-iterations lore with the new count, keeping the click hints identical to
	 * the initial build so the item reads the same as after a full menu rebuild.
	 */
	private void updateMaxIterationsLore(@Nullable ItemStack item, int maxIterations, @NotNull Player player)
	{
		if (item == null)
			return;
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return;
		List<String> lore = new ArrayList<>();
		lore.add(LocalizationManager.get(player, "menu.goal.current.no-unit", maxIterations));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit", "1000"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit", "1000"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit", "100"));
		lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(5000)));
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Rewrites the speed lore with the value at two decimals, e.g. 0.3 as 0.30, and repeats the
	 * fixed step hints and the 0.25 reset value.
	 */
	private void updateSpeedLore(@Nullable ItemStack item, double speed, @NotNull Player player)
	{
		if (item == null)
			return;
		ItemMeta meta = item.getItemMeta();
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
		item.setItemMeta(meta);
	}

	/**
	 * Changes the item material as well as the lore, because the material is what shows whether
	 * diagonal movement is on.
	 */
	private void updateAllowDiagonalLore(@Nullable ItemStack item, boolean allowDiagonal, @NotNull Player player)
	{
		if (item == null)
			return;
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return;
		item.setType(allowDiagonal ? Material.BLAZE_ROD : Material.STICK);
		List<String> lore = new ArrayList<>();
		lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle", allowDiagonal ? LocalizationManager.get(player, "menu.goal.current.enabled") : LocalizationManager.get(player, "menu.goal.current.disabled")));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.toggle.click"));
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Swaps between glowstone dust and gunpowder and rewrites the enabled or disabled lore,
	 * matching the look of a freshly built item.
	 */
	private void updateWithRotationLore(@Nullable ItemStack item, boolean withRotation, @NotNull Player player)
	{
		if (item == null)
			return;
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return;
		item.setType(withRotation ? Material.GLOWSTONE_DUST : Material.GUNPOWDER);
		List<String> lore = new ArrayList<>();
		lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle", withRotation ? LocalizationManager.get(player, "menu.goal.current.enabled") : LocalizationManager.get(player, "menu.goal.current.disabled")));
		lore.add(" ");
		lore.add(LocalizationManager.get(player, "menu.goal.toggle.click"));
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Rounds each axis to one decimal for display only; the stored location keeps full precision,
	 * e.g. 12.04 shows as 12.0 but is saved as 12.04.
	 */
	private String formatLocation(@NotNull Location location)
	{
		return String.format("X: %.1f, Y: %.1f, Z: %.1f", location.getX(), location.getY(), location.getZ());
	}

	/**
	 * Compares only X, Y and Z with exact double equality; world, yaw and pitch are ignored, so
	 * 10.0 64.0 10.0 in any world counts as equal to the stored target.
	 */
	private boolean locationEquals(@Nullable Location loc1, @Nullable Location loc2)
	{
		if (loc1 == null && loc2 == null)
			return true;
		if (loc1 == null || loc2 == null)
			return false;
		return loc1.getX() == loc2.getX() &&
				loc1.getY() == loc2.getY() &&
				loc1.getZ() == loc2.getZ();
	}

	/**
	 * Parses a whitespace-separated X Y Z triple; values prefixed with ~ or ^ are relative to the
	 * player's current position.
	 */
	private @Nullable Location parseCoordinates(@NotNull String input, @NotNull Player player)
	{
		// Input is split on runs of whitespace after trimming, so "  1   2 3 " gives three parts;
		// any other count returns null.
		String[] parts = input.trim().split("\\s+");
		if (parts.length != 3)
			return null;

		try
		{
			// Three ^ parts are read together as left, up and forward of the player's facing. Else X
			// and Z take the yaw and Y takes the pitch, and a single ^ part only scales its offset by
			// the cosine of that angle, e.g. "^2" at yaw 60 adds 1.0 to X.
			Vector local = parseLocalCoordinates(parts, player.getLocation());
			double x = local != null ? local.getX() : parseCoordinate(parts[0], player.getLocation().getX(), player.getLocation().getYaw());
			double y = local != null ? local.getY() : parseCoordinate(parts[1], player.getLocation().getY(), player.getLocation().getPitch());
			double z = local != null ? local.getZ() : parseCoordinate(parts[2], player.getLocation().getZ(), player.getLocation().getYaw());
			// The result is always in the player's current world with zero yaw and pitch, whatever
			// world the NPC is in.
			return new Location(player.getWorld(), x, y, z);
		}
		catch (NumberFormatException e)
		{
			// Any part that is not a number, such as "~a", makes the whole parse return null
			// instead of throwing.
			return null;
		}
	}

	/**
	 * Parses "X Y Z" or "X Y Z YAW PITCH" in the player's world; ~ and ^ work as in the goal's
	 * own input, and yaw and pitch take the given ones when they are left out.
	 *
	 * @param input  The typed coordinates.
	 * @param player The player whose position relative values start from.
	 * @param yaw    The yaw to use when none is typed, and the base of a relative one.
	 * @param pitch  The pitch to use when none is typed, and the base of a relative one.
	 * @return The location, or null if the input cannot be read.
	 */
	public static @Nullable Location parseCoordinates(@NotNull String input, @NotNull Player player, float yaw, float pitch)
	{
		String[] parts = input.trim().split("\\s+");
		// Five parts add a yaw and a pitch; any count other than three or five returns null.
		if (parts.length != 3 && parts.length != 5)
			return null;

		try
		{
			// Both X, Y, Z bases and the rotations used for a single ^ part come from the player's
			// own location, not from the yaw and pitch arguments.
			Location location = player.getLocation();
			Vector local = parseLocalCoordinates(parts, location);
			return new Location(player.getWorld(),
					local != null ? local.getX() : parseCoordinate(parts[0], location.getX(), location.getYaw()),
					local != null ? local.getY() : parseCoordinate(parts[1], location.getY(), location.getPitch()),
					local != null ? local.getZ() : parseCoordinate(parts[2], location.getZ(), location.getYaw()),
					parts.length == 5 ? (float) parseCoordinate(parts[3], yaw, 0) : yaw,
					parts.length == 5 ? (float) parseCoordinate(parts[4], pitch, 0) : pitch);
		}
		catch (NumberFormatException e)
		{
			// Malformed numbers in any of the parts give null, as in the instance parser.
			return null;
		}
	}

	/**
	 * Reads "^left ^up ^forward" as offsets along the facing of the given location, as the game's
	 * own commands do.
	 *
	 * @return The position, or null if not all three parts start with ^.
	 */
	private static @Nullable Vector parseLocalCoordinates(@NotNull String[] parts, @NotNull Location location) throws NumberFormatException
	{
		// All three parts must start with ^ for local coordinates; a mix such as "^1 ~ 5" falls
		// back to the per-axis parsing in the callers.
		if (!parts[0].startsWith("^") || !parts[1].startsWith("^") || !parts[2].startsWith("^"))
			return null;

		double yaw = Math.toRadians(location.getYaw());
		double pitch = Math.toRadians(location.getPitch());
		// The left axis lies in the horizontal plane at the yaw; at yaw 0 it is (1, 0, 0), so "^2"
		// moves 2 along +X.
		Vector left = new Vector(Math.cos(yaw), 0, Math.sin(yaw)).multiply(parseCoordinate(parts[0], 0, 0));
		// The up axis tilts with pitch; at pitch 0 it is straight up (0, 1, 0), and as pitch grows
		// it leans along the yaw direction.
		Vector up = new Vector(-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch)).multiply(parseCoordinate(parts[1], 0, 0));
		// Forward uses Bukkit's getDirection; at yaw 0 and pitch 0 that is (0, 0, 1), so "^1 ^2
		// ^3" from 10 64 10 gives 11 66 13.
		return location.toVector().add(left).add(up).add(location.getDirection().multiply(parseCoordinate(parts[2], 0, 0)));
	}

	/**
	 * Turns one part into an absolute value: a plain number is used as is, ~ adds its offset to
	 * the base value, and ^ adds its offset scaled by the cosine of the rotation in degrees.
	 */
	private static double parseCoordinate(@NotNull String coord, double baseValue, double rotation) throws NumberFormatException
	{
		if (coord.startsWith("^"))
		{
			// A bare ^ or ~ has no number after it and counts as offset 0, so "~" keeps the
			// player's current coordinate on that axis.
			double offset = coord.length() > 1 ? Double.parseDouble(coord.substring(1)) : 0;
			double angle = Math.toRadians(rotation);
			return baseValue + (offset * Math.cos(angle));
		}
		else if (coord.startsWith("~"))
		{
			// E.g. "~-3" with a base of 70 gives 67; "~" alone gives 70.
			double offset = coord.length() > 1 ? Double.parseDouble(coord.substring(1)) : 0;
			return baseValue + offset;
		}
		else
			return Double.parseDouble(coord);
	}

	/**
	 * Checks if a location is accessible for NPC movement. Validates world bounds, the NPC's
	 * bounding box at the location, and a safe floor block directly below.
	 *
	 * @param player   The player who will receive any error message (used for localization).
	 * @param location The location to check.
	 * @param npc      The NPC whose bounding box we're checking against.
	 * @return A localized error message if the location isn't accessible, or null if it is.
	 */
	private @Nullable String checkLocationAccessibility(@NotNull Player player, @NotNull Location location, @NotNull NPC npc)
	{
		// Returning the first error found means the player sees only one problem at a time, in the
		// order world, height, space and floor.
		World world = location.getWorld();
		if (world == null)
			return LocalizationManager.get(player, "menu.goal.message.world-not-found");

		// The bounds are inclusive on both ends, using the world's min and max height, and both
		// values are passed into the message.
		if (location.getY() < world.getMinHeight() || location.getY() > world.getMaxHeight())
			return LocalizationManager.get(player, "menu.goal.message.location-out-of-bounds", world.getMinHeight(), world.getMaxHeight());

		WrappedEntity.BoundingBox aabb = npc.entity.getBoundingBox();
		// The NPC's bounding box is multiplied by its SCALE option, so at scale 2 an NPC 1.8 high
		// and 0.6 wide is checked as 3.6 high and 1.2 wide at the target.
		double scale = npc.getOption(NpcOption.SCALE, player);
		// Height and width are passed to the pathfinder's own check, so a target accepted here
		// passes the same position test the pathfinder uses.
		if (!AStarPathfinder.isPositionValid(world, location.getX(), location.getY(), location.getZ(), aabb.getYSize() * scale, aabb.getXSize() * scale))
			return LocalizationManager.get(player, "menu.goal.message.location-inside-solid", location.getBlock().getType().name());

		// The floor is the block directly beneath the target; cloning keeps the target location
		// itself from being moved down by add.
		Block below = location.clone().add(0, -1, 0).getBlock();
		if (!AStarPathfinder.isSafeFloor(below))
			return LocalizationManager.get(player, "menu.goal.message.location-no-safe-floor", below.getType().name());

		// Null means every check passed, and both input paths treat only null as success.
		return null;
	}

	/**
	 * Opens the 1.21.6+ location prompt. Submitting parses the coordinate string and runs the
	 * accessibility check; on success the configuration inventory reopens. On failure the dialog
	 * reopens showing the error, with the entered text pre-filled.
	 */
	private void openLocationDialog(@NotNull Player player, @NotNull NPC npc, @NotNull WalkToLocationData data, boolean isList, @Nullable String error, @Nullable String initialText)
	{
		// Both error and initialText can be null, for the first opening with no message and no
		// pre-filled text.
		DialogMenu.defaultErrorDialog(
				player,
				initialText,
				error,
				dialogPlayer -> dialogPlayer.openInventory(getConfigurationInventory(npc, data, dialogPlayer, isList)),
				(dialogPlayer, input) ->
				{
					// Unlike the chat flow, blank input here returns straight to the menu with the
					// target left as it was.
					if (input == null || input.trim().isEmpty())
					{
						dialogPlayer.openInventory(getConfigurationInventory(npc, data, dialogPlayer, isList));
						return;
					}
					Location newLocation = parseCoordinates(input, dialogPlayer);
					if (newLocation != null)
					{
						String accessErr = checkLocationAccessibility(dialogPlayer, newLocation, npc);
						if (accessErr != null)
						{
							// An inaccessible location reopens the dialog with the error and the
							// text the player typed, so they can correct it without retyping
							// everything.
							openLocationDialog(dialogPlayer, npc, data, isList, accessErr, input);
							return;
						}
					}
					if (newLocation != null)
					{
						// An unchanged target only plays the hat sound; a changed one plays the
						// experience pickup sound, and both reopen the menu.
						if (!locationEquals(newLocation, data.targetLocation))
						{
							data.targetLocation = newLocation;
							dialogPlayer.playSound(dialogPlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
						}
						else
							dialogPlayer.playSound(dialogPlayer.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
						dialogPlayer.openInventory(getConfigurationInventory(npc, data, dialogPlayer, isList));
					}
					else
						openLocationDialog(dialogPlayer, npc, data, isList, LocalizationManager.get(dialogPlayer, "menu.goal.message.invalid-coordinates"), input);
				},
				LocalizationManager.get(player, "menu.goal.prompt.coordinates-simple"),
				LocalizationManager.get(player, "misc.ok"),
				LocalizationManager.get(player, "misc.back"),
				LocalizationManager.get(player, "menu.goal.setting.target-location")
		);
	}

	/**
	 * Builds a multi-line summary of a saved goal, one bullet per setting starting with priority;
	 * a missing target is shown in red as not set instead of coordinates.
	 */
	@Override
	public @NotNull String getConfigurationDisplay(@NotNull WalkToLocationGoal goal, @NotNull Player player)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.priority")).append(": ").append(ChatColor.WHITE).append(getPriorityLocalization(goal.getPriority(), player));
		if (goal.getTargetLocation() != null)
			sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.target-location")).append(": ").append(ChatColor.WHITE)
					.append(String.format("%.1f %.1f %.1f", goal.getTargetLocation().getX(), goal.getTargetLocation().getY(), goal.getTargetLocation().getZ()));
		else
			sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.target-location")).append(": ").append(ChatColor.RED).append(LocalizationManager.get(player, "menu.goal.value.not-set"));
		sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.max-iterations")).append(": ").append(ChatColor.WHITE).append(goal.getMaxIterations());
		sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.speed")).append(": ").append(ChatColor.WHITE).append(String.format("%.2f", goal.getSpeed()));
		sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.allow-diagonal")).append(": ").append(ChatColor.WHITE).append(goal.isAllowDiagonal() ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"));
		sb.append("\n").append(ChatColor.GRAY).append("• ").append(LocalizationManager.get(player, "menu.goal.setting.with-rotation")).append(": ").append(ChatColor.WHITE).append(goal.isWithRotation() ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"));
		return sb.toString();
	}

	/**
	 * Tells the inherited configurator which goal type this configuration handles.
	 */
	@Override
	protected @NotNull Class<WalkToLocationGoal> getGoalClass()
	{
		return WalkToLocationGoal.class;
	}

	/**
	 * Configuration data holder for {@link WalkToLocationGoal}. Holds the in-progress location,
	 * iteration cap, speed, and movement flags while the player configures. {@link #createGoal(NPC)}
	 * mutates the live goal when editing, otherwise builds a fresh instance via
	 * {@link WalkToLocationGoal.Builder}.
	 */
	public static class WalkToLocationData extends ConfigurationData<WalkToLocationGoal>
	{
		private Location targetLocation;
		private int maxIterations;
		private double speed;
		private boolean allowDiagonal;
		private boolean withRotation;

		/**
		 * For a new goal the defaults are 5000 iterations, speed 0.25, with diagonal movement and
		 * rotation both enabled; an existing goal copies its current values so the menu opens on
		 * them.
		 */
		protected WalkToLocationData(@Nullable WalkToLocationGoal goal)
		{
			super(goal);
			this.targetLocation = goal != null ? goal.getTargetLocation() : null;
			this.maxIterations = goal != null ? goal.getMaxIterations() : 5000;
			this.speed = goal != null ? goal.getSpeed() : 0.25;
			this.allowDiagonal = goal == null || goal.isAllowDiagonal();
			this.withRotation = goal == null || goal.isWithRotation();
		}

		@Override
		protected @NotNull WalkToLocationGoal createGoal(@NotNull NPC npc)
		{
			// Editing an existing goal changes it in place, so the NPC keeps the same goal
			// instance and it is not added a second time.
			if (goal != null)
			{
				goal.setTargetLocation(targetLocation);
				goal.setMaxIterations(maxIterations);
				goal.setSpeed(speed);
				goal.setAllowDiagonal(allowDiagonal);
				goal.setWithRotation(withRotation);
			}
			else
			{
				// A new goal is built from the target location here, and then added to the NPC;
				// the save item only reaches this with a target set.
				goal = new WalkToLocationGoal.Builder(targetLocation)
						.maxIterations(maxIterations)
						.speed(speed)
						.allowDiagonal(allowDiagonal)
						.withRotation(withRotation)
						.build();
				npc.addGoal(goal);
			}
			// The result is the inherited createGoal overload called with the updated or new goal,
			// so any shared handling it does, such as priority or conditions, runs in both cases.
			return createGoal(goal);
		}
	}
}
