package de.prinevex.npc.api.pathfinding.util;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.algorithm.BoundingBoxPathfinder;
import de.prinevex.npc.api.pathfinding.movement.JumpArc;
import de.prinevex.npc.api.pathfinding.movement.MoveType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-player path visualiser drawn with dust particles.
 *
 * <p>Shown paths are drawn as coloured dots (a green-to-red gradient for walking, a flat colour per move kind
 * otherwise) with a white pulse running along them. {@link #startSearch} additionally visualises a running
 * path search.
 */
public final class PathRenderer
{
	/** Line-render refresh interval (each dot redrawn every N ticks). */
	private static final int REDRAW_TICKS = 3;
	/** Size of the standard coloured route dots. */
	private static final float PATH_DUST_SIZE = 1.0f;
	/** Width of the walking entity. */
	private static final double ENTITY_WIDTH = 0.6;
	/** Size of the emphasized move-kind marker (jump lift-off / fall start). */
	private static final float PATH_MARKER_SIZE = 1.6f;
	/** Maximum render radius; beyond this route dots are neither drawn nor pulsed. */
	private static final double VIEW_DISTANCE = 48.0;
	/**
	 * Squared so the per-dot range test needs no square root.
	 */
	private static final double VIEW_DISTANCE_SQ = VIEW_DISTANCE * VIEW_DISTANCE;
	/** Per-shape cap on particles emitted in one redraw. */
	private static final int MAX_DOTS_PER_REDRAW = 700;
	private static final Particle.DustOptions NODE = new Particle.DustOptions(Color.AQUA, PATH_DUST_SIZE);
	private static final Particle.DustOptions PULSE = new Particle.DustOptions(Color.WHITE, 1.5f);
	private final UUID uuid;
	private final Map<Path, Shape> shapes = new ConcurrentHashMap<>();
	/**
	 * Reused for every particle so no Location is allocated per dot. It is overwritten on each
	 * spawn, so it must never be handed out.
	 */
	private final Location scratch = new Location(null, 0, 0, 0);
	private int tick;
	@Nullable private volatile BukkitTask task;

	/**
	 * Binds the renderer to a player; no line appears and no task runs until {@link #show(Path, JumpArc)}.
	 *
	 * @param uuid the player the lines are rendered for
	 */
	public PathRenderer(@NotNull UUID uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * The colour a given {@link MoveType} transition is drawn in.
	 *
	 * @param type the move kind
	 * @return its dust colour
	 */
	@NotNull
	public static Color colorOf(@NotNull MoveType type)
	{
		return switch (type)
		{
			case WALK -> Color.LIME;
			case JUMP -> Color.fromRGB(255, 220, 0);
			case FALL -> Color.fromRGB(255, 130, 0);
			case GAP_JUMP -> Color.fromRGB(255, 0, 255);
			case CLIMB -> Color.WHITE;
			case SWIM -> Color.fromRGB(40, 120, 255);
			case FLY -> Color.fromRGB(0, 255, 255);
			case CROUCH -> Color.fromRGB(160, 80, 255);
		};
	}

	/** Green at 0 through yellow at 0.5 to red at 1. */
	@NotNull
	private static Color gradient(float progress)
	{
		int r;
		int g;
		if (progress < 0.5f)
		{
			// Example: progress 0.25 gives r = 127, g = 255; progress 0.75 gives r = 255, g = 127.
			r = (int) (progress * 2 * 255f);
			g = 255;
		} else
		{
			r = 255;
			g = (int) ((1f - progress) * 2 * 255f);
		}
		// Clamping keeps progress outside 0..1 valid: below 0 gives r = 0, above 1 gives g = 0.
		return Color.fromRGB(Math.clamp(r, 0, 255), Math.clamp(g, 0, 255), 0);
	}

	private static void spawn(@NotNull Player player, @NotNull Location scratch, @NotNull World world, double x, double y, double z,
									  @NotNull Particle.DustOptions options)
	{
		scratch.setWorld(world);
		scratch.setX(x);
		scratch.setY(y);
		scratch.setZ(z);
		// The final flag is Bukkit's force option, which asks the client to render the particle at
		// longer range regardless of its particle settings.
		player.spawnParticle(Particle.DUST, scratch, 1, 0, 0, 0, 0, options, true);
	}

	/**
	 * Whether the renderer currently tracks {@code path} and will redraw it.
	 *
	 * @param path the path to test
	 * @return true when the renderer currently tracks and redraws {@code path}
	 */
	public boolean isShown(@NotNull Path path)
	{
		return shapes.containsKey(path);
	}

	/**
	 * Tracks {@code path} and starts redrawing it to the player's live position.
	 *
	 * @param path the path to visualise; ignored when empty or its world is unresolved
	 * @param arc  the jump arc used to render gap-jump segments
	 */
	public void show(@NotNull Path path, @NotNull JumpArc arc)
	{
		List<Location> points = path.asLocations();
		// Shape.build takes the world from the first point, so an empty path or an unresolved
		// world is rejected here.
		if (points.isEmpty() || points.getFirst().getWorld() == null)
			return;
		// Replaces any shape already stored for this path, so showing it again rebuilds the dots
		// from the current points.
		shapes.put(path, Shape.build(points, path.getMoves(), arc));
		// Does nothing when a task is already running. If the player is offline, the shape stays
		// tracked but is not drawn until a later show starts the task.
		ensureTask();
	}

	/**
	 * Stops redrawing a path; the render task is cancelled once no shapes remain.
	 *
	 * @param path the path to stop showing
	 * @return true when the path was tracked and is now removed
	 */
	public boolean hide(@NotNull Path path)
	{
		boolean removed = shapes.remove(path) != null;
		// The timer is cancelled only when the last shape is gone.
		if (shapes.isEmpty())
		{
			cancelTask();
			// A shape added by a concurrent show after the check above needs the timer again.
			if (!shapes.isEmpty())
				ensureTask();
		}
		return removed;
	}

	/**
	 * Stops and forgets every tracked path for this viewer at once.
	 *
	 * @return how many paths were removed
	 */
	public int hideAll()
	{
		int count = shapes.size();
		shapes.clear();
		cancelTask();
		return count;
	}

	/**
	 * Synchronized so concurrent show calls start at most one timer.
	 */
	private synchronized void ensureTask()
	{
		BukkitTask current = task;
		if (current != null && !current.isCancelled())
			return;
		Player player = Bukkit.getPlayer(uuid);
		if (player == null || !player.isOnline())
			return;
		// Runs renderTick every tick on the main thread, starting one tick from now.
		task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, this::renderTick, 1L, 1L);
	}

	private synchronized void cancelTask()
	{
		BukkitTask current = task;
		if (current != null && !current.isCancelled())
			current.cancel();
		// Cleared so a later ensureTask starts a fresh timer.
		task = null;
	}

	private void renderTick()
	{
		Player player = Bukkit.getPlayer(uuid);
		if (player == null || !player.isOnline())
		{
			cancelTask();
			return;
		}
		// Static dots are redrawn every third tick, while the pulse moves every tick.
		boolean redraw = (++tick) % REDRAW_TICKS == 0;
		Location eye = player.getLocation();
		for (Shape shape : shapes.values())
		{
			// Shapes in a world other than the player's are skipped.
			if (!shape.world.equals(eye.getWorld()))
				continue;
			if (redraw)
				shape.draw(player, scratch, eye.getX(), eye.getY(), eye.getZ());
			// The pulse advances along the precomputed dots every tick.
			shape.pulse(player, scratch, eye.getX(), eye.getY(), eye.getZ());
		}
	}

	/**
	 * Starts a search visualisation without move segments.
	 *
	 * @param arc the jump arc used to render gap-jump moves
	 * @return the running view
	 */
	@NotNull
	public SearchView startSearch(@NotNull JumpArc arc)
	{
		return startSearch(arc, false);
	}

	/**
	 * Starts a search visualisation in the {@link SearchStyle#DUST} style.
	 *
	 * @param arc       the jump arc used to render gap-jump moves
	 * @param showMoves whether move segments are drawn
	 * @return the running view
	 */
	@NotNull
	public SearchView startSearch(@NotNull JumpArc arc, boolean showMoves)
	{
		return startSearch(arc, showMoves, SearchStyle.DUST);
	}

	/**
	 * Starts a search visualisation.
	 *
	 * @param arc       the jump arc used to render gap-jump moves
	 * @param showMoves whether move segments are drawn
	 * @param style     how frontier and visited nodes are drawn
	 * @return the running view
	 */
	@NotNull
	public SearchView startSearch(@NotNull JumpArc arc, boolean showMoves, @NotNull SearchStyle style)
	{
		SearchView view = new SearchView(arc, showMoves, style);
		view.start();
		return view;
	}

	/** How {@link #startSearch} draws its nodes. */
	public enum SearchStyle
	{
		/** Dust dots: white frontier, green-to-red visited nodes. */
		DUST,
		/** Flames: soul-fire flames on the frontier, flames on visited nodes. */
		FLAME
	}

	/**
	 * Live search visualisation returned by {@link #startSearch}: frontier nodes, sampled visited nodes and,
	 * optionally, the examined moves, drawn under a per-tick budget.
	 */
	public final class SearchView implements PathVisualizer
	{
		/** Smallest per-tick dot budget, raised when the visited backlog grows. */
		private static final int BASE_BUDGET = 150;
		/** Visited-node sampling: the stride grows by one for every this many visited nodes. */
		private static final int SAMPLE_BASE = 1000;
		/** Cap on queued move segments. */
		private static final int MAX_SEGMENTS = 300;
		/** After the search ends, the view lingers at most this many ticks to draw the remaining nodes. */
		private static final int LINGER_TICKS = 8;
		/** Size of the visited-node dots. */
		private static final float VISITED_SIZE = 1.2f;
		/** Ticks between redraws of a drawn dust dot. */
		private static final int REFRESH_INTERVAL = 7;
		/** How many times a drawn dust dot is redrawn. */
		private static final int REFRESHES = 2;
		/** Cap on redraws per tick; the rest waits for the next tick. */
		private static final int REFRESH_BUDGET = 250;
		/**
		 * These three queues are fed by the search and drained by tick, hence the concurrent
		 * types. The refresh deque is only touched from tick.
		 */
		private final Queue<Location> visited = new ConcurrentLinkedQueue<>();
		private final Queue<Location> frontier = new ConcurrentLinkedQueue<>();
		private final Queue<Segment> moves = new ConcurrentLinkedQueue<>();
		private final AtomicInteger seen = new AtomicInteger();
		private final AtomicInteger visitedCount = new AtomicInteger();
		private final AtomicInteger moveCount = new AtomicInteger();
		private final JumpArc arc;
		private final boolean showMoves;
		private final SearchStyle style;
		// Drawn dots waiting to be redrawn so they stay visible longer.
		private final ArrayDeque<Refresh> refresh = new ArrayDeque<>();
		private final Location scratch = new Location(null, 0, 0, 0);
		private int tickCount;
		private int shown;
		private volatile boolean finished;
		@Nullable private volatile BukkitTask task;
		private int lingerTicks;

		private SearchView(@NotNull JumpArc arc, boolean showMoves, @NotNull SearchStyle style)
		{
			this.arc = arc;
			this.showMoves = showMoves;
			this.style = style;
		}

		/**
		 * With no viewer the view is marked finished and no task is scheduled, so later calls only
		 * queue locations that are never drained.
		 */
		private void start()
		{
			Player player = Bukkit.getPlayer(uuid);
			if (player == null || !player.isOnline())
			{
				// No viewer (offline/unknown): the search continues but nothing is shown.
				finished = true;
				return;
			}
			task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, this::tick, 1L, 1L);
		}

		/** Signals the search is complete; the visualisation then lingers over the tail and self-stops. */
		public void finish()
		{
			finished = true;
		}

		/** Immediately stops the visualisation and frees its queues and per-tick task. */
		public void cancel()
		{
			finished = true;
			BukkitTask current = task;
			if (current != null && !current.isCancelled())
				current.cancel();
			task = null;
			visited.clear();
			frontier.clear();
			moves.clear();
			visitedCount.set(0);
			moveCount.set(0);
		}

		@Override
		public void visited(@NotNull Location location)
		{
			// Example: up to 1999 calls the stride is 1 and every node is kept. At n = 2500 only
			// even counts are kept; at n = 5000 only multiples of 5.
			int n = seen.incrementAndGet();
			// Sample proportionally so a huge search does not flood the queue.
			int stride = Math.max(1, n / SAMPLE_BASE);
			if (n % stride == 0)
			{
				visited.add(location);
				visitedCount.incrementAndGet();
			}
		}

		// Frontier nodes are not sampled.
		@Override
		public void frontier(@NotNull Location location)
		{
			frontier.add(location);
		}

		@Override
		public void move(@NotNull Location from, @NotNull Location to, @NotNull MoveType type)
		{
			if (!showMoves || moveCount.get() >= MAX_SEGMENTS)
				return;
			moves.add(new Segment(from, to, type));
			moveCount.incrementAndGet();
		}

		// Cancels the task and clears every queue, including pending refreshes.
		private void stop()
		{
			BukkitTask current = task;
			if (current != null && !current.isCancelled())
				current.cancel();
			task = null;
			visited.clear();
			frontier.clear();
			moves.clear();
			refresh.clear();
			visitedCount.set(0);
			moveCount.set(0);
		}

		private void tick()
		{
			Player player = Bukkit.getPlayer(uuid);
			if (player == null || !player.isOnline())
			{
				stop();
				return;
			}
			// A visited backlog raises the budget (visitedCount/6) so the queue keeps draining.
			int budget = Math.max(BASE_BUDGET, visitedCount.get() / 6);
			tickCount++;
			// Keep the already-shown dots lit.
			drawRefreshes(player);
			Location l;
			// 1) Frontier first; each node costs two of the budget.
			while (budget > 0 && (l = frontier.poll()) != null)
			{
				if (style == SearchStyle.FLAME)
					spawnParticle(player, Particle.SOUL_FIRE_FLAME, l.getWorld(), l.getX(), l.getY() + 0.2, l.getZ());
				else
					drawDust(player, l.getWorld(), l.getX(), l.getY() + 0.2, l.getZ(), new Particle.DustOptions(Color.WHITE, 1.6f));
				budget -= 2;
			}
			// 2) Move segments next, at most 20 per tick, each costing the dots it emitted.
			int segments = 0;
			Segment s;
			// The move loop can take the budget below zero, which skips the visited loop for this
			// tick.
			while (budget > 0 && segments++ < 20 && (s = moves.poll()) != null)
			{
				moveCount.decrementAndGet();
				budget -= drawMove(player, s);
			}
			// 3) Visited nodes last, spending whatever budget is left.
			while (budget > 0 && (l = visited.poll()) != null)
			{
				--budget;
				visitedCount.decrementAndGet();
				if (style == SearchStyle.FLAME)
					spawnParticle(player, Particle.FLAME, l.getWorld(), l.getX(), l.getY() + 0.1, l.getZ());
				else
				{
					// Colours follow draw order: the first 1500 dust nodes shade green to red, and
					// every later one is red.
					Color color = gradient(Math.min(1f, shown++ / 1500f));
					drawDust(player, l.getWorld(), l.getX(), l.getY() + 0.1, l.getZ(), new Particle.DustOptions(color, VISITED_SIZE));
				}
			}
			// Short-circuiting means lingerTicks only counts finished ticks that still have a
			// visited backlog.
			if (finished && (visited.isEmpty() || ++lingerTicks >= LINGER_TICKS))
			{
				// Drop what is left; the task stops once no refreshes remain.
				visited.clear();
				frontier.clear();
				moves.clear();
				visitedCount.set(0);
				moveCount.set(0);
				// While redraws are pending the task keeps running, and this branch repeats each
				// tick until the refresh deque drains.
				if (refresh.isEmpty())
					stop();
			}
		}

		/** Draws {@code options} once and queues its redraws. */
		private void drawDust(@NotNull Player player, @NotNull World world, double x, double y, double z,
									  @NotNull Particle.DustOptions options)
		{
			spawn(player, scratch, world, x, y, z, options);
			// Each dot is drawn at tickCount, then again REFRESH_INTERVAL ticks later and once
			// more after that. Example: ticks 10, 17 and 24.
			refresh.add(new Refresh(world, x, y, z, options, tickCount + REFRESH_INTERVAL, REFRESHES));
		}

		// Redraws due dots, bounded per tick, and requeues those with redraws left.
		private void drawRefreshes(@NotNull Player player)
		{
			int budget = REFRESH_BUDGET;
			Refresh r;
			// Entries are appended with tickCount + REFRESH_INTERVAL, so due values never decrease
			// along the deque. Stopping at the first entry not yet due therefore misses nothing.
			while (budget-- > 0 && (r = refresh.peek()) != null && r.due() <= tickCount)
			{
				refresh.poll();
				spawn(player, scratch, r.world(), r.x(), r.y(), r.z(), r.options());
				if (r.left() > 1)
					refresh.add(new Refresh(r.world(), r.x(), r.y(), r.z(), r.options(), tickCount + REFRESH_INTERVAL, r.left() - 1));
			}
		}

		private void spawnParticle(@NotNull Player player, @NotNull Particle particle, @NotNull World world, double x, double y, double z)
		{
			scratch.setWorld(world);
			scratch.setX(x);
			scratch.setY(y);
			scratch.setZ(z);
			player.spawnParticle(particle, scratch, 1, 0, 0, 0, 0, null, true);
		}

		/** Draws one move segment; returns how many dots it emitted. */
		private int drawMove(@NotNull Player player, @NotNull Segment s)
		{
			World world = s.to().getWorld();
			Particle.DustOptions option = new Particle.DustOptions(colorOf(s.type()), 0.8f);
			double ax = s.from().getX(), ay = s.from().getY(), az = s.from().getZ();
			double dx = s.to().getX() - ax, dy = s.to().getY() - ay, dz = s.to().getZ() - az;
			// A gap jump is drawn along its jump arc.
			int ticks = s.type() == MoveType.GAP_JUMP ? arc.ticksTo(dy) : -1;
			if (ticks >= 2)
			{
				for (int k = 1; k < ticks; k++)
				{
					double f = (double) k / ticks;
					spawn(player, scratch, world, ax + dx * f, ay + arc.heightOf(k) + 0.2, az + dz * f, option);
				}
				return ticks;
			}
			// Other moves: a straight line of 2 to 16 segments.
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Example: a 1.0-block move gives ceil(3.33) = 4 segments, that is 5 dots at k = 0..4.
			// The value returned, 4, is what the caller charges to the budget.
			int points = Math.clamp((int) Math.ceil(dist / 0.3), 2, 16);
			for (int k = 0; k <= points; k++)
			{
				double f = (double) k / points;
				spawn(player, scratch, world, ax + dx * f, ay + dy * f + 0.2, az + dz * f, option);
			}
			return points;
		}

		/** One drawn dot queued for another redraw. */
		private record Refresh(@NotNull World world, double x, double y, double z, @NotNull Particle.DustOptions options, int due, int left)
		{
		}
	}

	/** A pending move segment for the search visualisation. */
	private record Segment(@NotNull Location from, @NotNull Location to, @NotNull MoveType type)
	{
	}

	/**
	 * One tracked route: its world and the precomputed dots that draw it.
	 */
	private static final class Shape
	{
		final World world;
		final double[] x;
		final double[] y;
		final double[] z;
		final Particle.DustOptions[] options;
		final int size;
		/**
		 * Pulse cursor into the dot arrays.
		 */
		int head;
		private Shape(@NotNull World world, @NotNull Dots dots)
		{
			this.world = world;
			this.size = dots.size;
			// Copying trims the arrays to the used length.
			this.x = Arrays.copyOf(dots.x, size);
			this.y = Arrays.copyOf(dots.y, size);
			this.z = Arrays.copyOf(dots.z, size);
			this.options = Arrays.copyOf(dots.options, size);
		}

		/**
		 * Builds the dots: a node dot per point, then each step as a line, a gap-jump arc or, for a walk off a
		 * ledge followed by a fall, a simulated fall to the landing point.
		 */
		@NotNull
		static Shape build(@NotNull List<Location> points, @NotNull List<MoveType> moves, @NotNull JumpArc arc)
		{
			// moves.get(i + 1) is read as the move into point i + 1.
			boolean typed = moves.size() == points.size();
			int n = points.size();
			Dots dots = new Dots();
			for (int i = 0; i < n; i++)
			{
				Location current = points.get(i);
				dots.add(current.getX(), current.getY() + 0.2, current.getZ(), NODE);
				if (i + 1 >= n)
					break;
				MoveType type = typed ? moves.get(i + 1) : MoveType.WALK;
				// Here n >= 2, because a single point breaks out before this line, so n - 1 is
				// never zero.
				float from = (float) i / (n - 1);
				float to = (float) (i + 1) / (n - 1);
				// A walk to the drop point followed by the fall is drawn as one fall, skipping the drop point.
				if (typed && i + 2 < n && isFall(points, moves, i))
				{
					addFall(dots, current, points.get(i + 1), points.get(i + 2), from, to);
					// Skips the drop point. The landing point gets its node dot on the next pass.
					i++;
					continue;
				}
				addSegment(dots, current, points.get(i + 1), type, from, to, arc);
			}
			return new Shape(points.getFirst().getWorld(), dots);
		}

		/**
		 * Walks from the ledge towards the drop point until the ground ends, then draws a simulated fall down to
		 * the landing height and the rest of the run on the landing level. The walk uses the gradient, the fall
		 * the flat {@link MoveType#FALL} colour.
		 */
		private static void addFall(@NotNull Dots dots, @NotNull Location a, @NotNull Location drop, @NotNull Location landing, float from, float to)
		{
			World world = a.getWorld();
			double ax = a.getX(), az = a.getZ();
			double dx = drop.getX() - ax, dz = drop.getZ() - az;
			double len = Math.hypot(dx, dz);
			// For a zero-length run the direction is zero and the probe loop below is skipped.
			double ux = len > 1e-6 ? dx / len : 0, uz = len > 1e-6 ? dz / len : 0;
			// Step out to the unsupported edge.
			double s = 0.0;
			double leave = len;
			// Probes every 0.1 blocks. leave is the first distance with no valid support, or
			// support more than 0.1 below the ledge; otherwise it is len.
			while (s <= len && len > 1e-6)
			{
				BoundingBoxPathfinder.FootSupport support = BoundingBoxPathfinder.resolveGroundSupport(world, ax + ux * s, a.getY(), az + uz * s,
						0.7294117647058823, 0.1, 0.55);
				if (!support.valid() || support.feetY() < a.getY() - 0.1)
				{
					leave = s;
					break;
				}
				s += 0.1;
			}
			// Walk dots sit at 0.25, 0.75, … and stay short of leave.
			for (double d = 0.25; d < leave; d += 0.5)
			{
				float progress = from + (to - from) * (float) (d / Math.max(len, 1e-6));
				dots.add(ax + ux * d, a.getY() + 0.2, az + uz * d, new Particle.DustOptions(gradient(progress), PATH_DUST_SIZE));
			}
			Particle.DustOptions marker = new Particle.DustOptions(colorOf(MoveType.FALL), PATH_MARKER_SIZE);
			Particle.DustOptions option = new Particle.DustOptions(colorOf(MoveType.FALL), PATH_DUST_SIZE);
			dots.add(ax + ux * leave, a.getY() + 0.2, az + uz * leave, marker);
			double speed = 0.25;
			s = leave;
			// Simulates at most 80 ticks, moving 0.25 blocks horizontally per tick up to len. The
			// height snaps to the landing level once the fall reaches it.
			for (int k = 1; k <= JumpArc.MAX_TICKS; k++)
			{
				double y = a.getY() + JumpArc.fallOffset(k);
				boolean landed = y <= landing.getY();
				if (landed)
					y = landing.getY();
				s = Math.min(len, leave + speed * k);
				dots.add(ax + ux * s, y + 0.2, az + uz * s, option);
				if (landed)
					break;
			}
			// The rest of the run sits on the landing level.
			for (double d = s + 0.5; d <= len; d += 0.5)
				dots.add(ax + ux * d, landing.getY() + 0.2, az + uz * d, new Particle.DustOptions(gradient(to), PATH_DUST_SIZE));
		}

		/** True for a level walk to a drop point immediately followed by a fall straight below it. */
		private static boolean isFall(@NotNull List<Location> points, @NotNull List<MoveType> moves, int i)
		{
			Location ledge = points.get(i), drop = points.get(i + 1), landing = points.get(i + 2);
			// The drop must be level with the ledge (within 0.05), the landing more than 0.5
			// lower, and the landing directly below the drop (horizontally within 0.05).
			return moves.get(i + 1) == MoveType.WALK && moves.get(i + 2) == MoveType.FALL && Math.abs(drop.getY() - ledge.getY()) < 0.05
					&& landing.getY() < ledge.getY() - 0.5 && Math.hypot(drop.getX() - landing.getX(), drop.getZ() - landing.getZ()) < 0.05;
		}

		/**
		 * Appends one step: walk = gradient line, gap jump = arc, other moves = a marker at the start plus a
		 * line in the move's colour.
		 */
		private static void addSegment(@NotNull Dots dots, @NotNull Location a, @NotNull Location b, @NotNull MoveType type, float from,
									   float to, @NotNull JumpArc arc)
		{
			double ax = a.getX(), ay = a.getY() + 0.2, az = a.getZ();
			double dx = b.getX() - ax, dy = b.getY() - a.getY(), dz = b.getZ() - az;
			Particle.DustOptions marker = new Particle.DustOptions(colorOf(type), PATH_MARKER_SIZE);
			// Gap jumps render along the jump arc when it lasts at least two ticks.
			if (type == MoveType.GAP_JUMP)
			{
				int ticks = arc.ticksTo(dy);
				if (ticks >= 2)
				{
					Particle.DustOptions option = new Particle.DustOptions(colorOf(type), PATH_DUST_SIZE);
					dots.add(ax, ay, az, marker);
					for (int k = 1; k < ticks; k++)
					{
						double f = (double) k / ticks;
						dots.add(ax + dx * f, a.getY() + arc.heightOf(k) + 0.2, az + dz * f, option);
					}
					return;
				}
			}
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dist < 1e-6)
				return;
			// Non-walk moves get an emphasized marker at their start.
			if (type != MoveType.WALK)
				dots.add(ax, ay, az, marker);
			double spacing = type == MoveType.WALK ? 0.5 : 0.35;
			// Keep the line clear of the endpoints, which already carry a node dot.
			double clearance = Math.min(0.25, dist / 2);
			// The 1e-9 slack keeps the last dot from being lost to floating-point accumulation.
			for (double d = clearance; d <= dist - clearance + 1e-9; d += spacing)
			{
				double f = d / dist;
				// Walk segments grade green->red along the WHOLE route; movement kinds stay flat.
				Color color = type == MoveType.WALK ? gradient(from + (to - from) * (float) f) : colorOf(type);
				dots.add(ax + dx * f, ay + dy * f, az + dz * f, new Particle.DustOptions(color, PATH_DUST_SIZE));
			}
		}

		/** Emits the static route dots within render radius up to the particle cap. */
		void draw(@NotNull Player player, @NotNull Location scratch, double px, double py, double pz)
		{
			int spawned = 0;
			// Only in-range dots count toward the cap, so dots earlier in the route win once the
			// cap is reached.
			for (int i = 0; i < size && spawned < MAX_DOTS_PER_REDRAW; i++)
			{
				double dx = x[i] - px;
				double dy = y[i] - py;
				double dz = z[i] - pz;
				if (dx * dx + dy * dy + dz * dz > VIEW_DISTANCE_SQ)
					continue;
				spawn(player, scratch, world, x[i], y[i], z[i], options[i]);
				spawned++;
			}
		}

		// White pulse moving two dots along the route per tick.
		void pulse(@NotNull Player player, @NotNull Location scratch, double px, double py, double pz)
		{
			if (size == 0)
				return;
			// The cursor moves before drawing, so the first pulse starts at index 2 mod size. With
			// one dot, head stays 0.
			head = (head + 2) % size;
			// Two consecutive dots at the cursor.
			for (int k = 0; k < 2; k++)
			{
				// The second dot wraps to index 0 at the end of the route.
				int i = (head + k) % size;
				double dx = x[i] - px;
				double dy = y[i] - py;
				double dz = z[i] - pz;
				if (dx * dx + dy * dy + dz * dz > VIEW_DISTANCE_SQ)
					continue;
				// Slightly above the route dot so the pulse stays visible over it.
				spawn(player, scratch, world, x[i], y[i] + 0.1, z[i], PULSE);
			}
		}

		/** Growable flat accumulator behind a {@link Shape}. */
		private static final class Dots
		{
			double[] x = new double[256];
			double[] y = new double[256];
			double[] z = new double[256];
			Particle.DustOptions[] options = new Particle.DustOptions[256];
			int size;

			void add(double px, double py, double pz, @NotNull Particle.DustOptions option)
			{
				if (size == x.length)
				{
					// The arrays start at 256, so doubling never yields zero capacity.
					int capacity = size * 2;
					x = Arrays.copyOf(x, capacity);
					y = Arrays.copyOf(y, capacity);
					z = Arrays.copyOf(z, capacity);
					options = Arrays.copyOf(options, capacity);
				}
				x[size] = px;
				y[size] = py;
				z[size] = pz;
				options[size++] = option;
			}
		}
	}
}
