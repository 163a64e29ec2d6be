package de.prinevex.npc.plugin.utils.builder;

import com.google.common.collect.Multimaps;

import de.prinevex.npc.plugin.utils.ItemConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for creating {@link ItemStack}s with customizable metadata and click event handling.
 * Supports setting names, lore, flags, enchantments, and attaching click handlers.
 */
public class ItemBuilder implements Cloneable
{

  /**
   * Internal map to store click event handlers associated with unique item IDs.
   */
  private static final Map<String, Consumer<InventoryClickEvent>> clickEvents = new HashMap<>();

  /**
   * Internal map to store interact event handlers associated with unique item IDs.
   */
  private static final Map<String, Consumer<PlayerInteractEvent>> interactEvents = new HashMap<>();

  /**
   * Placeholder item: gray stained glass pane with no name.
   */
  public static final ItemBuilder PLACEHOLDER = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).setName("").hideFlags(true);

  /**
   * A unique ID associated with this item builder.
   */
  private final String id = UUID.randomUUID().toString();
  /**
   * Protected internal fields:
   * item: the building itemstack
   * meta: its metadata.
   */
  protected final ItemStack item;
  protected ItemMeta meta;

  /**
   * Constructor with {@link ItemStack}.
   *
   * @param item the item stack
   */
  public ItemBuilder(ItemStack item)
  {
    // The id field initializer has already run before this body, so each builder tags its stack
    // with its own fresh UUID.
    this.item = ItemConfiguration.setData(item, "id", id);
    this.meta = item.getItemMeta();
  }

  /**
   * Constructor with {@link Material}.
   *
   * @param material the material
   */
  public ItemBuilder(Material material)
  {
    this(new ItemStack(material));
  }

  /**
   * Constructor with {@link Material} and amount.
   *
   * @param material the material
   * @param amount   the amount
   */
  public ItemBuilder(Material material, int amount)
  {
    this(new ItemStack(material, amount));
  }

  /**
   * Constructor from another ItemBuilder (copy constructor).
   *
   * @param itemBuilder the builder to clone
   */
  public ItemBuilder(ItemBuilder itemBuilder)
  {
    // The source's pending meta is copied onto the cloned stack, so edits not yet written by
    // build() are carried over.
    this.item = itemBuilder.item.clone();
    this.item.setItemMeta(itemBuilder.meta.clone());

    // The copy is retagged with its own new id. It therefore does not share a click handler with
    // the source, and meta is read after tagging.
    this.meta = ItemConfiguration.setData(item, "id", id).getItemMeta();
  }

  /**
   * Sets the display name of the item.
   *
   * @param name the display name
   * @return this builder
   */
  public ItemBuilder setName(String name)
  {
    meta.setDisplayName(name);
    return this;
  }

  /**
   * Sets the lore of the item.
   *
   * @param lore list of lore lines
   * @return this builder
   */
  public ItemBuilder setLore(List<String> lore)
  {
    meta.setLore(lore);
    return this;
  }

  /**
   * Sets the lore of the item from varargs.
   *
   * @param lore lore lines
   * @return this builder
   */
  public ItemBuilder setLore(String... lore)
  {
    return setLore(Arrays.asList(lore));
  }

  /**
   * Adds a line to the item's lore.
   *
   * @param lore the lore to add
   * @return this builder
   */
  public ItemBuilder addLore(String lore)
  {
    // When the item has no lore yet, new lines start from an empty list.
    List<String> currentLore = meta.getLore() == null ? new ArrayList<>() : meta.getLore();

    // Embedded newlines become separate lore lines. For example, "a\nb" appends two lines.
    currentLore.addAll(Arrays.stream(lore.split("\n")).toList());
    return setLore(currentLore);
  }

  /**
   * Adds the hiding {@link ItemFlag}s or removes all flags.
   *
   * @param hide true to add flags, false to remove them
   * @return this builder
   */
  public ItemBuilder hideFlags(boolean hide)
  {
    // True adds a fixed set of hide flags. False removes every ItemFlag, including flags this
    // method never adds.
    if(hide)
      meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_DESTROYS, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_POTION_EFFECTS, ItemFlag.HIDE_DYE);
    else
      meta.removeItemFlags(ItemFlag.values());

    return this;
  }

  /**
   * Adds an enchantment to the item.
   *
   * @param enchantment the enchantment
   * @param level       the level
   * @return this builder
   */
  public ItemBuilder addEnchantment(Enchantment enchantment, int level)
  {
    // The true argument lifts the level restriction, so levels above the enchantment's normal
    // maximum are accepted.
    meta.addEnchant(enchantment, level, true);
    return this;
  }

  /**
   * Hides all attribute modifiers from the item.
   *
   * @return this builder
   */
  public ItemBuilder hideAttributes()
  {
    // Replaces any attribute modifiers with an empty map.
    meta.setAttributeModifiers(Multimaps.forMap(Map.of()));
    return this;
  }

  /**
   * Makes the item glint like an enchanted one. The enchantment serves only as the glint, so its
   * line is hidden from the tooltip.
   *
   * @param glint true to add the glint, false to leave the item as it is
   * @return this builder
   */
  public ItemBuilder addEnchantmentGlint(boolean glint)
  {
    if(glint)
    {
      meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
      meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }
    return this;
  }

  /**
   * Hides the whole tooltip of the item, name and lore included.
   *
   * @return this builder
   */
  public ItemBuilder hideTooltip()
  {
    meta.setHideTooltip(true);
    return this;
  }

  /**
   * Sets a click handler for this item. The handler is stored in a global map.
   *
   * @param clickHandler the click event consumer
   * @return this builder
   */
  public ItemBuilder setClickHandler(Consumer<InventoryClickEvent> clickHandler)
  {
    // Keyed by this builder's id, so a second call replaces the first handler. Handlers live in a
    // static map shared by all builders.
    clickEvents.put(id, clickHandler);
    return this;
  }

  /**
   * Sets a handler that runs when a player holding this item interacts (clicks with it in hand,
   * outside inventories). The handler is stored in a global map.
   *
   * @param interactHandler the interact event consumer
   * @return this builder
   */
  public ItemBuilder setInteractHandler(Consumer<PlayerInteractEvent> interactHandler)
  {
    // Keyed by this builder's id like the click handlers, so every stack built from this builder
    // shares the handler.
    interactEvents.put(id, interactHandler);
    return this;
  }

  /**
   * Gets the current click event handler for this item.
   * If none is set, returns a no-op handler.
   *
   * @return the click handler
   */
  public @NotNull Consumer<InventoryClickEvent> getClickEvent()
  {
    // Falls back to a no-op so callers can always invoke the result.
    return clickEvents.getOrDefault(id, inventoryClickEvent -> {
    });
  }

  /**
   * Gets the click handler of a built item by the id tag on the stack, so a redrawn item can keep
   * the handler of the item it replaces. Items without a handler get a no-op.
   *
   * @param item the item stack
   * @return the click handler
   */
  public static @NotNull Consumer<InventoryClickEvent> getClickEvent(ItemStack item)
  {
    if(item == null || !item.hasItemMeta() || !ItemConfiguration.hasData(item, "id"))
      return inventoryClickEvent -> {
      };
    return clickEvents.getOrDefault(ItemConfiguration.getData(item, "id"), inventoryClickEvent -> {
    });
  }

  /**
   * Removes the id tag from an item stack, so it is a plain item again without a click handler,
   * e.g. when it is handed to an NPC as equipment.
   *
   * @param item the item stack
   * @return the same item stack
   */
  public static ItemStack removeId(ItemStack item)
  {
    ItemConfiguration.removeData(item, "id");
    return item;
  }

  /**
   * Builds the final {@link ItemStack} with the applied meta.
   *
   * @return the built item stack
   */
  public ItemStack build()
  {
    // Meta edits reach the stack only here. Later edits need another build(), which returns the
    // same stack instance.
    item.setItemMeta(meta);
    return item;
  }

  /**
   * Clones this item builder.
   *
   * @return a new {@link ItemBuilder} with the same configuration
   */
  @Override
  public ItemBuilder clone()
  {
    // The clone gets a new id, so click handlers set on this builder do not apply to it.
    return new ItemBuilder(this);
  }

  /**
   * Internal listener for triggering click handlers of items built via {@link ItemBuilder}.
   */
  public static class ItemListener implements Listener
  {

    /**
     * Handles clicks on custom ItemBuilder items within inventories.
     *
     * @param event the inventory click event
     */
    @EventHandler
    public void onClick(InventoryClickEvent event)
    {
      // A negative slot means the click landed outside the inventory window.
      if(event.getSlot() < 0)
        return;
      // Double clicks are ignored so a handler does not fire for that extra click type.
      if(event.getClick() == ClickType.DOUBLE_CLICK)
        return;
      // Only items in the top inventory dispatch handlers. Tagged items in the player's own
      // inventory are ignored.
      if(event.getClickedInventory() != event.getView().getTopInventory())
        return;
      if(event.getCurrentItem() == null)
        return;
      if(!event.getCurrentItem().hasItemMeta())
        return;

      if(!ItemConfiguration.hasData(event.getCurrentItem(), "id"))
        return;

      // Dispatches by the id tag on the clicked stack. Ids without a registered handler fall back
      // to a no-op.
      clickEvents.getOrDefault(ItemConfiguration.getData(event.getCurrentItem(), "id"), inventoryClickEvent -> {
      }).accept(event);
    }

    /**
     * Handles interactions with custom ItemBuilder items held in hand.
     *
     * @param event the player interact event
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event)
    {
      // Stepping on pressure plates is no use of the item.
      if(event.getAction() == Action.PHYSICAL)
        return;
      if(event.getItem() == null || !event.getItem().hasItemMeta())
        return;
      if(!ItemConfiguration.hasData(event.getItem(), "id"))
        return;

      Consumer<PlayerInteractEvent> handler = interactEvents.get(ItemConfiguration.getData(event.getItem(), "id"));
      if(handler != null)
        handler.accept(event);
    }
  }
}
