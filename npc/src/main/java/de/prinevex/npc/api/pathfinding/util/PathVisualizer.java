package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.pathfinding.movement.MoveType;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Observer for a running path search, used to drive a live visualization (e.g. spawning
 * debug particles as nodes/moves are explored). Every hook has a no-op default, so
 * implementations only override what they care about.
 */
public interface PathVisualizer
{

    /**
     * Creates a visualizer that calls {@code consumer} only for nodes the search actually
     * settled (expanded).
     *
     * @param consumer receives each visited node
     * @return a visualizer wired to {@code consumer}
     */
    static @NotNull PathVisualizer ofVisited(@NotNull Consumer<Location> consumer)
    {
        // Only visited is overridden. frontier, move and path stay no-ops, so the consumer sees
        // settled nodes alone.
        return new PathVisualizer()
        {
            @Override
            public void visited(@NotNull Location loc) { consumer.accept(loc); }
        };
    }

    /** A node was settled (expanded) by the search. */
    default void visited(@NotNull Location loc)
    {
    }

    /** A node was discovered/relaxed but not yet settled. */
    default void frontier(@NotNull Location loc)
    {
    }

    /** The search committed to a move from {@code from} to {@code to}. */
    default void move(@NotNull Location from, @NotNull Location to, @NotNull MoveType type)
    {
    }

    /**
     * The final resolved path.
     *
     * @param points  the path waypoints
     * @param moves   the {@link MoveType} that produced each waypoint
     */
    default void path(@NotNull List<Location> points, @NotNull List<MoveType> moves)
    {
    }
}
