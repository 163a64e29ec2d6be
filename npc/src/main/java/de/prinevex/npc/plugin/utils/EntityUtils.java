/*
 * Builds a paged inventory where a player picks an NPC's entity type and then enters that entity's
 * data as compound-tag text. A static, insertion-ordered map pairs each entity type with an icon
 * material. getEntityInventory turns that map into one tagged item per type and sends every click
 * through one shared handler. On servers at 1.21.6 or newer the handler opens entityDialog; on
 * older servers it starts a chat conversation. Both paths parse the text, store a new snapshot on
 * the NpcHolder, call markChange and reopen a menu.
 */
package de.prinevex.npc.plugin.utils;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcActionOption;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.PageInventoryBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type Entity utils.
 */
public class EntityUtils
{
    /**
     * The constant items.
     */
    public static final Map<EntityType, Material> items = new LinkedHashMap<>();

    /**
     * Fills the map once, when the class loads. The three fixed entries go in first, so they lead
     * the map's iteration order and therefore the inventory. The loop then appends living entity
     * types in enum order.
     */
    static
    {
        items.put(EntityType.PLAYER, Material.PLAYER_HEAD);
        items.put(EntityType.ITEM_DISPLAY, Material.ITEM_FRAME);
        items.put(EntityType.BLOCK_DISPLAY, Material.STRUCTURE_BLOCK);

        for(EntityType entityType : EntityType.values())
        {
            // PLAYER is a living type too, so without this skip the loop would overwrite its head
            // icon with the result of the spawn-egg lookup.
            if(entityType == EntityType.PLAYER)
                continue;

            // Some types have no entity class, and isAssignableFrom on the next line throws a
            // NullPointerException for a null argument.
            if(entityType.getEntityClass() == null)
                continue;

            // Only living types are added by the loop, so the two display types above are the only
            // non-living entries.
            if (!LivingEntity.class.isAssignableFrom(entityType.getEntityClass()))
                continue;

            Material material;

            // Armor stands use their own item as icon instead of the spawn-egg lookup.
            if(entityType == EntityType.ARMOR_STAND)
                material = Material.ARMOR_STAND;
            else
            {
                try
                {
                    // Derives the icon from the type name; for example, ZOMBIE gives
                    // ZOMBIE_SPAWN_EGG. valueOf throws for a name with no such constant, and the
                    // catch turns that into a STRUCTURE_VOID icon.
                    material = Material.valueOf(entityType.name() + "_SPAWN_EGG");
                }
                catch(Exception e)
                {
                    material = Material.STRUCTURE_VOID;
                }
            }

            items.put(entityType, material);
        }
    }

    /**
     * Gets material for entity type.
     *
     * @param entityType the entity type
     * @return the material for entity type
     */
    @NotNull
    public static Material getMaterialForEntityType(@NotNull EntityType entityType)
    {
        // Only the types put in by the static block have an entry here.
        return items.get(entityType);
    }

    /**
     * Gets entity inventory.
     *
     * @param npc    the npc
     * @param player the player
     * @param isList the is list
     * @param page   the page
     * @return the entity inventory
     */
    @NotNull
    public static Inventory getEntityInventory(@NotNull NpcHolder npc, @NotNull Player player, boolean isList, int page)
    {
        // The current snapshot's type marks the selected item, and it decides below whether the
        // existing data is offered for editing.
        WrappedEntitySnapshot snapshot = npc.getOption(NpcOption.ENTITY);
        EntityType entityType = snapshot.getType();

        List<ItemStack> items = EntityUtils.items.entrySet().stream().map(entityTypeMaterialEntry -> {
            ItemBuilder itemBuilder = new ItemBuilder(entityTypeMaterialEntry.getValue())
                    .setName(ChatColor.WHITE + StringHelper.toTitleCase(entityTypeMaterialEntry.getKey().name()));

            // Only the item matching the NPC's current type glows.
            itemBuilder.addEnchantmentGlint(entityTypeMaterialEntry.getKey() == entityType);
            ItemStack item = itemBuilder.build();

            // Stores the type name on the item under the key entity, so the click handler can turn
            // it back into an EntityType with valueOf.
            item = ItemConfiguration.setData(item, "entity", entityTypeMaterialEntry.getKey().name(), PersistentDataType.STRING);
            return item;
        }).toList();

        // Shared by the hotbar item and the list items; it receives the click, the page to reopen
        // afterwards and the chosen type.
        TriConsumer<InventoryClickEvent, Integer, EntityType> clickConsumer = (event, reopenPage, type) -> {
            Player p = (Player) event.getWhoClicked();

            // From 1.21.6 on a dialog is used. The existing data is prefilled only when the chosen
            // type equals the current one; otherwise editing starts from an empty compound {}.
            if (!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            {
                entityDialog(p, type == entityType ? snapshot.getData().toString() : "{}", type, npc, isList, reopenPage, null);
                return;
            }

            // Older servers collect the data as chat input through a Bukkit conversation, which
            // the player can leave by typing cancel.
            ConversationFactory factory = new ConversationManager(NpcPlugin.plugin)
                    .addConversationAbandonedListener(abandonedEvent -> {
                        // A graceful exit means acceptInput returned END_OF_CONVERSATION, and that
                        // path already reopens a menu itself. The rest of this listener runs only
                        // for the cancel sequence or the inactivity timeout.
                        if (abandonedEvent.gracefulExit())
                            return;

                        if (abandonedEvent.getContext().getForWhom() instanceof Player abandonedPlayer)
                            abandonedPlayer.playSound(abandonedPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

                        // Timeout and cancellation get different messages, and both pass the
                        // configured input time as the replacement.
                        if (abandonedEvent.getCanceller() instanceof InactivityConversationCanceller)
                            LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "menu.option.entity.input.timeout", true, NpcApi.config.inputTime());
                        else
                            LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "menu.option.entity.input.cancelled", true, NpcApi.config.inputTime());

                        // Reopening runs as a scheduler task on the main thread, and it returns to
                        // the NPC's main menu rather than the entity list.
                        if (abandonedEvent.getContext().getForWhom() instanceof Player reopenPlayer)
                            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                    reopenPlayer.openInventory(NpcGUI.getInventory(npc, reopenPlayer, isList).getInventory()));
                    })
                    .withModality(false)
                    .withEscapeSequence("cancel")
                    .withLocalEcho(false)
                    .thatExcludesNonPlayersWithMessage(Prefix.PREFIX + ChatColor.RED + "Only players can use this!")
                    .withFirstPrompt(new Prompt()
                    {
                        @Override
                        public boolean blocksForInput(@NotNull ConversationContext context)
                        {
                            // This applies when the player switches to a different type while the
                            // NPC already holds non-empty data. The old data is then sent as a
                            // clickable message that suggests it as chat input, so it can be
                            // reused. In both branches the prompt waits for input.
                            if (!snapshot.getData().toString().isEmpty() && !"{}".equals(snapshot.getData().toString()) && type != entityType)
                            {
                                WrappedServerPlayer.fromPlayer((Player) context.getForWhom()).sendRawMessage(WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) context.getForWhom(), "menu.option.entity.edit.text"))
                                        .setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                        .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, snapshot.getData().toString()))
                                        .withHoverEvent(WrappedComponent.HoverEvent.create(WrappedComponent.create(LocalizationManager.get((Player) context.getForWhom(), "menu.option.entity.edit.hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));
                                return true;
                            }

                            return true;
                        }

                        @Override
                        public @NotNull String getPromptText(@NotNull ConversationContext context)
                        {
                            return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "menu.option.entity.input.prompt") + "\n" + LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                        }

                        @Override
                        public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                        {
                            Player conversingPlayer = (Player) context.getForWhom();

                            // Blank input becomes an empty compound.
                            if (input == null || input.trim().isEmpty())
                                input = "{}";

                            // The localized abort word, matched ignoring case, ends the
                            // conversation without changing the NPC and returns to its main menu.
                            if (input.equalsIgnoreCase(LocalizationManager.get(conversingPlayer, "menu.option.entity.abort-sequence")))
                            {
                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

                                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> conversingPlayer.openInventory(NpcGUI.getInventory(npc, conversingPlayer, isList).getInventory()));

                                return Prompt.END_OF_CONVERSATION;
                            }

                            WrappedEntitySnapshot.WrappedCompoundTag data;
                            try
                            {
                                // On a parse failure the player hears a sound and sees the
                                // exception message. Returning this prompt asks for input again.
                                data = WrappedEntitySnapshot.WrappedCompoundTag.parse(input);
                            }
                            catch (Exception e)
                            {
                                conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                conversingPlayer.sendMessage(Prefix.PREFIX + ChatColor.RED + e.getMessage());
                                return this;
                            }

                            npc.setOption(NpcOption.ENTITY, new WrappedEntitySnapshot(type, data));
                            npc.markChange();

                            conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);

                            // Reopens the entity list at the page the click came from, so the new
                            // glow and the data lore are shown.
                            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> conversingPlayer.openInventory(EntityUtils.getEntityInventory(npc, conversingPlayer, isList, reopenPage)));

                            return Prompt.END_OF_CONVERSATION;
                        }
                    });

            Conversation conversation = factory.buildConversation(p);

            conversation.begin();
        };

        // The title gets a click-action segment when the holder is a DummyOptionHolder. The hotbar
        // item shows the current data as lore, broken after every 30 characters and recoloured
        // gray; for example, a 65-character string gives lines of 30, 30 and 5 characters.
        PageInventoryBuilder inventoryBuilder = new PageInventoryBuilder(npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + (npc instanceof NpcActionOption.DummyOptionHolder ? ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")) + " >> " : "") + ChatColor.stripColor(LocalizationManager.get(player, "menu.option.entity.title")), npc, items, true,
                new PageInventoryBuilder.Hotbar(3,
                        new ItemBuilder(EntityUtils.items.get(entityType))
                                .addEnchantmentGlint(true)
                                .hideFlags(true)
                                .hideAttributes()
                                .setName(LocalizationManager.get(player, "menu.option.entity.custom-data.title"))
                                .addLore("§7" + snapshot.getData().toString().replaceAll("(.{30})", "$1\n§7"))
                                .setClickHandler(event -> {
                                    // Cancelling keeps the item in the menu, and closing the
                                    // inventory frees the player for chat input or the dialog.
                                    event.setCancelled(true);
                                    event.getWhoClicked().closeInventory();
                                    ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 2);

                                    // Editing from the hotbar keeps the current type, so its data
                                    // is prefilled, and the list reopens on page 1.
                                    clickConsumer.accept(event, 1, entityType);
                                })
                                .build()
                )
        );

        inventoryBuilder
                .setClickEvent(event -> {
                    event.setCancelled(true);
                    event.getWhoClicked().closeInventory();
                    ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 2);

                    // Recovers the type name stored on the item when it was built.
                    EntityType type = EntityType.valueOf(ItemConfiguration.getData(event.getCurrentItem(), "entity", PersistentDataType.STRING));

                    // The list reopens at the page currently shown.
                    clickConsumer.accept(event, inventoryBuilder.getPage(), type);
                })
                .setArrowBackEvent(event -> {
                    event.setCancelled(true);
                    Player p = (Player) event.getWhoClicked();
                    GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8f);
                    // The back arrow returns to the NPC's main menu.
                    p.openInventory(NpcGUI.getInventory(npc, p, isList).build());
                });

        return inventoryBuilder.getInventory(page, player);
    }

    /**
     * Shows the data dialog for one type. The one-argument callback returns to the entity list at
     * the given page, and the two-argument callback receives the entered text. On a parse error
     * the dialog is shown again with the player's text kept and the error in red, so it repeats
     * until the input is valid or the player goes back.
     */
    private static void entityDialog(@NotNull Player player, @NotNull String inputData,
                                     @NotNull EntityType type, @NotNull NpcHolder npc, boolean isList,
                                     int page, @Nullable String error)
    {
        DialogMenu.defaultErrorDialog(
                player, inputData, error,
                p -> p.openInventory(getEntityInventory(npc, p, isList, page)),
                (p, s) -> {
                    WrappedEntitySnapshot.WrappedCompoundTag data;
                    try
                    {
                        data = WrappedEntitySnapshot.WrappedCompoundTag.parse(s);
                    }
                    catch (Exception e)
                    {
                        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                        entityDialog(p, s, type, npc, isList, page, ChatColor.RED + e.getMessage());
                        return;
                    }

                    npc.setOption(NpcOption.ENTITY, new WrappedEntitySnapshot(type, data));
                    npc.markChange();

                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);

                    p.openInventory(getEntityInventory(npc, p, isList, page));
                },
                LocalizationManager.get(player, "menu.option.entity.input.prompt"),
                LocalizationManager.get(player, "misc.ok"),
                LocalizationManager.get(player, "misc.back"),
                LocalizationManager.get(player, "menu.option.entity.title") + ChatColor.YELLOW + " >> " + StringHelper.toTitleCase(type.name())
        );
    }
}
