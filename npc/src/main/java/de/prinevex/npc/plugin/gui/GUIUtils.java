package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.plugin.manager.LocalizationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class providing common GUI helper methods. These methods handle common functionality like:
 * - Numeric value adjustment with shift-click support
 * - Sound playing
 * - Item updates
 */
public class GUIUtils
{

	/**
	 * Functional interface for handling numeric value changes in GUIs.
	 */
	@FunctionalInterface
	public interface NumericClickHandler
	{
		/**
		 * Pitch tells the handler which click was used: normal left 1.2, shift left 1.1, shift
		 * right 0.9, normal right 0.8, or 1.0 when the value did not change.
		 */
		void handle(double newValue, float pitch);
	}

	/**
	 * Handles numeric value changes from inventory clicks with standard increments.
	 *
	 * @param event                The click event
	 * @param currentValue         Current value
	 * @param minValue             Minimum allowed value
	 * @param maxValue             Maximum allowed value
	 * @param normalIncrement      Increment amount for normal clicks
	 * @param shiftIncrement       Increment amount for shift clicks
	 * @param normalDecrement      Decrement amount for normal clicks
	 * @param shiftDecrement       Decrement amount for shift clicks
	 * @param valueConsumer        Consumer that receives the new value and appropriate sound pitch
	 */
	public static void handleNumericClick(@NotNull final InventoryClickEvent event, final double currentValue, final double minValue,
			final double maxValue, final double normalIncrement, final double shiftIncrement, final double normalDecrement,
			final double shiftDecrement, @NotNull final NumericClickHandler valueConsumer)
	{
		// Cancelled first so the clicked item stays in its slot whatever the click type.
		event.setCancelled(true);

		// A click that is neither left nor right, such as a number key, keeps the current value,
		// and the handler is still called with pitch 1.0.
		double newValue = currentValue;
		float pitch = 1.0f;

		if(event.getClick().isLeftClick())
		{
			if(event.getClick().isShiftClick())
			{
				// Each direction clamps only toward its own bound. With current 9.5, max 10 and
				// step 5 the result is 10. An increase never applies the minimum, so a value
				// already below min can stay below it.
				newValue = Math.min(maxValue, currentValue + shiftIncrement);
				pitch = 1.1f;
			}
			else
			{
				newValue = Math.min(maxValue, currentValue + normalIncrement);
				pitch = 1.2f;
			}
		}
		else if(event.getClick().isRightClick())
		{
			if(event.getClick().isShiftClick())
			{
				newValue = Math.max(minValue, currentValue - shiftDecrement);
				pitch = 0.9f;
			}
			else
			{
				newValue = Math.max(minValue, currentValue - normalDecrement);
				pitch = 0.8f;
			}
		}

		valueConsumer.handle(newValue, pitch);
	}

	/**
	 * Functional interface for getting dynamic min/max values.
	 */
	@FunctionalInterface
	public interface ValueSupplier
	{
		double get();
	}

	/**
	 * Handles numeric value changes from inventory clicks with dynamic min and max values.
	 *
	 * @param event              The click event
	 * @param currentValue       Current value
	 * @param minValueSupplier   Supplier for minimum allowed value
	 * @param maxValueSupplier   Supplier for maximum allowed value
	 * @param normalIncrement    Increment amount for normal clicks
	 * @param shiftIncrement     Increment amount for shift clicks
	 * @param normalDecrement    Decrement amount for normal clicks
	 * @param shiftDecrement     Decrement amount for shift clicks
	 * @param valueConsumer      Consumer that receives the new value and appropriate sound pitch
	 */
	public static void handleNumericClick(@NotNull final InventoryClickEvent event, final double currentValue,
			@NotNull final ValueSupplier minValueSupplier, @NotNull final ValueSupplier maxValueSupplier, final double normalIncrement,
			final double shiftIncrement, final double normalDecrement, final double shiftDecrement,
			@NotNull final NumericClickHandler valueConsumer)
	{
		event.setCancelled(true);

		double newValue = currentValue;
		float pitch = 1.0f;
		// Both bounds are read once per click, before the click type is checked, even though only
		// one of them is used.
		final double minValue = minValueSupplier.get();
		final double maxValue = maxValueSupplier.get();

		if(event.getClick().isLeftClick())
		{
			if(event.getClick().isShiftClick())
			{
				newValue = Math.min(maxValue, currentValue + shiftIncrement);
				pitch = 1.1f;
			}
			else
			{
				newValue = Math.min(maxValue, currentValue + normalIncrement);
				pitch = 1.2f;
			}
		}
		else if(event.getClick().isRightClick())
		{
			if(event.getClick().isShiftClick())
			{
				newValue = Math.max(minValue, currentValue - shiftDecrement);
				pitch = 0.9f;
			}
			else
			{
				newValue = Math.max(minValue, currentValue - normalDecrement);
				pitch = 0.8f;
			}
		}

		valueConsumer.handle(newValue, pitch);
	}

	/**
	 * Handles numeric value changes from inventory clicks with integer steps.
	 *
	 * @param event              The click event
	 * @param currentValue       Current value
	 * @param minValue           Minimum allowed value
	 * @param maxValue           Maximum allowed value
	 * @param normalIncrement    Increment amount for normal clicks
	 * @param shiftIncrement     Increment amount for shift clicks
	 * @param normalDecrement    Decrement amount for normal clicks
	 * @param shiftDecrement     Decrement amount for shift clicks
	 * @param valueConsumer      Consumer that receives the new value and appropriate sound pitch
	 */
	public static void handleNumericClick(@NotNull final InventoryClickEvent event, final int currentValue, final int minValue,
			final int maxValue, final int normalIncrement, final int shiftIncrement, final int normalDecrement, final int shiftDecrement,
			@NotNull final NumericClickHandler valueConsumer)
	{
		event.setCancelled(true);

		int newValue = currentValue;
		float pitch = 1.0f;

		if(event.getClick().isLeftClick())
		{
			if(event.getClick().isShiftClick())
			{
				newValue = Math.min(maxValue, currentValue + shiftIncrement);
				pitch = 1.1f;
			}
			else
			{
				newValue = Math.min(maxValue, currentValue + normalIncrement);
				pitch = 1.2f;
			}
		}
		else if(event.getClick().isRightClick())
		{
			if(event.getClick().isShiftClick())
			{
				newValue = Math.max(minValue, currentValue - shiftDecrement);
				pitch = 0.9f;
			}
			else
			{
				newValue = Math.max(minValue, currentValue - normalDecrement);
				pitch = 0.8f;
			}
		}

		// The int result is widened to double so all overloads can share one handler type.
		valueConsumer.handle(newValue, pitch);
	}

	/**
	 * Plays a sound for the player who clicked in the inventory.
	 *
	 * @param event  The click event
	 * @param sound  The sound to play
	 * @param volume Volume of the sound
	 * @param pitch  Pitch of the sound
	 */
	public static void playSoundForPlayer(@NotNull final InventoryClickEvent event, @Nullable final Sound sound, final float volume,
			final float pitch)
	{
		// Clicks by non-players play no sound, and a null sound is skipped.
		if(!(event.getWhoClicked() instanceof final Player player))
			return;

		if(sound != null)
			player.playSound(player.getLocation(), sound, volume, pitch);
	}

	/**
	 * Updates a boolean option item's lore to reflect its current state.
	 *
	 * @param event          The click event
	 * @param npc            The NPC holder
	 * @param option         The boolean option to update
	 * @param newValue       The new value for the option
	 */
	public static void updateBooleanOptionItem(@NotNull final InventoryClickEvent event, @NotNull final NpcHolder npc,
			@NotNull final NpcOption<Boolean, ?> option, final boolean newValue)
	{
		// The option is stored before the item checks, so the NPC changes even when the item or
		// its meta is missing.
		npc.setOption(option, newValue);

		final ItemStack item = event.getCurrentItem();
		if(item == null)
			return;

		final ItemMeta meta = item.getItemMeta();
		if(meta == null)
			return;

		List<String> lore = meta.getLore();

		// An item with no lore gets a single line to hold the value, so the last-line write below
		// always has a target.
		if(lore == null || lore.isEmpty())
		{
			lore = new ArrayList<>();
			// Placeholder line that receives the value below
			lore.add("");
		}

		// The value always replaces the last lore line, whatever it held. For example, true is
		// shown in green as "true".
		lore.set(lore.size() - 1,
				LocalizationManager.get((Player) event.getWhoClicked(), "menu.option.value",
						(newValue ? ChatColor.GREEN : ChatColor.RED) + String.valueOf(newValue)));

		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Updates the last lore line of an item to show the current value.
	 *
	 * @param event           The click event
	 * @param valueDisplay    The formatted value to display
	 */
	public static void updateValueLore(@NotNull final InventoryClickEvent event, @NotNull final String valueDisplay)
	{
		final ItemStack item = event.getCurrentItem();
		if(item == null)
			return;

		final ItemMeta meta = item.getItemMeta();
		if(meta == null)
			return;

		List<String> lore = meta.getLore();
		// Unlike the boolean variant, an item without lore is left unchanged.
		if(lore == null || lore.isEmpty())
			return;

		lore.set(lore.size() - 1, LocalizationManager.get((Player) event.getWhoClicked(), "menu.option.value", valueDisplay));
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	/**
	 * Generates a visual representation of network latency using colored bars.
	 *
	 * @param latency The latency value in milliseconds to visualize
	 * @return A string representation of the latency bar display
	 */
	@NotNull
	public static String getBars(int latency)
	{
		int filledBars;

		// Each upper bound is inclusive: 150 gives 5 bars, 151 gives 4, 1000 gives 2, and anything
		// above 1000 gives 1. Zero or negative latency gives 5.
		if(latency <= 150)
			filledBars = 5;
		else
			if(latency <= 300)
				filledBars = 4;
			else
				if(latency <= 600)
					filledBars = 3;
				else
					if(latency <= 1000)
						filledBars = 2;
					else
						filledBars = 1;

		// There are always five bars in total and at least one is green. For example, 400 gives
		// three green and two gray.
		return ChatColor.GREEN + String.join("", Collections.nCopies(filledBars, "|")) + ChatColor.GRAY
				+ String.join("", Collections.nCopies(5 - filledBars, "|"));
	}

	/**
	 * Rounds a latency value up or down to the next predefined step.
	 *
	 * @param currentLatency The current latency value
	 * @param increase Whether to round up (true) or down (false)
	 * @return The rounded latency value
	 */
	public static int roundToNextLatencyStep(int currentLatency, boolean increase)
	{
		// The steps must stay in ascending order because both searches depend on it.
		int[] targets = { 100, 200, 400, 800, 1600 };

		if(increase)
		{
			for(int target : targets)
			{
				// The comparison is strict, so a value that is already a step moves to the next
				// one: 200 becomes 400, and 250 also becomes 400.
				if(target > currentLatency)
					return target;
			}
			// At or above 1600 the result stays 1600.
			return targets[targets.length - 1];
		}
		else
		{
			for(int i = targets.length - 1; i >= 0; i--)
			{
				// Searching downward, 200 becomes 100 and 250 becomes 200.
				if(targets[i] < currentLatency)
					return targets[i];
			}
			// At or below 100 the result is 100, so a value under 100 is raised to 100 when
			// decreasing.
			return targets[0];
		}
	}
}
