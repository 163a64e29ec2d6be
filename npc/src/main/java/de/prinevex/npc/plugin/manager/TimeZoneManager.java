/*
 * Looks up a player's time zone by sending their IP address to an HTTP service, and caches each
 * result by player UUID for the life of the process; the lookup blocks the calling thread.
 */
package de.prinevex.npc.plugin.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeZoneManager {

    /**
     * The npc.timezone-url system property can override this base URL, and the IP address is
     * appended to it.
     */
    private static final String TIMEZONE_API_URL = System.getProperty("npc.timezone-url", "http://ip-api.com/line/");
    private static final Map<UUID, ZoneId> timeZones = new ConcurrentHashMap<>();

    @NotNull
    public static Optional<ZoneId> getTimeZone(@NotNull Player player) {
        InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) {
            return Optional.empty();
        }
        // When the fetch returns null, computeIfAbsent stores nothing, so a later call tries
        // again.
        return Optional.ofNullable(timeZones.computeIfAbsent(player.getUniqueId(), uuid -> fetchTimeZone(address.getAddress().getHostAddress())));
    }

    @Nullable
    private static ZoneId fetchTimeZone(@NotNull String address) {
        try {
            URL url = URI.create(TIMEZONE_API_URL + address).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);

            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                final String[] lines = br.lines().toArray(String[]::new);
                // The first line must say success and at least ten lines must arrive; the tenth is
                // parsed as the zone ID.
                if (lines.length > 9 && "success".equalsIgnoreCase(lines[0])) {
                    return ZoneId.of(lines[9].trim());
                }
            }

        } catch (IOException | RuntimeException e) {
            // An unknown zone ID throws DateTimeException, a RuntimeException, so it also yields
            // null.
            return null;
        }

        return null;
    }
}
