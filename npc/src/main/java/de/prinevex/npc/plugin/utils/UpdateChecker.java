/*
 * Requests the plugin's version list from a version API and reports a differing version to the
 * console and a player. It also caches the version it found. checkForUpdates either answers from
 * that cache or starts an asynchronous request. The result is stored in LATEST inside a
 * main-thread task and shown through sendMessage, which builds a clickable chat message.
 */
package de.prinevex.npc.plugin.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.plugin.NpcPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type Update checker.
 * This class is responsible for checking if a new version of the plugin is available on Modrinth.
 */
public class UpdateChecker
{
    /**
     * The server game version without its suffix; for example, 1.21.4-R0.1-SNAPSHOT gives 1.21.4.
     * It selects the matching download in the project link.
     */
    private static final String VERSION = Bukkit.getBukkitVersion().split("-")[0];
    private static final String PROJECT_ID = "lMVQTkWl";
    private static final String LOADER = "spigot";
    /**
     * The system property npc.update-url replaces the default request URL.
     */
    private static final String API_URL = System.getProperty("npc.update-url", "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version");
    private static final String PROJECT_LINK = "https://modrinth.com/plugin/npc-plugin?version=" + VERSION + "&loader=" + LOADER + "#download";
    /**
     * Shared between the main thread and the request task. LATEST is only written inside a
     * main-thread task, while lastCheck is written before the task starts.
     */
    private static String LATEST = null;
    private static long lastCheck = 0;

    /**
     * Checks for updates for the plugin.
     *
     * @param player       the player to send the update message to (can be null)
     * @param withFeedback whether to tell the player when no update is found or the check fails
     */
    public static void checkForUpdates(@Nullable Player player, boolean withFeedback)
    {
        // The cache is used only when there is a player, a known newer version and a check less
        // than 1000*60*60*24 = 86,400,000 ms (one day) old. When no update was found LATEST stays
        // null, so each call sends a new request.
        if (player != null && LATEST != null && lastCheck >= System.currentTimeMillis() - 1000 * 60 * 60 * 24)
        {
            // Reports only when the last check is not older than the player's last-played time; in
            // either case no request is made.
            if (lastCheck >= player.getLastPlayed())
                sendMessage(player, LATEST);

            return;
        }

        // Set before the request starts, so the one-day window is counted from this point even if
        // the request fails.
        lastCheck = System.currentTimeMillis();

        // The request runs off the main thread, and every player message goes back through
        // runTask.
        Bukkit.getScheduler().runTaskAsynchronously(NpcPlugin.plugin, () ->
        {
            try
            {
                URL url = URI.create(API_URL).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", NpcPlugin.plugin.getName());

                JsonArray versions;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
                {
                    versions = JsonParser.parseReader(reader).getAsJsonArray();
                }
                finally
                {
                    // Disconnects even when reading or parsing throws.
                    conn.disconnect();
                }

                for (JsonElement element : versions)
                {
                    JsonObject version = element.getAsJsonObject();
                    JsonArray loaders = version.getAsJsonArray("loaders");
                    String versionType = version.get("version_type").getAsString();

                    // Matches on the JSON text of the loaders array, so any entry listing spigot
                    // passes.
                    if (!loaders.toString().contains(LOADER))
                        continue;

                    // If the running version's name contains beta or alpha, every version type is
                    // accepted; otherwise only release entries count.
                    if (!(NpcPlugin.plugin.getDescription().getVersion().contains("beta")
                            || NpcPlugin.plugin.getDescription().getVersion().contains("alpha")))
                    {
                        if (!"release".equals(versionType))
                            continue;
                    }

                    String latest = version.get("version_number").getAsString();
                    String current = NpcPlugin.plugin.getDescription().getVersion();

                    // Any version number that differs from the running one, ignoring case, is
                    // reported as available; the two versions are not compared for order.
                    if (!latest.equalsIgnoreCase(current))
                    {
                        Bukkit.getConsoleSender().sendMessage(Prefix.PREFIX + ChatColor.GRAY + "New version available: " + ChatColor.GREEN + latest + ChatColor.GRAY + " \u2192 " + ChatColor.BLUE + PROJECT_LINK);
                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> {
                            LATEST = latest;
                            sendMessage(player, latest);
                        });
                    }
                    else if (player != null && withFeedback)
                        Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.sendMessage(Prefix.PREFIX + ChatColor.GRAY + "You are on the latest version!"));

                    // Only the first entry that passes the filters is considered.
                    break;
                }
            }
            catch (Exception e)
            {
                // Any failure ends here, including a missing JSON field; the stack trace is
                // printed only in debug mode.
                NpcPlugin.plugin.getLogger().warning("Failed to check for updates");

                if (player != null && withFeedback)
                    Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player.sendMessage(Prefix.PREFIX + ChatColor.RED + "Failed to check for updates!"));

                if (NpcApi.config.debug())
                    e.printStackTrace();
            }
        });
    }

    /**
     * Sends an update message to the player.
     *
     * @param player the player to send the message to
     * @param latest the latest version of the plugin
     */
    public static void sendMessage(@Nullable Player player, @NotNull String latest)
    {
        // A null player, as in a console-only check, gets nothing.
        if (player != null)
        {
            BaseComponent prefix = TextComponent.fromLegacy(Prefix.PREFIX);
            TextComponent textComponent = new TextComponent(ChatColor.GRAY + "New version available: " + ChatColor.GREEN + latest + ChatColor.GRAY + " \u2192 ");
            TextComponent linkComponent = new TextComponent("[Update]");

            // Only the [Update] part is clickable, and it opens the project link.
            linkComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, PROJECT_LINK));
            linkComponent.setColor(net.md_5.bungee.api.ChatColor.AQUA);
            textComponent.addExtra(linkComponent);

            player.spigot().sendMessage(prefix, textComponent);
        }
    }
}
