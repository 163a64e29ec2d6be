package de.prinevex.npc.api.pathfinding.movement;

import de.prinevex.npc.api.pathfinding.environment.BlockProfile;
import de.prinevex.npc.api.pathfinding.environment.WorldAccess;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateful per-tick motion executor that carries out the planner's phased move types (see {@link MoveType}): climbing, swimming, flying and gap-jump arcs.
 */
public final class PathMotion
{
    /** Vertical climbing speed upwards: 0.12 blocks/tick at base speed. */
    public static final double CLIMB_UP_SPEED = 0.12;
    /** Baseline walk speed (0.25 blocks/tick) that other speeds are scaled against. */
    public static final double BASE_SPEED = 0.25;
    /** Vertical climbing speed downwards: 0.15 blocks/tick at base speed. */
    public static final double CLIMB_DOWN_SPEED = 0.15;
    /** Vertical swim speed limit (0.12 blocks/tick at base speed). */
    public static final double SWIM_VERTICAL_SPEED = 0.12;
    /**
     * Used as a ceiling, not a multiplier: wading caps the speed factor at 0.75 but never raises a
     * slower block's factor.
     */
    private static final double WADE_FACTOR = 0.75;
    /**
     * During a climb, horizontal movement is allowed only once the remaining rise to the target is
     * at most this much.
     */
    private static final double STEP_UP = 0.55;
    /** Ticks the entity still counts as swimming after the last swim step. */
    private static final int SWIM_GRACE_TICKS = 6;

    /**
     * The motion computed for one tick.
     *
     * @param dx x delta to apply to the entity's position
     * @param dy y delta to apply to the entity's position
     * @param dz z delta to apply to the entity's position
     * @param onGround true once a jump reached its landing waypoint this tick
     */
    public record Step(double dx, double dy, double dz, boolean onGround)
    {
    }

    private final double entityHeight;
    private final NavCapabilities capabilities;
    private final JumpArc arc;
    /**
     * Counts down once per tick and is reset to SWIM_GRACE_TICKS on every swim step.
     */
    private int swimTicksLeft;
    private boolean climbingNow;

    private boolean arcActive;
    /**
     * -1 means no arc is bound to a waypoint; reset() restores it.
     */
    private int arcIndex = -1;
    private int arcTick;
    private int arcTicks;
    /**
     * The arc starts from the entity's actual position when the jump began, not from the takeoff
     * waypoint.
     */
    private double startX, startY, startZ;
    private double landX, landY, landZ;

    /** Convenience constructor using {@link NavCapabilities#DEFAULT}. */
    public PathMotion(double entityHeight)
    {
        this(entityHeight, NavCapabilities.DEFAULT);
    }

    public PathMotion(double entityHeight, @NotNull NavCapabilities capabilities)
    {
        this.entityHeight = entityHeight;
        this.capabilities = capabilities;
        // The arc is fetched once here, so later changes to the capabilities do not affect this
        // instance's arc.
        this.arc = capabilities.jumpArc();
    }

    /** True while the entity is swimming, including the {@link #SWIM_GRACE_TICKS grace window} after the last swim step. */
    public boolean isSwimming()
    {
        return swimTicksLeft > 0;
    }

    /** True while the current tick was spent climbing. */
    public boolean isClimbing()
    {
        return climbingNow;
    }

    /** Clear the jump-arc state. */
    public void reset()
    {
        arcActive = false;
        arcIndex = -1;
        arcTick = 0;
    }

    /** Whether a gap jump is currently in flight. */
    public boolean isJumping()
    {
        return arcActive;
    }

    /**
     * Runs one tick of phased movement.
     *
     * @param world the entity's world (water/climbable probes run against live terrain)
     * @param x     entity x
     * @param y     entity y
     * @param z     entity z
     * @param index the follower's current path index
     * @param moves the move type that entered each waypoint
     * @param points the planned waypoint positions
     * @param speed movement speed for this tick
     * @return a jump, fly, climb or swim delta, or {@code null} to let the normal steering/gravity movement run
     */
    @Nullable
    public Step tick(@NotNull World world, double x, double y, double z,
                     int index, @NotNull List<MoveType> moves, @NotNull List<Vector> points, double speed)
    {
        // Cleared on every call, including early returns, so isClimbing() reflects only the latest
        // tick.
        climbingNow = false;
        // Empty or mismatched lists fall back to normal steering without touching the swim or arc
        // state.
        if (points.isEmpty() || moves.size() != points.size()) return null;
        // An index past the end is clamped to the last waypoint.
        int i = Math.min(index, points.size() - 1);
        // Decremented before the swim check, so a swim step this tick puts it back to the full
        // grace window.
        if (swimTicksLeft > 0) swimTicksLeft--;

        if (arcActive)
        {
            // The arc continues only while the follower stays on the waypoint it was started for.
            // Any index change drops the arc.
            if (arcIndex == i) return advanceArc(x, y, z, speed);
            reset();
        }

        MoveType mt = moves.get(i);
        MoveType prev = i > 0 ? moves.get(i - 1) : MoveType.WALK;
        Vector target = points.get(i);
        // Requires i > 0 because startArc reads the previous waypoint as the takeoff. If the arc
        // is rejected, a GAP_JUMP falls through to the checks below.
        if (mt == MoveType.GAP_JUMP && i > 0 && capabilities.canGapJump() && startArc(i, points, x, y, z))
            return advanceArc(x, y, z, speed);
        if (mt == MoveType.FLY && capabilities.canFly()) return flyStep(target, x, y, z, speed);

        // Also applies to the waypoint after a CLIMB, so the entity finishes getting off the
        // ladder or wall.
        boolean climbMt = (capabilities.canClimb() || capabilities.canClimbWalls())
                && (mt == MoveType.CLIMB || prev == MoveType.CLIMB);
        boolean swimMt = capabilities.canSwim() && (mt == MoveType.SWIM || prev == MoveType.SWIM);
        if (!climbMt && !swimMt) return null;

        int bx = (int) Math.floor(x);
        // The +0.01 keeps a y just under a whole block, e.g. 64.995, in the upper cell (65).
        int by = (int) Math.floor(y + 0.01);
        int bz = (int) Math.floor(z);

        if (climbMt && isClimbCell(world, bx, by, bz))
        {
            climbingNow = true;
            return climbStep(mt, target, x, y, z, speed);
        }

        // Aquatic entities probe at mid-body, e.g. y 62.7 with height 0.8 gives floor(63.1) = 63.
        int waterY = capabilities.movement() == MovementMode.AQUATIC ? (int) Math.floor(y + entityHeight * 0.5) : by;
        if (swimMt && profileAt(world, bx, waterY, bz).isWater())
        {
            swimTicksLeft = SWIM_GRACE_TICKS;
            return swimStep(target, x, y, z, speed);
        }
        return null;
    }

    /** Whether the cell at the entity's feet can be climbed: a ladder/vine, an open or openable trapdoor above a climbable cell, or, with wall climbing, a free cell next to a solid wall. */
    private boolean isClimbCell(@NotNull World world, int bx, int by, int bz)
    {
        BlockProfile p = profileAt(world, bx, by, bz);
        if (capabilities.canClimb())
        {
            if (p.isClimbable()) return true;
            // A trapdoor counts only with a climbable cell below it, and when closed only if it is
            // openable and doors may be opened.
            if (p.isTrapdoor() && (p.isOpenTrapdoor() || p.isOpenable() && capabilities.canOpenDoors())
                    && profileAt(world, bx, by - 1, bz).isClimbable()) return true;
        }
        if (!capabilities.canClimbWalls()) return false;
        // A wall-climb cell must itself be passable, not dangerous and not water.
        if (p.hasCollision() || p.dangerous() || p.isWater()) return false;
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] s : sides)
        {
            BlockProfile n = profileAt(world, bx + s[0], by, bz + s[1]);
            // A neighbour counts as a wall only if its top is at least 0.8, so a half-height block
            // at 0.5 does not count.
            if (n.hasCollision() && n.topY() >= 0.8) return true;
        }
        return false;
    }

    /**
     * Arrival criteria for climb, swim and fly waypoints; {@code false} while a jump to this waypoint is in flight; {@code null} keeps the default behaviour.
     */
    @Nullable
    public Boolean reachedOverride(int index, @NotNull List<MoveType> moves, double dx, double dy, double dz)
    {
        if (index < 0 || index >= moves.size()) return null;
        // Reporting "not reached" keeps the follower from advancing its index while the entity is
        // still in the air.
        if (arcActive && arcIndex == index) return false;
        double h = Math.hypot(dx, dz);
        return switch (moves.get(index))
        {
            // Climb needs 0.2 horizontal and 0.12 vertical. Swim needs 0.25 and 0.3, and also
            // applies to aquatic movers that cannot swim. Fly uses 0.3 in 3D.
            case CLIMB -> capabilities.canClimb() ? h <= 0.2 && Math.abs(dy) <= 0.12 : null;
            case SWIM -> !capabilities.canSwim() && capabilities.movement() != MovementMode.AQUATIC
                    ? null : h <= 0.25 && Math.abs(dy) <= 0.3;
            case FLY -> capabilities.canFly() ? Math.sqrt(h * h + dy * dy) <= 0.3 : null;
            default -> null;
        };
    }

    /** Movement-speed modifier for the entity's current position: slowing blocks below, at the feet or at the head, and wading (0.75) in water. */
    public double speedFactor(@NotNull World world, double x, double y, double z)
    {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        BlockProfile below = profileAt(world, bx, (int) Math.floor(y - 0.01), bz);
        BlockProfile feet = profileAt(world, bx, (int) Math.floor(y + 0.01), bz);
        BlockProfile head = profileAt(world, bx, (int) Math.floor(y + entityHeight - 0.1), bz);
        // The slowest of the three cells wins.
        double factor = Math.min(below.speedFactor(), Math.min(feet.speedFactor(), head.speedFactor()));
        if (feet.isWater()) factor = Math.min(factor, WADE_FACTOR);
        return factor;
    }

    /* ---------------- gap-jump arcs ---------------- */

    /** Ratio of the given speed to {@link #BASE_SPEED}, never below 0.1. */
    private static double speedScale(double speed)
    {
        // Example: speed 0.125 gives 0.5, and speed 0 gives the 0.1 floor rather than stopping
        // vertical motion.
        return Math.max(0.1, speed / BASE_SPEED);
    }

    private boolean startArc(int index, @NotNull List<Vector> points, double x, double y, double z)
    {
        Vector takeoff = points.get(index - 1);
        Vector landing = points.get(index);
        // The jump starts only within 0.6 blocks of the takeoff point, with the landing at most 8
        // blocks away horizontally and at least 2 flight ticks. Otherwise no arc state changes.
        double approachDist = Math.hypot(x - takeoff.getX(), z - takeoff.getZ());
        double segDist = Math.hypot(landing.getX() - x, landing.getZ() - z);
        int ticks = arc.ticksTo(landing.getY() - y);
        if (approachDist > 0.6 || segDist > 8.0 || ticks < 2) return false;
        arcActive = true;
        arcIndex = index;
        arcTick = 0;
        arcTicks = ticks;
        startX = x;
        startY = y;
        startZ = z;
        landX = landing.getX();
        landY = landing.getY();
        landZ = landing.getZ();
        return true;
    }

    @NotNull
    private Step advanceArc(double x, double y, double z, double speed)
    {
        double totalDistance = Math.hypot(landX - startX, landZ - startZ);
        double nextFraction;
        boolean landed;
        // A purely vertical jump has no distance to measure progress against, so it advances one
        // arc tick per call.
        if (totalDistance < 1.0E-6)
        {
            arcTick++;
            landed = arcTick >= arcTicks;
            nextFraction = Math.min(1.0, (double) arcTick / arcTicks);
        }
        else
        {
            // Advance horizontally by the speed along the segment; the height follows from the arc.
            double currentDistance = Math.hypot(x - startX, z - startZ);
            // Progress is measured from the entity's actual position, so a blocked entity does not
            // get ahead of the arc. Example: total 3.0, covered 1.0, speed 0.27 gives fraction
            // 1.27 / 3 ≈ 0.423.
            double targetDistance = Math.min(totalDistance, currentDistance + speed);
            nextFraction = targetDistance / totalDistance;
            // Tolerance absorbs rounding when targetDistance has been capped at totalDistance.
            landed = nextFraction >= 0.999999;
        }

        double nextX = startX + (landX - startX) * nextFraction;
        double nextZ = startZ + (landZ - startZ) * nextFraction;
        // The horizontal fraction selects the arc tick, e.g. 0.423 of 10 ticks gives tick 4. The
        // height is then relative to startY.
        int mappedTick = (int) Math.round(nextFraction * arcTicks);
        // The landing tick snaps exactly to the waypoint height instead of the arc height.
        double targetY = landed ? landY : startY + arc.heightOf(mappedTick);
        if (landed) arcActive = false;
        return new Step(nextX - x, targetY - y, nextZ - z, landed);
    }

    @NotNull
    private Step climbStep(@NotNull MoveType mt, @NotNull Vector target, double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double hDist = Math.hypot(dx, dz);
        // Close to the waypoint's column a climb move only drifts slowly sideways.
        boolean climbUpHere = mt == MoveType.CLIMB && hDist < 0.35;
        double s = speedScale(speed);
        double vy;
        // Within 0.03 of the target height, the rest is covered in one step.
        if (Math.abs(dy) <= 0.03) vy = dy;
        else vy = dy > 0 ? Math.min(dy, CLIMB_UP_SPEED * s) : Math.max(dy, -CLIMB_DOWN_SPEED * s);
        double hdx = 0.0;
        double hdz = 0.0;
        if (hDist > 1e-6)
        {
            double spd;
            if (climbUpHere) spd = Math.min(hDist, 0.08 * s);
            else if (dy <= STEP_UP) spd = Math.min(hDist, speed * 0.8);
            else spd = 0; // target still too high: climb first
            hdx = dx / hDist * spd;
            hdz = dz / hDist * spd;
        }
        return new Step(hdx, vy, hdz, false);
    }

    @NotNull
    private Step flyStep(@NotNull Vector target, double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0e-6) return new Step(0.0, 0.0, 0.0, false);
        // flyStep is the straight 3D translation to the waypoint.
        double scale = Math.min(speed * capabilities.flySpeedFactor(), dist) / dist;
        return new Step(dx * scale, dy * scale, dz * scale, false);
    }

    @NotNull
    private Step swimStep(@NotNull Vector target, double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0e-6) return new Step(0.0, 0.0, 0.0, false);
        double scale = Math.min(speed * capabilities.swimSpeedFactor(), dist) / dist;
        // Non-aquatic swimmers rise or sink at most 0.12 per tick at base speed, while aquatic
        // ones use their full swim speed vertically.
        double verticalLimit = capabilities.movement() == MovementMode.AQUATIC
                ? speed * capabilities.swimSpeedFactor()
                : SWIM_VERTICAL_SPEED * speedScale(speed);
        // Only the vertical part is clamped; the horizontal part keeps the unclamped scale.
        double vy = Math.clamp(dy * scale, -verticalLimit, verticalLimit);
        return new Step(dx * scale, vy, dz * scale, false);
    }

    private static @NotNull BlockProfile profileAt(@NotNull World world, int x, int y, int z)
    {
        // Cells outside the build height or rejected by WorldAccess.canAccess read as EMPTY
        // without reading the block.
        if (y < world.getMinHeight() || y >= world.getMaxHeight() || !WorldAccess.canAccess(world, x, z))
            return BlockProfile.EMPTY;
        Material type = world.getType(x, y, z);
        // Air returns EMPTY without building a profile from block data.
        if (type.isAir()) return BlockProfile.EMPTY;
        return BlockProfile.of(world.getBlockData(x, y, z), world, x, y, z);
    }
}
