package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
import de.prinevex.npc.api.pathfinding.environment.WorldAccess;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only probe of which spots in the world an entity of a given size can
 * actually occupy.
 *
 * <p>The probe reads the live world through {@link LiveBlockView}.
 */
public final class PlacementProbe
{

    /**
     * Built once with the capabilities given at construction. Queries still read the live world
     * through LiveBlockView.
     */
    private final NavSpace space;
    private final World world;

    /**
     * Creates a probe for an entity of the given size.
     *
     * @param world        the world to inspect
     * @param entityHeight the entity's height
     * @param entityWidth  the entity's width
     * @param capabilities edge-follower profile, or {@code null} for defaults
     */
    public PlacementProbe(@NotNull World world, double entityHeight,
                          double entityWidth, @Nullable NavCapabilities capabilities)
    {
        this.world = world;
        // A null profile falls back to NavCapabilities.DEFAULT.
        NavCapabilities caps = capabilities != null ? capabilities : NavCapabilities.DEFAULT;
        this.space = new NavSpace(new LiveBlockView(world), entityHeight, entityWidth,
                caps.restrict(NavOptions.defaults()));
    }

    /**
     * Reports whether the column at the given position lies in a readable part of
     * the world.
     *
     * @param x the x position
     * @param z the z position
     * @return {@code true} if the block column can be read
     */
    public boolean isReadable(double x, double z)
    {
        // floor rather than a cast, so negative coordinates land in the right column: -0.5 maps to
        // -1, while a cast would give 0.
        return WorldAccess.canAccess(world, (int) Math.floor(x), (int) Math.floor(z));
    }

    /**
     * Finds the standable surface near an approximate world position by probing
     * outwards in steps of one block, upwards before downwards.
     *
     * @param x         x position
     * @param y         approximate feet height
     * @param z         z position
     * @param maxSearch how many blocks to probe in each direction
     * @return the exact Y the entity would stand at, or {@code NaN} if no surface
     *         is found within the search range
     */
    public double groundY(double x, double y, double z, int maxSearch)
    {
        // Probe order is 0, +1, -1, +2, -2 and so on. Each window is one block tall, centred on
        // the shifted height. A negative maxSearch returns NaN without probing.
        for (int offset = 0; offset <= maxSearch; offset++)
        {
            for (int sign = 1; sign >= -1; sign -= 2)
            {
                // Offset 0 would be probed twice otherwise.
                if (offset == 0 && sign == -1) continue;
                double top = space.supportTop(x, z, space.getSupportRadius(),
                        y + sign * offset - 0.5, y + sign * offset + 0.5, true, 0);
                if (!Double.isNaN(top))
                {
                    return top;
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Checks whether the entity can occupy the given position without colliding.
     *
     * @param x x position
     * @param y feet height
     * @param z z position
     * @return {@code true} if the entity fits there
     */
    public boolean fitsAt(double x, double y, double z)
    {
        return space.fits(x, y, z, 0);
    }

    /**
     * Checks whether the entity can occupy the given position while in water.
     */
    public boolean fitsInWater(double x, double y, double z)
    {
        return space.fits3(x, y, z, true);
    }

    /** Reports whether the given position contains water. */
    public boolean isInWater(double x, double y, double z)
    {
        return space.isWaterAt(x, y, z);
    }

    /** Reports whether the given position is submerged in deep water. */
    public boolean isSubmerged(double x, double y, double z)
    {
        // Deep water only counts where there is water at all.
        return space.isWaterAt(x, y, z) && space.isDeepWaterAt(x, y, z);
    }
}
