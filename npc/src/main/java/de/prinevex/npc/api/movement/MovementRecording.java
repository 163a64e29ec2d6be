package de.prinevex.npc.api.movement;

import de.prinevex.npc.api.objects.NPC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A recorded movement: frames taken every {@code intervalTicks} ticks, stored in {@code .rec}
 * files.
 * <p>
 * File format (big-endian, as written by {@link DataOutputStream}): the magic {@code "NREC"}, the
 * format version, the session id, start and end time (epoch milliseconds), whether a player UUID
 * follows and its two halves, the interval in ticks, the frame count, then per frame the
 * timestamp, x, y, z, yaw and pitch.
 *
 * @param movements     the frames, in order
 * @param sessionId     an id of the recording session
 * @param startTime     when the recording started, in epoch milliseconds
 * @param endTime       when the recording ended, in epoch milliseconds
 * @param playerUUID    the recorded player, or the NPC of a synthetic recording
 * @param intervalTicks ticks between two frames
 */
public record MovementRecording(@NotNull List<MovementData> movements, long sessionId, long startTime, long endTime, @Nullable UUID playerUUID,
                                int intervalTicks)
{
    private static final int MAGIC = 0x4E524543;
    private static final int VERSION = 1;

    /**
     * Builds the recording of a straight move from {@code start} to {@code target}: four frames
     * per step, 50 milliseconds apart, eased in and out. The NPC faces the horizontal direction of
     * the move; a purely vertical move keeps its rotation.
     *
     * @param start         where the move starts
     * @param target        where the move ends
     * @param steps         the length of the move in steps, which sets the number of frames
     * @param intervalTicks the interval stored in the recording
     * @param npc           the NPC that moves
     * @return the recording
     */
    @NotNull
    public static MovementRecording createSyntheticRecording(@NotNull Location start, @NotNull Location target, long steps, int intervalTicks,
                                                             @NotNull NPC npc)
    {
        long frames = Math.max(1, steps * 4);
        float yaw = start.getYaw();
        float pitch = start.getPitch();
        Vector horizontal = target.toVector().subtract(start.toVector()).setY(0);
        if(horizontal.lengthSquared() > 0)
        {
            Location look = start.clone().setDirection(horizontal);
            yaw = look.getYaw();
            pitch = look.getPitch();
        }

        List<MovementData> movements = new ArrayList<>();
        for(long i = 0; i <= frames; i++)
        {
            double t = (double) i / frames;
            // Smoothstep: 0 at the start, 1 at the end, slow at both.
            double progress = t * t * (3 - 2 * t);
            movements.add(new MovementData(start.getX() + (target.getX() - start.getX()) * progress,
                    start.getY() + (target.getY() - start.getY()) * progress,
                    start.getZ() + (target.getZ() - start.getZ()) * progress, yaw, pitch, i * 50));
        }

        long startTime = System.currentTimeMillis();
        return new MovementRecording(movements, ThreadLocalRandom.current().nextLong(100000, 999999), startTime, startTime + frames * 50,
                npc.getUUID(), intervalTicks);
    }

    /**
     * Reads a recording written by {@link #saveToFile(File)}.
     *
     * @param file the file
     * @return the recording
     * @throws IOException if the file cannot be read or is no recording
     */
    @NotNull
    public static MovementRecording loadFromFile(@NotNull File file) throws IOException
    {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            if(in.readInt() != MAGIC || in.readInt() != VERSION)
                throw new IOException("Not a movement recording: " + file.getName());
            long sessionId = in.readLong();
            long startTime = in.readLong();
            long endTime = in.readLong();
            UUID playerUUID = in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
            int intervalTicks = in.readInt();
            int count = in.readInt();
            List<MovementData> movements = new ArrayList<>(count);
            for(int i = 0; i < count; i++)
            {
                long timestamp = in.readLong();
                movements.add(new MovementData(in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat(), timestamp));
            }
            return new MovementRecording(movements, sessionId, startTime, endTime, playerUUID, intervalTicks);
        }
    }

    /**
     * Writes the recording, replacing the file's content.
     *
     * @param file the file
     * @throws IOException if the file cannot be written
     */
    public void saveToFile(@NotNull File file) throws IOException
    {
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(sessionId);
            out.writeLong(startTime);
            out.writeLong(endTime);
            out.writeBoolean(playerUUID != null);
            if(playerUUID != null)
            {
                out.writeLong(playerUUID.getMostSignificantBits());
                out.writeLong(playerUUID.getLeastSignificantBits());
            }
            out.writeInt(intervalTicks);
            out.writeInt(movements.size());
            for(MovementData data : movements)
            {
                out.writeLong(data.timestamp());
                out.writeDouble(data.x());
                out.writeDouble(data.y());
                out.writeDouble(data.z());
                out.writeFloat(data.yaw());
                out.writeFloat(data.pitch());
            }
        }
    }

    /**
     * @return the time from the first to the last frame, in milliseconds
     */
    public long getDuration()
    {
        return movements.isEmpty() ? 0 : movements.getLast().timestamp() - movements.getFirst().timestamp();
    }

    /**
     * @return the number of frames
     */
    public int getMovementCount()
    {
        return movements.size();
    }

    /**
     * @return the first frame
     * @throws java.util.NoSuchElementException if the recording has no frames
     */
    @NotNull
    public MovementData getFirstMovement()
    {
        return movements.getFirst();
    }
}
