/*
 * Asks a public version API, off the main thread, for a release of this plugin that lists the
 * paper loader and the running game version. It reports a newer one to the console and, through
 * sendMessage, to a player. The newest version found is cached in a static field, together with
 * the time of the last check. Within a day of that check, a call for a player with a version
 * cached only replays the cached notice instead of making a request.
 */
package de.prinevex.npc.plugin.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.plugin.NpcPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateChecker
{
	/**
	 * Only the part of the Bukkit version before the first hyphen is kept. It is put into the
	 * download link as the game version filter.
	 */
	private static final String VERSION = Bukkit.getBukkitVersion().split("-")[0];
	private static final String PROJECT_ID = "lMVQTkWl";
	private static final String LOADER = "paper";
	private static final String API_URL = "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version";
	private static final String PROJECT_LINK = "https://modrinth.com/plugin/npc-plugin?version=" + VERSION + "&loader=" + LOADER + "#download";
	private static String LATEST = null;
	private static long lastCheck = 0;

	public static void checkForUpdates(@Nullable Player player, boolean withFeedback)
	{
		// The cache shortcut needs a player, a cached version and a check under 86400000 ms (one
		// day) old. Calls without a player, or with no version cached yet, always fetch again.
		if(player != null && LATEST != null && lastCheck >= System.currentTimeMillis() - 86400000)
		{
			// The cached notice goes only to players whose last play time is not later than the
			// check.
			if(lastCheck >= player.getLastPlayed())
				sendMessage(player, LATEST);

			return;
		}

		// Set before the request starts, so a failed request still counts as a check for the
		// one-day window.
		lastCheck = System.currentTimeMillis();
		SchedulerProvider.get().runAsync(()->
		{
			try
			{
				URL url = URI.create(API_URL).toURL();
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("User-Agent", NpcPlugin.plugin.getName());
				String json;
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
				{
					json = reader.lines().collect(Collectors.joining());
				} finally
				{
					conn.disconnect();
				}

				String currentMcVersion = Bukkit.getBukkitVersion().split("-")[0];

				JsonArray versions = JsonParser.parseString(json).getAsJsonArray();
				// Entries are walked in the order the API returns them. The first one that passes
				// the loader, channel and game version tests ends the whole check through the
				// return below, whether or not it differs from the running version.
				for(JsonElement element : versions)
				{
					JsonObject version = element.getAsJsonObject();

					JsonArray loaders = version.getAsJsonArray("loaders");
					JsonArray gameVersions = version.getAsJsonArray("game_versions");

					String versionType = version.get("version_type").getAsString();

					// The loader test is a substring match on the array's JSON text.
					if(!loaders.toString().contains(LOADER))
						continue;

					// Pre-release builds also consider non-release versions
					if((NpcPlugin.plugin.getPluginMeta().getVersion().contains("beta") || NpcPlugin.plugin.getPluginMeta().getVersion().contains("alpha")) || "release".equals(versionType))
					{
						boolean supportsCurrentMc = false;
						if(gameVersions != null)
						{
							for(JsonElement gv : gameVersions)
							{
								if(gv.getAsString().equalsIgnoreCase(currentMcVersion))
								{
									supportsCurrentMc = true;
									break;
								}
							}
						}

						if(supportsCurrentMc)
						{
							String latest = version.get("version_number").getAsString();
							String current = NpcPlugin.plugin.getPluginMeta().getVersion();

							// Any version number that differs from the running one, ignoring case,
							// is reported as new; no ordering comparison is made.
							if(!latest.equalsIgnoreCase(current))
							{
								Bukkit.getConsoleSender().sendMessage(
										Prefix.PREFIX.append(Component.text("New version available: ").color(NamedTextColor.GRAY).append(Component.text(latest).color(NamedTextColor.GREEN)
								                                     .append(Component.text(" → ").color(NamedTextColor.GRAY).append(Component.text(PROJECT_LINK).color(NamedTextColor.BLUE))))));

								// The cache field is written and the player notified from the sync
								// scheduler; sendMessage ignores a null player.
								SchedulerProvider.get().runSync(()->
								{
									LATEST = latest;
									sendMessage(player, latest);
								});
							}
							else if(player != null && withFeedback)
								SchedulerProvider.get().runSync(()-> player.sendMessage(Prefix.PREFIX.append(Component.text("No update available!").color(NamedTextColor.GRAY))));

							return;
						}
					}
				}
			} catch(Exception e)
			{
				// Network, parsing and JSON shape errors all end here. Only a player who asked for
				// feedback is told; otherwise the failure is just logged.
				NpcPlugin.plugin.getLogger().warning("Failed to check for updates");
				if(player != null && withFeedback)
					SchedulerProvider.get().runSync(()-> player.sendMessage(Prefix.PREFIX.append(Component.text("Failed to check for updates!").color(NamedTextColor.RED))));
			}
		});
	}

	/**
	 * Builds the same notice as the console line, but ends it with a clickable [Update] text that
	 * opens the download link. A null player gets nothing.
	 */
	public static void sendMessage(@Nullable Player player, @NotNull String latest)
	{
		if(player != null)
		{
			Component component = Prefix.PREFIX.append(Component.text("New version available: ").color(NamedTextColor.GRAY)
			                                                    .append(Component.text(latest).color(NamedTextColor.GREEN)
			                                                                     .append(Component.text(" → ").color(NamedTextColor.GRAY)
			                                                                                      .append(Component.text("[Update]").color(NamedTextColor.AQUA)
			                                                                                                       .clickEvent(ClickEvent.openUrl(PROJECT_LINK))))));

			player.sendMessage(component);
		}
	}
}
