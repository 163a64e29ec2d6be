package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.packets.MoveEntityPacket;
import de.prinevex.npc.api.wrapper.packets.RotateHeadPacket;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Lets the NPC look around for a random time between a minimum and a maximum duration: it turns
 * its head and body step by step towards random directions within 90 degrees of where it faced
 * when the goal started, pausing briefly at each.
 */
public class LookAroundGoal extends Goal
{
    private static final long serialVersionUID = 1L;

    /**
     * Largest turn per tick, in degrees.
     */
    private static final float TURN_STEP = 12f;

    private int minDurationTicks;
    private int maxDurationTicks;

    private transient int remaining;
    private transient int pause;
    private transient float baseYaw;
    private transient float yaw;
    private transient float pitch;
    private transient float targetYaw;
    private transient float targetPitch;
    private transient EntityTargetGoal.LookController look;

    /**
     * Creates a look-around goal of medium priority.
     *
     * @param minDurationTicks the shortest run, in ticks
     * @param maxDurationTicks the longest run, in ticks
     */
    public LookAroundGoal(int minDurationTicks, int maxDurationTicks)
    {
        super(Priority.MEDIUM);
        this.minDurationTicks = minDurationTicks;
        this.maxDurationTicks = maxDurationTicks;
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A maximum below the minimum runs for exactly the minimum.
        remaining = minDurationTicks + random.nextInt(Math.max(0, maxDurationTicks - minDurationTicks) + 1);
        look = new EntityTargetGoal.LookController();
        baseYaw = yaw = npc.getLocation().getYaw();
        pitch = npc.getLocation().getPitch();
        pause = 0;
        pickTarget();
    }

    @Override
    public void tick(@NotNull NPC npc)
    {
        remaining--;
        if(pause > 0)
        {
            pause--;
            return;
        }

        // The yaw difference is wrapped into -180..180, so the NPC turns the short way round.
        float deltaYaw = ((targetYaw - yaw) % 360f + 540f) % 360f - 180f;
        float deltaPitch = targetPitch - pitch;
        if(Math.abs(deltaYaw) <= TURN_STEP && Math.abs(deltaPitch) <= TURN_STEP)
        {
            yaw = targetYaw;
            pitch = targetPitch;
            pause = 10 + ThreadLocalRandom.current().nextInt(21);
            pickTarget();
        }
        else
        {
            yaw += Math.clamp(deltaYaw, -TURN_STEP, TURN_STEP);
            pitch += Math.clamp(deltaPitch, -TURN_STEP, TURN_STEP);
        }
        turn(npc);
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return remaining > 0;
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return false;
    }

    private void pickTarget()
    {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        targetYaw = baseYaw + (float) random.nextDouble(-90, 90);
        targetPitch = (float) random.nextDouble(-30, 30);
    }

    /**
     * Stores the rotation on the NPC and sends the head and body rotation to its viewers.
     */
    private void turn(@NotNull NPC npc)
    {
        Location location = npc.getLocation();
        npc.setLocation(new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch));
        if(npc.entity == null)
            return;

        // 256 steps per turn, as in EntityTargetGoal.LookController.
        byte yawByte = (byte) (yaw * 256f / 360f);
        byte pitchByte = (byte) (pitch * 256f / 360f);
        RotateHeadPacket head = new RotateHeadPacket(npc.entity, yawByte);
        MoveEntityPacket.Rot body = new MoveEntityPacket.Rot(npc.entity.getId(), yawByte, pitchByte, npc.getServerPlayer().isOnGround());
        for(Player viewer : look.viewers(npc))
        {
            WrappedServerPlayer wrapped = WrappedServerPlayer.fromPlayer(viewer);
            wrapped.sendPacket(head);
            wrapped.sendPacket(body);
        }
    }

    /**
     * @return the shortest run, in ticks
     */
    public int getMinDuration()
    {
        return minDurationTicks;
    }

    /**
     * @param minDurationTicks the shortest run, in ticks
     */
    public void setMinDuration(int minDurationTicks)
    {
        this.minDurationTicks = minDurationTicks;
    }

    /**
     * @return the longest run, in ticks
     */
    public int getMaxDuration()
    {
        return maxDurationTicks;
    }

    /**
     * @param maxDurationTicks the longest run, in ticks
     */
    public void setMaxDuration(int maxDurationTicks)
    {
        this.maxDurationTicks = maxDurationTicks;
    }
}
