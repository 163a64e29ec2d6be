package de.prinevex.npc.api.pathfinding.movement;

import de.prinevex.npc.api.pathfinding.environment.LiveBlockView;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;

import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Wall-slide helper: clamps a body's horizontal motion against the live world so that a wall
 * it runs into lets it slide along instead of stalling. Body dimensions are passed in by the
 * caller.
 */
public final class BodyCollider {

    private BodyCollider() {}

    /**
     * Clamps horizontal motion to a wall-slide: returns {@code move} if it fits the body box,
     * otherwise the first axis-wise component that fits ({@code move.y} is always kept).
     * Returns {@code move} unchanged when the body already overlaps a cell, so a body stuck in
     * a bad spot is not frozen in place.
     */
    @NotNull
    public static Vector slide(@NotNull World world, double ox, double oy, double oz, @NotNull Vector move,
                               double bodyHeight, double bodyWidth) {
        // With no horizontal motion there is nothing to slide; the 1e-9 tolerance treats rounding
        // noise as zero.
        if (Math.abs(move.getX()) < 1e-9 && Math.abs(move.getZ()) < 1e-9)
            return move;
        NavSpace space = new NavSpace(new LiveBlockView(world), bodyHeight, bodyWidth, NavOptions.defaults());
        if (!space.fits(ox, oy, oz, 0.0))
            return move;

        // Every fit test below is made at the destination height, so the slide keeps the vertical
        // part of the move.
        double ny = oy + move.getY();
        if (space.fits(ox + move.getX(), ny, oz + move.getZ(), 0.0))
            return move;
        double x = move.getX();
        double z = move.getZ();
        // X is tried before Z, so when either single axis would fit, X wins: a blocked (0.3, 0,
        // 0.3) becomes (0.3, 0, 0).
        if (Math.abs(x) > 1e-9 && space.fits(ox + move.getX(), ny, oz, 0.0))
        {
            z = 0.0;
        }
        else if (Math.abs(z) > 1e-9 && space.fits(ox, ny, oz + move.getZ(), 0.0))
        {
            x = 0.0;
        }
        else
        {
            // Neither axis fits alone, so horizontal motion stops but move.y still applies.
            x = 0.0;
            z = 0.0;
        }
        return new Vector(x, move.getY(), z);
    }
}
