package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.io.Serializable;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin action option that implements loop logic such as **for** loops and **while** loops.
 * <p>
 * This class manages two primary loop types: a standard conditional loop (inherited from
 * {@link ConditionActionOption.ConditionAction}) and a dedicated {@link ForLoopAction}
 * that holds a start value, an end value (represented by the inherited value), and a step.
 */
public final class LoopActionOption extends AbstractPluginActionOption<ConditionActionOption.ConditionAction>
{
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to prevent direct instantiation.
     */
    private LoopActionOption() { }

    /**
     * Obtains the plugin action option instance of the LoopActionOption.
     *
     * @return The configured plugin action option instance.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<ConditionActionOption.ConditionAction> getLoopAction()
    {
        return getOption(LoopActionOption.class, LoopActionOption::new);
    }

    /**
     * Creates a specific configuration inventory for the start, value, and step of a for-loop.
     *
     * @param player       The player viewing the menu.
     * @param forLoopAction The current for-loop configuration being edited.
     * @param data         The context data for the plugin action.
     * @return The constructed Inventory.
     */
    @NotNull
    private static Inventory forLoopInventory(@NotNull Player player, @NotNull ForLoopAction forLoopAction, @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // This is a three-row, 27-slot menu, and the three editors sit in the middle row at slots
        // 11, 13 and 15.
        InventoryBuilder builder = new InventoryBuilder(
                data.npc(),
                27,
                data.npc().getName(player).toLegacy(false) + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")) +
                        ChatColor.DARK_GRAY + " >> " + LocalizationManager.get(player, "actions.loop.for.title"));

        builder.setItem(11, SkullBuilder.LIME_FORWARD.clone()
                .setName(LocalizationManager.get(player, "actions.loop.for.start.title"))
                .addLore(forLoopAction.getStart() == null ? LocalizationManager.get(player, "misc.not-set") :
                        ChatColor.GOLD + forLoopAction.getStart().getDisplayString().replaceAll("(.{20})", "\u00a76$1\n"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    // The menu is closed before prompting so the player can answer. The callback
                    // rebuilds this menu so the lore shows the new value.
                    event.getWhoClicked().closeInventory();
                    Player p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7F, 1);

                    SetVariableActionOption.requestValue(player, forLoopAction.getStart(), value ->
                    {
                        // Null or blank input keeps the previous start, and the menu reopens
                        // either way.
                        if(value != null && !value.trim().isEmpty())
                        {
                            data.actionInstance().param = Var.unsafeCast(forLoopAction.setStart(Value.of(value)));

                            data.npc().markChange();

                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                            LocalizedMessage.sendMessage(p, "actions.loop.for.start.set", true, value);
                        }
                        p.openInventory(forLoopInventory(player, forLoopAction, data));
                    });
                }).build());

        // The end is edited here and stored as the inherited condition value.
        builder.setItem(13, SkullBuilder.RED_X.clone()
                .setName(LocalizationManager.get(player, "actions.loop.for.value.title"))
                .addLore(
                        forLoopAction.getValue() == null ? LocalizationManager.get(player, "misc.not-set") :
                                ChatColor.GOLD + forLoopAction.getValue().getDisplayString().replaceAll("(.{20})", "\u00a76$1\n"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    event.getWhoClicked().closeInventory();
                    Player p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7F, 1);

                    SetVariableActionOption.requestValue(player, forLoopAction.getValue(), value ->
                    {
                        // Null or blank input keeps the previous end.
                        if(value != null && !value.trim().isEmpty())
                        {
                            data.actionInstance().param = Var.unsafeCast(forLoopAction.setValue(Value.of(value)));

                            data.npc().markChange();

                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                            LocalizedMessage.sendMessage(p, "actions.loop.for.value.set", true, value);
                        }
                        p.openInventory(forLoopInventory(player, forLoopAction, data));
                    });
                }).build());

        // The step is edited here; while it is unset, runForLoop uses 1.
        builder.setItem(15, SkullBuilder.YELLOW_PLUS.clone()
                .setName(LocalizationManager.get(player, "actions.loop.for.step.title"))
                .addLore(
                        forLoopAction.getStep() == null ? LocalizationManager.get(player, "misc.not-set") :
                                ChatColor.GOLD + forLoopAction.getStep().getDisplayString().replaceAll("(.{20})", "\u00a76$1\n"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    event.getWhoClicked().closeInventory();
                    Player p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7F, 1);

                    SetVariableActionOption.requestValue(player, forLoopAction.getStep(), value ->
                    {
                        // Null or blank input keeps the previous step.
                        if(value != null && !value.trim().isEmpty())
                        {
                            data.actionInstance().param = Var.unsafeCast(forLoopAction.setStep(Value.of(value)));

                            data.npc().markChange();

                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                            LocalizedMessage.sendMessage(p, "actions.loop.for.step.set", true, value);
                        }

                        p.openInventory(forLoopInventory(player, forLoopAction, data));
                    });
                }).build());

        // Back returns to the body's action list.
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8F);

            event.getWhoClicked()
                    .openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), forLoopAction.clickAction));
        });

        return builder.fillOut().build();
    }

    /**
     * Returns the internal identifier for this action type.
     *
     * @return The string "loop".
     */
    @Override
    String getName()
    {
        return "loop";
    }

    /**
     * Returns the default value for the loop action.
     *
     * @return null, as there is no default loop action.
     */
    @Override
    ConditionActionOption.ConditionAction getDefaultValue()
    {
        // getIcon and both run paths treat a null option as a loop that has not been set.
        return null;
    }

    /**
     * Creates the executable logic based on the loop type (For vs. While).
     *
     * @param option The loop configuration.
     * @return An {@link NpcClickAction} that executes the looping logic.
     */
    @Override
    NpcClickAction getAction(ConditionActionOption.ConditionAction option)
    {
        // The loop type is fixed when the action is built: a ForLoopAction runs as a counted loop,
        // and any other ConditionAction runs as a while loop.
        if(option instanceof ForLoopAction forLoop)
            return e -> runForLoop(forLoop, e, e.getPlayer().getUniqueId());
        else
            return e -> runWhile(option, e, (long) ((NpcClickActionImpl) e.getNpc().getClickEvent()).getRunningPlayers(e).getOrDefault(e.getPlayer().getUniqueId(), 0L));
    }

    /**
     * Executes a **While** loop. It continues executing the inner {@link ConditionActionOption.ConditionAction#getClickAction()}
     * as long as the condition ({@link ConditionActionOption.ConditionAction#getValue()}) evaluates to `true`.
     *
     * @param option    The while loop configuration.
     * @param event     The NPC interaction event.
     * @param outerLoop The loop counter of the parent loop (for nested loops).
     */
    private void runWhile(ConditionActionOption.ConditionAction option, NpcInteractEvent event, long outerLoop)
    {
        runWhile(option, event, outerLoop, 0);
    }

    private void runWhile(ConditionActionOption.ConditionAction option, NpcInteractEvent event, long outerLoop, long index)
    {
        // With no condition, this returns without cancelling the event or running next.
        if(option == null || option.getValue() == null)
            return;

        UUID playerId = event.getPlayer().getUniqueId();

        NpcClickActionImpl clickAction = (NpcClickActionImpl) event.getNpc().getClickEvent();
        // The loop runs only while the player has an entry in the running-players map, and
        // removing that entry stops it at the next check.
        if(!clickAction.getRunningPlayers(event).containsKey(playerId))
            return;

        event.setCancelled(true);

        // Each test is scheduled one tick later, so iterations are spread over ticks through the
        // scheduler instead of nesting calls in one stack.
        new BukkitRunnable()
        {
            long current = index;

            @Override
            public void run()
            {
                // The entry is checked again when the task fires, because it can be removed during
                // the wait.
                if(!clickAction.getRunningPlayers(event).containsKey(playerId))
                {
                    cancel();
                    return;
                }

                // The condition is evaluated anew before every iteration, so body actions that
                // change what it reads can end the loop.
                if(!option.getValue().getValueAsBoolean(event))
                {
                    // On exit, the enclosing loop's value is restored before next runs.
                    clickAction.getRunningPlayers(event).put(playerId, outerLoop);
                    if(option.next != null)
                        option.next.run();
                    cancel();
                    return;
                }

                // The map entry is overwritten while the body runs, and the body's continuation
                // re-enters runWhile for the next test.
                clickAction.getRunningPlayers(event).put(playerId, current++);
                option.getClickAction().call(event, true, () -> runWhile(option, event, outerLoop, current));
            }
        }.runTaskLater(NpcPlugin.plugin, 1);
    }

    /**
     * Executes a **For** loop. It iterates from a `start` value to an `end` value (`value`)
     * in increments of a `step` value.
     *
     * @param forLoop The for-loop configuration.
     * @param event   The NPC interaction event.
     * @param playerId The ID of the running player.
     */
    private void runForLoop(ForLoopAction forLoop, NpcInteractEvent event, UUID playerId)
    {
        // Without an end, the loop does nothing and the event is left uncancelled.
        if(forLoop == null || forLoop.getValue() == null)
            return;

        event.setCancelled(true);

        // Start, end and step are evaluated once, so the body cannot move the bounds. Start
        // defaults to 0 and step to 1, and a decimal result is truncated by longValue, so 2.9
        // becomes 2.
        long start = forLoop.getStart() == null ? 0 : (forLoop.getStart().getValue(event)).longValue();
        long end = forLoop.getValue().getValue(event).longValue();
        long step = forLoop.getStep() == null ? 1 : (forLoop.getStep().getValue(event)).longValue();
        // This value is saved so it can be restored once this loop finishes, which lets nested
        // loops each see their own counter.
        long outerLoopIndex = (long) ((NpcClickActionImpl) event.getNpc().getClickEvent()).getRunningPlayers(event).getOrDefault(playerId, 0L);

        // End is exclusive. Start 0, end 3, step 1 runs the body with 0, 1 and 2, and start 3, end
        // 0, step -1 runs it with 3, 2 and 1.
        runForLoopIteration(forLoop, event, playerId, start, end, step, outerLoopIndex);
    }

    /**
     * Helper method that executes a single iteration of the For loop, checks the exit condition,
     * and schedules the next iteration if needed.
     *
     * @param forLoop The loop configuration.
     * @param event   The NPC interaction event.
     * @param playerId The ID of the running player.
     * @param current The current value of the loop variable.
     * @param end     The exit condition limit.
     * @param step    The increment step.
     * @param outerLoopIndex The loop counter of the parent loop (for nested loops).
     */
    private void runForLoopIteration(ForLoopAction forLoop, NpcInteractEvent event, UUID playerId, long current, long end, long step, long outerLoopIndex)
    {
        // If the player's entry is already gone, nothing is scheduled.
        if(!((NpcClickActionImpl) event.getNpc().getClickEvent()).getRunningPlayers(event).containsKey(playerId))
            return;

        new BukkitRunnable()
        {
            @Override
            public void run()
            {
                // The entry is checked again when the task fires, because it can be removed during
                // the one-tick wait.
                if(!((NpcClickActionImpl) event.getNpc().getClickEvent()).getRunningPlayers(event).containsKey(playerId))
                {
                    cancel();
                    return;
                }

                // The loop exits once the counter has reached or passed end in the direction of
                // step. If start is already past end, or step is zero, the body never runs and next
                // runs on the first check.
                if(step == 0 || step > 0 && current >= end || step < 0 && current <= end)
                {
                    ((NpcClickActionImpl) event.getNpc().getClickEvent()).getRunningPlayers(event).put(playerId, outerLoopIndex);
                    if(forLoop.next != null)
                        forLoop.next.run();

                    cancel();
                    return;
                }

                ((NpcClickActionImpl) event.getNpc().getClickEvent()).getRunningPlayers(event).put(playerId, current);
                // The current value is published in the running-players map for the body. The
                // body's continuation schedules the next check with current + step, keeping the
                // same bounds and outer index.
                forLoop.getClickAction().call(event, true, () -> runForLoopIteration(forLoop, event, playerId, current + step, end, step, outerLoopIndex));
            }
        }.runTaskLater(NpcPlugin.plugin, 1);
    }

    /**
     * Generates the {@link ItemBuilder} for the loop action in the GUI.
     * <p>
     * It dynamically adjusts the material (REPEATER for For, COMPARATOR for While)
     * and displays the condition and loop type.
     *
     * @param option The loop action instance.
     * @param player The player viewing the menu.
     * @return The configured icon {@link ItemBuilder}.
     */
    @Override
    ItemBuilder getIcon(ConditionActionOption.ConditionAction option, Player player)
    {
        int size = option == null ? 0 : option.clickAction.getActions().size();
        // Type is shown by material, repeater for a for loop and comparator otherwise; a null
        // option is shown as a while loop.
        Material material = option instanceof ForLoopAction ? Material.REPEATER : Material.COMPARATOR;
        String loopTypeTitle = option instanceof ForLoopAction ? LocalizationManager.get(player, "actions.loop.for.title") : LocalizationManager.get(player, "actions.loop.while.title");
        String loopTypeDescription = option instanceof ForLoopAction ? LocalizationManager.get(player, "actions.loop.for.description") : LocalizationManager.get(player, "actions.loop.while.description");

        // This uses the same cut as the condition icon, where 23 or more characters show only the
        // first 20.
        return new ItemBuilder(material)
                .addLore(
                        option == null || option.value == null ? LocalizationManager.get(player, "actions.loop.value.short", loopTypeTitle, LocalizationManager.get(player, "misc.not-set"), size) :
                                option.value.getDisplayString().length() >= 23 ?
                                        LocalizationManager.get(player, "actions.loop.value.long", loopTypeTitle, option.value.getDisplayString().substring(0, 20), size) :
                                        LocalizationManager.get(player, "actions.loop.value.short", loopTypeTitle, option.value.getDisplayString(), size))
                .addLore("\n" + loopTypeDescription)
                .addLore(LocalizationManager.get(player, "actions.loop.change-type"));
    }

    /**
     * Opens a configuration menu and handles actions like switching the loop type (For vs. While) by shift-clicking.
     *
     * @param option The current loop action instance.
     * @param data   The context data for the plugin action.
     * @return The configured {@link ConditionActionOption.ConditionAction} (which may be a new type).
     */
    @Override
    ConditionActionOption.ConditionAction getClickAction(ConditionActionOption.ConditionAction option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // A new loop starts as a while loop with no condition and a new body created from
        // data.impl().
        if(option == null)
            option = new ConditionActionOption.ConditionAction(null, new NpcClickActionImpl(data.impl()));

        // Shift-click toggles the type and returns the replacement, and the body's actions carry
        // over. Going from a for loop to a while loop keeps end as the condition and drops start
        // and step.
        if(data.event().isShiftClick() && option instanceof ForLoopAction forLoopAction)
        {
            data.event().setCancelled(true);
            GUIUtils.playSoundForPlayer(data.event(), Sound.BLOCK_NOTE_BLOCK_HARP, 1, 0.8F);

            ConditionActionOption.ConditionAction newOption = new ConditionActionOption.ConditionAction(forLoopAction.getValue(), option.clickAction);

            // The clicked item is redrawn from the new option but keeps the click handler of the
            // item it replaces.
            data.event().setCurrentItem(
                    getIcon(newOption, (Player) data.event().getWhoClicked())
                            .setName(data.actionInstance().getTypeName((Player) data.event().getWhoClicked()))
                            .hideFlags(true)
                            .hideAttributes()
                            .setClickHandler(ItemBuilder.getClickEvent(data.event().getCurrentItem()))
                            .build());

            data.npc().markChange();

            return newOption;
        }
        else if(data.event().isShiftClick())
        {
            data.event().setCancelled(true);
            GUIUtils.playSoundForPlayer(data.event(), Sound.BLOCK_NOTE_BLOCK_HARP, 1, 1.2F);

            // Going from a while loop to a for loop uses the old condition as end and leaves start
            // and step unset, so they run as 0 and 1.
            ConditionActionOption.ConditionAction newOption = new ForLoopAction(null, option.getValue(), option.clickAction);

            data.event().setCurrentItem(
                    getIcon(newOption, (Player) data.event().getWhoClicked())
                            .setName(data.actionInstance().getTypeName((Player) data.event().getWhoClicked()))
                            .hideFlags(true)
                            .hideAttributes()
                            .setClickHandler(ItemBuilder.getClickEvent(data.event().getCurrentItem()))
                            .build());

            data.npc().markChange();

            return newOption;
        }

        // The lambdas below need an effectively final copy, because option may be reassigned
        // above.
        ConditionActionOption.ConditionAction finalOption = option;
        option.clickAction.customItem = (player, npc) -> new ItemBuilder(finalOption.value == null ? Material.GUNPOWDER : Material.REDSTONE)
                .setName(LocalizationManager.get(player, "menu.option.value", ""))
                .addLore(
                        finalOption.value == null ? LocalizationManager.get(player, "misc.not-set") :
                                ChatColor.GOLD + finalOption.value.getDisplayString().replaceAll("(.{20})", "\u00a76$1\n"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    Player p = (Player) event.getWhoClicked();
                    p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1);
                    p.closeInventory();

                    // For loops open the three-field menu, while while loops prompt for the
                    // condition directly.
                    if(finalOption instanceof ForLoopAction forLoopAction)
                    {
                        p.openInventory(forLoopInventory(p, forLoopAction, data));
                    }
                    else
                    {
                        SetVariableActionOption.requestValue(
                                p,
                                finalOption.getValue(),
                                s ->
                                {
                                    // Null or blank input leaves the condition unchanged, and the
                                    // body menu is reopened in either case.
                                    if(s != null && !s.trim().isEmpty())
                                    {
                                        data.actionInstance().param = Var.unsafeCast(finalOption.setValue(Value.of(s)));

                                        data.npc().markChange();

                                        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                                        LocalizedMessage.sendMessage(p, "actions.loop.while.value.set", true, s);
                                    }

                                    p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), finalOption.clickAction));
                                });
                    }
                })
                .build();

        // The cast assumes the click that opened this option came from a player.
        Player player = (Player) data.event().getWhoClicked();

        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1);
        player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), finalOption.clickAction));

        return finalOption;
    }

    /**
     * Returns the specific type of the ConditionAction objects managed by this option.
     *
     * @return The class of type {@link ConditionActionOption.ConditionAction}.
     */
    @Override
    @NotNull
    Class<ConditionActionOption.ConditionAction> getParamClass()
    {
        return ConditionActionOption.ConditionAction.class;
    }

    /**
     * A specialized {@link ConditionActionOption.ConditionAction} that holds parameters specific to a
     * classic **for** loop: start, end (the inherited value), and step.
     */
    public static class ForLoopAction extends ConditionActionOption.ConditionAction
    {
        private static final long serialVersionUID = 1L;

        /** The value of the loop variable at the beginning of the iteration. Defaults to 0. */
        private Value start;
        /** The amount to increment the loop variable after each iteration. Defaults to 1. */
        private Value step;

        /**
         * Constructs a new ForLoopAction.
         *
         * @param start       The starting value (can be null, defaults to 0).
         * @param end         The exit condition value (stored in `value`).
         * @param step        The increment value (can be null, defaults to 1).
         * @param clickAction The implementation holding the actions to execute.
         */
        public ForLoopAction(@Nullable Value start, @NotNull Value end, @Nullable Value step, @NotNull NpcClickActionImpl clickAction)
        {
            // End is stored as the inherited value, which runForLoop reads as the exclusive limit
            // and getIcon displays.
            super(end, clickAction);
            this.start = start;
            this.step = step;
        }

        /**
         * Constructs a new ForLoopAction with a default step of 1.
         *
         * @param start The starting value.
         * @param end   The exit condition value.
         * @param clickAction The implementation holding the actions to execute.
         */
        public ForLoopAction(@Nullable Value start, @NotNull Value end, @NotNull NpcClickActionImpl clickAction)
        {
            this(start, end, null, clickAction);
        }

        /**
         * Gets the starting value for the loop.
         *
         * @return The starting value.
         */
        @Nullable
        public Value getStart()
        {
            return start;
        }

        /**
         * Sets the starting value for the loop.
         *
         * @param start The starting value.
         * @return This instance for method chaining.
         */
        @NotNull
        public ForLoopAction setStart(@Nullable Value start)
        {
            this.start = start;
            return this;
        }

        /**
         * Gets the increment value for the loop.
         *
         * @return The increment value.
         */
        @Nullable
        public Value getStep()
        {
            return step;
        }

        /**
         * Sets the increment value for the loop.
         *
         * @param step The increment value.
         * @return This instance for method chaining.
         */
        @NotNull
        public ForLoopAction setStep(@Nullable Value step)
        {
            this.step = step;
            return this;
        }
    }
}
