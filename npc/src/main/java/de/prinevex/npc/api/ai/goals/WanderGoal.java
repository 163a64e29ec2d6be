package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.LocationUtils;

import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Lets the NPC walk to random spots within a radius around the place where the goal first ran,
 * resting for a random delay between two walks.
 */
public class WanderGoal extends PathfindingGoal
{
    private static final long serialVersionUID = 1L;

    /**
     * Iteration limit of each search for a spot.
     */
    private static final int MAX_ITERATIONS = 2000;

    private int radius;
    private int minDelay;
    private int maxDelay;
    private double speed;

    private transient Location home;
    /**
     * When the next walk may start, in milliseconds since the epoch.
     */
    private transient long nextWalk;

    /**
     * Creates a wander goal of medium priority.
     *
     * @param radius   how far from its home the NPC wanders, in blocks
     * @param minDelay the shortest rest between two walks, in ticks
     * @param maxDelay the longest rest between two walks, in ticks
     * @param speed    the walking speed
     */
    public WanderGoal(int radius, int minDelay, int maxDelay, double speed)
    {
        super(Priority.MEDIUM);
        this.radius = radius;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.speed = speed;
    }

    @Override
    public boolean canUse(@NotNull NPC npc)
    {
        return System.currentTimeMillis() >= nextWalk && super.canUse(npc);
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        Location from = npc.getLocation().clone();
        if(home == null || home.getWorld() != from.getWorld())
            home = from;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location target = home.clone().add(random.nextInt(-radius, radius + 1), 0, random.nextInt(-radius, radius + 1));
        // The spot is moved to a height the NPC can stand at; without one the NPC rests instead.
        OptionalInt y = LocationUtils.findSafeY(target, npc);
        if(y.isEmpty())
        {
            rest();
            return;
        }
        target.setY(y.getAsInt());
        walk(npc, List.of(from, target), null, MAX_ITERATIONS, true, speed, true);
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return walking;
    }

    @Override
    public void stop(@NotNull NPC npc)
    {
        stopWalking(npc);
        rest();
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return !walking;
    }

    private void rest()
    {
        // 50 ms per tick; a maximum below the minimum rests for exactly the minimum.
        int delay = minDelay + ThreadLocalRandom.current().nextInt(Math.max(0, maxDelay - minDelay) + 1);
        nextWalk = System.currentTimeMillis() + delay * 50L;
    }

    /**
     * @return how far from its home the NPC wanders, in blocks
     */
    public int getRadius()
    {
        return radius;
    }

    /**
     * @param radius how far from its home the NPC wanders, in blocks
     */
    public void setRadius(int radius)
    {
        this.radius = radius;
    }

    /**
     * @return the shortest rest between two walks, in ticks
     */
    public int getMinDelay()
    {
        return minDelay;
    }

    /**
     * @param minDelay the shortest rest between two walks, in ticks
     */
    public void setMinDelay(int minDelay)
    {
        this.minDelay = minDelay;
    }

    /**
     * @return the longest rest between two walks, in ticks
     */
    public int getMaxDelay()
    {
        return maxDelay;
    }

    /**
     * @param maxDelay the longest rest between two walks, in ticks
     */
    public void setMaxDelay(int maxDelay)
    {
        this.maxDelay = maxDelay;
    }

    /**
     * @return the walking speed
     */
    public double getSpeed()
    {
        return speed;
    }

    /**
     * @param speed the walking speed
     */
    public void setSpeed(double speed)
    {
        this.speed = speed;
    }
}
