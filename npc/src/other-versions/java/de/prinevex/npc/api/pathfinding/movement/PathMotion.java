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
 * Per-tick movement for pathfinding NPCs: converts the current waypoint into a displacement step
 * for planned gap jumps, flying, climbing and swimming. Where none of these applies, {@link #tick}
 * returns {@code null} and the plain walker moves the entity.
 *
 * <p>Per-entity state (climb flag, swim latch, jump arc) is held in this instance.
 */
public final class PathMotion
{

    // ── vertical speeds (blocks/tick at BASE_SPEED) ───────
    /** Climb-up speed per tick. */
    public static final double CLIMB_UP_SPEED = 0.12;
    /** Reference speed at which the vertical speeds are given. */
    public static final double BASE_SPEED = 0.25;
    /** Climb-down speed per tick. */
    public static final double CLIMB_DOWN_SPEED = 0.15;
    /** Vertical swim speed per tick. */
    public static final double SWIM_VERTICAL_SPEED = 0.12;

    /**
     * Upper bound for the speed factor while the feet are in water.
     */
    private static final double WADE_FACTOR = 0.75;

    /**
     * Max Δy at which a non-vertical climb step still pushes horizontally toward the target;
     * above it the climb step is purely vertical.
     */
    private static final double STEP_UP = 0.55;

    /**
     * Number of ticks {@link #isSwimming()} stays {@code true} after a swim step.
     */
    private static final int SWIM_GRACE_TICKS = 6;

    /** Body height of the NPC — used for the head block and for sampling water at mid-body. */
    private final double entityHeight;

    /** Fixed per-species capabilities — swimming/climbing eligibility, fly/swim speeds. */
    private final NavCapabilities capabilities;
    /** The species' jump arc. */
    private final JumpArc arc;

    /** Remaining ticks for which {@link #isSwimming()} reports {@code true}. */
    private int swimTicksLeft;

    /** Whether the last {@link #tick} took a climb step on a climbable block. */
    private boolean climbingNow;

    /**
     * Set by startArc and cleared by reset or by the landing step in advanceArc; while set, tick
     * skips all other move types for the arc's waypoint.
     */
    private boolean arcActive;

    /**
     * Waypoint index the active arc belongs to, or -1 when no arc is running.
     */
    private int arcIndex = -1;

    private int arcTick;

    /**
     * Arc length in ticks from JumpArc.ticksTo; startArc only accepts values of at least 2.
     */
    private int arcTicks;

    /**
     * Entity position when the arc started; together with the landing point it fixes the arc's
     * horizontal line.
     */
    private double startX;

    private double startY;

    private double startZ;

    /**
     * Landing point, copied from the GAP_JUMP waypoint when the arc starts.
     */
    private double landX;

    private double landY;

    private double landZ;

    /**
     * @param entityHeight the species' body height in blocks.
     */
    public PathMotion(double entityHeight)
    {
        this(entityHeight, NavCapabilities.DEFAULT);
    }

    /**
     * @param entityHeight the species' body height in blocks.
     * @param capabilities the species' fixed capabilities.
     */
    public PathMotion(double entityHeight, @NotNull NavCapabilities capabilities)
    {
        this.entityHeight = entityHeight;
        this.capabilities = capabilities;
        this.arc = capabilities.jumpArc();
    }

    /** @return {@code true} while a swim step was taken within the last few ticks. */
    public boolean isSwimming()
    {
        return swimTicksLeft > 0;
    }

    /** @return {@code true} when the last {@link #tick} took a CLIMB step on a climbable block. */
    public boolean isClimbing()
    {
        return climbingNow;
    }

    /** Cancels an active jump arc. */
    public void reset()
    {
        this.arcActive = false;
        this.arcIndex = -1;
        this.arcTick = 0;
    }

    /**
     * @return {@code true} while a planned jump arc is in progress.
     */
    public boolean isJumping()
    {
        return arcActive;
    }

    /**
     * Per-tick step toward the current waypoint for jump, fly, climb and swim moves.
     *
     * @param world      world for block/water sampling
     * @param x          current entity X
     * @param y          current entity foot Y
     * @param z          current entity Z
     * @param index      index of the current waypoint in {@code points}
     * @param moves      move type per waypoint (same size as {@code points})
     * @param points     path waypoints
     * @param speed      base walker speed
     * @return the step, or {@code null} to leave the move to the walker
     */
    @Nullable
    public Step tick(@NotNull World world, double x, double y, double z,
                     int index, @NotNull List<MoveType> moves, @NotNull List<Vector> points,
                     double speed)
    {
        // Cleared on every call, including early returns, so isClimbing reflects only this tick.
        climbingNow = false;
        // Mismatched lists cannot be paired by index, so the walker takes over.
        if (points.isEmpty() || moves.size() != points.size())
        {
            return null;
        }
        // An index past the end is treated as the last waypoint.
        index = Math.min(index, points.size() - 1);

        // The swim latch counts down on every call, whatever move is taken, so isSwimming turns
        // false SWIM_GRACE_TICKS calls after the last swim step.
        if (swimTicksLeft > 0)
        {
            swimTicksLeft--;
        }

        if (arcActive)
        {
            // The arc is tied to one waypoint; once the walker moves to another index, the arc is
            // dropped and the new waypoint is handled normally.
            if (arcIndex != index)
            {
                this.reset();
            } else
            {
                return advanceArc(x, y, z, speed);
            }
        }

        MoveType type = moves.get(index);
        // The first waypoint has no previous segment and is treated as following a WALK.
        MoveType before = index > 0 ? moves.get(index - 1) : MoveType.WALK;
        Vector target = points.get(index);

        // index > 0 is required because startArc uses points[index - 1] as the take-off point.
        if (type == MoveType.GAP_JUMP && index > 0 && capabilities.canGapJump())
        {
            // When the jump cannot start, the GAP_JUMP waypoint falls through to the fly, climb
            // and swim checks and usually ends up with the walker.
            if (startArc(index, points, x, y, z))
            {
                return advanceArc(x, y, z, speed);
            }
        }

        if (type == MoveType.FLY && capabilities.canFly())
        {
            return flyStep(target, x, y, z, speed);
        }

        // Climbing applies when the species can climb and the current or previous segment is a CLIMB.
        boolean climbAllowed = capabilities.canClimb() || capabilities.canClimbWalls();
        boolean climbing = climbAllowed && (type == MoveType.CLIMB || before == MoveType.CLIMB);

        boolean swimEdge = capabilities.canSwim() && (type == MoveType.SWIM || before == MoveType.SWIM);

        if (!climbing && !swimEdge)
        {
            return null;
        }

        int bx = (int) Math.floor(x);
        // The epsilon keeps a foot lying a hair under a block top in that block; for example y =
        // 63.995 gives block 64.
        int by = (int) Math.floor(y + 0.01);   // foot block (tiny epsilon)
        int bz = (int) Math.floor(z);

        // CLIMB takes over only inside a climbable cell; otherwise it falls through.
        if (climbing && isClimbCell(world, bx, by, bz))
        {
            this.climbingNow = true;
            return climbStep(type, target, x, y, z, speed);
        }

        // Aquatic species sample water at mid-body, others at the feet.
        int waterY = capabilities.movement() == MovementMode.AQUATIC ? (int) Math.floor(y + entityHeight * 0.5) : by;

        if (swimEdge && profileAt(world, bx, waterY, bz).isWater())
        {
            // The latch is refreshed on every swim step, so isSwimming stays true through short
            // dry spots.
            this.swimTicksLeft = SWIM_GRACE_TICKS;
            return swimStep(target, x, y, z, speed);
        }
        return null;
    }

    /**
     * Whether the entity's cell allows a climb step.
     */
    private boolean isClimbCell(@NotNull World world, int bx, int by, int bz)
    {
        BlockProfile p = profileAt(world, bx, by, bz);
        if (capabilities.canClimb())
        {
            if (p.isClimbable())
            {
                return true;
            }
            // An open (or openable) trapdoor counts when it sits on a climbable block.
            if (p.isTrapdoor() && (p.isOpenTrapdoor() || p.isOpenable() && capabilities.canOpenDoors()) && profileAt(world, bx, by - 1, bz).isClimbable())
            {
                return true;
            }
        }
        // Wall climbing: from a passable, safe, dry cell next to a solid block.
        if (capabilities.canClimbWalls() && !p.hasCollision() && !p.dangerous() && !p.isWater())
        {
            // Only the four side neighbours are checked, with no diagonals and no blocks above or
            // below.
            for (int[] d : new int[][]{
                    {1, 0}, {-1, 0}, {0, 1}, {0, -1}
            })
            {
                BlockProfile n = profileAt(world, bx + d[0], by, bz + d[1]);
                // Only a (nearly) full-height neighbour counts.
                if (n.hasCollision() && n.topY() >= 0.8)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether waypoint {@code index} counts as reached under the climb/swim/fly tolerances, or
     * {@code null} to decide normally. A waypoint with an active jump arc is never reached.
     */
    @Nullable
    public Boolean reachedOverride(int index,
                                   @NotNull List<MoveType> moves,
                                   double dx, double dy, double dz)
    {
        if (index < 0 || index >= moves.size())
        {
            return null;
        }
        // Holding the waypoint unreached keeps the walker from advancing the index mid-jump, which
        // would drop the arc in tick.
        if (arcActive && this.arcIndex == index)
        {
            return Boolean.FALSE;
        }
        double hz = Math.hypot(dx, dz);
        return switch (moves.get(index))
        {
            case CLIMB -> capabilities.canClimb()
                    ? hz <= 0.2 && Math.abs(dy) <= 0.12
                    : null;
            // Aquatic species get the swim tolerance even without canSwim.
            case SWIM -> capabilities.canSwim() || capabilities.movement() == MovementMode.AQUATIC
                    ? hz <= 0.25 && Math.abs(dy) <= 0.3
                    : null;
            case FLY -> capabilities.canFly()
                    ? Math.sqrt(hz * hz + dy * dy) <= 0.3
                    : null;
            default -> null;
        };
    }

    /**
     * Movement-speed multiplier from the blocks below, at the feet and at the head;
     * capped at {@link #WADE_FACTOR} while the feet are in water.
     */
    public double speedFactor(@NotNull World world, double x, double y, double z)
    {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);

        // ±0.01 separates the block under the feet from the one the feet stand in; the head sample
        // sits 0.1 below the top of the body.
        BlockProfile below = profileAt(world, bx, (int) Math.floor(y - 0.01), bz);
        BlockProfile feet = profileAt(world, bx, (int) Math.floor(y + 0.01), bz);
        BlockProfile head = profileAt(world, bx, (int) Math.floor(y + entityHeight - 0.1), bz);

        // The slowest of the three blocks sets the factor.
        double factor = Math.min(below.speedFactor(), Math.min(feet.speedFactor(), head.speedFactor()));
        if (feet.isWater())
        {
            factor = Math.min(factor, WADE_FACTOR);
        }

        return factor;
    }

    /**
     * Starts a planned jump when the entity is near the take-off point, the landing is within
     * reach and the arc lasts at least two ticks.
     */
    private boolean startArc(int index, @NotNull List<Vector> points, double x, double y, double z)
    {
        Vector from = points.get(index - 1);
        Vector to = points.get(index);
        double takeOff = Math.hypot(x - from.getX(), z - from.getZ());
        double landing = Math.hypot(to.getX() - x, to.getZ() - z);
        // The arc length depends on the height difference between the landing and the current
        // feet.
        int length = arc.ticksTo(to.getY() - y);

        // The jump starts only within 0.6 blocks of the take-off waypoint and with a landing at
        // most 8 blocks away horizontally.
        if (takeOff > 0.6 || landing > 8 || length < 2)
        {
            return false;
        }
        this.arcActive = true;
        this.arcIndex = index;
        this.arcTick = 0;
        this.arcTicks = length;
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.landX = to.getX();
        this.landY = to.getY();
        this.landZ = to.getZ();
        return true;
    }

    /**
     * One step along the active jump arc, expressed as a displacement; marks the landing step as
     * on ground and ends the arc there.
     */
    @NotNull
    private Step advanceArc(double x, double y, double z, double speed)
    {
        // Stays constant for the whole arc because start and landing are fixed in startArc.
        double total = Math.hypot(landX - startX, landZ - startZ);
        double frac;
        boolean landed;
        if (total < 1.0E-6)
        {
            // Landing straight above or below the start: advance by ticks.
            this.arcTick++;
            landed = this.arcTick >= this.arcTicks;
            frac = Math.min(1.0, (double) this.arcTick / this.arcTicks);
        } else
        {
            // Progress by horizontal distance, at most speed * 1.2 beyond the distance covered.
            double covered = Math.hypot(x - startX, z - startZ);
            // Progress follows the distance actually covered plus a lead of speed * 1.2, so a
            // blocked entity does not rush along the arc. For example, total 3, speed 0.25 and
            // covered 0 give frac 0.1.
            double passed = Math.min(total, covered + speed * 1.2);
            frac = passed / total;
            landed = frac >= 1.0 - 1.0E-6;
        }
        double px = startX + (landX - startX) * frac;
        double pz = startZ + (landZ - startZ) * frac;
        // Converts progress to an arc tick for the height lookup: frac 0.5 with 10 ticks reads
        // heightOf(5).
        int added = (int) Math.round(frac * arcTicks);
        // The landing step snaps exactly to the landing height instead of the arc's last sample.
        double py = landed ? landY : startY + arc.heightOf(added);
        if (landed)
        {
            this.arcActive = false;
        }
        // Returned as a displacement from the current position, not as an absolute point.
        return new Step(px - x, py - y, pz - z, landed);
    }

    /**
     * Climbing step toward {@code target}.
     *
     * <ul>
     *   <li>The vertical step is capped at {@link #CLIMB_UP_SPEED} upward and
     *       {@link #CLIMB_DOWN_SPEED} downward, scaled with the walker speed.</li>
     *   <li>{@code verticalMove} (CLIMB and Δxz &lt; 0.35): only a slow horizontal reposition.</li>
     *   <li>Otherwise a horizontal push only for Δy ≤ {@link #STEP_UP}; higher climbs are purely
     *       vertical.</li>
     * </ul>
     */
    @NotNull
    private Step climbStep(@NotNull MoveType type,
                           @NotNull Vector target, double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double horiz = Math.hypot(dx, dz);

        boolean verticalMove = type == MoveType.CLIMB && horiz < 0.35;

        // vertical step scaled with the walker speed
        double k = speedScale(speed);
        double dyStep;
        // A residual within 0.03 is taken whole, so the target height is reached exactly.
        if (Math.abs(dy) <= 0.03)
        {
            dyStep = dy;
        } else if (dy > 0)
        {
            // At speed 0.5, k = 2 and the climb is capped at 0.24 per tick.
            dyStep = Math.min(dy, CLIMB_UP_SPEED * k);
        } else
        {
            dyStep = Math.max(dy, -CLIMB_DOWN_SPEED * k);
        }

        double hx = 0;
        double hz = 0;
        if (horiz > 1.0E-6)
        {
            double hSpeed;
            if (verticalMove)
            {
                hSpeed = Math.min(horiz, 0.08 * k);   // reposition, not climb
            } else if (dy <= STEP_UP)
            {
                hSpeed = Math.min(horiz, speed * 0.8);          // walk-push into the landing block
            } else
            {
                hSpeed = 0;   // real climb: purely vertical
            }
            // Unit direction times hSpeed; a purely vertical target (horiz ≈ 0) gets no horizontal
            // part.
            hx = (dx / horiz) * hSpeed;
            hz = (dz / horiz) * hSpeed;
        }
        return new Step(hx, dyStep, hz, false);
    }

    /**
     * Flight: direct movement toward the target, capped at
     * {@code speed * }{@link NavCapabilities#flySpeedFactor()}.
     */
    @NotNull
    private Step flyStep(@NotNull Vector target,
                         double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-6)
        {
            return new Step(0, 0, 0, false);
        }
        double limit = speed * capabilities.flySpeedFactor();
        // f is at most 1, so the step never overshoots the target.
        double f = Math.min(limit, dist) / dist;
        return new Step(dx * f, dy * f, dz * f, false);
    }

    /**
     * Swimming step straight at the target, capped at
     * {@code speed * }{@link NavCapabilities#swimSpeedFactor()}.
     */
    @NotNull
    private Step swimStep(@NotNull Vector target,
                          double x, double y, double z, double speed)
    {
        double dx = target.getX() - x;
        double dy = target.getY() - y;
        double dz = target.getZ() - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-6)
        {
            return new Step(0, 0, 0, false);
        }

        double f = Math.min(speed * capabilities.swimSpeedFactor(), dist) / dist;

        // Aquatic species rise and sink at full swim speed; others no faster than they climb.
        double rise = capabilities.movement() == MovementMode.AQUATIC
                ? speed * capabilities.swimSpeedFactor()
                : CLIMB_UP_SPEED * speedScale(speed);
        // Vertical speed is clamped separately. At speed 0.25 a non-aquatic swimmer rises or sinks
        // at most 0.12 per tick.
        double vy = Math.clamp(dy * f, -rise, rise);

        return new Step(dx * f, vy, dz * f, false);
    }

    /** Ratio of the walker speed to {@link #BASE_SPEED}, at least 0.1. */
    private static double speedScale(double speed)
    {
        // The 0.1 floor keeps climbing moving even at speed 0 or below: up to 0.012 per tick.
        return Math.max(0.1, speed / BASE_SPEED);
    }

    /** A block's {@link BlockProfile} at a position — air, out-of-height and inaccessible positions read as empty. */
    @NotNull
    private static BlockProfile profileAt(@NotNull World world, int x, int y, int z)
    {
        // Positions outside the world height or not accessible are never read from the world.
        if (y < world.getMinHeight() || y >= world.getMaxHeight() || !WorldAccess.canAccess(world, x, z))
        {
            return BlockProfile.EMPTY;
        }
        Material type = world.getType(x, y, z);
        if (type.isAir())
        {
            return BlockProfile.EMPTY;
        }
        return BlockProfile.of(world.getBlockData(x, y, z), world, x, y, z);
    }

    /**
     * One movement step: desired displacement plus whether the entity ends on the ground.
     */
    public record Step(double dx, double dy, double dz, boolean onGround)
    {
    }
}
