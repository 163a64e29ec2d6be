package de.prinevex.npc.api.movement;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.packets.RotateHeadPacket;
import de.prinevex.npc.api.wrapper.packets.TeleportEntityPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plays a {@link MovementRecording} back on an NPC: every tick the NPC is moved to the recorded
 * position of that moment and the position and rotation are sent to the viewers of the replay.
 */
public final class MovementReplayer
{
    /**
     * The running replay of each NPC; a new replay on the same NPC replaces the old one.
     */
    private static final Map<UUID, Replay> REPLAYS = new ConcurrentHashMap<>();

    private MovementReplayer()
    {
    }

    /**
     * Starts replaying a recording on an NPC in the NPC's world.
     *
     * @param npc                the NPC that moves
     * @param recording          the recording
     * @param speed              how fast the recording is played; 1 is the recorded pace
     * @param changeRealLocation whether the NPC stays where the replay ends; otherwise the viewers
     *                           see it back at its location afterwards
     * @param onEnd              called with the result once the replay ends, or {@code null}
     * @param viewers            the players who see the replay; none means every viewer of the NPC.
     *                           Listed players who do not see the NPC yet are shown it.
     */
    public static void startReplay(@NotNull NPC npc, @NotNull MovementRecording recording, double speed, boolean changeRealLocation,
                                   @Nullable Consumer<ReplayResult> onEnd, Player... viewers)
    {
        stopReplay(npc);
        if(recording.movements().isEmpty() || speed <= 0 || npc.entity == null)
        {
            if(onEnd != null)
                onEnd.accept(ReplayResult.ERROR);
            return;
        }

        List<UUID> watchers = viewers.length == 0 ? null : Arrays.stream(viewers).map(Player::getUniqueId).toList();
        for(Player viewer : viewers)
        {
            if(!npc.getViewers().contains(viewer.getUniqueId()))
                npc.showNPCToPlayer(viewer);
        }

        Replay replay = new Replay(npc, recording, speed, changeRealLocation, onEnd, watchers);
        REPLAYS.put(npc.getUUID(), replay);
        replay.task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, replay::tick, 0, 1);
    }

    /**
     * Stops the replay running on an NPC, if any. Its callback is not called.
     *
     * @param npc the NPC
     */
    public static void stopReplay(@NotNull NPC npc)
    {
        Replay replay = REPLAYS.remove(npc.getUUID());
        if(replay != null)
            replay.task.cancel();
    }

    /**
     * How a replay ended.
     */
    public enum ReplayResult
    {
        /**
         * The replay reached the last frame.
         */
        SUCCESS,
        /**
         * The replay could not run: the recording is empty, the speed is not positive, the NPC has
         * no entity, or moving the NPC failed.
         */
        ERROR
    }

    /**
     * One running replay.
     */
    private static final class Replay
    {
        private final NPC npc;
        private final List<MovementData> frames;
        private final double speed;
        private final boolean changeRealLocation;
        private final Consumer<ReplayResult> onEnd;
        private final List<UUID> viewers;
        private BukkitTask task;
        /**
         * Recording time reached, in milliseconds after the first frame.
         */
        private double time;
        private int index;
        private boolean ended;

        private Replay(@NotNull NPC npc, @NotNull MovementRecording recording, double speed, boolean changeRealLocation,
                       @Nullable Consumer<ReplayResult> onEnd, @Nullable List<UUID> viewers)
        {
            this.npc = npc;
            this.frames = recording.movements();
            this.speed = speed;
            this.changeRealLocation = changeRealLocation;
            this.onEnd = onEnd;
            this.viewers = viewers;
            this.time = frames.getFirst().timestamp();
        }

        private void tick()
        {
            try
            {
                while(index + 1 < frames.size() && frames.get(index + 1).timestamp() <= time)
                    index++;
                boolean last = index + 1 >= frames.size();
                Location location = last ? frames.getLast().toLocation(npc.getLocation().getWorld()) : between(frames.get(index), frames.get(index + 1));
                move(location);
                time += 50 * speed;
                if(last)
                    end(ReplayResult.SUCCESS, location);
            }
            catch(RuntimeException e)
            {
                if(NpcApi.config.debug())
                    e.printStackTrace();
                if(!ended)
                    end(ReplayResult.ERROR, null);
            }
        }

        /**
         * The position between two frames at the current time; the yaw turns the short way round.
         */
        @NotNull
        private Location between(@NotNull MovementData from, @NotNull MovementData to)
        {
            long span = to.timestamp() - from.timestamp();
            double t = span <= 0 ? 1 : (time - from.timestamp()) / span;
            float yawDelta = ((to.yaw() - from.yaw()) % 360f + 540f) % 360f - 180f;
            return new Location(npc.getLocation().getWorld(), from.x() + (to.x() - from.x()) * t, from.y() + (to.y() - from.y()) * t,
                    from.z() + (to.z() - from.z()) * t, from.yaw() + yawDelta * (float) t, from.pitch() + (to.pitch() - from.pitch()) * (float) t);
        }

        private void move(@NotNull Location location)
        {
            npc.entity.moveTo(location);
            if(changeRealLocation)
                npc.setLocation(location);
            TeleportEntityPacket teleport = new TeleportEntityPacket(npc.entity);
            RotateHeadPacket head = new RotateHeadPacket(npc.entity, (byte) (location.getYaw() * 256f / 360f));
            for(Player player : watchers())
            {
                WrappedServerPlayer connection = WrappedServerPlayer.fromPlayer(player);
                connection.sendPacket(teleport);
                connection.sendPacket(head);
            }
        }

        private void end(@NotNull ReplayResult result, @Nullable Location last)
        {
            task.cancel();
            REPLAYS.remove(npc.getUUID(), this);
            // After a full replay the NPC keeps the end position for good, or is shown back at its
            // own location.
            if(result == ReplayResult.SUCCESS && changeRealLocation)
                npc.changeRealLocation(last);
            else if(result == ReplayResult.SUCCESS)
                move(npc.getLocation());
            ended = true;
            if(onEnd != null)
                onEnd.accept(result);
        }

        @NotNull
        private List<Player> watchers()
        {
            return (viewers == null ? npc.getViewers() : viewers).stream().map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
        }
    }
}
