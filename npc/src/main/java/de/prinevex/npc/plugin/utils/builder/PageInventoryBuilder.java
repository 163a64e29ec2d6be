/*
 * Splits a list of items across numbered pages of a 54-slot inventory, with items in the top five
 * rows and the bottom row kept for arrows and hotbar items. Each call to getInventory builds a
 * fresh page from the stored settings, and the arrow handlers it installs call getInventory again
 * for the neighbouring page. The page field holds the page most recently requested, and isEmpty
 * reads it.
 */
package de.prinevex.npc.plugin.utils.builder;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.plugin.manager.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class PageInventoryBuilder implements Listener
{
	/**
	 * The top row plus the left and right edges of rows 2 to 5, 17 slots in all, so a bordered
	 * page holds 45 - 17 = 28 items.
	 */
	private static final Set<Integer> BORDER_SLOTS = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 44);
	private final String title;
	private final InventoryHolder inventoryHolder;
	private final List<ItemStack> items;
	private final boolean showPage;
	private final Hotbar[] hotbar;
	private int page;
	private Consumer<InventoryClickEvent> arrowBackEvent;
	private boolean border;
	private ItemStack placeHolder;

	public PageInventoryBuilder(String title, InventoryHolder inventoryHolder, List<ItemStack> items, boolean showPage, Hotbar... hotbar)
	{
		this.title = title;
		this.inventoryHolder = inventoryHolder;
		// Copied so that setClickEvent can rewrite entries without changing the caller's list.
		this.items = new ArrayList<>(items);
		this.showPage = showPage;
		this.hotbar = hotbar;

		Bukkit.getPluginManager().registerEvents(this, NpcApi.plugin);
	}

	public PageInventoryBuilder(String title, List<ItemStack> items, boolean showPage, Hotbar... hotbar)
	{
		this(title, null, items, showPage, hotbar);
	}

	public PageInventoryBuilder(String title, InventoryHolder inventoryHolder, List<ItemStack> items, boolean showPage)
	{
		this(title, inventoryHolder, items, showPage, new Hotbar[0]);
	}

	public PageInventoryBuilder(String title, List<ItemStack> items, boolean showPage)
	{
		this(title, items, showPage, new Hotbar[0]);
	}

	public PageInventoryBuilder(String title, InventoryHolder inventoryHolder, List<ItemStack> items)
	{
		this(title, inventoryHolder, items, false);
	}

	public PageInventoryBuilder(String title, List<ItemStack> items)
	{
		this(title, items, false);
	}

	public PageInventoryBuilder setClickEvent(Consumer<InventoryClickEvent> event)
	{
		// Wraps every item with the handler; call it before getInventory, because pages are built
		// from the items as they are at that moment.
		items.replaceAll(item -> new ItemBuilder(item).setClickHandler(event).build());
		return this;
	}

	public PageInventoryBuilder setArrowBackEvent(Consumer<InventoryClickEvent> event)
	{
		this.arrowBackEvent = event;
		return this;
	}

	public PageInventoryBuilder withBorder()
	{
		this.border = true;
		return this;
	}

	public PageInventoryBuilder withPlaceHolder(ItemStack item)
	{
		this.placeHolder = item;
		return this;
	}

	public Inventory getInventory(int page, Player player)
	{
		this.page = page;
		// this.page is set first because isEmpty reads it. A page past the end steps back one page
		// at a time: with 50 items and no border, asking for page 4 shows page 2.
		if(isEmpty())
			return getInventory(--page, player);

		InventoryBuilder builder;
		if(showPage)
			builder = new InventoryBuilder(inventoryHolder, 54, title + " [" + page + "]");
		else
			builder = new InventoryBuilder(inventoryHolder, 54, title);

		// From here page is the index of the next item; page 3 with a border starts at (3 - 1) *
		// 28 = 56.
		page = ((page - 1) * (45 - (border ? BORDER_SLOTS.size() : 0)));

		for(int i = 0; i < 45; i++)
		{
			if(border && BORDER_SLOTS.contains(i))
				continue;

			if(page < items.size() && !items.isEmpty())
				builder.setItem(i, items.get(page++));
			else if(placeHolder != null)
				builder.setItem(i, placeHolder);
		}

		// The requested page number, kept because the local page now holds an item index.
		int finalPage = this.page;
		// The cursor equals the list size only when the last item landed on this page, and then no
		// next arrow is set; 46 items without a border leave page 1 at 45 and get one.
		if(page != items.size())
			builder.setArrowRight(LocalizationManager.get(player, "misc.next"), event ->
			{
				Player player1 = (Player) event.getWhoClicked();
				player1.playSound(player1.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1, 1.5f);
				player1.openInventory(getInventory(finalPage + 1, player1));
			});

		// On page 1 a back handler, if one is set, leads out of the pages; without one page 1 gets
		// no left arrow.
		if(arrowBackEvent != null && this.page == 1)
			builder.setArrowLeft(LocalizationManager.get(player, "misc.previous"), arrowBackEvent);
		else if(this.page != 1)
			builder.setArrowLeft(LocalizationManager.get(player, "misc.previous"), event ->
			{
				Player player1 = (Player) event.getWhoClicked();
				player1.playSound(player1.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1, 1.5f);
				player1.openInventory(getInventory(finalPage - 1, player1));
			});

		for(Hotbar hotbar : this.hotbar)
			if(hotbar != null)
				builder.setItem(46 + hotbar.slot, hotbar.item);

		// Every slot still empty, border and bottom row included, gets a click-cancelling
		// placeholder.
		return builder.fillOut().build();
	}

	public int getPage()
	{
		return page;
	}

	public boolean isEmpty()
	{
		// Page 1 always counts as filled, so an empty list still yields one page.
		if(page == 1)
			return false;
		return ((page - 1) * (45 - (border ? BORDER_SLOTS.size() : 0))) >= items.size();
	}

	public record Hotbar(int slot, ItemStack item)
	{
		public static Hotbar of(int slot, ItemStack item)
		{
			return new Hotbar(slot, item);
		}
	}
}
