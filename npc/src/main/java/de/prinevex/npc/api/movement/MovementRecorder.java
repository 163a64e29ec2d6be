package de.prinevex.npc.api.movement;

import de.prinevex.npc.api.NpcApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records how players move. Each player has at most one recording at a time; it takes a frame of
 * the player's location every {@code intervalTicks} ticks until it is stopped.
 */
public final class MovementRecorder
{
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private MovementRecorder()
    {
    }

    /**
     * @param player the player
     * @return whether the player is being recorded
     */
    public static boolean isRecording(@NotNull Player player)
    {
        return SESSIONS.containsKey(player.getUniqueId());
    }

    /**
     * Starts recording a player; the first frame is taken at once. A running recording of the
     * player is kept and nothing new starts.
     *
     * @param player        the player
     * @param intervalTicks ticks between two frames, at least 1
     */
    public static void startRecording(@NotNull Player player, int intervalTicks)
    {
        SESSIONS.computeIfAbsent(player.getUniqueId(), uuid -> new Session(player, Math.max(1, intervalTicks)));
    }

    /**
     * Stops recording a player.
     *
     * @param player the player
     * @return the recording, or {@code null} if the player was not being recorded
     */
    @Nullable
    public static MovementRecording stopRecording(@NotNull Player player)
    {
        Session session = SESSIONS.remove(player.getUniqueId());
        if(session == null)
            return null;
        session.task.cancel();
        return new MovementRecording(List.copyOf(session.movements), session.sessionId, session.startTime, System.currentTimeMillis(),
                player.getUniqueId(), session.intervalTicks);
    }

    /**
     * One running recording.
     */
    private static final class Session
    {
        private final List<MovementData> movements = new ArrayList<>();
        private final long sessionId = ThreadLocalRandom.current().nextLong(100000, 999999);
        private final long startTime = System.currentTimeMillis();
        private final int intervalTicks;
        private final BukkitTask task;
        private int frames;

        private Session(@NotNull Player player, int intervalTicks)
        {
            this.intervalTicks = intervalTicks;
            UUID uuid = player.getUniqueId();
            record(player);
            task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, () ->
            {
                // While the player is offline, frames are skipped but the time goes on.
                Player online = Bukkit.getPlayer(uuid);
                if(online != null && online.isOnline())
                    record(online);
                else
                    frames++;
            }, intervalTicks, intervalTicks);
        }

        /**
         * Frames are timed by ticks (50 ms each), so a replay repeats the movement tick by tick.
         */
        private void record(@NotNull Player player)
        {
            movements.add(new MovementData(player.getLocation(), (long) frames++ * intervalTicks * 50));
        }
    }
}
