package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.utils.LocationUtils;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for {@link Goal}s that work against a {@link LivingEntity} target.
 *
 * <p>Bukkit objects may only be touched from their owning tick region. This class therefore
 * captures the target's state on the target's owning region and publishes it as a snapshot;
 * the accessors here only read that snapshot.
 */
public abstract class EntityTargetGoal extends PathfindingGoal {

    /** The direction used by the ground trace. */
    private static final org.bukkit.util.Vector DOWN = new org.bukkit.util.Vector(0, -1, 0);

    /** How long a snapshot stays usable before the target is re-sampled. */
    private static final long SNAPSHOT_MAX_AGE_MS = 1_500L;

    /** How long to wait before retrying a refresh request that has not completed. */
    private static final long REFRESH_RETRY_MS = 1_000L;

    /** How many ticks to wait for the first snapshot before giving up. */
    private static final int MAX_AWAIT_TICKS = 40;

    /** The entity being targeted. */
    protected transient LivingEntity target;

    /**
     * The cached snapshot of the target. Reassigned wholesale, so readers always see a complete
     * state.
     */
    private transient volatile TargetState state;

    /** The time the last refresh was requested, used to drop redundant in-flight requests. */
    private transient volatile long refreshRequestedAt;

    /** How many ticks have passed waiting for the first snapshot. */
    private transient int awaitTicks;

    // Ground-resolution cache, only touched by capture(). It avoids re-resolving the floor and
    // ground while the target stays on the same block.
    private transient World lastWorld;
    private transient int lastBlockX, lastBlockY, lastBlockZ;
    private transient Location cachedFloorLocation;
    private transient Location cachedGround;

    /**
     * An immutable snapshot of everything needed from a target entity.
     *
     * @param entity       the entity the snapshot was taken from
     * @param valid        whether the entity was valid when sampled
     * @param world        its world
     * @param x            its X coordinate
     * @param y            its Y coordinate
     * @param z            its Z coordinate
     * @param eyeHeight    its eye height
     * @param floor        where it stands
     * @param ground       where to path to
     * @param capturedAt   when the snapshot was taken
     */
    private record TargetState(@NotNull LivingEntity entity, boolean valid, @Nullable World world,
                               double x, double y, double z, double eyeHeight,
                               @Nullable Location floor, @Nullable Location ground, long capturedAt) {
    }


    /**
     * @param priority the goal's priority
     */
    protected EntityTargetGoal(@NotNull Goal.Priority priority) {
        super(priority);
    }

    /**
     * Copy constructor.
     *
     * @param other the goal to copy
     */
    protected EntityTargetGoal(@NotNull EntityTargetGoal other) {
        super(other);
    }

    /**
     * Samples the target's current position, eye height and floor &mdash; confined to its owning
     * region.
     *
     * <p>The Bukkit reads run directly when this is already the owner's region; otherwise they
     * are scheduled to it and the result is published back.
     *
     * @param npc the NPC, used to snap to solid ground
     */
    protected final void refreshTarget(@NotNull NPC npc) {
        final LivingEntity current = target;
        TargetState existing = state;

        if (current == null) {
            // With no target there is nothing to sample, and any old snapshot or wait count would
            // belong to someone else.
            state = null;
            awaitTicks = 0;
            return;
        }

        // The target changed under a snapshot of the previous one.
        if (existing != null && existing.entity() != current) {
            // Dropping existing as well makes the await counter below treat the new target as
            // having no snapshot.
            state = null;
            existing = null;
        }

        if (Bukkit.isOwnedByCurrentRegion(current)) {
            // An inline capture completes the refresh, so the in-flight stamp and the wait count
            // are both cleared.
            state = capture(current, npc);
            refreshRequestedAt = 0L;
            awaitTicks = 0;
            return;
        }

        // Off-region. Do not queue a second request behind an in-flight one, but do retry if it
        // has not completed in time.
        final long now = System.currentTimeMillis();
        final long requested = refreshRequestedAt;
        // A value of 0 means no request is in flight. Otherwise a new request goes out only after
        // REFRESH_RETRY_MS, so a lost task cannot block refreshing for good.
        if (requested == 0L || now - requested > REFRESH_RETRY_MS) {
            refreshRequestedAt = now;
            try {
                SchedulerProvider.get().runSyncForEntity(current, () -> {
                    try {
                        final TargetState captured = capture(current, npc);
                        // Only adopt a sample of the current target; a stale one would resurrect a target that was just cleared.
                        if (target == current) {
                            state = captured;
                        }
                    } catch (Throwable ignored) {
                        // The next successful refresh replaces this.
                    } finally {
                        // This clears even after a failed capture, so the next call may schedule
                        // again at once.
                        refreshRequestedAt = 0L;
                    }
                });
            } catch (Throwable ignored) {
                // Scheduling failed; let a later call retry.
                refreshRequestedAt = 0L;
            }
        }

        // Count the ticks spent without a snapshot, so waiting does not go on forever.
        awaitTicks = existing == null ? awaitTicks + 1 : 0;
    }

    /**
     * Samples the entity's live state and the derived locations. Must run on the owning region.
     */
    @NotNull
    private TargetState capture(@NotNull LivingEntity entity, @NotNull NPC npc) {
        final boolean valid = entity.isValid();
        final Location current = entity.getLocation();
        final World world = current.getWorld();
        final int bx = current.getBlockX();
        final int by = current.getBlockY();
        final int bz = current.getBlockZ();

        final double eyeHeight = entity.getEyeHeight();

        // Floor and ground are only re-resolved when the target moves to a different block.
        if (cachedFloorLocation == null || world != lastWorld
                || bx != lastBlockX || by != lastBlockY || bz != lastBlockZ) {
            // This cache is kept per goal instance and keyed only by world and block. A new target
            // standing in the same block reuses the previous floor and ground.
            lastWorld = world;
            lastBlockX = bx;
            lastBlockY = by;
            lastBlockZ = bz;

            // When the target is airborne, trace down to the first solid block and use the
            // position on top of it.
            Location floor = current;
            if (!entity.isOnGround() && world != null) {
                try {
                    // This casts up to 256 blocks down, ignoring fluids and passable blocks. If
                    // nothing is hit within range, the floor stays at the feet position.
                    final RayTraceResult result = world.rayTraceBlocks(current, DOWN, 256.0, FluidCollisionMode.NEVER, true);
                    if (result != null && result.getHitBlock() != null) {
                        // This is the top centre of the hit block. For example, block (10, 63, -4)
                        // gives (10.5, 64.0, -4.5).
                        floor = result.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
                    }
                } catch (Throwable ignored) {
                    // Keep the feet position.
                }
            }
            cachedFloorLocation = floor;

            // Snap the floor to a safe Y for the NPC.
            final Location ground = floor.clone();
            try {
                final OptionalInt safeY = LocationUtils.findSafeY(ground, npc);
                if (safeY.isPresent()) {
                    // An empty result leaves the floor's Y unchanged.
                    ground.setY(safeY.getAsInt());
                }
            } catch (Throwable ignored) {
                // Path to the uncorrected position rather than fail the refresh.
            }
            cachedGround = ground;
        }

        // capturedAt is the age reference checked in targetValid.
        return new TargetState(entity, valid, world, current.getX(), current.getY(), current.getZ(),
                eyeHeight, cachedFloorLocation, cachedGround, System.currentTimeMillis());
    }

    /**
     * Whether a fresh snapshot exists for the current target.
     *
     * @return true when the target can be planned against
     */
    protected final boolean targetValid() {
        final TargetState snapshot = state;
        final LivingEntity current = target;
        // All of these must hold: the snapshot is of this exact target, the entity was valid when
        // sampled, and the sample is younger than 1.5 s.
        return current != null && snapshot != null && snapshot.entity() == current
                && snapshot.valid()
                && System.currentTimeMillis() - snapshot.capturedAt() < SNAPSHOT_MAX_AGE_MS;
    }

    /**
     * Whether the target is set and a snapshot is still expected shortly.
     *
     * @return true while waiting on the first sample of a new target
     */
    protected final boolean awaitingSnapshot() {
        // After MAX_AWAIT_TICKS refreshes (40) without a first sample, this reports false, so
        // callers stop waiting.
        return target != null && state == null && awaitTicks < MAX_AWAIT_TICKS;
    }

    /**
     * Drops the current target and its snapshot.
     */
    protected final void clearTarget() {
        // The snapshot is dropped too, so targetValid and the accessors stop reporting the old
        // entity.
        target = null;
        state = null;
        awaitTicks = 0;
    }

    /**
     * The target's last sampled position.
     *
     * @return where the target stood at the last sample, or null when none has been taken
     */
    @Nullable
    protected final Location targetPosition() {
        final TargetState snapshot = state;
        if (snapshot == null || snapshot.world() == null) {
            return null;
        }
        // A new Location is built on every call, so callers may modify it.
        return new Location(snapshot.world(), snapshot.x(), snapshot.y(), snapshot.z());
    }

    /**
     * The target's eye height, for aiming.
     *
     * @return the eye height in blocks, or 0 when no sample was taken
     */
    protected final double targetEyeHeight() {
        final TargetState snapshot = state;
        // A result of 0 means aiming falls back to the target's feet position.
        return snapshot == null ? 0.0 : snapshot.eyeHeight();
    }

    /**
     * Runs {@code job} on the owning region of {@code entity}, inline when this is already it.
     *
     * @param entity the entity whose region owns the work
     * @param job    the work to run
     */
    protected static void runOnTarget(@NotNull Entity entity, @NotNull Runnable job) {
        if (Bukkit.isOwnedByCurrentRegion(entity)) {
            // When this region already owns the entity, the job runs synchronously before
            // returning.
            job.run();
            return;
        }
        try {
            SchedulerProvider.get().runSyncForEntity(entity, job);
        } catch (Throwable ignored) {
            // Scheduling failed; drop the job.
        }
    }

    /**
     * Clamps {@code desired} to the radius around {@code centre} owned by the current region.
     *
     * <p>Probes ever smaller chunk radii to find the largest owned neighbourhood.
     *
     * @param centre  the location to test ownership at
     * @param desired the range the caller would like
     * @return the largest owned range up to {@code desired}, or 0 when the location has no world
     */
    protected static double ownedRange(@NotNull Location centre, double desired) {
        if (centre.getWorld() == null) {
            return 0.0;
        }
        // The extra chunk adds margin. For example, desired 20 gives ceil(1.25)+1 = 3 chunks. If
        // only a 1-chunk radius is owned, the result is 16. If none is owned, it is 0.
        int chunks = (int) Math.ceil(desired / 16.0) + 1;
        while (chunks > 0 && !Bukkit.isOwnedByCurrentRegion(centre, chunks)) {
            chunks--;
        }
        // A whole owned radius never widens the result past desired, so 3 owned chunks with
        // desired 20 still returns 20.
        return Math.min(desired, chunks * 16.0);
    }

    /**
     * Where the target stands: its position, or the top of the block below it when it was
     * airborne at the last sample.
     *
     * @return the target's floor position, or null when none was sampled
     */
    @Nullable
    protected final Location getTargetLocation() {
        final TargetState snapshot = state;
        // This returns the instance held by the snapshot and the capture cache, not a copy.
        return snapshot == null ? null : snapshot.floor();
    }

    /**
     * The navigation destination under the target: its floor position snapped to a safe Y for
     * the NPC. Cached per target block.
     *
     * @param npc the NPC, unused here
     * @return the corrected ground position, or null when no sample was taken
     */
    @Nullable
    protected final Location getTargetGround(@NotNull NPC npc) {
        final TargetState snapshot = state;
        // This returns the instance held by the snapshot and the capture cache, not a copy.
        return snapshot == null ? null : snapshot.ground();
    }

    final boolean lookAtTarget(@NotNull NPC npc, @NotNull LookController look) {
        // Aiming uses the last snapshot, not the live entity, so it can lag by up to one sample.
        final Location position = targetPosition();
        return position != null && look.lookAt(npc, position, targetEyeHeight());
    }

    /** Aims the body at a point, sending head and body look together so the model turns as one. */
    static final class LookController {
        // Resend interval even without a change in angle.
        private static final int REFRESH_TICKS = 20;
        // How many calls the cached viewer list is kept while the viewer count stays the same.
        private static final int VIEWER_REFRESH_TICKS = 40;

        /**
         * Integer.MIN_VALUE lies outside the byte range, so the first comparison after
         * construction or reset always counts as a change.
         */
        private int lastYaw = Integer.MIN_VALUE;
        private int lastPitch = Integer.MIN_VALUE;
        private int sinceSend;
        private int viewerAge;
        /** The viewer count when the viewer list was last built. */
        private int viewerCount = -1;
        private List<Player> viewers = List.of();

        void reset() {
            // A new target must not wait behind the previous one's last angle.
            this.lastYaw = Integer.MIN_VALUE;
            this.lastPitch = Integer.MIN_VALUE;
            // Starting at REFRESH_TICKS means the next unchanged call also sends.
            this.sinceSend = REFRESH_TICKS;
        }

        /**
         * Aims the NPC at {@code targetLoc}, sending the look packets only when the quantised
         * angles changed or the refresh interval has passed.
         *
         * @return true when the rotation was applied
         */
        boolean lookAt(@NotNull NPC npc, @NotNull Location targetLoc, double targetEyeHeight) {
            final Location npcLoc = npc.getLocation();
            // Rotation is skipped when the NPC and target are in different worlds or the NPC has
            // no entity.
            if (npcLoc.getWorld() != targetLoc.getWorld() || npc.getEntity() == null) {
                return false;
            }

            final double dx = targetLoc.getX() - npcLoc.getX();
            // This is the vertical gap from the NPC's eyes to the target's eyes, not from feet to
            // feet.
            final double dy = (targetLoc.getY() + targetEyeHeight) - (npcLoc.getY() + npc.getEyeHeight(null));
            final double dz = targetLoc.getZ() - npcLoc.getZ();
            final double dist = Math.sqrt(dx * dx + dz * dz);

            // This uses the Minecraft convention, where yaw 0 faces +Z. For example, dx=0, dz=1
            // gives 0, and dx=-1, dz=0 gives 90.
            final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Pitch is negative when looking up. For example, a target 1 block higher at a
            // horizontal distance of 1 gives -45.
            final float pitch = (float) Math.toDegrees(-Math.atan2(dy, dist));

            // Quantise to the protocol's byte range and only send a real change.
            final byte yawByte = (byte) (yaw * 256f / 360f);
            final byte pitchByte = (byte) (pitch * 256f / 360f);

            final boolean dirty = yawByte != lastYaw || pitchByte != lastPitch;
            // Short-circuit matters here: sinceSend only advances on calls with no angle change,
            // so an unchanged angle is resent on the twentieth such call and every change resets
            // the count.
            if (!dirty && ++sinceSend < REFRESH_TICKS) {
                return false;
            }
            sinceSend = 0;
            lastYaw = yawByte;
            lastPitch = pitchByte;

            // Only yaw and pitch change here; the position is copied unchanged.
            npc.setLocation(new Location(npcLoc.getWorld(), npcLoc.getX(), npcLoc.getY(), npcLoc.getZ(), yaw, pitch));

            var currentViewers = viewers(npc);
            // The rotation is already stored, so with no viewers this still reports success.
            if (currentViewers.isEmpty()) {
                return true;
            }

            // Body and head are both sent.
            final net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) npc.getEntity();
            final ClientboundRotateHeadPacket head = new ClientboundRotateHeadPacket(entity, yawByte);
            // The head packet carries only yaw, so pitch and body yaw go in this rotation packet.
            final ClientboundMoveEntityPacket.Rot body = new ClientboundMoveEntityPacket.Rot(
                    entity.getId(), yawByte, pitchByte, entity.onGround());
            for (Player viewer : currentViewers) {
                ((CraftPlayer) viewer).getHandle().connection.send(head);
                ((CraftPlayer) viewer).getHandle().connection.send(body);
            }
            return true;
        }

        /**
         * The NPC's current online viewers, rebuilt when the viewer count changes or after
         * {@link #VIEWER_REFRESH_TICKS} calls.
         */
        @NotNull
        List<Player> viewers(@NotNull NPC npc) {
            int count = npc.getViewers().size();
            // The age only advances while the count is unchanged, so a count change rebuilds the
            // list at once and restarts the age.
            if (count != viewerCount || ++viewerAge >= VIEWER_REFRESH_TICKS) {
                viewerAge = 0;
                viewerCount = count;
                // Entries for which Bukkit.getPlayer returns null are dropped.
                viewers = npc.getViewers().stream()
                        .map(Bukkit::getPlayer)
                        .filter(Objects::nonNull)
                        .toList();
            }
            return viewers;
        }
    }
}
