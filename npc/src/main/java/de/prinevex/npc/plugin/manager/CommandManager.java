/*
 * Registers commands directly on the server's command dispatcher and remembers each root literal,
 * so unregister can later remove them from the dispatcher's root node.
 */
package de.prinevex.npc.plugin.manager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.prinevex.npc.api.wrapper.objects.WrappedMinecraftServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandManager
{
	public static final CommandDispatcher<Object> DISPATCHER = WrappedMinecraftServer.INSTANCE.getCommandDispatcher();
	/**
	 * Holds root literal names in registration order. Duplicates are possible, and removing a name
	 * twice does no harm.
	 */
	private static final List<String> registered = new ArrayList<>();

	public static void register(LiteralArgumentBuilder<Object> command)
	{
		DISPATCHER.register(command);
		registered.add(command.getLiteral());
	}

	public static void register(LiteralCommandNode<Object> command)
	{
		DISPATCHER.getRoot().addChild(command);
		registered.add(command.getLiteral());
	}

	public static void unregister() throws NoSuchFieldException, IllegalAccessException
	{
		for(String s : registered)
		{
			// A root child is indexed in three internal maps of the node, so each name is removed
			// from all three.
			clearMap("children", s);
			clearMap("literals", s);
			clearMap("arguments", s);
		}

		registered.clear();
	}

	// Removes the key from one of the root node's internal maps via reflection
	private static void clearMap(String fieldName, String key)
	{
		try
		{
			Field field = CommandNode.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			// The map is read from the root node on every call. If the field does not exist or
			// cannot be read, the removal is silently skipped.
			Map<String, CommandNode<?>> children = (Map<String, CommandNode<?>>) field.get(DISPATCHER.getRoot());
			children.remove(key);
		}
		catch (NoSuchFieldException | IllegalAccessException ignored){}
	}
}
