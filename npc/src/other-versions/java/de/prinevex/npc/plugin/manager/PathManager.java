/*
 * Keeps one path editor per player UUID, together with a name-keyed store of finished paths that
 * every editor shares and that is saved to and loaded from paths.yml in the plugin data folder.
 * Points reach the working list through addPathPoint, either directly or from the movement
 * listener that startRecording registers. createPath passes a copy of that list to the
 * asynchronous pathfinder, shows progress on a boss bar, and on success stores the result under
 * its name and clears the working list. editPath loads a stored path back into the working list.
 * Paths are shown with particles, test markers on older server versions or client-only block
 * changes, and testPath walks a temporary NPC along one.
 */
package de.prinevex.npc.plugin.manager;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.PathfindingUtils;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PathManager class is responsible for managing a player's path creation process.
 * <p>
 * It allows adding and removing {@link Location} objects that represent points of a
 * path.
 * The class ensures that points are added and removed appropriately.
 */
public class PathManager
{
    /**
     * One manager per player UUID, created on the first getInstance call and never removed here.
     */
    private static final Map<UUID, PathManager> INSTANCES = new HashMap<>();
    /**
     * Shared by all managers and keyed by the name given to createPath; getPath matches these keys
     * case-insensitively.
     */
    private static final Map<String, Path> pathCache = new HashMap<>();
    private final UUID uuid;
    /**
     * Working points, already snapped to block centres one block above the ground; getPathPoints
     * returns this list itself, so callers edit it in place.
     */
    private final List<Location> pathPoints;
    /**
     * Paths this player currently sees as fake blocks; visualizePath toggles membership.
     */
    private final Set<Path> pathVisualizedSet = new HashSet<>();
    /**
     * Temporary NPC per tested path, so a second testPath call on the same path can stop it.
     */
    private final Map<Path, NPC> pathTestTaskMap = new HashMap<>();
    /**
     * Non-null only while recording, which makes a second startRecording return false.
     */
    private PathRecordingListener pathRecordingListener;
    private String editingPath = null;
    /**
     * Per-tick point display; it counts as running while non-null and not cancelled.
     */
    private BukkitTask pathPointVisualizationTask;

    // Private constructor to prevent instantiation outside of this class.
    private PathManager(@NotNull UUID uuid)
    {
        this.uuid = uuid;
        this.pathPoints = new ArrayList<>();
    }

    /**
     * Gets the PathManager instance for the specified player.
     *
     * @param player The player for which to retrieve the PathManager instance.
     * @return The PathManager instance associated with the provided player.
     */
    public static PathManager getInstance(@NotNull Player player)
    {
        // computeIfAbsent hands the UUID to the private constructor, so repeated calls for the
        // same player return the same manager.
        return INSTANCES.computeIfAbsent(player.getUniqueId(), PathManager::new);
    }

    /**
     * Saves all paths to a file
     */
    public static void savePaths()
    {
        File file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
        YamlConfiguration config = new YamlConfiguration();
        // Each cache entry becomes a top-level key named after the path; an IOException is only
        // printed, and the cache stays as it was.
        pathCache.forEach(config::set);
        try
        {
            config.save(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads all paths into cache
     */
    public static void loadPaths()
    {
        File file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
        // A missing file leaves the current cache untouched instead of emptying it.
        if(!file.exists()) return;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        pathCache.clear();
        // Each top-level value is cast to Path as it is put back into the cache.
        config.getKeys(false).forEach(key -> pathCache.put(key, (Path) config.get(key)));
    }

    /**
     * Adds a location to the path. The location is adjusted to ensure it is one block above the
     * nearest solid block below.
     *
     * @param location The location to add to the path.
     * @param index    The position to insert at, or -1 to append.
     */
    public void addPathPoint(@NotNull Location location, int index)
    {
        Location loc = location.clone();

        // Adjust the Y-coordinate to be one block above the nearest solid block.
        while (loc.getY() > loc.getWorld().getMinHeight() && loc.getBlock().isPassable())
            loc = loc.clone().subtract(0, 1, 0);

        // The loop above walks down from the given block while it is passable, stopping at the
        // world's minimum height; standing at y=64.7 over ground at y=63 stops at block 63, and
        // this line turns its corner (x,63,z) into the centre (x+0.5,64,z+0.5).
        loc = loc.getBlock().getLocation().add(0.5, 1, 0.5);

        // -1 or any index past the end appends; any other negative index reaches List.add and
        // throws IndexOutOfBoundsException.
        if (index == -1 || index >= pathPoints.size())
            this.pathPoints.add(loc);
        else
            this.pathPoints.add(index, loc);
    }

    /**
     * Removes a location from the path.
     *
     * @param location The location to remove from the path.
     * @return {@code true} if the location was found and removed, {@code false} otherwise.
     */
    public boolean removePathPoint(@NotNull Location location)
    {
        // Compares exact coordinates and ignores the world, so callers must pass the snapped
        // block-centre location; every matching point is removed, duplicates included.
        return pathPoints.removeIf(point -> point.getX() == location.getX() && point.getY() == location.getY() && point.getZ() == location.getZ());
    }

    /**
     * Returns false instead of throwing for an empty list or an out-of-range index.
     */
    public boolean removePathPoint(int index)
    {
        if(pathPoints.isEmpty()) return false;
        if(index < 0 || index >= pathPoints.size()) return false;

        pathPoints.remove(index);
        return true;
    }

    /**
     * Gets the list of points in the path.
     *
     * @return The list of points in the path.
     */
    public List<Location> getPathPoints()
    {
        return pathPoints;
    }

    /**
     * Clears all points from the path.
     */
    public void clearPathPoints()
    {
        this.pathPoints.clear();
    }

    /**
     * Works as a toggle: with points present, the first call starts the display and returns true,
     * and a call while it runs stops it and returns false; an empty list also returns false.
     */
    public boolean visualizePoints()
    {
        Player player = Bukkit.getPlayer(this.uuid);

        if (pathPoints.isEmpty())
            return false;

        if (this.pathPointVisualizationTask != null && !this.pathPointVisualizationTask.isCancelled())
        {
            this.pathPointVisualizationTask.cancel();
            this.pathPointVisualizationTask = null;
            return false;
        }

        WrappedServerPlayer serverPlayer = WrappedServerPlayer.fromPlayer(player);

        // Runs every tick and reads pathPoints live, so added or removed points show up at once;
        // each point gets a red dust particle 0.3 above it and, before 1.21.9, a test marker
        // labelled with its list index.
        this.pathPointVisualizationTask = Bukkit.getScheduler().runTaskTimer(NpcPlugin.plugin, () ->
        {
            for (int i = 0; i < pathPoints.size(); i++)
            {
                Location point = pathPoints.get(i);
                Location particleLoc = point.clone().add(0, 0.3, 0);

                player.spawnParticle(Particle.DUST, particleLoc, 1, new Particle.DustOptions(Color.RED, 1));

                if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
                    serverPlayer.sendPacket(new GameAddTestMarkerPacket(BlockPos.fromLocation(particleLoc), 0xFF00, String.valueOf(i), 75));
            }
        }, 0L, 1L);

        return true;
    }

    /**
     * Fails the future at once for no points or points in more than one world; otherwise it starts
     * the search and returns a future that completes on the main thread after the path is stored.
     */
    public CompletableFuture<Path> createPath(@NotNull String name, @Nullable AbstractPathfinder.PathfinderFactory<?> factory, int maxIterations,
                                              boolean allowDiagonalMovement)
    {
        if (pathPoints.isEmpty())
            return CompletableFuture.failedFuture(new EmptyPathException());

        Map<World, List<Location>> m = pathPoints.stream().collect(Collectors.groupingBy(Location::getWorld));

        if (m.size() != 1)
            return CompletableFuture.failedFuture(new MultipleWorldsException());

        Player player = Bukkit.getPlayer(this.uuid);
        BossBar bossBar = Bukkit.createBossBar(ChatColor.YELLOW + name + ChatColor.GRAY + " - " + ChatColor.AQUA + "0.00%", BarColor.YELLOW,
                BarStyle.SOLID);
        bossBar.setProgress(0);
        bossBar.addPlayer(player);

        // Zero or negative maxIterations falls back to 10000.
        int finalMaxIterations = maxIterations <= 0 ? 10000 : maxIterations;

        AtomicInteger maxIterationsReached = new AtomicInteger(0);
        // The pathfinder gets a copy of the points, so edits made during the search do not reach
        // it; each progress callback hops to the main thread, and the running maximum keeps the
        // shown iteration count from going backwards, so callbacks reporting 500 and then 300
        // still show 500.
        CompletableFuture<Path> future = PathfindingUtils.findPathAsync(factory, new ArrayList<>(pathPoints), finalMaxIterations, allowDiagonalMovement, 1.8,
                0.6, (progress, current) ->
                {
                    Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                    {
                        int max = maxIterationsReached.accumulateAndGet(current, Math::max);
                        bossBar.setProgress(progress);
                        bossBar.setTitle(ChatColor.YELLOW + name + ChatColor.GRAY + " - " + ChatColor.AQUA + String.format("%.2f", progress * 100) + "%" + ChatColor.GRAY + " (" + max + "/" + finalMaxIterations + ")");
                    });
                });

        // Only recolours the bar red or green; the value returned here is discarded, so a failure
        // still reaches the future returned below, and the bar is removed after 60 ticks.
        future.handle((path, throwable) ->
        {
            if (throwable != null)
            {
                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                {
                    bossBar.setColor(BarColor.RED);
                    bossBar.setTitle(bossBar.getTitle().replace(ChatColor.YELLOW.toString(), ChatColor.RED.toString()));
                });
            }
            else
            {
                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                {
                    bossBar.setColor(BarColor.GREEN);
                    bossBar.setTitle(bossBar.getTitle().replace(ChatColor.YELLOW.toString(), ChatColor.GREEN.toString()));
                });
            }

            Bukkit.getScheduler().scheduleSyncDelayedTask(NpcPlugin.plugin, () -> bossBar.removePlayer(player), 60L);
            return null;
        });

        // Runs on the main thread through the scheduler executor and overwrites any cached path
        // with the same name; if point display was running, it switches to block display of the
        // new path; on failure this stage is skipped.
        return future.thenApplyAsync(savedPath ->
        {
            savedPath.setName(name);
            pathCache.put(name, savedPath);
            this.pathPoints.clear();
            this.editingPath = null;

            if (this.pathPointVisualizationTask != null && !this.pathPointVisualizationTask.isCancelled())
            {
                this.pathPointVisualizationTask.cancel();
                this.pathPointVisualizationTask = null;

                visualizePath(savedPath);
            }
            return savedPath;
        }, task -> Bukkit.getScheduler().runTask(NpcPlugin.plugin, task));
    }

    public Optional<Path> getPath(@NotNull String name)
    {
        // Linear scan; if two keys differ only by case, the first one the HashMap yields wins.
        return pathCache.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst();
    }

    public void deletePath(@NotNull String name)
    {
        // Removal matches the exact case, unlike getPath; a drawn path has its fake blocks
        // reverted, and an unknown name reaches hideVisualize as null and does nothing.
        hideVisualize(pathCache.remove(name), true);
    }

    /**
     * Replaces any unsaved working points; only a path that was drawn as blocks switches to point
     * display, and since visualizePoints toggles, a point display already running is turned off
     * instead.
     */
    public void editPath(@NotNull String name)
    {
        getPath(name).ifPresent(path ->
        {
            this.editingPath = name;
            this.pathPoints.clear();
            this.pathPoints.addAll(path.getWaypoints());

            if (hideVisualize(path, true))
                visualizePoints();
        });
    }

    @Nullable
    public String getEditingPath()
    {
        return editingPath;
    }

    /**
     * Calling it again for a drawn path reverts it and returns false; each location is lowered one
     * block so the fake block replaces the ground, every point but the last becomes glazed
     * terracotta facing the next point, and the last becomes a diamond block.
     */
    public boolean visualizePath(@NotNull Path path)
    {
        Player player = Bukkit.getPlayer(this.uuid);

        if (!pathVisualizedSet.add(path))
        {
            hideVisualize(path, true);
            return false;
        }

        List<Location> locations = path.asLocations();

        for (int i = 0; i < locations.size(); i++)
        {
            Location loc = locations.get(i).clone().subtract(0, 1, 0);
            Location next = i + 1 < locations.size() ? locations.get(i + 1) : null;
            if (next != null)
            {
                Vector dir = next.toVector().subtract(loc.toVector()).normalize();
                BlockFace facing = yawToFace(dir);

                BlockData data = Material.MAGENTA_GLAZED_TERRACOTTA.createBlockData();

                if (data instanceof Directional directional)
                    directional.setFacing(facing);

                player.sendBlockChange(loc, data);
            }
            else
                player.sendBlockChange(loc, Material.DIAMOND_BLOCK.createBlockData());
        }

        return true;
    }

    /**
     * Reverts by resending the real block data at each lowered location; with remove false the set
     * is left alone, so hideVisualizations can loop over it and clear it once afterwards.
     */
    private boolean hideVisualize(@Nullable Path path, boolean remove)
    {
        if (path == null)
            return false;

        if (!pathVisualizedSet.contains(path))
            return false;

        if (remove)
            pathVisualizedSet.remove(path);

        Player player = Bukkit.getPlayer(this.uuid);

        for (Location l : path.asLocations().stream().map(location -> location.clone().subtract(0, 1, 0)).toList())
            player.sendBlockChange(l, l.getBlock().getBlockData());

        return true;
    }

    /**
     * Returns the number of drawn paths plus one if point display was running, so two paths and
     * running points give 3; it returns -1 when nothing was shown, and the marker clear is sent on
     * older versions either way.
     */
    public long hideVisualizations()
    {
        long removeCount = pathVisualizedSet.size();

        for (Path path : pathVisualizedSet)
            hideVisualize(path, false);

        pathVisualizedSet.clear();

        if (this.pathPointVisualizationTask != null && !this.pathPointVisualizationTask.isCancelled())
        {
            this.pathPointVisualizationTask.cancel();
            this.pathPointVisualizationTask = null;
            removeCount++;
        }

        if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
            WrappedServerPlayer.fromPlayer(Bukkit.getPlayer(this.uuid)).sendPacket(new GameClearTestMarkerPacket());

        return removeCount == 0 ? -1 : removeCount;
    }

    /**
     * Toggle: a walking NPC for this path is stopped, unmapped and hidden; otherwise a new one
     * starts at the first location, visible only to this player, and deletes itself when the walk
     * ends, while a finished entry left in the map is replaced on the next call.
     */
    @SuppressWarnings("removal")
    public boolean testPath(@NotNull Path path, double walkSpeed)
    {
        Player player = Bukkit.getPlayer(this.uuid);
        NPC testing = pathTestTaskMap.get(path);

        if (testing != null && testing.isWalking())
        {
            testing.cancelWalking();
            pathTestTaskMap.remove(path);
            testing.hideNpcFromAllPlayers();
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

        tempNPC.walkTo(path, walkSpeed, false, walkingResult ->
        {
            try
            {
                tempNPC.delete();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }, true, List.of(player));

        return true;
    }

    /**
     * Returns the shared cache itself, so changes made through it affect every manager and the
     * next savePaths.
     */
    public Map<String, Path> getPaths()
    {
        return pathCache;
    }

    /**
     * Live key view of the shared cache.
     */
    public Set<String> getPathNames()
    {
        return pathCache.keySet();
    }

    public boolean startRecording()
    {
        if (this.pathRecordingListener != null)
            return false;

        Bukkit.getPluginManager().registerEvents(this.pathRecordingListener = new PathRecordingListener(this), NpcPlugin.plugin);
        return true;
    }

    /**
     * Returns how many points were recorded, or -1 when not recording; the recorded points stay in
     * the working list.
     */
    public long stopRecording()
    {
        if (this.pathRecordingListener == null)
            return -1;

        long additions = this.pathRecordingListener.additions;

        HandlerList.unregisterAll(this.pathRecordingListener);
        this.pathRecordingListener = null;

        return additions;
    }

    /**
     * Takes the angle atan2(-x, z) in degrees, moves it into 0..360 and maps 90° sectors centred
     * on 0, 90, 180 and 270 to NORTH, EAST, SOUTH and WEST; for example (1,0,0) gives -90, then
     * 270, then WEST.
     */
    private BlockFace yawToFace(Vector dir)
    {
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
        yaw = (yaw + 360) % 360;
        if (yaw >= 45 && yaw < 135)
            return BlockFace.EAST;
        if (yaw >= 135 && yaw < 225)
            return BlockFace.SOUTH;
        if (yaw >= 225 && yaw < 315)
            return BlockFace.WEST;
        return BlockFace.NORTH;
    }

    /**
     * Receives move events from every player and keeps only its owner's.
     */
    private static class PathRecordingListener implements Listener
    {
        private final PathManager pathManager;
        private long additions = 0;
        private Location lastLocation;

        private PathRecordingListener(@NotNull PathManager pathManager)
        {
            this.pathManager = pathManager;
        }

        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event)
        {
            if (!this.pathManager.uuid.equals(event.getPlayer().getUniqueId()))
                return;

            Location currentLocation = event.getTo();

            if (currentLocation == null)
                return;

            // The first event always records a point; later ones record only after the player is
            // at least one block (squared distance 1) from the last recorded position, so turning
            // the head alone adds nothing.
            if (lastLocation == null)
            {
                this.lastLocation = currentLocation;
                this.pathManager.addPathPoint(lastLocation, -1);
                additions++;
            }
            else if (currentLocation.distanceSquared(lastLocation) >= 1)
            {
                this.lastLocation = currentLocation;
                this.pathManager.addPathPoint(lastLocation, -1);
                additions++;
            }
        }
    }

    /**
     * createPath puts this into its failed future when the points span more than one world.
     */
    public static class MultipleWorldsException extends RuntimeException
    {
        public MultipleWorldsException()
        {
            super("Path points are in different worlds!");
        }
    }

    /**
     * createPath puts this into its failed future when there are no points.
     */
    public static class EmptyPathException extends RuntimeException
    {
        public EmptyPathException()
        {
            super("Path points are in different worlds!");
        }
    }
}
