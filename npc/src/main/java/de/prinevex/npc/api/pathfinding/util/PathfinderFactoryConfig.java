package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;

/**
 * A plain-data configuration that can recreate a {@link AbstractPathfinder.PathfinderFactory}.
 */
public class PathfinderFactoryConfig
{
	/**
	 * A type key ({@code "ASTAR"}, {@code "ASTAR_GRID"}, {@code "BOUNDING_BOX"},
	 * {@code "ASTAR_CUSTOM"}), matched case-insensitively; {@code null} means {@code "ASTAR"}.
	 */
	private String type;

	/**
	 * The grid cell size; {@code null} means use the algorithm's default (it is only meaningful for
	 * {@code BOUNDING_BOX}).
	 */
	private Double gridStep;

	/**
	 * The {@link NavOptions} controlling movement capabilities; {@code null} means use the defaults.
	 */
	private NavOptions options;

	/**
	 * All fields stay null, so createFactory returns ASTAR.
	 */
	public PathfinderFactoryConfig()
	{
	}

	public PathfinderFactoryConfig(String type)
	{
		this.type = type;
	}

	public PathfinderFactoryConfig(String type, Double gridStep, NavOptions options)
	{
		this.type = type;
		this.gridStep = gridStep;
		this.options = options;
	}

	/**
	 * Recreate the matching {@link AbstractPathfinder.PathfinderFactory} from this config.
	 * Unknown or null type keys fall back to {@link AbstractPathfinder.PathfinderFactory#ASTAR}.
	 *
	 * @return the reconstructed factory
	 */
	public AbstractPathfinder.PathfinderFactory<?> createFactory()
	{
		if (type == null)
			return AbstractPathfinder.PathfinderFactory.ASTAR;
		// Keys are upper-cased before matching, so "astar_grid" also selects ASTAR_GRID.
		return switch (type.toUpperCase())
		{
			case "ASTAR_GRID" -> AbstractPathfinder.PathfinderFactory.ASTAR_GRID;
			// Options are used only together with gridStep. Options without gridStep are ignored,
			// and the result is the default BOUNDING_BOX.
			case "BOUNDING_BOX" -> options != null && gridStep != null
					? AbstractPathfinder.PathfinderFactory.boundingBox(gridStep, options) : gridStep != null
							? AbstractPathfinder.PathfinderFactory.boundingBox(gridStep)
							: AbstractPathfinder.PathfinderFactory.BOUNDING_BOX;
			// ASTAR_CUSTOM without options behaves exactly like ASTAR.
			case "ASTAR_CUSTOM" -> options != null
					? AbstractPathfinder.PathfinderFactory.astar(options)
					: AbstractPathfinder.PathfinderFactory.ASTAR;
			default -> AbstractPathfinder.PathfinderFactory.ASTAR;
		};
	}

	public String getType()
	{
		return type;
	}

	public Double getGridStep()
	{
		return gridStep;
	}

	public NavOptions getOptions()
	{
		return options;
	}
}
