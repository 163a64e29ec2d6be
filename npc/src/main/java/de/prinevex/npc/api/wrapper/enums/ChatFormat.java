/*
 * Pairs each chat colour or format with a constant of the server's formatting enum. The enum's own
 * mapping names the server class, and each constant's mapping names the server constant, both for
 * 26.1 through 26.2 only. getHandle hands both lookups to Wrapper.cast, which reads the server
 * constant by reflection on every call, so nothing is resolved when this enum loads.
 */
package de.prinevex.npc.api.wrapper.enums;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.jetbrains.annotations.NotNull;

/**
 * The colours and formats of chat text, mapped to the server's chat formatting. The names match
 * those of Bukkit's {@code ChatColor}, except {@code OBFUSCATED} for {@code MAGIC}.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.ChatFormatting"
)
public enum ChatFormat implements Wrapper.EnumWrapper
{
    /**
     * Every constant needs a mapping whose range matches the enum's, because getHandle throws
     * UnsupportedOperationException for a constant with no mapping that covers the running
     * version. The path must be the server constant's exact name, since cast reads a static field
     * by that name.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "BLACK")
    BLACK,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_BLUE")
    DARK_BLUE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_GREEN")
    DARK_GREEN,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_AQUA")
    DARK_AQUA,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_RED")
    DARK_RED,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_PURPLE")
    DARK_PURPLE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "GOLD")
    GOLD,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "GRAY")
    GRAY,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DARK_GRAY")
    DARK_GRAY,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "BLUE")
    BLUE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "GREEN")
    GREEN,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "AQUA")
    AQUA,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "RED")
    RED,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "LIGHT_PURPLE")
    LIGHT_PURPLE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "YELLOW")
    YELLOW,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "WHITE")
    WHITE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "OBFUSCATED")
    OBFUSCATED,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "BOLD")
    BOLD,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "STRIKETHROUGH")
    STRIKETHROUGH,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "UNDERLINE")
    UNDERLINE,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "ITALIC")
    ITALIC,
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "RESET")
    RESET;

    /**
     * Gets the server constant of this entry.
     *
     * @return the server constant.
     */
    @Override
    @NotNull
    public Object getHandle()
    {
        // A server reporting 26.2.1 counts as 26.2 and is covered. One reporting 26.3 is not
        // covered, so cast throws UnsupportedOperationException instead of returning a constant.
        return Wrapper.cast(this);
    }
}
