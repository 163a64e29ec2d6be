package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serializable;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin action option that executes an action only if a specific condition is met.
 */
public final class ConditionActionOption extends AbstractPluginActionOption<ConditionActionOption.ConditionAction>
{
    /**
     * Fixed so that stored instances still deserialize; renaming or retyping the fields changes
     * what saved data can be read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to prevent direct instantiation.
     */
    private ConditionActionOption() { }

    /**
     * Obtains the plugin action option instance of the ConditionActionOption.
     *
     * @return The configured plugin action option instance.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<ConditionAction> getConditionAction()
    {
        return getOption(ConditionActionOption.class, ConditionActionOption::new);
    }

    /**
     * Returns the internal identifier for this action type.
     *
     * @return The string "condition".
     */
    @Override
    String getName()
    {
        return "condition";
    }

    /**
     * Returns the default value for the condition action.
     * By default, there is no value set.
     *
     * @return null, as there is no default condition.
     */
    @Override
    ConditionAction getDefaultValue()
    {
        // A null option is accepted by getAction and getIcon, which treat it as a condition that
        // has not been set.
        return null;
    }

    /**
     * Creates the executable logic for the condition action.
     * <p>
     * The logic first checks if an {@link ConditionAction#getValue()} is set.
     * If it is, it evaluates the value as a boolean. If true, the wrapped
     * {@link ConditionAction#getClickAction()} is executed, otherwise the next action runs.
     *
     * @param option The {@link ConditionAction} holding the condition and the actions to run.
     * @return An {@link NpcClickAction} that performs the conditional logic.
     */
    @Override
    NpcClickAction getAction(ConditionAction option)
    {
        return event ->
        {
            // With no condition set, neither the body nor next runs, and the event is left
            // uncancelled.
            if(option == null || option.getValue() == null)
                return;

            // The event is cancelled only once a condition exists, and before that condition is
            // evaluated.
            event.setCancelled(true);

            // When true, next is handed to the body's call so the chain can resume after the body.
            // When false, next runs directly, and a null next means this was the last action.
            if(option.getValue().getValueAsBoolean(event))
                option.getClickAction().call(event, true, option.next);
            else
            {
                if(option.next != null)
                    option.next.run();
            }
        };
    }

    /**
     * Generates the {@link ItemBuilder} for the condition action in the GUI.
     * <p>
     * It provides a preview of the condition and how many actions are bundled inside.
     *
     * @param option The condition action instance.
     * @param player The player viewing the menu.
     * @return An {@link ItemBuilder} representing the condition.
     */
    @Override
    ItemBuilder getIcon(ConditionAction option, Player player)
    {
        // This counts the actions in the body and is 0 when there is no option.
        int size = option == null ? 0 : option.clickAction.getActions().size();

        // Expressions of 23 or more characters are cut to their first 20 for the long template, so
        // 30 characters show 20. Expressions of 21 or 22 characters are shown whole with the short
        // template.
        return new ItemBuilder(Material.REDSTONE_TORCH)
                .addLore(
                        option == null || option.value == null ? LocalizationManager.get(player, "actions.condition.value.short", LocalizationManager.get(player, "misc.not-set"), size) :
                                option.value.getDisplayString().length() >= 23 ?
                                    LocalizationManager.get(player, "actions.condition.value.long", option.value.getDisplayString().substring(0, 20), size) :
                                    LocalizationManager.get(player, "actions.condition.value.short", option.value.getDisplayString(), size));
    }

    /**
     * Opens a sub-menu to configure the condition and its associated actions.
     * Allows the user to set the {@link Value} (the expression to evaluate).
     *
     * @param option The current condition action instance (may be null).
     * @param data   The context data for the plugin action (including the event and NPC).
     * @return The configured {@link ConditionAction}.
     */
    @Override
    ConditionAction getClickAction(ConditionAction option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // On first configuration there is no condition yet, and a new body is created from
        // data.impl().
        if(option == null)
            option = new ConditionAction(null, new NpcClickActionImpl(data.impl()));

        // The lambdas below need an effectively final copy, because option may be reassigned
        // above.
        ConditionAction finalOption = option;

        // This adds an item for editing the condition to the body's menu. Gunpowder marks an unset
        // condition and redstone a set one.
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

                    SetVariableActionOption.requestValue(
                            p,
                            finalOption.getValue(),
                            s ->
                            {
                                // Null or blank input leaves the condition unchanged, and the body
                                // menu is reopened in either case.
                                if(s != null && !s.trim().isEmpty())
                                {
                                    // setValue returns this same instance, which is stored back as
                                    // the action's parameter.
                                    data.actionInstance().param = Var.unsafeCast(finalOption.setValue(Value.of(s)));

                                    // Marks the NPC as changed so the edited condition is recorded
                                    // as a change to it.
                                    data.npc().markChange();

                                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2F);
                                    LocalizedMessage.sendMessage(p, "actions.condition.value.set", true, s);
                                }

                                p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), finalOption.clickAction));
                            });
                })
                .build();

        // The cast assumes the click that opened this option came from a player.
        Player player = (Player) data.event().getWhoClicked();

        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1);
        player.openInventory(NpcActionGUI.getActionInventory(data.npc(), player, data.withTeleport(), data.page(), finalOption.clickAction));

        // The same instance is returned whether it was just created or already existed.
        return finalOption;
    }

    /**
     * Returns the specific type of the ConditionAction objects managed by this option.
     *
     * @return The class of type {@link ConditionAction}.
     */
    @Override
    @NotNull
    Class<ConditionAction> getParamClass()
    {
        return ConditionAction.class;
    }

    /**
     * A specialized {@link WaitActionOption.NextAction} that holds a boolean condition evaluated
     * via the {@link Value} system.
     */
    public static class ConditionAction extends WaitActionOption.NextAction implements Serializable, SetVariableActionOption.IValue
    {
        private static final long serialVersionUID = 1L;

        /** The collection of actions to execute if the condition is met. */
        protected final NpcClickActionImpl clickAction;
        /** The conditional expression. */
        protected Value value;

        /**
         * Constructs a new ConditionAction with the given condition and actions.
         *
         * @param value       The value representing the boolean condition.
         * @param clickAction The implementation holding the actions to execute.
         */
        ConditionAction(@Nullable Value value, @NotNull NpcClickActionImpl clickAction)
        {
            this.value = value;
            this.clickAction = clickAction;
        }

        /**
         * Gets the condition expression.
         *
         * @return the {@link Value} representing the condition.
         */
        @Override
        @Nullable
        public Value getValue()
        {
            return value;
        }

        /**
         * Sets the condition expression.
         *
         * @param value The new condition {@link Value}.
         * @return This instance for method chaining.
         */
        @NotNull
        public ConditionAction setValue(@Nullable Value value)
        {
            this.value = value;
            return this;
        }

        /**
         * Retrieves the internal implementation that stores the actions to execute when true.
         *
         * @return the {@link NpcClickActionImpl}.
         */
        @NotNull
        public NpcClickActionImpl getClickAction()
        {
            return clickAction;
        }
    }
}
