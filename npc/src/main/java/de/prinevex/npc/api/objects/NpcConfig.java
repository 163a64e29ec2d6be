package de.prinevex.npc.api.objects;

import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;

import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * The settings of the NPC API. Each setting has a getter and a setter; the setter changes this
 * object and returns it, so calls can be chained. A new object holds the defaults of the bundled
 * config.yml.
 */
public class NpcConfig
{
    private long lookAtTimer = 2;
    private boolean avoidCommandCheck = false;
    private boolean debug = false;
    private int inputTime = 60;
    private boolean autoUpdate = true;
    private long placeholderTimer = 100;
    private boolean checkValidPath = true;
    private double walkingViewerDistance = 64.0;
    private boolean preciseSleepingHitbox = false;
    private boolean loadChunksOnPath = false;
    private AbstractPathfinder.PathfinderFactory<?> pathfinderFactory = AbstractPathfinder.PathfinderFactory.ASTAR;
    private Predicate<Block> pathfindingPassableOverride = block -> false;

    /**
     * Ticks between two look-at-player updates.
     *
     * @return the current value
     */
    public long lookAtTimer()
    {
        return lookAtTimer;
    }

    /**
     * Changes the setting: ticks between two look-at-player updates.
     *
     * @param lookAtTimer the new value
     * @return this config
     */
    @NotNull
    public NpcConfig lookAtTimer(long lookAtTimer)
    {
        this.lookAtTimer = lookAtTimer;
        return this;
    }

    /**
     * Whether click-action commands run without checking the clicking player's permission.
     *
     * @return the current value
     */
    public boolean avoidCommandCheck()
    {
        return avoidCommandCheck;
    }

    /**
     * Changes the setting: whether click-action commands run without checking the clicking player's permission.
     *
     * @param avoidCommandCheck the new value
     * @return this config
     */
    @NotNull
    public NpcConfig avoidCommandCheck(boolean avoidCommandCheck)
    {
        this.avoidCommandCheck = avoidCommandCheck;
        return this;
    }

    /**
     * Whether stack traces of handled errors are printed.
     *
     * @return the current value
     */
    public boolean debug()
    {
        return debug;
    }

    /**
     * Changes the setting: whether stack traces of handled errors are printed.
     *
     * @param debug the new value
     * @return this config
     */
    @NotNull
    public NpcConfig debug(boolean debug)
    {
        this.debug = debug;
        return this;
    }

    /**
     * Seconds a chat or sign input waits before it is cancelled.
     *
     * @return the current value
     */
    public int inputTime()
    {
        return inputTime;
    }

    /**
     * Changes the setting: seconds a chat or sign input waits before it is cancelled.
     *
     * @param inputTime the new value
     * @return this config
     */
    @NotNull
    public NpcConfig inputTime(int inputTime)
    {
        this.inputTime = inputTime;
        return this;
    }

    /**
     * Whether an NPC is resent to its viewers as soon as it is edited.
     *
     * @return the current value
     */
    public boolean autoUpdate()
    {
        return autoUpdate;
    }

    /**
     * Changes the setting: whether an NPC is resent to its viewers as soon as it is edited.
     *
     * @param autoUpdate the new value
     * @return this config
     */
    @NotNull
    public NpcConfig autoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
        return this;
    }

    /**
     * Ticks between two refreshes of placeholder names and skins.
     *
     * @return the current value
     */
    public long placeholderTimer()
    {
        return placeholderTimer;
    }

    /**
     * Changes the setting: ticks between two refreshes of placeholder names and skins.
     *
     * @param placeholderTimer the new value
     * @return this config
     */
    @NotNull
    public NpcConfig placeholderTimer(long placeholderTimer)
    {
        this.placeholderTimer = placeholderTimer;
        return this;
    }

    /**
     * Whether a found path is checked to be walkable.
     *
     * @return the current value
     */
    public boolean checkValidPath()
    {
        return checkValidPath;
    }

    /**
     * Changes the setting: whether a found path is checked to be walkable.
     *
     * @param checkValidPath the new value
     * @return this config
     */
    @NotNull
    public NpcConfig checkValidPath(boolean checkValidPath)
    {
        this.checkValidPath = checkValidPath;
        return this;
    }

    /**
     * Distance in blocks within which players see a walking NPC.
     *
     * @return the current value
     */
    public double walkingViewerDistance()
    {
        return walkingViewerDistance;
    }

    /**
     * Changes the setting: distance in blocks within which players see a walking NPC.
     *
     * @param walkingViewerDistance the new value
     * @return this config
     */
    @NotNull
    public NpcConfig walkingViewerDistance(double walkingViewerDistance)
    {
        this.walkingViewerDistance = walkingViewerDistance;
        return this;
    }

    /**
     * Whether sleeping NPCs use their exact hitbox.
     *
     * @return the current value
     */
    public boolean preciseSleepingHitbox()
    {
        return preciseSleepingHitbox;
    }

    /**
     * Changes the setting: whether sleeping NPCs use their exact hitbox.
     *
     * @param preciseSleepingHitbox the new value
     * @return this config
     */
    @NotNull
    public NpcConfig preciseSleepingHitbox(boolean preciseSleepingHitbox)
    {
        this.preciseSleepingHitbox = preciseSleepingHitbox;
        return this;
    }

    /**
     * Whether the chunks along a path are loaded while it is searched.
     *
     * @return the current value
     */
    public boolean loadChunksOnPath()
    {
        return loadChunksOnPath;
    }

    /**
     * Changes the setting: whether the chunks along a path are loaded while it is searched.
     *
     * @param loadChunksOnPath the new value
     * @return this config
     */
    @NotNull
    public NpcConfig loadChunksOnPath(boolean loadChunksOnPath)
    {
        this.loadChunksOnPath = loadChunksOnPath;
        return this;
    }

    /**
     * The factory of the pathfinder that goals and paths use.
     *
     * @return the current value
     */
    @NotNull
    public AbstractPathfinder.PathfinderFactory<?> pathfinderFactory()
    {
        return pathfinderFactory;
    }

    /**
     * Changes the setting: the factory of the pathfinder that goals and paths use.
     *
     * @param pathfinderFactory the new value
     * @return this config
     */
    @NotNull
    public NpcConfig pathfinderFactory(@NotNull AbstractPathfinder.PathfinderFactory<?> pathfinderFactory)
    {
        this.pathfinderFactory = pathfinderFactory;
        return this;
    }

    /**
     * Tells which solid blocks paths may pass through anyway.
     *
     * @return the current value
     */
    @NotNull
    public Predicate<Block> pathfindingPassableOverride()
    {
        return pathfindingPassableOverride;
    }

    /**
     * Changes the setting: tells which solid blocks paths may pass through anyway.
     *
     * @param pathfindingPassableOverride the new value
     * @return this config
     */
    @NotNull
    public NpcConfig pathfindingPassableOverride(@NotNull Predicate<Block> pathfindingPassableOverride)
    {
        this.pathfindingPassableOverride = pathfindingPassableOverride;
        return this;
    }
}
