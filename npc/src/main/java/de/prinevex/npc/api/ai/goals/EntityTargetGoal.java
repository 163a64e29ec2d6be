package de.prinevex.npc.api.ai.goals;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.LocationUtils;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.packets.MoveEntityPacket;
import de.prinevex.npc.api.wrapper.packets.RotateHeadPacket;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared target tracking for goals that follow or look at a {@link LivingEntity}.
 *
 * <p>Caches, per block position of the target, the entity's "ground-attached" location: either the
 * entity's actual position if {@link LivingEntity#isOnGround()}, or — for airborne targets — the
 * top face of the first solid block directly below.
 *
 * <p>The nested {@link LookController} emits rotation packets to viewers when the NPC turns
 * towards a target.
 */
public abstract class EntityTargetGoal extends PathfindingGoal
{
    /**
     * Unit vector for the straight-down raycast that finds the floor under an airborne target.
     */
    private static final Vector DOWN = new Vector(0, -1, 0);

    protected transient LivingEntity target;

    private transient World lastWorld;
    private transient int lastBlockX;
    private transient int lastBlockY;
    private transient int lastBlockZ;
    private transient Location cachedFloorLocation;
    private transient Location cachedGround;
    /**
     * Set on every floor-cache miss so getTargetGround rebuilds its copy; cleared only there.
     */
    private transient boolean groundDirty;

    protected EntityTargetGoal(@NotNull Priority priority)
    {
        super(priority);
    }

    protected EntityTargetGoal(@NotNull EntityTargetGoal goal)
    {
        super(goal);
    }

    /**
     * Returns a sensible "stand-on-the-floor" location for the target, suitable for use as a
     * {@code findPath} destination. For grounded targets, returns their current location; for
     * airborne targets, raycasts straight down and returns the top face of the first solid block
     * encountered.
     *
     * <p>The location is positioned <em>one block above</em> the solid block so the path terminates
     * where an entity could actually stand.
     *
     * @return the floor location, or {@code null} if there's no target
     */
    protected final @Nullable Location getTargetLocation()
    {
        if (target == null)
            return null;

        Location current = target.getLocation();
        World world = current.getWorld();
        int bx = current.getBlockX();
        int by = current.getBlockY();
        int bz = current.getBlockZ();

        // Quantized-position cache: return the same instance until the target has actually moved
        // to a new block / world.
        if (cachedFloorLocation != null && world == lastWorld && bx == lastBlockX && by == lastBlockY && bz == lastBlockZ)
        {
            return cachedFloorLocation;
        }

        lastWorld = world;
        lastBlockX = bx;
        lastBlockY = by;
        lastBlockZ = bz;
        // Set before any of the returns below, so a grounded target also invalidates cachedGround.
        groundDirty = true;

        if (target.isOnGround())
        {
            cachedFloorLocation = current;
            return cachedFloorLocation;
        }

        // Fluids never stop the ray and passable blocks are skipped, so a target over water
        // resolves to the solid block under it. The search is limited to 256 blocks down.
        RayTraceResult result = world.rayTraceBlocks(current, DOWN, 256, FluidCollisionMode.NEVER, true);
        // If nothing is hit, the fallback is the airborne position itself.
        if (result == null || result.getHitBlock() == null)
        {
            cachedFloorLocation = current;
            return cachedFloorLocation;
        }

        // A block location is its minimum corner. Adding 0.5 centres it and adding 1 puts it on
        // top, so a hit at (10, 63, -4) becomes (10.5, 64, -3.5).
        cachedFloorLocation = result.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        return cachedFloorLocation;
    }


    /**
     * Returns the target's floor location with its Y set to the
     * {@link LocationUtils#findSafeY(Location, NPC) NPC-pathable Y}, when one is found. Like
     * {@link #getTargetLocation()} but the Y component is a safe-standing height rather than just
     * one block above terrain.
     *
     * <p>Returns a cached location that is <em>only rebuilt when the target's block position
     * changes</em>.
     *
     * @param npc the NPC doing the pathfinding
     * @return a cached floor location, or {@code null} if there's no target
     */
    protected final @Nullable Location getTargetGround(@NotNull NPC npc)
    {
        // Must run first: this call refreshes the floor cache and sets groundDirty.
        Location floor = getTargetLocation();
        if (floor == null)
            return null;

        if (groundDirty || cachedGround == null)
        {
            // Work on a copy so the cached floor location stays untouched.
            Location clone = floor.clone();
            // If no safe Y is found, the floor Y is kept. The result is cached per block, not per
            // NPC, so another NPC in the same block gets this one's result.
            OptionalInt safeY = LocationUtils.findSafeY(clone, npc);
            if (safeY.isPresent())
                clone.setY(safeY.getAsInt());

            cachedGround = clone;
            groundDirty = false;
        }

        return cachedGround;
    }

    /**
     * Stateful look-at-target controller. Holds the last emitted byte-quantized yaw and pitch and
     * a send counter, so successive calls only emit packets when something has changed or the
     * refresh interval has elapsed.
     *
     * <p>{@link #lookAt} short-circuits when the bytes are unchanged, but re-sends at least every
     * {@value #REFRESH_TICKS} calls.
     */
    static final class LookController
    {
        private static final int REFRESH_TICKS = 20;
        private static final int VIEWER_REFRESH_TICKS = 40;

        /**
         * No byte value equals MIN_VALUE, so the first lookAt always sends.
         */
        private int lastYaw = Integer.MIN_VALUE;
        private int lastPitch = Integer.MIN_VALUE;
        private int sinceSend;
        private int viewerAge;
        /**
         * A size is never -1, so the first viewers() call always builds the list.
         */
        private int viewerCount = -1;
        private List<Player> viewers = List.of();

        void reset()
        {
            lastYaw = Integer.MIN_VALUE;
            lastPitch = Integer.MIN_VALUE;
            // Together with the cleared bytes, this forces the next lookAt to send.
            sinceSend = REFRESH_TICKS;
        }

        /**
         * Steers {@code npc} to look at {@code target} and emits rotation packets to viewers if
         * the bytes have changed or the refresh interval has elapsed.
         *
         * @return whether the rotation was updated
         */
        boolean lookAt(@NotNull NPC npc, @NotNull Entity target)
        {
            Location npcLoc = npc.getLocation();
            Location targetLoc = target.getLocation();
            // Returns early without counting a tick, so sinceSend does not advance.
            if (npcLoc.getWorld() != targetLoc.getWorld() || npc.entity == null )
                return false;

            double dx = targetLoc.getX() - npcLoc.getX();
            double dy = (targetLoc.getY() + (target instanceof LivingEntity living ? living.getEyeHeight() : target.getHeight())) - (npcLoc.getY() + npc.getEyeHeight(null));
            double dz = targetLoc.getZ() - npcLoc.getZ();

            // Yaw 0 faces +Z. A target at dx=1, dz=0 gives -90, which faces +X. A target above
            // gives a negative pitch.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

            // There are 256 steps per turn, about 1.4° each. A yaw of -90 gives -64, and 180 wraps
            // to the same byte as -180.
            byte yawByte = (byte) (yaw * 256f / 360f);
            byte pitchByte = (byte) (pitch * 256f / 360f);

            sinceSend++;
            if (yawByte == lastYaw && pitchByte == lastPitch && sinceSend < REFRESH_TICKS)
                return false;

            lastYaw = yawByte;
            lastPitch = pitchByte;
            sinceSend = 0;
            // The NPC's stored rotation is updated even when no one is watching.
            npc.setLocation(new Location(npcLoc.getWorld(), npcLoc.getX(), npcLoc.getY(), npcLoc.getZ(), yaw, pitch));

            List<Player> current = viewers(npc);
            if (current.isEmpty())
                return true;

            RotateHeadPacket head = new RotateHeadPacket(npc.entity, yawByte);
            MoveEntityPacket.Rot body = new MoveEntityPacket.Rot(npc.entity.getId(), yawByte, pitchByte, npc.getServerPlayer().isOnGround());
            for (Player viewer : current)
            {
                WrappedServerPlayer wrapped = WrappedServerPlayer.fromPlayer(viewer);
                wrapped.sendPacket(head);
                wrapped.sendPacket(body);
            }

            return true;
        }

        /**
         * Returns the online viewer list for {@code npc}, refreshed only when the viewer count
         * changes or a short interval has elapsed. Avoids re-resolving UUIDs → {@code Player}
         * every tick.
         */
        @NotNull
        List<Player> viewers(@NotNull NPC npc)
        {
            int size = npc.getViewers().size();
            // ++viewerAge runs only when the count is unchanged. So a swap of viewers at the same
            // count is picked up within 40 calls. Viewers who are not online are dropped.
            if (size != viewerCount || ++viewerAge >= VIEWER_REFRESH_TICKS)
            {
                viewerAge = 0;
                viewerCount = size;
                viewers = npc.getViewers().stream()
                        .map(Bukkit::getPlayer)
                        .filter(Objects::nonNull)
                        .toList();
            }
            return viewers;
        }
    }
}
