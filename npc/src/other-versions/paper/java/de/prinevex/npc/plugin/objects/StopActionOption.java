package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serializable;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link AbstractPluginActionOption} representing a simple "Stop" function.
 * When triggered by a player, it performs no operation itself,
 * essentially acting as a placeholder or "do nothing" action.
 */
public final class StopActionOption extends AbstractPluginActionOption<Serializable>
{
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to ensure only internal or provided factory methods can create instances of {@link StopActionOption}.
     * This prevents arbitrary instantiation and enforces usage through the registry.
     */
    private StopActionOption() {}

    /**
     * Retrieves the {@link NpcClickActionImpl.PluginActionOptions} instance specifically for the "Stop" action.
     * This is a deferred method that fetches the option from the registry.
     *
     * @return A collection of plugin actions representing the "Stop" action.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<Serializable> getStopAction()
    {
        // The private constructor is passed as the factory, so the registry can create the single
        // instance. The cast assumes getOption returns the option registered for this class.
        return (NpcClickActionImpl.PluginActionOptions<Serializable>) AbstractPluginActionOption.getOption(StopActionOption.class, StopActionOption::new);
    }

    /**
     * Returns the internal name used to identify this specific action type in serialization/data storage.
     *
     * @return The unique string identifier for the "Stop" action.
     */
    @Override
    String getName()
    {
        return "stop";
    }

    /**
     * Provides the default value of the action parameter if none is explicitly set.
     * Since the "Stop" action has no configurable parameters, this returns null.
     *
     * @return A {@link Supplier} that provides null.
     */
    @Override
    Supplier<Serializable> getDefaultValue()
    {
        // Null is the only value this option ever uses, since no click path replaces it.
        return () -> null;
    }

    /**
     * Returns the core functional action implementation for the "Stop" behavior.
     * In this case, there is no functional action to execute, so this method returns null.
     *
     * @param option The stop action parameter (always null).
     * @return An {@link NpcClickAction} that is null (performs no action).
     */
    @Override
    NpcClickAction getAction(Serializable option)
    {
        // Callers receive null rather than an action, so anything invoking the result must handle
        // null.
        return null;
    }

    /**
     * Generates the {@link ItemBuilder} representing the "Stop" action for display in a GUI.
     * This method returns a structure void item to indicate that it's a placeholder function.
     *
     * @param option The current stop action parameter (null).
     * @param player The player viewing the GUI (unused).
     * @return An {@link ItemBuilder} configured to display a structure void item.
     */
    @Override
    ItemBuilder getIcon(Serializable option, Player player)
    {
        // No lore is set, because there is no parameter to show.
        return new ItemBuilder(Material.STRUCTURE_VOID);
    }

    /**
     * Defines the behavior when a player clicks on the GUI icon for the "Stop" action.
     * Since there are no options to configure, this method simply returns the existing parameter.
     *
     * @param option The stop action parameter (always null).
     * @param data A data object (unused).
     * @return The same parameter that was passed in (null).
     */
    @Override
    Serializable getClickAction(Serializable option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // The parameter is returned unchanged. The event is not cancelled and the NPC is not
        // marked changed.
        return option;
    }

    /**
     * Returns the {@link Class} object representing the data type of the parameter
     * that this {@link AbstractPluginActionOption} instance manages ({@link Serializable} in this case).
     *
     * @return The {@link Class} object for {@link Serializable}.
     */
    @Override
    @NotNull Class<Serializable> getParamClass()
    {
        // Serializable is the widest parameter type, matching the option's generic type, although
        // no value is ever stored.
        return Serializable.class;
    }
}
