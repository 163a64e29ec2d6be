package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.movement.MoveType;

import java.util.List;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Projects a point a given horizontal distance along a computed path.
 */
public final class PathProjection
{
	/** Largest vertical change treated as one flat run on the walking plane. */
	private static final double LEVEL_TOLERANCE = 0.3;

	private PathProjection()
	{
	}

	/**
	 * The point a horizontal {@code distance} along the path from {@code current}.
	 *
	 * Walks the path from step {@code nextIndex} &mdash; the one {@code current} is heading for. While a step
	 * is a flat {@link MoveType#WALK} on the same plane the remaining distance is spent; a vertical or
	 * aerial step ends the run, so the projection stays on the reachable ground.
	 *
	 * @param current   the position to project from
	 * @param points    the path's foot points (plain points when {@code moves} is empty)
	 * @param moves     the move kinds parallel to {@code points}; empty means unknown, treated as ground
	 * @param nextIndex the path index the entity is moving towards; must be {@code >= 1}
	 * @param distance  horizontal distance to project, in blocks
	 * @return the projected point; never null, equals {@code current} when no distance can be spent
	 */
	@NotNull
	public static Location advance(@NotNull Location current, @NotNull List<Location> points,
			@NotNull List<MoveType> moves, int nextIndex, double distance)
	{
		// Clone so the caller's location is never mutated and the result never shares an instance
		// with it.
		Location from = current.clone();
		if (distance <= 0 || nextIndex < 1 || nextIndex >= points.size())
			return from;

		// Move kinds count only when they are parallel to the points. Any other size treats every
		// step as a walk.
		boolean typed = moves.size() == points.size();
		double remaining = distance;
		for (int i = nextIndex; i < points.size() && remaining > 1e-6; i++)
		{
			if (typed && moves.get(i) != MoveType.WALK)
				break;
			Location to = points.get(i);
			if (to.getWorld() == null || !to.getWorld().equals(from.getWorld()))
				break;
			// Compared with the last point reached, so the tolerance applies to each step, not to
			// the whole run.
			if (Math.abs(to.getY() - from.getY()) > LEVEL_TOLERANCE)
				break;
			double dx = to.getX() - from.getX();
			double dz = to.getZ() - from.getZ();
			double d = Math.hypot(dx, dz);
			if (d < 1e-9)
				continue;
			if (d >= remaining)
			{
				// Example: from (0,0) to (3,4) gives d = 5. With 2 remaining, t = 0.4 and the
				// result is (1.2, 1.6).
				double t = remaining / d;
				return new Location(from.getWorld(), from.getX() + dx * t,
						from.getY() + (to.getY() - from.getY()) * t, from.getZ() + dz * t);
			}
			remaining -= d;
			// Clone so the returned point never shares an instance with an entry of points.
			from = to.clone();
		}
		return from;
	}
}
