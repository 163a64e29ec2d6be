package de.prinevex.npc.api.objects;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The skin setting of an NPC: either a fixed skin or a PlaceholderAPI placeholder that gives a
 * player name for each viewer, whose skin is then shown.
 */
public class NpcSkin implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Skins fetched for placeholder results, by player name. A name maps to an empty value while
     * its fetch runs or when nothing was found.
     */
    private static final Map<String, Optional<Skin>> RESOLVED = new ConcurrentHashMap<>();

    private final Skin skin;
    private final String placeholder;

    private NpcSkin(@Nullable Skin skin, @Nullable String placeholder)
    {
        this.skin = skin;
        this.placeholder = placeholder;
    }

    /**
     * Creates a fixed skin setting.
     *
     * @param skin the skin
     * @return the setting
     */
    @NotNull
    public static NpcSkin of(@NotNull Skin skin)
    {
        return new NpcSkin(skin, null);
    }

    /**
     * Creates a skin setting that is resolved per viewer through a placeholder.
     *
     * @param placeholder the text with placeholders that gives a player name
     * @param fallback    the skin shown until the player's skin is fetched
     * @return the setting
     */
    @NotNull
    public static NpcSkin ofPlaceholderAPI(@NotNull String placeholder, @NotNull Skin fallback)
    {
        return new NpcSkin(fallback, placeholder);
    }

    /**
     * Gets the fixed skin, or the fallback of a placeholder skin.
     *
     * @return the skin
     */
    public Skin getSkin()
    {
        return skin;
    }

    /**
     * Gets the skin one viewer sees. For a placeholder skin the placeholder is filled in for the
     * viewer; the skin of that player name is fetched in the background, and the fallback is
     * given until it is there.
     *
     * @param player the viewer
     * @param npc    the NPC
     * @return the skin
     */
    public Skin getSkin(@NotNull Player player, @NotNull NPC npc)
    {
        if(isStatic() || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))
            return skin;

        String name = PlaceholderAPI.setPlaceholders(player, placeholder).trim();
        Optional<Skin> resolved = RESOLVED.get(name.toLowerCase());
        if(resolved == null)
        {
            RESOLVED.put(name.toLowerCase(), Optional.empty());
            Skin.fetchSkinAsync(name).thenAccept(result -> result.ifPresent(s -> RESOLVED.put(name.toLowerCase(), Optional.of(s))));
            return skin;
        }
        return resolved.orElse(skin);
    }

    /**
     * Tells whether this is a fixed skin.
     *
     * @return true if the skin is the same for every viewer
     */
    public boolean isStatic()
    {
        return placeholder == null;
    }

    /**
     * Gets the placeholder text of a per-viewer skin.
     *
     * @return the placeholder, or null for a fixed skin
     */
    @Nullable
    public String getPlaceholder()
    {
        return placeholder;
    }
}
