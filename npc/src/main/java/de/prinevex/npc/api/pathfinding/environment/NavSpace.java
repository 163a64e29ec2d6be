package de.prinevex.npc.api.pathfinding.environment;

import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Geometry queries for pathfinding, for an entity of a given size and navigation options.
 * <p>
 * A {@code NavSpace} answers whether a body fits somewhere ({@link #fits(double, double, double, double)}), where the floor under a column is
 * ({@link #supportTop(double, double, double, double, double, boolean, double)}), whether a direct move is clear
 * ({@link #canTravel(double, double, double, double, double, double)}), and whether a jump arc is clear
 * ({@link #arcClear(JumpArc, double, double, double, double, double, double, int)}).
 * <p>
 * Block reads go through {@link #profile(int, int, int)}, which memoises one {@link BlockProfile} per block position.
 */
public final class NavSpace
{

    /**
     * Slack so exact contact with a block edge does not count as a collision.
     */
    private static final double E = 0.001;

    /**
     * +X, -X, +Z, -Z neighbour offsets for wall/edge sampling.
     */
    private static final int[] SIDE_X = {1, -1, 0, 0};
    private static final int[] SIDE_Z = {0, 0, 1, -1};

    final BlockView view;
    final NavOptions options;

    final double width;
    /**
     * Body height, possibly scaled by {@link #withHeightRatio(double)}.
     */
    final double height;
    final double radius;

    /**
     * Horizontal half-width used when probing the supporting floor under a column.
     */
    final double supportRadius;
    /**
     * Narrower support radius for line-of-floor checks.
     */
    final double lineSupportRadius;
    /**
     * Horizontal sampling spacing for line sweeps (clamped between 0.05 and {@link #radius}).
     */
    final double sampleStep;

    private final Long2ObjectOpenHashMap<BlockProfile> memo;


    /**
     * Creates a space for one entity size and set of options. {@code sampleStep} is clamped so line sweeps
     * sample at least as densely as the body is wide.
     *
     * @param view          the block view
     * @param entityHeight  the NPC height
     * @param entityWidth   the NPC bounding-box width
     * @param options       the query options
     */
    public NavSpace(@NotNull BlockView view, double entityHeight, double entityWidth, @NotNull NavOptions options)
    {
        this.view = view;
        this.options = options;
        // A zero or negative size still yields a box at least 0.1 wide and high.
        this.width = Math.max(0.1, entityWidth);
        this.height = Math.max(0.1, entityHeight);
        this.radius = this.width / 2.0;
        // Example: width 0.6 gives radius 0.3, supportRadius 0.255 and lineSupportRadius 0.15.
        this.supportRadius = Math.max(0.05, this.radius * 0.85);
        this.lineSupportRadius = Math.max(0.04, this.radius * 0.5);
        // The upper bound is at least 0.05, so the bounds never cross and Math.clamp cannot throw.
        // Example: radius 0.3 and an option of 0.5 give 0.3.
        this.sampleStep = Math.clamp(options.getSampleStep(), 0.05, Math.max(0.05, this.radius));
        this.memo = new Long2ObjectOpenHashMap<>();
    }

    /**
     * Copy of {@code base} with a different height, sharing its view, options and memo.
     */
    private NavSpace(@NotNull NavSpace base, double height)
    {
        this.view = base.view;
        this.options = base.options;
        this.width = base.width;
        this.height = Math.max(0.1, height);
        this.radius = base.radius;
        this.supportRadius = base.supportRadius;
        this.lineSupportRadius = base.lineSupportRadius;
        this.sampleStep = base.sampleStep;
        // Both spaces fill one memo. This is consistent because a profile is read from the view by
        // position alone and never depends on height.
        this.memo = base.memo;
    }

    /**
     * A space sharing this one's view and block memo but with the body height scaled.
     *
     * @param ratio height multiplier
     */
    public @NotNull NavSpace withHeightRatio(double ratio)
    {
        // The new height is clamped again, so a ratio of 0 gives 0.1.
        return new NavSpace(this, this.height * ratio);
    }

    /**
     * @return the memoised profile of a block, computed from the view on first request.
     */
    public @NotNull BlockProfile profile(int x, int y, int z)
    {
        // Entries are never evicted. A block is read from the view once, and later changes to it
        // are not seen by this space or by any space that shares its memo.
        long key = AbstractPathfinder.packBlockCoord(x, y, z);
        BlockProfile profile = this.memo.get(key);
        if (profile == null)
        {
            profile = this.view.effective(x, y, z);
            this.memo.put(key, profile);
        }

        return profile;
    }

    /**
     * @return whether the NPC body fits at {@code x/feetY/z}, widened by {@code pad} on every side. Dangerous blocks
     * never fit, and closed openable blocks block the body when doors cannot be opened.
     */
    public boolean fits(double x, double feetY, double z, double pad)
    {
        return this.fits(x, feetY, z, pad, this.radius);
    }

    /**
     * @return whether a body of the given horizontal {@code halfWidth} fits — overlaps no collision, hazard, or (when
     * doors cannot be opened) door. Only the blocks its box overlaps are read.
     */
    public boolean fits(double x, double feetY, double z, double pad, double halfWidth)
    {
        // Shrinking by E keeps a face that only touches a neighbouring block from reaching into
        // it. Example: x 0.5, halfWidth 0.5, pad 0 gives 0.001..0.999, so only block 0 is read;
        // without E, maxX 1.0 would read block 1.
        double r = halfWidth + pad - E;
        double minX = x - r;
        double maxX = x + r;
        // Feet resting exactly on a floor top at 64.0 start in block 64, not in the floor block
        // 63.
        double minY = feetY + E;
        double maxY = feetY + this.height - E;
        double minZ = z - r;
        double maxZ = z + r;

        int x0 = (int) Math.floor(minX);
        int x1 = (int) Math.floor(maxX);
        int y0 = (int) Math.floor(minY);
        int y1 = (int) Math.floor(maxY);
        int z0 = (int) Math.floor(minZ);
        int z1 = (int) Math.floor(maxZ);

        for (int bx = x0; bx <= x1; bx++)
        {
            for (int by = y0; by <= y1; by++)
            {
                for (int bz = z0; bz <= z1; bz++)
                {
                    BlockProfile profile = this.profile(bx, by, bz);
                    if (profile.isTrivial())
                    {
                        continue;
                    }
                    // This is tested before any shape check, so a hazard anywhere in a covered
                    // block rejects the body even when its shape does not overlap.
                    if (profile.dangerous())
                    {
                        return false;
                    }
                    if (profile.overlaps(bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ))
                    {
                        return false;
                    }
                    if (!this.options.canOpenDoors() && profile.isOpenable() && profile.overlapsDoor(bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The highest floor top under a column that lies within {@code [lowY, highY]}, or NaN. Block levels are scanned
     * from the top down and the first level with a top is used. {@code strict} skips dangerous supports and also
     * requires the body (widened by {@code pad}) to fit on the found top.
     */
    public double supportTop(double x, double z, double sr, double lowY, double highY, boolean strict, double pad)
    {
        int x0 = (int) Math.floor(x - sr);
        int x1 = (int) Math.floor(x + sr);
        int z0 = (int) Math.floor(z - sr);
        int z1 = (int) Math.floor(z + sr);
        // yLow includes the block below lowY, whose top can reach into the window. Example: lowY
        // 64.0 gives block 63, whose top may be 64.0.
        int yHigh = (int) Math.floor(highY);
        int yLow = (int) Math.ceil(lowY) - 1;

        // This tolerance lets tops lying exactly on a window bound count.
        double hi = highY + 1.0e-6;
        double lo = lowY - 1.0e-6;

        // A lower level is only tried when this one gives no top or, in strict mode, the body does
        // not fit on it. NaN is returned when no level qualifies, including when highY is below
        // lowY.
        for (int by = yHigh; by >= yLow; by--)
        {
            double best = Double.NaN;
            for (int bx = x0; bx <= x1; bx++)
            {
                for (int bz = z0; bz <= z1; bz++)
                {
                    BlockProfile profile = this.profile(bx, by, bz);
                    if (!profile.hasSupport() || (strict && profile.dangerous()))
                    {
                        continue;
                    }

                    // The greatest top this block contributes inside the window, or NaN; across the
                    // footprint the greatest top wins.
                    double top = profile.maxTop(bx, by, bz,
                            x - sr, z - sr, x + sr, z + sr, lo, hi);
                    if (!Double.isNaN(top) && (Double.isNaN(best) || top > best))
                    {
                        best = top;
                    }
                }
            }
            if (!Double.isNaN(best) && (!strict || this.fits(x, best, z, pad)))
            {
                return best;
            }
        }

        return Double.NaN;
    }

    /**
     * @return whether the body can travel as one segment between two positions: every sampled point along the run
     * fits, a diagonal's corners are open, and if the route descends, it is either a walkable ramp
     * ({@link #rampWalkable}) or a clear fall ({@link #fallClear}).
     */
    public boolean canTravel(double fx, double fy, double fz, double tx, double ty, double tz)
    {
        return this.canTravel(fx, fy, fz, tx, ty, tz, this.radius);
    }

    /**
     * {@link #canTravel} for a body of the given horizontal half-width.
     */
    public boolean canTravel(double fx, double fy, double fz, double tx, double ty, double tz, double halfWidth)
    {
        double dy = ty - fy;
        // When rising, the whole sweep is checked at the target height. Otherwise it is checked at
        // the start height, and a descent is judged separately below.
        double hy = dy > E ? ty : fy;

        double dx = tx - fx;
        double dz = tz - fz;
        double len = Math.hypot(dx, dz);
        // Example: a run of 1.0 with sampleStep 0.3 gives 4 samples. A zero-length run still
        // checks the endpoint.
        int n = Math.max(1, (int) Math.ceil(len / this.sampleStep));
        // The start point is rechecked only when rising, because only then is it tested at a new
        // height.
        for (int i = dy > E ? 0 : 1; i <= n; i++)
        {
            double t = (double) i / n;
            if (!this.fits(fx + dx * t, hy, fz + dz * t, 0, halfWidth))
            {
                return false;
            }
        }

        // A diagonal whose corner is blocked cannot be cut.
        if (Math.abs(dx) > E && Math.abs(dz) > E
                && (!this.fits(tx, hy, fz, 0, halfWidth) || !this.fits(fx, hy, tz, 0, halfWidth)))
        {
            return false;
        }

        if (dy < -E)
        {
            // The ramp test is tried before the fall test. It uses the support radius, not
            // halfWidth.
            return this.rampWalkable(fx, fy, fz, tx, ty, tz) || this.fallClear(fx, fy, fz, tx, ty, tz, halfWidth);
        }
        return true;
    }

    /**
     * @return whether a descent can be walked: every sample along the run has a floor within one step height of the
     * previous one, and the walk ends at the target level.
     */
    public boolean rampWalkable(double fx, double fy, double fz, double tx, double ty, double tz)
    {
        double dx = tx - fx;
        double dz = tz - fz;
        double len = Math.hypot(dx, dz);
        // A purely vertical drop never counts as a ramp.
        if (len < 1.0e-6)
        {
            return false;
        }
        double stepH = this.options.getStepHeight();
        // Samples are taken every 0.1 blocks, so a run of 1.0 gives 10 samples.
        int n = Math.max(1, (int) Math.ceil(len / 0.1));
        double prev = fy;
        for (int i = 1; i <= n; i++)
        {
            double t = (double) i / n;
            // The window follows the previous floor, so the floor may rise or fall by up to one
            // step at each sample.
            double h = this.supportTop(fx + dx * t, fz + dz * t, this.supportRadius, prev - stepH - E, prev + stepH + E, false, 0.0);
            if (Double.isNaN(h))
            {
                return false;
            }
            prev = h;
        }
        // The walk must end at the target level.
        return Math.abs(prev - ty) <= 0.05;
    }

    /**
     * @return whether walking off the edge and falling to {@code ty} is clear: the body fits while walking to the edge,
     * during the fall and on the landing, and the landing has floor up to the target.
     */
    public boolean fallClear(double fx, double fy, double fz, double tx, double ty, double tz)
    {
        return this.fallClear(fx, fy, fz, tx, ty, tz, this.radius);
    }

    /**
     * {@link #fallClear} for a body of the given horizontal half-width.
     */
    boolean fallClear(double fx, double fy, double fz, double tx, double ty, double tz, double halfWidth)
    {
        double dx = tx - fx;
        double dz = tz - fz;
        double len = Math.hypot(dx, dz);
        // A zero horizontal run gives a zero direction, so every sample stays on the start column.
        double ux = len > 1.0E-9 ? dx / len : 0.0;
        double uz = len > 1.0E-9 ? dz / len : 0.0;
        double stepLen = 0.05;

        // Walk along the start level until the floor ends; that is where the fall begins.
        double leave = len;
        // If the floor never ends, the fall begins at the target column.
        for (double s = 0; s <= len + 1.0E-9; s += stepLen)
        {
            double sx = fx + ux * s;
            double sz = fz + uz * s;
            if (!this.fits(sx, fy, sz, 0, halfWidth))
            {
                return false;
            }
            if (Double.isNaN(this.supportTop(sx, sz, this.supportRadius, fy - 0.1, fy + 0.1, false, 0)))
            {
                leave = s;
                break;
            }
        }

        // Sample the fall at half-tick steps, interpolating between whole ticks.
        double speed = this.options.getWalkSpeed();
        double s = leave;
        boolean landed = false;
        // The fall is limited to 160 half-ticks, which is 80 ticks. A fall that has not reached ty
        // by then fails below.
        for (int k = 1; k <= 160 && !landed; k++)
        {
            // Odd k takes the midpoint of two ticks. Example: k 3 averages fallOffset(1) and
            // fallOffset(2).
            int whole = k / 2;
            double offset = (k & 1) == 0
                    ? JumpArc.fallOffset(whole)
                    : (JumpArc.fallOffset(whole) + JumpArc.fallOffset(whole + 1)) / 2.0;
            double y = fy + offset;
            // Once ty is reached, the height is clamped to it and this is the last sample.
            if (y <= ty)
            {
                y = ty;
                landed = true;
            }
            // Horizontal progress is half the walk speed per half-tick, capped at the target.
            // Example: speed 0.2 at k 3 gives 0.3 past the edge.
            s = Math.min(len, leave + speed * k / 2.0);
            if (!this.fits(fx + ux * s, y, fz + uz * s, 0, halfWidth))
            {
                return false;
            }
        }

        if (!landed)
        {
            return false;
        }

        // From the landing point to the target, floor is required at ty. If the landing is already
        // at the target, only the target is checked.
        for (double r = s; r <= len + 1.0E-9; r += stepLen)
        {
            double sx = fx + ux * r;
            double sz = fz + uz * r;

            if (!this.fits(sx, ty, sz, 0, halfWidth))
            {
                return false;
            }

            if (Double.isNaN(this.supportTop(sx, sz, this.supportRadius, ty - 0.1, ty + 0.1, false, 0)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether every sample along the straight line has a safe floor within one step height of {@code y1}.
     */
    public boolean lineWalkable(double x1, double y1, double z1, double x2, double z2)
    {
        double dx = x2 - x1;
        double dz = z2 - z1;
        int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / this.sampleStep));
        // The window is anchored at y1 for every sample, unlike rampWalkable, so the floor can
        // never drift more than one step from the start.
        double step = this.options.getStepHeight() + E;

        for (int i = 1; i <= n; i++)
        {
            double t = (double) i / n;
            double x = x1 + dx * t;
            double z = z1 + dz * t;
            // Strict mode skips dangerous floors and requires the body, widened by 0.08, to fit on
            // the floor.
            double ground = this.supportTop(x, z, this.lineSupportRadius, y1 - step, y1 + step, true, 0.08);
            if (Double.isNaN(ground))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @return whether the block is climbable.
     */
    boolean isClimbCell(int bx, int by, int bz)
    {
        BlockProfile p = this.profile(bx, by, bz);
        if (p.isClimbable())
        {
            return true;
        }
        if (this.isTrapdoorLadder(p, bx, by, bz))
        {
            return true;                                    // open trapdoor on a ladder
        }
        else if (this.options.canClimbWalls() && !p.hasCollision() && !p.dangerous() && !p.isWater())
        {
            // With wall climbing, a free, dry, safe cell beside a wall at least 0.8 high counts as climbable.
            for (int s = 0; s < 4; s++)
            {
                BlockProfile n = this.profile(bx + SIDE_X[s], by, bz + SIDE_Z[s]);
                if (n.hasCollision() && n.topY() >= 0.8)
                {
                    return true;    // a wall face to climb
                }
            }
        }
        return false;
    }

    /**
     * Whether the feet sit in a climbable cell (a climbable block, an open trapdoor on a ladder, or — with the
     * climb-walls option — a free cell beside a wall).
     *
     * @param x      the feet x
     * @param feetY  the feet y
     * @param z      the feet z
     * @return whether the cell at the feet is climbable
     */
    public boolean isClimbableAt(double x, double feetY, double z)
    {
        // The E bias puts feet that sit a hair below a block top into the block above it.
        return this.isClimbCell((int) Math.floor(x), (int) Math.floor(feetY + E), (int) Math.floor(z));
    }

    /**
     * Strictly a climbable block or a trapdoor on a ladder at foot level, not a wall face.
     *
     * @param x      the feet x
     * @param feetY  the feet y
     * @param z      the feet z
     * @return whether the feet are on a real climbable block
     */
    public boolean isRealClimbCellAt(double x, double feetY, double z)
    {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(feetY + E);
        int bz = (int) Math.floor(z);
        BlockProfile p = this.profile(bx, by, bz);
        return p.isClimbable() || this.isTrapdoorLadder(p, bx, by, bz);
    }

    /**
     * A trapdoor that is open, or closed but openable while doors may be opened, above a climbable block.
     *
     * @param p  the profile of the trapdoor block
     * @param bx the trapdoor x
     * @param by the trapdoor y
     * @param bz the trapdoor z
     * @return whether the cell is a trapdoor on a ladder
     */
    private boolean isTrapdoorLadder(@NotNull BlockProfile p, int bx, int by, int bz)
    {
        return p.isTrapdoor()
                && ((p.isOpenTrapdoor() || (p.isOpenable() && this.options.canOpenDoors())) && this.profile(bx, by - 1, bz).isClimbable());
    }

    /**
     * @param x      the feet x
     * @param feetY  the feet y
     * @param z      the feet z
     * @return the horizontal radius for vertical movement: with wall climbing and no real climbable block at the feet,
     * the radius capped at 0.49; otherwise the full radius
     */
    public double climbRadius(double x, double feetY, double z)
    {
        // For a column centred in a block, a radius of 0.49 keeps the shrunken box inside that one
        // block and off the wall beside it.
        return this.options.canClimbWalls() && !this.isRealClimbCellAt(x, feetY, z) ? Math.min(this.radius, 0.49) : this.radius;
    }

    /**
     * @return whether the body's feet sit in water.
     */
    public boolean isWaterAt(double x, double feetY, double z)
    {
        return this.profile((int) Math.floor(x), (int) Math.floor(feetY + E), (int) Math.floor(z)).isWater();
    }

    /**
     * Whether the block just below the top of the body is water.
     */
    public boolean isDeepWaterAt(double x, double feetY, double z)
    {
        // Example: height 1.8 at feetY 64 reads block 65.
        return this.profile((int) Math.floor(x), (int) Math.floor(feetY + this.height - 0.1), (int) Math.floor(z)).isWater();
    }

    /**
     * @return whether the body can travel vertically between two levels at a column: every sampled level fits,
     * judged at the climb radius.
     */
    public boolean canMoveVertically(double x, double fromY, double z, double toY)
    {
        double lo = Math.min(fromY, toY);
        double hi = Math.max(fromY, toY);
        // Levels are sampled every 0.5, ends included. Example: 64 to 66 checks 5 levels. An equal
        // from and to checks the one level.
        int n = Math.max(1, (int) Math.ceil((hi - lo) / 0.5));
        for (int k = 0; k <= n; k++)
        {
            double y = lo + (hi - lo) * k / n;
            // The climb radius is re-evaluated at each sampled level.
            if (!this.fits(x, y, z, 0, this.climbRadius(x, y, z)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the body is standing on a floor (a top within a tight tolerance of the feet).
     */
    public boolean isGrounded(double x, double feetY, double z)
    {
        double top = this.supportTop(x, z, this.supportRadius, feetY - 0.06, feetY + 0.06, false, 0);
        return !Double.isNaN(top) && Math.abs(top - feetY) < 0.07;
    }

    /**
     * @return whether the body fits along the whole jump arc from the start to the landing.
     */
    public boolean arcClear(@NotNull JumpArc arc, double sx, double sy, double sz, double lx, double ly, double lz, int ticks)
    {
        // Sample four times per tick.
        final int sub = 4;
        // When ticks is 0 there are no samples, and the arc counts as clear.
        for (int k = 1; k <= ticks * sub; k++)
        {
            double f = (double) k / (ticks * sub);
            // The last sample is the landing level; between ticks the height is interpolated linearly.
            int whole = k / sub;
            double frac = (k % sub) / (double) sub;
            double y;
            if (k == ticks * sub)
            {
                y = ly;
            }
            else
            {
                double before = arc.heightOf(whole);
                // heightOf values are offsets from sy. The step into the final tick interpolates
                // toward the landing offset ly - sy, not toward the arc. Example: ticks 5 and k 17
                // give whole 4, frac 0.25, and the landing as the after value.
                double after = whole + 1 >= ticks ? ly - sy : arc.heightOf(whole + 1);
                y = sy + before + (after - before) * frac;
            }
            if (!this.fits(sx + (lx - sx) * f, y, sz + (lz - sz) * f, 0))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether every intermediate sample along a run is climbable, in water, or has a floor slightly below
     * the interpolated feet height.
     */
    public boolean floorAlong(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        double dx = x2 - x1;
        double dz = z2 - z1;
        int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 0.5));
        // Both endpoints are excluded, so a run shorter than 0.5 checks nothing and passes.
        for (int i = 1; i < n; i++)
        {
            double t = (double) i / n;
            double x = x1 + dx * t;
            double y = y1 + (y2 - y1) * t;
            double z = z1 + dz * t;
            if (this.isClimbableAt(x, y, z) || this.isWaterAt(x, y, z))
            {
                continue;
            }

            // A floor of up to 0.6 below the interpolated feet counts as support.
            if (Double.isNaN(this.supportTop(x, z, this.supportRadius, y - 0.6, y + 0.1, false, 0)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @return whether along the straight line the feet stay in water and the body fits with a small padding.
     */
    public boolean lineSwimmable(double x1, double y, double z1, double x2, double z2)
    {
        double dx = x2 - x1;
        double dz = z2 - z1;
        // The feet height stays at y along the whole line.
        int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / this.sampleStep));
        for (int i = 1; i <= n; i++)
        {
            double t = (double) i / n;
            double x = x1 + dx * t;
            double z = z1 + dz * t;
            if (!this.isWaterAt(x, y, z) || !this.fits(x, y, z, 0.05))
            {
                return false;
            }
        }
        return true;
    }

    // --- 3-D movement ---------------------------------------------------------

    /**
     * @return whether the block at mid-body height is water.
     */
    public boolean bodyInWater(double x, double feetY, double z)
    {
        return this.profile((int) Math.floor(x), (int) Math.floor(feetY + this.height * 0.5), (int) Math.floor(z)).isWater();
    }

    /**
     * @return whether the body fits at the position and, for an aquatic NPC, is in water at mid-body.
     */
    public boolean fits3(double x, double y, double z, boolean aquatic)
    {
        return this.fits(x, y, z, 0) && (!aquatic || this.bodyInWater(x, y, z));
    }

    /**
     * @return whether every sample along the 3-D line fits with {@code pad} clearance and, for an aquatic NPC,
     * keeps the body in water
     */
    public boolean line3(double fx, double fy, double fz, double tx, double ty, double tz, boolean aquatic, double pad)
    {
        double dx = tx - fx;
        double dy = ty - fy;
        double dz = tz - fz;
        int n = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / this.sampleStep));
        for (int i = 1; i <= n; i++)
        {
            double t = (double) i / n;
            double x = fx + dx * t;
            double y = fy + dy * t;
            double z = fz + dz * t;
            if (!this.fits(x, y, z, pad) || (aquatic && !this.bodyInWater(x, y, z)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The 3-D local cost: hazard and wall penalties for blocks probed on the four horizontal sides of mid-body and
     * above and below the body.
     */
    public float localCost3(double x, double feetY, double z)
    {
        // Side probes reach 0.3 beyond the body's side.
        double d = this.radius + 0.3;
        double cy = feetY + this.height * 0.5;
        // Example: height 1.8 at feetY 64 gives mid-body 64.9. The up probe then reads block 66
        // and the down probe reads block 63.
        double[][] probes = {
                {d, 0, 0}, {-d, 0, 0}, {0, 0, d}, {0, 0, -d},
                {0, this.height * 0.5 + 0.3, 0}, {0, -this.height * 0.5 - 0.3, 0}
        };
        double cost = 0;
        for (double[] p : probes)
        {
            BlockProfile pr = this.profile((int) Math.floor(x + p[0]), (int) Math.floor(cy + p[1]), (int) Math.floor(z + p[2]));
            // Each probe adds at most one penalty, and a hazard outranks a wall.
            if (pr.dangerous())
            {
                cost += this.options.getHazardPenalty();
            }
            else if (pr.hasCollision())
            {
                cost += this.options.getWallPenalty();
            }
        }

        return (float) cost;
    }

    /**
     * The planner's local cost: floor cost, web and door penalties at the body, and hazard, wall and edge penalties
     * for the neighbouring columns. Higher = less desirable.
     */
    public float localCost(double x, double feetY, double z)
    {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int yb = (int) Math.floor(feetY + E);
        double cost = 0;

        // Feet resting on 64.0 read the floor block 63.
        BlockProfile floor = this.profile(bx, (int) Math.floor(feetY - E), bz);
        cost += floor.floorCost();

        BlockProfile feet = this.profile(bx, yb, bz);
        // The head row is at least one above the feet. Example: height 1.8 gives +1 and height 2.5
        // gives +2.
        BlockProfile head = this.profile(bx, yb + Math.max(1, (int) Math.ceil(this.height) - 1), bz);
        if (feet.isWeb() || head.isWeb())
        {
            cost += 3.0;
        }
        if (feet.isOpenable() || head.isOpenable())
        {
            cost += this.options.getDoorPenalty();
        }
        // Side probing runs only when a wade, wall, edge or hazard penalty is positive.
        if (this.options.getWadePenalty() > 0 || this.options.getWallPenalty() > 0 || this.options.getEdgePenalty() > 0 || this.options.getHazardPenalty() > 0)
        {
            double d = this.radius + 0.3;
            for (int s = 0; s < 4; s++)
            {
                int nx = (int) Math.floor(x + SIDE_X[s] * d);
                int nz = (int) Math.floor(z + SIDE_Z[s] * d);
                // A side is penalised only when the body comes within d of that neighbouring
                // column. Example: radius 0.3 at x 10.3 skips +X (10.9 is still column 10) but
                // probes column 9.
                if (nx == bx && nz == bz)
                {
                    continue;
                }

                BlockProfile sideFeet = this.profile(nx, yb, nz);
                BlockProfile sideHead = this.profile(nx, yb + 1, nz);
                BlockProfile sideBelow = this.profile(nx, yb - 1, nz);
                if (sideFeet.dangerous() || sideHead.dangerous() || sideBelow.dangerous())
                {
                    cost += this.options.getHazardPenalty();
                }
                else if (sideFeet.hasCollision() && yb + sideFeet.topY() > feetY + this.options.getStepHeight())
                {
                    cost += this.options.getWallPenalty();
                }
                else if (!sideFeet.hasCollision() && !sideBelow.hasCollision() && !this.profile(nx, yb - 2, nz).hasCollision())
                {
                    cost += this.options.getEdgePenalty();
                }
            }
        }

        return (float) cost;
    }

    /**
     * @return the block view backing this space.
     */
    public BlockView getView()
    {
        return this.view;
    }

    /**
     * @return the query options.
     */
    public NavOptions getOptions()
    {
        return this.options;
    }

    /**
     * @return the body width.
     */
    public double getWidth()
    {
        return this.width;
    }

    /**
     * @return the effective body height.
     */
    public double getHeight()
    {
        return this.height;
    }

    /**
     * @return the horizontal collision radius used for fitting checks.
     */
    public double getRadius()
    {
        return this.radius;
    }

    /**
     * @return the support-probe radius used for footprint/landing checks.
     */
    public double getSupportRadius()
    {
        return this.supportRadius;
    }

    /**
     * @return the line-support radius used for floor continuity.
     */
    public double getLineSupportRadius()
    {
        return this.lineSupportRadius;
    }

    /**
     * @return the line-sweep horizontal sample spacing.
     */
    public double getSampleStep()
    {
        return this.sampleStep;
    }
}
