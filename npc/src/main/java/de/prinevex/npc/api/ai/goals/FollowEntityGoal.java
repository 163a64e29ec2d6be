package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.objects.NPC;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the NPC follow one entity: while the entity is within the follow distance, the NPC walks
 * after it until it is within the stop distance, and then looks at it.
 */
public class FollowEntityGoal extends EntityTargetGoal
{
    private static final long serialVersionUID = 1L;

    /**
     * Iteration limit of each search for the way to the target.
     */
    private static final int MAX_ITERATIONS = 2000;

    private UUID targetEntityId;
    private double followDistance;
    private double stopDistance;
    private double speed;

    private transient LookController look;
    /**
     * The target floor the current walk heads to. getTargetGround returns the same instance until
     * the target enters another block, so a new instance means a new walk is needed.
     */
    private transient Location plannedTo;

    /**
     * Creates a follow goal of medium priority.
     *
     * @param targetEntityId the entity to follow, or {@code null} for none
     * @param followDistance how close the entity must be for the NPC to follow it, in blocks
     * @param stopDistance   how close the NPC walks up to the entity, in blocks
     * @param speed          the walking speed
     */
    public FollowEntityGoal(@Nullable UUID targetEntityId, double followDistance, double stopDistance, double speed)
    {
        super(Priority.MEDIUM);
        this.targetEntityId = targetEntityId;
        this.followDistance = followDistance;
        this.stopDistance = stopDistance;
        this.speed = speed;
    }

    @Override
    public boolean canUse(@NotNull NPC npc)
    {
        LivingEntity entity = resolve(npc);
        return entity != null && entity.getLocation().distance(npc.getLocation()) > stopDistance && super.canUse(npc);
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        target = resolve(npc);
        look = new LookController();
        plannedTo = null;
    }

    @Override
    public void tick(@NotNull NPC npc)
    {
        if(target == null)
            return;

        if(target.getLocation().distance(npc.getLocation()) <= stopDistance)
        {
            stopWalking(npc);
            plannedTo = null;
        }
        else
        {
            Location ground = getTargetGround(npc);
            if(ground != null && ground != plannedTo)
            {
                plannedTo = ground;
                walk(npc, List.of(npc.getLocation().clone(), ground.clone()), null, MAX_ITERATIONS, true, speed, true);
            }
        }

        // While standing, the NPC keeps facing the target.
        if(!walking)
            look.lookAt(npc, target);
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return target != null && resolve(npc) == target;
    }

    @Override
    public void stop(@NotNull NPC npc)
    {
        stopWalking(npc);
        target = null;
    }

    @Override
    public boolean canBeInterrupted(@NotNull NPC npc)
    {
        return !walking;
    }

    /**
     * @return the target entity if it is alive, in the NPC's world and within the follow distance
     */
    @Nullable
    private LivingEntity resolve(@NotNull NPC npc)
    {
        if(targetEntityId == null || !(Bukkit.getEntity(targetEntityId) instanceof LivingEntity entity) || !entity.isValid())
            return null;
        Location location = entity.getLocation();
        return location.getWorld() == npc.getLocation().getWorld() && location.distance(npc.getLocation()) <= followDistance ? entity : null;
    }

    /**
     * @return how close the entity must be for the NPC to follow it, in blocks
     */
    public double getFollowDistance()
    {
        return followDistance;
    }

    /**
     * @param followDistance how close the entity must be for the NPC to follow it, in blocks
     */
    public void setFollowDistance(double followDistance)
    {
        this.followDistance = followDistance;
    }

    /**
     * @return how close the NPC walks up to the entity, in blocks
     */
    public double getStopDistance()
    {
        return stopDistance;
    }

    /**
     * @param stopDistance how close the NPC walks up to the entity, in blocks
     */
    public void setStopDistance(double stopDistance)
    {
        this.stopDistance = stopDistance;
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
     * @return the entity followed, or {@code null}
     */
    @Nullable
    public UUID getTargetEntityId()
    {
        return targetEntityId;
    }

    /**
     * @param targetEntityId the entity followed, or {@code null}
     */
    public void setTargetEntityId(@Nullable UUID targetEntityId)
    {
        this.targetEntityId = targetEntityId;
    }
}
