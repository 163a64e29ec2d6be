/*
 * Builds the chest menus used to edit one NPC or a dummy option holder, and the paged menu that
 * lists all NPCs. getInventory lays out a 54-slot settings page in which each icon's click handler
 * writes the holder through setOption and markChange, then either patches the clicked ItemStack in
 * place or reopens getInventory so the page is rebuilt from the holder's current state. The
 * sub-menus for pose, skin parts, glow colour, equipment and deletion all lead back to
 * getInventory with the same list flag, so the back path depends on whether the settings were
 * opened from the list. getListInventory reads a per-player ListSettings from the static map,
 * filters, sorts and renders every NPC, and its hotbar handlers change that same settings object
 * before calling getListInventory again. The createIcon overloads all end in one builder that
 * composes the title, description and value lore and plays the click sound before running the
 * handler.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.enums.NpcVisibility;
import de.prinevex.npc.api.enums.SkinParts;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.objects.Skin;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.enums.Pose;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.EditCommand;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.TimeZoneManager;
import de.prinevex.npc.plugin.objects.NpcActionOption;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.utils.ColorConverter;
import de.prinevex.npc.plugin.utils.EntityUtils;
import de.prinevex.npc.plugin.utils.EquipmentModifier;
import de.prinevex.npc.plugin.utils.ItemList;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.StringHelper;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.PageInventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.SignBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for creating and managing the main GUI for a {@link NpcHolder}.
 * It provides an {@link InventoryBuilder} containing various options and settings for an NPC,
 * such as equipment, skin, visibility, actions, etc.
 */
public class NpcGUI
{
    /** A map to store the settings for each player's NPC list GUI */
    private static final Map<UUID, ListSettings> listSettingsMap;

    /**
     * Fills the per-player list settings map once when the class loads. getListInventory adds
     * entries through computeIfAbsent and nothing in this class removes them, so a player's sort
     * and filter choices carry over each time the list is reopened while the server runs.
     */
    static
    {
        listSettingsMap = new HashMap<>();
    }

    /**
     * Creates the main settings inventory for a given {@link NpcHolder}.
     *
     * @param npc The NPC holder.
     * @param whoClicked The player who opened the inventory.
     * @param list Whether the inventory was opened from the NPC list.
     * @return An inventory builder for the NPC settings GUI.
     */
    @NotNull
    public static InventoryBuilder getInventory(@NotNull NpcHolder npc, @NotNull Player whoClicked, boolean list)
    {
        // Title is the holder's legacy name. A dummy option holder gets two extra colour-stripped
        // breadcrumb segments after " >> ", the click-action title and the action's NPC title,
        // with a dark grey separator between them. A real NPC gets only its name.
        InventoryBuilder inv = new InventoryBuilder(npc, 54, npc.getName().toLegacy(false) +
                                                             (npc instanceof NpcActionOption.DummyOptionHolder ? " >> " +
                                                                                                                 ChatColor
                                                                                                                         .stripColor(
                                                                                                                                 LocalizationManager.get(
                                                                                                                                         whoClicked,
                                                                                                                                         "menu.option.click-action.title")) +
                                                                                                                 ChatColor.DARK_GRAY +
                                                                                                                 " >> " +
                                                                                                                 ChatColor.stripColor(
                                                                                                                         LocalizationManager.get(
                                                                                                                                 whoClicked,
                                                                                                                                 "actions" +
                                                                                                                                 ".npc" +
                                                                                                                                 ".title")) :
                                                              ""));

        // The equipment map may be null; getEquipment wraps it in an Optional, so an absent map
        // renders every slot as an empty glass pane.
        Map<EquipmentSlot, ItemStack> equipment = npc.getOption(NpcOption.EQUIPMENT);
        // Armour slots sit in one column, nine slots apart, so each lands one row lower: 4, 13, 22
        // and 31 for head to feet. The main hand and off hand flank the chest slot at 12 and 14.
        inv.setItem(4, getEquipment(npc, equipment, EquipmentSlot.HEAD, list, whoClicked));
        inv.setItem(13, getEquipment(npc, equipment, EquipmentSlot.CHEST, list, whoClicked));
        inv.setItem(22, getEquipment(npc, equipment, EquipmentSlot.LEGS, list, whoClicked));
        inv.setItem(31, getEquipment(npc, equipment, EquipmentSlot.FEET, list, whoClicked));

        inv.setItem(12, getEquipment(npc, equipment, EquipmentSlot.HAND, list, whoClicked));
        inv.setItem(14, getEquipment(npc, equipment, EquipmentSlot.OFF_HAND, list, whoClicked));

        // Resolves the skin shown on the icon. A missing skin option gives null. A real NPC
        // resolves it for the viewing player with the NPC as context, so a per-viewer skin shows
        // as this player would see it; a dummy holder has no NPC, so it uses the context-free
        // getSkin.
        Skin currentSkin = npc.getOption(NpcOption.SKIN) == null ? null :
                npc instanceof NPC npcInstance ? npc.getOption(NpcOption.SKIN)
                        .getSkin(whoClicked, npcInstance) : npc.getOption(NpcOption.SKIN).getSkin();
        // Text for the value line and for the dialog prefill: a static skin shows its name,
        // anything else shows its placeholder text. A missing skin option leaves this null, and
        // the icon then shows "?".
        String skinDisplay = npc.getOption(NpcOption.SKIN) == null ? null :
                npc.getOption(NpcOption.SKIN).isStatic() ? npc.getOption(NpcOption.SKIN).getSkin().name() :
                        npc.getOption(NpcOption.SKIN).getPlaceholder();

        // Without a resolved skin, a real NPC's head is built from its server player's game
        // profile and a dummy holder gets a plain player head; otherwise the head is built from
        // the skin's value.
        inv.setItem(0, createIcon(
                currentSkin == null ? npc instanceof NPC npcInstance ? SkullBuilder.skullFromGameProfile(npcInstance.getServerPlayer().getGameProfile()) :
                        new ItemBuilder(Material.PLAYER_HEAD) : SkullBuilder.skullFromId(currentSkin.value()),
                skinDisplay == null ? "?" : skinDisplay, "skin", (inventoryClickEvent ->
                {
                    // The inventory is closed before asking for text, because both the dialog and
                    // the chat conversation need the player out of the chest view.
                    inventoryClickEvent.setCancelled(true);
                    Player clicker = (Player) inventoryClickEvent.getWhoClicked();
                    clicker.closeInventory();

                    // On 1.21.6 and later the input goes through a dialog window; older versions
                    // fall back to a Bukkit chat conversation with the same outcome.
                    if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
                    {
                        // Arguments are the player, the prefill text, a back callback that reopens
                        // these settings, a submit callback, then the localized prompt, confirm,
                        // back and title texts in that order.
                        DialogMenu.defaultDialog(
                                clicker,
                                skinDisplay,

                                player -> player.openInventory(getInventory(npc, player, list).getInventory()),

                                (player, text) ->
                                {
                                    // Blank or whitespace-only input changes nothing: the player
                                    // gets an error sound and message and is sent back to the
                                    // settings page.
                                    if(text == null || text.trim().isEmpty())
                                    {
                                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(player, "menu.option.skin.empty-input", true);
                                        player.openInventory(getInventory(npc, player, list).getInventory());
                                        return;
                                    }

                                    // EditCommand.editSkin receives a callback that reopens
                                    // settings for whichever holder it hands back, so the menu
                                    // reappears only when editSkin invokes it.
                                    EditCommand.editSkin((text), player, npc, (player1, npcHolder) -> player1.openInventory(getInventory(npcHolder, player1, list).getInventory()));
                                },

                                LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option.skin.prompt"),
                                LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "misc.ok"),
                                LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "misc.back"),
                                LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option.skin.title")
                        );
                    }
                    else
                    {
                        // Fallback chat input: non-modal so other chat still reaches the player,
                        // no local echo of the typed text, a timeout from the API config, and the
                        // word "cancel" as escape sequence.
                        new ConversationManager(NpcPlugin.plugin)
                                .addConversationAbandonedListener(abandonedEvent ->
                                {
                                    // A graceful exit means the prompt returned
                                    // END_OF_CONVERSATION after a valid skin was passed to
                                    // editSkin, whose callback reopens the menu, so here only a
                                    // click sound plays.
                                    if(abandonedEvent.gracefulExit()) {
                                        Player player = (Player) abandonedEvent.getContext().getForWhom();
                                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                                        return;
                                    }

                                    Conversable conversable = abandonedEvent.getContext().getForWhom();
                                    // Reached when a canceller ended the conversation, either the
                                    // escape sequence or the inactivity timeout, so the player
                                    // hears a refusal sound.
                                    if(conversable instanceof Player player)
                                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1);

                                    // Timeout and escape-sequence cancellation get different
                                    // messages. Both paths then reopen the settings.
                                    if(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller)
                                        LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "menu.option.skin.input.timeout", true);
                                    else
                                        LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "menu.option.skin.input.cancelled", true);

                                    Conversable forWhom = abandonedEvent.getContext().getForWhom();

                                    if(forWhom instanceof Player player)
                                    {
                                        // The reopen is handed to the scheduler as a task instead
                                        // of opening the inventory inside the abandon callback,
                                        // while the conversation is still being torn down.
                                        Bukkit.getScheduler()
                                                .runTask(NpcPlugin.plugin, () -> player.openInventory(getInventory(npc, player, list).getInventory()));
                                    }
                                })
                                .withModality(false)
                                .withLocalEcho(false)
                                .thatExcludesNonPlayersWithMessage(Prefix.PREFIX + ChatColor.RED + "Only players can use this!")
                                .withTimeout(NpcApi.config.inputTime())
                                .withEscapeSequence("cancel")
                                .withFirstPrompt(new StringPrompt()
                                {
                                    // Uses whoClicked captured from getInventory, which is the
                                    // same player the conversation was built for.
                                    @Override
                                    public @NotNull String getPromptText(@NotNull ConversationContext context)
                                    {
                                        return Prefix.PREFIX + LocalizationManager.get(whoClicked, "menu.option.skin.prompt") + "\n" + LocalizationManager.get(whoClicked, "misc.type.cancel");
                                    }

                                    @Override
                                    public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                                    {
                                        // Returning this repeats the same prompt, so blank input
                                        // keeps the conversation open until real text, the escape
                                        // word or the timeout arrives.
                                        if(input == null || input.trim().isEmpty())
                                        {
                                            if(context.getForWhom() instanceof Player player)
                                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

                                            LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.option.skin.empty-input", true);
                                            return this;
                                        }
                                        // Shadows the outer whoClicked with the conversation's own
                                        // player.
                                        Player whoClicked = (Player) context.getForWhom();
                                        EditCommand.editSkin(input.trim(), whoClicked, npc, ((player1, npcHolder) -> player1.openInventory(getInventory(npcHolder, player1, list).getInventory())));
                                        // Ending here counts as a graceful exit, which the abandon
                                        // listener above answers with only a click sound.
                                        return Prompt.END_OF_CONVERSATION;
                                    }
                                })
                                .buildConversation((Player) inventoryClickEvent.getWhoClicked()).begin();
                    }

                }), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f, whoClicked));

        // Collision toggle. A middle click restores the option's default; any other click type
        // inverts the current value.
        inv.setItem(2, createIcon(Material.HONEY_BLOCK, npc.getOption(NpcOption.COLLISION), "collision", event ->
        {
            event.setCancelled(true);
            boolean current = npc.getOption(NpcOption.COLLISION);
            boolean newValue;

            if(event.getClick() == ClickType.MIDDLE)
                newValue = NpcOption.COLLISION.getDefaultValue();
            else
                newValue = !current;

            // Turning on plays a high pling, turning off a lower hat sound, so the player can hear
            // the new state.
            if(event.getWhoClicked() instanceof Player p)
                p.playSound(p.getLocation(),
                        newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1f,
                        newValue ? 1.5f : 1f);

            // The change is flagged first; the new value then goes to
            // GUIUtils.updateBooleanOptionItem with the holder and option, and this handler itself
            // makes no setOption call.
            npc.markChange();
            GUIUtils.updateBooleanOptionItem(event, npc, NpcOption.COLLISION, newValue);
        }, null, 0f, 0f, whoClicked));

        // The icon is the clicking player's own head, showing whose skin would be used. Clicks
        // follow the same middle-resets, otherwise-inverts pattern.
        inv.setItem(10, createIcon(SkullBuilder.fromPlayer(whoClicked), npc.getOption(NpcOption.USE_PLAYER_SKIN),
                "use-player-skin", inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    boolean current = npc.getOption(NpcOption.USE_PLAYER_SKIN);
                    boolean newValue;

                    if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                        newValue = NpcOption.USE_PLAYER_SKIN.getDefaultValue();
                    else
                        newValue = !current;

                    if(inventoryClickEvent.getWhoClicked() instanceof Player p)
                        p.playSound(p.getLocation(),
                                newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1f,
                                newValue ? 1.5f : 1f);

                    npc.markChange();
                    GUIUtils.updateBooleanOptionItem(inventoryClickEvent, npc, NpcOption.USE_PLAYER_SKIN, newValue);
                }, null, 0f, 0f, whoClicked));

        // Latency is rendered as bars by GUIUtils.getBars rather than as a number of milliseconds.
        inv.setItem(18, createIcon(Material.REPEATER, GUIUtils.getBars(npc.getOption(NpcOption.LATENCY)),
                "latency", inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    int currentLatency = npc.getOption(NpcOption.LATENCY);
                    int newLatency = currentLatency;
                    float pitch = 1.0f;

                    // Left click raises latency to the next step from
                    // GUIUtils.roundToNextLatencyStep, clamped at 1600; at 1600 or above nothing
                    // changes and a low pitch signals the limit. Right click lowers it the same
                    // way with a floor of 100, and middle click restores the default.
                    if(inventoryClickEvent.getClick().isLeftClick())
                    {
                        if(currentLatency < 1600)
                        {
                            newLatency = Math.min(1600, GUIUtils.roundToNextLatencyStep(currentLatency, true));
                            pitch = 1.2f;
                        }
                        else
                        {
                            pitch = 0.8f;
                        }
                    }
                    else if(inventoryClickEvent.getClick().isRightClick())
                    {
                        if(currentLatency > 100)
                        {
                            newLatency = Math.max(100, GUIUtils.roundToNextLatencyStep(currentLatency, false));
                            pitch = 0.8f;
                        }
                        else
                        {
                            pitch = 1.2f;
                        }
                    }
                    else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    {
                        newLatency = NpcOption.LATENCY.getDefaultValue();
                        pitch = 1.0f;
                    }

                    // Only a real change writes the option and rewrites the value line; any other
                    // click type, or a click at a limit, leaves newLatency equal to the current
                    // value and plays a dull click instead.
                    if(newLatency != currentLatency)
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_COMPARATOR_CLICK, 1f, pitch);
                        npc.markChange();
                        npc.setOption(NpcOption.LATENCY, newLatency);
                        GUIUtils.updateValueLore(inventoryClickEvent, GUIUtils.getBars(newLatency));
                    }
                    else
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.UI_BUTTON_CLICK, 1f, 0.7f);
                    }
                }, null, 0f, 0f, whoClicked));

        // Tab-list visibility toggle, using the same middle-resets, otherwise-inverts pattern as
        // collision.
        inv.setItem(20, createIcon(Material.MAP, npc.getOption(NpcOption.SHOW_TAB_LIST), "show-tab-list",
                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    boolean current = npc.getOption(NpcOption.SHOW_TAB_LIST);
                    boolean newValue;

                    if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                        newValue = NpcOption.SHOW_TAB_LIST.getDefaultValue();
                    else
                        newValue = !current;

                    if(inventoryClickEvent.getWhoClicked() instanceof Player p)
                        p.playSound(p.getLocation(),
                                newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1f,
                                newValue ? 1.5f : 1f);

                    npc.markChange();
                    GUIUtils.updateBooleanOptionItem(inventoryClickEvent, npc, NpcOption.SHOW_TAB_LIST, newValue);
                }, null, 0f, 0f, whoClicked));

        // Nametag toggle, using the same pattern as the other boolean options.
        inv.setItem(28, createIcon(Material.OAK_SIGN, npc.getOption(NpcOption.HIDE_NAMETAG), "hide-nametag",
                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    boolean current = npc.getOption(NpcOption.HIDE_NAMETAG);
                    boolean newValue;

                    if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                        newValue = NpcOption.HIDE_NAMETAG.getDefaultValue();
                    else
                        newValue = !current;

                    if(inventoryClickEvent.getWhoClicked() instanceof Player p)
                        p.playSound(p.getLocation(),
                                newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1f,
                                newValue ? 1.5f : 1f);

                    npc.markChange();
                    GUIUtils.updateBooleanOptionItem(inventoryClickEvent, npc, NpcOption.HIDE_NAMETAG, newValue);
                }, null, 0f, 0f, whoClicked));

        // Goals exist only on a real NPC; a dummy option holder gets a locked pane in slot 36
        // instead.
        if(npc instanceof NPC n)
        {
            List<Goal> goals = npc.getGoals();
            // The value line shows the goal count taken when this page was built; clicking opens
            // the goal menu at page 1.
            inv.setItem(36, createIcon(Material.EMERALD, goals.size(), "goal", inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                (inventoryClickEvent.getWhoClicked()).openInventory(
                        GoalGUI.getGoalInventory(n, ((Player) inventoryClickEvent.getWhoClicked()), list, 1));
            }, Sound.BLOCK_CHEST_OPEN, 1f, 1f, whoClicked));
        }
        else
        {
            // Locked placeholder: clicks are cancelled and answered with a low bass note, with no
            // other effect.
            inv.setItem(36, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                    .setName(LocalizationManager.get(whoClicked, "actions.npc.option.locked"))
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
                    })
                    .build());
        }

        // Wraps the NPC's Bukkit pose. The lore key comes from the enum name, lower-cased with
        // underscores turned into hyphens, so FALL_FLYING reads "menu.option.pose.fall-flying"; a
        // pose without its own icon falls back to an armour stand.
        Pose wrappedPose = Pose.fromBukkit(npc.getOption(NpcOption.POSE));
        inv.setItem(38, createIcon(wrappedPose.getIcon() == null ? Material.ARMOR_STAND : wrappedPose.getIcon(),
                LocalizationManager.get(whoClicked, "menu.option.pose." + npc.getOption(NpcOption.POSE).name().toLowerCase().replace("_", "-")), "pose",
                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 1.2f);
                    Player clicker = (Player) inventoryClickEvent.getWhoClicked();
                    // A three-row pose picker whose title repeats the breadcrumb and adds the pose
                    // title.
                    InventoryBuilder poseInv = new InventoryBuilder(npc, 27, npc.getName().toLegacy(false) +
                                                                             ChatColor.DARK_GRAY +
                                                                             (npc instanceof NpcActionOption.DummyOptionHolder ?
                                                                                     " >> " +
                                                                                     ChatColor.stripColor(
                                                                                             LocalizationManager
                                                                                                     .get(whoClicked,
                                                                                                             "menu.option.click-action.title")) :
                                                                                     "") + " >> " + ChatColor
                                    .stripColor(
                                            LocalizationManager.get(clicker, "menu.option.pose" +
                                                                             ".title")));

                    // Candidate poses are every Bukkit pose mapped through the wrapper, dropping
                    // those with no wrapper and those not marked for players, in Bukkit's
                    // declaration order.
                    Pose[] poses = Arrays.stream(org.bukkit.entity.Pose.values()).map(Pose::fromBukkit)
                            .filter(pose -> pose != null && pose.isForPlayer()).toArray(Pose[]::new);
                    // The back arrow rebuilds the settings page, so it reflects any pose picked
                    // here.
                    poseInv.setArrowLeft(LocalizationManager.get(whoClicked, "misc.back"),
                            arrowLeftEvent ->
                            {
                                GUIUtils.playSoundForPlayer(arrowLeftEvent, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                                (arrowLeftEvent.getWhoClicked()).openInventory(
                                        getInventory(npc, ((Player) arrowLeftEvent.getWhoClicked()), list).getInventory());
                            });

                    // Poses fill consecutive slots from 10, the second slot of the middle row.
                    for(int i = 0; i < poses.length; i++)
                    {
                        final Pose pose = poses[i];

                        final ItemBuilder poseBuilder = new ItemBuilder(pose.getIcon() == null ?
                                Material.ARMOR_STAND : pose.getIcon())
                                .setName(ChatColor.BLUE + StringHelper.toTitleCase(pose.name()))
                                .setClickHandler(playerClickEvent ->
                            {
                                // Picking a pose stores it at once and keeps the picker open
                                // instead of returning to settings.
                                playerClickEvent.setCancelled(true);
                                GUIUtils.playSoundForPlayer(playerClickEvent, Sound.ITEM_ARMOR_EQUIP_LEATHER,
                                        1, 1);
                                npc.markChange();
                                npc.setOption(NpcOption.POSE, pose.toBukkit());

                                // Luck of the Sea serves as the highlight marker: it is removed
                                // from every item in the picker, then added to the clicked one, so
                                // exactly one pose glows after each click.
                                Objects.requireNonNull(playerClickEvent.getClickedInventory()).forEach(item ->
                                {
                                    if(item != null)
                                    {
                                        item.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                                    }
                                });

                                Objects.requireNonNull(playerClickEvent.getCurrentItem()).
                                        addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);

                            });

                        // The current pose is highlighted when the inventory is built. Later
                        // clicks move the glint by hand.
                        if(pose == Pose.fromBukkit(npc.getOption(NpcOption.POSE)))
                        {
                            poseBuilder.addEnchantmentGlint(true);
                        }

                        poseInv.setItem(10 + i, poseBuilder.hideFlags(true).build());

                    }

                    clicker.openInventory(poseInv.fillOut().getInventory());
                }, Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 1f, whoClicked));

        // Value text is one line per visibility value, each starting with a newline, the current
        // one green and the rest grey. In createIcon the part before the first newline is only the
        // green code, so the value line itself is empty and each visibility follows on its own
        // line.
        inv.setItem(6, createIcon(Material.GLASS_PANE, Arrays.stream(NpcVisibility.values())
                .map(visibility -> "\n" +
                                   (visibility == npc.getOption(NpcOption.VISIBILITY) ? ChatColor.GREEN :
                                           ChatColor.GRAY) +
                                   ChatColor.stripColor(LocalizationManager.get(whoClicked, "menu.option.visibility." + visibility.name().toLowerCase())))
                .collect(Collectors.joining("")), "visibility", event ->
        {
            event.setCancelled(true);
            NpcVisibility currentVisibility = npc.getOption(NpcOption.VISIBILITY);
            NpcVisibility nextVisibility = currentVisibility;

            NpcVisibility[] values = NpcVisibility.values();
            // Cycles by ordinal with wrap-around. With three values and the current at index 0,
            // left click gives (0+1)%3 = 1 and right click gives (0-1+3)%3 = 2; adding the length
            // before the modulo keeps the index non-negative.
            int currentIndex = currentVisibility.ordinal();
            boolean changed = false;
            float pitch = 1.0f;

            if(event.getClick().isLeftClick())
            {
                nextVisibility = values[(currentIndex + 1) % values.length];
                if(nextVisibility != currentVisibility)
                {
                    changed = true;
                    pitch = 1.2f;
                }
            }
            else if(event.getClick().isRightClick())
            {
                nextVisibility = values[(currentIndex - 1 + values.length) % values.length];
                if(nextVisibility != currentVisibility)
                {
                    changed = true;
                    pitch = 0.8f;
                }
            }

            // On a change the lore is rebuilt by hand in createIcon's layout: description lines,
            // an empty value line, then one line per visibility with the new value green. The lore
            // is patched in place rather than reopening the page.
            if(changed)
            {
                Player player = (Player) event.getWhoClicked();
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, pitch);

                List<String> newLore = new ArrayList<>(
                        Arrays.stream(LocalizationManager.get((Player) event.getWhoClicked(), "menu.option" + ".visibility.description").split("\n")).toList()
                );

                newLore.add(LocalizationManager.get((Player) event.getWhoClicked(), "menu.option.value", ""));

                for(NpcVisibility visibility : NpcVisibility.values())
                {
                    newLore.add((visibility == nextVisibility ? ChatColor.GREEN : ChatColor.GRAY) + ChatColor.stripColor(LocalizationManager.get(player, "menu.option.visibility." + visibility.name().toLowerCase())));
                }

                ItemStack currentItem = event.getCurrentItem();
                if(currentItem != null)
                {
                    ItemMeta meta = currentItem.getItemMeta();
                    if(meta != null)
                    {
                        meta.setLore(newLore);
                        currentItem.setItemMeta(meta);
                    }
                }

                npc.setOption(NpcOption.VISIBILITY, nextVisibility);
                npc.markChange();
            }
            else if(event.getClick().isLeftClick() || event.getClick().isRightClick())
            {
                Player player = (Player) event.getWhoClicked();
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
            }
        }, null, 0f, 0f, whoClicked));

        // Lists each enabled skin part as a bullet on its own line, each starting with a newline
        // so createIcon splits them; an empty array shows the "none" text instead.
        inv.setItem(8, createIcon(Material.LEATHER_HELMET, npc.getOption(NpcOption.SKIN_PARTS).length == 0 ?
                        LocalizationManager.get(whoClicked, "menu.option.skin-parts.none") :
                        Arrays.stream((SkinParts[]) npc.getOption(NpcOption.SKIN_PARTS)).map(
                                        skinPart -> "\n" + ChatColor.GRAY + " • " + ChatColor.GREEN + ChatColor.stripColor(LocalizationManager.get(whoClicked, "menu.option.skin-parts." + skinPart.name().replace("_", "-").toLowerCase())))
                                .collect(Collectors.joining("")), "skin-parts",

                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f,
                            1.2f);
                    Player clicker = (Player) inventoryClickEvent.getWhoClicked();

                    InventoryBuilder skinPartsInv = new InventoryBuilder(npc, 27, npc.getName().toLegacy(false)
                                                                                  + ChatColor.DARK_GRAY
                                                                                  + (npc instanceof NpcActionOption.DummyOptionHolder ? " >> " + ChatColor.stripColor(LocalizationManager.get(whoClicked, "menu.option.click-action.title")) : "") + " >> " +
                                                                                  ChatColor.stripColor(
                                                                                          LocalizationManager.get(clicker, "menu.option.skin-parts" + ".title")));

                    skinPartsInv.setArrowLeft(LocalizationManager.get(whoClicked, "misc.back"), arrowLeftEvent ->
                    {
                        GUIUtils.playSoundForPlayer(arrowLeftEvent, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                        (arrowLeftEvent.getWhoClicked()).openInventory(
                                getInventory(npc, ((Player) arrowLeftEvent.getWhoClicked()), list)
                                        .getInventory());
                    });

                    // displayedParts is a mutable copy of the current array shared by every part
                    // handler in this one picker, so toggles accumulate; each click writes a fresh
                    // array from it. Reopening the picker starts over from the stored option.
                    SkinParts[] allParts = SkinParts.values();
                    List<SkinParts> displayedParts = new ArrayList<>(
                            Arrays.asList((SkinParts[]) npc.getOption(NpcOption.SKIN_PARTS)));

                    for(int i = 0; i < allParts.length; i++)
                    {
                        final SkinParts part = allParts[i];
                        final ItemBuilder builder = new ItemBuilder(part.getIcon())
                                .setName(ChatColor.GREEN +
                                         LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(),
                                                 "menu.option.skin-parts." + part.name().replace("_", "-").toLowerCase()))
                                .setClickHandler(playerClickEvent ->
                                {
                                    playerClickEvent.setCancelled(true);
                                    ItemStack clickedItem = playerClickEvent.getCurrentItem();
                                    if(clickedItem == null) return;

                                    // Membership in the shared list, not the item's glint, decides
                                    // whether this click turns the part on or off.
                                    boolean isEnabled = displayedParts.contains(part);

                                    if(isEnabled)
                                    {
                                        displayedParts.remove(part);
                                        clickedItem.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                                        GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f); // Lower pitch for disabling
                                    }
                                    else
                                    {
                                        displayedParts.add(part);
                                        clickedItem.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                                        GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f); // Higher pitch for enabling
                                    }

                                    npc.markChange();
                                    // The list is converted to a new array each time, so the
                                    // stored option never aliases the list this picker keeps
                                    // changing.
                                    npc.setOption(NpcOption.SKIN_PARTS, displayedParts.toArray(new SkinParts[0]));
                                });

                        // Initial glint mirrors membership; later clicks add or remove the
                        // enchantment on the clicked stack directly.
                        builder.addEnchantmentGlint(displayedParts.contains(part));
                        skinPartsInv.setItem(10 + i, builder.hideFlags(true).build());
                    }

                    clicker.openInventory(skinPartsInv.fillOut().getInventory());
                }, Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f, 1f, whoClicked));

        // A range of 0 means the NPC does not look at players and is shown as "disabled"; any
        // other value is shown in green.
        double range = npc.getOption(NpcOption.LOOK_AT_PLAYER);
        inv.setItem(16, createIcon(Material.OBSERVER,
                range == 0 ? LocalizationManager.get(whoClicked, "misc.disabled") : ChatColor.GREEN + "" + range, "look-at-player", inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    double currentRange = npc.getOption(NpcOption.LOOK_AT_PLAYER);
                    double newRange = currentRange;
                    float pitch = 1.0f;

                    // Left adds 1 up to 64, right subtracts 1 down to 0, middle restores the
                    // default. For example 63.0 left becomes 64.0, and a further left click stays
                    // 64.0, so it falls to the unchanged branch with its dull click.
                    if(inventoryClickEvent.getClick().isLeftClick())
                    {
                        newRange = Math.min(64.0, currentRange + 1.0);
                        pitch = (newRange == currentRange) ? 0.8f : 1.2f; // Sound feedback at boundary
                    }
                    else if(inventoryClickEvent.getClick().isRightClick())
                    {
                        newRange = Math.max(0.0, currentRange - 1.0); // Min range of 0.0 (disabled)
                        pitch = (newRange == currentRange) ? 1.2f : 0.8f; // Sound feedback at boundary
                    }
                    else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    {
                        newRange = NpcOption.LOOK_AT_PLAYER.getDefaultValue();
                        pitch = 1.0f;
                    }

                    // Writes the option and the value line only on a real change; reaching 0
                    // switches the value line to the disabled text.
                    if(newRange != currentRange)
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_COMPARATOR_CLICK, 1f, pitch);
                        npc.markChange();
                        npc.setOption(NpcOption.LOOK_AT_PLAYER, newRange);
                        GUIUtils.updateValueLore(inventoryClickEvent, newRange == 0 ?
                                LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(),
                                        "misc.disabled") : ChatColor.GREEN + "" + newRange);
                    }
                    else
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.UI_BUTTON_CLICK, 1f, 0.7f);
                    }
                }, null, 0f, 0f, whoClicked));

        // A null glow colour means glowing is off, shown with redstone and the disabled text;
        // otherwise glowstone and the colour's localized name written in that colour.
        ChatColor color = npc.getOption(NpcOption.GLOWING);
        inv.setItem(24, createIcon(color == null ? Material.REDSTONE : Material.GLOWSTONE_DUST,
                color == null ? LocalizationManager.get(whoClicked, "misc.disabled") : color +
                                                                                       LocalizationManager.get(whoClicked,
                                                                                               "menu.option" + ".glowing.color." + color.name()
                                                                                                       .replace("_", "-").toLowerCase()), "glowing",
                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);
                    GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.5f);
                    Player clicker = (Player) inventoryClickEvent.getWhoClicked();
                    InventoryBuilder colorInv = new InventoryBuilder(npc, 45, npc.getName().toLegacy(false) +
                                                                              ChatColor.DARK_GRAY +
                                                                              (npc instanceof NpcActionOption.DummyOptionHolder ? " >> " + ChatColor.stripColor(LocalizationManager.get(whoClicked, "menu.option.click-action.title")) : "") + " >> " +
                                                                              ChatColor.stripColor(
                                                                                      LocalizationManager.get(clicker,
                                                                                              "menu" + ".option" + ".glowing.title")));

                    colorInv.setArrowLeft(LocalizationManager.get(whoClicked, "misc.back"),
                            arrowLeftEvent ->
                            {
                                GUIUtils.playSoundForPlayer(arrowLeftEvent, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                                (arrowLeftEvent.getWhoClicked()).openInventory(
                                        getInventory(npc, ((Player) arrowLeftEvent.getWhoClicked()), list).getInventory());
                            });

                    // Keeps only ChatColor entries that are colours, dropping formats such as bold
                    // and reset, which leaves the sixteen chat colours.
                    List<ChatColor> supportedColors = Arrays.stream(ChatColor.values())
                            .filter(ChatColor::isColor).toList();

                    for(int i = 0; i < supportedColors.size(); i++)
                    {
                        final ChatColor chatColor = supportedColors.get(i);
                        final ItemBuilder dyeBuilder = new ItemBuilder(ColorConverter.getMaterial(chatColor))
                                .setName(chatColor + LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option.glowing.color" +
                                                                                                                             "." + chatColor.name()
                                                                                                                                     .replace("_",
                                                                                                                                     "-")
                                                                                                                                     .toLowerCase()))
                                .setClickHandler(playerClickEvent ->
                                {
                                    playerClickEvent.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.2f);
                                    npc.markChange();
                                    npc.setOption(NpcOption.GLOWING, chatColor);
                                    (playerClickEvent.getWhoClicked()).openInventory(
                                            getInventory(npc, ((Player) playerClickEvent.getWhoClicked()), list).getInventory());
                                });

                        dyeBuilder.addEnchantmentGlint(npc.getOption(NpcOption.GLOWING) == chatColor);

                        // Lays colours out seven per row from slot 10. For example i = 7 gives row
                        // 1, column 0, slot 19, and i = 15 gives row 2, column 1, slot 29, so
                        // sixteen colours fill 10–16, 19–25 and 28–29.
                        int row = i / 7;
                        int col = i % 7;
                        colorInv.setItem(10 + row * 9 + col, dyeBuilder.hideFlags(true).build());
                    }

                    // The barrier turns glowing off by storing null and returns to settings.
                    final ItemBuilder disabledBuilder = new ItemBuilder(Material.BARRIER)
                            .setName(
                                    LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option" + ".glowing.disable"))
                            .setClickHandler(playerClickEvent ->
                            {
                                playerClickEvent.setCancelled(true);
                                GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_BEACON_DEACTIVATE, 1f, 1f);
                                npc.markChange();
                                npc.setOption(NpcOption.GLOWING, null);
                                (playerClickEvent.getWhoClicked()).openInventory(
                                        getInventory(npc, ((Player) playerClickEvent.getWhoClicked()), list).getInventory());
                            });

                    disabledBuilder.addEnchantmentGlint(npc.getOption(NpcOption.GLOWING) == null);
                    // Slot 40 is the middle of the bottom row of the five-row picker.
                    colorInv.setItem(40, disabledBuilder.hideFlags(true).build());

                    clicker.openInventory(colorInv.fillOut().getInventory());
                }, Sound.BLOCK_BEACON_AMBIENT, 1f, 1.2f, whoClicked));

        // On server versions that do not support scale, the value line shows the incompatible
        // title, the title is struck through, and the description names the version the option
        // needs.
        inv.setItem(26, createIcon(Material.SLIME_BALL, NpcOption.SCALE.isCompatible() ? npc.getOption(
                NpcOption.SCALE) :LocalizationManager.get(whoClicked, "menu.option.incompatible.title"),
                (NpcOption.SCALE.isCompatible() ?
                "" : (Object) ChatColor.STRIKETHROUGH) + LocalizationManager.get(whoClicked, "menu.option.scale.title"),
                NpcOption.SCALE.isCompatible() ? LocalizationManager.get(whoClicked, "menu.option.scale.description") : LocalizationManager.get(whoClicked, "menu.option.incompatible.description", NpcOption.SCALE.since().getName()),
                inventoryClickEvent ->
                {
                    inventoryClickEvent.setCancelled(true);

                    // Clicks on an unsupported scale option only play a refusal sound and never
                    // touch the option.
                    if(!NpcOption.SCALE.isCompatible()) {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.ENTITY_VILLAGER_NO, 1f, 1.0f);
                        return;
                    }

                    double currentScale = npc.getOption(NpcOption.SCALE);
                    double newScale = currentScale;
                    float pitch = 1.0f;
                    double step = 0.1;

                    if(inventoryClickEvent.getClick().isLeftClick())
                    {
                        // Steps by 0.1 and rounds to one decimal so repeated steps do not build up
                        // floating error; for example 0.2 + 0.1 gives 0.30000000000000004, which
                        // rounds to 0.3. Results are clamped to 0.1 through 16.0.
                        newScale = Math.min(16.0, Math.round((currentScale + step) * 10.0) / 10.0);
                        pitch = (Math.abs(newScale - currentScale) < 0.001) ? 0.8f : 1.2f;
                    }
                    else if(inventoryClickEvent.getClick().isRightClick())
                    {
                        newScale = Math.max(0.1, Math.round((currentScale - step) * 10.0) / 10.0); // Min 0.1
                        pitch = (Math.abs(newScale - currentScale) < 0.001) ? 1.2f : 0.8f;
                    }
                    else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    {
                        newScale = NpcOption.SCALE.getDefaultValue();
                        pitch = 1.0f;
                    }

                    // Compares with a 0.001 tolerance instead of exact equality, because the
                    // rounded doubles may differ in their last bits.
                    if(Math.abs(newScale - currentScale) > 0.001)
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.ENTITY_SLIME_SQUISH_SMALL, 1f, pitch);
                        npc.markChange();
                        npc.setOption(NpcOption.SCALE, newScale);
                        GUIUtils.updateValueLore(inventoryClickEvent, ChatColor.GREEN + "" + newScale);
                    }
                    else
                    {
                        GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.UI_BUTTON_CLICK, 1f, 0.7f);
                    }
                }, null, 0f, 0f, whoClicked));

        // An empty legacy name is shown as "?".
        inv.setItem(34, createIcon(Material.NAME_TAG, npc.getName().toLegacy(false).isEmpty() ? "?" :
                npc.getName().toLegacy(false), "name", inventoryClickEvent ->
        {
            inventoryClickEvent.setCancelled(true);
            Player clicker = (Player) inventoryClickEvent.getWhoClicked();

            // Right click on a real NPC opens the name display options instead of text input; a
            // dummy holder always falls through to editing the name text.
            if(inventoryClickEvent.isRightClick() && npc instanceof NPC realNpc)
            {
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.UI_BUTTON_CLICK, 1f, 1.2f);

                clicker.openInventory(NameDisplayOptionsGUI.getInventory(realNpc, clicker, list).build());
                return;
            }

            clicker.closeInventory();


            // oldName stays null for an unnamed holder, which leaves the dialog without prefill
            // and skips the chat suggestion below.
            String oldName = null;
            if(!npc.getName().toLegacy(false).isEmpty())
            {
                oldName = npc.getName().toLegacy(false);
                // The white code is stripped from the prefill only when the name has no other
                // colour. Names entered without a colour get WHITE prepended on input, so
                // this gives the player back the text they typed. A name that mixes WHITE with
                // another colour keeps its codes.
                if(Arrays.stream(ChatColor.values())
                        .noneMatch(chatColor ->
                                chatColor.isColor() &&
                                npc.getName().toLegacy(false).contains(chatColor.toString()) &&
                                chatColor != ChatColor.WHITE
                        )
                ) oldName = oldName.replace(ChatColor.WHITE.toString(), "");
            }

            // The dialog path returns above. The conversation below runs only on versions before
            // 1.21.6.
            if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            {
                // The prefill swaps § for & so the player can see and edit colour codes as plain
                // text; for example "§cBob" is offered as "&cBob".
                DialogMenu.defaultDialog(
                        clicker,
                        oldName == null ? null : oldName.replace("§", "&").replace("\\n", "\n"),
                        player -> player.openInventory(getInventory(npc, player, list).getInventory()),

                        (player, text) ->
                        {
                            // Blank input leaves the name unchanged, plays a refusal sound and
                            // returns to settings.
                            if(text == null || text.trim().isEmpty())
                            {
                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1.0f);
                                LocalizedMessage.sendMessage(player, "menu.option.name.input.empty", true);
                                player.openInventory(getInventory(npc, player, list).getInventory());
                                return;
                            }

                            // The old name is kept before setName so the change message can show
                            // both names.
                            WrappedComponent oldNameComp = npc.getName();
                            // & codes become colour codes, and a typed backslash-n becomes a real
                            // line break. This is the reverse of the prefill.
                            String processedName = ChatColor.translateAlternateColorCodes('&', text).replace("\\n", "\n");

                            // Text without any colour code gets WHITE prepended; for example "Bob"
                            // is stored as "§fBob", while "&cBob" becomes "§cBob" and is kept as
                            // typed.
                            boolean hasColor = Arrays.stream(ChatColor.values())
                                    .anyMatch(chatColor -> processedName.contains(chatColor.toString()) && chatColor.isColor());

                            final WrappedComponent newDisplayName = hasColor ? WrappedComponent.parseFromLegacy(processedName) : WrappedComponent.parseFromLegacy(ChatColor.WHITE + processedName);

                            // The PlaceholderAPI class is touched only when that plugin is
                            // enabled, thanks to the short-circuit &&. A name holding placeholders
                            // is stored through the "placeholder" factory variant, any other name
                            // through the plain one.
                            if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.containsPlaceholders(processedName))
                            {
                                npc.setName(NpcName.of("placeholder", newDisplayName));
                            }
                            else
                            {
                                npc.setName(NpcName.of(newDisplayName));
                            }
                            npc.markChange();

                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);

                            LocalizedMessage.sendMessage(player,
                                    "menu.option.name.change",
                                    true,
                                    oldNameComp.toLegacy(false),
                                    newDisplayName.toLegacy(false));

                            player.openInventory(getInventory(npc, player, list).getInventory());
                        },

                        LocalizationManager.get(clicker, "menu.option.name.prompt"),
                        LocalizationManager.get(clicker, "misc.ok"),
                        LocalizationManager.get(clicker, "misc.back"),
                        LocalizationManager.get(clicker, "menu.option.name.title")
                );
                return;
            }

            // Effectively final copy of oldName so the anonymous Prompt below can read it.
            String finalOldName = oldName;
            new ConversationManager(NpcPlugin.plugin)
                    .addConversationAbandonedListener(abandonedEvent ->
                    {
                        // A graceful exit means acceptInput already ended the conversation and
                        // scheduled the reopen, so nothing more is done here.
                        if(abandonedEvent.gracefulExit())
                            return;

                        Conversable conversable = abandonedEvent.getContext().getForWhom();
                        if(conversable instanceof Player player)
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1);

                        // Timeout and escape cancellation send different messages; both receive
                        // the configured input time as an argument.
                        if(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller)
                            LocalizedMessage.sendMessage((Player) abandonedEvent.getContext()
                                    .getForWhom(), "menu.option.name.input.timeout", true, NpcApi.config.inputTime());
                        else LocalizedMessage.sendMessage((Player) abandonedEvent.getContext()
                                .getForWhom(), "menu.option.name.input.cancelled", true, NpcApi.config.inputTime());

                        Conversable forWhom = abandonedEvent.getContext().getForWhom();

                        if(forWhom instanceof Player player)
                            Bukkit.getScheduler()
                                    .runTask(NpcPlugin.plugin, () -> player.openInventory(getInventory(npc, player, list).getInventory()));
                    })
                    .withModality(false)
                    .withEscapeSequence("cancel")
                    .withLocalEcho(false)
                    .thatExcludesNonPlayersWithMessage(Prefix.PREFIX + ChatColor.RED + "Only players can use this!")
                    .withTimeout(NpcApi.config.inputTime())
                    .withFirstPrompt(new Prompt()
                    {
                        // Before the prompt text, a player renaming an existing name gets a
                        // clickable chat line that suggests the old name with & codes, so it can
                        // be edited instead of retyped. It returns true in every case, so the
                        // conversation waits for input.
                        @Override
                        public boolean blocksForInput(@NotNull ConversationContext context)
                        {
                            if(npc.getName().toLegacy(false).isEmpty() || finalOldName == null) return true;

                            WrappedServerPlayer.fromPlayer((Player) context.getForWhom())
                                    .sendRawMessage(WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) context.getForWhom(),
                                                    "menu.option.name.edit" +
                                                    ".text")).setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                            .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, finalOldName.replace("§", "&")))
                                            .withHoverEvent(WrappedComponent.HoverEvent.create(WrappedComponent.create(LocalizationManager.get((Player) context.getForWhom(),
                                                    "menu.option.name.edit" +
                                                    ".hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));

                            return true;
                        }

                        @Override
                        public @NotNull String getPromptText(@NotNull ConversationContext context)
                        {
                            return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "menu.option.name.prompt") + "\n" + LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                        }

                        @Override
                        public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                        {
                            // The player comes from the conversation context, which is the same
                            // player the conversation was built for.
                            Player player = (Player) context.getForWhom();
                            if(input == null || input.trim().isEmpty())
                            {
                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1);
                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.option.name.input.empty", true);
                                return this;
                            }

                            // Input matching the localized abort text, ignoring case, ends the
                            // conversation without renaming and reopens settings on a later task.
                            if(input.equalsIgnoreCase(LocalizationManager.get(player, "menu.option.name.abort-sequence")))
                            {
                                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.option.name.abort-sequence", true);
                                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.openInventory(getInventory(npc, player, list).getInventory()));
                                return Prompt.END_OF_CONVERSATION;
                            }

                            // From here it follows the dialog path: translate & codes and
                            // backslash-n, prepend WHITE when no colour is present, choose the
                            // placeholder or plain name, flag the change and report old and new
                            // names.
                            WrappedComponent oldNameComp = npc.getName();
                            String processedName = ChatColor.translateAlternateColorCodes('&', input).replace("\\n", "\n");

                            boolean hasColor = Arrays.stream(ChatColor.values())
                                    .anyMatch(chatColor -> processedName.contains(chatColor.toString()) && chatColor.isColor());

                            final WrappedComponent newDisplayName = hasColor ? WrappedComponent.parseFromLegacy(processedName) : WrappedComponent.parseFromLegacy(ChatColor.WHITE + processedName);

                            // This is the same placeholder check as in the dialog, for the chat-based
                            // input path.
                            if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.containsPlaceholders(processedName))
                            {
                                npc.setName(NpcName.of("placeholder", newDisplayName));
                            }
                            else
                            {
                                npc.setName(NpcName.of(newDisplayName));
                            }
                            npc.markChange();

                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
                            LocalizedMessage.sendMessage((Player) context.getForWhom(), "menu.option.name.change", true, oldNameComp.toLegacy(false),
                                    newDisplayName.toLegacy(false));
                            // The reopen is scheduled rather than done inside acceptInput, and the
                            // prompt then returns END_OF_CONVERSATION.
                            Bukkit.getScheduler()
                                    .runTask(NpcPlugin.plugin, () -> player.openInventory(getInventory(npc, player, list).getInventory()));
                            return Prompt.END_OF_CONVERSATION;
                        }
                    }).buildConversation((Player) inventoryClickEvent.getWhoClicked()).begin();
        }, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f, whoClicked));

        // The entity option carries a snapshot whose type picks both the icon material and the
        // title-cased value text; clicking opens the entity picker at page 1.
        var entitySnapshot = npc.getOption(NpcOption.ENTITY);
        var entityType = entitySnapshot.getType();

        inv.setItem(44, createIcon(EntityUtils.getMaterialForEntityType(entityType), StringHelper.toTitleCase(entityType.name()),
                LocalizationManager.get(whoClicked, "menu.option.entity.title"),
                LocalizationManager.get(whoClicked, "menu.option.entity.description"),
                event ->
                {
                    event.setCancelled(true);
                    Player clicker = (Player) event.getWhoClicked();
                    clicker.openInventory(EntityUtils.getEntityInventory(npc, clicker, list, 1));
                }, Sound.UI_BUTTON_CLICK, 1f, 1.1f, whoClicked));

        // Click actions, copy, reload, enable, delete and teleport exist only for a real NPC.
        if(npc instanceof NPC n)
        {
            // A non-null click event that is not an NpcClickActionImpl counts as external: the
            // icon shows the external title and description, and clicks on it are refused.
            String desc = (n.getClickEvent() != null && !(n.getClickEvent() instanceof NpcClickActionImpl)) ?
                    LocalizationManager.get(whoClicked, "menu.option.click-action.external.description") :
                    LocalizationManager.get(whoClicked, "menu.option.click-action.description");
            inv.setItem(42, createIcon(Material.COMMAND_BLOCK_MINECART,
                    (n.getClickEvent() != null && !(n.getClickEvent() instanceof NpcClickActionImpl)) ?
                            LocalizationManager.get(whoClicked,
                                    "menu.option.click-action.external.title") : null,
                    LocalizationManager.get(whoClicked, "menu.option.click-action.title"), desc,
                    inventoryClickEvent ->
                    {
                        inventoryClickEvent.setCancelled(true);

                        // An NPC with no click event gets a fresh NpcClickActionImpl here, so
                        // after this branch the click event is an NpcClickActionImpl and the cast
                        // in the call below holds.
                        if(!(n.getClickEvent() instanceof NpcClickActionImpl))
                        {
                            if(n.getClickEvent() != null)
                            {
                                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                LocalizedMessage.sendMessage(inventoryClickEvent.getWhoClicked(), "menu.option.click-action.external.description", true);
                                return;
                            }
                            else
                            {
                                n.setClickEvent(new NpcClickActionImpl());
                            }
                        }

                        (inventoryClickEvent.getWhoClicked()).openInventory(
                                NpcActionGUI.getActionInventory(n, (Player) inventoryClickEvent.getWhoClicked(), list, 1, (NpcClickActionImpl) n.getClickEvent()));
                    }, Sound.BLOCK_CHEST_OPEN, 1f, 1f, whoClicked));

            // Sends a chat line whose click copies the NPC's full UUID to the clipboard and whose
            // hover shows it in grey.
            inv.setItem(46,
                    createIcon(Material.PAPER, null, "copy", event ->
                    {
                        event.setCancelled(true);
                        GUIUtils.playSoundForPlayer(event, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);
                        event.getWhoClicked().closeInventory();
                        BaseComponent prefix = TextComponent.fromLegacy(Prefix.PREFIX);

                        TextComponent component = new TextComponent(LocalizationManager.get((Player) event.getWhoClicked(), "menu.option.copy.click"));
                        component.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, n.getUUID().toString()));
                        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.GRAY + n.getUUID().toString())));

                        event.getWhoClicked().spigot().sendMessage(prefix, component);
                    }, Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f, whoClicked));

            // Reloads the NPC, closes the menu and confirms with the NPC's name.
            inv.setItem(48, createIcon(Material.ENDER_EYE, null, "reload", (event) ->
            {
                event.setCancelled(true);
                n.reload();
                event.getWhoClicked().closeInventory();
                LocalizedMessage.sendMessage(event.getWhoClicked(), "menu.option.reload.success", true,
                        n.getName().toLegacy(false));
            }, Sound.ITEM_ARMOR_EQUIP_IRON, 1f, 1f, whoClicked));

            // The icon follows the enabled state: lime dye when enabled, red dye when disabled,
            // with matching title and description keys.
            inv.setItem(50, createIcon(n.isEnabled() ? Material.LIME_DYE : Material.RED_DYE, null,
                            LocalizationManager.get(whoClicked, "menu.option." + (n.isEnabled() ? "enabled" : "disabled") + ".title"),
                            LocalizationManager.get(whoClicked, "menu.option." + (n.isEnabled() ? "enabled" : "disabled") + ".description"),
                            (inventoryClickEvent ->
                            {
                                inventoryClickEvent.setCancelled(true);
                                // The new state is computed before setEnabled; later n.isEnabled()
                                // calls then read the new state, so message key, icon type, name
                                // and lore all agree.
                                boolean newState = !n.isEnabled();
                                n.setEnabled(newState);
                                npc.markChange();
                                if(inventoryClickEvent.getWhoClicked() instanceof Player p)
                                    p.playSound(p.getLocation(),
                                            newState ? Sound.ENTITY_EXPERIENCE_ORB_PICKUP : Sound.ENTITY_ITEM_BREAK, 1f,
                                            newState ? 1.5f : 1f);

                                LocalizedMessage.sendMessage(inventoryClickEvent.getWhoClicked(), "menu.option." + (n.isEnabled() ? "enabled" : "disabled") +
                                                                                                  ".change", true,
                                        n.getName().toLegacy(false));

                                // Patches the clicked stack in place instead of rebuilding the
                                // page; the lore becomes the description as one single element.
                                ItemStack clickedItem = inventoryClickEvent.getCurrentItem();
                                if(clickedItem != null)
                                {
                                    clickedItem.setType(newState ? Material.LIME_DYE : Material.RED_DYE);
                                    ItemMeta meta = clickedItem.getItemMeta();
                                    if(meta != null)
                                    {
                                        meta.setDisplayName(LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option" + "." + (n.isEnabled() ? "enabled" : "disabled") + ".title"));
                                        meta.setLore(Collections.singletonList(LocalizationManager.get((Player) inventoryClickEvent.getWhoClicked(), "menu.option" + "." + (n.isEnabled() ? "enabled" : "disabled") + ".description")));
                                        clickedItem.setItemMeta(meta);
                                    }
                                }
                            })
                    , null, 0f, 0f, whoClicked));

            // Opens a first confirmation page built here. Its check mark leads to confirmDeletion,
            // which asks again and performs the delete; the red X returns to settings.
            inv.setItem(52, createIcon(Material.BARRIER, null, "delete", (inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_LAVA_POP, 1f, 0.8f);
                Player clicker = (Player) inventoryClickEvent.getWhoClicked();

                InventoryBuilder confirmInv = new InventoryBuilder(n, 27,
                        n.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
                                LocalizationManager.get(clicker, "menu.option" + ".delete.title")));

                confirmInv.setItem(12,
                        SkullBuilder.CHECKMARK.clone()
                                .setName(LocalizationManager.get(clicker, "menu.option" + ".delete.confirm.title"))
                                .setLore(LocalizationManager.get(clicker, "menu.option" + ".delete.confirm.description"))
                                .setClickHandler(playerClickEvent ->
                                {
                                    playerClickEvent.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_ANVIL_DESTROY, 1f, 1f);
                                    (playerClickEvent.getWhoClicked()).openInventory(
                                            confirmDeletion(n, ((Player) playerClickEvent.getWhoClicked()),
                                                    player ->
                                                    {
                                                        // After deletion the player goes back to the list
                                                        // when the settings were opened from it, otherwise
                                                        // the menu just closes.
                                                        if(list)
                                                            player.openInventory(
                                                                    NpcGUI.getListInventory(player));
                                                        else
                                                            player.closeInventory();
                                                    },
                                                    player ->
                                                    {
                                                        player.openInventory(
                                                                getInventory(npc, player, list)
                                                                        .getInventory());
                                                    }));
                                })
                                .build());

                confirmInv.setItem(14,
                        SkullBuilder.RED_X.clone()
                                .setName(LocalizationManager.get((Player) inventoryClickEvent
                                        .getWhoClicked(), "misc.cancel"))
                                .setClickHandler(playerClickEvent ->
                                {
                                    playerClickEvent.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(playerClickEvent, Sound.BLOCK_CHEST_CLOSE,
                                            1, 1);
                                    (playerClickEvent.getWhoClicked()).openInventory(
                                            getInventory(n, ((Player) playerClickEvent.getWhoClicked()), list).getInventory());
                                })
                                .build());

                (inventoryClickEvent.getWhoClicked()).openInventory(confirmInv.fillOut().getInventory());
            }), Sound.UI_BUTTON_CLICK, 1f, 1f, whoClicked));

            // Teleport and the back arrow appear only when the settings were opened from the list.
            if(list)
            {
                inv.setItem(40, new ItemBuilder(Material.ENDER_PEARL)
                        .setName(LocalizationManager.get(whoClicked, "menu.option.teleport.title"))
                        .setLore(LocalizationManager.get(whoClicked, "menu.option.teleport.description").split("\n"))
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.2f);

                            // Left click moves the player to the NPC; right click moves the NPC to
                            // the player by making a copy at the player's location, showing it,
                            // saving it and then deleting the original.
                            if(event.getClick().isLeftClick())
                            {
                                event.getWhoClicked().teleport(n.getLocation());
                                event.getWhoClicked().closeInventory();

                                LocalizedMessage.sendMessage(event.getWhoClicked(),
                                        "command.tp.success", true,
                                        n.getName().toLegacy(false));

                            }
                            else if(event.getClick().isRightClick())
                            {
                                final NPC newNpc = n.copy(event.getWhoClicked().getLocation());

                                newNpc.showNpcToAllPlayers();

                                // The original is deleted only after the copy saved, so a failed
                                // save leaves the original in place; the failure message is sent
                                // and the IOException is rethrown wrapped in a RuntimeException.
                                try
                                {
                                    newNpc.save();
                                    n.delete();
                                }
                                catch(IOException e)
                                {
                                    LocalizedMessage.sendMessage(event.getWhoClicked(),
                                            "command.tphere.fail", true,
                                            n.getName().toLegacy(false));
                                    throw new RuntimeException(e);
                                }

                                LocalizedMessage.sendMessage(event.getWhoClicked(),
                                        "command.tphere.success", true,
                                        n.getName().toLegacy(false));
                            }
                        })
                        .build());


                inv.setArrowLeft(LocalizationManager.get(whoClicked, "misc.back"),
                        event ->
                        {
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.1f);
                            // Back reopens the list, which re-reads this player's stored list
                            // settings.
                            event.getWhoClicked().openInventory(getListInventory((Player) event.getWhoClicked()));
                        });
            }
        }
        else if(npc instanceof NpcActionOption.DummyOptionHolder dummyOptionHolder)
        {
            // A dummy option holder cannot edit click actions, so slot 42 is locked.
            inv.setItem(42, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                    .setName(LocalizationManager.get(whoClicked, "actions.npc.option.locked"))
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
                    })
                    .build());

            // The first lore line shows whether change-globally is on; the glint marks the on
            // state.
            inv.setItem(48, new ItemBuilder(Material.BEACON)
                    .setName(LocalizationManager.get(whoClicked, "actions.npc.option.change-globally.title"))
                    .addLore(dummyOptionHolder.isChangeGlobally() ? LocalizationManager.get(whoClicked, "misc.enabled") : LocalizationManager.get(whoClicked, "misc.disabled"))
                    .addLore(LocalizationManager.get(whoClicked, "actions.npc.option.change-globally.description"))
                    .addEnchantmentGlint(dummyOptionHolder.isChangeGlobally())
                    .hideFlags(true)
                    .hideAttributes()
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        // Toggles the flag, then patches the clicked stack: glint added or removed
                        // and lore rebuilt as the state line followed by the description split on
                        // newlines.
                        dummyOptionHolder.setChangeGlobally(!dummyOptionHolder.isChangeGlobally());
                        dummyOptionHolder.markChange();

                        GUIUtils.playSoundForPlayer(event, dummyOptionHolder.isChangeGlobally() ? Sound.BLOCK_BEACON_ACTIVATE : Sound.BLOCK_BEACON_DEACTIVATE, 1f, 1f);

                        ItemStack item = event.getCurrentItem();

                        if(dummyOptionHolder.isChangeGlobally())
                            item.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                        else
                            item.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);

                        ItemMeta meta = item.getItemMeta();
                        meta.setLore(Stream.concat(
                                Stream.of(dummyOptionHolder.isChangeGlobally() ? LocalizationManager.get(whoClicked, "misc.enabled") : LocalizationManager.get(whoClicked, "misc.disabled")),
                                Arrays.stream(LocalizationManager.get(whoClicked, "actions.npc.option.change-globally.description").split("\n"))).toList());
                        item.setItemMeta(meta);
                    })
                    .build());

            // The icon, name and click result depend on the reset flag. The click reopens the
            // inventory so that the overlay is applied or removed.
            inv.setItem(50, (dummyOptionHolder.isResetToDefault() ? SkullBuilder.RED_BACKWARD : SkullBuilder.LIME_FORWARD).clone()
                    .setName(dummyOptionHolder.isResetToDefault() ? LocalizationManager.get(whoClicked, "actions.npc.option.reset.enabled") : LocalizationManager.get(whoClicked, "actions.npc.option.reset" +
                                                                                                                                                                      ".disabled"))
                    .addLore(LocalizationManager.get(whoClicked, "actions.npc.option.reset.description"))
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        // The flag is toggled before the page is rebuilt, so the new getInventory
                        // call reads the new value and applies or drops the overlay.
                        dummyOptionHolder.setResetToDefault(!dummyOptionHolder.isResetToDefault());
                        dummyOptionHolder.markChange();
                        GUIUtils.playSoundForPlayer(event,
                                dummyOptionHolder.isResetToDefault() ? Sound.ENTITY_ITEM_BREAK : Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                        (event.getWhoClicked()).openInventory(getInventory(dummyOptionHolder, ((Player) event.getWhoClicked()), dummyOptionHolder.getData()
                                .withTeleport()).build());
                    })
                    .build());

            // With reset on, every filled slot above the last row is covered by a purple pane that
            // only cancels clicks. For 54 slots that is slots 0 to 44, so the bottom row with the
            // change-globally and reset controls stays usable, and empty slots are left for
            // fillOut.
            if(dummyOptionHolder.isResetToDefault())
            {
                Inventory inventory = inv.getInventory();
                for(int i = 0; i < inventory.getSize() - 9; i++)
                {
                    if(inventory.getItem(i) != null)
                    {
                        inventory.setItem(i, new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE)
                                .setName(LocalizationManager.get(whoClicked, "actions.npc.option.reset.default"))
                                .addEnchantmentGlint(true)
                                .hideAttributes()
                                .hideFlags(true)
                                .setClickHandler(event -> event.setCancelled(true))
                                .build());
                    }
                }
            }

            // Back returns to the action menu for the holder's NPC, using the teleport flag, page
            // and action implementation stored in its data.
            inv.setArrowLeft(LocalizationManager.get(whoClicked, "misc.back"), event ->
            {
                event.setCancelled(true);
                GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                (event.getWhoClicked()).openInventory(
                        NpcActionGUI.getActionInventory(dummyOptionHolder.getData().npc(),
                                (Player) event.getWhoClicked(), dummyOptionHolder.getData().withTeleport(),
                                dummyOptionHolder.getData()
                                        .page(), dummyOptionHolder.getData().impl()));
            });
        }

        // Fills the remaining empty slots and returns the builder.
        return inv.fillOut();
    }

    /**
     * Creates an icon for the inventory.
     *
     * @param type The material for the icon.
     * @param value The value to display in the lore.
     * @param key The key for the title and description in the localization file.
     * @param consumer The consumer to handle click events.
     * @param sound The sound to play on click.
     * @param pitch The pitch of the sound.
     * @param volume The volume of the sound.
     * @param player The player for localization.
     * @return The created item stack.
     */
    @NotNull
    private static ItemStack createIcon(@NotNull Material type, @Nullable Object value, @NotNull String key,
                                        @NotNull Consumer<InventoryClickEvent> consumer,
                                        @Nullable Sound sound, float pitch, float volume, Player player)
    {
        // Wraps the material in a builder and defers to the key-based overload.
        return createIcon(new ItemBuilder(type), value, key, consumer, sound, pitch, volume,
                player);
    }

    /**
     * Creates an icon for the inventory.
     *
     * @param builder The item builder for the icon.
     * @param value The value to display in the lore.
     * @param key The key for the title and description in the localization file.
     * @param consumer The consumer to handle click events.
     * @param sound The sound to play on click.
     * @param pitch The pitch of the sound.
     * @param volume The volume of the sound.
     * @param player The player for localization.
     * @return The created item stack.
     */
    @NotNull
    private static ItemStack createIcon(@NotNull ItemBuilder builder, @Nullable Object value,
                                        @NotNull String key,
                                        @NotNull Consumer<InventoryClickEvent> consumer,
                                        @Nullable Sound sound, float pitch, float volume, Player player)
    {
        // Title and description come from keys built from the icon key, so "latency" reads
        // "menu.option.latency.title" and "menu.option.latency.description".
        String title = LocalizationManager.get(player, "menu.option." + key + ".title");
        String description = LocalizationManager.get(player, "menu.option." + key + ".description");
        // Only the name icon adds the extra "namedisplay" line, which describes the right-click
        // shortcut handled in the settings menu.
        if(key.equalsIgnoreCase("name"))
            description += "\n" + LocalizationManager.get(player, "menu.option." + key + ".namedisplay");
        return createIcon(builder, value, title, description, consumer, sound, pitch, volume, player);
    }

    /**
     * Creates an icon for the inventory.
     *
     * @param type The material for the icon.
     * @param value The value to display in the lore.
     * @param title The title of the icon.
     * @param description The description of the icon.
     * @param consumer The consumer to handle click events.
     * @param sound The sound to play on click.
     * @param pitch The pitch of the sound.
     * @param volume The volume of the sound.
     * @param player The player for localization.
     * @return The created item stack.
     */
    @NotNull
    private static ItemStack createIcon(@NotNull Material type, @Nullable Object value,
                                        @NotNull String title, @NotNull String description,
                                        @NotNull Consumer<InventoryClickEvent> consumer,
                                        @Nullable Sound sound, float pitch, float volume, Player player)
    {
        // Wraps the material in a builder and defers to the overload that takes ready-made title
        // and description.
        return createIcon(new ItemBuilder(type), value, title, description, consumer, sound, pitch, volume,
                player);
    }

    /**
     * Creates an icon for the inventory.
     *
     * @param builder The item builder for the icon.
     * @param value The value to display in the lore.
     * @param title The title of the icon.
     * @param description The description of the icon.
     * @param consumer The consumer to handle click events.
     * @param sound The sound to play on click.
     * @param pitch The pitch of the sound.
     * @param volume The volume of the sound.
     * @param whoClicked The player for localization.
     * @return The created item stack.
     */
    @NotNull
    private static ItemStack createIcon(@NotNull ItemBuilder builder, @Nullable Object value,
                                        @NotNull String title, @NotNull String description,
                                        @NotNull Consumer<InventoryClickEvent> consumer,
                                        @Nullable Sound sound, float pitch, float volume,
                                        Player whoClicked)
    {
        // Lore is the description split on newlines, then an optional value line. A null value
        // adds no value line, which the copy, reload, delete and enable icons rely on.
        builder.setName(title);
        List<String> desc = new ArrayList<>();
        if(description != null && !description.isEmpty())
        {
            desc.addAll(Arrays.stream(description.split("\n")).toList());
        }
        if(value != null)
        {
            String sval = value.toString();
            // Booleans are coloured green for true and red for false, anything else green; for
            // example true becomes "§atrue" inside the "menu.option.value" template.
            if(value instanceof Boolean b)
                sval = (b ? ChatColor.GREEN :
                        ChatColor.RED) + sval;
            else sval = ChatColor.GREEN + sval;

            // For a multi-line value, only the text before the first newline goes through the
            // value template; each remaining line is added as is.
            if(!sval.contains("\n"))
            {
                desc.add(LocalizationManager.get(whoClicked,
                        "menu.option.value", sval));
            }
            else
            {
                desc.add(LocalizationManager.get(whoClicked,
                        "menu.option.value", sval.split("\n")[0]));
                desc.addAll(Arrays.asList(
                        sval.substring(sval.indexOf("\n") + 1).split("\n")));
            }
        }
        builder.setLore(desc);

        // The sound plays before the caller's handler runs, so it also plays when that handler
        // returns early; volume and pitch are passed to playSound in that order.
        Consumer<InventoryClickEvent> wrappedConsumer = (inventoryClickEvent ->
        {
            if(sound != null)
            {
                HumanEntity player = inventoryClickEvent.getWhoClicked();
                if(player instanceof Player p)
                    p.playSound(p.getLocation(), sound, volume, pitch);
            }
            consumer.accept(inventoryClickEvent);
        });

        // Flags and attributes are hidden so the glint enchantments and item stats do not show in
        // tooltips.
        return builder.hideFlags(true).hideAttributes()
                .setClickHandler(wrappedConsumer).build();
    }

    /**
     * Gets the itemstack for an equipment slot.
     *
     * @param npc The NPC holder.
     * @param equipment The equipment map.
     * @param slot The equipment slot.
     * @param list Whether the previous page was a list.
     * @param player The player for localization.
     * @return The itemstack for the equipment slot.
     */
    @NotNull
    private static ItemStack getEquipment(@NotNull NpcHolder npc,
                                          @Nullable Map<EquipmentSlot, ItemStack> equipment,
                                          @NotNull EquipmentSlot slot, boolean list, Player player)
    {
        // A missing map or a missing slot both give null, which is then treated like air.
        ItemStack item = Optional.ofNullable(equipment).map(map -> map.get(slot)).orElse(null);
        // Slot key from the enum name with hyphens, so OFF_HAND reads
        // "menu.option.equipment.slot.off-hand".
        String slotName = "menu.option.equipment.slot." + slot.name().replace("_", "-").toLowerCase();

        ItemBuilder itemBuilder;
        if(item != null && !item.getType().isAir())
        {
            // Builds from a clone so naming the icon does not alter the stack stored in the
            // equipment map.
            itemBuilder = new ItemBuilder(item.clone());
            itemBuilder.setName(
                    LocalizationManager.get(player, "menu.option.equipment.equipped",
                            StringHelper.toTitleCase(item.getType().name())));
        }
        else
        {
            itemBuilder = new ItemBuilder(Material.LIGHT_GRAY_STAINED_GLASS_PANE).setName(
                    LocalizationManager.get(player, "menu.option.equipment.slot" + ".title",
                            LocalizationManager.get(player, slotName)));
        }

        itemBuilder.addLore(LocalizationManager.get(player, "menu.option.equipment.lore"));

        itemBuilder.setClickHandler(event ->
        {
            event.setCancelled(true);
            Player clicker = (Player) event.getWhoClicked();
            ItemStack cursor = clicker.getItemOnCursor();

            // A non-air cursor item takes priority: a clone of it is equipped and the cursor is
            // cleared, so the item is used up. Otherwise a middle click clears the slot, and any
            // other click opens the picker.
            if(cursor != null && !cursor.getType().isAir())
            {
                GUIUtils.playSoundForPlayer(event, Sound.ITEM_ARMOR_EQUIP_GENERIC, 1f, 1f);
                ItemStack newItem = cursor.clone();
                // EquipmentModifier wraps the current map, replaces the one slot and returns a new
                // map, which is then written back as the option.
                npc.setOption(NpcOption.EQUIPMENT, new EquipmentModifier(
                        npc.getOption(NpcOption.EQUIPMENT)).put(slot, newItem).toMap());
                npc.markChange();
                clicker.setItemOnCursor(null);
                clicker.openInventory(getInventory(npc, clicker, list).getInventory());
            }
            else if(event.getClick() == ClickType.MIDDLE)
            {
                GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1f, 1f);
                // Clearing stores an air stack for the slot rather than removing the entry.
                npc.setOption(NpcOption.EQUIPMENT, new EquipmentModifier(
                        npc.getOption(NpcOption.EQUIPMENT)).put(slot, new ItemStack(Material.AIR)).toMap());
                npc.markChange();
                clicker.openInventory(getInventory(npc, clicker, list).getInventory());
            }
            else
            {
                GUIUtils.playSoundForPlayer(event, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f);
                // A paged picker over ItemList.getList() whose hotbar has a barrier at position 3
                // that clears this slot.
                PageInventoryBuilder equipmentInv = new PageInventoryBuilder(
                        npc.getName().toLegacy(false) + ChatColor.DARK_GRAY +
                        (npc instanceof NpcActionOption.DummyOptionHolder ? " >> " + ChatColor
                                .stripColor(LocalizationManager.get(
                                        player, "menu.option.click-action.title")) : "") + " >> " + ChatColor
                                .stripColor(LocalizationManager.get((Player) event.getWhoClicked(), "menu.option" +
                                                                                                    ".equipment.title",
                                        LocalizationManager.get(player, slotName))), npc,
                        ItemList.getList(), true, new PageInventoryBuilder.Hotbar(3,
                        new ItemBuilder(Material.BARRIER).setName(
                                        LocalizationManager.get(player, "menu.option.equipment.clear.title", LocalizationManager.get(player, slotName)))
                                .setClickHandler(playerClickEvent ->
                                {
                                    playerClickEvent.setCancelled(true);
                                    GUIUtils.playSoundForPlayer(playerClickEvent,
                                            Sound.ENTITY_ITEM_BREAK, 1, 1);
                                    npc.setOption(NpcOption.EQUIPMENT, new EquipmentModifier(npc.getOption(NpcOption.EQUIPMENT))
                                            .put(slot, new ItemStack(Material.AIR)).toMap());
                                    npc.markChange();
                                    (playerClickEvent.getWhoClicked()).openInventory(getInventory(npc,
                                            ((Player) playerClickEvent.getWhoClicked()), list).getInventory());
                                })
                                .build()));

                equipmentInv.setClickEvent(clickEvent ->
                {
                    clickEvent.setCancelled(true);
                    GUIUtils.playSoundForPlayer(clickEvent, Sound.ITEM_ARMOR_EQUIP_GENERIC, 1f, 1.2f);

                    ItemStack clickedItem = clickEvent.getCurrentItem();

                    // Picking a real item stores a clone passed through ItemBuilder.removeId;
                    // picking air or nothing stores nothing, and the page returns to settings
                    // either way.
                    if(clickedItem != null && !clickedItem.getType().isAir())
                    {
                        npc.setOption(NpcOption.EQUIPMENT, new EquipmentModifier(
                                npc.getOption(NpcOption.EQUIPMENT)).put(slot,
                                ItemBuilder.removeId(clickedItem.clone())).toMap());
                        npc.markChange();
                    }
                    (clickEvent.getWhoClicked()).openInventory(getInventory(npc, ((Player) clickEvent.getWhoClicked()), list).getInventory());
                });

                equipmentInv.setArrowBackEvent(clickEvent ->
                {
                    GUIUtils.playSoundForPlayer(clickEvent, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                    (clickEvent.getWhoClicked()).openInventory(getInventory(npc, ((Player) clickEvent.getWhoClicked()), list).getInventory());
                });

                // The picker always opens at page 1.
                clicker.openInventory(equipmentInv.getInventory(1, (Player) event.getWhoClicked()));
            }
        });

        return itemBuilder.build();
    }

    /**
     * Gets the inventory for the NPC list.
     *
     * @param player The player for whom to create the inventory.
     * @return The created inventory.
     */
    @NotNull
    public static Inventory getListInventory(@NotNull Player player)
    {
        // New players start with no sorting, ascending order, all NPCs and no name filter. The
        // hotbar handlers below change this same object, so their choices last until the server
        // stops.
        final var settings = listSettingsMap.computeIfAbsent(
                player.getUniqueId(),
                uuid -> new ListSettings(SortBy.NONE, SortOrder.ASCENDING, EnabledFilter.ALL, null)
        );

        List<ItemStack> itemList = new ArrayList<>();
        NpcManager.getList().stream()
                .filter(
                        npc ->

                        {
                            // Keeps an NPC only if it passes the enabled filter and, when a name
                            // filter is set, its colourless name contains the filter, ignoring
                            // case; for example "bo" matches "§aBob".
                            switch(settings.enabledFilter)
                            {
                                case ALL:
                                    break;
                                case ENABLED:
                                    if(!npc.isEnabled()) return false;
                                    break;
                                case DISABLED:
                                    if(npc.isEnabled()) return false;
                                    break;
                            }

                            if(settings.nameFilter == null)
                                return true;
                            else if(npc.getName().toLegacyNoColor(false).toLowerCase()
                                    .contains(settings.nameFilter.toLowerCase()))
                                return true;

                            return false;
                        }
                )
                .sorted((o1, o2) ->
                {
                    // A comparator is chosen on each compare call. NONE returns 0, and because
                    // Stream.sorted is stable on this ordered stream, NPCs keep NpcManager's order
                    // in either sort order.
                    Comparator<NPC> comparator;
                    switch(settings.sortBy)
                    {
                        case NONE:
                            return 0;
                        case NAME:
                            comparator = Comparator.comparing(
                                    npc -> npc.getName().toLegacyNoColor(false), String.CASE_INSENSITIVE_ORDER
                            );
                            break;
                        case CREATED:
                            comparator = Comparator.comparing(NPC::getCreatedAt);
                            break;
                        // NPCs in another world get positive infinity, so they come last ascending
                        // and first descending.
                        case NEAREST:
                            // Squared distance is enough for ordering and avoids the square root.
                            // The root is only taken for display.
                            comparator = Comparator.comparingDouble(
                                    npc -> Objects.equals(npc.getLocation().getWorld(), player.getLocation().getWorld())
                                            ? npc.getLocation().distanceSquared(player.getLocation())
                                            : Double.POSITIVE_INFINITY
                            );
                            break;
                        default:
                            throw new IllegalStateException("Unexpected sort type: " +
                                                            settings.sortBy);
                    }

                    // Reversing swaps the whole order, including which end the other-world NPCs
                    // land on.
                    if(settings.sortOrder == SortOrder.DESCENDING)
                        comparator = comparator.reversed();

                    return comparator.compare(o1, o2);
                }).forEach(npc ->
                {
                    List<String> lore = new ArrayList<>();

                    // Shows only the first 14 characters of the UUID; in the standard 36-character
                    // form that is the first two groups and the hyphen after them.
                    lore.add(LocalizationManager.get(player, "menu.list.uuid",
                            npc.getUUID().toString().substring(0,
                                    Math.min(npc.getUUID().toString().length(), 14))));

                    // Boolean states are read through keys ending in ".true" or ".false".
                    lore.add(LocalizationManager.get(player, "menu.list.saved",
                            LocalizationManager.get(player,
                                    "menu.list.value." + npc.isSaved())));

                    lore.add(LocalizationManager.get(player, "menu.list.enabled",
                            LocalizationManager.get(player, 
                                    "menu.list.value." + npc.isEnabled())));

                    // The click-event line shows 0 for none, the action count for an
                    // NpcClickActionImpl, and the external title for any other implementation.
                    if(npc.getClickEvent() == null)
                        lore.add(LocalizationManager.get(player, "menu.list.click-events", 0));
                    else
                    {
                        NpcClickAction clickAction = npc.getClickEvent();
                        if(clickAction instanceof NpcClickActionImpl impl)
                            lore.add(LocalizationManager.get(player, "menu.list.click-events", impl.getActions().size()));
                        else
                            lore.add(LocalizationManager.get(player, "menu.list.click-events", LocalizationManager.get(player, "menu.option.click-action.external.title")));
                    }

                    Instant createdAt = npc.getCreatedAt();

                    // The date is shown in the player's stored time zone, or the server's default;
                    // the locale uses only the language part of the client locale, so "de_de"
                    // becomes Locale.of("de").
                    ZoneId zone = TimeZoneManager.getTimeZone(player)
                            .orElse(ZoneId.systemDefault());
                    Locale locale = player.getLocale() != null
                            ? Locale.of(player.getLocale().split("_")[0])
                            : Locale.getDefault();

                    ZonedDateTime createdZdt = createdAt.atZone(zone);
                    ZonedDateTime now = ZonedDateTime.now(zone);


                    DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedTime(
                            FormatStyle.SHORT).withLocale(locale);

                    DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(
                            FormatStyle.MEDIUM).withLocale(locale);

                    String createdText;
                    // Creation on the current calendar day or the day before, in the chosen zone,
                    // shows a short time with the today or yesterday text; anything older shows a
                    // medium date.
                    if(createdZdt.toLocalDate().equals(now.toLocalDate()))
                    {
                        createdText = LocalizationManager.get(player, "menu.list.created.today",
                                createdZdt.format(timeFormatter));
                    }
                    else if(createdZdt.toLocalDate()
                            .equals(now.minusDays(1)
                                    .toLocalDate()))
                    {
                        createdText = LocalizationManager.get(player, "menu.list.created.yesterday",
                                createdZdt.format(timeFormatter));
                    }
                    else
                    {
                        createdText = LocalizationManager.get(player, "menu.list.created.any",
                                createdZdt.format(dateFormatter));
                    }
                    lore.add(createdText);

                    lore.add(LocalizationManager.get(player, "menu.list.entity",
                            StringHelper.toTitleCase(npc.getOption(NpcOption.ENTITY).getType()
                                    .name())));

                    // Distance is added only while sorting by nearest and only for NPCs in the
                    // player's world, formatted to two decimals, so 12.3456 becomes "12.35".
                    if(settings.sortBy == SortBy.NEAREST)
                    {
                        if(Objects.equals(npc.getLocation().getWorld(), player.getLocation().getWorld()))
                        {
                            double distance = npc.getLocation().distance(player.getLocation());
                            lore.add(LocalizationManager.get(player, "menu.list.distance",
                                    String.format("%.2f", distance)));
                        }
                    }

                    lore.add(" ");

                    lore.add(LocalizationManager.get(player, "menu.list.click-for-actions"));

                    // Each NPC is shown as a head from its game profile, with "?" for an empty
                    // name.
                    ItemBuilder itemBuilder = SkullBuilder.skullFromGameProfile(
                                    npc.getServerPlayer().getGameProfile())
                            .setName(npc.getName().toLegacy(false).isEmpty() ? ChatColor.GRAY + "?" :
                                    npc.getName().toLegacy(false))
                            .setLore(lore)
                            .setClickHandler(event ->
                            {
                                event.setCancelled(true);
                                // Editable NPCs open their settings with list set to true, so
                                // those settings offer teleport and a way back here; others give a
                                // message and a refusal sound.
                                if(npc.isEditable())
                                    getInventory(npc, (Player) event.getWhoClicked(), true).open(
                                            event.getWhoClicked(),
                                            new InventoryBuilder.Animation(
                                                    InventoryBuilder.AnimationType.UP, 1,
                                                    Sound.BLOCK_NOTE_BLOCK_HAT
                                            ));
                                else
                                {
                                    LocalizedMessage.sendMessage(event.getWhoClicked(),
                                            "misc.interact.not-editable", true);
                                    ((Player) event.getWhoClicked())
                                            .playSound(event.getWhoClicked().getLocation(),
                                                    Sound.ENTITY_VILLAGER_NO, 1, 1);
                                }
                            });

                    itemList.add(itemBuilder.build());
                });


        // The title carries the number of NPCs left after filtering, not the total.
        String title = LocalizationManager.get(player, "menu.list" +
                ".title", itemList.size());
        // Four hotbar controls at positions 0, 2, 4 and 6: sort field, order, enabled filter and
        // name filter.
        PageInventoryBuilder.Hotbar[] hotbarItems = new PageInventoryBuilder.Hotbar[4];

        Material itemMat;
        // The sort icon's material shows the current sort field.
        switch(settings.sortBy)
        {
            case NONE:
                itemMat = Material.BARRIER;
                break;
            case NAME:
                itemMat = Material.NAME_TAG;
                break;
            case CREATED:
                itemMat = Material.CLOCK;
                break;
            case NEAREST:
                itemMat = Material.ENDER_PEARL;
                break;
            default:
                throw new MatchException(null, null);
        }

        // Lore lists every sort field in declaration order, the current one gold and the others
        // grey italic.
        hotbarItems[0] = new PageInventoryBuilder.Hotbar(0, new ItemBuilder(itemMat)
                .setName(LocalizationManager.get(player, "menu.list.sort-by.title"))
                .setLore(Arrays.stream(SortBy.values()).map(sortBy ->
                                (sortBy == settings.sortBy ? ChatColor.GOLD :
                                        ChatColor.GRAY + ChatColor.ITALIC.toString()) + "> " + ChatColor.stripColor(
                                        LocalizationManager.get(player, "menu.list.sort-by." + sortBy.name().toLowerCase())))
                        .toList())
                .setClickHandler(event ->
                {
                    event.setCancelled(true);

                    SortBy newSortBy;
                    // Left click steps forward through NONE, NAME, CREATED, NEAREST and back to
                    // NONE; any other click steps backward. The list is rebuilt afterwards and
                    // opens at page 1 again.
                    switch(settings.sortBy)
                    {
                        case NONE:
                            newSortBy = event.isLeftClick() ? SortBy.NAME : SortBy.NEAREST;
                            break;
                        case NAME:
                            newSortBy = event.isLeftClick() ? SortBy.CREATED : SortBy.NONE;
                            break;
                        case CREATED:
                            newSortBy = event.isLeftClick() ? SortBy.NEAREST : SortBy.NAME;
                            break;
                        case NEAREST:
                            newSortBy = event.isLeftClick() ? SortBy.NONE : SortBy.CREATED;
                            break;
                        default:
                            throw new MatchException(null, null);
                    }

                    settings.sortBy = newSortBy;
                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                    (event.getWhoClicked()).openInventory(
                            getListInventory((Player) event.getWhoClicked()));
                })
                .build());

        // An up icon stands for ascending and a down icon for descending; any click flips between
        // them.
        hotbarItems[1] = new PageInventoryBuilder.Hotbar(2,
                (settings.sortOrder == SortOrder.ASCENDING ?
                        InventoryBuilder.PageIcon.up(LocalizationManager.get(player, "menu.list.order.title")) :
                        InventoryBuilder.PageIcon.down(LocalizationManager.get(player, "menu.list.order" +
                                ".title")))
                        .setLore(Arrays.stream(SortOrder.values()).map(sortOrder ->
                                        (sortOrder == settings.sortOrder ? ChatColor.GOLD :
                                                ChatColor.GRAY + ChatColor.ITALIC.toString()) + "> " +
                                        ChatColor.stripColor(LocalizationManager.get(player, "menu.list.order." + sortOrder.name().toLowerCase())))
                                .toList())
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            SortOrder newSortOrder;
                            switch(settings.sortOrder)
                            {
                                case ASCENDING:
                                    newSortOrder = SortOrder.DESCENDING;
                                    break;
                                case DESCENDING:
                                    newSortOrder = SortOrder.ASCENDING;
                                    break;
                                default:
                                    throw new MatchException(null, null);
                            }
                            settings.sortOrder = newSortOrder;
                            GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                            (event.getWhoClicked()).openInventory(
                                    getListInventory((Player) event.getWhoClicked()));
                        })
                        .build());

        // Dye colour shows the enabled filter: orange for all, lime for enabled, red for disabled.
        Material dyeMaterial;
        switch(settings.enabledFilter)
        {
            case ALL:
                dyeMaterial = Material.ORANGE_DYE;
                break;
            case ENABLED:
                dyeMaterial = Material.LIME_DYE;
                break;
            case DISABLED:
                dyeMaterial = Material.RED_DYE;
                break;
            default:
                throw new MatchException(null, null);
        }

        hotbarItems[2] = new PageInventoryBuilder.Hotbar(4, new ItemBuilder(dyeMaterial)
                .setName(LocalizationManager.get(player, "menu.list.enabled-filter.title"))
                .setLore(Arrays.stream(EnabledFilter.values()).map(type ->
                        (type == settings.enabledFilter ? type.color : ChatColor.GRAY) + "> " + ChatColor.stripColor(
                                LocalizationManager.get(player, "menu.list.enabled-filter" + "." + type.name().toLowerCase()))).toList())
                .addLore(LocalizationManager.get(player, "menu.list.enabled-filter" + ".description"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    EnabledFilter newFilter;
                    // Left click goes ALL, ENABLED, DISABLED and back to ALL; any other click goes
                    // the other way.
                    switch(settings.enabledFilter)
                    {
                        case ALL:
                            newFilter = event.isLeftClick() ? EnabledFilter.ENABLED : EnabledFilter.DISABLED;
                            break;
                        case ENABLED:
                            newFilter = event.isLeftClick() ? EnabledFilter.DISABLED : EnabledFilter.ALL;
                            break;
                        case DISABLED:
                            newFilter = event.isLeftClick() ? EnabledFilter.ALL : EnabledFilter.ENABLED;
                            break;
                        default:
                            throw new MatchException(null, null);
                    }
                    settings.enabledFilter = newFilter;
                    GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                    (event.getWhoClicked()).openInventory(
                            getListInventory((Player) event.getWhoClicked()));
                })
                .build());

        // A warped sign means a name filter is set and a crimson sign means none; the lore shows
        // the filter text or "?".
        hotbarItems[3] = new PageInventoryBuilder.Hotbar(6,
                new ItemBuilder(settings.nameFilter == null ? Material.CRIMSON_SIGN : Material.WARPED_SIGN)
                        .setName(LocalizationManager.get(player, "menu.list.name-filter.title"))
                        .setLore(settings.nameFilter == null ?
                                ChatColor.GRAY + "?" :
                                ChatColor.GOLD + settings.nameFilter)
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);

                            GUIUtils.playSoundForPlayer(event, Sound.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1f, 0.9f);

                            SignBuilder.open(
                                    (Player) event.getWhoClicked(),
                                    inputEvent ->
                                    {
                                        // Only the first sign line is read: & codes are translated
                                        // and then stripped, and the rest is trimmed, so "&aBob "
                                        // filters for "Bob". An empty result clears the filter.
                                        final String input = ChatColor
                                                .stripColor(ChatColor.translateAlternateColorCodes('&', inputEvent.getLines()[0])).trim();
                                        settings.nameFilter = input.isEmpty() ? null : input;
                                        if(input.isEmpty())
                                            inputEvent.getPlayer()
                                                    .playSound(inputEvent.getPlayer()
                                                            .getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1.2f);
                                        else
                                            inputEvent.getPlayer()
                                                    .playSound(inputEvent.getPlayer()
                                                            .getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.5f);
                                        // Reopens the list so the new filter applies at once.
                                        inputEvent.getPlayer().openInventory(getListInventory(inputEvent.getPlayer()));
                                    },
                                    "", "^^^^^^^^^^^^^^", LocalizationManager.get(player, "menu.list.name-filter.input.prompt"));
                        })
                        .build());

        // The paged list has a border and light grey placeholder panes that only cancel the click
        // and play a quiet click.
        PageInventoryBuilder builder = new PageInventoryBuilder(title, itemList, true, hotbarItems)
                .withBorder()
                .withPlaceHolder(
                        new ItemBuilder(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                                .setName(" ")
                                .hideFlags(true)
                                .hideAttributes()
                                .hideTooltip()
                                .setClickHandler(
                                        (event -> {
                                            event.setCancelled(true);
                                            GUIUtils.playSoundForPlayer(event,Sound.UI_BUTTON_CLICK,0.5f,1.5f);
                                        })
                                )
                                .build()
                );

        // The list always opens at page 1.
        return builder.getInventory(1, player);
    }

    /**
     * Gets the inventory to confirm the deletion of an NPC.
     *
     * @param npc The NPC to delete.
     * @param whoClicked The player who clicked to delete.
     * @param confirm The consumer to run on confirmation.
     * @param cancel The consumer to run on cancellation.
     * @return The confirmation inventory.
     */
    public static Inventory confirmDeletion(NPC npc, Player whoClicked,
                                            Consumer<Player> confirm, Consumer<Player> cancel)
    {
        // A reusable delete confirmation: the check mark deletes the NPC and reports the result,
        // the red X runs the cancel callback, and the caller decides where each leads.
        InventoryBuilder confirmInv = new InventoryBuilder(npc, 27,
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> "
                + ChatColor.stripColor(LocalizationManager.get(whoClicked, "menu.option.delete.title")));

        confirmInv.setItem(12,
                SkullBuilder.CHECKMARK.clone()
                        .setName(LocalizationManager.get(whoClicked, "menu.option.delete.confirm.title"))
                        .setLore(LocalizationManager.get(whoClicked, "menu.option.delete.confirm" +
                                ".description"))
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, Sound.BLOCK_ANVIL_DESTROY, 1f, 1f);

                            // The name is read before deletion so the success message can still
                            // show it.
                            final String npcName = npc.getName().toLegacy(false);

                            try
                            {
                                // If delete throws, the player gets the UUID in the failure
                                // message. The confirm callback runs either way.
                                npc.delete();
                                LocalizedMessage.sendMessage(event.getWhoClicked(),
                                        "menu" + ".option" + ".delete.success", true, npcName);
                            }
                            catch(IOException e)
                            {
                                LocalizedMessage.sendMessage(event.getWhoClicked(),
                                        "menu.option" + ".delete.confirm.fail", true, npc.getUUID());
                            }

                            // Runs after both success and failure, so the caller's follow-up
                            // happens either way.
                            confirm.accept(((Player) event.getWhoClicked()));
                        })
                        .build());

        confirmInv.setItem(14,
                SkullBuilder.RED_X.clone()
                        .setName(LocalizationManager.get(whoClicked, "misc.cancel"))
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
                            // Cancelling touches the NPC in no way and hands control to the
                            // caller.
                            cancel.accept((Player) event.getWhoClicked());
                        })
                        .build());

        return confirmInv.fillOut().build();
    }

    /**
     * Represents the sorting options for the NPC list.
     */
    private enum SortBy
    {
        /**
         * Declaration order sets the order of the sort icon's lore lines; the click cycle is
         * written out separately in getListInventory's switch, so a new constant needs both.
         */
        NONE,
        NAME,
        CREATED,
        NEAREST
    }

    /**
     * Represents the sorting order for the NPC list.
     */
    private enum SortOrder
    {
        /**
         * Only compared when a comparator exists; with NONE the order stays as NpcManager returns
         * it.
         */
        ASCENDING,
        DESCENDING
    }

    /**
     * Represents the enabled filter for the NPC list.
     */
    private enum EnabledFilter
    {
        /**
         * Each filter's colour highlights its line in the filter icon's lore while it is selected.
         */
        ALL(ChatColor.GOLD),
        ENABLED(ChatColor.GREEN),
        DISABLED(ChatColor.RED);

        /**
         * Colour of this filter's line while it is the active choice.
         */
        @NotNull
        private final ChatColor color;

        /**
         * Constructs a new enabled filter.
         *
         * @param color The color for the filter.
         */
        EnabledFilter(@NotNull ChatColor color)
        {
            this.color = color;
        }
    }

    /**
     * Represents the settings for the NPC list GUI.
     */
    private static class ListSettings
    {
        /**
         * These fields are mutable because the hotbar click handlers change them directly on the
         * object stored in the map.
         */
        @NotNull
        private SortBy sortBy;

        @NotNull
        private SortOrder sortOrder;

        @NotNull
        private EnabledFilter enabledFilter;

        /**
         * Null means no name filtering; the sign handler stores null instead of an empty string,
         * so an empty filter never occurs.
         */
        @Nullable
        private String nameFilter;

        /**
         * Constructs new list settings.
         *
         * @param sortBy The sorting option.
         * @param sortOrder The sorting order.
         * @param enabledFilter The enabled filter.
         * @param nameFilter The name filter.
         */
        public ListSettings(@NotNull SortBy sortBy, @NotNull SortOrder sortOrder, @NotNull EnabledFilter enabledFilter, @Nullable String nameFilter)
        {
            this.sortBy = sortBy;
            this.sortOrder = sortOrder;
            this.enabledFilter = enabledFilter;
            this.nameFilter = nameFilter;
        }
    }
}
