package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.objects.NPC;

import java.util.List;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the NPC search a path to a target location and walk there. Once it stands within 1.5 blocks of
 * the target the goal is no longer used. A failed search is retried after {@value #RETRY_MILLIS}
 * milliseconds.
 */
public class WalkToLocationGoal extends PathfindingGoal
{
    private static final long serialVersionUID = 1L;

    private static final long RETRY_MILLIS = 5000;

    private Location targetLocation;
    private int maxIterations;
    private double speed;
    private boolean allowDiagonal;
    private boolean withRotation;

    private WalkToLocationGoal(@NotNull Builder builder)
    {
        super(Priority.MEDIUM);
        this.targetLocation = builder.targetLocation;
        this.maxIterations = builder.maxIterations;
        this.speed = builder.speed;
        this.allowDiagonal = builder.allowDiagonal;
        this.withRotation = builder.withRotation;
    }

    @Override
    public boolean canUse(@NotNull NPC npc)
    {
        Location location = npc.getLocation();
        return targetLocation != null && targetLocation.getWorld() == location.getWorld() && location.distanceSquared(targetLocation) > 2.25
                && System.currentTimeMillis() - lastFailure >= RETRY_MILLIS && super.canUse(npc);
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        walk(npc, List.of(npc.getLocation().clone(), targetLocation.clone()), null, maxIterations, allowDiagonal, speed, withRotation);
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return walking;
    }

    @Override
    public void stop(@NotNull NPC npc)
    {
        stopWalking(npc);
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return !walking;
    }

    /**
     * @return the location the NPC walks to
     */
    @Nullable
    public Location getTargetLocation()
    {
        return targetLocation;
    }

    /**
     * @param targetLocation the location the NPC walks to
     */
    public void setTargetLocation(@Nullable Location targetLocation)
    {
        this.targetLocation = targetLocation;
        lastFailure = 0;
    }

    /**
     * @return the iteration limit of the path search
     */
    public int getMaxIterations()
    {
        return maxIterations;
    }

    /**
     * @param maxIterations the iteration limit of the path search
     */
    public void setMaxIterations(int maxIterations)
    {
        this.maxIterations = maxIterations;
    }

    /**
     * @return the walking speed
     */
    public double getSpeed()
    {
        return speed;
    }

    /**
     * @param speed the walking speed
     */
    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    /**
     * @return whether the path may use diagonal moves
     */
    public boolean isAllowDiagonal()
    {
        return allowDiagonal;
    }

    /**
     * @param allowDiagonal whether the path may use diagonal moves
     */
    public void setAllowDiagonal(boolean allowDiagonal)
    {
        this.allowDiagonal = allowDiagonal;
    }

    /**
     * @return whether the NPC turns into the walking direction
     */
    public boolean isWithRotation()
    {
        return withRotation;
    }

    /**
     * @param withRotation whether the NPC turns into the walking direction
     */
    public void setWithRotation(boolean withRotation)
    {
        this.withRotation = withRotation;
    }

    /**
     * Builds a {@link WalkToLocationGoal}. Defaults: 5000 iterations, speed 0.25, diagonal moves and
     * rotation on.
     */
    public static class Builder
    {
        private final Location targetLocation;
        private int maxIterations = 5000;
        private double speed = 0.25;
        private boolean allowDiagonal = true;
        private boolean withRotation = true;

        /**
         * @param targetLocation the location the NPC walks to
         */
        public Builder(@Nullable Location targetLocation)
        {
            this.targetLocation = targetLocation;
        }

        /**
         * @param maxIterations the iteration limit of the path search
         * @return this builder
         */
        @NotNull
        public Builder maxIterations(int maxIterations)
        {
            this.maxIterations = maxIterations;
            return this;
        }

        /**
         * @param speed the walking speed
         * @return this builder
         */
        @NotNull
        public Builder speed(double speed)
        {
            this.speed = speed;
            return this;
        }

        /**
         * @param allowDiagonal whether the path may use diagonal moves
         * @return this builder
         */
        @NotNull
        public Builder allowDiagonal(boolean allowDiagonal)
        {
            this.allowDiagonal = allowDiagonal;
            return this;
        }

        /**
         * @param withRotation whether the NPC turns into the walking direction
         * @return this builder
         */
        @NotNull
        public Builder withRotation(boolean withRotation)
        {
            this.withRotation = withRotation;
            return this;
        }

        /**
         * @return the goal, of medium priority
         */
        @NotNull
        public WalkToLocationGoal build()
        {
            return new WalkToLocationGoal(this);
        }
    }
}
