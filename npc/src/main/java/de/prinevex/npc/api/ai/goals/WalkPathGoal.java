package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.movement.MovementRecording;
import de.prinevex.npc.api.movement.MovementReplayer;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.Path;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the NPC walk a stored path: it first searches its way to the path's start and then follows
 * the path to its end. A path that only carries a name stands for the movement recording
 * {@code movements/<name>.rec}, which is replayed instead.
 */
public class WalkPathGoal extends PathfindingGoal
{
    private static final long serialVersionUID = 1L;

    /**
     * Iteration limit of the search for the way to the path's start.
     */
    private static final int MAX_ITERATIONS = 10000;

    private static final long RETRY_MILLIS = 5000;

    private Path path;
    private double speed;
    private boolean withRotation;

    private transient boolean replaying;

    private WalkPathGoal(@NotNull Builder builder)
    {
        super(Priority.MEDIUM);
        this.path = builder.path;
        this.speed = builder.speed;
        this.withRotation = builder.withRotation;
    }

    @Override
    public boolean canUse(@NotNull NPC npc)
    {
        if(path == null || System.currentTimeMillis() - lastFailure < RETRY_MILLIS || !super.canUse(npc))
            return false;
        List<Location> locations = path.asLocations();
        if(locations.isEmpty())
            return path.getName() != null && recordingFile().exists();
        return locations.getFirst().getWorld() == npc.getLocation().getWorld();
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        if(!path.asLocations().isEmpty())
        {
            walk(npc, List.of(npc.getLocation().clone(), path.asLocations().getFirst().clone()), path, MAX_ITERATIONS, true, speed, withRotation);
            return;
        }

        try
        {
            MovementRecording recording = MovementRecording.loadFromFile(recordingFile());
            replaying = true;
            // Speeds are scaled by 4 as for the path click action, so the default 0.25 replays at
            // the recorded pace.
            MovementReplayer.startReplay(npc, recording, speed * 4, true, result -> replaying = false);
        }
        catch(IOException e)
        {
            lastFailure = System.currentTimeMillis();
        }
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return walking || replaying;
    }

    @Override
    public void stop(@NotNull NPC npc)
    {
        stopWalking(npc);
        if(replaying)
            MovementReplayer.stopReplay(npc);
        replaying = false;
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return !walking && !replaying;
    }

    @NotNull
    private File recordingFile()
    {
        return new File(new File(NpcApi.plugin.getDataFolder(), "movements"), path.getName() + ".rec");
    }

    /**
     * @return the path walked, or {@code null}
     */
    @Nullable
    public Path getPath()
    {
        return path;
    }

    /**
     * @param path the path walked
     */
    public void setPath(@Nullable Path path)
    {
        this.path = path;
        lastFailure = 0;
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
     * Builds a {@link WalkPathGoal}. Defaults: speed 0.25, rotation on.
     */
    public static class Builder
    {
        private final Path path;
        private double speed = 0.25;
        private boolean withRotation = true;

        /**
         * @param path the path walked
         */
        public Builder(@Nullable Path path)
        {
            this.path = path;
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
        public WalkPathGoal build()
        {
            return new WalkPathGoal(this);
        }
    }
}
