/*
 * Builds the chest menu in which a player edits an NPC goal that follows a target entity, and
 * writes the result back to the NPC. A FollowEntityData instance holds the follow distance, speed,
 * stop distance and target UUID. Every click handler, the chat conversation and the dialog change
 * that one object, so edits last until the save item calls createGoal. Numeric items change values
 * in place and rewrite only their own lore. The target item instead reopens the whole menu, so
 * that the save item switches between a blocked barrier and a working lime dye. Target input,
 * typed as a UUID or a player name, goes through validateTargetEntity before parseTargetEntity
 * turns it into a UUID.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.goals.FollowEntityGoal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.Versions;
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
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configurator for follow entity goal with dialog input support.
 * Provides GUI-based configuration with item clicking for numeric values and dialog input for entity selection.
 */
public final class FollowEntityConfiguration extends GoalConfigurator<FollowEntityGoal, FollowEntityConfiguration.FollowEntityData>
{

    /**
     * The constructor reference FollowEntityData::new lets the base class build the editing state
     * from an existing goal or from null. The lead material and the two localization keys describe
     * this goal type in menus.
     */
    FollowEntityConfiguration()
    {
        super(Material.LEAD, "menu.goal.name.follow-entity", "menu.goal.description.follow-entity", 15, FollowEntityData::new);
    }

    /**
     * Every handler built here captures the same data object, npc and isList. Calling this method
     * again with that object therefore shows the edits made so far. The follow values reach the
     * goal only when the save item calls createGoal.
     */
    @Override
    public @NotNull Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable FollowEntityData data, @NotNull Player player,
                                                        boolean isList)
    {
        // Three rows of nine slots. The title joins the NPC's legacy-formatted name with the
        // localized menu title; the title's own color codes are stripped, so only the dark gray
        // separator colors that part.
        InventoryBuilder inv = new InventoryBuilder(npc, 27,
                npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(
                        LocalizationManager.get(player, "menu.goal.configure.follow-entity")));

        inv.setItem(PRIORITY_SLOT, createPriorityItem(data, player));
        // The reopen callback rebuilds this menu from the same data, so coming back from the
        // condition editor keeps unsaved changes.
        inv.setItem(CONDITION_SLOT, createConditionItem(data, player, p -> p.openInventory(getConfigurationInventory(npc, data, player, isList))));

        // The lore lines must stay in the same order as updateFollowDistanceLore builds them,
        // because every click replaces the whole lore with that method's output.
        inv.setItem(10, new ItemBuilder(Material.COMPASS).setName(LocalizationManager.get(player, "menu.goal.setting.follow-distance"))
                                                         .addLore(
                                                                 LocalizationManager.get(player, "menu.goal.current.value",
                                                                         String.format("%.1f", data.followDistance), "blocks"))
                                                         .addLore(" ")
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "0.5",
                                                                 "blocks"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "0.5",
                                                                 "blocks"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1",
                                                                 "blocks"))
                                                         .addLore(
                                                                 LocalizationManager.get(player, "menu.goal.click.middle-reset",
                                                                         String.valueOf(10.0)))
                                                         .setClickHandler(event -> {
                                                             // Cancelling keeps the player from taking or moving
                                                             // the menu item.
                                                             event.setCancelled(true);

                                                             // A middle click resets instead of stepping, and the
                                                             // early return keeps it away from
                                                             // handleNumericClick.
                                                             if(event.getClick() == ClickType.MIDDLE)
                                                             {
                                                                 // Resetting to 10.0 matches the default in
                                                                 // FollowEntityData and the value shown in the lore.
                                                                 // These three places must stay in sync. It stays
                                                                 // above the stop distance, as the clicks keep it.
                                                                 final double followDistance = Math.max(10.0, Math.round((data.stopDistance + 0.1) * 10.0) / 10.0);
                                                                 GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f,
                                                                         1.0f);
                                                                 // Example: with a stop distance of 12.0 the reset
                                                                 // gives max(10.0, 12.1) = 12.1 instead of 10.0. Only
                                                                 // this item's lore is patched; the menu is not
                                                                 // reopened.
                                                                 updateFollowDistanceLore(event.getCurrentItem(), followDistance, player);
                                                                 data.followDistance = followDistance;
                                                                 return;
                                                             }

                                                             // The bounds are suppliers, so they are read at
                                                             // click time: the lower limit is the current stop
                                                             // distance plus 0.1, and the upper limit is 50.0.
                                                             // The step amounts 0.5 and 0.1 are the plain and
                                                             // shift steps the lore advertises. The callback
                                                             // receives the candidate value and a pitch for the
                                                             // click sound.
                                                             GUIUtils.handleNumericClick(event, data.followDistance,
                                                                     () -> data.stopDistance + 0.1, () -> 50.0, 0.5, 0.1, 0.5,
                                                                     0.1, (value, pitch) -> {
                                                                         // Rounding to one decimal removes drift from
                                                                         // repeated 0.1 steps. For example, a sum such as
                                                                         // 10.199999999999999 becomes 101.99999999999999 when
                                                                         // multiplied, rounds to 102, and divided gives 10.2.
                                                                         final double roundValue = Math.round(value * 10.0) / 10.0;
                                                                         // When the rounded value equals the stored one,
                                                                         // nothing is written, and the hat sound signals that
                                                                         // the click changed nothing.
                                                                         if(roundValue != data.followDistance)
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
                                                                             updateFollowDistanceLore(event.getCurrentItem(), roundValue,
                                                                                     player);
                                                                             // Stored after the lore is patched. The stop
                                                                             // distance item's upper bound reads this field on
                                                                             // its next click, so the two settings constrain each
                                                                             // other.
                                                                             data.followDistance = roundValue;
                                                                         }
                                                                         else
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
                                                                         }
                                                                     });
                                                         })
                                                         .build());

        // Speed uses two decimals throughout: it is shown with %.2f, stepped by 0.05 or 0.01 and
        // rounded to hundredths. Its bounds of 0.01 and 1.0 are fixed rather than tied to another
        // setting.
        inv.setItem(12, new ItemBuilder(Material.FEATHER).setName(LocalizationManager.get(player, "menu.goal.setting.speed"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.current.no-unit",
                                                                 String.format("%.2f", data.speed)))
                                                         .addLore(" ")
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus-no-unit",
                                                                 "0.05"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus-no-unit",
                                                                 "0.05"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both-no-unit",
                                                                 "0.01"))
                                                         .addLore(
                                                                 LocalizationManager.get(player, "menu.goal.click.middle-reset",
                                                                         String.valueOf(0.25)))
                                                         .setClickHandler(event -> {
                                                             event.setCancelled(true);

                                                             if(event.getClick() == ClickType.MIDDLE)
                                                             {
                                                                 // 0.25 matches the speed default in FollowEntityData
                                                                 // and the reset lore line. No clamp is applied,
                                                                 // because no other setting bounds the speed.
                                                                 final double speed = 0.25;
                                                                 GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f,
                                                                         1.0f);
                                                                 updateSpeedLore(event.getCurrentItem(), speed, player);
                                                                 data.speed = speed;
                                                                 return;
                                                             }

                                                             // The fixed bounds are passed as plain numbers here,
                                                             // unlike the supplier-based distance items.
                                                             GUIUtils.handleNumericClick(event, data.speed, 0.01, 1.0, 0.05,
                                                                     0.01, 0.05, 0.01, (value, pitch) -> {
                                                                         // Example: a step that lands just beside 0.30 gives
                                                                         // about 30 after multiplying by 100, rounds to 30,
                                                                         // and divided by 100 gives 0.3.
                                                                         final double roundValue = Math.round(value * 100.0) / 100.0;
                                                                         if(roundValue != data.speed)
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
                                                                             updateSpeedLore(event.getCurrentItem(), roundValue, player);
                                                                             data.speed = roundValue;
                                                                         }
                                                                         else
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
                                                                         }
                                                                     });
                                                         })
                                                         .build());

        // Stop distance item. Its lore layout must match updateStopDistanceLore, which replaces
        // the whole lore on every click.
        inv.setItem(14, new ItemBuilder(Material.BARRIER).setName(
                        LocalizationManager.get(player, "menu.goal.setting.stop-distance"))
                                                         .addLore(
                                                                 LocalizationManager.get(player, "menu.goal.current.value",
                                                                         String.format("%.1f", data.stopDistance),
                                                                         "blocks"))
                                                         .addLore(" ")
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.left-plus", "0.5",
                                                                 "blocks"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.right-minus", "0.5",
                                                                 "blocks"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1",
                                                                 "blocks"))
                                                         .addLore(LocalizationManager.get(player, "menu.goal.click.middle-reset",
                                                                 String.valueOf(1.5)))
                                                         .setClickHandler(event -> {
                                                             event.setCancelled(true);

                                                             if(event.getClick() == ClickType.MIDDLE)
                                                             {
                                                                 // The reset value 1.5 must match the stop-distance
                                                                 // default in FollowEntityData and the reset lore
                                                                 // line. It stays below the follow distance, as the
                                                                 // clicks keep it.
                                                                 final double stopDistance = Math.min(1.5, Math.round((data.followDistance - 0.1) * 10.0) / 10.0);
                                                                 GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f,
                                                                         1.0f);
                                                                 // Example: with a follow distance of 1.2 the reset
                                                                 // yields min(1.5, 1.1) = 1.1.
                                                                 updateStopDistanceLore(event.getCurrentItem(), stopDistance, player);
                                                                 data.stopDistance = stopDistance;
                                                                 return;
                                                             }

                                                             // The lower bound is fixed at 0.1. The upper bound
                                                             // is read at click time as the follow distance minus
                                                             // 0.1. This mirrors the follow distance item, whose
                                                             // lower limit is the stop distance plus 0.1.
                                                             GUIUtils.handleNumericClick(event, data.stopDistance, () -> 0.1,
                                                                     () -> data.followDistance - 0.1, 0.5, 0.1, 0.5, 0.1,
                                                                     (value, pitch) ->
                                                                     {
                                                                         // Same tenth-rounding as the follow distance, so
                                                                         // both values compare and display with one decimal.
                                                                         final double roundValue = Math.round(value * 10.0) / 10.0;
                                                                         if(roundValue != data.stopDistance)
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_COMPARATOR_CLICK, 1.0f, pitch);
                                                                             updateStopDistanceLore(event.getCurrentItem(), roundValue,
                                                                                     player);
                                                                             // The follow distance item's lower bound reads this
                                                                             // field on its next click.
                                                                             data.stopDistance = roundValue;
                                                                         }
                                                                         else
                                                                         {
                                                                             GUIUtils.playSoundForPlayer(event,
                                                                                     Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
                                                                         }
                                                                     });
                                                         })
                                                         .build());

        // The value line shows the name resolved by getEntityName in green, or the localized none
        // value. updateTargetEntityLore must keep the same layout.
        inv.setItem(16, new ItemBuilder(Material.PLAYER_HEAD).setName(
                        LocalizationManager.get(player, "menu.goal.setting.target-entity"))
                                                             .addLore(ChatColor.GRAY + LocalizationManager.get(player,
                                                                     "menu.goal.current.toggle",
                                                                     data.targetEntityId != null ? ChatColor.GREEN +
                                                                             getEntityName(data.targetEntityId) : LocalizationManager
                                                                             .get(player, "menu.goal.value.none")))
                                                             .addLore(" ")
                                                             .addLore(LocalizationManager.get(player, "menu.goal.action.click-set"))
                                                             .addLore(LocalizationManager.get(player, "menu.goal.action.middle-clear"))
                                                             .setClickHandler(event -> {
                                                                 event.setCancelled(true);

                                                                 // A middle click clears the target. The save item
                                                                 // depends on whether a target exists, so the whole
                                                                 // menu is reopened instead of only patching the
                                                                 // lore. This turns the save item back into the
                                                                 // blocked barrier.
                                                                 if(event.getClick() == ClickType.MIDDLE)
                                                                 {
                                                                     final UUID targetEntityId = null;
                                                                     GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1.0f,
                                                                             0.8f);
                                                                     updateTargetEntityLore(event.getCurrentItem(), targetEntityId, player);
                                                                     data.targetEntityId = targetEntityId;
                                                                     event.getWhoClicked().openInventory(
                                                                             getConfigurationInventory(npc, data, player, isList));
                                                                     return;
                                                                 }

                                                                 // Closing the menu lets the player type in chat or
                                                                 // see the dialog. The menu comes back through the
                                                                 // dialog callbacks or through the conversation's
                                                                 // abandoned listener.
                                                                 event.getWhoClicked().closeInventory();

                                                                 // Servers at 1.21.6 or newer get the dialog input,
                                                                 // with the current target's name offered as the
                                                                 // placeholder. Older servers fall back to a chat
                                                                 // conversation.
                                                                 if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
                                                                     openTargetEntityDialog(player, npc, data, isList, null,
                                                                             data.targetEntityId != null ? getEntityName(
                                                                                     data.targetEntityId) : null);
                                                                 else
                                                                 {
                                                                     // The conversation does not block other chat because
                                                                     // modality is off. It does not echo the typed text,
                                                                     // ends when the player types cancel, and times out
                                                                     // after the configured input time.
                                                                     ConversationManager manager = new ConversationManager(
                                                                             NpcPlugin.plugin)
                                                                             .withModality(false).withLocalEcho(false)
                                                                             .withEscapeSequence("cancel")
                                                                             .withTimeout(NpcApi.config.inputTime())
                                                                             .addConversationAbandonedListener(e ->
                                                                             {
                                                                                 // The conversation is built for a Player below, so
                                                                                 // the context's subject can be cast back.
                                                                                 Player abandonedPlayer = (Player) e.getContext()
                                                                                         .getForWhom();

                                                                                 // Bukkit calls this listener for every end of the
                                                                                 // conversation, including the END_OF_CONVERSATION
                                                                                 // returned after a valid input, where gracefulExit
                                                                                 // is true. Only the other endings play the refusal
                                                                                 // sound.
                                                                                 if(!e.gracefulExit())
                                                                                 {
                                                                                     abandonedPlayer.playSound(
                                                                                             abandonedPlayer.getLocation(),
                                                                                             Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                                                                                     // A timeout ends through an inactivity canceller and
                                                                                     // gets only the sound. The escape sequence and other
                                                                                     // cancellers also send the cancelled message.
                                                                                     if(!(e.getCanceller() instanceof InactivityConversationCanceller))
                                                                                         LocalizedMessage.sendMessage(abandonedPlayer,
                                                                                                 "menu.goal.message.input-cancelled",
                                                                                                 true);
                                                                                 }

                                                                                 // Reopening here on every ending, success included,
                                                                                 // is what brings the player back to a rebuilt menu
                                                                                 // showing the new target and an enabled save item.
                                                                                 abandonedPlayer.openInventory(
                                                                                         getConfigurationInventory(npc, data,
                                                                                                 abandonedPlayer, isList));
                                                                             })

                                                                             .withFirstPrompt(
                                                                                     new StringPrompt()
                                                                                     {
                                                                                         @Override
                                                                                         public @NotNull String getPromptText(
                                                                                                 @NotNull ConversationContext context)
                                                                                         {
                                                                                             // The prefix and the localized target prompt, then
                                                                                             // on a new line the hint about typing cancel.
                                                                                             return Prefix.PREFIX + LocalizationManager
                                                                                                     .get(player,
                                                                                                             "menu.goal.prompt.target-entity")
                                                                                                     + "\n" + LocalizationManager.get(
                                                                                                             ((Player) context.getForWhom()),
                                                                                                     "misc.type.cancel");
                                                                                         }

                                                                                         @Override
                                                                                         public @Nullable Prompt acceptInput(
                                                                                                 @NotNull ConversationContext context,
                                                                                                 @Nullable String input)
                                                                                         {
                                                                                             // Treated as a cancel: a message is sent and the
                                                                                             // conversation ends, after which the listener
                                                                                             // reopens the menu.
                                                                                             if(input == null)
                                                                                             {
                                                                                                 LocalizedMessage.sendMessage(
                                                                                                         (Player) context.getForWhom(),
                                                                                                         "menu.goal.message.input-cancelled",
                                                                                                         true);
                                                                                                 return END_OF_CONVERSATION;
                                                                                             }

                                                                                             // Validation runs first, so that parseTargetEntity
                                                                                             // only sees input that resolves to a loaded entity's
                                                                                             // UUID, an online player's exact name or an offline
                                                                                             // player who has played before.
                                                                                             String validation = validateTargetEntity(
                                                                                                     (Player) context.getForWhom(),
                                                                                                     input);

                                                                                             if(validation != null)
                                                                                             {
                                                                                                 LocalizedMessage.sendMessage(
                                                                                                         (Player) context.getForWhom(),
                                                                                                         "menu.goal.message.validation-error",
                                                                                                         true, validation);

                                                                                                 // Returning this prompt asks again with the same
                                                                                                 // text. The player can retry until the input is
                                                                                                 // valid, they type cancel, or the timeout fires.
                                                                                                 return this;
                                                                                             }

                                                                                             // Written straight into the shared data. It reaches
                                                                                             // the NPC only after the save item is clicked in the
                                                                                             // reopened menu.
                                                                                             data.targetEntityId = parseTargetEntity(input);
                                                                                             LocalizedMessage.sendMessage(
                                                                                                     (Player) context.getForWhom(),
                                                                                                     "menu.goal.message.target-set",
                                                                                                     true);
                                                                                             // A normal end, so the abandoned listener sees a
                                                                                             // graceful exit, plays no sound and reopens the
                                                                                             // menu.
                                                                                             return END_OF_CONVERSATION;
                                                                                         }
                                                                                     });
                                                                         // Starts the chat conversation for the clicking
                                                                         // player, whose menu was closed above.
                                                                         manager.buildConversation(player).begin();
                                                                 }
                                                             })
                                                             .build());

        // The save item is chosen when the menu is built, so it reflects the target as of this
        // build. That is why every target change reopens the menu.
        if(data.targetEntityId == null)
        {
            inv.setItem(-1,
                    new ItemBuilder(Material.BARRIER).setName(ChatColor.RED + LocalizationManager.get(player, "menu.goal.save.title"))
                                                     .setLore(ChatColor.RED + LocalizationManager.get(player,
                                                             "menu.goal.message.target-not-set"))
                                                     .setClickHandler(event -> {
                                                         // Without a target nothing is saved, and the bass
                                                         // note is the only response.
                                                         event.setCancelled(true);
                                                         GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                                                     })
                                                     .build());
        }
        else
        {
            inv.setItem(-1, new ItemBuilder(Material.LIME_DYE).setName(
                            LocalizationManager.get(player, "menu.goal.save.title"))
                                                              .setLore(LocalizationManager.get(player, "menu.goal.save.description"))
                                                              .setClickHandler(event -> {
                                                                  event.setCancelled(true);
                                                                  // createGoal updates the existing goal or creates
                                                                  // one and adds it to the NPC. markChange is called
                                                                  // only after the goal is written, and the player
                                                                  // then lands on page 1 of the goal list.
                                                                  data.createGoal(npc);
                                                                  npc.markChange();
                                                                  GUIUtils.playSoundForPlayer(event,
                                                                          Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                                                                  event.getWhoClicked().openInventory(
                                                                          GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(),
                                                                                  isList, 1));
                                                              })
                                                              .build());
        }

        // Back returns the player to the add-goal menu while the data holds no goal, and to the
        // goal list when an existing goal is being edited. Unsaved edits to the data are not
        // applied on either path.
        inv.setArrowLeft(LocalizationManager.get(player, "misc.back"), event -> {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);

            if(data.goal == null)
                event.getWhoClicked().openInventory(
                        GoalGUI.getAddGoalInventory(npc, (Player) event.getWhoClicked(), isList));
            else
                event.getWhoClicked().openInventory(
                        GoalGUI.getGoalInventory(npc, (Player) event.getWhoClicked(), isList, 1));
        });

        return inv.fillOut().build();
    }

    /**
     * Rewrites the clicked item's whole lore so the value line shows followDistance without
     * reopening the menu. The other lines are rebuilt exactly as in getConfigurationInventory. A
     * null item or meta leaves the item as it was, while the caller still stores the value.
     */
    private void updateFollowDistanceLore(@Nullable ItemStack item, double followDistance, @NotNull Player player)
    {
        if(item == null)
            return;

        // getItemMeta hands out a copy, so the edited meta has to be written back with setItemMeta
        // below.
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(
                LocalizationManager.get(player, "menu.goal.current.value", String.format("%.1f", followDistance), "blocks"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "0.5", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "0.5", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(10.0)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Same pattern for speed, formatted with two decimals, so for example 0.3 shows as 0.30.
     */
    private void updateSpeedLore(@Nullable ItemStack item, double speed, @NotNull Player player)
    {
        if(item == null)
            return;

        ItemMeta meta = item.getItemMeta();
        if(meta == null)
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
     * Same pattern for the stop distance: one decimal, with 1.5 as the reset value in the last
     * line.
     */
    private void updateStopDistanceLore(@Nullable ItemStack item, double stopDistance, @NotNull Player player)
    {
        if(item == null)
            return;

        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(
                LocalizationManager.get(player, "menu.goal.current.value", String.format("%.1f", stopDistance), "blocks"));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.click.left-plus", "0.5", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.right-minus", "0.5", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.shift-both", "0.1", "blocks"));
        lore.add(LocalizationManager.get(player, "menu.goal.click.middle-reset", String.valueOf(1.5)));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Mirrors the target item's lore. With a null UUID the value line shows the localized none
     * text instead of a name.
     */
    private void updateTargetEntityLore(@Nullable ItemStack item, @Nullable UUID targetEntityId, @NotNull Player player)
    {
        if(item == null)
            return;

        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle",
                targetEntityId != null ? ChatColor.GREEN + getEntityName(
                        targetEntityId) : LocalizationManager.get(player, "menu.goal.value.none")));
        lore.add(" ");
        lore.add(LocalizationManager.get(player, "menu.goal.action.click-set"));
        lore.add(LocalizationManager.get(player, "menu.goal.action.middle-clear"));

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Gets the name of an entity by UUID.
     *
     * @param uuid The entity UUID
     * @return The entity name or UUID string if not found
     */
    private @NotNull String getEntityName(@NotNull UUID uuid)
    {
        // A loaded entity is looked up first and named by its getName.
        Entity entity = Bukkit.getEntity(uuid);
        if(entity != null)
            return entity.getName();

        // Try to find offline player
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        // getOfflinePlayer by UUID yields an object even for unknown ids, and its name can be
        // null, so only a known name is used.
        if(player != null && player.getName() != null)
            return player.getName();

        // Fallback for an entity that is neither loaded nor a named player, such as a mob in an
        // unloaded area: the UUID's text form.
        return uuid.toString();
    }

    /**
     * Validates target entity input.
     *
     * @param input The input string
     * @return Error message if invalid, null if valid
     */
    private @Nullable String validateTargetEntity(@NotNull Player p, @NotNull String input)
    {
        // Checks run in order. Blank input fails first. Then text that parses as a UUID must
        // belong to a currently loaded entity. Any other text must be the exact name of an online
        // player, or the name of an offline player who has joined before. Each failure returns a
        // localized message, and success returns null.
        if(input.trim().isEmpty())
            return LocalizationManager.get(p, "menu.goal.message.input-empty");

        try
        {
            // Text that UUID.fromString accepts is checked only as an entity id, never as a player
            // name. A UUID of an entity that is not loaded is rejected.
            UUID uuid = UUID.fromString(input.trim());
            Entity entity = Bukkit.getEntity(uuid);

            if(entity != null)
                return null;
            return LocalizationManager.get(p, "menu.goal.message.entity-not-found", uuid.toString());

        }
        catch(IllegalArgumentException e)
        {
            // Maybe it's a player name
            Player player = Bukkit.getPlayerExact(input.trim());
            if(player != null)
                return null;
            // No online player has that exact name. getLastPlayed returns 0 for a name that has
            // never joined, and such a name is rejected.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input.trim());
            if(offlinePlayer.getLastPlayed() != 0)
                return null;
            // The error message carries the trimmed input.
            return LocalizationManager.get(p, "menu.goal.message.player-not-found", input.trim());

        }
    }

    /**
     * Parses target entity from input.
     *
     * @param input The input string
     * @return The entity UUID
     */
    private @NotNull UUID parseTargetEntity(@NotNull String input)
    {
        // Follows validateTargetEntity's order, so the stored UUID comes from the same branch that
        // passed validation: UUID text first, then an online exact name, then the offline player
        // record.
        try
        {
            return UUID.fromString(input.trim());
        }
        catch(IllegalArgumentException e)
        {
            // It's a player name, get UUID
            Player player = Bukkit.getPlayerExact(input.trim());
            if(player != null)
                return player.getUniqueId();

            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input.trim());
            if(offlinePlayer != null)
                return offlinePlayer.getUniqueId();

            // Should not reach here if validation passed
            throw new IllegalArgumentException("Invalid target entity");
        }
    }

    /**
     * Shows a text-input dialog. The error and placeholder are null on the first call. A failed
     * validation calls this method again with the red error text and the rejected input as
     * placeholder, so each retry is a fresh dialog. Each path that finishes reopens the
     * configuration menu for the viewer.
     */
    private void openTargetEntityDialog(@NotNull Player player, @NotNull NPC npc, @NotNull FollowEntityData data, boolean isList,
                                        @Nullable String error, @Nullable String placeholder)
    {
        DialogMenu.defaultErrorDialog(player, placeholder, error,
                viewer -> viewer.openInventory(getConfigurationInventory(npc, data, viewer, isList)),
                (viewer, input) -> {
                    // A null input leaves the target unchanged and returns to the menu.
                    if(input == null)
                    {
                        viewer.openInventory(getConfigurationInventory(npc, data, viewer, isList));
                        return;
                    }

                    String validation = validateTargetEntity(viewer, input);
                    if(validation != null)
                    {
                        // The rejected input is offered back so the player can correct it instead
                        // of retyping everything.
                        openTargetEntityDialog(viewer, npc, data, isList, ChatColor.RED + validation, input);
                        return;
                    }

                    // Stored before reopening, so the rebuilt menu shows the name and the enabled
                    // save item.
                    data.targetEntityId = parseTargetEntity(input);
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
                    viewer.openInventory(getConfigurationInventory(npc, data, viewer, isList));
                }, LocalizationManager.get(player, "menu.goal.prompt.target-entity"),
                LocalizationManager.get(player, "misc.ok"), LocalizationManager.get(player, "misc.back"),
                LocalizationManager.get(player, "menu.goal.setting.target-entity"));
    }

    /**
     * Builds a bullet list from the saved goal rather than from the editing data, with one setting
     * per line joined by newlines. It uses the menu's formats: distances with one decimal and
     * speed with two. For example, a follow distance of 10 shows as 10.0 blocks.
     */
    @Override
    public @NotNull String getConfigurationDisplay(@NotNull FollowEntityGoal goal, @NotNull Player player)
    {
        StringBuilder display = new StringBuilder();

        display.append(ChatColor.GRAY).append("• ")
               .append(LocalizationManager.get(player, "menu.goal.setting.priority"))
               .append(": ").append(ChatColor.WHITE)
               .append(getPriorityLocalization(goal.getPriority(), player));

        display.append("\n").append(ChatColor.GRAY).append("• ")
               .append(LocalizationManager.get(player, "menu.goal.setting.follow-distance"))
               .append(": ").append(ChatColor.WHITE)
               .append(String.format("%.1f", goal.getFollowDistance()))
               .append(ChatColor.GRAY).append(" blocks");

        // Speed carries no unit, unlike the two distance lines.
        display.append("\n").append(ChatColor.GRAY).append("• ")
               .append(LocalizationManager.get(player, "menu.goal.setting.speed"))
               .append(": ").append(ChatColor.WHITE)
               .append(String.format("%.2f", goal.getSpeed()));

        display.append("\n").append(ChatColor.GRAY).append("• ")
               .append(LocalizationManager.get(player, "menu.goal.setting.stop-distance"))
               .append(": ").append(ChatColor.WHITE)
               .append(String.format("%.1f", goal.getStopDistance()))
               .append(ChatColor.GRAY).append(" blocks");

        // The target line is always present; a missing target shows the localized none value in
        // red.
        if(goal.getTargetEntityId() != null)
        {
            display.append("\n").append(ChatColor.GRAY).append("• ")
                   .append(LocalizationManager.get(player, "menu.goal.setting.target-entity"))
                   .append(": ").append(ChatColor.GREEN)
                   .append(getEntityName(goal.getTargetEntityId()));
        }
        else
        {
            display.append("\n").append(ChatColor.GRAY).append("• ")
                   .append(LocalizationManager.get(player, "menu.goal.setting.target-entity"))
                   .append(": ").append(ChatColor.RED)
                   .append(LocalizationManager.get(player, "menu.goal.value.none"));
        }

        return display.toString();
    }

    /**
     * Returns the goal type this configurator handles, matching the first generic parameter.
     */
    @Override
    protected @NotNull Class<FollowEntityGoal> getGoalClass()
    {
        return FollowEntityGoal.class;
    }

    /**
     * Editable copy of a follow goal's settings. The fields stay here until createGoal writes them
     * to a goal. The enclosing menu code reads and writes these private fields directly from its
     * handlers.
     */
    public static class FollowEntityData extends ConfigurationData<FollowEntityGoal>
    {
        private double followDistance;
        private double speed;
        private double stopDistance;
        private UUID targetEntityId;

        protected FollowEntityData(@Nullable FollowEntityGoal goal)
        {
            super(goal);
            // Defaults for a new goal are 10.0, 0.25, 1.5 and no target. They match the
            // middle-click reset values and the reset lore lines in the menu, so changing one
            // means changing all of them.
            this.followDistance = goal != null ? goal.getFollowDistance() : 10.0;
            this.speed = goal != null ? goal.getSpeed() : 0.25;
            this.stopDistance = goal != null ? goal.getStopDistance() : 1.5;
            this.targetEntityId = goal != null ? goal.getTargetEntityId() : null;
        }

        /**
         * An existing goal is updated in place through its setters. Otherwise a new goal is built
         * and added to the NPC, and the goal field is set, so a later save updates that goal
         * instead of adding another. The result then goes through the base class's createGoal.
         */
        @Override
        protected @NotNull FollowEntityGoal createGoal(@NotNull NPC npc)
        {
            if(goal != null)
            {
                goal.setFollowDistance(this.followDistance);
                goal.setSpeed(this.speed);
                goal.setStopDistance(this.stopDistance);
                goal.setTargetEntityId(this.targetEntityId);
            }
            else
            {
                // The constructor takes the target, follow distance, stop distance and speed in
                // that order, which differs from the field order above.
                goal = new FollowEntityGoal(this.targetEntityId, this.followDistance, this.stopDistance, this.speed);
                npc.addGoal(goal);
            }

            return super.createGoal(goal);
        }
    }
}
