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

/**
 * Abstract base class for defining different types of click actions that can be performed on NPCs.
 * It provides a common structure for option handling, visual representation, and action execution.
 * <p>
 * This class uses a singleton pattern per action type, storing instances in a static map.
 *
 * @param <T> The type of the action's configurable parameter (e.g., an animation or a location).
 */
public abstract sealed class AbstractPluginActionOption<T extends Serializable> implements Serializable
        permits AnimationActionOption,
        ChangeLocationActionOption,
        CommandActionOption,
        ConditionActionOption,
        ResetActionOption,
        LoopActionOption,
        NpcActionOption,
        PathActionOption,
        ServerActionOption,
        SetVariableActionOption,
        StatusActionOption,
        StopActionOption,
        WaitActionOption
{

    /**
     * Static map holding singleton instances of all concrete PluginActionOptions (Action Types).
     * Key: The specific Action Type class (e.g., {@code AnimationActionOption.class}).
     * Value: The implementation holder for that action type.
     */
    private static final Map<Class<? extends AbstractPluginActionOption<?>>, NpcClickActionImpl.PluginActionOptions<?>> map = new HashMap<>();

    /**
     * Helper method to retrieve or create a singleton instance of a specific PluginActionOptions implementation.
     *
     * @param <T>          The type of the action parameter/state (T).
     * @param optionClass  The class object representing the concrete action type.
     * @param defaultValue A supplier providing the default option instance if one doesn't exist.
     * @return The existing or newly created {@code PluginActionOptions<T>} instance.
     */
    protected static <T extends Serializable> NpcClickActionImpl.@NotNull PluginActionOptions<T> getOption(@NotNull Class<? extends AbstractPluginActionOption<T>> optionClass, @NotNull Supplier<AbstractPluginActionOption<T>> defaultValue)
    {
        // The supplier runs only when the class has no holder yet, so each action type gets one
        // default instance. Every later call returns that same holder, and any supplier passed
        // with it is ignored.
        if(!map.containsKey(optionClass))
        {
            // The holder is built around the option instance the supplier returns, so the key
            // class and the holder's type argument come from the same call.
            map.put(optionClass, new NpcClickActionImpl.PluginActionOptions<>(defaultValue.get()));
        }
        // This unchecked cast holds because the map is private and written only above. There the
        // signature ties the key class's T to the supplier's T, and a given key class always fixes
        // one T.
        return (NpcClickActionImpl.PluginActionOptions<T>) Var.unsafeCast(map.get(optionClass));
    }

    /**
     * Gets the localization key of the action's name.
     *
     * @return The localization key string.
     */
    abstract String getName();

    /**
     * Provides the default configuration parameter (T) for the action.
     *
     * @return A supplier returning the default T parameter.
     */
    abstract Supplier<T> getDefaultValue();

    /**
     * Returns the actual executable action logic based on the configured parameter.
     *
     * @param option The configured parameter (T).
     * @return The {@code NpcClickAction} instance that performs the logic when an NPC is clicked.
     */
    abstract NpcClickAction getAction(T option);

    /**
     * Creates the visual representation (icon) for the action in the GUI.
     *
     * @param option The configured parameter (T).
     * @param player The player viewing the icon (for localization).
     * @return The {@code ItemBuilder} instance representing the action.
     */
    abstract ItemBuilder getIcon(T option, Player player);

    /**
     * Handles the click event within the GUI to change the action's parameter (T).
     *
     * @param option The current configured parameter (T).
     * @param data   The data object containing GUI context and event details.
     * @return The newly configured parameter (T).
     */
    abstract T getClickAction(T option, NpcClickActionImpl.PluginActionOptions.PluginActionData data);

    /**
     * Returns the class of the action's configurable parameter (T).
     *
     * @return The {@code Class<T>} of the parameter.
     */
    abstract @NotNull Class<T> getParamClass();
}
