package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link AbstractPluginActionOption} 
 * to manage whether an NPC is enabled or disabled.
 */
public final class StatusActionOption extends AbstractPluginActionOption<Boolean>
{
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to ensure only internal or provided factory methods
     * can create instances of {@link StatusActionOption}.
     * This prevents arbitrary instantiation and enforces usage through the registry.
     */
    private StatusActionOption() {}

    /**
     * Retrieves the {@link NpcClickActionImpl.PluginActionOptions} instance
     * specifically for the internal "Status" (Enable/Disable) feature.
     * This is a deferred method that fetches the option from the registry.
     *
     * @return A collection of plugin actions providing a toggle for enabling/disabling.
     */
    @NotNull
    static NpcClickActionImpl.PluginActionOptions<Boolean> getStatusAction()
    {
        return AbstractPluginActionOption.getOption(StatusActionOption.class, StatusActionOption::new);
    }

    /**
     * Returns the internal name used to identify this specific action type in serialization/data storage.
     * This is crucial for persistently saving and loading the status.
     *
     * @return The unique string identifier for the status action.
     */
    @Override
    String getName()
    {
        return "status";
    }

    /**
     * Provides the default value of the action parameter if none is explicitly set.
     * In this case, the default status is "disabled" (false).
     *
     * @return {@code false} (disabled) as the default state.
     */
    @Override
    Boolean getDefaultValue()
    {
        return false;
    }

    /**
     * Returns the core functional action implementation for the status toggle.
     * This inner logic sets the {@code enabled} state of the NPC.
     *
     * @param option The current Boolean status (true for enabled, false for disabled).
     * @return An {@link NpcClickAction} that performs the status change on the NPC.
     */
    @Override
    NpcClickAction getAction(Boolean option)
    {
        return npcPlayerEvent ->
        {
            // A null parameter leaves the NPC's enabled state as it is.
            if(option == null)
                return;

            npcPlayerEvent.getNpc().setEnabled(option);
        };
    }

    /**
     * Generates the {@link ItemBuilder} representing the enabled/disabled status for display in a GUI.
     * The item's material and lore change based on whether the action is currently enabled or disabled.
     *
     * @param option The current Boolean status.
     * @param player The player viewing the GUI, used for localization.
     * @return An {@link ItemBuilder} configured to visually represent the status toggle.
     */
    @Override
    ItemBuilder getIcon(Boolean option, Player player)
    {
        // A null parameter is displayed as disabled.
        boolean enabled = option != null && option;
        return new ItemBuilder(enabled ? Material.LIME_DYE : Material.RED_DYE).setLore(LocalizationManager.get(player, enabled ? "misc.enabled" : "misc.disabled"));
    }

    /**
     * Defines the behavior when a player clicks on the GUI icon for the status toggle.
     * This method inverts the current enabled/disabled status and provides player feedback.
     *
     * @param option The current Boolean status before the click.
     * @param data   A data object containing the NPC, the clicked action and the click event.
     * @return The new value that should be stored as the parameter for this action (toggled status).
     */
    @Override
    Boolean getClickAction(Boolean option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // Cancelling keeps the icon from being picked up.
        data.event().setCancelled(true);

        // Unboxes option, so a non-null value is required here.
        boolean newValue = !option;

        GUIUtils.playSoundForPlayer(data.event(), newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, newValue ? 1.5F : 1.0F);

        // The clicked slot's item is replaced in place. The old click handler is carried over so
        // the toggle keeps working on later clicks.
        data.event().setCurrentItem(
                getIcon(newValue, (Player) data.event().getWhoClicked())
                        .setName(data.actionInstance().getTypeName((Player) data.event().getWhoClicked()))
                        .hideFlags(true)
                        .hideAttributes()
                        .setClickHandler(ItemBuilder.getClickEvent(data.event().getCurrentItem()))
                        .build()
        );

        // Marks the NPC as changed after the icon update, so the toggled value is persisted along
        // with the returned parameter.
        data.npc().markChange();
        return newValue;
    }

    /**
     * Returns the {@link Class} object representing the data type of the parameter
     * that this {@link AbstractPluginActionOption} instance manages.
     * For the status toggle, this is the primitive {@code boolean} type.
     *
     * @return The {@link Class} object for the primitive type "boolean".
     */
    @Override
    @NotNull Class<Boolean> getParamClass()
    {
        // boolean.class is typed Class<Boolean>, which is why it compiles here. It is a different
        // Class object from Boolean.class.
        return boolean.class;
    }
}
