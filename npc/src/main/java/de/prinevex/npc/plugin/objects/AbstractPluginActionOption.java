package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public abstract sealed class AbstractPluginActionOption<T extends Serializable> implements Serializable permits AnimationActionOption, ChangeLocationActionOption, CommandActionOption, ConditionActionOption, LoopActionOption, NpcActionOption, PathActionOption, ServerActionOption, SetVariableActionOption, StatusActionOption, StopActionOption, WaitActionOption
{
    private static final Map<Class<? extends AbstractPluginActionOption<?>>, NpcClickActionImpl.PluginActionOptions<?>> map = new HashMap<>();

    @SuppressWarnings("unchecked")
    protected static <T extends Serializable> @NotNull NpcClickActionImpl.PluginActionOptions<T> getOption(@NotNull Class<? extends AbstractPluginActionOption<T>> optionClass, @NotNull Supplier<AbstractPluginActionOption<T>> defaultValue)
    {
        if (!map.containsKey(optionClass))
            map.put(optionClass, new NpcClickActionImpl.PluginActionOptions<>(defaultValue.get()));
        return Var.unsafeCast(map.get(optionClass));
    }

    abstract String getName();

    abstract T getDefaultValue();

    abstract NpcClickAction getAction(T param);

    // <editor-fold desc="GUI">

    /**
     * Creates the GUI icon for this action option.
     *
     * @param value  The current value of the action parameter.
     * @param player The player viewing the GUI (for localization).
     * @return The ItemBuilder representing this action option in the GUI.
     */
    abstract ItemBuilder getIcon(T value, Player player);

    /**
     * Handles the action when the user clicks on this action option's icon in the GUI.
     *
     * @param value The current value of the action parameter.
     * @param data  Additional data about the click event (player, npc, etc.).
     * @return The new value of the action parameter after handling the click.
     */
    abstract T getClickAction(T value, NpcClickActionImpl.PluginActionOptions.PluginActionData data);
    // </editor-fold>

    abstract @NotNull Class<T> getParamClass();
}
