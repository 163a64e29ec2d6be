package de.prinevex.npc.api.pathfinding.movement;

import org.jetbrains.annotations.NotNull;

/**
 * Tunable parameters for the A* path search and the generated waypoints.
 *
 * <p>Use {@link #defaults()} to get a ready-made set.
 */
public final class NavOptions
{
    /**
     * Fields are package-private and mutable. The setters below clamp what they store, but direct
     * writes from the same package skip those bounds.
     */
    double stepHeight = 0.55;
    double maxJumpHeight = 1.25;
    /**
     * Set only by maxJumpHeight(double), so it records that the setter was called, not that the
     * value differs from the default.
     */
    boolean jumpHeightExplicit = false;
    /**
     * No setter exists; a copy keeps whatever value is present.
     */
    double arcHeight = 1.25;
    double maxFallDistance = 3.0;
    double jumpCost = 1.2;
    double fallCost = 0.8;
    double wallPenalty = 0.12;
    double edgePenalty = 0.35;
    double hazardPenalty = 4.0;
    double wadePenalty = 1.0;
    double doorPenalty = 1.5;
    double turnPenalty = 0.1;
    float heuristicWeight = 1.1f;
    boolean canClimb = true;
    boolean canClimbWalls = false;
    boolean allowCrouch = true;
    /**
     * No setter exists, so this stays 0.0 unless written from inside the package.
     */
    double crouchRatio = 0.0;
    double crouchPenalty = 2.0;
    MovementMode mode = MovementMode.GROUND;
    boolean canSwim = true;
    boolean canGapJump = true;
    boolean avoidWater = false;
    boolean canOpenDoors = true;
    double climbCost = 1.8;
    double swimCost = 1.6;
    double gapJumpCost = 2.0;
    double maxGapJumpDistance = 4.0;
    double gapJumpSpeed = 0.27;
    double walkSpeed = 0.25;

    /**
     * Off by default, so defaults() yields block-accurate waypoints and natural() is the only
     * factory that turns smoothing on.
     */
    boolean smooth = false;
    double sampleStep = 0.25;
    int smoothLookahead = 96;

    /**
     * Instances come only from defaults(), natural() or copy(), so every instance starts from the
     * field initialisers above.
     */
    private NavOptions() {}

    /** Default options: step 0.55, jump 1.25, non-smoothed (block-accurate) paths. */
    @NotNull
    public static NavOptions defaults()
    {
        // Each call builds a fresh instance. The setters mutate in place, so a caller's tweaks
        // never leak into another caller's defaults.
        return new NavOptions();
    }

    /** Like {@link #defaults()} but with smoothed paths enabled. */
    @NotNull
    public static NavOptions natural()
    {
        // The same values as defaults() except smooth, so the two factories differ in exactly one
        // field.
        return new NavOptions().smooth(true);
    }

    /** Returns an independent copy, so callers can tweak one search without affecting another. */
    @NotNull
    public NavOptions copy()
    {
        // Every field must be listed here. A field added to the class but not to this list
        // silently reverts to its initial value in every copy.
        NavOptions o = new NavOptions();
        o.stepHeight = stepHeight;
        o.maxJumpHeight = maxJumpHeight;
        // The explicit flag is copied with the height, so a copy still reports whether the
        // original had its jump height set.
        o.jumpHeightExplicit = jumpHeightExplicit;
        o.arcHeight = arcHeight;
        o.maxFallDistance = maxFallDistance;
        o.jumpCost = jumpCost;
        o.fallCost = fallCost;
        o.wallPenalty = wallPenalty;
        o.edgePenalty = edgePenalty;
        o.hazardPenalty = hazardPenalty;
        o.wadePenalty = wadePenalty;
        o.doorPenalty = doorPenalty;
        o.turnPenalty = turnPenalty;
        // Assigned float to float, so the copy holds the identical rounded value.
        o.heuristicWeight = heuristicWeight;
        o.canClimb = canClimb;
        o.canClimbWalls = canClimbWalls;
        o.allowCrouch = allowCrouch;
        o.crouchRatio = crouchRatio;
        o.crouchPenalty = crouchPenalty;
        o.mode = mode;
        o.canSwim = canSwim;
        o.canGapJump = canGapJump;
        o.avoidWater = avoidWater;
        o.canOpenDoors = canOpenDoors;
        o.climbCost = climbCost;
        o.swimCost = swimCost;
        o.gapJumpCost = gapJumpCost;
        o.maxGapJumpDistance = maxGapJumpDistance;
        o.gapJumpSpeed = gapJumpSpeed;
        o.walkSpeed = walkSpeed;
        o.smooth = smooth;
        o.sampleStep = sampleStep;
        o.smoothLookahead = smoothLookahead;
        return o;
    }

    /** Highest ledge cleared without jumping ({@code >= 0}, default {@code 0.55}). */
    @NotNull
    public NavOptions stepHeight(double stepHeight)
    {
        // Negative input is clamped to 0.0, e.g. -0.3 becomes 0.0. The other cost and penalty
        // setters use the same floor.
        this.stepHeight = Math.max(0.0, stepHeight);
        return this;
    }

    /** Highest ledge the entity can jump onto ({@code >= 0}, default {@code 1.25}); marks the jump height as explicitly set. */
    @NotNull
    public NavOptions maxJumpHeight(double maxJumpHeight)
    {
        this.maxJumpHeight = Math.max(0.0, maxJumpHeight);
        // Set even when the value equals the 1.25 default. Calling stepHeight(double) never sets
        // it.
        this.jumpHeightExplicit = true;
        return this;
    }

    /** Longest fall that is still "safe" (default 3.0). */
    @NotNull
    public NavOptions maxFallDistance(double maxFallDistance)
    {
        this.maxFallDistance = Math.max(0.0, maxFallDistance);
        return this;
    }

    /** Extra cost added for a jump (default 1.2). */
    @NotNull
    public NavOptions jumpCost(double jumpCost)
    {
        this.jumpCost = Math.max(0.0, jumpCost);
        return this;
    }

    /** Extra cost for falling (default 0.8). */
    @NotNull
    public NavOptions fallCost(double fallCost)
    {
        this.fallCost = Math.max(0.0, fallCost);
        return this;
    }

    /** Penalty for moving close to walls (default 0.12). */
    @NotNull
    public NavOptions wallPenalty(double wallPenalty)
    {
        this.wallPenalty = Math.max(0.0, wallPenalty);
        return this;
    }

    /** Penalty for moving along edges (default 0.35). */
    @NotNull
    public NavOptions edgePenalty(double edgePenalty)
    {
        this.edgePenalty = Math.max(0.0, edgePenalty);
        return this;
    }

    /** Penalty for hazards near the path (default 4.0). */
    @NotNull
    public NavOptions hazardPenalty(double hazardPenalty)
    {
        this.hazardPenalty = Math.max(0.0, hazardPenalty);
        return this;
    }

    /** Extra cost for moving through water (default 1.0). */
    @NotNull
    public NavOptions wadePenalty(double wadePenalty)
    {
        this.wadePenalty = Math.max(0.0, wadePenalty);
        return this;
    }

    /** Extra cost for passing doors (default 1.5). */
    @NotNull
    public NavOptions doorPenalty(double doorPenalty)
    {
        this.doorPenalty = Math.max(0.0, doorPenalty);
        return this;
    }

    /** A* tie-breaker cost for direction changes at corners (default 0.1). */
    @NotNull
    public NavOptions turnPenalty(double turnPenalty)
    {
        this.turnPenalty = Math.max(0.0, turnPenalty);
        return this;
    }

    /** Weight of the distance-to-goal heuristic, at least {@code 1.0} (default 1.1). Higher values give greedier searches. */
    @NotNull
    public NavOptions heuristicWeight(double heuristicWeight)
    {
        // Values below 1.0 are raised to 1.0. The result is stored as a float, so 1.1 is kept as
        // the nearest float rather than the exact double.
        this.heuristicWeight = (float) Math.max(1.0, heuristicWeight);
        return this;
    }

    /** Enables smoothing of the planned path (default off). */
    @NotNull
    public NavOptions smooth(boolean smooth)
    {
        this.smooth = smooth;
        return this;
    }

    /** Sample spacing in blocks used during smoothing (default 0.25). */
    @NotNull
    public NavOptions sampleStep(double sampleStep)
    {
        // Stored as given, without the clamping the other numeric setters apply.
        this.sampleStep = sampleStep;
        return this;
    }

    /** Upper bound on how many successive waypoints the smoother may look ahead, at least 2 (default 96). */
    @NotNull
    public NavOptions smoothLookahead(int smoothLookahead)
    {
        // Raised to a floor of 2, e.g. 0 or -5 becomes 2.
        this.smoothLookahead = Math.max(2, smoothLookahead);
        return this;
    }

    /** Whether ladders/vines may be climbed (default on). */
    @NotNull
    public NavOptions canClimb(boolean canClimb)
    {
        this.canClimb = canClimb;
        return this;
    }

    /** Whether the entity may cling to vertical walls without a ladder/vine, spider-style (default off). */
    @NotNull
    public NavOptions canClimbWalls(boolean canClimbWalls)
    {
        this.canClimbWalls = canClimbWalls;
        return this;
    }

    /** The entity's movement environment (default {@link MovementMode#GROUND}). */
    @NotNull
    public NavOptions movement(@NotNull MovementMode mode)
    {
        // Only the annotation guards against null; the value is stored without a check.
        this.mode = mode;
        return this;
    }

    /** Whether crouching moves are allowed (default on). */
    @NotNull
    public NavOptions canCrouch(boolean canCrouch)
    {
        // The parameter name differs from the field: canCrouch(...) writes allowCrouch, which
        // isAllowCrouch() reads back.
        this.allowCrouch = canCrouch;
        return this;
    }

    /** Extra cost applied to crouching moves in A* (default 2.0). */
    @NotNull
    public NavOptions crouchPenalty(double crouchPenalty)
    {
        this.crouchPenalty = java.lang.Math.max(0.0, crouchPenalty);
        return this;
    }

    /** Whether water may be entered (default on). */
    @NotNull
    public NavOptions canSwim(boolean canSwim)
    {
        this.canSwim = canSwim;
        return this;
    }

    /** Whether the planner may use {@link MoveType#GAP_JUMP} horizontal jumps (default on). */
    @NotNull
    public NavOptions canGapJump(boolean canGapJump)
    {
        this.canGapJump = canGapJump;
        return this;
    }

    /** Treats water as something to avoid (default off). */
    @NotNull
    public NavOptions avoidWater(boolean avoidWater)
    {
        this.avoidWater = avoidWater;
        return this;
    }

    /** Whether the entity may open doors to walk through them (default on). */
    @NotNull
    public NavOptions canOpenDoors(boolean canOpenDoors)
    {
        this.canOpenDoors = canOpenDoors;
        return this;
    }

    /** Extra cost for climbing (default 1.8). */
    @NotNull
    public NavOptions climbCost(double climbCost)
    {
        this.climbCost = Math.max(0.0, climbCost);
        return this;
    }

    /** Extra cost for swimming (default 1.6). */
    @NotNull
    public NavOptions swimCost(double swimCost)
    {
        this.swimCost = Math.max(0.0, swimCost);
        return this;
    }

    /** Base cost of a gap jump (default 2.0). */
    @NotNull
    public NavOptions gapJumpCost(double gapJumpCost)
    {
        this.gapJumpCost = Math.max(0.0, gapJumpCost);
        return this;
    }

    /** Longest gap in blocks a single gap jump may clear (default 4.0). */
    @NotNull
    public NavOptions maxGapJumpDistance(double maxGapJumpDistance)
    {
        this.maxGapJumpDistance = Math.max(0.0, maxGapJumpDistance);
        return this;
    }

    /** Forward speed during a gap-jump flight in blocks/tick, at least 0.05 (default 0.27). */
    @NotNull
    public NavOptions gapJumpSpeed(double gapJumpSpeed)
    {
        // Floored at 0.05 blocks/tick, so 0 or a negative value becomes 0.05 and the flight speed
        // stays positive.
        this.gapJumpSpeed = Math.max(0.05, gapJumpSpeed);
        return this;
    }

    /** The entity's assumed walking speed in blocks/tick, at least 0.02 (default 0.25). */
    @NotNull
    public NavOptions walkSpeed(double walkSpeed)
    {
        // Floored at 0.02 blocks/tick, e.g. 0.0 becomes 0.02.
        this.walkSpeed = Math.max(0.02, walkSpeed);
        return this;
    }

    /** Highest ledge cleared without jumping. */
    public double getStepHeight()
    {
        return stepHeight;
    }

    /** Highest ledge the entity can jump onto. */
    public double getMaxJumpHeight()
    {
        return maxJumpHeight;
    }

    /** Whether {@link #maxJumpHeight(double)} was explicitly set. */
    public boolean isJumpHeightExplicit()
    {
        return jumpHeightExplicit;
    }

    /** Jump-arc height. */
    public double getArcHeight()
    {
        return arcHeight;
    }

    /** Longest "safe" fall distance. */
    public double getMaxFallDistance()
    {
        return maxFallDistance;
    }

    /** Extra cost per jump. */
    public double getJumpCost()
    {
        return jumpCost;
    }

    /** Extra cost for falling. */
    public double getFallCost()
    {
        return fallCost;
    }

    /** Penalty for moving close to walls. */
    public double getWallPenalty()
    {
        return wallPenalty;
    }

    /** Penalty for moving along edges. */
    public double getEdgePenalty()
    {
        return edgePenalty;
    }

    /** Penalty for hazards near the path. */
    public double getHazardPenalty()
    {
        return hazardPenalty;
    }

    /** Extra cost for moving through water. */
    public double getWadePenalty()
    {
        return wadePenalty;
    }

    /** Extra cost for passing doors. */
    public double getDoorPenalty()
    {
        return doorPenalty;
    }

    /** A* corner tie-breaker cost. */
    public double getTurnPenalty()
    {
        return turnPenalty;
    }

    /** Return the heuristic multiplier used by the A* searches. */
    public float getHeuristicWeight()
    {
        // Returns the float as stored by heuristicWeight(double), already at least 1.0.
        return heuristicWeight;
    }

    /** Whether paths may route through climbable cells. */
    public boolean canClimb()
    {
        return canClimb;
    }

    /** Whether the entity may cling to vertical walls (spider-style movement). */
    public boolean canClimbWalls()
    {
        return canClimbWalls;
    }

    /** Whether crouching moves are allowed. */
    public boolean isAllowCrouch()
    {
        return allowCrouch;
    }

    /** The crouch ratio. */
    public double getCrouchRatio()
    {
        return crouchRatio;
    }

    /** The A* cost surcharge for crouching moves. */
    public double getCrouchPenalty()
    {
        return crouchPenalty;
    }

    /** The entity's movement environment. */
    public MovementMode getMode()
    {
        return mode;
    }

    /** Whether water may be entered by pathfinding. */
    public boolean canSwim()
    {
        return canSwim;
    }

    /** Whether horizontal gap jumps may be planned. */
    public boolean canGapJump()
    {
        return canGapJump;
    }

    /** Whether water should be avoided. */
    public boolean avoidWater()
    {
        return avoidWater;
    }

    /** Whether the entity may open doors to pass through them. */
    public boolean canOpenDoors()
    {
        return canOpenDoors;
    }

    /** Extra cost for climbing. */
    public double getClimbCost()
    {
        return climbCost;
    }

    /** Extra cost for swimming. */
    public double getSwimCost()
    {
        return swimCost;
    }

    /** Base cost of a planned gap jump. */
    public double getGapJumpCost()
    {
        return gapJumpCost;
    }

    /** Longest gap a gap jump may clear. */
    public double getMaxGapJumpDistance()
    {
        return maxGapJumpDistance;
    }

    /** Forward speed during gap-jump flight. */
    public double getGapJumpSpeed()
    {
        return gapJumpSpeed;
    }

    /** The entity's assumed walking speed. */
    public double getWalkSpeed()
    {
        return walkSpeed;
    }

    /** Return whether planned paths are smoothed after search. */
    public boolean isSmooth()
    {
        return smooth;
    }

    /** Return the sample spacing used during smoothing. */
    public double getSampleStep()
    {
        return sampleStep;
    }

    /** Return the maximum smoothing lookahead. */
    public int getSmoothLookahead()
    {
        return smoothLookahead;
    }
}
