package de.prinevex.npc.plugin.manager;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.pathfinding.util.PathRenderer;
import de.prinevex.npc.api.pathfinding.util.PathfindingUtils;
import de.prinevex.npc.api.scheduler.PluginTask;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.plugin.NpcPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code PathManager} class handles various operations
 * related to NPC pathfinding and navigation.
 *
 * <p>This class is responsible for managing paths for entities (including NPCs and players).
 * It handles tasks such as:</p>
 * <ul>
 *     <li>Adding and removing path points dynamically</li>
 *     <li>Recording path points from the player's movement</li>
 *     <li>Visualizing path points (via particles) and generated paths in the world</li>
 *     <li>Generating paths with customizable parameters (such as entity-specific navigation capabilities and pathfinding algorithms)</li>
 *     <li>Persisting paths in a configuration file for later use</li>
 *     <li>Testing paths by letting a temporary NPC walk them</li>
 *     <li>Showing progress through a boss bar during path generation</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * PathManager pathManager = PathManager.getInstance(player);
 * pathManager.addPathPoint(player.getLocation(), -1, false);
 * pathManager.createPath("meadow path", npc, null, null, 0, false, null).thenAccept(path -> { ... });
 * }</pre>
 *
 */
public class PathManager
{
	/**
	 * A static map used to store instances of {@code PathManager} for individual players.
	 * Keyed by the player's {@link UUID}.
	 */
	private static final Map<UUID, PathManager> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * A cache for storing paths, mapped by the path's name.
	 * This cache is used to quickly retrieve paths by their identifier.
	 */
	private static final Map<String, Path> pathCache = new ConcurrentHashMap<>();

	// --- Instance Variables ---

	/**
	 * The UUID of the player associated with this PathManager instance.
	 * This is used to identify the player to whom this manager belongs.
	 */
	private final UUID uuid;

	/**
	 * A list of the points (as {@link Location} objects) that make up the player's current path.
	 * These points represent the manual points added by the player.
	 */
	private final List<Location> pathPoints;

	/**
	 * The {@link PathRenderer} instance used to render generated paths and the pathfinding search for the player.
	 */
	private final PathRenderer renderer;

	/**
	 * A map for storing the {@link JumpArc} associated with each {@link Path} object.
	 * This tracks how jumps are represented in a given path.
	 */
	private final Map<Path, JumpArc> pathArcs = new ConcurrentHashMap<>();

	/**
	 * A map used to keep track of NPCs associated with specific paths during test tasks.
	 * The key is the path, and the value is the corresponding NPC.
	 */
	private final Map<Path, NPC> pathTestTaskMap = new ConcurrentHashMap<>();

	/**
	 * The path recording listener associated with this instance, if any.
	 * This listener is used when the player is recording their movement as a path.
	 */
	private volatile PathRecordingListener pathRecordingListener;

	/**
	 * The name of the path that is currently being edited. This is used to identify the path in the cache.
	 */
	private volatile String editingPath = null;

	/**
	 * The {@link PluginTask} responsible for visualizing the path points in the world.
	 * This task is used to display the points as spawned particles.
	 */
	private volatile PluginTask pathPointVisualizationTask;

	// --- Constructor ---

	/**
	 * Creates a new instance of the {@code PathManager} for the specified player UUID.
	 * The manager is initialized with a new {@link PathRenderer} instance and a synchronized path points list.
	 *
	 * @param uuid The UUID of the player for whom this manager is created.
	 */
	private PathManager(@NotNull UUID uuid)
	{
		this.uuid = uuid;
		this.renderer = new PathRenderer(uuid);
		// Compound operations below synchronize on this list itself, matching the lock used by
		// synchronizedList.
		this.pathPoints = Collections.synchronizedList(new ArrayList<>());
	}

	// --- Getters ---

	/**
	 * Gets the {@code PathManager} instance for the specified player.
	 * If no instance exists for the player, a new one will be created.
	 *
	 * @param player The player for whom the {@code PathManager} instance is requested.
	 * @return The {@code PathManager} instance associated with the player.
	 */
	public static PathManager getInstance(@NotNull Player player)
	{
		// computeIfAbsent creates at most one manager per player UUID. Nothing in this class
		// removes entries.
		return INSTANCES.computeIfAbsent(player.getUniqueId(), PathManager::new);
	}

	/**
	 * Saves the current paths to a configuration file.
	 * The paths are stored in a file called "paths.yml" within the plugin's data folder.
	 */
	public static void savePaths()
	{
		var file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
		var config = new YamlConfiguration();
		// Each cached path is written under its name as a top-level key.
		pathCache.forEach(config::set);

		try
		{
			config.save(file);
		} catch(IOException e)
		{
			// A failed save is only printed. Callers are not told.
			e.printStackTrace();
		}
	}

	/**
	 * Loads the paths from the configuration file.
	 * The paths are retrieved from the "paths.yml" file within the plugin's data folder.
	 */
	public static void loadPaths()
	{
		var file = new File(NpcPlugin.plugin.getDataFolder(), "paths.yml");
		// A missing file leaves the current cache untouched. The cache is cleared only when a file
		// is read.
		if(!file.exists())
			return;

		var config = YamlConfiguration.loadConfiguration(file);
		pathCache.clear();
		config.getKeys(false).forEach(s -> pathCache.put(s, (Path) config.get(s)));
	}

	// --- Manual Path Point Management ---

	/**
	 * Adds a new point to the player's current path.
	 * The location is moved down to the first non-passable block and the point is placed on top of it.
	 *
	 * @param location   The {@link Location} to add as a path point.
	 * @param pos        The position in the path list where the point should be added. If {@code pos == -1}, the point
	 *                   is added at the end of the list.
	 * @param snapToGrid Whether to center the point on its block.
	 */
	public void addPathPoint(@NotNull Location location, int pos, boolean snapToGrid)
	{
		var clone = location.clone();

		// Adjust the location down until an impassable block is found
		while(clone.getY() > clone.getWorld().getMinHeight() && clone.getBlock().isPassable())
			clone = clone.clone().subtract(0, 1, 0);

		// Place the point on top of the found block, centered if snapping
		clone = snapToGrid ? clone.getBlock().getLocation().add(0.5, 1, 0.5) : clone.add(0, 1, 0);

		synchronized(pathPoints)
		{
			// Both -1 and any index past the end append. Any other negative value reaches add(pos,
			// …) and throws IndexOutOfBoundsException.
			if(pos == -1 || pos >= pathPoints.size())
				pathPoints.add(clone);
			else
				pathPoints.add(pos, clone);
		}
	}

	/**
	 * Removes a specific path point from the player's current path by its location.
	 *
	 * @param location The location of the point to remove.
	 * @return {@code true} if the point was successfully removed, {@code false} if the point was not found.
	 */
	public boolean removePathPoint(@NotNull Location location)
	{
		synchronized(pathPoints)
		{
			// Matches exact double coordinates only and ignores world, yaw and pitch. Every
			// matching point is removed, not just the first.
			return pathPoints.removeIf(l -> l.getX() == location.getX() && l.getY() == location.getY() && l.getZ() == location.getZ());
		}
	}

	/**
	 * Removes a path point from the player's current path at the specified index.
	 *
	 * @param index The index of the point to remove.
	 * @return {@code true} if the point was successfully removed, {@code false} if the index was out of bounds.
	 */
	public boolean removePathPoint(int index)
	{
		synchronized(pathPoints)
		{
			if(index < 0 || index >= pathPoints.size())
				return false;
			else
			{
				pathPoints.remove(index);
				return true;
			}
		}
	}

	/**
	 * Returns a list of all current path points.
	 *
	 * @return A list of locations representing the player's current path points.
	 */
	public List<Location> getPathPoints()
	{
		// This is the live synchronized list, not a copy. Callers that iterate it must hold its
		// lock, as the visualization task does.
		return pathPoints;
	}

	/**
	 * Clears all points from the player's current path.
	 */
	public void clearPathPoints()
	{
		pathPoints.clear();
	}

	/**
	 * Starts or stops the visualization of the player's path points using particles.
	 * If a visualization task is already running, it will be stopped.
	 *
	 * @return {@code true} if the visualization is started, {@code false} if it is stopped.
	 */
	public boolean visualizePoints()
	{
		var player = Bukkit.getPlayer(uuid);
		if(player == null || !player.isOnline())
			return false;

		if(pathPoints.isEmpty())
			return false;

		// Acts as a toggle. A running task is stopped and the call reports false.
		if(pathPointVisualizationTask != null && !pathPointVisualizationTask.isCancelled())
		{
			pathPointVisualizationTask.cancel();
			pathPointVisualizationTask = null;
			return false;
		} else
		{
			// Repeats every tick with no delay. The task cancels itself once the player is
			// offline.
			pathPointVisualizationTask = SchedulerProvider.get().runTimerForEntity(player, () ->
			{
				var p = Bukkit.getPlayer(uuid);
				if(p == null || !p.isOnline())
				{
					if(pathPointVisualizationTask != null)
						pathPointVisualizationTask.cancel();
				} else
				{
					synchronized(pathPoints)
					{
						for(var pathPoint : pathPoints)
						{
							// Particles are drawn 0.3 above each point. The final true forces
							// display at long range.
							var l = pathPoint.clone().add(0, 0.3, 0);
							p.spawnParticle(Particle.DUST, l, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.RED, 1), true);
						}
					}
				}

			}, 0, 1);
			return true;
		}
	}

	// --- Path Generation ---

	/**
	 * Generates a new path for the player based on the given parameters.
	 *
	 * @param pathName            The name under which the generated path is stored.
	 * @param npc                 The NPC associated with the path generation task
	 * @param entityType          The entity type whose navigation capabilities are used if no NPC is given.
	 * @param algorithm           The algorithm used to generate the path. If null, the default algorithm is used.
	 * @param maxIterationsPerSeg The maximum number of iterations per segment in the pathfinding algorithm.
	 * @param optimized           Whether diagonal movement is allowed.
	 * @param searchStyle         The search style used for path visualization during the generation process.
	 * @return A CompletableFuture that resolves to the generated Path.
	 */
	public CompletableFuture<Path> createPath(@NotNull String pathName, @Nullable NPC npc, @Nullable EntityType entityType, @Nullable AbstractPathfinder.PathfinderFactory<?> algorithm, int maxIterationsPerSeg, boolean optimized, @Nullable PathRenderer.SearchStyle searchStyle)
	{
		// Empty input fails the returned future instead of throwing.
		if(pathPoints.isEmpty())
			return CompletableFuture.failedFuture(new EmptyPathException());

		List<Location> pathPointsCopy;
		synchronized(pathPoints)
		{
			pathPointsCopy = new ArrayList<>(this.pathPoints);
		}

		if(pathPointsCopy.isEmpty())
			return CompletableFuture.failedFuture(new EmptyPathException());

		// All points must share one world.
		if(pathPointsCopy.stream().collect(Collectors.groupingBy(Location::getWorld)).size() != 1)
			return CompletableFuture.failedFuture(new MultipleWorldsException());

		var player = Bukkit.getPlayer(uuid);
		if(player == null || !player.isOnline())
			return CompletableFuture.failedFuture(new IllegalStateException("Player offline"));

		// A limit of zero or below falls back to 10000 iterations per segment. The same value is
		// shown as the denominator in the boss bar.
		final int finalMaxIterationsPerSeg = maxIterationsPerSeg <= 0 ? 10000 : maxIterationsPerSeg;

		Component title = Component.text(pathName + " ", NamedTextColor.GREEN).append(Component.text("- ", NamedTextColor.GRAY)).append(Component.text("0.00%", NamedTextColor.AQUA)).append(Component.text(" (0/" + finalMaxIterationsPerSeg + ")", NamedTextColor.GRAY));
		var bossBar = BossBar.bossBar(title, 0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
		player.showBossBar(bossBar);

		AtomicInteger finalMaxIterationsUsed = new AtomicInteger(0);

		// An NPC's own capabilities win over entityType. With neither, player capabilities are
		// used. Null capabilities fall back to JumpArc.DEFAULT.
		var navCapabilities = npc == null ? NavCapabilities.of(entityType == null ? EntityType.PLAYER : entityType) : npc.getNavCapabilities();
		var finalJumpArc = navCapabilities == null ? JumpArc.DEFAULT : navCapabilities.jumpArc();

		// A search view is created only when a style is given.
		PathRenderer.SearchView visualizer = searchStyle != null ? renderer.startSearch(finalJumpArc, false, searchStyle) : null;

		// Without an NPC the size is 1.8 high and 0.6 wide. With one, its bounding box is
		// multiplied by its SCALE option, so a 1.8 high box at scale 2 gives 3.6.
		var builder = PathfindingUtils.builder(new ArrayList<>(pathPointsCopy)).factory(algorithm).maxIterations(finalMaxIterationsPerSeg).allowDiagonalMovement(optimized).entityHeight(npc == null ? 1.8 : npc.getEntity().getBoundingBox().getYsize() * npc.getOption(NpcOption.SCALE)).entityWidth(npc == null ? 0.6 : npc.getEntity().getBoundingBox().getXsize() * npc.getOption(NpcOption.SCALE)).capabilities(navCapabilities).progressListener((progress, maxSoFar) ->
		{
			// The listener may be called from the asynchronous search, so boss bar changes are
			// handed to runSync.
			SchedulerProvider.get().runSync(() ->
			{
				// Keeps the largest iteration count reported so far. If reports of 4000 and then
				// 2500 arrive, the bar still shows 4000.
				int totalMaxIterations = finalMaxIterationsUsed.accumulateAndGet(maxSoFar, Math::max);

				bossBar.progress(progress.floatValue());
				bossBar.name(Component.text(pathName + " ", NamedTextColor.YELLOW).append(Component.text("- ", NamedTextColor.GRAY)).append(Component.text(String.format("%.2f", progress * 100) + "%", NamedTextColor.AQUA)).append(Component.text(" (" + totalMaxIterations + "/" + finalMaxIterationsPerSeg + ")", NamedTextColor.GRAY)));
			});
		});

		var segmentFuture = builder.visualizer(visualizer).buildAsync();

		// Runs on both success and failure to finish the search view and recolor the bar. Its null
		// result is never used.
		segmentFuture.handle((p, ex) ->
		{
			if(visualizer != null)
				visualizer.finish();

			if(ex != null)
				SchedulerProvider.get().runSync(() ->
				{
					bossBar.color(BossBar.Color.RED);
					bossBar.name(bossBar.name().color(NamedTextColor.RED));
				});
			else
				SchedulerProvider.get().runSync(() ->
				{
					bossBar.color(BossBar.Color.GREEN);
					bossBar.name(bossBar.name().color(NamedTextColor.GREEN));
				});

			var playerCheck = Bukkit.getPlayer(uuid);
			if(playerCheck != null)
				SchedulerProvider.get().runLaterForEntity(playerCheck, () -> playerCheck.hideBossBar(bossBar), 3 * 20L);

			return null;
		});

		// Runs only on success. A path stored under an existing name replaces it. The drafted
		// points and the editing name are then reset.
		segmentFuture.thenAccept(path ->
		{
			path.setName(pathName);

			// The arc is kept so that visualizePath later draws jumps the same way.
			pathArcs.put(path, finalJumpArc);
			pathCache.put(pathName, path);

			pathPoints.clear();
			editingPath = null;

			var playerCheck = Bukkit.getPlayer(uuid);
			if(playerCheck == null)
				return;

			SchedulerProvider.get().runSyncForEntity(playerCheck, () ->
			{
				// If the point particles were running, they are swapped for a view of the finished
				// path.
				if(pathPointVisualizationTask != null && !pathPointVisualizationTask.isCancelled())
				{
					pathPointVisualizationTask.cancel();
					pathPointVisualizationTask = null;
					visualizePath(path);
				}
			});
		});

		return segmentFuture;
	}

	/**
	 * Gets a path by its name from the cache.
	 *
	 * @param name The name of the path.
	 * @return An {@link Optional} containing the path if found, or empty if no path exists with the given name.
	 */
	public Optional<Path> getPath(@NotNull String name)
	{
		// Names match regardless of case. If several keys differ only in case, whichever the
		// stream meets first is returned.
		return pathCache.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst();
	}

	/**
	 * Deletes a path from the cache by its name.
	 *
	 * @param name The name of the path to delete.
	 */
	public void deletePath(@NotNull String name)
	{
		// Removal uses the exact key, unlike getPath. A missing name passes null, which
		// hideVisualize accepts.
		hideVisualize(pathCache.remove(name));
	}

	/**
	 * Begins editing an existing path by its name.
	 * If the path is being visualized, it will be hidden and its points will be visualized instead.
	 *
	 * @param name The name of the path to edit.
	 */
	public void editPath(@NotNull String name)
	{
		getPath(name).ifPresent(path ->
		{
			editingPath = name;
			pathPoints.clear();
			pathPoints.addAll(path.getWaypoints());

			// The point particles start only if the path itself was being shown.
			if(hideVisualize(path))
				visualizePoints();
		});
	}

	/**
	 * Gets the name of the path being edited.
	 *
	 * @return the name of the path being edited, or null if no path is being edited.
	 */
	@Nullable
	public String getEditingPath()
	{
		return editingPath;
	}

	/**
	 * Toggles the visualization of a given path.
	 *
	 * @param path The path to visualize.
	 * @return {@code true} if the path is now visualized, {@code false} if it was already visualized and has been hidden.
	 */
	public boolean visualizePath(@NotNull Path path)
	{
		return visualizePath(path, pathArcs.getOrDefault(path, JumpArc.DEFAULT));
	}

	/**
	 * Toggles the visualization of a given path.
	 *
	 * @param path The path to visualize.
	 * @param arc  The JumpArc used to visualize the path.
	 * @return {@code true} if the path is now visualized, {@code false} if it was already visualized and has been hidden.
	 */
	public boolean visualizePath(@NotNull Path path, @NotNull JumpArc arc)
	{
		if(renderer.isShown(path))
		{
			renderer.hide(path);
			return false;
		} else
		{
			renderer.show(path, arc);
			return true;
		}
	}

	private boolean hideVisualize(@Nullable Path path)
	{
		if(path != null)
			pathArcs.remove(path);

		return path != null && renderer.hide(path);
	}

	/**
	 * Hides all visualized paths and stops the path point visualization task.
	 *
	 * @return the number of hidden visualizations, or {@code -1} if nothing was hidden.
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
		// The point task counts as one hidden visualization. Zero is reported as -1.
		return removeCount == 0 ? -1 : removeCount;
	}

	/**
	 * Tests a given path for the player by walking an NPC along it.
	 * The player can toggle this test on or off.
	 * A dummy NPC is spawned to follow the path.
	 *
	 * @param path  The path to test.
	 * @param speed The speed at which the test should be walked.
	 * @return {@code true} if the test was started, {@code false} if the player is offline or the test was stopped.
	 */
	public boolean testPath(@NotNull Path path, double speed)
	{
		var player = Bukkit.getPlayer(uuid);
		if(player == null || !player.isOnline())
			return false;

		NPC testTask = pathTestTaskMap.get(path);
		// A running test is toggled off. An entry whose NPC has stopped walking is replaced by a
		// fresh test.
		if(testTask != null && testTask.isWalking())
		{
			testTask.cancelWalking();
			pathTestTaskMap.remove(path);
			testTask.hideNpcFromAllPlayers();

			return false; // Returns false to toggle off the test
		}

		// Creates a temporary NPC for testing the path
		var tempNPC = new NPC(path.asLocations().getFirst());
		tempNPC.setOption(NpcOption.HIDE_NAMETAG, true);
		tempNPC.setOption(NpcOption.SHOW_TAB_LIST, false);
		tempNPC.setOption(NpcOption.USE_PLAYER_SKIN, true);
		tempNPC.setOption(NpcOption.GLOWING, ChatFormat.RED);
		tempNPC.setEnabled(true);
		tempNPC.showNPCToPlayer(player);
		pathTestTaskMap.put(path, tempNPC);

		// Walks the NPC along the test path
		tempNPC.walkTo(path, speed, false, result ->
		{
			try
			{
				tempNPC.delete();
			} catch(IOException e)
			{
				// A failed delete surfaces as an unchecked exception inside the walk callback.
				throw new RuntimeException(e);
			}
		}, true, List.of(player));

		return true;
	}

	public Map<String, Path> getPaths()
	{
		// Returns the live static cache shared by all players' managers, so changes write through.
		return pathCache;
	}

	public Set<String> getPathNames()
	{
		// This is a live key view, and removing a name from it removes the path.
		return pathCache.keySet();
	}

	/**
	 * Synchronized so that two calls cannot both register a listener.
	 */
	public synchronized boolean startRecording(boolean snapToGrid)
	{
		if(pathRecordingListener != null)
			return false;

		pathRecordingListener = new PathRecordingListener(this, snapToGrid);
		Bukkit.getPluginManager().registerEvents(pathRecordingListener, NpcPlugin.plugin);
		return true;
	}

	public synchronized long stopRecording()
	{
		if(pathRecordingListener == null)
			return -1L;

		// The count is read before unregistering, and the listener is then discarded.
		long recordedAdditions = pathRecordingListener.additions.get();
		HandlerList.unregisterAll(pathRecordingListener);
		pathRecordingListener = null;
		return recordedAdditions;
	}

	/**
	 * Adds a point each time the tracked player has moved at least one block since the last
	 * recorded point.
	 */
	private static class PathRecordingListener implements Listener
	{
		private final PathManager pathManager;
		private final boolean snapToGrid;
		private final AtomicLong additions = new AtomicLong(0L);

		private Location lastLocation;

		private PathRecordingListener(@NotNull PathManager pathManager, boolean snapToGrid)
		{
			this.pathManager = pathManager;
			this.snapToGrid = snapToGrid;
		}

		@EventHandler
		public void onPlayerMove(PlayerMoveEvent event)
		{
			// Bukkit delivers every player's moves to this listener, so other players are ignored.
			if(!pathManager.uuid.equals(event.getPlayer().getUniqueId()))
				return;

			Location currentLocation = event.getTo();
			if(currentLocation == null)
				return;

			if(lastLocation == null)
			{
				// The first move is always recorded and becomes the reference point.
				lastLocation = currentLocation;
				pathManager.addPathPoint(currentLocation, -1, snapToGrid);
				additions.incrementAndGet();
			} else
			{
				// A squared distance of 1.0 or more means at least one block moved. For example,
				// 0.6 along x and 0.8 along z give 0.36 + 0.64 = 1.0, which is recorded.
				if(currentLocation.distanceSquared(lastLocation) >= 1.0)
				{
					lastLocation = currentLocation;
					pathManager.addPathPoint(currentLocation, -1, snapToGrid);
					additions.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Exception thrown when a path is attempted to be generated with points located in different worlds.
	 * A valid path must consist of points within the same world.
	 */
	public static class MultipleWorldsException extends RuntimeException
	{
		public MultipleWorldsException()
		{
			super("Path points are in different worlds!");
		}
	}

	/**
	 * Exception thrown when trying to generate a path without any defined points.
	 * A valid path must contain at least one point.
	 */
	public static class EmptyPathException extends RuntimeException
	{
		public EmptyPathException()
		{
			super("No path points added!");
		}
	}
}
