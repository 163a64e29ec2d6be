/*
 * Builds a paged menu for picking an NPC's entity type. The menu comes from an entity-to-material
 * map filled once at class load, and each menu item stores its entity type's enum name as string
 * data. Clicking an item, or the hotbar item, closes the menu and starts a chat conversation. The
 * typed text is parsed as NBT, stored with the chosen type as a new snapshot on the holder, the
 * holder is marked changed, and the menu reopens on the page the click came from. Hostile picks in
 * a peaceful world are refused and the menu reopens. The back arrow returns to the main NPC menu.
 */
package de.prinevex.npc.plugin.utils;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcActionOption;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.PageInventoryBuilder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

import org.apache.commons.lang3.function.TriConsumer;
import org.bukkit.Difficulty;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for entity-related operations within the NPC library.
 * <p>
 * This class provides helper methods for mapping entity types to materials,
 * and for building GUI inventories related to entity options.
 */
public class EntityUtils
{
	/**
	 * The LinkedHashMap keeps insertion order, which becomes the menu's item order: player, item
	 * display and block display first, then the living types in enum order.
	 */
	public static final Map<EntityType, Material> items = new LinkedHashMap<>();

	// Static block to pre-populate the entity material map.
	static
	{
		// These come first with explicit materials. The loop below skips player by name, and it
		// skips the two display types because their entity classes are not living.
		items.put(EntityType.PLAYER, Material.PLAYER_HEAD);
		items.put(EntityType.ITEM_DISPLAY, Material.ITEM_FRAME);
		items.put(EntityType.BLOCK_DISPLAY, Material.STRUCTURE_BLOCK);

		// Only types whose entity class is a LivingEntity get an entry here. Types with no entity
		// class are skipped before the assignability check can see a null.
		for(EntityType entityType : EntityType.values())
		{
			if(entityType == EntityType.PLAYER || entityType.getEntityClass() == null || !LivingEntity.class.isAssignableFrom(entityType.getEntityClass()))
				continue;

			Material material;
			if(entityType == EntityType.ARMOR_STAND)
				material = Material.ARMOR_STAND;
			else
			{
				try
				{
					// Builds the spawn egg constant from the enum name, e.g. ZOMBIE becomes
					// ZOMBIE_SPAWN_EGG. valueOf throws IllegalArgumentException when no such
					// material exists, which falls through to the fallback below.
					material = Material.valueOf(entityType.name() + "_SPAWN_EGG");
				} catch(Exception e)
				{
					material = Material.STRUCTURE_VOID; // Fallback material
				}
			}

			items.put(entityType, material);
		}
	}

	/**
	 * Gets the corresponding material for a given entity type.
	 *
	 * @param entityType The {@link EntityType} to get the material for.
	 * @return The {@link Material} associated with the entity type.
	 */
	@NotNull
	public static Material getMaterialForEntityType(@NotNull EntityType entityType)
	{
		return items.get(entityType);
	}

	/**
	 * Builds the inventory for selecting an entity type for an NPC.
	 * <p>
	 * The inventory displays a list of selectable entities and a hotbar item
	 * for editing custom entity data via chat input.
	 *
	 * @param npc          The {@link NpcHolder} this inventory is for.
	 * @param player       The {@link Player} viewing the inventory.
	 * @param previousList Passed on when reopening the NPC menu.
	 * @param page         The page to open.
	 * @return The custom {@link Inventory} for entity selection.
	 */
	@NotNull
	public static Inventory getEntityInventory(@NotNull NpcHolder npc, @NotNull Player player, boolean previousList, int page)
	{
		// The current snapshot supplies the type that glows in the list and the custom data shown
		// in the hotbar lore and offered in the conversation's edit link.
		WrappedEntitySnapshot snapshot = npc.getOption(NpcOption.ENTITY);
		EntityType entityType = snapshot.getType();

		// This local list shadows the static map. Each item is named by the entity's translation
		// key, glows only for the NPC's current type, and stores the type's enum name under the
		// "entity" key so the click handler can turn it back into an EntityType.
		List<ItemStack> items = EntityUtils.items.entrySet().stream()
		            .map(entityTypeMaterialEntry -> ItemConfiguration.setData(new ItemBuilder(entityTypeMaterialEntry.getValue())
		                                                                                  .setName(Component.translatable(entityTypeMaterialEntry.getKey().translationKey()).color(NamedTextColor.WHITE))
		                                                                                  .addEnchantmentGlint(entityTypeMaterialEntry.getKey() == entityType)
		                                                                                  .build(), "entity", entityTypeMaterialEntry.getKey().name(), PersistentDataType.STRING))
		            .toList();

		// Shared by the entity items and the hotbar item. pageNumber is where the entity menu
		// reopens after a successful input, and type is the type the new snapshot will get.
		TriConsumer<InventoryClickEvent, Integer, EntityType> clickConsumer = (event, pageNumber, type)->
		{
			Player p = (Player) event.getWhoClicked();
			ConversationManager conversation = new ConversationManager(NpcPlugin.plugin)
			                                                  .withEscapeSequence("cancel")
			                                                  .addConversationAbandonedListener(abandonedEvent ->
			                                                  {
				                                                  // A graceful exit needs no feedback. Timeouts and
				                                                  // every other abandon reason play the error sound,
				                                                  // send a message naming the configured input time,
				                                                  // and reopen the main menu.
				                                                  if(abandonedEvent.gracefulExit())
					                                                  return;

				                                                  abandonedEvent.player().playSound(abandonedEvent.player().getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

				                                                  if("timeout".equals(abandonedEvent.reason()))
					                                                  LocalizedMessage.sendMessage(abandonedEvent.player(), "menu.option.entity.input.timeout", true, NpcApi.config.inputTime());
				                                                  else
					                                                  LocalizedMessage.sendMessage(abandonedEvent.player(), "menu.option.entity.input.cancelled", true, NpcApi.config.inputTime());

				                                                  // Abandoning returns to the main NPC menu, not to
				                                                  // this entity menu, through the sync scheduler.
				                                                  SchedulerProvider.get().runSync(()->
						                                                  abandonedEvent.player().openInventory(NpcGUI.getInventory(npc, abandonedEvent.player(), previousList).getInventory()));

			                                                  });

			ConversationManager.Prompt prompt = new ConversationManager.Prompt()
			{
				@Override
				public Component getPromptText(Player player)
				{
					@SuppressWarnings("deprecation") Component prompt = Prefix.PREFIX.append(LegacyComponentSerializer.legacySection()
					                                                                                                  .deserialize(LocalizationManager.getAsString(p, "menu.option.entity.input.prompt")))
					                                                                 .appendNewline()
					                                                                 .append(LocalizationManager.get(p, "misc.type.cancel"));

					// The edit link is shown only when the snapshot holds data other than an empty
					// string or "{}", and the chosen type differs from the current one. Clicking
					// it suggests the existing data so it can be reused for the new type. For
					// example, current type ZOMBIE with custom data and a click on SKELETON shows
					// the link; clicking ZOMBIE again does not.
					if(!snapshot.getData().toString().isEmpty() && !"{}".equals(snapshot.getData().toString()) && type != entityType)
					{
						Component replace = LocalizationManager.get(player, "menu.option.entity.edit.text")
						                                       .color(NamedTextColor.GREEN)
						                                       .decorate(TextDecoration.ITALIC)
						                                       .clickEvent(ClickEvent.suggestCommand(snapshot.getData().toString()))
						                                       .hoverEvent(HoverEvent.showText(LocalizationManager.get(p, "menu.option.entity.edit.hover").color(NamedTextColor.GRAY).decorate(TextDecoration.ITALIC)));

						prompt = prompt.appendNewline().append(replace);
					}

					return prompt;
				}

				@Override
				public ConversationManager.@Nullable Prompt onInput(Player player, String input)
				{
					// Null or blank input is treated as an empty compound, so sending nothing
					// clears the custom data for the chosen type.
					if(input == null || input.trim().isEmpty())
						input = "{}";

					// Compared case-insensitively with the player's localized abort word. A match
					// reopens the main menu and ends the prompt without touching the NPC.
					if(input.equalsIgnoreCase(LocalizationManager.getAsString(player, "menu.option.entity.abort-sequence")))
					{
						player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
						SchedulerProvider.get().runSync(()-> player.openInventory(NpcGUI.getInventory(npc, player, previousList).getInventory()));
						return null;
					}

					CompoundTag data;
					try
					{
						// On a parse failure the same prompt is returned, so the conversation
						// continues and the player can retry after seeing the parser's message in
						// red.
						data = TagParser.parseTag(input);
					} catch(Exception e)
					{
						player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
						player.sendMessage(Prefix.PREFIX.append(Component.text(e.getMessage()).color(NamedTextColor.RED)));
						return this;
					}

					// Replaces the whole snapshot, so type and data always change together.
					// markChange then flags the holder as modified.
					npc.setOption(NpcOption.ENTITY, new WrappedEntitySnapshot(type, data));
					npc.markChange();

					player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);
					// Success reopens the entity menu on the page the click came from, where the
					// new type now glows.
					SchedulerProvider.get().runSync(()-> player.openInventory(getEntityInventory(npc, player, previousList, pageNumber)));
					return null;
				}
			};

			conversation.startConversation(p, prompt);
		};

		// Title reads "name >> entity title". For a DummyOptionHolder it reads "name >>
		// click-action title >> entity title".
		Component title = npc.getName().append(Component.text(" >> ").color(NamedTextColor.DARK_GRAY)
		                                                             .append(npc instanceof NpcActionOption.DummyOptionHolder ?
				                                                                     LocalizationManager.get(player, "menu.option.click-action.title")
						                                                                                                                      .color(NamedTextColor.DARK_GRAY).append(Component.text(" >> ")) : Component.empty())
		                                                             .append(LocalizationManager.get(player, "menu.option.entity.title").color(NamedTextColor.DARK_GRAY)));


		// The custom data is shown as lore, split into lines of 20 characters.
		PageInventoryBuilder inventoryBuilder = new PageInventoryBuilder(title, npc, items, true,
		                                                                 new PageInventoryBuilder.Hotbar(3, new ItemBuilder(EntityUtils.items.get(entityType))
		                        .addEnchantmentGlint(true)
		                        .hideFlags(true)
		                        .hideAttributes()
		                        .setName(LocalizationManager.get(player, "menu.option.entity.custom-data.title"))
		                        .addLore(Arrays.stream(snapshot.getData().toString().split("(?<=\\G.{20})")).map(line -> Component.text(line).color(NamedTextColor.GOLD)).toList())
		                        .setClickHandler(event ->
		                        {
			                        event.setCancelled(true);
			                        event.getWhoClicked().closeInventory();
			                        ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 2);
			                        // The hotbar item keeps the current type and always reopens on
			                        // page 1 afterwards, so it only edits the custom data.
			                        clickConsumer.accept(event, 1, entityType);
		                        })
		                        .build()));
		inventoryBuilder
		        .setClickEvent(event->
		        {
			        event.setCancelled(true);
			        event.getWhoClicked().closeInventory();

			        // Reads back the enum name that was written into each item's data when the
			        // list was built.
			        EntityType type = EntityType.valueOf(ItemConfiguration.getData(event.getCurrentItem(), "entity", PersistentDataType.STRING));

			        // A placed NPC is checked against its own world's difficulty; any other holder
			        // is checked against the clicking player's world.
			        World world = npc instanceof NPC bukkitNpc ? bukkitNpc.getLocation().getWorld() : event.getWhoClicked().getWorld();
			        // Hostile types in a peaceful world are refused. The menu is rebuilt on the
			        // current page instead of starting the conversation.
			        if(isHostile(type) && world.getDifficulty() == Difficulty.PEACEFUL)
			        {
				        LocalizedMessage.sendMessage(event.getWhoClicked(), "command.edit.entity.difficulty", true, Component.translatable(type.translationKey(), NamedTextColor.YELLOW));
				        ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1, 0.8f);
				        event.getWhoClicked().openInventory(getEntityInventory(npc, (Player) event.getWhoClicked(), previousList, inventoryBuilder.getPage()));
				        return;
			        }

			        ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 2);
			        clickConsumer.accept(event, inventoryBuilder.getPage(), type);
		        })
		        .setArrowBackEvent(event ->
		        {
			        event.setCancelled(true);
			        Player p = (Player) event.getWhoClicked();
			        GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8f);
			        // Passes previousList through unchanged so the main menu reopens in the same
			        // mode it was left in.
			        p.openInventory(NpcGUI.getInventory(npc, p, previousList).build());
		        });

		return inventoryBuilder.getInventory(page, player);
	}

	/**
	 * A type counts as hostile only when its entity class is a Monster subtype. Types without an
	 * entity class are never hostile.
	 */
	public static boolean isHostile(@NotNull EntityType type)
	{
		return type.getEntityClass() != null && Monster.class.isAssignableFrom(type.getEntityClass());
	}
}
