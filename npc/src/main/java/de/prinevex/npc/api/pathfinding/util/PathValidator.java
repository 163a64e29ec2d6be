package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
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
 * Checks a remaining path suffix against the live world so an agent can detect that part of its
 * route has become blocked and replan. It re-checks only the upcoming {@code horizon} blocks (not
 * the whole route). Each point carries the {@link MoveType} it was reached by, and is re-checked
 * with that same type's predicate.
 *
 * @see MoveType
 */
public final class PathValidator
{

	private PathValidator()
	{
	}

	/**
	 * Returns the index of the first blocked segment within the horizon of the remaining path, or
	 * {@code -1} if the upcoming {@code horizon} blocks of path are still walkable. Ground segments
	 * are tested with {@link NavSpace#canTravel}, flying and aquatic swimming segments with
	 * {@link NavSpace#line3}, against the live blocks via a {@link LiveBlockView}; this keeps the
	 * re-check's per-tick cost bounded to the horizon rather than the full path length.
	 *
	 * @param world        the world to check against
	 * @param points       the full navigation path points
	 * @param moves        the per-point move type, same length as {@code points} (if the lengths
	 *                     differ, every point is treated as {@link MoveType#WALK})
	 * @param fromIndex    the index to start checking from (typically the agent's current index)
	 * @param count        how many upcoming waypoints to check (the agent's horizon, in waypoints)
	 * @param horizon      the path length, in blocks, that should still be walkable
	 * @param entityHeight the entity height
	 * @param entityWidth  the entity width
	 * @param capabilities the mover's {@link NavCapabilities}
	 * @return the absolute index of the first segment that is blocked, or {@code -1} if still walkable
	 */
	public static int firstBlocked(@NotNull World world, @NotNull List<Location> points,
			@NotNull List<MoveType> moves, int fromIndex, int count, double horizon,
			double entityHeight, double entityWidth, @Nullable NavCapabilities capabilities)
	{
		if (points.size() < 2 || count <= 0)
			return -1;
		NavCapabilities caps = capabilities == null ? NavCapabilities.DEFAULT : capabilities;
		NavSpace space = new NavSpace(new LiveBlockView(world), entityHeight, entityWidth,
				caps.restrict(NavOptions.defaults()));
		JumpArc arc = caps.jumpArc();
		// Without crouching, crouch segments must fit at full height.
		NavSpace crouchSpace = space.withHeightRatio(caps.canCrouch() ? caps.crouchRatio() : 1.0);
		boolean aquatic = caps.movement() == MovementMode.AQUATIC;
		boolean typed = moves.size() == points.size();
		// The end index is capped at the path size, and a negative fromIndex counts as 0. For
		// example, size 10, fromIndex 8 and count 5 give end 10.
		int end = Math.min(points.size(), Math.max(0, fromIndex) + count);
		double travelled = 0;
		// Segment i runs from point i-1 to point i, so checking starts at 1. The segment that
		// crosses the horizon is still checked, because travelled is updated only after remaining
		// is taken.
		for (int i = Math.max(1, fromIndex); i < end && travelled < horizon; i++)
		{
			Location prev = points.get(i - 1);
			Location p = points.get(i);
			// A point in another world, or in no world, counts as blocked here, before
			// Location.distanceSquared would throw for mismatched worlds.
			if (p.getWorld() == null || !p.getWorld().equals(world))
				return i;
			double len = Math.sqrt(prev.distanceSquared(p));
			double remaining = horizon - travelled;
			travelled += len;
			Location target = p;
			// A segment that runs past the horizon is only checked up to the horizon. For example,
			// horizon 5, travelled 3 and len 4 give remaining 2, t = 0.5, and the midpoint as
			// target. The epsilons stop zero-length segments from dividing by zero.
			if (len > remaining + 1e-9 && len > 1e-9)
			{
				double t = remaining / len;
				target = new Location(p.getWorld(), prev.getX() + (p.getX() - prev.getX()) * t,
						prev.getY() + (p.getY() - prev.getY()) * t,
						prev.getZ() + (p.getZ() - prev.getZ()) * t);
			}
			// If the lists differ in length, every segment falls back to the walk check.
			MoveType move = typed ? moves.get(i) : MoveType.WALK;
			boolean blocked = switch (move)
			{
				case WALK, JUMP, FALL -> !walkable(space, caps, prev, target);
				case CROUCH -> !walkable(crouchSpace, caps, prev, target);
				// Climb checks the full point p, even when the segment was cut short.
				case CLIMB -> !space.fits(p.getX(), p.getY(), p.getZ(), 0.0,
						space.climbRadius(p.getX(), p.getY(), p.getZ()));
				// Aquatic movers need a clear line through water. Other movers use the ground
				// travel check without a floor requirement.
				case SWIM -> aquatic
						? !space.line3(prev.getX(), prev.getY(), prev.getZ(), target.getX(),
								target.getY(), target.getZ(), true, 0.0)
						: !space.canTravel(prev.getX(), prev.getY(), prev.getZ(), target.getX(),
								target.getY(), target.getZ());
				case FLY -> !space.line3(prev.getX(), prev.getY(), prev.getZ(), target.getX(),
						target.getY(), target.getZ(), false, 0.0);
				case GAP_JUMP ->
				{
					// GAP_JUMP uses the real endpoint. A negative tick count means the arc cannot
					// reach that height difference, so the segment is blocked.
					int t = arc.ticksTo(p.getY() - prev.getY());
					yield t < 0 || !space.arcClear(arc, prev.getX(), prev.getY(), prev.getZ(),
							p.getX(), p.getY(), p.getZ(), t);
				}
			};
			if (blocked)
				return i;
		}
		return -1;
	}

	private static boolean walkable(@NotNull NavSpace space, @NotNull NavCapabilities caps,
			@NotNull Location prev, @NotNull Location p)
	{
		if (!space.canTravel(prev.getX(), prev.getY(), prev.getZ(), p.getX(), p.getY(), p.getZ()))
			return false;
		// Movers that are not on the ground need no floor.
		if (caps.movement() != MovementMode.GROUND)
			return true;
		// Since && binds tighter than ||, floorAlong is only required in the support branch.
		// Support must lie between 0.35 below and 0.1 above the feet.
		return space.isClimbableAt(p.getX(), p.getY(), p.getZ())
				|| space.isWaterAt(p.getX(), p.getY(), p.getZ())
				|| !Double.isNaN(space.supportTop(p.getX(), p.getZ(), space.getSupportRadius(),
						p.getY() - 0.35, p.getY() + 0.1, false, 0.0)) && space.floorAlong(prev.getX(),
								prev.getY(), prev.getZ(), p.getX(), p.getY(), p.getZ());
	}

}
