package de.prinevex.npc.api.pathfinding.algorithm;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.pathfinding.PathResult;
import de.prinevex.npc.api.pathfinding.PathingResult;
import de.prinevex.npc.api.pathfinding.environment.BlockProfile;
import de.prinevex.npc.api.pathfinding.environment.NavSpace;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.MoveType;
import de.prinevex.npc.api.pathfinding.movement.MovementMode;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.api.pathfinding.util.PathVisualizer;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grid search shared by the grid pathfinders.
 *
 * <p>Ground nodes are cells {@code (ix, iz)} on a grid of pitch {@code step}, anchored at
 * {@code (originX, originZ)}; a node's world position is
 * {@code (originX + ix·step, support top, originZ + iz·step)}. Flying and aquatic movement uses
 * a 3D grid instead ({@link #search3D}).
 *
 * <p>The open set is a binary {@link NodeHeap}; nodes are looked up in a long-keyed map, and the
 * found path is rebuilt from parent links and then smoothed and cleaned up.
 */
public final class GridSearch
{
    private static final double SQRT2 = Math.sqrt(2);

    // Octile constant: √2 − 1.
    private static final double OCTILE_FACTOR = SQRT2 - 1.0;

    /**
     * Tolerance for height comparisons, in world units.
     */
    private static final double EPS = 0.001;

    /**
     * Extra reach, in blocks, added to the gap-jump scan range.
     */
    private static final double TAKEOFF_OFFSET = 0.3;

    private static final double MIN_JUMP_TRAVEL = 0.9;

    private static final double LANDING_MARGIN = 0.4;

    /**
     * 8-direction neighbourhood (4 cardinal + 4 diagonal).
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};

    // Vertical weights of the progress distance, near and far from the goal.
    private static final double PROGRESS_WEIGHT_NEAR = 0.5;
    private static final double PROGRESS_WEIGHT_FAR = 3.0;
    private static final double PROGRESS_FAR_INVERSE = 1.0 / 25.0;

    private final NavSpace space;
    private final NavOptions options;
    private final double step;
    private final boolean theta;
    private final boolean allowDiagonal;
    private final int maxIterations;
    private final JumpArc arc;

    /**
     * The space measured at the crouched body ({@link NavSpace#withHeightRatio}), or null
     * when crouching is disabled.
     */
    private final @Nullable NavSpace crouchSpace;

    @Nullable private BooleanSupplier cancelled;
    @Nullable private PathVisualizer visualizer;

    /* Blocks already sent to the visualizer. */
    private final LongOpenHashSet shownBlocks = new LongOpenHashSet();

    /* === Search scratch === */
    private final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
    private final NodeHeap heap = new NodeHeap();
    private final LongOpenHashSet shown = new LongOpenHashSet();

    /* === Per-search state === */
    private double originX;
    private double originZ;
    private double goalX;
    private double goalZ;
    private double goalY;
    private double originY;
    private int minWorldY;

    /* === Result — valid after search returns === */
    private PathingResult result = PathingResult.NO_PATH;
    private int iterationsUsed;

    GridSearch(@NotNull NavSpace space, double step, boolean theta, boolean allowDiagonal, int maxIterations)
    {
        this.space = space;
        this.options = space.getOptions();
        this.step = step;
        this.theta = theta;
        this.allowDiagonal = allowDiagonal;
        this.maxIterations = maxIterations;
        arc = JumpArc.forHeight(options.getArcHeight());
        // A crouch ratio of 0 disables crouching.
        crouchSpace = options.getCrouchRatio() > 0 ? space.withHeightRatio(options.getCrouchRatio()) : null;
    }

    void setCancellation(@Nullable BooleanSupplier cancelled)
    {
        this.cancelled = cancelled;
    }

    /**
     * Forwards a settled node to the visualizer: the node position when it advances the frontier,
     * plus the block it lies in the first time that block is visited.
     */
    private void visualize(@NotNull Node n, boolean front)
    {
        PathVisualizer v = visualizer;
        if (v == null)
            return;
        World world = space.getView().getWorld();
        if (front)
            v.frontier(new Location(world, n.x, n.y, n.z));
        // One visit per block.
        int bx = (int) Math.floor(n.x);
        int by = (int) Math.floor(n.y);
        int bz = (int) Math.floor(n.z);
        // Each block goes to the visualizer once for the lifetime of this GridSearch.
        if (shownBlocks.add(AbstractPathfinder.packBlockCoord(bx, by, bz)))
            v.visited(new Location(world, bx + 0.5, n.y, bz + 0.5));
    }

    /**
     * Forwards a relaxed move to the visualizer; walks and crouch-walks are not forwarded.
     */
    private void visualizeMove(@NotNull Node from, @NotNull Node to, @NotNull MoveType type,
                               double takeX, double takeZ)
    {
        PathVisualizer v = visualizer;
        if (v == null || type == MoveType.WALK || type == MoveType.CROUCH)
            return;
        World world = space.getView().getWorld();
        double fx = Double.isNaN(takeX) ? from.x : takeX;
        double fz = Double.isNaN(takeZ) ? from.z : takeZ;
        v.move(new Location(world, fx, from.y, fz), new Location(world, to.x, to.y, to.z), type);
    }

    /** Sets the visualizer that receives the search progress. */
    void setVisualizer(@Nullable PathVisualizer visualizer)
    {
        this.visualizer = visualizer;
    }

    /**
     * Polls the cancellation supplier every 64 expansions and records the outcome when cancelled.
     */
    private boolean pollCancelled(int iterations)
    {
        // The mask 63 polls on every 64th expansion. Callers count from 1, so the first poll is at
        // 64, and a cancel request can wait up to 63 more expansions.
        if ((iterations & 63) == 0 && cancelled != null && cancelled.getAsBoolean())
        {
            result = PathingResult.CANCELLED;
            iterationsUsed = iterations;
            return true;
        }
        return false;
    }

    /**
     * Runs the search, returning the path or {@code null} (see {@link #result()}).
     */
    @Nullable PathResult search(@NotNull Location start, @NotNull Location end,
                                @Nullable BiConsumer<Double, Integer> listener)
            throws PathfindingUtils.PathfindingException
    {
        minWorldY = space.getView().getMinY();
        if (options.getMode() != MovementMode.GROUND)
            return search3D(start, end, listener);

        // Fine steps anchor the grid at the start position, whole steps at the block centre.
        boolean exactGrid = step < 0.999; // floating-point snap tolerance
        originX = exactGrid ? start.getX() : Math.floor(start.getX()) + 0.5;
        originZ = exactGrid ? start.getZ() : Math.floor(start.getZ()) + 0.5;

        // The start height is the support between maxFall + 0.5 below and maxJump above the start.
        // Without support the raw start y is used, so a start in mid-air still gets a node.
        double startY = space.supportTop(originX, originZ, space.getSupportRadius(),
                start.getY() - options.getMaxFallDistance() - 0.5, start.getY() + options.getMaxJumpHeight(), false, 0);
        if (Double.isNaN(startY))
            startY = start.getY();

        goalX = end.getX();
        goalZ = end.getZ();
        // Goal support is searched from 3 below to 1 above the requested height.
        double resolvedGoal = space.supportTop(goalX, goalZ, space.getSupportRadius(),
                end.getY() - 3, end.getY() + 1, false, 0);
        // A goal in water is taken at the requested height; a goal without ground support is only
        // accepted when it can be swum or climbed to, or when path validation is off.
        boolean end_in_water = options.canSwim() && !options.avoidWater() && space.isWaterAt(goalX, end.getY(), goalZ);
        // Example: a goal at the surface of water 4 deep uses the requested height, because the
        // ground lies more than a block under it.
        if (end_in_water && (Double.isNaN(resolvedGoal) || end.getY() - resolvedGoal > 1.0))
            resolvedGoal = end.getY();
        else if (Double.isNaN(resolvedGoal))
        {
            boolean swimOrClimb = options.canSwim() && space.isWaterAt(goalX, end.getY(), goalZ)
                    || options.canClimb() && space.isClimbableAt(goalX, end.getY(), goalZ);
            // With path validation off, an unsupported goal falls through and keeps the requested
            // height.
            if (!swimOrClimb && NpcApi.config.checkValidPath())
            {
                result = PathingResult.INVALID_END;
                throw new PathfindingUtils.PathfindingException("End location has no valid ground support: " + end, PathingResult.INVALID_END);
            }
            resolvedGoal = end.getY();
        }
        goalY = resolvedGoal;

        Node startNode = newNode(0, 0, startY);
        startNode.g = 0;
        startNode.f = startNode.h * options.getHeuristicWeight();
        heap.push(startNode);

        // minH marks nodes that advance the frontier; progress is reported from the smallest
        // progress distance reached so far.
        double minH = startNode.h;
        // Kept above zero so the ratio below never divides by zero when the start already lies on
        // the goal.
        double startProgress = Math.max(1e-6, progressDistance(startNode));
        double minProgress = startProgress;
        int iterations = 0;
        Node current;
        while ((current = heap.pop()) != null)
        {
            // Checked before counting, so at most maxIterations nodes are expanded.
            if (iterations >= maxIterations)
            {
                result = PathingResult.ITERATIONS_EXCEEDED;
                iterationsUsed = iterations;
                return null;
            }
            iterations++;
            iterationsUsed = iterations;
            if (pollCancelled(iterations))
                return null;
            boolean front = current.h < minH;
            if (front)
                minH = current.h;

            if (listener != null)
            {
                double d = progressDistance(current);
                // Only the smallest distance is kept, so the reported fraction never drops while
                // the search explores away from the goal.
                if (d < minProgress)
                    minProgress = d;
                listener.accept(Math.clamp(1.0 - minProgress / startProgress, 0, 1), iterations);
            }

            visualize(current, front);

            // The goal is tested when a node leaves the heap, not when it is pushed. A cheaper
            // route found while the goal is still open replaces its parent first.
            if (isGoal(current))
            {
                result = PathingResult.SUCCESS;
                return buildPath(current, start);
            }

            current.closed = true;
            expand(current);
        }

        return null;
    }

    /**
     * The reason behind the last search's outcome.
     */
    @NotNull PathingResult result()
    { return result; }

    int iterations()
    { return iterationsUsed; }

    private boolean isGoal(@NotNull Node n)
    {
        // Within 1.0 of the goal height; at whole steps in the goal's block column, otherwise
        // within 0.75 steps of the goal.
        if (Math.abs(n.y - goalY) >= 1)
            return false;
        if (step >= 0.999)
            return (int) Math.floor(n.x) == (int) Math.floor(goalX) && (int) Math.floor(n.z) == (int) Math.floor(goalZ);
        // Example: step 0.5 accepts nodes within 0.376 of the goal horizontally.
        return Math.hypot(n.x - goalX, n.z - goalZ) <= step * 0.75 + EPS;
    }

    // Expansion
    private void expand(@NotNull Node cur)
    {
        int dirs = allowDiagonal ? 8 : 4;
        boolean swimming = options.canSwim() && !options.avoidWater() && cur.water;
        int groundedState = 0; // 0 unknown, 1 yes, 2 no
        // Where the standing body does not fit, only crouched walking is tried.
        boolean curStands = crouchSpace == null || space.fits(cur.x, cur.y, cur.z, 0);
        // Set when some direction has no walk landing or drops more than a step. Otherwise gap
        // jumps look only for landings above the node.
        boolean needsGapJump = false;
        for (int d = 0; d < dirs; d++)
        {
            // Horizontal moves
            double walkY = tryWalk(cur, d, curStands);
            if (options.canClimb()) tryClimbEnter(cur, d);
            if (options.canSwim() && !options.avoidWater()) trySwimHorizontal(cur, d, swimming);
            if (options.canGapJump() &&
                    (Double.isNaN(walkY) || walkY < cur.y - options.getStepHeight() - EPS))
                needsGapJump = true;
        }
        // Gap jumps start from grounded nodes only; when every direction can be walked without a
        // drop, only jumps up onto higher ground are searched.
        if (options.canGapJump())
        {
            // Groundedness is checked once per expansion, and only when gap jumps are enabled.
            if (groundedState == 0)
                groundedState = space.isGrounded(cur.x, cur.y, cur.z) ? 1 : 2;
            if (groundedState == 1)
                tryGapJumps(cur, !needsGapJump);
        }
        // Vertical moves
        if (options.canClimb() && cur.climb) climbVertical(cur);
        if (swimming) swimVertical(cur);
    }

    /**
     * Walking (and crouch-walking) moves in one direction. Tries the standing body first when
     * it fits at {@code cur}, and falls back to the crouched body.
     *
     * @return the accepted landing {@code y}, or {@code NaN} when no walk move was found.
     */
    private double tryWalk(@NotNull Node cur, int d, boolean curStands)
    {
        if (curStands)
        {
            double ty = walkAttempt(cur, d, space, false);
            if (!Double.isNaN(ty)) return ty;
        }
        return crouchSpace == null ? Double.NaN : walkAttempt(cur, d, crouchSpace, true);
    }

    private double walkAttempt(@NotNull Node cur, int d, @NotNull NavSpace sp, boolean crouched)
    {
        int nix = cur.ix + DX[d];
        int niz = cur.iz + DZ[d];
        double nx = originX + nix * step;
        double nz = originZ + niz * step;
        // Crouched moves are limited to the step height up and down. Standing moves may rise to
        // the jump height and drop to the fall distance.
        double top = cur.y + (crouched ? options.getStepHeight() : options.getMaxJumpHeight());
        double low = cur.y - (crouched ? options.getStepHeight() : options.getMaxFallDistance());
        // Up to three landings per direction, each searched below the last one whose approach
        // was blocked.
        for (int attempt = 0; attempt < 3; attempt++)
        {
            double ty = sp.supportTop(nx, nz, sp.getSupportRadius(), low, top, true, 0);
            // An empty window ends the direction, since a lower attempt would search inside it.
            if (Double.isNaN(ty)) return Double.NaN;
            if (sp.canTravel(cur.x, cur.y, cur.z, nx, ty, nz))
            {
                Node nb = nodeAt(nix, niz, ty);
                if (nb != null)
                {
                    double dy = ty - cur.y;
                    // A rise beyond the step height that can be walked up as a ramp counts as walking.
                    boolean ramp = !crouched && Math.abs(dy) > options.getStepHeight() + EPS && sp.rampWalkable(cur.x, cur.y, cur.z, nx, ty, nz);
                    MoveType type = crouched ? MoveType.CROUCH
                            : ramp ? MoveType.WALK
                            : dy > options.getStepHeight() + EPS ? MoveType.JUMP
                            : dy < -options.getStepHeight() - EPS ? MoveType.FALL : MoveType.WALK;
                    relax(cur, nb, cur, type, Double.NaN, Double.NaN);
                    // Line-of-sight shortcut from the parent.
                    if (theta && cur.parent != null && Math.abs(nb.y - cur.parent.y) <= options.getStepHeight() + EPS)
                    {
                        Node p = cur.parent;
                        // A standing shortcut needs the standing body to fit at the parent.
                        boolean startOk = crouched || crouchSpace == null || space.fits(p.x, p.y, p.z, 0);
                        if (startOk && sp.lineWalkable(p.x, p.y, p.z, nb.x, nb.z))
                            relax(p, nb, p, crouched ? MoveType.CROUCH : MoveType.WALK, Double.NaN, Double.NaN);
                    }
                }
                // Returns the landing even when nodeAt gave null for a closed node. The direction
                // still counts as walkable in expand and does not ask for gap jumps.
                return ty;
            }
            // Search again below the rejected landing.
            top = ty - 0.02;
            // Lowered by 0.02 so the rejected surface is not found again. Once the window is
            // empty, the direction yields no walk.
            if (top < low) return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Horizontal move onto a climbable cell in one direction, at the current level or one below.
     * A climbable cell within step height that is a real climb cell is walked onto.
     */
    private void tryClimbEnter(@NotNull Node cur, int d)
    {
        int nix = cur.ix + DX[d];
        int niz = cur.iz + DZ[d];
        double nx = originX + nix * step;
        double nz = originZ + niz * step;
        int cy = (int) Math.floor(cur.y + EPS);
        // The current level is tried before the one below. The first enterable climbable cell ends
        // the scan, so each direction yields at most one climb entry.
        for (int k = 0; k >= -1; k--)
        {
            double ty = cy + k;
            if (!space.isClimbableAt(nx, ty, nz) || !space.canTravel(cur.x, cur.y, cur.z, nx, ty, nz, space.climbRadius(nx, ty, nz)))
                continue;
            // Stepping onto a real climb cell within step height is priced as walking, not
            // climbing.
            boolean walkOn = Math.abs(ty - cur.y) <= options.getStepHeight() + EPS && space.isRealClimbCellAt(nx, ty, nz);
            Node nb = nodeAt(nix, niz, ty);
            if (nb != null)
                relax(cur, nb, cur, walkOn ? MoveType.WALK : MoveType.CLIMB, Double.NaN, Double.NaN);
            return;
        }
    }

    private void climbVertical(@NotNull Node cur)
    {
        int cy = (int) Math.floor(cur.y + EPS);
        double up = cy + 1;
        if (space.isClimbableAt(cur.x, up, cur.z) && space.canMoveVertically(cur.x, cur.y, cur.z, up))
        {
            Node nb = nodeAt(cur.ix, cur.iz, up);
            if (nb != null)
                relax(cur, nb, cur, MoveType.CLIMB, Double.NaN, Double.NaN);
        }
        // A node above its block floor climbs down to that floor, otherwise one block down.
        double down = cur.y - cy > EPS ? cy : cy - 1;
        // Example: y 64.5 climbs down to 64, while y 64.0 climbs down to 63.
        if (space.isClimbableAt(cur.x, down, cur.z) && space.canMoveVertically(cur.x, cur.y, cur.z, down))
        {
            Node nb = nodeAt(cur.ix, cur.iz, down);
            if (nb != null)
                relax(cur, nb, cur, MoveType.CLIMB, Double.NaN, Double.NaN);
        }
    }

    /**
     * Horizontal swimming into a water cell. A swimming node stays at its level; from a dry node
     * the water may also be one block lower.
     */
    private void trySwimHorizontal(@NotNull Node cur, int d, boolean swimming)
    {
        int nix = cur.ix + DX[d];
        int niz = cur.iz + DZ[d];
        double nx = originX + nix * step;
        double nz = originZ + niz * step;
        int cy = (int) Math.floor(cur.y + EPS);
        for (int k = 0; k >= (swimming ? 0 : -1); k--)
        {
            double ty = cy + k;
            if (!space.isWaterAt(nx, ty, nz) || !space.canTravel(cur.x, cur.y, cur.z, nx, ty, nz))
                continue;
            Node nb = nodeAt(nix, niz, ty);
            if (nb != null)
                relax(cur, nb, cur, MoveType.SWIM, Double.NaN, Double.NaN);
            return; // nearest candidate only
        }
    }

    private void swimVertical(@NotNull Node cur)
    {
        int cy = (int) Math.floor(cur.y + EPS);
        double up = cy + 1;
        if (space.isWaterAt(cur.x, up, cur.z) && space.canMoveVertically(cur.x, cur.y, cur.z, up))
        {
            Node nb = nodeAt(cur.ix, cur.iz, up);
            if (nb != null)
                relax(cur, nb, cur, MoveType.SWIM, Double.NaN, Double.NaN);
        }
        // Same as climbVertical: down to the block floor, or one block down.
        double down = cur.y - cy > EPS ? cy : cy - 1;
        if (space.isWaterAt(cur.x, down, cur.z) && space.canMoveVertically(cur.x, cur.y, cur.z, down))
        {
            Node nb = nodeAt(cur.ix, cur.iz, down);
            if (nb != null)
                relax(cur, nb, cur, MoveType.SWIM, Double.NaN, Double.NaN);
        }
    }

    /**
     * Gap-jump edges from a grounded node. Scans landing cells around it, finds a take-off point
     * towards each and a supported landing, and adds a FALL edge for a clear drop within the fall
     * distance, or a GAP_JUMP edge where the landing cannot be walked to, the jump speed allows the
     * distance and the jump arc ({@link NavSpace#arcClear}) is clear. With {@code upOnly} only
     * landings above step height are searched, within 3 blocks and on a coarser stride.
     */
    private void tryGapJumps(@NotNull Node cur, boolean upOnly)
    {
        // Example: step 0.5 gives 2 cells per block, step 0.25 gives 4, and steps of 1 or more
        // give 1.
        double perCell = Math.max(1, Math.round(1.0 / step)); // grid cells per block
        // Reaches at least twice the fall distance plus 4 blocks, so fall edges are found beyond
        // the gap distance. Example: fall 3 and gap 4 give 10 blocks; upOnly caps this at 3.
        double effectiveMaxDist = Math.max(options.getMaxGapJumpDistance(),
                options.getMaxFallDistance() * 2 + 4);
        if (upOnly)
            effectiveMaxDist = Math.min(effectiveMaxDist, 3);
        // Example: step 0.25 with upOnly visits every second cell.
        int stride = upOnly ? Math.max(1, (int) Math.round(perCell / 2)) : 1;
        // Example: 10 blocks at 2 cells per block give ceil(11.8 × 2) = 24 cells each way. The
        // distance test below trims the square to a circle.
        int maxDist = (int) Math.ceil((effectiveMaxDist + TAKEOFF_OFFSET + 1.5) * perCell);
        // At whole steps the direct neighbours are walking moves, not gaps.
        int minCells = step < 0.999 ? 1 : 2;
        for (int cx = -maxDist; cx <= maxDist; cx += stride)
            for (int cz = -maxDist; cz <= maxDist; cz += stride)
            {
                // At whole steps this skips the 3×3 cells around the node, at fine steps only the
                // node itself.
                if (Math.abs(cx) < minCells && Math.abs(cz) < minCells)
                    continue;
                double h = Math.hypot(cx, cz);
                double cellDist = h / perCell;
                if (cellDist > effectiveMaxDist + TAKEOFF_OFFSET + 1.5)
                    continue;
                int nix = cur.ix + cx;
                int niz = cur.iz + cz;
                double lx = originX + nix * step;
                double lz = originZ + niz * step;
                double ux = cx / h;
                double uz = cz / h;
                // Take-off: the farthest grounded point towards the landing where the body fits.
                double tx = cur.x, tz = cur.z;
                // Tried from 0.3 (fine) or 0.6 (whole steps) towards the landing, back to 0 in 0.1
                // steps. When none passes, the take-off stays at the node.
                double maxTakeOff = step < 0.999 ? 0.3 : 0.6;
                for (double d = maxTakeOff; d >= 0; d -= 0.1)
                {
                    double ptx = cur.x + ux * d, ptz = cur.z + uz * d;
                    if (!space.isGrounded(ptx, cur.y, ptz) || !space.fits(ptx, cur.y, ptz, 0))
                        continue;
                    tx = ptx;
                    tz = ptz;
                    break;
                }
                // Landing: supported ground at or pulled back from the landing cell, no higher than
                // the arc's apex allows.
                double ly = Double.NaN, landingX = lx, landingZ = lz;
                // Fine steps land only on the cell. Whole steps may pull the landing back up to
                // 0.6 towards the node.
                double maxLandOffset = step < 0.999 ? 0.0 : 0.6;
                for (double d = maxLandOffset; d >= 0; d -= 0.1)
                {
                    double plx = lx - ux * d, plz = lz - uz * d;
                    // Upward-only scans need landings above step height + 0.05. The top limit
                    // stays 0.05 under the apex so ticksTo can reach it.
                    double lowest = upOnly ? cur.y + options.getStepHeight() + 0.05 : cur.y - options.getMaxFallDistance();
                    ly = space.supportTop(plx, plz, space.getSupportRadius(),
                            lowest, cur.y + Math.min(arc.apex() - 0.05, options.getMaxJumpHeight()), true, 0);
                    if (!Double.isNaN(ly))
                    {
                        landingX = plx;
                        landingZ = plz;
                        break;
                    }
                }
                if (Double.isNaN(ly))
                    continue;
                int ticks = arc.ticksTo(ly - cur.y);
                if (ticks < 0)
                    continue; // target above the arc's apex
                // A lower landing within the fall distance and with a clear fall is a fall edge.
                if (ly < cur.y - options.getStepHeight() - EPS
                        && cur.y - ly <= options.getMaxFallDistance()
                        && space.fallClear(cur.x, cur.y, cur.z, lx, ly, lz))
                {
                    // The fall edge goes to the landing cell with no take-off point, so the path
                    // falls from the node itself. Drops beyond the fall distance go on to the jump
                    // test.
                    Node fall = nodeAt(nix, niz, ly);
                    if (fall != null) relax(cur, fall, cur, MoveType.FALL, Double.NaN, Double.NaN);
                    continue;
                }
                // A landing that can be walked to needs no jump.
                boolean walkable = Math.abs(ly - cur.y) <= options.getStepHeight() + EPS ? space.canTravel(cur.x, cur.y, cur.z, landingX, ly, landingZ)
                        && space.floorAlong(cur.x, cur.y, cur.z, landingX, ly, landingZ)
                        : space.rampWalkable(cur.x, cur.y, cur.z, landingX, ly, landingZ)
                        && space.canTravel(cur.x, cur.y, cur.z, landingX, ly, landingZ);
                if (walkable)
                    continue;
                double dist = Math.hypot(landingX - tx, landingZ - tz);
                // The reach is the larger of the configured gap distance and ticks × speed, and
                // the mean speed per tick must also stay within the jump speed. Example: 10 ticks
                // at 0.3 allow 3.0 when the gap distance is smaller.
                double maxAllowedDist = Math.max(options.getMaxGapJumpDistance(), ticks * options.getGapJumpSpeed());
                if (dist > maxAllowedDist || dist / ticks > options.getGapJumpSpeed())
                    continue;
                // The arc is checked from the take-off point to the landing cell.
                if (!space.arcClear(arc, tx, cur.y, tz, lx, ly, lz, ticks))
                    continue;

                Node nb = nodeAt(nix, niz, ly);
                // The take-off is stored on the edge for its cost, the visualizer and the rebuilt
                // path.
                if (nb != null) relax(cur, nb, cur, MoveType.GAP_JUMP, tx, tz);
            }
    }

    // Insertion and relaxation
    private @Nullable Node nodeAt(int ix, int iz, double y)
    {
        long key = key(ix, iz, y);
        Node nb = nodes.get(key);
        if (nb == null)
            return newNode(ix, iz, y);
        // A closed node comes back as null so callers skip it. An expanded node is never reopened,
        // and a later cheaper route to it is ignored.
        return nb.closed ? null : nb;
    }

    /**
     * Relaxes one move edge. {@code type} selects the cost model ({@code takeX/Z} is the gap-jump
     * take-off point); {@code dirFrom} is the node whose move direction the turn penalty is
     * measured against.
     */
    private void relax(@NotNull Node from, @NotNull Node nb, @NotNull Node dirFrom,
                       @NotNull MoveType type, double takeX, double takeZ)
    {
        double dx = nb.x - from.x;
        double dz = nb.z - from.z;
        double dy = nb.y - from.y;
        double travel = Math.hypot(dx, dz);
        // A move that neither changes cell nor height, such as a shortcut landing on its own
        // start, is ignored.
        if (travel < 1e-9 && Math.abs(dy) < 1e-9)
            return;

        double base = switch (type)
        {
            // Climbing down costs 0.6 of climbing up the same height.
            case CLIMB ->
                    travel + (dy >= 0 ? dy * options.getClimbCost() : -dy * options.getClimbCost() * 0.6);
            case SWIM ->
                    Math.sqrt(travel * travel + dy * dy) * options.getSwimCost();
            case CROUCH ->
                    travel * (1 + options.getCrouchPenalty()) + Math.abs(dy) * 0.1;
            // The walk from the node to the take-off point is not charged here. Example: a landing
            // 2.0 from the take-off costs 3.0 + gapJumpCost.
            case GAP_JUMP -> // priced by the horizontal distance from the take-off
                    Math.hypot(nb.x - takeX, nb.z - takeZ) * 1.5 + options.getGapJumpCost();
            case WALK ->
                    travel + Math.abs(dy) * 0.2;
            default ->
                    travel + (dy > options.getStepHeight() + EPS
                            ? options.getJumpCost() + (dy - options.getStepHeight()) * 0.5
                            : dy < -options.getStepHeight() - EPS
                            ? options.getFallCost() * -dy
                            : Math.abs(dy) * 0.1);
        };
        // Wading costs extra, deep water twice as much; with avoidWater it costs much more.
        if (type != MoveType.SWIM && nb.water)
        {
            // Scaled by the step, but never below half a block. Example: step 0.25 and wadePenalty
            // 1 in deep water add 1 × 2 × 0.5 = 1.0.
            base += options.getWadePenalty() * (nb.deep ? 2 : 1) * Math.max(step, 0.5);
            if (options.avoidWater())
                base += 6.0 * Math.max(step, 0.5);
        }
        // Turn penalty against the previous move's direction; none for the first move.
        double dirX = dirFrom.dirX, dirZ = dirFrom.dirZ, turn = 0;
        if (travel > 1e-6)
        {
            dirX = dx / travel;
            dirZ = dz / travel;
            // The penalty grows with 1 − cos of the turn angle. It is 0 going straight on, the
            // full turn penalty at 90° and twice it when reversing. Only the start node has a zero
            // direction.
            if (dirFrom.dirX != 0 || dirFrom.dirZ != 0)
                turn = options.getTurnPenalty() * (1 - (dirX * dirFrom.dirX + dirZ * dirFrom.dirZ));
        }

        // g is kept as a float. Local cost is charged per step length for horizontal moves and as
        // half a block for purely vertical ones. Example: step 0.5, local 2, base 0.5 and no turn
        // raise g by 0.5 + 1.0 = 1.5.
        float g = (float) (from.g + base + nb.local * (travel > 1e-6 ? step : 0.5) + turn);

        // A fresh node starts at Float.MAX_VALUE, so the first finite route into it is always
        // taken.
        if (g < nb.g)
        {
            nb.g = g;
            nb.f = g + nb.h * options.getHeuristicWeight();
            nb.parent = from;
            nb.type = type;
            nb.takeX = takeX;
            nb.takeZ = takeZ;
            nb.dirX = dirX;
            nb.dirZ = dirZ;
            heap.pushOrUpdate(nb);
            visualizeMove(from, nb, type, takeX, takeZ);
        }
    }

    /**
     * Distance to the goal used for progress reporting: the octile horizontal distance plus the
     * vertical distance, weighted from 0.5 at the goal up to 3.0 at 25 blocks and beyond.
     */
    private double progressDistance(@NotNull Node n)
    {
        double dx = n.x - goalX;
        double dz = n.z - goalZ;
        if (dx < 0) dx = -dx;
        if (dz < 0) dz = -dz;
        // Octile distance. Example: dx 3 and dz 1 give 3 + 0.414 = 3.414.
        double horizontal = dx > dz ? dx + OCTILE_FACTOR * dz : dz + OCTILE_FACTOR * dx;
        double dy = goalY - n.y;
        double vertical = dy > 0 ? dy : -dy;
        // The vertical weight reaches its far value at 25 blocks. Example: horizontal 10 and
        // vertical 2 give weight 0.5 + 2.5 × 0.48 = 1.7, so the distance is 13.4.
        double far = (horizontal + vertical) * PROGRESS_FAR_INVERSE;
        if (far > 1) far = 1;
        return horizontal + vertical * (PROGRESS_WEIGHT_NEAR + (PROGRESS_WEIGHT_FAR - PROGRESS_WEIGHT_NEAR) * far);
    }

    /**
     * Creates and registers a ground node with its local cost, water and climb flags and the
     * heuristic.
     */
    private @NotNull Node newNode(int ix, int iz, double y)
    {
        Node n = new Node(ix, iz, originX + ix * step, y, originZ + iz * step);
        n.local = space.localCost(n.x, n.y, n.z);
        n.water = space.isWaterAt(n.x, n.y, n.z);
        n.deep = n.water && space.isDeepWaterAt(n.x, n.y, n.z);
        n.climb = space.isClimbableAt(n.x, n.y, n.z);
        double dx = Math.abs(n.x - goalX);
        double dz = Math.abs(n.z - goalZ);
        double min = Math.min(dx, dz);
        double max = Math.max(dx, dz);
        // Octile horizontal distance plus half the height difference.
        n.h = (float) (max + OCTILE_FACTOR * min + Math.abs(n.y - goalY) * 0.5);
        nodes.put(key(ix, iz, y), n);
        return n;
    }

    /**
     * Ground nodes are keyed by grid cell plus height in eighth blocks above the world floor.
     * Landings at different heights in one column stay separate nodes, while heights within about
     * 1/16 block of each other share one. Example: minWorldY −64 and y 70.5 give level round(134.5
     * × 8) = 1076.
     */
    private long key(int ix, int iz, double y)
    {
        // Height level in eighth-block steps above the world floor.
        return AbstractPathfinder.packBlockCoord(ix, (int) Math.round((y - minWorldY) * 8.0), iz);
    }

    // 3D search for flying and aquatic movement: up to 26 neighbours, Euclidean heuristic and a
    // distance-based goal test.
    private @Nullable PathResult search3D(@NotNull Location start, @NotNull Location end,
                                          @Nullable BiConsumer<Double, Integer> listener)
            throws PathfindingUtils.PathfindingException
    {
        boolean aquatic = options.getMode() == MovementMode.AQUATIC;
        if (step < 0.999)
        {
            originX = start.getX();
            originY = start.getY();
            originZ = start.getZ();
        } else
        {
            originX = Math.floor(start.getX()) + 0.5;
            originZ = Math.floor(start.getZ()) + 0.5;
            // Puts the body's middle on a block centre. Example: height 1.8 and y 64 give origin
            // 63.6, with the middle at 64.5.
            originY = Math.floor(start.getY() + space.getHeight() * 0.5) + 0.5 - space.getHeight() * 0.5;
        }
        goalX = end.getX();
        goalY = end.getY();
        goalZ = end.getZ();

        // The start and goal are only checked when path validation is on.
        if (NpcApi.config.checkValidPath())
        {
            if (aquatic && !space.bodyInWater(originX, originY, originZ))
            {
                result = PathingResult.INVALID_START;
                throw new PathfindingUtils.PathfindingException("Start location is not in water (aquatic entities must start in water): " + start,
                        PathingResult.INVALID_START);
            }
            if (!space.fits3(goalX, goalY, goalZ, aquatic))
            {
                result = PathingResult.INVALID_END;
                throw new PathfindingUtils.PathfindingException(aquatic
                        ? "End location is not in water (aquatic entities can only go to water): " + end
                        : "End location is inside blocks (flying entities need open space): " + end, PathingResult.INVALID_END);
            }
        }

        Node startNode = newNode3(0, 0, 0);
        startNode.g = 0;
        startNode.f = startNode.h * options.getHeuristicWeight();
        heap.push(startNode);

        double minH = startNode.h;
        double startProgress = Math.max(1e-6, progressDistance(startNode));
        double minProgress = startProgress;
        int iterations = 0;
        Node current;
        while ((current = heap.pop()) != null)
        {
            if (iterations >= maxIterations)
            {
                result = PathingResult.ITERATIONS_EXCEEDED;
                iterationsUsed = iterations;
                return null;
            }
            iterations++;
            iterationsUsed = iterations;
            if (pollCancelled(iterations))
                return null;
            boolean front = current.h < minH;
            if (front)
                minH = current.h;

            if (listener != null)
            {
                double d = progressDistance(current);
                if (d < minProgress)
                    minProgress = d;
                listener.accept(Math.clamp(1.0 - minProgress / startProgress, 0, 1), iterations);
            }

            visualize(current, front);

            // Example: step 1 accepts nodes within 0.901 of the goal.
            if (Math.sqrt(sq(current.x - goalX) + sq(current.y - goalY) + sq(current.z - goalZ)) <= step * 0.9 + EPS)
            {
                result = PathingResult.SUCCESS;
                return buildPath3(current, start, aquatic);
            }

            current.closed = true;
            expand3(current, aquatic);
        }
        return null;
    }

    private static double sq(double v)
    { return v * v; }

    private void expand3(@NotNull Node cur, boolean aquatic)
    {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                {
                    if (dx == 0 && dy == 0 && dz == 0)
                        continue;
                    // Without diagonals only the 6 face neighbours are tried, otherwise all 26.
                    if (!allowDiagonal && (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) != 1)
                        continue;
                    int nix = cur.ix + dx;
                    int niy = cur.iy + dy;
                    int niz = cur.iz + dz;
                    double nx = originX + nix * step;
                    double ny = originY + niy * step;
                    double nz = originZ + niz * step;
                    if (!space.fits3(nx, ny, nz, aquatic) || !space.line3(cur.x, cur.y, cur.z, nx, ny, nz, aquatic, 0))
                        continue;
                    Node nb = nodeAt3(nix, niy, niz);
                    if (nb == null)
                        continue;
                    MoveType type = aquatic ? MoveType.SWIM : MoveType.FLY;
                    relax3(cur, nb, cur, type);
                    // Any-angle shortcut from the parent when its line of sight is clear.
                    if (theta && cur.parent != null
                            && space.line3(cur.parent.x, cur.parent.y, cur.parent.z, nb.x, nb.y, nb.z, aquatic, 0.05))
                        relax3(cur.parent, nb, cur.parent, type);
                }
    }

    private void relax3(@NotNull Node from, @NotNull Node nb, @NotNull Node dirFrom, @NotNull MoveType type)
    {
        double dx = nb.x - from.x;
        double dy = nb.y - from.y;
        double dz = nb.z - from.z;
        double base = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (base < 1e-9)
            return;
        // Turn penalty against the previous move's direction; none for the first move.
        double dirX = dx / base, dirY = dy / base, dirZ = dz / base;
        double turn = 0;
        if (dirFrom.dirX != 0 || dirFrom.dirY != 0 || dirFrom.dirZ != 0)
            turn = options.getTurnPenalty() * (1 - (dirX * dirFrom.dirX + dirY * dirFrom.dirY + dirZ * dirFrom.dirZ));
        // Unlike ground moves, local cost is always charged as one step length.
        float g = (float) (from.g + base + nb.local * step + turn);
        if (g < nb.g)
        {
            nb.g = g;
            nb.f = g + nb.h * options.getHeuristicWeight();
            nb.parent = from;
            nb.type = type;
            nb.dirX = dirX;
            nb.dirY = dirY;
            nb.dirZ = dirZ;
            heap.pushOrUpdate(nb);
            visualizeMove(from, nb, type, Double.NaN, Double.NaN);
        }
    }

    private @NotNull Node newNode3(int ix, int iy, int iz)
    {
        Node n = new Node(ix, iz, originX + ix * step, originY + iy * step, originZ + iz * step);
        n.iy = iy;
        n.local = space.localCost3(n.x, n.y, n.z);
        // Euclidean distance to the goal.
        n.h = (float) Math.sqrt(sq(n.x - goalX) + sq(n.y - goalY) + sq(n.z - goalZ));
        // Keyed by the integer grid index, not by a quantised height as on the ground.
        nodes.put(AbstractPathfinder.packBlockCoord(ix, iy, iz), n);
        return n;
    }

    private @Nullable Node nodeAt3(int ix, int iy, int iz)
    {
        Node nb = nodes.get(AbstractPathfinder.packBlockCoord(ix, iy, iz));
        if (nb == null)
            return newNode3(ix, iy, iz);
        return nb.closed ? null : nb;
    }

    /**
     * Path reconstruction for the 3D search: moves the endpoints onto the real start and goal
     * where the line to them is clear, then smooths by line of sight and drops collinear points.
     */
    private @NotNull PathResult buildPath3(@NotNull Node goalNode, @NotNull Location start, boolean aquatic)
    {
        MoveType type = aquatic ? MoveType.SWIM : MoveType.FLY;
        List<Pt> pts = new ArrayList<>();
        for (Node n = goalNode; n != null; n = n.parent)
            pts.add(new Pt(n.x, n.y, n.z, n.parent == null ? MoveType.WALK : type, Double.NaN, Double.NaN));
        Collections.reverse(pts);

        if (pts.size() >= 2)
        {
            Pt first = pts.getFirst();
            Pt second = pts.get(1);
            // The first point moves onto the start only when it is more than 1e-3 away and the
            // line from the start to the second point is clear.
            if (sq(first.x - start.getX()) + sq(first.y - start.getY()) + sq(first.z - start.getZ()) > 1e-6
                    && space.line3(start.getX(), start.getY(), start.getZ(), second.x, second.y, second.z, aquatic, 0))
            {
                first.x = start.getX();
                first.y = start.getY();
                first.z = start.getZ();
            }
        }
        if (pts.size() >= 2)
        {
            Pt last = pts.getLast();
            Pt prev = pts.get(pts.size() - 2);
            // The last point moves onto the goal only where the goal fits the body.
            if (space.fits3(goalX, goalY, goalZ, aquatic) && space.line3(prev.x, prev.y, prev.z, goalX, goalY, goalZ, aquatic, 0))
            {
                last.x = goalX;
                last.y = goalY;
                last.z = goalZ;
            }
        } else
            pts.add(new Pt(goalX, goalY, goalZ, type, Double.NaN, Double.NaN));

        // Unlike the ground path, 3D smoothing does not depend on diagonal moves.
        if (options.isSmooth() && pts.size() > 2)
        {
            List<Pt> out = new ArrayList<>();
            out.add(pts.getFirst());
            int n = pts.size();
            int i = 0;
            while (i < n - 1)
            {
                int best = i + 1;
                Pt a = pts.get(i);
                // Tries the farthest point first, down to i + 2. best defaults to i + 1, so every
                // pass advances.
                for (int j = Math.min(n - 1, i + options.getSmoothLookahead()); j > i + 1; j--)
                {
                    Pt b = pts.get(j);
                    if (space.line3(a.x, a.y, a.z, b.x, b.y, b.z, aquatic, 0.05))
                    {
                        best = j;
                        break;
                    }
                }
                out.add(pts.get(best));
                i = best;
            }
            pts = out;
        }
        if (pts.size() > 2)
        {
            List<Pt> out = new ArrayList<>();
            out.add(pts.getFirst());
            for (int i = 1; i < pts.size() - 1; i++)
            {
                Pt a = out.getLast();
                Pt b = pts.get(i);
                Pt c = pts.get(i + 1);
                // Collinear midpoint ⇒ drop (no corner here).
                double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
                double bcx = c.x - b.x, bcy = c.y - b.y, bcz = c.z - b.z;
                double cx = aby * bcz - abz * bcy;
                double cy = abz * bcx - abx * bcz;
                double cz = abx * bcy - aby * bcx;
                double dot = abx * bcx + aby * bcy + abz * bcz;
                // A reversal (negative dot) is kept even when the points are collinear.
                if (!(cx * cx + cy * cy + cz * cz < 1e-10 && dot > 0))
                    out.add(b);
            }
            out.add(pts.getLast());
            pts = out;
        }

        List<Location> points = new ArrayList<>(pts.size());
        List<MoveType> moves = new ArrayList<>(pts.size());
        for (Pt p : pts)
        {
            points.add(new Location(space.getView().getWorld(), p.x, p.y, p.z));
            moves.add(p.type);
        }
        if (visualizer != null)
            visualizer.path(points, moves);
        return new PathResult(points, moves);
    }

    // Reconstruction point
    private static final class Pt
    {
        /**
         * Positions stay mutable because the rebuild passes move points; the move type and
         * take-off are fixed.
         */
        double x;
        double y;
        double z;
        final MoveType type;
        final double takeX;
        final double takeZ;

        Pt(double x, double y, double z, MoveType type, double takeX, double takeZ)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.takeX = takeX;
            this.takeZ = takeZ;
        }
    }

    private @NotNull PathResult buildPath(@NotNull Node goalNode, @NotNull Location start)
    {
        List<Pt> pts = new ArrayList<>();
        for (Node n = goalNode; n != null; n = n.parent)
            pts.add(new Pt(n.x, n.y, n.z, n.parent == null ? MoveType.WALK : n.type, n.takeX, n.takeZ));
        Collections.reverse(pts);

        // Order matters. extendShortJumps reads each jump next to its searched take-off, before
        // addTransitions inserts walk points in front of jumps. removeRedundant then merges what
        // those passes leave. Wall offsets come last, so the same-column climb test compares
        // positions as searched.
        snapEndpoints(pts, start);
        // Shortcuts are only taken when diagonal moves are enabled.
        if (options.isSmooth() && allowDiagonal)
            pts = smooth(pts);
        pts = extendShortJumps(pts);
        pts = addTransitions(pts);
        pts = removeRedundant(pts);
        offsetWallClimbPoints(pts);

        List<Location> points = new ArrayList<>(pts.size());
        List<MoveType> moves = new ArrayList<>(pts.size());
        for (Pt p : pts)
        {
            points.add(new Location(space.getView().getWorld(), p.x, p.y, p.z));
            moves.add(p.type);
        }
        if (visualizer != null)
            visualizer.path(points, moves);
        return new PathResult(points, moves);
    }

    /**
     * Pushes gap-jump landings up to 0.5 blocks further along the jump while the body fits and
     * has support there, and moves jump landings that lie too close to the take-off out to
     * {@code max(0.9, edge + 0.4)} from it, removing level walk points the moved landing passes.
     */
    private @NotNull List<Pt> extendShortJumps(@NotNull List<Pt> p)
    {
        for (int i = 1; i < p.size(); i++)
        {
            Pt b = p.get(i);
            Pt a = p.get(i - 1);
            if (b.type == MoveType.GAP_JUMP)
            {
                double startX = Double.isNaN(b.takeX) ? a.x : b.takeX;
                double startZ = Double.isNaN(b.takeZ) ? a.z : b.takeZ;
                double h = Math.hypot(b.x - startX, b.z - startZ);
                if (h <= 1e-6) continue;
                double ux = (b.x - startX) / h;
                double uz = (b.z - startZ) / h;
                double bestPush = 0;
                // Pushed in 0.1 steps up to 0.5, stopping at the first point without room or
                // support within 0.1 of the landing height.
                for (double d = 0.1; d <= 0.5; d += 0.1)
                {
                    double nx = b.x + ux * d, nz = b.z + uz * d;
                    if (!space.fits(nx, b.y, nz, 0) || Double.isNaN(space.supportTop(nx, nz, space.getSupportRadius(), b.y - 0.1, b.y + 0.1, true, 0)))
                        break;
                    bestPush = d;
                }
                if (bestPush > 0)
                {
                    b.x += ux * bestPush;
                    b.z += uz * bestPush;
                }
                continue;
            }
            // Only jumps that rise more than the step height + 0.01 are adjusted.
            if (b.type != MoveType.JUMP || b.y - a.y <= options.getStepHeight() + 0.01)
                continue;
            // Jump direction: towards the landing, or towards the next point when the landing is
            // straight above the take-off.
            double ux, uz;
            double h = Math.hypot(b.x - a.x, b.z - a.z);
            if (h > 1e-6)
            {
                ux = (b.x - a.x) / h;
                uz = (b.z - a.z) / h;
            }
            else if (i + 1 < p.size())
            {
                Pt c = p.get(i + 1);
                double ch = Math.hypot(c.x - b.x, c.z - b.z);
                if (ch < 1e-6)
                    continue;
                ux = (c.x - b.x) / ch;
                uz = (c.z - b.z) / ch;
            }
            else continue;
            double edge = Double.NaN;
            // Scans up to 3 blocks ahead in 0.05 steps. Example: an edge at 0.3 wants a landing at
            // 0.9; an edge at 0.8 wants 1.2.
            for (double d = 0; d <= 3; d += 0.05)
            {
                // First column with ground at the landing height.
                double ty = space.supportTop(a.x + ux * d, a.z + uz * d, 0.05, b.y - 0.05, b.y + 0.05, false, 0);
                if (!Double.isNaN(ty))
                {
                    edge = d;
                    break;
                }
            }
            if (Double.isNaN(edge))
                continue;
            double wanted = Math.max(MIN_JUMP_TRAVEL, edge + LANDING_MARGIN);
            // Landings already within 0.05 of the wanted distance are left in place.
            if (h >= wanted - 0.05)
                continue;
            double nx = a.x + ux * wanted, nz = a.z + uz * wanted;
            if (!space.fits(nx, b.y, nz, 0) || Double.isNaN(space.supportTop(nx, nz, space.getSupportRadius(), b.y - 0.05, b.y + 0.05, true, 0)))
                continue; // no room or no support at the moved landing
            b.x = nx;
            b.z = nz;
            // Remove level walk points that now lie before the moved landing.
            while (i + 1 < p.size() - 1)
            {
                // The last point is never removed. Removal stops at the first point that is not a
                // walk, changes height or lies at or past the moved landing.
                Pt c = p.get(i + 1);
                if (c.type != MoveType.WALK
                        || Math.abs(c.y - b.y) > 0.01
                        || (c.x - a.x) * ux + (c.z - a.z) * uz >= wanted - 1e-6)
                    break;
                p.remove(i + 1);
            }
        }
        return p;
    }

    /**
     * For wall climbing with a body wider than one block, moves climb points that are not on a
     * real climb cell against the solid wall next to them.
     */
    private void offsetWallClimbPoints(@NotNull List<Pt> pts)
    {
        // A radius up to 0.5 fits inside one block column, so nothing is moved.
        if (!options.canClimbWalls() || space.getRadius() <= 0.500001)
            return;
        for (Pt p : pts)
        {
            if (p.type != MoveType.CLIMB || space.isRealClimbCellAt(p.x, p.y, p.z))
                continue;
            int bx = (int) Math.floor(p.x);
            int by = (int) Math.floor(p.y + EPS);
            int bz = (int) Math.floor(p.z);
            // The first four entries of DX/DZ are the cardinal sides. A side is a wall when it
            // collides and its top reaches at least 0.8. A later wall on the same axis overrides
            // an earlier one.
            for (int side = 0; side < 4; side++)
            {
                BlockProfile n = space.profile(bx + DX[side], by, bz + DZ[side]);
                if (!n.hasCollision() || n.topY() < 0.8)
                    continue;
                // Example: radius 0.6 in column 10 with a wall at +x gives x 10.4, so the body's
                // side touches x 11.
                if (DX[side] == 1) p.x = bx + 1 - space.getRadius();
                else if (DX[side] == -1) p.x = bx + space.getRadius();
                else if (DZ[side] == 1) p.z = bz + 1 - space.getRadius();
                else p.z = bz + space.getRadius();
            }
        }
    }

    /**
     * Moves the first and last points onto the exact start and goal where that segment can be
     * travelled; a single-point path gets the start added in front and ends at the goal.
     */
    private void snapEndpoints(@NotNull List<Pt> pts, @NotNull Location start)
    {
        if (pts.size() >= 2)
        {
            // Climb and gap-jump landings keep their searched position.
            Pt last = pts.getLast();
            Pt prev = pts.get(pts.size() - 2);
            // Only x and z move; each endpoint keeps its searched height.
            if (last.type != MoveType.CLIMB && last.type != MoveType.GAP_JUMP
                    && Math.hypot(last.x - goalX, last.z - goalZ) > 0.01
                    && spaceFor(last.type).canTravel(prev.x, prev.y, prev.z, goalX, last.y, goalZ))
            {
                last.x = goalX;
                last.z = goalZ;
            }

            Pt first = pts.getFirst();
            Pt second = pts.get(1);
            if (second.type != MoveType.CLIMB
                    && Math.hypot(first.x - start.getX(), first.z - start.getZ()) > 0.01
                    && spaceFor(second.type).canTravel(start.getX(), first.y, start.getZ(), second.x, second.y, second.z))
            {
                first.x = start.getX();
                first.z = start.getZ();
            }
        } else if (pts.size() == 1)
        {
            Pt only = pts.getFirst();
            // A single-point path is the start node on the goal. The start is added in front and
            // the node moves onto the goal.
            pts.addFirst(new Pt(start.getX(), only.y, start.getZ(), MoveType.WALK, Double.NaN, Double.NaN));
            only.x = goalX;
            only.z = goalZ;
        }
    }

    /**
     * The crouched space for crouch moves when crouching is enabled, otherwise the standing space.
     */
    private @NotNull NavSpace spaceFor(@NotNull MoveType type)
    {
        return type == MoveType.CROUCH && crouchSpace != null ? crouchSpace : space;
    }

    /**
     * The class a smoothed run must keep throughout: 0 walk, 1 swim, 2 crouch; {@code -1} for
     * moves that are never shortcut over.
     */
    private static int smoothClass(@NotNull MoveType type)
    {
        return switch (type)
        {
            case CROUCH -> 2;
            case SWIM -> 1;
            case WALK -> 0;
            default -> -1;
        };
    }

    /** Any-angle smoothing: shortcut over corners while line-of-sight allows. Runs per body class. */
    private @NotNull List<Pt> smooth(@NotNull List<Pt> p)
    {
        /* From each point, jump to the farthest point within the lookahead that belongs to the same
         * move class, lies at the same height and is reachable in a straight line for that class.
         * Other moves are kept as they are. */
        int n = p.size();
        if (n <= 2)
            return p;

        List<Pt> out = new ArrayList<>();
        out.add(p.getFirst());
        int i = 0;
        while (i < n - 1)
        {
            int best = i + 1;
            // The run's class comes from the move into the next point, so a run never shortcuts
            // across a change of move type.
            int cls = smoothClass(p.get(i + 1).type);
            if (cls >= 0)
            {
                int limit = i + 1;
                // End of the run of the same class within the lookahead.
                while (limit + 1 < n && limit + 1 - i <= options.getSmoothLookahead()
                        && smoothClass(p.get(limit + 1).type) == cls)
                    limit++;
                // A walk run cannot be shortcut from a point where the standing body does not fit.
                Pt a = p.get(i);
                // Limiting to i + 1 keeps the plain next step.
                if (cls == 0 && crouchSpace != null && !space.fits(a.x, a.y, a.z, 0))
                    limit = i + 1;
                for (int j = limit; j > i + 1; j--)
                {
                    Pt b = p.get(j);
                    // Only points at the same height are shortcut to, because the line checks take
                    // a single height.
                    if (Math.abs(b.y - a.y) > 0.01)
                        continue;
                    boolean clear = switch (cls)
                    {
                        case 0 -> space.lineWalkable(a.x, a.y, a.z, b.x, b.z);
                        case 2 -> crouchSpace != null && crouchSpace.lineWalkable(a.x, a.y, a.z, b.x, b.z);
                        default -> space.lineSwimmable(a.x, a.y, a.z, b.x, b.z);
                    };
                    if (clear)
                    {
                        best = j;
                        break;
                    }
                }
            }
            out.add(p.get(best));
            i = best;
        }
        return out;
    }

    /**
     * Inserts walk points before height changes:
     * <ul>
     *   <li>before a gap jump, at its take-off point;</li>
     *   <li>before a rise, as far towards it as the body fits at the lower level;</li>
     *   <li>before a drop, above the landing at the upper level.</li>
     * </ul>
     * Walk moves that change height by more than a step (ramps) get no transition.
     */
    private @NotNull List<Pt> addTransitions(@NotNull List<Pt> p)
    {
        List<Pt> out = new ArrayList<>(p.size() + 4);
        for (int i = 0; i < p.size(); i++)
        {
            Pt b = p.get(i);
            if (i > 0)
            {
                Pt a = p.get(i - 1);
                double dy = b.y - a.y, dx = b.x - a.x, dz = b.z - a.z;
                double h = Math.hypot(dx, dz);
                if (b.type == MoveType.GAP_JUMP)
                {
                    // Walk to the take-off point first.
                    if (!Double.isNaN(b.takeX)
                            && Math.hypot(b.takeX - a.x, b.takeZ - a.z) > 0.05)
                        out.add(new Pt(b.takeX, a.y, b.takeZ, MoveType.WALK, Double.NaN, Double.NaN));
                }
                else if ((b.type != MoveType.WALK || !(Math.abs(dy) > options.getStepHeight() + 0.01))
                        && (b.type == MoveType.JUMP || b.type == MoveType.WALK || b.type == MoveType.FALL))
                {
                    if (dy > options.getStepHeight() + 0.01 && h > 0.01)
                    {
                        // Walk towards the rise as far as the body still fits at the lower level.
                        double sample = Math.max(0.05, space.getSampleStep() / 2.0);
                        int n = Math.max(1, (int) Math.ceil(h / sample));
                        double bestT = 0;
                        for (int k = 1; k <= n; k++)
                        {
                            double t = (double) k / n;
                            if (!space.fits(a.x + dx * t, a.y, a.z + dz * t, 0.1))
                                break;
                            bestT = t;
                        }
                        // Inserted only when it lies more than 0.15 out and stops short of the
                        // rise.
                        if (bestT * h > 0.15 && bestT < 1.0)
                            out.add(new Pt(a.x + dx * bestT, a.y, a.z + dz * bestT, MoveType.WALK, Double.NaN, Double.NaN));
                    }
                    else if (dy < -options.getStepHeight() - 0.01 && h > 0.01)
                        // Walk over the drop at the upper level before falling.
                        out.add(new Pt(b.x, a.y, b.z, MoveType.WALK, Double.NaN, Double.NaN));
                }
            }
            out.add(b);
        }
        return out;
    }

    /**
     * Drops climb points in the middle of a straight vertical climb, and collinear or
     * zero-length midpoints in level walk, swim or crouch runs.
     */
    private @NotNull List<Pt> removeRedundant(@NotNull List<Pt> p)
    {
        if (p.size() <= 2)
            return p;
        List<Pt> out = new ArrayList<>(p.size());
        out.add(p.getFirst());
        for (int i = 1; i < p.size() - 1; i++)
        {
            Pt a = out.getLast();
            Pt b = p.get(i);
            Pt c = p.get(i + 1);
            double abx = b.x - a.x, abz = b.z - a.z;
            double bcx = c.x - b.x, bcz = c.z - b.z;
            // Middle point of a straight climb up or down the same column.
            if (b.type == MoveType.CLIMB && c.type == MoveType.CLIMB
                    && Math.hypot(abx, abz) < 0.01 && Math.hypot(bcx, bcz) < 0.01
                    && ((b.y - a.y) * (c.y - b.y)) > 0)
                continue;
            boolean mergeable = (b.type == MoveType.WALK && c.type == MoveType.WALK)
                    || (b.type == MoveType.SWIM && c.type == MoveType.SWIM)
                    || (b.type == MoveType.CROUCH && c.type == MoveType.CROUCH);
            if (mergeable
                    && Math.abs(a.y - b.y) < 0.01 && Math.abs(b.y - c.y) < 0.01)
            {
                // Collinear (cross ≈ 0, direction kept) or a zero-length segment before it.
                double cross = abx * bcz - abz * bcx;
                double dot = abx * bcx + abz * bcz;
                // The cross test is made against the last kept point, so a long straight run
                // collapses to its ends.
                if ((Math.abs(cross) < 1e-6 && dot > 0) || Math.hypot(abx, abz) < 0.01)
                    continue;
            }
            out.add(b);
        }
        out.add(p.getLast());
        return out;
    }

    // Search node; all state is kept in plain fields.
    private static final class Node
    {
        final int ix;
        final int iz;
        int iy;              // grid y (3D search only)
        final double x;
        double dirY;         // vertical direction of the move into this node (3D search only)
        final double y;
        final double z;
        float g = Float.MAX_VALUE;
        float h;
        float f;
        float local;
        double dirX;
        double dirZ;
        double takeX = Double.NaN;
        double takeZ = Double.NaN;
        MoveType type = MoveType.WALK;
        boolean water;
        boolean deep;
        /**
         * The node position is climbable ({@link NavSpace#isClimbableAt}).
         */
        boolean climb;
        boolean closed;
        int heapIndex = -1;
        Node parent;

        Node(int ix, int iz, double x, double y, double z)
        {
            this.ix = ix;
            this.iz = iz;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Binary min-heap ordered by {@code f}, ties broken by the smaller {@code h}, so that among
     * equally priced nodes the one closer to the goal comes first.
     */
    private static final class NodeHeap
    {
        private Node[] items = new Node[256];
        private int size;

        void push(@NotNull Node n)
        {
            // Capacity doubles when full, starting at 256.
            if (size == items.length)
                items = Arrays.copyOf(items, size * 2);
            items[size] = n;
            n.heapIndex = size;
            siftUp(size++);
        }

        /**
         * Only sifts up. relax calls this only after lowering g, and h never changes after
         * creation, so f can only fall and the node can only need to move towards the root.
         */
        void pushOrUpdate(@NotNull Node n)
        {
            if (n.heapIndex < 0) push(n);
            else siftUp(n.heapIndex);
        }

        @Nullable Node pop()
        {
            if (size == 0) return null;
            Node top = items[0];
            Node last = items[--size];
            items[size] = null;
            // A popped node gets index −1 so that pushOrUpdate pushes it again instead of sifting
            // a stale slot.
            top.heapIndex = -1;
            if (size > 0)
            {
                items[0] = last;
                last.heapIndex = 0;
                siftDown(0);
            }
            return top;
        }

        private boolean less(@NotNull Node a, @NotNull Node b)
        {
            return a.f < b.f || (a.f == b.f && a.h < b.h);
        }

        private void siftUp(int i)
        {
            Node n = items[i];
            while (i > 0)
            {
                int parent = (i - 1) >>> 1;
                Node p = items[parent];
                if (!less(n, p))
                    break;
                items[i] = p;
                p.heapIndex = i;
                i = parent;
            }
            items[i] = n;
            n.heapIndex = i;
        }

        private void siftDown(int i)
        {
            Node n = items[i];
            // Indices at or past size / 2 are leaves and have no children to compare.
            int half = size >>> 1;
            while (i < half)
            {
                int child = 2 * i + 1;
                Node c = items[child];
                int right = child + 1;
                if (right < size && less(items[right], c))
                {
                    child = right;
                    c = items[right];
                }
                if (!less(c, n))
                    break;
                items[i] = c;
                c.heapIndex = i;
                i = child;
            }
            items[i] = n;
            n.heapIndex = i;
        }
    }
}
