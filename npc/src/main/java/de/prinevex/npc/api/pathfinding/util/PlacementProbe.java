package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers world questions about where an entity can be placed, using a {@link NavSpace} like the
 * pathfinders do. Useful for snapping markers onto the ground ({@link #groundY}) and checking
 * whether an entity fits or stands in water.
 */
public final class PlacementProbe
{
	private final NavSpace space;

	public PlacementProbe(@NotNull World world, double entityHeight, double entityWidth,
			@Nullable NavCapabilities capabilities)
	{
		// Null capabilities fall back to NavCapabilities.DEFAULT, as PathValidator does.
		NavCapabilities caps = capabilities == null ? NavCapabilities.DEFAULT : capabilities;
		this.space = new NavSpace(new LiveBlockView(world), entityHeight, entityWidth,
				caps.restrict(NavOptions.defaults()));
	}

	/**
	 * Locates the standable ground surface nearest {@code nearY}, scanning outward from it, up
	 * before down, by up to {@code range} blocks in each direction.
	 *
	 * @param nearY the Y to start scanning from
	 * @param range how many blocks up/down to scan
	 * @return the standable block-top Y, or {@code NaN} if no ground is found in range
	 */
	public double groundY(double x, double nearY, double z, int range)
	{
		NavSpace ns = this.space;
		// The scan order is nearY first, then +1, -1, +2, -2 and so on, so the higher surface wins
		// a tie. For example, nearY 64 and range 2 probe 64, 65, 63, 66, 62. A negative range
		// returns NaN at once.
		for (int k = 0; k <= range; k++)
			for (int sign = 1; sign >= -1; sign -= 2)
			{
				// At k = 0 both signs give the same level, so the second probe is skipped.
				if (k == 0 && sign == -1)
					continue;
				double level = nearY + sign * k;
				// Each probe covers a one-block window centred on level, so neighbouring levels
				// tile without gaps.
				double top = ns.supportTop(x, z, ns.getSupportRadius(), level - 0.5, level + 0.5,
						true, 0.0);
				if (!Double.isNaN(top))
					return top;
			}
		return Double.NaN;
	}

	/**
	 * Tests whether the entity, standing with its feet at {@code feetY}, fits without intersecting
	 * solid blocks.
	 */
	public boolean fitsAt(double x, double feetY, double z)
	{
		return this.space.fits(x, feetY, z, 0.0);
	}

	/**
	 * Tests whether the entity fits in water at {@code feetY}.
	 */
	public boolean fitsInWater(double x, double feetY, double z)
	{
		return this.space.fits3(x, feetY, z, true);
	}

	/**
	 * Tests whether a point at {@code feetY} lies in any water block.
	 */
	public boolean isInWater(double x, double feetY, double z)
	{
		return this.space.isWaterAt(x, feetY, z);
	}

	/**
	 * Tests whether a point at {@code feetY} lies in water that is also deep water.
	 */
	public boolean isSubmerged(double x, double feetY, double z)
	{
		// Both checks must pass.
		return this.space.isWaterAt(x, feetY, z) && this.space.isDeepWaterAt(x, feetY, z);
	}
}
