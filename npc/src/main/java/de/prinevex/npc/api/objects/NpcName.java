package de.prinevex.npc.api.objects;

import de.prinevex.npc.api.wrapper.objects.WrappedComponent;

import java.io.Serial;
import java.io.Serializable;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name of an NPC with the settings of the text display that shows it. A name of the kind
 * "placeholder" has its PlaceholderAPI placeholders filled in for each viewer.
 */
public class NpcName implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    private final String kind;
    private final String legacy;
    private NameDisplayOptions displayOptions;
    private transient WrappedComponent component;

    private NpcName(@NotNull String kind, @Nullable String legacy)
    {
        this.kind = kind;
        this.legacy = legacy;
        this.displayOptions = NameDisplayOptions.NameDisplayDefaults.getInstance().copy();
    }

    /**
     * Creates a name without text.
     *
     * @return the empty name
     */
    @NotNull
    public static NpcName empty()
    {
        return new NpcName("static", null);
    }

    /**
     * Creates a name that is shown as it is.
     *
     * @param component the text
     * @return the name
     */
    @NotNull
    public static NpcName of(@NotNull WrappedComponent component)
    {
        return of("static", component);
    }

    /**
     * Creates a name of the given kind. The kind "placeholder" fills in placeholders per viewer.
     *
     * @param kind      "static" or "placeholder"
     * @param component the text
     * @return the name
     */
    @NotNull
    public static NpcName of(@NotNull String kind, @NotNull WrappedComponent component)
    {
        return new NpcName(kind, component.toLegacy(false));
    }

    /**
     * Creates a name from legacy text, where '&amp;' starts a colour code.
     *
     * @param legacy the text
     * @return the name
     */
    @NotNull
    public static NpcName ofLegacy(@Nullable String legacy)
    {
        return legacy == null ? empty() : new NpcName("static", ChatColor.translateAlternateColorCodes('&', legacy));
    }

    /**
     * Gets the text of this name.
     *
     * @return the text, or null for an empty name
     */
    @Nullable
    public WrappedComponent getName()
    {
        if(legacy == null)
            return null;
        if(component == null)
            component = WrappedComponent.parseFromLegacy(legacy);
        return component;
    }

    /**
     * Gets the text of this name as one viewer sees it, with placeholders filled in.
     *
     * @param player the viewer
     * @return the text, or null for an empty name
     */
    @Nullable
    public WrappedComponent getName(@Nullable Player player)
    {
        if(!isPlaceholder() || player == null || legacy == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))
            return getName();
        return WrappedComponent.parseFromLegacy(PlaceholderAPI.setPlaceholders(player, legacy));
    }

    /**
     * Tells whether this name holds placeholders that are filled in per viewer.
     *
     * @return true for a placeholder name
     */
    public boolean isPlaceholder()
    {
        return "placeholder".equals(kind);
    }

    /**
     * Gets the settings of the name's text display. They are changed in place.
     *
     * @return the display options
     */
    @NotNull
    public NameDisplayOptions getDisplayOptions()
    {
        if(displayOptions == null)
            displayOptions = NameDisplayOptions.NameDisplayDefaults.getInstance().copy();
        return displayOptions;
    }

    /**
     * Gives a copy of this name with its own display options.
     *
     * @return the copy
     */
    @NotNull
    public NpcName copy()
    {
        NpcName copy = new NpcName(kind, legacy);
        copy.displayOptions = getDisplayOptions().copy();
        return copy;
    }
}
