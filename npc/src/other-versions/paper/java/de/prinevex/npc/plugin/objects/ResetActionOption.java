package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.StringHelper;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link AbstractPluginActionOption} for managing reset actions for NPCs.
 * This class defines how NPCs can be reset, either by deleting them or by restoring their health.
 */
public final class ResetActionOption extends AbstractPluginActionOption<ResetActionOption.ResetMode>
{
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to ensure only internal or provided factory methods can create instances of {@link ResetActionOption}.
     * This prevents arbitrary instantiation and enforces usage through the registry.
     */
    private ResetActionOption() {}

    /**
     * Retrieves the {@link NpcClickActionImpl.PluginActionOptions} instance specifically for the "Reset" action.
     * This is a deferred method that fetches the option from the registry.
     *
     * @return A collection of plugin actions representing the "Reset" action.
     */
    @NotNull static NpcClickActionImpl.PluginActionOptions<ResetMode> getResetAction()
    {
        // The private constructor is handed over as a factory, so the registry can create the
        // single instance. The cast assumes getOption returns the option registered for this
        // class.
        return (NpcClickActionImpl.PluginActionOptions<ResetMode>) AbstractPluginActionOption.getOption(ResetActionOption.class, ResetActionOption::new);
    }

    /**
     * Returns the internal name used to identify this specific action type in serialization/data storage.
     *
     * @return The unique string identifier for the "Reset" action.
     */
    @Override
    String getName()
    {
        return "reset";
    }

    /**
     * Provides the default value of the action parameter if none is explicitly set.
     * For the "Reset" action, the default behavior is to delete the NPC.
     *
     * @return A {@link Supplier} that provides {@link ResetMode#DELETE}.
     */
    @Override
    Supplier<ResetMode> getDefaultValue()
    {
        return () -> ResetMode.DELETE;
    }

    /**
     * Returns the core functional action implementation for the "Reset" behavior.
     * Depending on the mode, the NPC is either deleted or its health is restored to the maximum.
     *
     * @param resetMode The ResetMode configured for this action, or null to use the default.
     * @return An {@link NpcClickAction} that performs the reset operation.
     */
    @Override
    NpcClickAction getAction(ResetMode resetMode)
    {
        return npcPlayerEvent ->
        {
            // The mode is resolved each time the action runs, so a null parameter always means
            // DELETE.
            ResetMode mode = resetMode != null ? resetMode : getDefaultValue().get();
            NPC npc = npcPlayerEvent.getNpc();

            switch(mode)
            {
                case DELETE ->
                {
                    try
                    {
                        npc.delete();
                    }
                    catch(IOException e)
                    {
                        // A failed delete is logged as a warning; the full trace is printed
                        // only in debug mode.
                        Bukkit.getLogger().warning("Failed to delete NPC: " + e.getMessage());
                        if(NpcApi.config.debug())
                            e.printStackTrace();
                    }
                }
                case RESET_HEALTH -> npc.getCombatManager().setCurrentHealth(npc.getCombatManager().getMaxHealth());
            }
        };
    }

    /**
     * Generates the {@link ItemBuilder} representing the "Reset" action for display in a GUI.
     * The lore lists all reset modes and highlights the active one.
     *
     * @param resetMode The ResetMode configured for this action.
     * @param p         The player viewing the GUI, used for localization and dynamic display.
     * @return An {@link ItemBuilder} configured to visually represent the "Reset" action.
     */
    @Override
    ItemBuilder getIcon(ResetMode resetMode, Player p)
    {
        ResetMode active = resetMode == null ? getDefaultValue().get() : resetMode;
        Material mat = switch(active)
        {
            case DELETE -> Material.LAVA_BUCKET;
            case RESET_HEALTH -> Material.GOLDEN_APPLE;
        };

        return new ItemBuilder(mat)
                .setLore(Arrays.stream(ResetMode.values()).map(mode ->
                {
                    // Turns the constant name into a localization key, for example RESET_HEALTH
                    // becomes "actions.reset.mode.reset-health".
                    var modeName = StringHelper.stripColors(LocalizationManager.get(p, "actions.reset.mode." + mode.name().replace("_", "-").toLowerCase()));

                    if(mode == active)
                        return Component.text("> ").color(NamedTextColor.GOLD).append(modeName.color(NamedTextColor.GOLD));
                    else
                        return Component.text(" ").append(modeName.color(NamedTextColor.GRAY));
                }).toList());
    }

    /**
     * Defines the behavior when a player clicks on the GUI icon for the "Reset" action.
     * A left click selects the next mode, a right click the previous one.
     *
     * @param resetMode The current reset mode before the click.
     * @param data      A data object containing the NPC, the clicked action and the click event.
     * @return The new reset mode that should be stored as the parameter for this action.
     */
    @Override
    ResetMode getClickAction(ResetMode resetMode, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // The click is cancelled so the icon cannot be taken out of the GUI.
        data.event().setCancelled(true);
        ResetMode[] values = ResetMode.values();
        ResetMode current = resetMode == null ? getDefaultValue().get() : resetMode;
        int currentIndex = current.ordinal();
        ResetMode newMode = current;
        boolean changed = false;
        float pitch = 1.0F;

        if(data.event().getClick().isLeftClick())
        {
            // Cycles forward through the constants in declaration order. With two modes, DELETE
            // (0) goes to (0 + 1) % 2 = 1, RESET_HEALTH, and RESET_HEALTH goes to (1 + 1) % 2 = 0,
            // DELETE.
            newMode = values[(currentIndex + 1) % values.length];

            if(newMode != current)
            {
                changed = true;
                pitch = 1.2F;
            }
        }
        else if(data.event().getClick().isRightClick())
        {
            // Adding values.length keeps the left operand non-negative, because Java's % keeps the
            // sign of the dividend. For DELETE, (0 - 1 + 2) % 2 = 1, whereas (0 - 1) % 2 would be
            // -1 and throw on indexing.
            newMode = values[(currentIndex - 1 + values.length) % values.length];

            if(newMode != current)
            {
                changed = true;
                pitch = 0.8F;
            }
        }

        if(changed)
        {
            var p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0F, pitch);
            // The old item's click handler is copied onto the rebuilt icon so the slot keeps
            // responding to later clicks.
            data.event().getClickedInventory()
                    .setItem(data.event().getSlot(), getIcon(newMode, p).setName(data.actionInstance().getTypeName(p)).setClickHandler(ItemBuilder.getClickEvent(data.event().getCurrentItem())).build());
            data.npc().markChange();
        }
        else if(data.event().getClick().isLeftClick() || data.event().getClick().isRightClick())
        {
            var p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8F, 0.7F);
        }

        return newMode;
    }

    /**
     * Returns the {@link Class} object representing the data type of the parameter
     * that this {@link AbstractPluginActionOption} instance manages ({@link ResetMode} in this case).
     *
     * @return The {@link Class} object for {@link ResetMode}.
     */
    @Override
    @NotNull Class<ResetMode> getParamClass()
    {
        return ResetMode.class;
    }

    /**
     * Enumeration representing the different modes for the reset action.
     */
    public enum ResetMode implements Serializable
    {
        /**
         * Deletes the NPC
         */
        DELETE,

        /**
         * Restores the NPC's health to its maximum
         */
        RESET_HEALTH;

        @Serial private static final long serialVersionUID = 1L;
    }
}
