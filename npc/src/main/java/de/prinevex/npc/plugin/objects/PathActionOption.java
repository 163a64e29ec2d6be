/*
 * Provides the path click action for NPCs, where a configured action either walks the NPC along a
 * stored path or replays a recorded movement file. getClickAction opens a 27-slot inventory built
 * by getPathInventory, and its buttons edit a PathAction in place, store it back into
 * data.actionInstance().param and call data.npc().markChange(). The path name is entered through a
 * dialog on newer servers or a chat conversation on older ones. A stored path gets an
 * asynchronously searched lead-in from the NPC's current location put in front of it, while a name
 * matching a .rec file becomes a MovementAction. getAction turns the saved configuration into the
 * NpcClickAction that runs when the NPC is clicked.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.MovementCommand;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor is private, so instances come only from getOption through the constructor
 * reference passed in getPathAction. The type parameter PathAction is what gets stored as the
 * click action's parameter, and MovementAction fits there too because it extends PathAction.
 */
public final class PathActionOption extends AbstractPluginActionOption<PathActionOption.PathAction>
{
    private static final long serialVersionUID = 1L;

    @NotNull
    static NpcClickActionImpl.PluginActionOptions<PathAction> getPathAction()
    {
        // Hands getOption this class together with the private constructor as its factory, so the
        // option object is obtained here and not created with new elsewhere.
        return getOption(PathActionOption.class, PathActionOption::new);
    }

    /**
     * Builds the editor menu for one action: slot 11 chooses the path by name, 12 sets speed, 13
     * toggles forAll, 14 toggles changeRealLocation, 15 toggles reversed, plus a back arrow. Every
     * handler closes over the given action object, so the toggles mutate that same instance and
     * store it again. After the name changes, the menu is rebuilt with the resulting action so
     * that later clicks edit the object that is actually stored.
     */
    @NotNull
    private static Inventory getPathInventory(@NotNull Player player, @NotNull PathAction action,
                                              @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // The title joins the NPC name, the click-action menu title and the path title with dark
        // gray separators; color codes are stripped from the two localized parts, so only the NPC
        // name and the separators keep their colors.
        var inventory = new InventoryBuilder(data.npc(), 27,
                data.npc().getName(player).toLegacy(false) + ChatColor.DARK_GRAY + " >> " +
                        ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")) + ChatColor.DARK_GRAY + " >> " +
                        ChatColor.stripColor(LocalizationManager.get(player, "actions.path.title")));

        // Read once for the lore; a fresh PathAction whose path is still null yields null here and
        // shows the misc.not-set text instead.
        var name = getName(action);
        inventory.setItem(11, new ItemBuilder(Material.MAP)
                .setName(LocalizationManager.get(player, "actions.path.name.title"))
                .addLore(LocalizationManager.get(player, "actions.path.value.name",
                        name == null ? LocalizationManager.get(player, "misc.not-set") : name))
                .addLore(LocalizationManager.get(player, "actions.path.name.description"))
                .setClickHandler(event ->
                {
                    // Cancelling keeps the map from being picked up out of the menu; the inventory
                    // is closed because the new name is typed in a dialog or in chat, not in this
                    // menu.
                    event.setCancelled(true);
                    event.getWhoClicked().closeInventory();

                    var p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1, 1.2f);

                    // The name is read again at click time and becomes the dialog's prefilled text
                    // or the clickable chat suggestion.
                    var currentName = getName(action);

                    // Servers at or above Versions.V1_21_6 use the dialog and return early; older
                    // servers fall through to the chat conversation further down.
                    if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
                    {
                        DialogMenu.defaultDialog(p, currentName, clicker ->
                                {
                                    // Back callback of the dialog: reopens the menu with the
                                    // action unchanged.
                                    clicker.openInventory(getPathInventory(clicker, action, data));
                                },
                                (clicker, input) ->
                                {
                                    // Blank or whitespace-only input leaves the action untouched
                                    // and reopens the menu, so the player can simply click the map
                                    // again.
                                    if(input == null || input.trim().isEmpty())
                                    {
                                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(clicker, "actions.path.name.input.empty", true);
                                        clicker.openInventory(getPathInventory(clicker, action, data));
                                        return;
                                    }

                                    // Stored paths take priority; a recording file with the same
                                    // name is considered only when no stored path matches the
                                    // input.
                                    var newPathOptional = PathManager.getInstance(clicker).getPath(input);
                                    if(newPathOptional.isEmpty())
                                    {
                                        // A file named after the input plus .rec in the movements
                                        // folder marks a recorded movement; for example, input
                                        // patrol resolves to patrol.rec.
                                        var movementFile = new File(MovementCommand.movementsFolder, input + ".rec");
                                        if(movementFile.exists())
                                        {
                                            // The new MovementAction replaces the stored action as
                                            // a whole, copying forAll, speed and
                                            // changeRealLocation from the old one; reversed is not
                                            // set on it and keeps its default.
                                            var pathAction = new MovementAction(input).setForAll(action.forAll).setSpeed(action.speed)
                                                    .setChangeRealLocation(action.changeRealLocation);
                                            data.actionInstance().param = Var.unsafeCast(pathAction);
                                            data.npc().markChange();
                                            clicker.playSound(clicker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                                            LocalizedMessage.sendMessage(clicker, "actions.path.set", true, input);
                                            // Reopening is queued as a server task and uses the
                                            // new MovementAction, so the rebuilt menu's handlers
                                            // edit the object that is now stored.
                                            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                            {
                                                clicker.openInventory(getPathInventory(clicker, pathAction, data));
                                            });
                                            return;
                                        }

                                        // Neither a stored path nor a recording matched the name,
                                        // so the menu reopens with the old action.
                                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(clicker, "command.path.not-exists", true, input);
                                        clicker.openInventory(getPathInventory(clicker, action, data));
                                        return;
                                    }

                                    var newPath = newPathOptional.get();

                                    // The stored path's first location must lie in the NPC's
                                    // world, because the lead-in search runs from the NPC to that
                                    // point.
                                    if(!newPath.asLocations().getFirst().getWorld().equals(data.npc().getLocation().getWorld()))
                                    {
                                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(clicker, "actions.path.other-world", true);
                                        clicker.openInventory(getPathInventory(clicker, action, data));
                                        return;
                                    }

                                    // The player is told before the search starts because the
                                    // result only arrives when the future completes.
                                    LocalizedMessage.sendMessage(clicker, "actions.path.creating", true, input);

                                    // Searches a route from a copy of the NPC's location to a copy
                                    // of the stored path's first point; both Location objects are
                                    // cloned before they are passed in, and the remaining
                                    // arguments are fixed values.
                                    PathfindingUtils.findPathAsync(List.of(data.npc().getLocation().clone(), newPath.asLocations().getFirst().clone()),
                                            10000, true, null).thenAccept(path ->
                                    {
                                        // The final route is every point of the found lead-in
                                        // followed by every point of the stored path, so a 5-point
                                        // lead-in and a 20-point path give a list of 25 locations.
                                        var finalPath = new Path(Stream.concat(path.asLocations().stream(), newPath.asLocations().stream()).toList(), null);
                                        // The combined path is named after the typed input, which
                                        // is the name the menu shows afterwards.
                                        finalPath.setName(input);

                                        // A plain PathAction is reused and mutated in place. A
                                        // MovementAction is swapped for a fresh PathAction that
                                        // copies speed, forAll and changeRealLocation, because
                                        // getAction replays the recording for any MovementAction
                                        // and would never walk the path.
                                        var newPathAction = (!(action instanceof MovementAction) ?
                                                action :
                                                new PathAction().setSpeed(action.speed).setForAll(action.forAll)
                                                        .setChangeRealLocation(action.changeRealLocation))
                                                .setPath(finalPath.toSerializablePath());
                                        data.actionInstance().param = Var.unsafeCast(newPathAction);
                                        data.npc().markChange();

                                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                                        LocalizedMessage.sendMessage(clicker, "actions.path.set", true, input);
                                        // Opening the inventory is handed to the scheduler because
                                        // thenAccept may run off the main server thread, and
                                        // Bukkit inventory calls belong on that thread.
                                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                                clicker.openInventory(getPathInventory(clicker, newPathAction, data)));
                                    }).exceptionally(ex ->
                                    {
                                        // The stack trace is printed only when debug is enabled;
                                        // in every failure case the player gets the failure
                                        // message and the menu reopens with the unchanged action.
                                        if(de.prinevex.npc.api.NpcApi.config.debug())
                                        {
                                            ex.printStackTrace();
                                        }
                                        LocalizedMessage.sendMessage(clicker, "actions.path.failed", true, input);
                                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                                clicker.openInventory(getPathInventory(clicker, action, data)));
                                        return null;
                                    });
                                }, LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.path.name.input.prompt"),
                                LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.ok"),
                                LocalizationManager.get((Player) data.event().getWhoClicked(), "misc.back"),
                                LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.path.title"));
                        return;
                    }

                    // Chat fallback for older servers. With modality off, other chat still reaches
                    // the player; with local echo off, the typed text is not repeated back. Typing
                    // cancel ends the conversation, and inactivity ends it after the configured
                    // inputTime.
                    new ConversationManager(NpcPlugin.plugin)
                            .withModality(false)
                            .withLocalEcho(false)
                            .withEscapeSequence("cancel")
                            .withTimeout(de.prinevex.npc.api.NpcApi.config.inputTime())
                            .addConversationAbandonedListener(abandonedEvent ->
                            {
                                var clicker = (Player) abandonedEvent.getContext().getForWhom();

                                // gracefulExit is false only when a canceller ended the
                                // conversation, either the cancel word or inactivity. Returning
                                // END_OF_CONVERSATION counts as graceful, so a successful choice
                                // sends nothing here.
                                if(!abandonedEvent.gracefulExit())
                                {
                                    clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);

                                    // Inactivity produces the timeout message, which includes the
                                    // configured inputTime; any other canceller produces the
                                    // cancelled message.
                                    if(!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
                                        LocalizedMessage.sendMessage(clicker, "actions.path.input.cancelled", true);
                                    else
                                        LocalizedMessage.sendMessage(clicker, "actions.path.input.timeout", true, de.prinevex.npc.api.NpcApi.config.inputTime());
                                }

                                // This runs only when the conversation was cancelled or timed out.
                                // It reopens the menu with the action captured when the menu was
                                // built.
                                if(!abandonedEvent.gracefulExit())
                                    Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                    {
                                        clicker.openInventory(getPathInventory(clicker, action, data));
                                    });
                            })
                            .withFirstPrompt(new Prompt()
                            {
                                // Always returns true, so the conversation waits for the player's
                                // chat line. When a current name exists, it first sends a
                                // clickable helper line, except for a plain PathAction whose
                                // stored path converts to an empty list of locations.
                                @Override
                                public boolean blocksForInput(@NotNull ConversationContext context)
                                {
                                    if(currentName == null)
                                        return true;

                                    if(!(action instanceof MovementAction) && action != null && action.path != null && action.path.toPath().asLocations().isEmpty())
                                        return true;

                                    // SUGGEST_COMMAND makes a click put the current name into the
                                    // player's chat box for editing instead of sending it; the
                                    // hover text explains this in gray italics.
                                    WrappedServerPlayer.fromPlayer((Player) context.getForWhom()).sendRawMessage(
                                            WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) context.getForWhom(),
                                                            "actions.path.name.input.edit.text"))
                                                    .setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
                                                    .withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND,
                                                            currentName))
                                                    .withHoverEvent(WrappedComponent.HoverEvent.create(
                                                            WrappedComponent.create(
                                                                            LocalizationManager.get((Player) context.getForWhom(),
                                                                                    "actions.path.name.input.edit.hover"))
                                                                    .setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));

                                    return true;
                                }

                                @Override
                                public @NotNull String getPromptText(@NotNull ConversationContext context)
                                {
                                    // The prompt is the plugin prefix, the input request, a
                                    // newline and the cancel hint, all localized for the
                                    // conversing player.
                                    return Prefix.PREFIX +
                                            LocalizationManager.get((Player) context.getForWhom(), "actions.path.name.input.prompt") + "\n" +
                                            LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                                }

                                @Override
                                public Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                                {
                                    var conversingPlayer = (Player) context.getForWhom();
                                    // Returning this repeats the same prompt, so blank input keeps
                                    // the conversation open for another try instead of reopening
                                    // the menu.
                                    if(input == null || input.trim().isEmpty())
                                    {
                                        conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(conversingPlayer, "actions.path.name.input.empty", true);
                                        return this;
                                    }

                                    var newPathOptional = PathManager.getInstance(conversingPlayer).getPath(input);
                                    if(newPathOptional.isEmpty())
                                    {
                                        var movementFile = new File(MovementCommand.movementsFolder, input + ".rec");
                                        if(movementFile.exists())
                                        {
                                            var pathAction = new MovementAction(input).setForAll(action.forAll).setSpeed(action.speed)
                                                    .setChangeRealLocation(action.changeRealLocation);
                                            data.actionInstance().param = Var.unsafeCast(pathAction);
                                            data.npc().markChange();
                                            conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1,
                                                    1.2f);
                                            LocalizedMessage.sendMessage(conversingPlayer, "actions.path.set", true, input);
                                            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                            {
                                                conversingPlayer.openInventory(getPathInventory(conversingPlayer, pathAction, data));
                                            });
                                            // This ends gracefully, so the abandoned listener does
                                            // not reopen anything; the branch reopens the menu
                                            // itself through the scheduled task above.
                                            return END_OF_CONVERSATION;
                                        }

                                        conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(conversingPlayer, "command.path.not-exists", true, input);
                                        // An unknown name keeps the prompt active, so the player
                                        // can type another name or cancel.
                                        return this;
                                    }

                                    var newPath = newPathOptional.get();

                                    if(!newPath.asLocations().getFirst().getWorld().equals(data.npc().getLocation().getWorld()))
                                    {
                                        conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                                        LocalizedMessage.sendMessage(conversingPlayer, "actions.path.other-world", true);
                                        // A path in another world also keeps the prompt active
                                        // rather than returning to the menu.
                                        return this;
                                    }

                                    LocalizedMessage.sendMessage(conversingPlayer, "actions.path.creating", true, input);

                                    // Same lead-in search as in the dialog branch, starting from
                                    // cloned copies of the NPC's location and of the path's first
                                    // point.
                                    PathfindingUtils.findPathAsync(List.of(data.npc().getLocation().clone(), newPath.asLocations().getFirst().clone()),
                                            10000, true, null).thenAccept(path ->
                                    {
                                        var finalPath = new Path(Stream.concat(path.asLocations().stream(), newPath.asLocations().stream()).toList(), null);
                                        finalPath.setName(input);

                                        // Unlike the dialog branch, the path is not set in this
                                        // expression. setPath mutates and returns this same object
                                        // when it is stored below, so the menu reopened afterwards
                                        // with pathAction still sees the new path.
                                        var pathAction = !(action instanceof MovementAction) ?
                                                action :
                                                new PathAction().setSpeed(action.speed).setForAll(action.forAll)
                                                        .setChangeRealLocation(action.changeRealLocation);

                                        data.actionInstance().param = Var.unsafeCast(pathAction.setPath(finalPath.toSerializablePath()));
                                        data.npc().markChange();

                                        conversingPlayer.playSound(conversingPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                                        LocalizedMessage.sendMessage(conversingPlayer, "actions.path.set", true, input);
                                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                        {
                                            conversingPlayer.openInventory(getPathInventory(conversingPlayer, pathAction, data));
                                        });
                                    }).exceptionally(ex ->
                                    {
                                        if(de.prinevex.npc.api.NpcApi.config.debug())
                                        {
                                            ex.printStackTrace();
                                        }
                                        LocalizedMessage.sendMessage(conversingPlayer, "actions.path.failed", true, input);
                                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                                        {
                                            conversingPlayer.openInventory(getPathInventory(conversingPlayer, action, data));
                                        });
                                        return null;
                                    });

                                    // The conversation ends at once while the search is still
                                    // running; success or failure later reopens the menu through
                                    // the scheduler.
                                    return END_OF_CONVERSATION;
                                }
                            }).buildConversation((Conversable) data.event().getWhoClicked()).begin();
                }).build());

        // The lore shows the raw stored speed, so a stored -1 appears as -1 here even though
        // clicks treat it as 0.25.
        inventory.setItem(12, new ItemBuilder(Material.SUGAR)
                .setName(LocalizationManager.get(player, "actions.path.speed.title"))
                .addLore(LocalizationManager.get(player, "actions.path.value.speed", action.speed))
                .addLore(LocalizationManager.get(player, "actions.path.speed.description"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    var clicker = (Player) event.getWhoClicked();

                    // Treat -1.0f as the default 0.25f
                    float currentSpeed = action.speed == -1.0f ? 0.25f : action.speed;

                    // Passes the current speed and the fixed numbers 0.01, 1.0, 0.01, 0.1, 0.01
                    // and 0.1 to GUIUtils.handleNumericClick, which calls back with a new value
                    // and a pitch that this callback does not use.
                    GUIUtils.handleNumericClick(event, currentSpeed, 0.01, 1.0, 0.01, 0.1, 0.01, 0.1,
                            (newValue, pitch) -> {
                                // Round to 2 decimal places
                                float newSpeed = Math.round(newValue * 100.0) / 100.0f;

                                // Check if the value actually changed
                                float originalSpeed = action.speed == -1.0f ? 0.25f : action.speed;
                                // Example: a new value of 0.30000001 times 100 is 30.000001, which
                                // rounds to 30 and then becomes 0.3 after dividing by 100. A
                                // difference under 0.001 counts as no change, so a stored -1
                                // compared as 0.25 against a result of 0.25 keeps the -1.
                                boolean actuallyChanged = Math.abs(newSpeed - originalSpeed) > 0.001f;

                                if(actuallyChanged) {
                                    // setSpeed mutates the captured action and returns it, so
                                    // param keeps pointing at the same edited object that the
                                    // other buttons also change.
                                    data.actionInstance().param = Var.unsafeCast(action.setSpeed(newSpeed));
                                    data.npc().markChange();

                                    // Update lore
                                    var currentItem = event.getCurrentItem();
                                    // The lore is rewritten in place instead of reopening the
                                    // menu; the description is split on newlines so that each line
                                    // becomes its own lore entry under the new value line.
                                    if(currentItem != null && currentItem.hasItemMeta())
                                    {
                                        var meta = currentItem.getItemMeta();
                                        var lore = Stream.concat(
                                                Stream.of(LocalizationManager.get(clicker, "actions.path.value.speed", action.speed)),
                                                Arrays.stream(LocalizationManager.get(clicker, "actions.path.speed.description").split("\n"))
                                        ).toList();
                                        meta.setLore(lore);
                                        currentItem.setItemMeta(meta);
                                    }
                                } else {
                                    // Play sound feedback for no change
                                    clicker.playSound(clicker.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
                                }
                            });
                }).build());

        inventory.setItem(13, new ItemBuilder(Material.BEACON)
                .setName(LocalizationManager.get(player, "actions.path.for-all.title"))
                .addLore(action.forAll ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"))
                .addLore(LocalizationManager.get(player, "actions.path.for-all.description"))
                .addEnchantmentGlint(action.forAll)
                .hideAttributes()
                .hideFlags(true)
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    // The toggle flips the flag on the captured action and stores it; the sound
                    // then reads the new value, pling when it is now enabled and bass when it is
                    // now disabled.
                    data.actionInstance().param = Var.unsafeCast(action.setForAll(!action.forAll));
                    data.npc().markChange();

                    var p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), action.forAll ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);

                    var currentItem = event.getCurrentItem();
                    if(currentItem != null && currentItem.hasItemMeta())
                    {
                        var meta = currentItem.getItemMeta();
                        var lore = Stream.concat(
                                Stream.of(action.forAll ? LocalizationManager.get(p, "misc.enabled") : LocalizationManager.get(p, "misc.disabled")),
                                Arrays.stream(LocalizationManager.get(p, "actions.path.for-all.description").split("\n"))
                        ).toList();
                        meta.setLore(lore);
                        currentItem.setItemMeta(meta);
                        // Luck of the sea at level 1 is added or removed only to switch the glint
                        // on the clicked item, in step with addEnchantmentGlint when the item was
                        // first built.
                        if(action.forAll)
                            currentItem.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                        else
                            currentItem.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                    }
                }).build());

        inventory.setItem(14, new ItemBuilder(Material.COMPASS)
                .setName(LocalizationManager.get(player, "actions.path.change-real-location.title"))
                .addLore(action.changeRealLocation ? LocalizationManager.get(player, "misc.enabled") :
                        LocalizationManager.get(player, "misc.disabled"))
                .addLore(LocalizationManager.get(player, "actions.path.change-real-location.description", action.changeRealLocation))
                .addEnchantmentGlint(action.changeRealLocation)
                .hideAttributes()
                .hideFlags(true)
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    // Same toggle pattern as forAll, applied to changeRealLocation; the rebuilt
                    // lore uses the description without the value argument that was passed when
                    // the item was built.
                    data.actionInstance().param = Var.unsafeCast(action.setChangeRealLocation(!action.changeRealLocation));
                    data.npc().markChange();

                    var p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), action.changeRealLocation ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BASS, 1,
                            1);

                    var currentItem = event.getCurrentItem();
                    if(currentItem != null && currentItem.hasItemMeta())
                    {
                        var meta = currentItem.getItemMeta();
                        var lore = Stream.concat(
                                Stream.of(action.changeRealLocation ? LocalizationManager.get(p, "misc.enabled") :
                                        LocalizationManager.get(p, "misc.disabled")),
                                Arrays.stream(LocalizationManager.get(p, "actions.path.change-real-location.description").split("\n"))
                        ).toList();
                        meta.setLore(lore);
                        currentItem.setItemMeta(meta);
                        if(action.changeRealLocation)
                            currentItem.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                        else
                            currentItem.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                    }
                }).build());

        inventory.setItem(15, new ItemBuilder(Material.CLOCK)
                .setName(LocalizationManager.get(player, "actions.path.reversed.title"))
                .addLore(action.reversed ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"))
                .addLore(LocalizationManager.get(player, "actions.path.reversed.description"))
                .addEnchantmentGlint(action.reversed)
                .hideAttributes()
                .hideFlags(true)
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    // Same toggle pattern for reversed, which getAction reads on each click to
                    // decide the walking direction.
                    data.actionInstance().param = Var.unsafeCast(action.setReversed(!action.reversed));
                    data.npc().markChange();

                    var p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), action.reversed ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);

                    var currentItem = event.getCurrentItem();
                    if(currentItem != null && currentItem.hasItemMeta())
                    {
                        var meta = currentItem.getItemMeta();
                        var lore = Stream.concat(
                                Stream.of(action.reversed ? LocalizationManager.get(p, "misc.enabled") : LocalizationManager.get(p, "misc.disabled")),
                                Arrays.stream(LocalizationManager.get(p, "actions.path.reversed.description").split("\n"))
                        ).toList();
                        meta.setLore(lore);
                        currentItem.setItemMeta(meta);
                        if(action.reversed)
                            currentItem.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
                        else
                            currentItem.removeEnchantment(Enchantment.LUCK_OF_THE_SEA);
                    }
                }).build());

        // Returns to the NPC's action list, passing on the teleport flag, page and impl that were
        // carried in data.
        inventory.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            event.getWhoClicked().openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), data.impl()));
        });

        return inventory.fillOut().build();
    }

    /**
     * Returns the recording name for a MovementAction, otherwise the name of the stored path, or
     * null when there is no action or the path is still null.
     */
    @Nullable
    private static String getName(@NotNull PathAction action)
    {
        if(action == null)
            return null;
        if(action instanceof MovementAction movementAction)
            return movementAction.name;
        else if(action.path == null)
            return null;
        else
            return action.path.getName();
    }

    /**
     * Private so that instances come only from getPathAction through the constructor reference.
     */
    private PathActionOption()
    {
    }

    /**
     * Fixed identifier of this option, the string path.
     */
    @Override
    String getName()
    {
        return "path";
    }

    @Override
    PathAction getDefaultValue()
    {
        // With a null default, a new click action starts without configuration, and getClickAction
        // creates a fresh PathAction the first time the menu opens.
        return null;
    }

    @Override
    NpcClickAction getAction(PathAction action)
    {
        // The returned handler does nothing, and leaves the event uncancelled, for a null action
        // or for a plain PathAction whose path is null.
        return e ->
        {
            if(action == null)
                return;

            // Recordings are checked first, so a MovementAction never walks its inherited path
            // field.
            if(action instanceof MovementAction movementAction)
            {
                e.setCancelled(true);
                // The file is looked up on every click, so if the recording is missing, the click
                // only cancels the event and does nothing else.
                var file = new File(de.prinevex.npc.plugin.commands.MovementCommand.movementsFolder, movementAction.name + ".rec");

                if(!file.exists())
                    return;

                try
                {
                    var recording = de.prinevex.npc.api.movement.MovementRecording.loadFromFile(file);
                    // A speed of -1 gives replay factor 1, otherwise the factor is speed times 4;
                    // the default 0.25 becomes 1.0 and a speed of 0.5 becomes 2.0.
                    de.prinevex.npc.api.movement.MovementReplayer.startReplay(e.getNpc(), recording, action.speed == -1 ? 1 : action.speed * 4,
                            action.changeRealLocation, result ->
                            {
                                // Only operators or holders of npc.admin see the replay error
                                // message; next runs after every result, including ERROR.
                                if(result == de.prinevex.npc.api.movement.MovementReplayer.ReplayResult.ERROR &&
                                        (e.getPlayer().isOp() || e.getPlayer().hasPermission("npc.admin")))
                                    LocalizedMessage.sendMessage(e.getPlayer(), "command.movement.replay.error", true);

                                if(action.next != null)
                                    action.next.run();
                            }, action.forAll ?
                                    e.getNpc().getViewers().stream().map(Bukkit::getPlayer).filter(Objects::nonNull).toArray(Player[]::new) :
                                    new Player[]{e.getPlayer()});
                }
                catch(java.io.IOException ex)
                {
                    // A recording that fails to load ends the click silently, without running
                    // next.
                    return;
                }

                return;
            }
            else if(action.path == null)
                return;

            // The event is cancelled only once a path actually exists.
            e.setCancelled(true);

            // Reversal is decided on each click from the reversed flag, applied to the Path
            // converted from the stored serializable path.
            var path = action.reversed ? action.path.toPath().reverse() : action.path.toPath();
            // A speed of -1 falls back to 0.25. With forAll, null is passed as the audience;
            // otherwise a list holding only the clicking player is passed. The callback runs next
            // whatever the result.
            e.getNpc().walkTo(path, action.speed == -1 ? 0.25 : action.speed, action.changeRealLocation, result ->
            {
                if(action.next != null)
                    action.next.run();
            }, true, action.forAll ? null : List.of(e.getPlayer()));
        };
    }

    /**
     * Summary lore for the action list: a missing name or a null action or a speed of -1 shows the
     * not-set text, and a null action shows no for both flags.
     */
    @Override
    ItemBuilder getIcon(PathAction action, Player player)
    {
        var name = getName(action);

        return new ItemBuilder(Material.DIRT_PATH)
                .addLore(name != null ? LocalizationManager.get(player, "actions.path.value.name", name) :
                        LocalizationManager.get(player, "actions.path.value.name",
                                LocalizationManager.get(player, "misc.not-set")))
                .addLore(action != null && action.speed != -1 ? LocalizationManager.get(player, "actions.path.value.speed", action.speed) :
                        LocalizationManager.get(player, "actions.path.value.speed",
                                LocalizationManager.get(player, "misc.not-set")))
                .addLore(LocalizationManager.get(player, "actions.path.value.for-all", action != null && action.forAll ?
                        LocalizationManager.get(player, "misc.yes") :
                        LocalizationManager.get(player, "misc.no")))
                .addLore(LocalizationManager.get(player, "actions.path.value.change-real-location", action != null && action.changeRealLocation ?
                        LocalizationManager.get(player, "misc.yes") :
                        LocalizationManager.get(player, "misc.no")));
    }

    @Override
    PathAction getClickAction(PathAction currentAction, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // A null current action is replaced by a fresh PathAction, so the menu always has an
        // object to mutate.
        if(currentAction == null)
            currentAction = new PathAction();

        var p = (Player) data.event().getWhoClicked();
        p.openInventory(getPathInventory(p, currentAction, data));
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);

        // The returned instance is the same one the menu's handlers edit and store back into
        // param.
        return currentAction;
    }

    @Override
    @NotNull
    Class<PathAction> getParamClass()
    {
        // Exposes PathAction as the class of this option's parameter.
        return PathAction.class;
    }

    /** Represents a path follow action configuration for an NPC. */
    public static class PathAction extends WaitActionOption.NextAction implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Stays null until a stored path is chosen; while it is null, clicking a plain PathAction
         * does nothing.
         */
        private Path.SerializablePath path = null;
        /**
         * A value of -1 is also accepted and read as 0.25 when walking, or as replay factor 1 for
         * recordings.
         */
        private float speed = 0.25f;
        /**
         * When false, the walk or replay is shown only to the clicking player.
         */
        private boolean forAll = false;
        private boolean changeRealLocation = false;
        /**
         * Read only on the path-walking branch of getAction; recordings do not use it.
         */
        private boolean reversed = false;

        /**
         * Configures whether the NPC's real location should be changed by the walk.
         * @param changeRealLocation True to change the NPC's real location.
         * @return This instance for fluent chaining.
         */
        @NotNull
        public PathAction setChangeRealLocation(boolean changeRealLocation)
        {
            this.changeRealLocation = changeRealLocation;
            return this;
        }

        /**
         * Configures whether the walk is shown to all viewers or only to the clicking player.
         * @param forAll True to show the walk to all viewers of the NPC.
         * @return This instance for fluent chaining.
         */
        @NotNull
        public PathAction setForAll(boolean forAll)
        {
            this.forAll = forAll;
            return this;
        }

        /**
         * Sets the path to walk.
         * @param path The serializable path.
         * @return This instance for fluent chaining.
         */
        @NotNull
        public PathAction setPath(Path.SerializablePath path)
        {
            this.path = path;
            return this;
        }

        /**
         * Sets the walking speed (default 0.25).
         * @param speed The speed factor.
         * @return This instance for fluent chaining.
         */
        @NotNull
        public PathAction setSpeed(float speed)
        {
            this.speed = speed;
            return this;
        }

        /**
         * Configures whether the path should be walked in reverse order.
         * @param reversed True to reverse the path.
         * @return This instance for fluent chaining.
         */
        @NotNull
        public PathAction setReversed(boolean reversed)
        {
            this.reversed = reversed;
            return this;
        }
    }

    /**
     * Points at a recording named name plus .rec in the movements folder; its inherited path stays
     * null, and getAction replays the file instead of walking a path.
     */
    public static class MovementAction extends PathAction implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Final and set only in the constructor, so switching to another recording requires a new
         * instance, which is what the name-input handlers create.
         */
        private final String name;

        public MovementAction(@NotNull String name)
        {
            this.name = name;
        }
    }
}
