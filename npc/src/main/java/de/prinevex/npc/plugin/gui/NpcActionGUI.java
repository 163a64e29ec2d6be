package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.objects.NpcDeathActionImpl;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.PageInventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * The click-action editor: lists the actions of an {@link NpcClickActionImpl} in order, and lets
 * the player add, edit, move and remove them.
 * <p>
 * A click on an action hands the click to its option, which edits the value. A middle click takes
 * the action out of the list and onto the cursor; a click on another action puts it back in front
 * of that one, a click on a free slot puts it at the end, and a click outside the window (see
 * InventoryListener) or closing the menu drops it. The drop key removes an action at once.
 */
public class NpcActionGUI
{
    /**
     * The action each player holds on the cursor while moving it, by player UUID.
     */
    public static final Map<UUID, NpcClickActionImpl.PluginAction<?>> storedData = new HashMap<>();

    /**
     * The slots 0 to 44 hold the actions; the bottom row holds the buttons.
     */
    private static final int ACTIONS_PER_PAGE = 45;

    /**
     * Builds the action list of a click action.
     *
     * @param npc          The NPC the actions belong to.
     * @param player       The player who will see the inventory.
     * @param withTeleport Whether the settings were opened from the NPC list, passed back to them.
     * @param page         The page, starting at 1. A page past the end shows the last page.
     * @param impl         The actions to edit: the NPC's own, a nested list or a death action.
     * @return The inventory.
     */
    @NotNull
    public static Inventory getActionInventory(@NotNull NPC npc, @NotNull Player player, boolean withTeleport, int page,
                                               @NotNull NpcClickActionImpl impl)
    {
        List<NpcClickActionImpl.PluginAction<?>> actions = impl.getActions();
        int pages = Math.max(1, (actions.size() + ACTIONS_PER_PAGE - 1) / ACTIONS_PER_PAGE);
        int shownPage = Math.clamp(page, 1, pages);

        InventoryBuilder builder = new InventoryBuilder(npc, 54, npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " +
                ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")));

        // One pane serves all free slots; a held action is put at the end of the list.
        ItemStack freeSlot = ItemBuilder.PLACEHOLDER.clone().setClickHandler(e ->
        {
            e.setCancelled(true);
            NpcClickActionImpl.PluginAction<?> held = storedData.remove(e.getWhoClicked().getUniqueId());
            if(held != null)
                place(e, npc, withTeleport, shownPage, impl, held, impl.getActions().size());
        }).build();

        for(int slot = 0; slot < ACTIONS_PER_PAGE; slot++)
        {
            int index = (shownPage - 1) * ACTIONS_PER_PAGE + slot;
            if(index >= actions.size())
            {
                builder.setItem(slot, freeSlot);
                continue;
            }

            NpcClickActionImpl.PluginAction<?> action = actions.get(index);
            builder.setItem(slot, action.getIcon(player).get()
                    .addLore("")
                    .addLore(LocalizationManager.get(player, "menu.action.hint"))
                    .setClickHandler(e -> onActionClick(e, npc, withTeleport, shownPage, impl, action, index))
                    .build());
        }

        // On the first page the left arrow goes back: to the list that holds a nested one, to the
        // combat menu for a death action, else to the NPC's settings.
        builder.setArrowLeft(LocalizationManager.get(player, shownPage == 1 ? "misc.back" : "misc.previous"), e ->
        {
            e.setCancelled(true);
            Player clicker = (Player) e.getWhoClicked();
            if(shownPage > 1)
            {
                GUIUtils.playSoundForPlayer(e, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.5f);
                redraw(e, npc, withTeleport, shownPage - 1, impl);
                return;
            }

            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            if(impl.getParent() != null)
                clicker.openInventory(getActionInventory(npc, clicker, withTeleport, 1, impl.getParent()));
            else if(impl instanceof NpcDeathActionImpl)
                clicker.openInventory(CombatGUI.getInventory(npc, clicker, withTeleport).getInventory());
            else
                clicker.openInventory(NpcGUI.getInventory(npc, clicker, withTeleport).getInventory());
        });

        if(shownPage < pages)
            builder.setArrowRight(LocalizationManager.get(player, "misc.next"), e ->
            {
                e.setCancelled(true);
                GUIUtils.playSoundForPlayer(e, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.5f);
                redraw(e, npc, withTeleport, shownPage + 1, impl);
            });

        // The NPC's own list shows its run-on-show toggle here; a condition or loop puts the editor
        // of its expression in this place of its nested list.
        if(impl.customItem != null)
            builder.setItem(47, impl.customItem.apply(player, npc));

        builder.setItem(49, SkullBuilder.LIME_PLUS.clone()
                .setName(LocalizationManager.get(player, "menu.action.add.title"))
                .setLore(LocalizationManager.get(player, "menu.action.add.description"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    e.getWhoClicked().openInventory(getAddInventory(npc, (Player) e.getWhoClicked(), withTeleport, impl));
                })
                .build());

        return builder.fillOut().build();
    }

    /**
     * Lists every registered action option; a click adds a new action of that option with its
     * default value at the end of the list.
     */
    @NotNull
    private static Inventory getAddInventory(@NotNull NPC npc, @NotNull Player player, boolean withTeleport, @NotNull NpcClickActionImpl impl)
    {
        List<ItemStack> items = NpcClickActionImpl.PluginActionOptions.OPTIONS_REGISTRY.values().stream()
                .sorted(Comparator.comparing(option -> option.getName(player)))
                .map(option -> option.getDefaultItem(player).hideFlags(true).hideAttributes().build())
                .toList();

        PageInventoryBuilder builder = new PageInventoryBuilder(npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " +
                ChatColor.stripColor(LocalizationManager.get(player, "menu.action.add.title")), npc, items, true)
                .setClickEvent(e ->
                {
                    e.setCancelled(true);
                    Player clicker = (Player) e.getWhoClicked();
                    NpcClickActionImpl.PluginActionOptions<?> option = NpcClickActionImpl.PluginActionOptions.getFromMaterial(e.getCurrentItem().getType());
                    if(option == null)
                        return;

                    impl.add(newAction(option));
                    npc.markChange();
                    GUIUtils.playSoundForPlayer(e, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
                    clicker.openInventory(getActionInventory(npc, clicker, withTeleport, Integer.MAX_VALUE, impl));
                });

        builder.setArrowBackEvent(e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            e.getWhoClicked().openInventory(getActionInventory(npc, (Player) e.getWhoClicked(), withTeleport, 1, impl));
        });
        return builder.getInventory(1, player);
    }

    /**
     * Handles a click on an action: puts a held action in front of it, takes it up, removes it or
     * lets its option edit it.
     */
    private static void onActionClick(@NotNull InventoryClickEvent e, @NotNull NPC npc, boolean withTeleport, int page,
                                      @NotNull NpcClickActionImpl impl, @NotNull NpcClickActionImpl.PluginAction<?> action, int index)
    {
        e.setCancelled(true);
        Player player = (Player) e.getWhoClicked();

        NpcClickActionImpl.PluginAction<?> held = storedData.remove(player.getUniqueId());
        if(held != null)
        {
            place(e, npc, withTeleport, page, impl, held, index);
            return;
        }

        if(e.getClick() == ClickType.MIDDLE)
        {
            // The menu is redrawn in place: opening it again would close it and drop the cursor.
            ItemStack icon = e.getCurrentItem();
            impl.remove(action);
            npc.markChange();
            storedData.put(player.getUniqueId(), action);
            redraw(e, npc, withTeleport, page, impl);
            player.setItemOnCursor(icon);
            GUIUtils.playSoundForPlayer(e, Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
        }
        else if(e.getClick() == ClickType.DROP || e.getClick() == ClickType.CONTROL_DROP)
        {
            impl.remove(action);
            npc.markChange();
            redraw(e, npc, withTeleport, page, impl);
            GUIUtils.playSoundForPlayer(e, Sound.ENTITY_ITEM_BREAK, 1f, 1f);
        }
        else
            action.getConsumer(npc, withTeleport, page, impl).accept(e);
    }

    /**
     * Puts a held action into the list at the index and clears the cursor.
     */
    private static void place(@NotNull InventoryClickEvent e, @NotNull NPC npc, boolean withTeleport, int page,
                              @NotNull NpcClickActionImpl impl, @NotNull NpcClickActionImpl.PluginAction<?> held, int index)
    {
        impl.insert(Math.min(index, impl.getActions().size()), held);
        npc.markChange();
        e.getWhoClicked().setItemOnCursor(null);
        redraw(e, npc, withTeleport, page, impl);
        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
    }

    /**
     * Replaces the contents of the open menu with a freshly built page.
     */
    private static void redraw(@NotNull InventoryClickEvent e, @NotNull NPC npc, boolean withTeleport, int page, @NotNull NpcClickActionImpl impl)
    {
        e.getView().getTopInventory().setContents(getActionInventory(npc, (Player) e.getWhoClicked(), withTeleport, page, impl).getContents());
    }

    private static <T extends Serializable> NpcClickActionImpl.PluginAction<T> newAction(@NotNull NpcClickActionImpl.PluginActionOptions<T> option)
    {
        return new NpcClickActionImpl.PluginAction<>(option, option.getDefaultValue());
    }
}
