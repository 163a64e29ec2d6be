/*
 * Wraps a Bukkit inventory and edits it through chained calls that each return the same builder,
 * then hands it out through build or getInventory or opens it for a player. Every slot write goes
 * straight to the wrapped inventory, so an inventory or view passed in from outside is changed in
 * place. The replace overloads and fillOut scan every slot, and fillOut puts a click-cancelling
 * placeholder into each empty one. The open variant with an Animation reveals a chest inventory in
 * steps: it saves the contents, clears every slot, then reschedules itself every few ticks,
 * copying back the slots that the AnimationType lists for the current count.
 */
package de.prinevex.npc.plugin.utils.builder;

import de.prinevex.npc.api.NpcApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class InventoryBuilder implements InventoryHolder
{
	private final Inventory inventory;

	public InventoryBuilder(int size, String name)
	{
		// Passing this makes the builder the inventory's holder, so getHolder on the created
		// inventory returns this builder.
		this.inventory = Bukkit.createInventory(this, size, name);
	}

	public InventoryBuilder(InventoryHolder holder, int size, String name)
	{
		this.inventory = Bukkit.createInventory(holder, size, name);
	}

	public InventoryBuilder(InventoryHolder holder, InventoryType type, String name)
	{
		inventory = Bukkit.createInventory(holder, type, name);
	}

	public InventoryBuilder(InventoryType type, String name)
	{
		inventory = Bukkit.createInventory(this, type, name);
	}

	public InventoryBuilder(Inventory inventory)
	{
		this.inventory = inventory;
	}

	public InventoryBuilder(InventoryView inventory)
	{
		// Only the top inventory of the view is kept, the container part and not the player's own
		// inventory.
		this.inventory = inventory.getTopInventory();
	}

	public InventoryBuilder fillOut()
	{
		// The default handler cancels every click on a placeholder, so it cannot be picked up or
		// moved.
		return fillOut(event -> event.setCancelled(true));
	}

	public InventoryBuilder fillOut(Consumer<InventoryClickEvent> event)
	{
		// A null old item matches only empty slots in replace, so this fills every empty slot and
		// leaves filled ones as they are.
		return replace((ItemStack) null, ItemBuilder.PLACEHOLDER.setClickHandler(event).build());
	}

	public InventoryBuilder fill(int first, int last, Material material)
	{
		return fill(first, last, new ItemStack(material));
	}

	/**
	 * Both bounds are inclusive: fill(0, 8, item) writes slots 0 to 8, and with first greater than
	 * last nothing changes.
	 */
	public InventoryBuilder fill(int first, int last, ItemStack item)
	{
		while(first <= last)
			inventory.setItem(first++, item);
		return this;
	}

	public InventoryBuilder setItem(int i, ItemStack item)
	{
		// A negative index counts from the end: with 27 slots, -1 becomes 26 and -9 becomes 18,
		// the first slot of the bottom row.
		if(i < 0)
			i = inventory.getSize() + i;
		inventory.setItem(i, item);
		return this;
	}

	public InventoryBuilder setItem(int i, Material material)
	{
		return setItem(i, new ItemStack(material));
	}

	public InventoryBuilder setItemIfEmpty(int i, Material material)
	{
		return setItemIfEmpty(i, new ItemStack(material));
	}

	public InventoryBuilder setItemIfEmpty(int i, ItemStack item)
	{
		// Uses the same negative-index rule as setItem; a slot counts as empty only when getItem
		// returns null.
		if(i < 0)
			i = inventory.getSize() + i;

		if(inventory.getItem(i) != null)
			return this;

		inventory.setItem(i, item);
		return this;
	}

	public InventoryBuilder splitItem(Material material, int... ints)
	{
		return splitItem(new ItemStack(material), ints);
	}

	public InventoryBuilder splitItem(ItemStack item, int... ints)
	{
		// Unlike setItem, these indices are used as given, with no translation of negative values.
		for(int i : ints)
			inventory.setItem(i, item);
		return this;
	}

	public InventoryBuilder splitItem(ItemStack item, List<Integer> list)
	{
		for(int i : list)
			inventory.setItem(i, item);
		return this;
	}

	public InventoryBuilder replace(Material oldMaterial, Material newMaterial)
	{
		// Matches by material only, so name, amount and meta are ignored and empty slots never
		// match; each match becomes a fresh stack of one newMaterial.
		for(int i = 0; i < inventory.getSize(); i++)
			if(inventory.getItem(i) != null && inventory.getItem(i).getType() == oldMaterial)
				setItem(i, newMaterial);
		return this;
	}

	public InventoryBuilder replace(ItemStack oldItem, ItemStack newItem)
	{
		// A null oldItem matches empty slots and nothing else; a non-null one uses isSimilar,
		// which ignores stack size, so a stack of 5 matches a stack of 1 of the same item.
		for(int i = 0; i < inventory.getSize(); i++)
			if(inventory.getItem(i) == null)
			{
				if(oldItem == null)
					setItem(i, newItem);
			} else if(inventory.getItem(i).isSimilar(oldItem))
				setItem(i, newItem);
		return this;
	}

	public InventoryBuilder replace(ItemStack oldItem, Material newMaterial)
	{
		for(int i = 0; i < inventory.getSize(); i++)
			if(inventory.getItem(i) == null ? oldItem == null : inventory.getItem(i).isSimilar(oldItem))
				setItem(i, newMaterial);
		return this;
	}

	public InventoryBuilder replace(Material oldMaterial, ItemStack newItem)
	{
		for(int i = 0; i < inventory.getSize(); i++)
			if(inventory.getItem(i) != null && inventory.getItem(i).getType() == oldMaterial)
				setItem(i, newItem);
		return this;
	}

	public InventoryBuilder addItem(ItemStack item)
	{
		// Bukkit puts the item into the first slots that can take it, stacking onto similar
		// stacks; the map of leftovers it returns is not used here.
		inventory.addItem(item);
		return this;
	}

	public InventoryBuilder addItem(Material material)
	{
		return addItem(new ItemStack(material));
	}

	public InventoryBuilder addItems(ItemStack... items)
	{
		inventory.addItem(items);
		return this;
	}

	public InventoryBuilder addItems(Material... materials)
	{
		// Each material becomes its own stack of one through addItem.
		for(Material material : materials)
			addItem(material);
		return this;
	}

	public InventoryBuilder addItems(List<ItemStack> items)
	{
		for(ItemStack item : items)
			addItem(item);
		return this;
	}

	public InventoryBuilder setArrowRight(String name, Consumer<InventoryClickEvent> event)
	{
		// The right arrow goes into the last slot, 53 in a 54-slot inventory.
		inventory.setItem(inventory.getSize() - 1, PageIcon.right(name).setClickHandler(event).build());
		return this;
	}

	public InventoryBuilder setArrowLeft(String name, Consumer<InventoryClickEvent> event)
	{
		// The left arrow goes into the first slot of the bottom row, size minus 9, which is 45 in
		// a 54-slot inventory.
		inventory.setItem(inventory.getSize() - 9, PageIcon.left(name).setClickHandler(event).build());
		return this;
	}

	@Override
	public @NotNull Inventory getInventory()
	{
		return inventory;
	}

	public Inventory build()
	{
		// Returns the same wrapped inventory as getInventory.
		return inventory;
	}

	public void open(HumanEntity player)
	{
		player.openInventory(inventory);
	}

	public void open(HumanEntity player, Animation animation)
	{
		// Only chest inventories are animated; any other type opens at once and the Animation is
		// left untouched.
		if(inventory.getType() != InventoryType.CHEST)
		{
			open(player);
			return;
		}

		// Ends once count reaches the type's maximum, which is 9 for RIGHT and LEFT or 6 rows for
		// DOWN and UP in a 54-slot chest; an Animation that has finished returns here at once if
		// passed again, without opening anything.
		if(animation.count == animation.type.getMaxCount(inventory))
			return;

		// Only the first frame saves the contents, clears the inventory and opens it; later frames
		// find original set and only restore more slots.
		if(animation.original == null)
		{
			animation.original = inventory.getContents().clone();
			fill(0, inventory.getSize() - 1, (ItemStack) null);
			player.openInventory(inventory);
		}

		// getSlots lists all slots revealed up to this count, so slots from earlier frames are
		// written again with the same items.
		for(int i : animation.type.getSlots(animation.count, inventory))
			inventory.setItem(i, animation.original[i]);

		// The starting frame at count -1 reveals nothing and plays no sound, and only a
		// HumanEntity that is a Player can hear it.
		if(animation.sound != null && player instanceof Player player1 && animation.count != -1)
			player1.playSound(player1.getLocation(), animation.sound, 100, 1);

		// The count advances inside the task that runs speed ticks later, and the maximum check
		// above stops the chain.
		Bukkit.getScheduler().runTaskLater(NpcApi.plugin, () ->
		{
			animation.count++;
			open(player, animation);
		}, animation.speed);
	}

	/**
	 * Holds the progress of one run: count is the current frame and original the saved contents,
	 * and with no way to reset them one instance drives a single animation.
	 */
	public static class Animation
	{
		private final AnimationType type;
		private final int speed;
		private final Sound sound;
		private int count;
		private ItemStack[] original;

		public Animation(AnimationType type, int speed)
		{
			// The null argument resolves to the Sound overload, so this constructor also starts at
			// count -1.
			this(type, speed, null);
		}

		public Animation(AnimationType type, int speed, int startCount)
		{
			this(type, speed, startCount, null);
		}

		public Animation(AnimationType type, int speed, Sound sound)
		{
			// Starting at -1 gives one blank frame in which the chest opens empty before the first
			// slots appear.
			this(type, speed, -1, sound);
		}

		public Animation(AnimationType type, int speed, int startCount, Sound sound)
		{
			this.type = type;
			this.speed = speed;
			this.count = startCount;
			this.sound = sound;
		}
	}

	/**
	 * For a given count, getSlots lists every slot visible at that frame and getMaxCount the count
	 * at which the animation stops; at count -1 every type lists no slots.
	 */
	public enum AnimationType
	{
		RIGHT
				{
					@Override
					List<Integer> getSlots(int count, Inventory inventory)
					{
						// Recursion collects the columns of all earlier counts. Count 0 picks
						// slots where i + 10 is a multiple of 9, column 8 (8, 17, 26 and so on),
						// count 1 picks column 7, so columns fill right to left until count 8
						// reaches column 0.
						if(count == -1)
							return new ArrayList<>();

						List<Integer> slots = getSlots(count - 1, inventory);

						for(int i = 0; i < inventory.getSize(); i++)
							if((i + 10 + count) % 9 == 0)
								slots.add(i);

						return slots;
					}

					@Override
					int getMaxCount(Inventory inventory)
					{
						return 9;
					}
				},
		LEFT
				{
					@Override
					List<Integer> getSlots(int count, Inventory inventory)
					{
						if(count == -1)
							return new ArrayList<>();

						List<Integer> slots = getSlots(count - 1, inventory);

						// Count 0 picks column 0 (0, 9, 18 and so on) and count 1 picks column 1,
						// since 1 + 8 = 9, so columns fill left to right.
						for(int i = 0; i < inventory.getSize(); i++)
							if((i + 9 - count) % 9 == 0)
								slots.add(i);

						return slots;
					}

					@Override
					int getMaxCount(Inventory inventory)
					{
						return 9;
					}
				},
		DOWN
				{
					@Override
					List<Integer> getSlots(int count, Inventory inventory)
					{
						List<Integer> slots = new ArrayList<>();

						// Keeps slots at or after size minus (count + 1) * 9: with 54 slots, count
						// 0 gives 45 to 53, the bottom row, and each later count adds the row
						// above.
						for(int i = 0; i < inventory.getSize(); i++)
							if((inventory.getSize() - ((count + 1) * 9)) <= i)
								slots.add(i);

						return slots;
					}

					@Override
					int getMaxCount(Inventory inventory)
					{
						return inventory.getSize() / 9;
					}
				},
		UP
				{
					@Override
					List<Integer> getSlots(int count, Inventory inventory)
					{
						List<Integer> slots = new ArrayList<>();

						// Keeps slots below (count + 1) * 9, so count 0 is the top row 0 to 8 and
						// rows are added downward.
						for(int i = 0; i < inventory.getSize(); i++)
							if(((count + 1) * 9) > i)
								slots.add(i);

						return slots;
					}

					@Override
					int getMaxCount(Inventory inventory)
					{
						return inventory.getSize() / 9;
					}
				};

		abstract List<Integer> getSlots(int count, Inventory inventory);

		abstract int getMaxCount(Inventory inventory);
	}

	public interface PageIcon
	{
		static ItemBuilder left(String name)
		{
			// Each icon is a skull built from a fixed texture id and given the passed display
			// name; left and right supply the arrows for setArrowLeft and setArrowRight.
			return SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmQ2OWUwNmU1ZGFkZmQ4NGU1ZjNkMWMyMTA2M2YyNTUzYjJmYTk0NWVlMWQ0ZDcxNTJmZGM1NDI1YmMxMmE5In19fQ==")
					.setName(name);
		}

		static ItemBuilder right(String name)
		{
			return SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTliZjMyOTJlMTI2YTEwNWI1NGViYTcxM2FhMWIxNTJkNTQxYTFkODkzODgyOWM1NjM2NGQxNzhlZDIyYmYifX19")
					.setName(name);
		}

		static ItemBuilder down(String name)
		{
			return SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzQzNzM0NmQ4YmRhNzhkNTI1ZDE5ZjU0MGE5NWU0ZTc5ZGFlZGE3OTVjYmM1YTEzMjU2MjM2MzEyY2YifX19")
					.setName(name);
		}

		static ItemBuilder up(String name)
		{
			return SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzA0MGZlODM2YTZjMmZiZDJjN2E5YzhlYzZiZTUxNzRmZGRmMWFjMjBmNTVlMzY2MTU2ZmE1ZjcxMmUxMCJ9fX0=")
					.setName(name);
		}
	}
}
