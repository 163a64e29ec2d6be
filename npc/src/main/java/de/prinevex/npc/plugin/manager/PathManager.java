package de.prinevex.npc.plugin.manager;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.util.PathRenderer;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.utils.wrapper.BlockPos;
import de.prinevex.npc.plugin.utils.wrapper.GameAddTestMarkerPacket;
import de.prinevex.npc.plugin.utils.wrapper.GameClearTestMarkerPacket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-player path editor. Instances are keyed by player UUID, while the path cache is static and
 * shared by every player.
 */
public class PathManager
{
    private static final Map<UUID, PathManager> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Keys are stored with their original case. getPath ignores case, but deletePath and the YAML
     * keys do not.
     */
    private static final Map<String, Path> pathCache = new ConcurrentHashMap<>();

    private final UUID uuid;
    private final List<Location> pathPoints;
    private final PathRenderer renderer;
    private final Map<Path, JumpArc> pathArcs = new HashMap<>();
    private final Map<Path, NPC> pathTestTaskMap = new HashMap<>();
    private PathRecordingListener pathRecordingListener;
    private String editingPath = null;
    private BukkitTask pathPointVisualizationTask;
    /**
     * Names of running searches. Removing a name makes the builder's cancelled check return true,
     * which is how cancel stops a search.
     */
    private final Set<String> currentTasks = ConcurrentHashMap.newKeySet();

    private PathManager(@NotNull UUID uuid)
    {
        this.uuid = uuid;
        this.renderer = new PathRenderer(uuid);
        this.pathPoints = new ArrayList<>();
    }

    /**
     * Returns the PathManager instance associated with the specified player.
     * If an instance does not exist for the player, it is created.
     *
     * @param player the player for whom the PathManager instance is to be returned
     * @return the PathManager instance for the specified player
     */
    public static PathManager getInstance(@NotNull Player player)
    {
        // computeIfAbsent creates at most one instance per player UUID.
        return INSTANCES.computeIfAbsent(player.getUniqueId(), PathManager::new);
    }

    /**
     * Writes each cached path under its name (a dotted name nests) and overwrites paths.yml. An
     * IOException is only printed.
     */
    public static void savePaths()
    {
        File file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
        YamlConfiguration config = new YamlConfiguration();
        pathCache.forEach(config::set);
        try
        {
            config.save(file);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If the file is missing, the cache is left unchanged. Otherwise the cache is replaced, and
     * each stored Path is put under its full key, including names that contain dots.
     */
    public static void loadPaths()
    {
        File file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
        if(!file.exists())
            return;

        // Path must be registered before the file is read, or its entries cannot be turned back
        // into paths.
        ConfigurationSerialization.registerClass(Path.class);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        pathCache.clear();
        config.getKeys(true).forEach(key -> {
            if(config.get(key) instanceof Path path)
                pathCache.put(key, path);
        });
    }

    public void addPathPoint(@NotNull Location location, int index, boolean snapToGrid)
    {
        // Cloned because subtract and add mutate the Location, and the caller's object must stay
        // unchanged.
        location = location.clone();

        // Sinks through passable blocks to the first solid one, or to the world's minimum height.
        // The point is then placed one block above it.
        while(location.getY() > location.getWorld().getMinHeight())
        {
            if(location.getBlock().isPassable())
            {
                location = location.clone().subtract(0, 1, 0);
                continue;
            }
            break;
        }

        // Example: feet at (10.3, 65.0, 4.7) over air, with solid ground at y 64. Snapping gives
        // (10.5, 65, 4.5); without snapping the result is (10.3, 65.0, 4.7).
        if(snapToGrid)
            location = location.getBlock().getLocation().add(0.5, 1, 0.5);
        else
            location = location.add(0, 1, 0);

        // -1 or any index past the end appends. Other negative indices reach List.add and throw
        // IndexOutOfBoundsException.
        if(index == -1 || index >= pathPoints.size())
            pathPoints.add(location);
        else
            pathPoints.add(index, location);
    }

    public boolean removePathPoint(@NotNull Location location)
    {
        // Removes every point with exactly equal coordinates. The world is ignored, and the double
        // comparison must match the stored values exactly.
        return pathPoints.removeIf(point -> point.getX() == location.getX() && point.getY() == location.getY() && point.getZ() == location.getZ());
    }

    public boolean removePathPoint(int index)
    {
        if(pathPoints.isEmpty())
            return false;

        if(index >= pathPoints.size())
            return false;

        pathPoints.remove(index);
        return true;
    }

    public List<Location> getPathPoints()
    {
        // Returns the live list, so caller edits change this editor's points.
        return pathPoints;
    }

    public void clearPathPoints()
    {
        pathPoints.clear();
    }

    /**
     * Toggles the display: if it is running, it is stopped and the method returns false. Each tick
     * it re-reads pathPoints, so points added later appear. Markers are labelled by list index and
     * sent only below 1.21.9.
     */
    public boolean visualizePoints()
    {
        Player player = Bukkit.getPlayer(uuid);

        if(pathPoints.isEmpty())
            return false;

        if(pathPointVisualizationTask != null && !pathPointVisualizationTask.isCancelled())
        {
            pathPointVisualizationTask.cancel();
            pathPointVisualizationTask = null;
            return false;
        }
        var serverPlayer = WrappedServerPlayer.fromPlayer(player);
        pathPointVisualizationTask = Bukkit.getScheduler().runTaskTimer(NpcPlugin.plugin, () -> {

            for(int i = 0; i < pathPoints.size(); i++)
            {
                Location l = pathPoints.get(i).clone().add(0, 0.3, 0);
                player.spawnParticle(Particle.DUST, l, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.RED, 1), true);
                if(Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
                    serverPlayer.sendPacket(new GameAddTestMarkerPacket(BlockPos.fromLocation(l), 0xFF00, String.valueOf(i), 75));
            }
        }, 0, 1);
        return true;
    }

    /**
     * null cancels every running search and returns false only if none was running; a name cancels
     * that search alone.
     */
    public boolean cancel(@Nullable String name)
    {
        if(name == null)
        {
            if(currentTasks.isEmpty())
                return false;
            currentTasks.clear();
            return true;
        }
        return currentTasks.remove(name);
    }

    /**
     * Returns a completable future that, when completed, will contain the newly created path.
     *
     * @param name          the name of the path
     * @param npc           nullable, if set, the EntityType parameter is ignored and the npc´s navigation capabilities and size are used to calculate the path.
     * @param entityType    nullable, if set, this will use the entityType to calculate the path
     * @param factory       the algorithm type
     * @param maxIterations the maximum number of steps the algorithm is allowed to take; values of 0 or less use 10000
     * @param allowDiagonalMovement whether to allow diagonal movement
     * @param searchStyle   nullable, if set, the search is visualized in this style
     * @return a future that will contain the created path; it fails with {@link MultipleWorldsException} if the path
     * points are in different worlds and with {@link EmptyPathException} if the path points are empty
     */
    public CompletableFuture<Path> createPath(@NotNull String name, @Nullable NPC npc, @Nullable EntityType entityType, @Nullable AbstractPathfinder.PathfinderFactory<?> factory, int maxIterations,
                                              boolean allowDiagonalMovement, @Nullable PathRenderer.SearchStyle searchStyle)
    {
        // Validation happens first, so on failure no boss bar is shown and no task name is
        // registered.
        if(pathPoints.isEmpty())
            return CompletableFuture.failedFuture(new EmptyPathException());

        // All points must share exactly one world.
        if(pathPoints.stream().collect(Collectors.groupingBy(Location::getWorld)).size() != 1)
            return CompletableFuture.failedFuture(new MultipleWorldsException());

        Player player = Bukkit.getPlayer(uuid);

        BossBar bossBar = Bukkit.createBossBar(ChatColor.YELLOW + name + ChatColor.GRAY + " - " + ChatColor.AQUA + "0.00%",
                BarColor.YELLOW, BarStyle.SOLID);
        bossBar.setProgress(0);
        bossBar.addPlayer(player);

        // For example, 0 or -5 becomes 10000.
        int finalMaxIterations = maxIterations <= 0 ? 10000 : maxIterations;
        // Progress callbacks can arrive out of order. Keeping the maximum stops the displayed step
        // count from going backwards.
        AtomicInteger maxIterationsReached = new AtomicInteger(0);

        // An NPC's capabilities take precedence; otherwise the entity type is used, defaulting to
        // PLAYER. A null result falls back to JumpArc.DEFAULT.
        NavCapabilities capabilities = npc == null ? NavCapabilities.of(entityType == null ? EntityType.PLAYER : entityType) : npc.getNavCapabilities();
        JumpArc arc = capabilities == null ? JumpArc.DEFAULT : capabilities.jumpArc();

        PathRenderer.SearchView view = searchStyle != null ? renderer.startSearch(arc, false, searchStyle) : null;

        // Registered before the build so the cancelled check sees the search as running from its
        // first poll.
        currentTasks.add(name);

        // The search gets a copy of the points, so later edits do not affect it. Without an NPC
        // the size is 1.8 by 0.6. With one, the bounding box is multiplied by SCALE; for example,
        // width 0.6 at scale 2 gives 1.2.
        CompletableFuture<Path> future = PathfindingUtils.builder(new ArrayList<>(pathPoints))
                .cancelled(() -> !currentTasks.contains(name))
                .factory(factory)
                .maxIterations(finalMaxIterations)
                .allowDiagonalMovement(allowDiagonalMovement)
                .entityHeight(npc == null ? 1.8 : npc.entity.getBoundingBox().getYSize() * npc.getOption(NpcOption.SCALE))
                .entityWidth(npc == null ? 0.6 : npc.entity.getBoundingBox().getXSize() * npc.getOption(NpcOption.SCALE))
                .capabilities(capabilities)
                .progressListener((progress, steps) -> Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> {
                    // Runs on the main thread through runTask, because the boss bar is updated
                    // here.
                    int currentMax = maxIterationsReached.accumulateAndGet(steps, Math::max);

                    bossBar.setProgress(progress);
                    bossBar.setTitle(ChatColor.YELLOW + name + ChatColor.GRAY + " - " + ChatColor.AQUA + String.format("%.2f", (progress * 100)) + "%" + ChatColor.GRAY + " (" + currentMax + "/" + finalMaxIterations + ")");
                }))
                .visualizer(view)
                .buildAsync();

        // Runs on success and on failure alike, so the task name and search view are always
        // released. The bar turns red or green and is removed after 60 ticks.
        future.handle((path, throwable) -> {
            currentTasks.remove(name);

            if(view != null)
                view.finish();

            if(throwable != null)
            {
                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> {
                    bossBar.setColor(BarColor.RED);
                    bossBar.setTitle(bossBar.getTitle().replace(ChatColor.YELLOW.toString(), ChatColor.RED.toString()));
                });
            }
            else
            {
                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> {
                    bossBar.setColor(BarColor.GREEN);
                    bossBar.setTitle(bossBar.getTitle().replace(ChatColor.YELLOW.toString(), ChatColor.GREEN.toString()));
                });
            }

            Bukkit.getScheduler().scheduleSyncDelayedTask(NpcPlugin.plugin, () -> bossBar.removePlayer(player), 20 * 3);
            return null;
        });

        // Runs only on success. The path replaces any cached path with the same exact name, the
        // point list is cleared, and editing ends, on the main thread before the returned future
        // completes.
        return future.thenApplyAsync(path -> {
            path.setName(name);

            pathArcs.put(path, arc);
            pathCache.put(name, path);
            pathPoints.clear();
            editingPath = null;
            // Stop visualizing the points and instead visualize the new path
            if(pathPointVisualizationTask != null && !pathPointVisualizationTask.isCancelled())
            {
                pathPointVisualizationTask.cancel();
                pathPointVisualizationTask = null;
                visualizePath(path);
            }
            return path;
        }, task -> Bukkit.getScheduler().runTask(NpcPlugin.plugin, task));
    }

    public Optional<Path> getPath(@NotNull String name)
    {
        // Case-insensitive. If several keys differ only in case, map iteration order decides which
        // one is returned.
        return pathCache.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst();
    }

    public void deletePath(@NotNull String name)
    {
        // Exact-case removal. Any visualization and stored arc for the removed path are dropped.
        hideVisualize(pathCache.remove(name));
    }

    /**
     * Replaces the current points with the path's waypoints. Points are shown only if the path
     * itself was shown; because visualizePoints toggles, an already running point display is
     * stopped instead.
     */
    public void editPath(@NotNull String name)
    {
        getPath(name).ifPresent(path -> {
            editingPath = name;
            pathPoints.clear();
            pathPoints.addAll(path.getWaypoints());
            if(hideVisualize(path))
                visualizePoints();
        });
    }

    @Nullable
    public String getEditingPath()
    {
        return editingPath;
    }

    /**
     * Visualizes this path, or hides it if it is currently visualized.
     * @param path the path
     * @return {@code true} if visibility changed from hidden to shown, {@code false if visibility changed from shown to hidden}
     */
    public boolean visualizePath(@NotNull Path path)
    {
        // The arc is recorded when the path is created. Paths loaded from file, or created by
        // another player, use JumpArc.DEFAULT.
        return visualizePath(path, pathArcs.getOrDefault(path, JumpArc.DEFAULT));
    }

    /**
     * Visualizes this path, or hides it if it is currently visualized.
     * @param path the path
     * @param arc a custom jump arc used for jumping virtual blocks
     * @return {@code true} if visibility changed from hidden to shown, {@code false if visibility changed from shown to hidden}
     */
    public boolean visualizePath(@NotNull Path path, @NotNull JumpArc arc)
    {
        if(renderer.isShown(path))
        {
            renderer.hide(path);
            return false;
        }
        renderer.show(path, arc);
        return true;
    }

    private boolean hideVisualize(@Nullable Path path)
    {
        if(path != null)
            pathArcs.remove(path);
        // True only if the renderer reports that it actually hid something.
        return path != null && renderer.hide(path);
    }

    /**
     * Returns the number of visualizations hidden, counting the point display as one, or -1 if
     * nothing was hidden. On older versions the markers are cleared regardless.
     */
    public long hideVisualizations()
    {
        long removeCount = renderer.hideAll();
        if(pathPointVisualizationTask != null && !pathPointVisualizationTask.isCancelled())
        {
            pathPointVisualizationTask.cancel();
            pathPointVisualizationTask = null;
            removeCount++;
        }
        if(Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
            WrappedServerPlayer.fromPlayer(Bukkit.getPlayer(uuid)).sendPacket(new GameClearTestMarkerPacket());
        return removeCount == 0 ? -1 : removeCount;
    }

    /**
     * Simulates an NPC moving on a path. This method will create a temporary NPC shown to the player that
     * will follow the provided path. If the NPC is already walking on the given path, calling this
     * method again will cancel the simulation.
     *
     * @param path      The path to test.
     * @param walkSpeed The walking speed of the NPC.
     * @return {@code true} if the simulation started, {@code false} if it was canceled.
     */
    public boolean testPath(@NotNull Path path, double walkSpeed) {
        // A second call while the temporary NPC is walking cancels the walk instead. The NPC is
        // shown only to this player and deleted when the walk ends. An empty path makes getFirst
        // throw.
        Player player = Bukkit.getPlayer(uuid);
        NPC npc = pathTestTaskMap.get(path);
        if (npc != null && npc.isWalking()) {
            npc.cancelWalking();
            pathTestTaskMap.remove(path);
            if (npc.getServerPlayer() != null)
                npc.hideNpcFromAllPlayers();
            return false;
        }
        NPC tempNPC = new NPC(path.asLocations().getFirst());
        tempNPC.setOption(NpcOption.HIDE_NAMETAG, true);
        tempNPC.setOption(NpcOption.SHOW_TAB_LIST, false);
        tempNPC.setOption(NpcOption.USE_PLAYER_SKIN, true);
        tempNPC.setOption(NpcOption.GLOWING, ChatColor.RED);
        tempNPC.setEnabled(true);
        tempNPC.showNPCToPlayer(player);
        pathTestTaskMap.put(path, tempNPC);
        tempNPC.walkTo(path, walkSpeed, false, r -> {
            try {
                tempNPC.delete();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, true, List.of(player));
        return true;
    }

    /**
     * Live shared cache; changes affect every player's instance.
     */
    public Map<String, Path> getPaths()
    {
        return pathCache;
    }

    public Set<String> getPathNames()
    {
        return pathCache.keySet();
    }

    /**
     * Only one recording per player. A second start returns false and keeps the current recording.
     */
    public boolean startRecording(boolean snapToGrid)
    {
        if(pathRecordingListener != null)
            return false;

        pathRecordingListener = new PathRecordingListener(this, snapToGrid);
        Bukkit.getPluginManager().registerEvents(pathRecordingListener, NpcPlugin.plugin);
        return true;
    }

    /**
     * Stops recording the path.
     * @return The number of path points recorded, or -1 if no recording was running.
     */
    public long stopRecording()
    {
        if(pathRecordingListener == null)
            return -1;

        // Read before unregistering, while the listener is still held.
        long additions = pathRecordingListener.additions;
        HandlerList.unregisterAll(pathRecordingListener);
        pathRecordingListener = null;

        return additions;
    }

    /**
     * Receives every player's moves but records only its owner's. A point is added on the first
     * move, then whenever the player is at least one block from the last recorded position.
     */
    private static class PathRecordingListener implements Listener
    {
        private final PathManager pathManager;
        private final boolean snapToGrid;
        private long additions = 0;
        private Location lastLocation;

        private PathRecordingListener(@NotNull PathManager pathManager, boolean snapToGrid)
        {
            this.pathManager = pathManager;
            this.snapToGrid = snapToGrid;
        }

        @EventHandler
        public void onPlayerMove(PlayerMoveEvent e)
        {
            if(!pathManager.uuid.equals(e.getPlayer().getUniqueId()))
                return;

            Location currentLocation = e.getTo();
            if(currentLocation == null)
                return;

            if(lastLocation == null)
            {
                lastLocation = currentLocation;
                pathManager.addPathPoint(currentLocation, -1, snapToGrid);
                additions++;
                return;
            }

            // Compares raw positions, not the adjusted points, so snapping does not change
            // spacing. For example, a move of 0.9 blocks gives 0.81 < 1, which is skipped.
            if(currentLocation.distanceSquared(lastLocation) < 1)
                return;

            lastLocation = currentLocation;
            pathManager.addPathPoint(currentLocation, -1, snapToGrid);
            additions++;
        }

    }

    /**
     * Fails createPath's future when the points span more than one world.
     */
    public static class MultipleWorldsException extends RuntimeException
    {
        public MultipleWorldsException()
        {
            super("Path points are in different worlds!");
        }
    }

    /**
     * Fails createPath's future when no points have been added.
     */
    public static class EmptyPathException extends RuntimeException
    {
        public EmptyPathException()
        {
            super("No path points added!");
        }
    }
}
