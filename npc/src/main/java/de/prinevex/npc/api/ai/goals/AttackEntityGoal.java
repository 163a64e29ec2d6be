package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.RegistryPredicate;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;

import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the NPC attack the nearest living entity within {@value #SEARCH_RANGE} blocks that matches
 * its target filter (any entity without a filter): it walks up to the entity and, once within the
 * attack range, swings its arm at it and deals {@value #DAMAGE} damage every
 * {@value #COOLDOWN_TICKS} ticks.
 */
public class AttackEntityGoal extends EntityTargetGoal
{
    private static final long serialVersionUID = 1L;

    private static final double SEARCH_RANGE = 16;
    /**
     * The reach used while the custom attack range is disabled (below 1).
     */
    private static final double DEFAULT_ATTACK_RANGE = 3;
    private static final double DAMAGE = 1;
    private static final int COOLDOWN_TICKS = 20;
    private static final int MAX_ITERATIONS = 2000;

    private RegistryPredicate<LivingEntity> targetFilter;
    private double customAttackRange;
    private double speed;

    private transient LookController look;
    private transient Location plannedTo;
    private transient int cooldown;

    /**
     * Creates an attack goal of medium priority.
     *
     * @param targetFilter      which entities are attacked, or {@code null} for all
     * @param customAttackRange the attack range in blocks, or -1 for the default reach
     * @param speed             the walking speed
     */
    public AttackEntityGoal(@Nullable RegistryPredicate<LivingEntity> targetFilter, double customAttackRange, double speed)
    {
        super(Priority.MEDIUM);
        this.targetFilter = targetFilter;
        this.customAttackRange = customAttackRange;
        this.speed = speed;
    }

    @Override
    public boolean canUse(@NotNull NPC npc)
    {
        return super.canUse(npc) && findTarget(npc) != null;
    }

    @Override
    public void start(@NotNull NPC npc)
    {
        target = findTarget(npc);
        look = new LookController();
        plannedTo = null;
        cooldown = 0;
    }

    @Override
    public void tick(@NotNull NPC npc)
    {
        if(target == null)
            return;
        if(cooldown > 0)
            cooldown--;

        double range = customAttackRange >= 1 ? customAttackRange : DEFAULT_ATTACK_RANGE;
        if(target.getLocation().distance(npc.getLocation()) > range)
        {
            Location ground = getTargetGround(npc);
            if(ground != null && ground != plannedTo)
            {
                plannedTo = ground;
                walk(npc, List.of(npc.getLocation().clone(), ground.clone()), null, MAX_ITERATIONS, true, speed, true);
            }
            return;
        }

        stopWalking(npc);
        plannedTo = null;
        look.lookAt(npc, target);
        if(cooldown == 0)
        {
            for(Player viewer : look.viewers(npc))
                npc.playAnimation(viewer, AnimatePacket.Animation.SWING_MAIN_HAND);
            target.damage(DAMAGE);
            cooldown = COOLDOWN_TICKS;
        }
    }

    @Override
    public boolean canContinue(@NotNull NPC npc)
    {
        return target != null && isTarget(target, npc);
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
        return false;
    }

    @Nullable
    private LivingEntity findTarget(@NotNull NPC npc)
    {
        Location location = npc.getLocation();
        return location.getWorld().getLivingEntities().stream()
                .filter(entity -> isTarget(entity, npc))
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(location)))
                .orElse(null);
    }

    private boolean isTarget(@NotNull LivingEntity entity, @NotNull NPC npc)
    {
        Location location = entity.getLocation();
        return entity.isValid() && !entity.isDead() && location.getWorld() == npc.getLocation().getWorld()
                && location.distance(npc.getLocation()) <= SEARCH_RANGE && (targetFilter == null || targetFilter.test(entity, npc));
    }

    /**
     * @return the attack range in blocks; below 1 (stored as -1) the default reach is used
     */
    public double getCustomAttackRange()
    {
        return customAttackRange;
    }

    /**
     * @param customAttackRange the attack range in blocks, or -1 for the default reach
     */
    public void setCustomAttackRange(double customAttackRange)
    {
        this.customAttackRange = customAttackRange;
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
     * @return which entities are attacked, or {@code null} for all
     */
    @Nullable
    public RegistryPredicate<LivingEntity> getTargetFilter()
    {
        return targetFilter;
    }

    /**
     * @param targetFilter which entities are attacked, or {@code null} for all
     */
    public void setTargetFilter(@Nullable RegistryPredicate<LivingEntity> targetFilter)
    {
        this.targetFilter = targetFilter;
    }
}
