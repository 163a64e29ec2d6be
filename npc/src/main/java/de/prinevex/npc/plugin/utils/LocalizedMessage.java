package de.prinevex.npc.plugin.utils;

import de.prinevex.npc.plugin.manager.LocalizationManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A utility interface for sending localized messages to command senders.
 * <p>
 * This interface provides methods for retrieving and sending localized messages to
 * players or the console, based on the configured language preferences.
 * </p>
 */
public interface LocalizedMessage
{

    /**
     * Retrieves a localized message based on the locale of the {@link CommandSender}.
     * <p>
     * This method fetches the message for the player's locale (if available) or for the console's
     * default locale. The message can be formatted with the provided replacements.
     *
     * @param sender       The recipient of the message. This can be either a {@link Player} or the console.
     * @param key          The message key used to identify the correct localized message.
     * @param usePrefix    Whether to use the plugin prefix in the message.
     * @param replacements Optional replacements to format the message with placeholders.
     */
    static void sendMessage(CommandSender sender, String key, boolean usePrefix, Object... replacements)
    {
        // Players get their own locale; the console and any other sender always get en_US. The
        // prefix is added only when usePrefix is true.
        if (sender instanceof Player player)
            player.sendMessage((usePrefix ? Prefix.PREFIX : "") + LocalizationManager.get(player, key, replacements));
        else
            sender.sendMessage((usePrefix ? Prefix.PREFIX : "") + LocalizationManager.get("en_US", key, replacements));
    }
}
