package de.prinevex.npc.api.pathfinding;

import de.prinevex.npc.api.pathfinding.movement.MoveType;

import java.util.List;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Paired point-and-move-type result of a completed pathfinding
 * run, where {@code points.size() == moves.size()}.
 *
 * @param points the visited {@link Location}s
 * @param moves  the per-node {@link MoveType}s
 */
public record PathResult(@NotNull List<Location> points, @NotNull List<MoveType> moves)
{
    public PathResult
    {
        // Checked here so every consumer can index points and moves together; mismatched lists
        // fail when the record is built instead of producing misaligned move types.
        if(points.size() != moves.size())
        {
            throw new IllegalArgumentException("points and moves must have the same size");
        }
    }
}
