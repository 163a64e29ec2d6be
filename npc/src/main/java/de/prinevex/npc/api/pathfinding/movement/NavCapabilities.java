/*
 * Holds immutable movement-capability records per entity type and a static name-keyed registry of
 * them. Each record copies its values from a mutable Data blueprint, and every setter-style method
 * rebuilds that blueprint through data(), changes one field and constructs a new record, so the
 * receiver never changes. At class initialization the registry is filled by registerDefaults(),
 * which derives every built-in record from DEFAULT. of() looks a type up by its constant name, and
 * restrict() folds a record into a copy of caller NavOptions, narrowing most flags and capping
 * jump and fall values.
 */
package de.prinevex.npc.api.pathfinding.movement;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable, per-entity-type movement capabilities: which movements a body is allowed to use.
 * {@link #of(EntityType)} maps entity types to capability records. Capability records
 * {@link #restrict restrict} caller options.
 */
public final class NavCapabilities
{

    /**
     * All-purpose defaults used for unregistered entity types.
     */
    public static final NavCapabilities DEFAULT = new NavCapabilities(new Data());

    /**
     * Keys are upper-case entity type names matching EntityType.name(); of() looks up only by
     * type.name(), so a string key that matches no constant is stored but never returned.
     */
    private static final Map<String, NavCapabilities> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Static initializers run in textual order, so this block must stay after the DEFAULT and
     * REGISTRY fields: registerDefaults() derives records from DEFAULT and writes into REGISTRY,
     * and both must already be set.
     */
    static
    {
        registerDefaults();
    }

    private final MovementMode movement;
    private final boolean canClimb;
    private final boolean canClimbWalls;
    private final boolean canCrouch;
    private final double crouchRatio;
    private final boolean canSwim;
    private final boolean swimPose;
    private final boolean canGapJump;
    private final double maxJumpHeight;
    private final double maxFallDistance;
    private final boolean canOpenDoors;
    private final boolean avoidWater;
    private final double swimSpeedFactor;
    private final double flySpeedFactor;

    /**
     * Reads every field out of the blueprint and keeps no reference to it, so the Data used by a
     * setter can be discarded after construction.
     */
    private NavCapabilities(@NotNull Data d)
    {
        this.movement = d.movement;
        this.canClimb = d.canClimb;
        this.canClimbWalls = d.canClimbWalls;
        this.canCrouch = d.canCrouch;
        this.crouchRatio = d.crouchRatio;
        this.canSwim = d.canSwim;
        this.swimPose = d.swimPose;
        this.canGapJump = d.canGapJump;
        this.maxJumpHeight = d.maxJumpHeight;
        this.maxFallDistance = d.maxFallDistance;
        this.canOpenDoors = d.canOpenDoors;
        this.avoidWater = d.avoidWater;
        this.swimSpeedFactor = d.swimSpeedFactor;
        this.flySpeedFactor = d.flySpeedFactor;
    }

    /**
     * Rebuilds a fresh blueprint holding all of this record's values; each setter starts from it,
     * so every field except the one it changes carries over.
     */
    @NotNull
    private Data data()
    {
        Data d = new Data();
        d.movement = movement;
        d.canClimb = canClimb;
        d.canClimbWalls = canClimbWalls;
        d.canCrouch = canCrouch;
        d.crouchRatio = crouchRatio;
        d.canSwim = canSwim;
        d.swimPose = swimPose;
        d.canGapJump = canGapJump;
        d.maxJumpHeight = maxJumpHeight;
        d.maxFallDistance = maxFallDistance;
        d.canOpenDoors = canOpenDoors;
        d.avoidWater = avoidWater;
        d.swimSpeedFactor = swimSpeedFactor;
        d.flySpeedFactor = flySpeedFactor;
        return d;
    }

    /**
     * The registered capabilities for an entity type ({@link #DEFAULT} when unregistered).
     */
    @NotNull
    public static NavCapabilities of(EntityType type)
    {
        // A null type yields DEFAULT instead of throwing.
        return type == null ? DEFAULT : REGISTRY.getOrDefault(type.name(), DEFAULT);
    }

    /**
     * Registers capabilities for an entity type, overriding any previous registration.
     */
    public static void register(@NotNull EntityType type, @NotNull NavCapabilities capabilities)
    {
        REGISTRY.put(type.name(), capabilities);
    }

    /**
     * Registers capabilities by entity type name (convenience for API consumers).
     */
    public static void register(@NotNull String typeName, @NotNull NavCapabilities capabilities)
    {
        // Upper-casing with Locale.ROOT makes "zombie" match ZOMBIE's name() under any default
        // locale, including one with special case rules for the letter i.
        REGISTRY.put(typeName.toUpperCase(Locale.ROOT), capabilities);
    }

    /**
     * Removes a registration, falling back to {@link #DEFAULT}.
     */
    public static void unregister(@NotNull EntityType type)
    {
        REGISTRY.remove(type.name());
    }

    /**
     * Clears all registrations and restores the built-in defaults.
     */
    public static void resetToDefaults()
    {
        // Custom registrations are dropped, and between clear() and the refill a concurrent of()
        // returns DEFAULT for every type.
        REGISTRY.clear();
        registerDefaults();
    }

    /**
     * Each chained call allocates a new record, so one record such as humanoid is shared by all
     * names passed with it in a single put().
     */
    private static void registerDefaults()
    {
        // Humanoids: default capabilities with the swim pose.
        NavCapabilities humanoid = DEFAULT.swimPose(true);
        // Starts from DEFAULT, so these types keep climbing, swimming, gap jumps, door opening and
        // the 1.25 jump height; only the swim pose is switched on.
        put(humanoid, "MANNEQUIN", "ZOMBIE", "DROWNED", "HUSK", "ZOMBIE_VILLAGER", "ZOMBIFIED_PIGLIN", "SKELETON",
                "STRAY", "BOGGED", "WITHER_SKELETON", "PIGLIN", "PIGLIN_BRUTE", "PILLAGER", "VINDICATOR", "EVOKER",
                "ILLUSIONER");
        // A player is a humanoid that can also crouch.
        put(humanoid.canCrouch(true), "PLAYER");

        // Livestock and pack mobs: no climbing, no doors.
        NavCapabilities livestock = DEFAULT.canClimb(false).canOpenDoors(false);
        // Swimming, gap jumps and the 1.25 jump height are kept from DEFAULT; only climbing and
        // doors are switched off.
        put(livestock, "COW", "MOOSHROOM", "PIG", "SHEEP", "LLAMA", "TRADER_LLAMA", "CAMEL", "CAMEL_HUSK", "SNIFFER",
                "ARMADILLO", "POLAR_BEAR", "PANDA", "RAVAGER", "HOGLIN", "ZOGLIN", "STRIDER", "WOLF", "FOX", "CAT",
                "OCELOT", "RABBIT", "CHICKEN", "FROG", "SLIME", "MAGMA_CUBE");
        // Jumpers.
        NavCapabilities jumper = livestock.maxJumpHeight(2.0);
        // Derived from livestock, so these types also cannot climb or open doors and differ only
        // by a 2.0 jump height, which lies inside the 0 to 6 clamp.
        put(jumper, "HORSE", "DONKEY", "MULE", "SKELETON_HORSE", "ZOMBIE_HORSE", "GOAT");

        // Golems: no climbing, no swimming, no doors.
        put(DEFAULT.canClimb(false).canSwim(false).canOpenDoors(false), "IRON_GOLEM", "COPPER_GOLEM");
        // Same as the other golems plus avoidWater, which restrict() ORs into the options.
        put(DEFAULT.canClimb(false).canSwim(false).avoidWater(true).canOpenDoors(false), "SNOW_GOLEM");

        // Endermen avoid water and open nothing.
        put(DEFAULT.avoidWater(true).canOpenDoors(false), "ENDERMAN");
        // Only doors are switched off; climbing, swimming and jumping stay at the defaults.
        put(DEFAULT.canOpenDoors(false), "CREEPER", "SILVERFISH", "ENDERMITE", "WARDEN");
        // Spiders climb walls.
        put(DEFAULT.canOpenDoors(false).canClimbWalls(true), "SPIDER", "CAVE_SPIDER");

        // Aquatic species move in aquatic mode.
        NavCapabilities aquatic = DEFAULT.movement(MovementMode.AQUATIC).canClimb(false).canGapJump(false)
                .canOpenDoors(false).maxJumpHeight(0.55).swimSpeedFactor(1.0);
        // The AQUATIC mode makes restrict() force the options into aquatic navigation for these
        // types.
        put(aquatic, "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH", "SQUID", "GLOW_SQUID", "DOLPHIN", "GUARDIAN",
                "ELDER_GUARDIAN", "TADPOLE");

        // Semi-aquatic species: ground movement, jump at most 0.55, own swim speed.
        NavCapabilities semiAquatic = DEFAULT.canClimb(false).canGapJump(false).canOpenDoors(false).maxJumpHeight(0.55);
        // Semi-aquatic records keep GROUND mode, so restrict() leaves the caller's mode alone;
        // only the swim speed differs, and 0.8 and 0.6 both lie within the 0.05 to 2.0 clamp.
        put(semiAquatic.swimSpeedFactor(0.8), "AXOLOTL");
        put(semiAquatic.swimSpeedFactor(0.6), "TURTLE");

        // Flyers: free 3D movement.
        NavCapabilities flyer = DEFAULT.movement(MovementMode.FLYING).canClimb(false).canSwim(false).canGapJump(false)
                .canOpenDoors(false).maxJumpHeight(0.55);
        // FLYING mode also makes canFly() true and makes restrict() switch the options to flight.
        put(flyer, "BAT", "BEE", "PARROT", "ALLAY", "VEX", "GHAST", "HAPPY_GHAST", "PHANTOM", "BLAZE", "ENDER_DRAGON",
                "WITHER");
    }

    /**
     * Names are stored exactly as given, without upper-casing, so callers must pass them in
     * EntityType.name() form.
     */
    private static void put(@NotNull NavCapabilities capabilities, @NotNull String @NotNull ... names)
    {
        for (String name : names)
            REGISTRY.put(name, capabilities);
    }

    /**
     * The caller options further restricted to these capabilities; ability flags can only be
     * narrowed, and the body's jump height sets the arc height and caps the jump height.
     */
    @NotNull
    public NavOptions restrict(@NotNull NavOptions options)
    {
        // All writes go to the result of options.copy(), never to the argument itself.
        NavOptions copy = options.copy();
        // AND-ing can only switch a flag off: true options with a false capability give false, and
        // a false option stays false.
        copy.canClimb &= canClimb;
        copy.canSwim &= canSwim;
        copy.canGapJump &= canGapJump;
        copy.canOpenDoors &= canOpenDoors;
        // OR-ing means either side asking to avoid water is enough to set it in the result.
        copy.avoidWater |= avoidWater;
        copy.maxFallDistance = Math.min(copy.maxFallDistance, maxFallDistance);
        // The arc height always becomes the body's jump height, whatever the options held.
        copy.arcHeight = maxJumpHeight;
        // An explicit caller height is capped by the body: caller 3.0 with a horse's 2.0 gives
        // 2.0. Without an explicit height the body's value is used directly, even if the options
        // held something lower.
        copy.maxJumpHeight = copy.jumpHeightExplicit
                ? Math.min(copy.maxJumpHeight, maxJumpHeight)
                : maxJumpHeight;
        // Wall climbing is OR-ed in, so a body that can climb walls turns it on in the result even
        // if the options had it off.
        copy.canClimbWalls |= canClimbWalls;
        // Zero when either the body cannot crouch or the options disallow it; a PLAYER with crouch
        // allowed gets the default 5/6, about 0.833.
        copy.crouchRatio = canCrouch && copy.allowCrouch ? crouchRatio : 0.0;
        // Non-ground bodies always navigate in their own mode.
        if (movement != MovementMode.GROUND)
            copy.mode = movement;
        return copy;
    }

    public @NotNull MovementMode movement()
    {
        return movement;
    }

    public boolean canFly()
    {
        // Derived from the movement mode; there is no separate flight flag.
        return movement == MovementMode.FLYING;
    }

    public boolean canClimb()
    {
        return canClimb;
    }

    public boolean canCrouch()
    {
        return canCrouch;
    }

    public double crouchRatio()
    {
        return crouchRatio;
    }

    public boolean canClimbWalls()
    {
        return canClimbWalls;
    }

    public boolean canSwim()
    {
        return canSwim;
    }

    public boolean swimPose()
    {
        return swimPose;
    }

    public boolean canGapJump()
    {
        return canGapJump;
    }

    public double maxJumpHeight()
    {
        return maxJumpHeight;
    }

    /** The jump arc reaching this body's jump height (at least 0.6). */
    @NotNull
    public JumpArc jumpArc()
    {
        // The 0.6 floor lifts the 0.55 of aquatic and flying bodies; the default 1.25 lies within
        // 0.011 of 1.25 and below the default arc's apex of about 1.2522, so forHeight returns
        // JumpArc.DEFAULT.
        return JumpArc.forHeight(Math.max(maxJumpHeight, 0.6));
    }

    public double maxFallDistance()
    {
        return maxFallDistance;
    }

    public boolean canOpenDoors()
    {
        return canOpenDoors;
    }

    public boolean avoidWater()
    {
        return avoidWater;
    }

    public double swimSpeedFactor()
    {
        return swimSpeedFactor;
    }

    public double flySpeedFactor()
    {
        return flySpeedFactor;
    }

    @NotNull
    public NavCapabilities movement(@NotNull MovementMode movement)
    {
        // Each setter follows the same pattern, so a chain of n calls allocates n records and
        // leaves the original untouched.
        Data d = data();
        d.movement = movement;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canClimb(boolean canClimb)
    {
        Data d = data();
        d.canClimb = canClimb;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canClimbWalls(boolean canClimbWalls)
    {
        Data d = data();
        d.canClimbWalls = canClimbWalls;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canCrouch(boolean canCrouch)
    {
        Data d = data();
        d.canCrouch = canCrouch;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities crouchRatio(double crouchRatio)
    {
        Data d = data();
        // Values outside 0.3 to 1.0 are pulled to the nearest bound, so 0.1 becomes 0.3.
        d.crouchRatio = Math.clamp(crouchRatio, 0.3, 1.0);
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canSwim(boolean canSwim)
    {
        Data d = data();
        d.canSwim = canSwim;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities swimPose(boolean swimPose)
    {
        Data d = data();
        d.swimPose = swimPose;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canGapJump(boolean canGapJump)
    {
        Data d = data();
        d.canGapJump = canGapJump;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities maxJumpHeight(double maxJumpHeight)
    {
        Data d = data();
        // A negative height becomes 0.0 and anything above 6.0 becomes 6.0.
        d.maxJumpHeight = Math.clamp(maxJumpHeight, 0.0, 6.0);
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities maxFallDistance(double maxFallDistance)
    {
        Data d = data();
        // Negative distances become 0.0; there is no upper bound.
        d.maxFallDistance = Math.max(0.0, maxFallDistance);
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities canOpenDoors(boolean canOpenDoors)
    {
        Data d = data();
        d.canOpenDoors = canOpenDoors;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities avoidWater(boolean avoidWater)
    {
        Data d = data();
        d.avoidWater = avoidWater;
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities swimSpeedFactor(double swimSpeedFactor)
    {
        Data d = data();
        // The result lies between 0.05 and 2.0, so a zero factor becomes 0.05.
        d.swimSpeedFactor = Math.clamp(swimSpeedFactor, 0.05, 2.0);
        return new NavCapabilities(d);
    }

    @NotNull
    public NavCapabilities flySpeedFactor(double flySpeedFactor)
    {
        Data d = data();
        // The result lies between 0.05 and 3.0, a wider range than the swim factor allows.
        d.flySpeedFactor = Math.clamp(flySpeedFactor, 0.05, 3.0);
        return new NavCapabilities(d);
    }

    @Override
    public String toString()
    {
        return "NavCapabilities[" + movement + ", climb=" + canClimb + ", wallClimb=" + canClimbWalls + ", crouch="
                + canCrouch + ", swim=" + canSwim + ", " + "swimPose=" + swimPose + ", gapJump=" + canGapJump
                + ", jump=" + maxJumpHeight + ", fall=" + maxFallDistance + ", doors=" + canOpenDoors
                + ", avoidWater=" + avoidWater + ", swimSpeed=" + swimSpeedFactor + ", flySpeed=" + flySpeedFactor
                + "]";
    }

    /**
     * Mutable blueprint behind the immutable facade.
     */
    private static final class Data
    {
        /**
         * These initial values are what DEFAULT holds, because it is built from a fresh Data; they
         * are never passed through the setter clamps.
         */
        MovementMode movement = MovementMode.GROUND;
        boolean canClimb = true;
        boolean canClimbWalls = false;
        boolean canCrouch = false;
        double crouchRatio = 5.0 / 6.0;
        boolean canSwim = true;
        boolean swimPose = false;
        boolean canGapJump = true;
        double maxJumpHeight = 1.25;
        double maxFallDistance = 3.0;
        boolean canOpenDoors = true;
        boolean avoidWater = false;
        double swimSpeedFactor = 0.55;
        double flySpeedFactor = 1.0;
    }
}
