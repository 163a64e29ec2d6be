package de.prinevex.npc.plugin.utils;

import org.bukkit.ChatColor;

/**
 * The interface Prefix.
 */
public interface Prefix
{
    /**
     * The constant PREFIX.
     */
    String PREFIX = ChatColor.DARK_GRAY + "[" + StringHelper.generateGradientString("NPC", "#00b0b6", "#00f06b") + ChatColor.DARK_GRAY + "] ";

    /**
     * The constant ISSUE_URL.
     */
    String ISSUE_URL = "https://tracker.example/npc-plugin/issues";
}
