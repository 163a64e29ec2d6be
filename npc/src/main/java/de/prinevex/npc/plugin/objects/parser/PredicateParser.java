/*
 * Turns a text condition into predicates over an NPC and an optional target object. During
 * evaluation, `$` placeholders are replaced by values read from the target and the NPC. Each `[if
 * ...]` segment is then run as a server command check and replaced by its numeric result, and
 * `Value` reads the final string as a boolean. Validation follows the same path, but variables get
 * their fixed validation values and command checks become "1", so no command runs.
 */
package de.prinevex.npc.plugin.objects.parser;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.RegistryPredicate;
import de.prinevex.npc.api.utils.SerializableBiPredicate;
import de.prinevex.npc.api.utils.SerializablePredicate;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.wrapper.objects.WrappedMinecraftServer;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PredicateParser<T> extends RegistryPredicate<T> implements Serializable
{
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Entries are applied in list order by plain string replacement. "$distance" appears twice:
	 * for a Location target the LivingEntity lambda throws ClassCastException, which
	 * `replaceVariables` swallows, so the Location entry then fills it in. For a LivingEntity
	 * target the first entry already replaced every occurrence.
	 */
	private final static List<Variable> VARIABLES = List.of(
			new Variable<LivingEntity>("$distance", "0", (entity, npc) -> String.valueOf(entity.getLocation().distance(npc.getLocation()))),

			new Variable<LivingEntity>("$entity.x", "0", (entity, npc) -> String.valueOf(entity.getLocation().getX())),
			new Variable<LivingEntity>("$entity.y", "0", (entity, npc) -> String.valueOf(entity.getLocation().getY())),
			new Variable<LivingEntity>("$entity.z", "0", (entity, npc) -> String.valueOf(entity.getLocation().getZ())),

			new Variable<>("$npc.x", "0", npc -> String.valueOf(npc.getLocation().getX())),
			new Variable<>("$npc.y", "0", npc -> String.valueOf(npc.getLocation().getY())),
			new Variable<>("$npc.z", "0", npc -> String.valueOf(npc.getLocation().getZ())),

			new Variable<LivingEntity>("$entity.health", "0", (entity, npc) -> String.valueOf(entity.getHealth())),
			new Variable<LivingEntity>("$entity.max_health", "0", (entity, npc) -> String.valueOf(entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue())),

			new Variable<Location>("$distance", "0", (location, npc) -> String.valueOf(location.distance(npc.getLocation()))),

			new Variable<Location>("$target.x", "0", (location, npc) -> String.valueOf(location.getX())),
			new Variable<Location>("$target.y", "0", (location, npc) -> String.valueOf(location.getY())),
			new Variable<Location>("$target.z", "0", (location, npc) -> String.valueOf(location.getZ()))
	);

	/**
	 * Constructs a PredicateParser with the given expression.
	 *
	 * @param expression The parsable expression.
	 */
	public PredicateParser(@NotNull String expression)
	{
		// Surrounding whitespace is dropped, so what is stored and printed by toString is the
		// trimmed text.
		super("expression", expression.trim());
	}

	@NotNull
	public static String validateExpression(@NotNull String expression, boolean isCentered, @NotNull Player player)
	{
		// Blank input is rejected before any parsing, returning a readable message instead of
		// delegating to Value.
		if(expression.trim().isEmpty())
			return "Expression cannot be empty";

		try
		{
			// Command checks become the literal "1" so that only the arithmetic/boolean structure
			// is checked.
			String temp = replaceCommandChecks(expression);

			for(Variable variable : VARIABLES)
				temp = temp.replace(variable.name, variable.validationValue);

			// Yields the message from Value.isExpressionValid when it reports a problem.
			return Value.isExpressionValid(temp, isCentered, player).orElse(null);
		}
		catch(MalformedCommandCheckException e)
		{
			// Unbalanced `[if` brackets are reported through the exception's message.
			return e.getMessage();
		}
	}

	@NotNull
	private static String replaceCommandChecks(@NotNull String expression) throws MalformedCommandCheckException
	{
		return processCommandChecks(expression, (start, end, condition) -> "1");
	}

	@NotNull
	private static String processCommandChecks(@NotNull String expression, @NotNull CommandCheckProcessor processor) throws MalformedCommandCheckException
	{
		// Scans left to right, copying plain characters and replacing each `[if ...]` block with
		// the processor's output.
		StringBuilder result = new StringBuilder();
		int i = 0;

		while(i < expression.length())
		{
			if(expression.startsWith("[if", i))
			{
				// Counts nested brackets so inner `[...]` stay in the condition; for "[if x[y]]"
				// the count goes 1→2→1→0, j ends at 9, and the condition is "x[y]".
				int bracketCount = 1;
				int j = i + 3;
				while(j < expression.length() && bracketCount > 0)
				{
					if(expression.charAt(j) == '[')
						bracketCount++;
					else if(expression.charAt(j) == ']')
						bracketCount--;
					j++;
				}

				// Reaching the end with open brackets means the block never closed.
				if(bracketCount > 0)
					throw new MalformedCommandCheckException("Missing closing bracket ']' for command check starting at position " + i);

				// Extract the condition between "[if" and "]"
				String condition = expression.substring(i + 3, j - 1).trim();

				// Process this command check
				result.append(processor.process(i, j, condition));

				// Resume just past the matching ']' so the block's text is not copied.
				i = j;
			}
			else
				result.append(expression.charAt(i++));
		}
		return result.toString();
	}

	/**
	 * start is the index of '[' and end is one past the matching ']'.
	 */
	@FunctionalInterface
	private interface CommandCheckProcessor
	{
		@NotNull
		String process(int start, int end, @NotNull String condition);
	}

	/**
	 * Checked so each caller must choose how to handle an unclosed block.
	 */
	private static class MalformedCommandCheckException extends Exception
	{
		public MalformedCommandCheckException(@NotNull String message)
		{
			super(message);
		}
	}

	/**
	 * Compiles the expression into a `SerializableBiPredicate`.
	 *
	 * @return A `SerializableBiPredicate` that evaluates the expression.
	 */
	@NotNull
	public SerializableBiPredicate<T, NPC> compileBiPredicate()
	{
		// Both compiled forms delegate to this parser, and their toString shows the expression
		// text.
		return new SerializableBiPredicate<>()
		{
			@Override
			public boolean test(T object, NPC npc)
			{
				return PredicateParser.this.evaluate(object, npc);
			}

			@Override
			public String toString()
			{
				return PredicateParser.this.expression;
			}
		};
	}

	/**
	 * Compiles the expression into a `SerializablePredicate`.
	 *
	 * @return A `SerializablePredicate` that evaluates the expression.
	 */
	@NotNull
	public SerializablePredicate<NPC> compilePredicate()
	{
		return new SerializablePredicate<>()
		{
			@Override
			public boolean test(NPC npc)
			{
				// With no target object only NPC-only variables are replaced and command checks
				// run without an entity.
				return PredicateParser.this.evaluate(null, npc);
			}

			@Override
			public String toString()
			{
				return PredicateParser.this.expression;
			}
		};
	}

	private boolean evaluate(@Nullable T object, @NotNull NPC npc)
	{
		String processedExpression = replaceVariables(object, npc);
		// Command checks only get an entity when the target is a LivingEntity; a Location target
		// runs them without one.
		processedExpression = executeCommandChecks(object instanceof LivingEntity entity ? entity : null, processedExpression, npc);

		try
		{
			// The event carries the target only if it is a Player; any parse or evaluation error
			// makes the predicate false.
			return Value.of(processedExpression).getValueAsBoolean(new NpcInteractEvent(object instanceof Player player ? player : null, npc, ClickActionType.BOTH));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@NotNull
	private String replaceVariables(@Nullable T object, @NotNull NPC npc)
	{
		String result = expression;

		for(Variable<?> variable : VARIABLES)
		{
			// Variables with a one-argument function depend only on the NPC and are always
			// substituted. Two-argument ones need a target, and if they fail the placeholder stays
			// in the text.
			if(variable.function != null)
				result = result.replace(variable.name, variable.function.apply(npc));
			else if(object != null && variable.biFunction != null)
			{
				try
				{
					result = result.replace(variable.name, variable.biFunction.apply(Var.unsafeCast(object), npc));
				}
				catch(Exception ignored)
				{
				}
			}
		}

		return result;
	}

	@NotNull
	private String executeCommandChecks(@Nullable LivingEntity entity, @NotNull String expr, @NotNull NPC npc)
	{
		try
		{
			// The double result is written into the expression, so a successful check becomes text
			// such as "1.0".
			return processCommandChecks(expr, (start, end, condition) -> String.valueOf(executeCommandCheck(entity, condition, npc)));

		}
		catch(MalformedCommandCheckException e)
		{
			// Unbalanced brackets leave every check unexecuted, and the raw text then usually
			// makes evaluation fail.
			return expr; // Return original expression if there's a malformed check
		}
	}

	private double executeCommandCheck(@Nullable LivingEntity entity, @NotNull String condition, @NotNull NPC npc)
	{
		try
		{
			String command = condition;
			if(command.startsWith("/"))
				command = command.substring(1);

			// Normalizes to an execute command. "score @s a matches 1" becomes "execute if score
			// @s a matches 1", or "execute as <uuid> if score @s a matches 1" when an entity is
			// given, so that "@s" refers to it.
			if(!command.toLowerCase().startsWith("execute"))
			{
				if(entity == null)
					command = "execute " + (command.toLowerCase().startsWith("if ") ? command : "if " + command);
				else
				{
					if(command.toLowerCase().startsWith("if "))
						command = "execute as " + entity.getUniqueId() + " " + command;
					else
						command = "execute as " + entity.getUniqueId() + " if " + command;
				}
			}

			CommandDispatcher dispatcher = (CommandDispatcher) WrappedMinecraftServer.INSTANCE.getCommandDispatcher();
			// Parsed as the NPC's server player, with its output suppressed and maximum
			// permission.
			ParseResults parseResults = dispatcher.parse(command, npc.getServerPlayer().createCommandStack()
					.withSuppressedOutput()
					.withMaximumPermission()
					.getHandle());

			// Any "run" literal would chain a further command, so such checks are never executed
			// and count as 0.
			if(containsRunNode(parseResults.getContext()))
				return 0;

			// The dispatcher's integer result becomes the check's value.
			return (double) dispatcher.execute(parseResults);
		}
		catch(Exception e)
		{
			// Unknown commands, parse errors and execution errors all yield 0.
			return 0;
		}
	}

	private static boolean containsRunNode(@Nullable CommandContextBuilder<?> context)
	{
		// Follows the chain of child contexts, which covers the parts of the command past
		// redirects, and inspects every parsed node.
		for(CommandContextBuilder<?> current = context; current != null; current = current.getChild())
			for(ParsedCommandNode<?> node : current.getNodes())
				if(node.getNode() instanceof LiteralCommandNode<?> literal && literal.getLiteral().equals("run"))
					return true;
		return false;
	}

	@Override
	public String toString()
	{
		return "PredicateParser{" + expression + "}";
	}

	/**
	 * Exactly one of function and biFunction is set, depending on the constructor used.
	 */
	private static class Variable<T>
	{
		private final String name; // The name of the variable
		/**
		 * Used only by validateExpression to keep the expression syntactically checkable without a
		 * real target.
		 */
		private final String validationValue;
		private Function<NPC, String> function;
		private BiFunction<T, NPC, String> biFunction; // The function to get the variable's value

		private Variable(@NotNull String name, @NotNull String validationValue, @NotNull BiFunction<T, NPC, String> valueProvider)
		{
			this.name = name;
			this.validationValue = validationValue;
			this.biFunction = valueProvider;
		}

		private Variable(@NotNull String name, @NotNull String validationValue, @NotNull Function<NPC, String> valueProvider)
		{
			this.name = name;
			this.validationValue = validationValue;
			this.function = valueProvider;
		}
	}
}
