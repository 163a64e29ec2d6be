package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.commands.selector.NpcArgument;
import de.prinevex.npc.plugin.commands.selector.NpcContextRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;

/**
 * Implements the custom execute command structure used by this system.
 *
 * <p>This class builds a custom "execute" command which supports context
 * modifiers like 'as' and 'at' that forks the command source to target multiple
 * entities or change the command's execution position. Since sources are raw objects,
 * they are required to be wrapped and unwrapped respectively.</p>
 *
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Supports 'execute as' to target multiple NPCs and add to the command source but also updates the {@link NpcContextRegistry} to work with other modifiers.</li>
 *   <li>Supports 'execute at' and 'execute positioned as' to shift the command's location to the NPC's position.</li>
 *   <li>Supports 'execute rotated as' to shift the command's rotation to the NPC's rotation.</li>
 * </ul>
 */
public class NpcExecuteCommand
{
	/**
	 * Builds a custom execute required and literal argument builders.
	 * <p>
	 * Uses {@code fork} to apply modifications.
	 * </p>
	 *
	 * @param npcRootNode The root node of the npc command that is appended to the "do" modifier.
	 * @return The built literal command node for the 'execute' command.
	 */
	public static LiteralCommandNode<Object> executeCommand(CommandNode<Object> npcRootNode)
	{
		LiteralArgumentBuilder<Object> executeBuilder = LiteralArgumentBuilder.literal("execute");
		LiteralCommandNode<Object> executeNode = executeBuilder.build();

		// "do" leaves the execute chain and runs the npc command tree with the source as it stands
		// after all modifiers.
		ArgumentBuilder<Object, ?> doNode =
				LiteralArgumentBuilder.<Object>literal("do").fork(npcRootNode, (CommandContext<Object> ctx) -> List.of(ctx.getSource()));

		// Every modifier forks back to executeNode, so modifiers chain before "do". "as" also sets
		// the NPC context, while "at" changes position and rotation only.
		executeNode.addChild(createModifier("as", executeNode, true, true, true));
		executeNode.addChild(createModifier("at", executeNode, true, true, false));
		executeNode.addChild(createPositionedModifier(executeNode));
		executeNode.addChild(createRotatedModifier(executeNode));
		executeNode.addChild(doNode.build());

		return executeNode;
	}

	private static CommandNode<Object> createModifier(String literal, CommandNode<Object> target, boolean updatePosition,
			boolean updateRotation, boolean updateContext)
	{
		return LiteralArgumentBuilder.<Object>literal(literal)
				.then(RequiredArgumentBuilder.<Object, List<String>>argument("npc", NpcArgument.npcs())
						.suggests(NpcArgument.SUGGESTION_INSTANCE)
						.fork(target, (ctx) -> applyNpcModifier(ctx, updatePosition, updateRotation, updateContext)))
				.build();
	}

	private static CommandNode<Object> createPositionedModifier(CommandNode<Object> target)
	{
		return LiteralArgumentBuilder.<Object>literal("positioned")
				.then(LiteralArgumentBuilder.<Object>literal("as")
						.then(RequiredArgumentBuilder.<Object, List<String>>argument("npc", NpcArgument.npcs())
								.suggests(NpcArgument.SUGGESTION_INSTANCE)
								.fork(target, (ctx) -> applyNpcModifier(ctx, true, false, false))))
				.build();
	}

	private static CommandNode<Object> createRotatedModifier(CommandNode<Object> target)
	{
		return LiteralArgumentBuilder.<Object>literal("rotated")
				.then(LiteralArgumentBuilder.<Object>literal("as")
						.then(RequiredArgumentBuilder.<Object, List<String>>argument("npc", NpcArgument.npcs())
								.suggests(NpcArgument.SUGGESTION_INSTANCE)
								.fork(target, (ctx) -> applyNpcModifier(ctx, false, true, false))))
				.build();
	}

	/**
	 * Returns one forked source per selected NPC; an empty selection forwards no source.
	 */
	private static List<Object> applyNpcModifier(CommandContext<Object> ctx, boolean updatePosition, boolean updateRotation,
			boolean updateContext) throws CommandSyntaxException
	{
		var source = new WrappedCommandSourceStack(ctx.getSource());
		Collection<NPC> npcs = NpcArgument.getNpcs(ctx, "npc");
		List<Object> modifiedSources = new ArrayList<>(npcs.size());
		boolean forkedBefore = false;

		for (NPC npc : npcs)
		{
			// The location is read from the incoming source on each pass, so every fork derives
			// from it, not from the previous NPC.
			Location currentLoc = source.getLocation();
			Location npcLoc = npc.getLocation();

			// The world follows the position, so rotation-only forks stay in the source's world.
			Location newLoc = new Location(updatePosition ? npcLoc.getWorld() : currentLoc.getWorld(),
					updatePosition ? npcLoc.getX() : currentLoc.getX(), updatePosition ? npcLoc.getY() : currentLoc.getY(),
					updatePosition ? npcLoc.getZ() : currentLoc.getZ(), updateRotation ? npcLoc.getYaw() : currentLoc.getYaw(),
					updateRotation ? npcLoc.getPitch() : currentLoc.getPitch());

			var modifiedSource = source.withLocation(newLoc);

			// Only the first forked source keeps its output
			if (forkedBefore)
				modifiedSource = modifiedSource.withSuppressedOutput();

			forkedBefore = true;

			// Registering the NPC under the forked handle lets commands after "do" look it up by
			// that source through NpcContextRegistry. The other modifiers hand on the NPC that an
			// earlier "as" selected.
			NPC contextNpc = updateContext ? npc : NpcContextRegistry.getSelectedNpc(ctx.getSource()).orElse(null);
			if (contextNpc != null)
				NpcContextRegistry.setContext(modifiedSource.getHandle(), contextNpc);

			modifiedSources.add(modifiedSource.getHandle());
		}

		return modifiedSources;
	}

	/**
	 * Reads the silent flag of the command source; move and create check it before sending
	 * feedback.
	 */
	public static boolean isSilent(CommandContext<Object> ctx)
	{
		return new WrappedCommandSourceStack(ctx.getSource()).isSilent();
	}
}
