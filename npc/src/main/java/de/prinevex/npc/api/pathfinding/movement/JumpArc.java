package de.prinevex.npc.api.pathfinding.movement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The deterministic vertical jump arc, simulated tick by tick: each tick, height rises by the
 * current velocity, then velocity is pulled down by {@value #GRAVITY} and dragged by
 * {@value #DRAG}.
 */
public final class JumpArc {

    /** The standard jump velocity. */
    public static final double JUMP_VELOCITY = 0.42;

    /**
     * Each tick, gravity is added first and drag is applied second; swapping the order changes
     * every height in the tables.
     */
    public static final double GRAVITY = -0.08;
    public static final double DRAG = 0.98;

    /** Ticks simulated. */
    public static final int MAX_TICKS = 80;

    /** The standard player jump arc. */
    public static final JumpArc DEFAULT = new JumpArc(JUMP_VELOCITY);

    /** Free-fall drop sums starting at rest: tick 0 = 0, tick k = sum of the first k velocities. */
    private static final double[] FALL = new double[MAX_TICKS + 1];

    /** Per-velocity cache, so each arc is simulated once. */
    private static final Map<Long, JumpArc> CACHE;

    static
    {
        double v = 0.0;
        for (int k = 1; k <= MAX_TICKS; k++)
        {
            // The values are negative drops: tick 1 gives (0 - 0.08) * 0.98 = -0.0784, and FALL[2]
            // = -0.0784 - 0.155232 = -0.233632.
            v = (v + GRAVITY) * DRAG;
            FALL[k] = FALL[k - 1] + v;
        }
        CACHE = new ConcurrentHashMap<>();
    }

    private final double velocity;
    private final double[] height = new double[MAX_TICKS + 1];
    private final double apex;

    private JumpArc(double velocity)
    {
        this.velocity = velocity;
        double v = velocity;
        // Tick 1 rises by the full take-off velocity, and gravity and drag only start at tick 2;
        // height[0] stays 0. For 0.42, height[2] = 0.42 + 0.3332 = 0.7532.
        height[1] = velocity;
        double max = velocity;
        for (int k = 2; k <= MAX_TICKS; k++)
        {
            v = (v + GRAVITY) * DRAG;
            height[k] = height[k - 1] + v;
            max = Math.max(max, height[k]);
        }
        this.apex = max;
    }

    /** The arc for a specific jump velocity (cached per 0.0001). */
    @NotNull
    public static JumpArc forVelocity(double velocity)
    {
        // Requests outside 0.2..1.6 get the boundary arcs.
        double clamped = Math.clamp(velocity, 0.2, 1.6);
        if (Math.abs(clamped - JUMP_VELOCITY) < 1e-4)
            return DEFAULT;
        // The key rounds to 0.0001 and the arc is built from the rounded value, so nearby
        // velocities share one arc.
        return CACHE.computeIfAbsent(Math.round(clamped * 10000), k -> new JumpArc(k / 10000.0));
    }

    /** The arc reaching at least {@code apexHeight} blocks, with the smallest fitting velocity. */
    @NotNull
    public static JumpArc forHeight(double apexHeight)
    {
        // The default arc's apex is about 1.2522 (0.42 + 0.3332 + 0.2481 + 0.1648 + 0.0831 +
        // 0.0030), so requests near 1.25 that it reaches reuse it.
        if (Math.abs(apexHeight - 1.25) < 0.011 && apexHeight <= DEFAULT.apex())
            return DEFAULT;
        // Apex height is increasing in velocity — binary search the smallest that reaches it.
        double lo = 0.2;
        double hi = 1.6;
        // Forty halvings of the 1.4-wide range go far below the 0.0001 cache step. Every probe
        // caches an arc. A height above the 1.6 arc's apex leaves hi at 1.6.
        for (int i = 0; i < 40; i++)
        {
            double mid = (lo + hi) / 2.0;
            if (forVelocity(mid).apex() >= apexHeight)
                hi = mid;
            else
                lo = mid;
        }
        return forVelocity(hi);
    }

    public double velocity()
    {
        return velocity;
    }

    /** The height gained {@code tick} ticks after take-off (tick clamped to the simulated range). */
    public double heightOf(int tick)
    {
        // Negative ticks give 0, and ticks past MAX_TICKS give the last simulated height.
        return height[Math.clamp(tick, 0, MAX_TICKS)];
    }

    /**
     * The first tick at which the arc is descending and the height is at or below {@code dy}.
     * {@code -1} when no simulated tick matches.
     */
    public int ticksTo(double dy)
    {
        // The loop starts at 2 because it compares against the previous tick. The descent test
        // skips the rising side, so dy is matched on the way down only.
        for (int k = 2; k <= MAX_TICKS; k++)
        {
            if (height[k] < height[k - 1] && height[k] <= dy)
                return k;
        }
        return -1;
    }

    /** The maximum height gained during the arc. */
    public double apex()
    {
        return apex;
    }

    /** The free-fall drop after {@code tick} ticks from rest. */
    public static double fallOffset(int tick)
    {
        // The result is a negative offset; ticks beyond the table clamp to it.
        return FALL[Math.clamp(tick, 0, MAX_TICKS)];
    }
}
