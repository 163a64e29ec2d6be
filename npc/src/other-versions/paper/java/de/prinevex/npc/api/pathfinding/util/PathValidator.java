package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
import de.prinevex.npc.api.pathfinding.environment.WorldAccess;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.MoveType;
import de.prinevex.npc.api.pathfinding.movement.MovementMode;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Re-validates an already-computed path against the *current* world without
 * re-running any search.
 *
 * <p>This class checks only the near-future segment of an existing path
 * against a fresh {@link LiveBlockView}, so the search only needs to re-run
 * when the path is actually broken.
 */
public final class PathValidator
{

    private PathValidator() {}

    /**
     * Finds the first blocked segment in the remaining part of the path within the
     * validation horizon.
     *
     * @param world          the live world to check against
     * @param points         the computed waypoints
     * @param moves          the move type that produced each waypoint; if its size does not
     *                       match {@code points}, every segment is treated as {@link MoveType#WALK}
     * @param fromIndex      first waypoint index to validate (segment {@code from-1 -> from})
     * @param count          how many segments to check, starting at {@code fromIndex}
     * @param horizon        maximum accumulated distance to scan
     * @param entityHeight   height of the navigating entity
     * @param entityWidth    width of the navigating entity
     * @param capabilities   edge-follower profile, or {@code null} for defaults
     * @return the waypoint index that is unreachable, or {@code -1} if everything
     *         checked is still traversable or the area cannot be read
     */
    public static int firstBlocked(@NotNull World world, @NotNull List<Location> points,
                                   @NotNull List<MoveType> moves, int fromIndex,
                                   int count, double horizon, double entityHeight,
                                   double entityWidth, @Nullable NavCapabilities capabilities)
    {
        // With fewer than two points there is no segment, and a non-positive count checks nothing,
        // so both report "not blocked".
        if (points.size() < 2 || count <= 0)
        {
            return -1;
        }
        NavCapabilities caps = capabilities != null ? capabilities : NavCapabilities.DEFAULT;
        // Built fresh over a LiveBlockView on every call, so the segments are judged against the
        // blocks as they are now, not as they were during the search.
        NavSpace space = new NavSpace(new LiveBlockView(world), entityHeight, entityWidth, caps.restrict(NavOptions.defaults()));
        JumpArc arc = caps.jumpArc();
        // An entity that cannot crouch keeps ratio 1.0, so CROUCH segments are checked at its full
        // height.
        NavSpace crouchSpace = space.withHeightRatio(caps.canCrouch() ? caps.crouchRatio() : 1.0);
        boolean aquatic = caps.movement() == MovementMode.AQUATIC;

        int size = points.size();
        // The move list is used only when it pairs one-to-one with the points; any other size
        // falls back to WALK for every segment.
        boolean typed = moves.size() == size;
        // A negative fromIndex counts as 0, and the end is clamped to the list. Example: size 10,
        // fromIndex 3, count 4 gives end 7, so segments into waypoints 3 to 6 are checked.
        int end = Math.min(size, Math.max(0, fromIndex) + count);
        double travelled = 0.0;

        // Starts at 1 or later because segment i runs from i-1. The segment that crosses the
        // horizon is still checked, but only up to the horizon.
        for (int i = Math.max(1, fromIndex); i < end && travelled < horizon; i++)
        {
            Location from = points.get(i - 1);
            Location to = points.get(i);
            // A waypoint with no world or in another world counts as unreachable.
            if (to.getWorld() == null || !to.getWorld().equals(world))
            {
                return i;
            }
            // The area is padded by two blocks on each side so the checks below stay inside
            // readable terrain.
            int minX = (int) Math.floor(Math.min(from.getX(), to.getX())) - 2;
            int maxX = (int) Math.floor(Math.max(from.getX(), to.getX())) + 2;
            int minZ = (int) Math.floor(Math.min(from.getZ(), to.getZ())) - 2;
            int maxZ = (int) Math.floor(Math.max(from.getZ(), to.getZ())) + 2;
            // An unreadable area yields -1, the same value as a clear path.
            if (!WorldAccess.canAccessArea(world, minX, minZ, maxX, maxZ))
            {
                return -1;
            }
            double len = Math.sqrt(from.distanceSquared(to));
            // Taken before travelled grows, so it is the distance left when this segment starts.
            double remaining = horizon - travelled;
            travelled += len;

            // Cut the last segment off at the horizon
            Location check = to;
            // Example: horizon 10, travelled 8, len 5 gives remaining 2 and t 0.4, so the check
            // ends 40% along. The epsilon keeps a segment that ends exactly at the horizon whole.
            // The len guard prevents division by zero.
            if (len > remaining + 1e-9 && len > 1e-9)
            {
                double t = remaining / len;
                check = new Location(to.getWorld(),
                        from.getX() + (to.getX() - from.getX()) * t,
                        from.getY() + (to.getY() - from.getY()) * t,
                        from.getZ() + (to.getZ() - from.getZ()) * t);
            }

            // moves.get(i) is the move that produced waypoint i, i.e. the segment ending at i.
            MoveType type = typed ? moves.get(i) : MoveType.WALK;
            boolean blocked = switch (type)
            {
                case WALK, JUMP, FALL -> !walkable(space, caps, from, check);
                case CROUCH -> !walkable(crouchSpace, caps, from, check);
                // Only the full endpoint is tested here, not the line and not the horizon-cut
                // point.
                case CLIMB -> !space.fits(to.getX(), to.getY(), to.getZ(), 0,
                        space.climbRadius(to.getX(), to.getY(), to.getZ()));
                // Aquatic entities get a 3D water line test. Others must pass the ordinary travel
                // test.
                case SWIM -> aquatic
                        ? !space.line3(from.getX(), from.getY(), from.getZ(),
                                check.getX(), check.getY(), check.getZ(), true, 0)
                        : !space.canTravel(from.getX(), from.getY(), from.getZ(),
                                check.getX(), check.getY(), check.getZ());
                case FLY -> !space.line3(from.getX(), from.getY(), from.getZ(),
                        check.getX(), check.getY(), check.getZ(), false, 0);
                case GAP_JUMP ->
                {
                    // A negative tick count means the arc cannot cover the height difference,
                    // which counts as blocked. The arc always uses the full endpoint.
                    int air = arc.ticksTo(to.getY() - from.getY());
                    yield air < 0 || !space.arcClear(arc,
                            from.getX(), from.getY(), from.getZ(),
                            to.getX(), to.getY(), to.getZ(), air);
                }
            };
            if (blocked)
            {
                return i;
            }
        }
        return -1;
    }

    /** Checks that a ground segment can be travelled and, for ground movers, ends on support. */
    private static boolean walkable(@NotNull NavSpace space, @NotNull NavCapabilities caps,
                                    @NotNull Location from, @NotNull Location check)
    {
        if (!space.canTravel(from.getX(), from.getY(), from.getZ(),
                check.getX(), check.getY(), check.getZ()))
        {
            return false;
        }
        // Only GROUND movers need support. Climbable or water at the end is enough. Otherwise
        // there must be a surface between 0.35 below and 0.1 above the feet, plus floor along the
        // way.
        return caps.movement() != MovementMode.GROUND
                || space.isClimbableAt(check.getX(), check.getY(), check.getZ())
                || space.isWaterAt(check.getX(), check.getY(), check.getZ())
                || (!Double.isNaN(space.supportTop(check.getX(), check.getZ(),
                        space.getSupportRadius(), check.getY() - 0.35, check.getY() + 0.1, false, 0))
                 && space.floorAlong(from.getX(), from.getY(), from.getZ(),
                        check.getX(), check.getY(), check.getZ()));
    }
}
