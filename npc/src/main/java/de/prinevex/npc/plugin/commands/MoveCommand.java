/*
 * Builds the "move <npc>" command tree, with one literal per MovementFlag and a "turn <degree>"
 * literal. For each selected NPC, handleMove turns the flag's modifiers into a displacement
 * relative to the NPC's facing. It then builds a synthetic MovementRecording, a straight path from
 * MovementRecording or a physics-based jump arc from createSyntheticJumpRecording, and passes it
 * to MovementReplayer. handleTurn skips replay and sets the new yaw directly. Combined flags get
 * their modifiers by summing those of base flags.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.movement.MovementData;
import de.prinevex.npc.api.movement.MovementRecording;
import de.prinevex.npc.api.movement.MovementReplayer;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.commands.selector.NpcArgument;
import de.prinevex.npc.plugin.utils.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class MoveCommand
{
	// Constants
	private static final double DEFAULT_SPEED = 1.0;

	// Builder that creates the 'move' command tree.
	public static ArgumentBuilder<Object, ?> moveCommand()
	{
		// The npc argument can resolve to several NPCs, and each is moved independently.
		var idArg = RequiredArgumentBuilder.<Object, List<String>>argument("npc", NpcArgument.npcs())
				.suggests(NpcArgument.SUGGESTION_INSTANCE);

		for (MovementFlag flag : MovementFlag.values())
			idArg.then(move(flag));

		idArg.then(LiteralArgumentBuilder.<Object>literal("turn")
				.then(RequiredArgumentBuilder.<Object, Double>argument("degree", DoubleArgumentType.doubleArg())
						.executes(ctx -> handleTurn(ctx, DoubleArgumentType.getDouble(ctx, "degree")))));

		return LiteralArgumentBuilder.<Object>literal("move").then(idArg);
	}

	// Constructs a builder for a specific movement flag with optional steps and speed.
	private static LiteralArgumentBuilder<Object> move(MovementFlag movementFlag)
	{
		// Three forms: a bare literal moves 1 step at the default speed, "<steps>" sets the
		// distance, and "<steps> <speed>" also sets the speed; steps must be at least 1 and speed
		// at least 0.01.
		return LiteralArgumentBuilder.<Object>literal(movementFlag.literal)
				.then(RequiredArgumentBuilder.<Object, Long>argument("steps", LongArgumentType.longArg(1))
						.then(RequiredArgumentBuilder.<Object, Double>argument("speed", DoubleArgumentType.doubleArg(0.01))
								.executes(ctx -> handleMove(ctx, movementFlag, LongArgumentType.getLong(ctx, "steps"),
										DoubleArgumentType.getDouble(ctx, "speed"))))
						.executes(ctx -> handleMove(ctx, movementFlag, LongArgumentType.getLong(ctx, "steps"), null)))
				.executes(ctx -> handleMove(ctx, movementFlag, 1L, null));
	}

	// Executes the move command by replaying a synthetic movement recording.
	private static int handleMove(CommandContext<Object> ctx, MovementFlag flag, long steps, Double speed)
		throws CommandSyntaxException
	{
		CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
		double actualSpeed = speed != null ? speed : DEFAULT_SPEED;

		Collection<NPC> npcs = NpcArgument.getNpcs(ctx, "npc");
		npcs.forEach(npc ->
		{
			// A clone is needed because loc.add below mutates loc, which becomes the target.
			Location loc = npc.getLocation().clone();

			// The direction is flattened to the horizontal plane; when the NPC looks straight up
			// or down it has zero length, so the code falls back to +Z.
			Vector forwardDir = loc.getDirection().setY(0);
			if (forwardDir.lengthSquared() > 0)
				forwardDir.normalize();
			else
				forwardDir = new Vector(0, 0, 1);

			// The left vector is forward rotated a quarter turn about Y, e.g. forward (0,0,1)
			// gives left (1,0,0).
			Vector leftDir = new Vector(forwardDir.getZ(), 0, -forwardDir.getX());

			Vector horizontal = new Vector(0, 0, 0);
			// xModifier scales the facing direction and zModifier the left direction, so these are
			// relative to the NPC, not world X/Z.
			horizontal.add(forwardDir.clone().multiply(flag.xModifier));
			horizontal.add(leftDir.clone().multiply(flag.zModifier));

			// Normalizing keeps diagonals at the requested distance: forward-left with 3 steps
			// becomes about 2.12 along each direction instead of 3. Up, down and jump leave this
			// vector at zero.
			if (horizontal.lengthSquared() > 0)
				horizontal.normalize().multiply(steps);

			// A jump's target stays at the start height, because the arc comes from the jump
			// recording; "up" with 4 steps rises 4 blocks.
			double yDisplacement = flag.isJump ? 0.0 : flag.yModifier * steps;
			Vector finalMovement = horizontal.setY(yDisplacement);

			Location start = npc.getLocation();
			Location target = loc.add(finalMovement);

			MovementRecording syntheticRecording;
			if (flag.isJump)
				syntheticRecording = createSyntheticJumpRecording(start, target, steps, npc);
			else
				syntheticRecording = MovementRecording.createSyntheticRecording(start, target, steps, 1, npc);

			// Jumps are replayed 1.35 times faster than the requested speed.
			double speedMult = flag.isJump ? 1.35 : 1.0;
			MovementReplayer.startReplay(npc, syntheticRecording, actualSpeed * speedMult, true, null);
		});

		// The message reports the requested steps and speed, whatever the number of NPCs matched.
		if (!NpcExecuteCommand.isSilent(ctx))
			LocalizedMessage.sendMessage(sender, "command.move.success", true, steps, actualSpeed);

		return 1;
	}

	// Generates a synthetic jump recording based on physics for vertical deltas and smooth horizontal interpolation.
	private static MovementRecording createSyntheticJumpRecording(Location start, Location target, long steps, NPC npc)
	{
		List<MovementData> movements = new ArrayList<>();
		long startTime = System.currentTimeMillis();

		// jumpTicks comes from simulating the arc from height 0 until it drops below 0. Tick 1
		// gives y 0.42 and a new velocity of (0.42-0.08)*0.98 = 0.3332; the arc peaks near 1.25
		// and falls below 0 on tick 12.
		double yVel = 0.42;
		double gravity = 0.08;
		double drag = 0.98;

		double simY = 0;
		double simYVel = yVel;
		int jumpTicks = 0;
		while (simY >= 0)
		{
			simY += simYVel;
			simYVel = (simYVel - gravity) * drag;
			jumpTicks++;
		}

		// Frames = max(12, steps*4): 1 step gives 12 frames and 5 steps give 20.
		long totalFrames = Math.max(jumpTicks, steps * 4);
		long stepDurationMs = 50;

		// This mutates the caller's target so that the horizontal direction and end point share
		// the start height.
		target.setY(start.getY());
		Vector dir = target.toVector().subtract(start.toVector());
		float yaw = start.getYaw();
		float pitch = start.getPitch();

		// Because dir has no Y, the resulting pitch is level; a jump in place keeps the start
		// rotation.
		if (dir.lengthSquared() > 0)
		{
			Location lookLocation = start.clone().setDirection(dir);
			yaw = lookLocation.getYaw();
			pitch = lookLocation.getPitch();
		}

		double currentY = start.getY();
		double currentYVel = yVel;

		// The loop is inclusive, producing totalFrames+1 frames spaced 50 ms apart.
		for (long i = 0; i <= totalFrames; i++)
		{
			double t = (double) i / totalFrames;

			// Smooth interpolation curve
			double horizontalProgress = t * t * (3 - 2 * t);

			// Smoothstep 3t²-2t³ eases the start and end: t=0.25 gives 0.15625 of the distance and
			// t=0.5 gives 0.5.
			double x = start.getX() + (target.getX() - start.getX()) * horizontalProgress;
			double z = start.getZ() + (target.getZ() - start.getZ()) * horizontalProgress;

			double y;
			// The first and last frames are pinned to the start height so the jump takes off and
			// lands there. Inner frames repeat the physics step, clamped so that when there are
			// more frames than airborne ticks (e.g. 20), the NPC stays on the ground for the rest.
			if (i == 0)
			{
				y = start.getY();
			} else if (i == totalFrames)
			{
				y = start.getY();
			} else
			{
				currentY += currentYVel;
				currentYVel = (currentYVel - gravity) * drag;
				y = Math.max(start.getY(), currentY);
			}

			// Frame timestamps are relative to the first frame, while startTime is wall-clock
			// time.
			long timestamp = i * stepDurationMs;
			Location frameLoc = new Location(start.getWorld(), x, y, z, yaw, pitch);
			movements.add(new MovementData(frameLoc, timestamp));
		}

		long endTime = totalFrames * stepDurationMs;
		// The session id is random in [100000, 999999).
		long sessionId = ThreadLocalRandom.current().nextLong(100000, 999999);

		return new MovementRecording(movements, sessionId, startTime, endTime, npc.getUUID(), 1);
	}

	// Updates the NPC's yaw rotation by the specified number of degrees.
	private static int handleTurn(CommandContext<Object> ctx, double degree) throws CommandSyntaxException
	{
		Collection<NPC> npcs = NpcArgument.getNpcs(ctx, "npc");
		CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

		npcs.forEach(npc ->
		{
			Location loc = npc.getLocation().clone();
			// Java's % keeps the sign: a yaw of 350 turned by 20 gives 10, and -10 turned by -400
			// gives -50.
			loc.setYaw((loc.getYaw() + (float) degree) % 360f);
			// The location is applied at once, with no replay.
			npc.changeRealLocation(loc);
		});

		if (!NpcExecuteCommand.isSilent(ctx))
			LocalizedMessage.sendMessage(sender, "command.move.turn.success", true, degree);

		return 1;
	}

	// Definition of possible movement flags and their respective coordinate modifiers.
	private enum MovementFlag
	{
		/**
		 * Base flags: x is forward, y is up and z is left, each ±1 or 0; JUMP contributes no
		 * displacement and sets isJump.
		 */
		FORWARD("forward", 1, 0, 0), BACKWARD("backward", -1, 0, 0), LEFT("left", 0, 0, 1), RIGHT("right", 0, 0, -1), UP("up", 0, 1,
				0), DOWN("down", 0, -1, 0), JUMP("jump", 0, 0, 0, true),

		/**
		 * Combined flags sum their components, e.g. FORWARD_RIGHT is (1,0,-1) before normalization
		 * in handleMove.
		 */
		FORWARD_UP("forward-up", FORWARD, UP), BACKWARD_UP("backward-up", BACKWARD, UP), FORWARD_DOWN("forward-down", FORWARD,
				DOWN), BACKWARD_DOWN("backward-down", BACKWARD, DOWN), FORWARD_LEFT("forward-left", FORWARD,
				LEFT), FORWARD_RIGHT("forward-right", FORWARD, RIGHT), BACKWARD_LEFT("backward-left", BACKWARD,
				LEFT), BACKWARD_RIGHT("backward-right", BACKWARD, RIGHT),

		FORWARD_LEFT_UP("forward-left-up", FORWARD, LEFT, UP), FORWARD_RIGHT_UP("forward-right-up", FORWARD, RIGHT,
				UP), BACKWARD_LEFT_UP("backward-left-up", BACKWARD, LEFT,
				UP), BACKWARD_RIGHT_UP("backward-right-up", BACKWARD, RIGHT, UP), FORWARD_LEFT_DOWN("forward-left-down", FORWARD, LEFT,
				DOWN), FORWARD_RIGHT_DOWN("forward-right-down", FORWARD, RIGHT, DOWN), BACKWARD_LEFT_DOWN("backward-left-down", BACKWARD,
				LEFT, DOWN), BACKWARD_RIGHT_DOWN("backward-right-down", BACKWARD, RIGHT, DOWN),

		/**
		 * Any JUMP component makes the combined flag a jump, with y 0, so the arc comes from the
		 * jump recording.
		 */
		FORWARD_JUMP("forward-jump", FORWARD, JUMP), BACKWARD_JUMP("backward-jump", BACKWARD,
				JUMP), FORWARD_LEFT_JUMP("forward-left-jump", FORWARD, LEFT, JUMP), FORWARD_RIGHT_JUMP("forward-right-jump", FORWARD, RIGHT,
				JUMP), BACKWARD_LEFT_JUMP("backward-left-jump", BACKWARD, LEFT, JUMP), BACKWARD_RIGHT_JUMP("backward-right-jump", BACKWARD,
				RIGHT, JUMP);

		private final String literal;
		private final int xModifier;
		private final int yModifier;
		private final int zModifier;
		private final boolean isJump;

		MovementFlag(String literal, int xModifier, int yModifier, int zModifier)
		{
			this(literal, xModifier, yModifier, zModifier, false);
		}

		MovementFlag(String literal, int xModifier, int yModifier, int zModifier, boolean isJump)
		{
			this.literal = literal;
			this.xModifier = xModifier;
			this.yModifier = yModifier;
			this.zModifier = zModifier;
			this.isJump = isJump;
		}

		/**
		 * The component flags must be declared above the combined flag, because their fields are
		 * read during enum initialization.
		 */
		MovementFlag(String literal, MovementFlag... flags)
		{
			this.literal = literal;
			this.xModifier = Arrays.stream(flags).mapToInt(value -> value.xModifier).sum();
			this.yModifier = Arrays.stream(flags).mapToInt(value -> value.yModifier).sum();
			this.zModifier = Arrays.stream(flags).mapToInt(value -> value.zModifier).sum();
			this.isJump = Arrays.stream(flags).anyMatch(flag -> flag.isJump);
		}
	}
}
