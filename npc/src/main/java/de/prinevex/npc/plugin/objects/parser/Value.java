package de.prinevex.npc.plugin.objects.parser;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.wrapper.objects.WrappedMinecraftServer;
import de.prinevex.npc.plugin.commands.NpcCommand;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.objects.SetVariableActionOption;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.map.MinecraftFont;
import org.jetbrains.annotations.NotNull;

/**
 * Represents a numerical value that can be a constant or a dynamic expression.
 * <p>
 * This class can parse, validate, and evaluate mathematical expressions. It also uses a custom Gson adapter to ensure
 * that values are correctly serialized and deserialized. It supports variables, constants, and a library of mathematical functions.
 */
// The JsonAdapter annotation tells Gson to use our custom GsonAdapter static class for handling this object.
@JsonAdapter(Value.GsonAdapter.class)
public class Value implements Serializable
{

	@Serial
	private static final long serialVersionUID = 1L;

	// A shared MathContext for all BigDecimal operations to ensure consistent precision and rounding.
	private static final MathContext MATH_CONTEXT = new MathContext(34, RoundingMode.HALF_UP);
	// Holds the currently active mathematical constants (e.g., PI, E). Package-private for the parser.
	static final Map<String, BigDecimal> MATH_CONSTANTS = new HashMap<>();
	// Holds the currently active mathematical functions (e.g., sin, cos). Package-private for the parser.
	static final Map<String, Function<BigDecimal, BigDecimal>> MATH_FUNCTIONS = new HashMap<>();

	// Static initializer block to populate the maps with default constants and functions.
	static
	{
		// Constants
		MATH_CONSTANTS.put("PI", BigDecimal.valueOf(Math.PI));
		MATH_CONSTANTS.put("E", BigDecimal.valueOf(Math.E));

		// Functions
		MATH_FUNCTIONS.put("sin", (x) -> new BigDecimal(Math.sin(x.doubleValue()), MATH_CONTEXT));
		MATH_FUNCTIONS.put("cos", (x) -> new BigDecimal(Math.cos(x.doubleValue()), MATH_CONTEXT));
		MATH_FUNCTIONS.put("tan", (x) -> new BigDecimal(Math.tan(x.doubleValue()), MATH_CONTEXT));
		MATH_FUNCTIONS.put("sqrt", (x) -> x.sqrt(MATH_CONTEXT));
		MATH_FUNCTIONS.put("log", (x) -> new BigDecimal(Math.log(x.doubleValue()), MATH_CONTEXT));
		MATH_FUNCTIONS.put("exp", (x) -> new BigDecimal(Math.exp(x.doubleValue()), MATH_CONTEXT));
		MATH_FUNCTIONS.put("ceil", (x) -> x.setScale(0, RoundingMode.CEILING));
		MATH_FUNCTIONS.put("floor", (x) -> x.setScale(0, RoundingMode.FLOOR));
		MATH_FUNCTIONS.put("round", (x) -> x.setScale(0, RoundingMode.HALF_UP));
		MATH_FUNCTIONS.put("trunc", (x) -> x.signum() == -1 ? x.setScale(0, RoundingMode.CEILING) : x.setScale(0, RoundingMode.FLOOR));
		MATH_FUNCTIONS.put("abs", (x) -> x.abs());
	}

	private static final Pattern NUMERIC_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?$");

	private String input; // The raw string representation of the value or expression.
	private transient BigDecimal cachedValue; // A cached result for simple, non-dynamic values (like "10.5").
	private transient boolean isBooleanExpression; // Flag for expressions that result in a true/false outcome.

	/* ----------------------- Construction & Serialization ----------------------- */

	private Value(String input)
	{
		setValue(input);
	}

	/**
	 * Creates a new {@link Value} from a string. This is the main factory method.
	 *
	 * @param input The string containing the number, constant, or expression.
	 * @return A new {@link Value} instance.
	 */
	@NotNull
	public static Value of(String input)
	{
		return new Value(input);
	}

	/**
	 * Creates a new {@link Value} from a {@link BigDecimal}.
	 *
	 * @param value The BigDecimal to wrap.
	 * @return A new {@link Value} instance.
	 */
	public static Value of(BigDecimal value)
	{
		return new Value(value.toPlainString());
	}

	/**
	 * Creates a new {@link Value} from a {@code double}.
	 *
	 * @param value The double to wrap.
	 * @return A new {@link Value} instance.
	 */
	public static Value of(double value)
	{
		return of(BigDecimal.valueOf(value));
	}

	/**
	 * Creates a new {@link Value} from a boolean.
	 *
	 * @param value The boolean to wrap.
	 * @return A new {@link Value} instance ("1" for true, "0" for false).
	 */
	public static Value of(boolean value)
	{
		return new Value(value ? "1" : "0");
	}

	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		setValue(input);
	}

	/* ----------------------- Expression Validation ----------------------- */

	/**
	 * Validates a mathematical expression. This performs several checks to provide helpful error messages to the user.
	 *
	 * @param expression The expression string to validate.
	 * @param isCentered A flag for message formatting.
	 * @param player     The player for localizing error messages.
	 * @return An {@link Optional} containing an error message if the expression is invalid, or an empty Optional if it's valid.
	 */
	public static Optional<String> isExpressionValid(String expression, boolean isCentered, Player player)
	{
		if(expression == null || expression.trim().isEmpty())
			return Optional.of(LocalizationManager.get(player, "actions.variable.error.empty"));

		// --- Pre-processing for Command Validation ---
		// Commands must be replaced with a placeholder number (like '1') so that the ExpressionParser doesn't choke on them before they are executed.
		Map<Integer, Integer> commandPositions = new HashMap<>();
		String temp = expression.replaceAll("(?<=[a-zA-Z0-9_$-])\\[([^]]+)]", "-$1");
		// Regex to find commands inside parentheses. A slash right after a value is a division.
		Pattern commandInParens = Pattern.compile("(?<![\\w.)\\]'\\s])(\\s*)(/\\s*[^) ]+.*?)(?=\\s*\\))");
		Matcher commandMatcher = commandInParens.matcher(temp);
		while(commandMatcher.find())
		{
			int commandStart = commandMatcher.start(2);
			int commandLength = commandMatcher.end(2) - commandStart;
			commandPositions.put(commandStart, commandLength);
			temp = temp.substring(0, commandStart) + "1" + temp.substring(commandStart + commandLength);
			commandMatcher = commandInParens.matcher(temp); // Re-match after modification.
		}
		// Regex for commands not in parentheses.
		temp = temp.replaceAll("(^|\\s)(/\\S+(?:\\s+[^/]*)?)(?=\\s*[+\\-*/]|$)", "$11");

		// 1. Check the variable types and loop variables.
		Pattern varPattern = Pattern.compile("\\$(?:(?<type>global|instance|local|self|loop)\\.(?<name>[a-zA-Z0-9_.-]+)|(?<simpleVar>[a-zA-Z_][a-zA-Z0-9_-]*))");
		var matcher = varPattern.matcher(temp);
		while (matcher.find())
		{
			var type = matcher.group("type");
			if(type != null && !type.equalsIgnoreCase("global") && !type.equalsIgnoreCase("instance") && !type.equalsIgnoreCase("local") &&
					!type.equalsIgnoreCase("self") && !type.equalsIgnoreCase("loop"))
				return Optional.of(createError(expression, matcher.start(), LocalizationManager.get(player, "actions.variable.error.type", type), isCentered));

			if("loop".equalsIgnoreCase(type))
			{
				if(!"index".equalsIgnoreCase(matcher.group("name")))
					return Optional.of(createError(expression, matcher.start(), LocalizationManager.get(player, "actions.variable.error.invalid.loop"), isCentered));
			}
		}

		// 2. Sanitize the expression by replacing all valid variable formats with '0'.
		String finalSanitized = temp
				.replaceAll("\\$(?:(?:global|instance|local|self)\\.[a-zA-Z0-9_.-]+|loop\\.index|[a-zA-Z_][a-zA-Z0-9_-]*)", "0")
				// Handle any remaining, malformed variables.
				.replaceAll("\\$", "0");

		// 3. Try to parse the sanitized expression. If it fails, the syntax is invalid.
		try
		{
			new ExpressionParser(finalSanitized, MATH_CONSTANTS, MATH_FUNCTIONS).parse();
			return Optional.empty();
		}
		catch (ExpressionParser.ExpressionException e)
		{
			// Adjust the error position to account for the replaced commands.
			int adjustedPos = e.pos;
			for(var entry : commandPositions.entrySet())
			{
				if(entry.getKey() < e.pos)
				{
					adjustedPos += entry.getValue() - 1;
				}
			}
			e.pos = adjustedPos;

			String message = e.getMessage();
			return Optional.of(createError(expression, e.pos,
					message != null ? message : LocalizationManager.get(player, "actions.variable.error.invalid"), isCentered));
		}
	}

	/**
	 * Creates a user-friendly error message that points to the exact location of a syntax error.
	 *
	 * @param expression The full expression string.
	 * @param pos        The character index where the error was detected.
	 * @param message    The specific error message.
	 * @param isCentered A flag for message formatting.
	 * @return A formatted, multi-line error string.
	 */
	private static String createError(String expression, int pos, String message, boolean isCentered)
	{
		int start = Math.max(0, pos - 10); // Start of the error snippet.
		if(expression.length() <= pos)
			expression = expression + " ".repeat((pos - expression.length()) + 1);
		int end = Math.min(expression.length(), pos + 10);   // End of the snippet.
		var context = expression.substring(start, end);

		String fontContext1 = expression.substring(start, pos);
		String fontContext2 = expression.substring(pos, end);
		int width1 = MinecraftFont.Font.getWidth(fontContext1);

		String pointer;
		if(isCentered)
		{
			int width2 = MinecraftFont.Font.getWidth(fontContext2);
			// Create a pointer line that aligns with the error in the context string.
			if(width2 == width1)
				pointer = "^";
			else if(width2 < width1)
				pointer = " ".repeat((width1 - width2) / (MinecraftFont.Font.getWidth(" ") + 1)) + "^";
			else
				pointer = "^" + " ".repeat((width2 - width1) / (MinecraftFont.Font.getWidth(" ") + 1));
		}
		else
		{
			// Create a pointer line that aligns with the error in the context string.
			pointer = " ".repeat(width1 / (MinecraftFont.Font.getWidth(" ") + 1)) + "^";
		}

		return String.format("%s%n%s%n%s", message, context, pointer).replace("\r", "").replace('\0', ' ');
	}

	/* ----------------------- Evaluation Logic ----------------------- */

	/**
	 * Replaces all variables and player placeholders in an expression with their values based on the context of the given NpcInteractEvent.
	 *
	 * @param expression The expression string to process.
	 * @param event      The event providing the context (player, NPC, variables).
	 * @return The expression string with all dynamic parts replaced.
	 */
	public static String replaceVariables(String expression, @NotNull NpcInteractEvent event)
	{
		// Convert bracket suffixes to dashes, e.g., $foo[bar] -> $foo-bar
		expression = expression.replaceAll("(?<=[a-zA-Z0-9_$-])\\[([^]]+)]", "-$1");

		if(event.getPlayer() != null)
		{
			expression = expression
					.replace("$self.rightClick", event.getAction() == ClickActionType.RIGHT ? "1" : "0")
					.replace("$self.right_click", event.getAction() == ClickActionType.RIGHT ? "1" : "0")
					.replace("$self.leftClick", event.getAction() == ClickActionType.LEFT ? "1" : "0")
					.replace("$self.left_click", event.getAction() == ClickActionType.LEFT ? "1" : "0")
					.replace("$self.sneaking", event.getPlayer().isSneaking() ? "1" : "0")
					.replace("$self.flying", event.getPlayer().isFlying() ? "1" : "0")
					.replace("$self.op", event.getPlayer().isOp() ? "1" : "0")
					.replace("$loop.index", event.getNpc().getClickEvent() instanceof NpcClickActionImpl impl ? String.valueOf(impl.getRunningPlayers(event).getOrDefault(event.getPlayer().getUniqueId(), 0L)) : "0");

			// Replace $self.permission.*.* placeholders
			Pattern permissionPattern = Pattern.compile("\\$self\\.permission\\.([\\w.]+)");
			var matcher = permissionPattern.matcher(expression);
			expression = matcher.replaceAll(match -> NpcCommand.checkPermission(event.getPlayer(), match.group(1)) ? "1" : "0");
		}

		// Replace PlaceholderAPI placeholders if the plugin is present.
		if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.containsPlaceholders(expression) && event.getPlayer() != null)
			expression = PlaceholderAPI.setPlaceholders(event.getPlayer(), expression);

		// Replace custom variables like $global.points
		var varPattern = Pattern.compile("\\$((?<type>global|instance|local)\\.)?(?<name>[a-zA-Z0-9_.-]+)");
		var matcher = varPattern.matcher(expression);
		var sb = new StringBuilder();

		while (matcher.find())
		{
			var varName = matcher.group("name");
			var varType = matcher.group("type");
			try
			{
				var clickAction = (NpcClickActionImpl) event.getNpc().getClickEvent();

				Optional<BigDecimal> optionalVariable;
				if(varType != null)
				{
					SetVariableActionOption.Variable variableClass;
					switch (varType.toLowerCase())
					{
						case "global" -> variableClass = SetVariableActionOption.GlobalVariable.global();
						case "instance" -> variableClass = SetVariableActionOption.InstanceVariable.instance();
						case "local" -> variableClass = SetVariableActionOption.LocalVariable.local();
						default -> throw new IllegalStateException(LocalizationManager.get(event.getPlayer(), "actions.variable.error.type", varType));
					}
					optionalVariable = SetVariableActionOption.Variable.findVariable(varName, event, variableClass);
				}
				else
				{
					optionalVariable = SetVariableActionOption.Variable.findVariable(varName, event);
				}

				if(clickAction == null || optionalVariable.isEmpty())
					matcher.appendReplacement(sb, "0");
				else
					matcher.appendReplacement(sb, SetVariableActionOption.Variable.asString(optionalVariable.get()));
			}
			catch (Exception e)
			{
				matcher.appendReplacement(sb, "0"); // If anything goes wrong, replace with 0.
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Tries to parse the input string as a simple constant or number. This is a performance optimization to avoid using the full ExpressionParser for simple
	 * cases.
	 */
	private BigDecimal parseCachedValue()
	{
		if(input.isEmpty())
			return BigDecimal.ZERO;
		try
		{
			if(NUMERIC_PATTERN.matcher(input).matches())
				return new BigDecimal(input, MATH_CONTEXT);
			return MATH_CONSTANTS.get(input);
		}
		catch (NumberFormatException e)
		{
			return null; // Not a simple number.
		}
	}

	/**
	 * Checks if the expression string contains logical operators or comparisons.
	 */
	private boolean determineIfBooleanExpression()
	{
		if(cachedValue != null)
			return false; // If it's a simple number, it's not a boolean expression.
		String expr = input.toUpperCase();
		return expr.contains("||") || expr.contains("&&") || expr.contains("!") || expr.contains("==") || expr.contains("!=") || expr.contains("<") ||
				expr.contains(">") || expr.contains("<=") || expr.contains(">=") || expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false");
	}

	/**
	 * The main evaluation method. It replaces variables, executes commands, and then evaluates the resulting mathematical expression.
	 *
	 * @param event The event providing context.
	 * @return The final result as a BigDecimal.
	 * @throws ArithmeticException If an error occurs during evaluation.
	 */
	public BigDecimal getValue(NpcInteractEvent event) throws ArithmeticException
	{
		// Return cached value if available and no context-dependent placeholders are used.
		if(cachedValue != null && (event == null || !input.contains("$")))
			return cachedValue;

		var expression = this.input;
		try
		{
			if(event != null)
			{
				expression = replaceVariables(expression, event);
				expression = executeCommands(expression, event);
			}

			if(isBooleanExpression)
				return evaluateBooleanExpression(expression) ? BigDecimal.ONE : BigDecimal.ZERO;

			return evaluateExpression(expression);
		}
		catch (Exception e)
		{
			throw new ArithmeticException(LocalizationManager.get(event != null ? event.getPlayer() : null, "actions.variable.error.evaluating", expression, e.getMessage()));
		}
	}

	/**
	 * A convenience method to get the result of the expression as a boolean.
	 *
	 * @param event The event providing context.
	 * @return {@code true} if the result is not zero, {@code false} otherwise.
	 */
	public boolean getValueAsBoolean(NpcInteractEvent event) throws ArithmeticException
	{
		BigDecimal value = getValue(event);
		return value != null && value.compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * Finds and executes any commands within the expression, replacing them with their result.
	 */
	private String executeCommands(String expression, NpcInteractEvent event)
	{
		// Pattern to find commands inside parentheses, e.g., (/test uuid). A slash right after a
		// value (a name, number, bracket or quote) is a division.
		var commandInParens = Pattern.compile("(?<![\\w.)\\]'\\s])\\s*(/\\s*[^) ]+.*?)(?=\\s*\\))");
		var matcher = commandInParens.matcher(expression);
		var result = new StringBuilder();
		int lastEnd = 0;

		while (matcher.find())
		{
			result.append(expression, lastEnd, matcher.start());
			String command = matcher.group(0).trim().substring(1); // Remove leading '/'
			String modified = replaceVariables(command, event);
			if(modified.startsWith("/"))
				modified = modified.substring(1);

			modified = replacePlayer(modified, event);

			try
			{
				// The command is executed with a suppressed output, and its result is appended.
				double cmdResult = ((CommandDispatcher) WrappedMinecraftServer.INSTANCE.getCommandDispatcher())
						.execute(modified, event.getNpc().getServerPlayer().createCommandStack().withSuppressedOutput().withMaximumPermission().getHandle());
				result.append(cmdResult);
			}
			catch (Exception e)
			{
				if(NpcApi.config.debug() && !(e instanceof CommandSyntaxException c && c.getMessage().contains("Test failed")))
					e.printStackTrace();
				result.append("0"); // Append 0 on failure.
			}

			lastEnd = matcher.end();
		}

		result.append(expression.substring(lastEnd));

		// Second pass for standalone commands not in parentheses.
		String temp = result.toString();
		result = new StringBuilder();
		var cmdPattern = Pattern.compile("^\\s*/(\\S+)(?:\\s+(\\S.*))?");
		var parts = temp.split("(?<=\\s|^)(?=/)"); // Split by commands
		for (String part : parts)
		{
			Matcher m = cmdPattern.matcher(part);
			if(m.find())
			{
				try
				{
					double cmdResult = ((CommandDispatcher) WrappedMinecraftServer.INSTANCE.getCommandDispatcher()).execute(replacePlayer(part.trim().substring(1), event),
							event.getNpc().getServerPlayer().createCommandStack().withSuppressedOutput().withMaximumPermission().getHandle());
					result.append(cmdResult);
				}
				catch (Exception e)
				{
					if(NpcApi.config.debug() && !(e instanceof CommandSyntaxException c && c.getMessage().contains("Test failed")))
						e.printStackTrace();
					result.append("0");
				}
			}
			else
			{
				result.append(part);
			}
		}

		return result.toString();
	}

	/**
	 * Puts the clicking player's name in place of the player tokens of a command.
	 */
	private static String replacePlayer(String command, NpcInteractEvent event)
	{
		if(event.getPlayer() == null)
			return command;
		return command
				.replace("{player}", event.getPlayer().getName())
				.replace("%player%", event.getPlayer().getName())
				.replace("<player>", event.getPlayer().getName())
				.replace("{player_name}", event.getPlayer().getName())
				.replace("%player_name%", event.getPlayer().getName())
				.replace("<player_name>", event.getPlayer().getName())
				.replace("@s", event.getPlayer().getName());
	}

	/**
	 * Calls the ExpressionParser to evaluate a mathematical expression.
	 */
	private BigDecimal evaluateExpression(String expression)
	{
		return new ExpressionParser(expression, MATH_CONSTANTS, MATH_FUNCTIONS).parse();
	}

	/**
	 * Calls the ExpressionParser to evaluate a boolean expression.
	 */
	private boolean evaluateBooleanExpression(String expression)
	{
		return new ExpressionParser(expression, MATH_CONSTANTS, MATH_FUNCTIONS).parseBoolean();
	}

	/* ----------------------- Get/Set & Serialization ----------------------- */

	/**
	 * @return The string representation of this value, suitable for display in a GUI or for saving to a file.
	 */
	public String getDisplayString()
	{
		return input;
	}

	/**
	 * Safely sets the internal string value and updates cached properties.
	 *
	 * @param input The new string for this value.
	 */
	public void setValue(String input)
	{
		this.input = input != null ? input.trim() : "0";
		cachedValue = parseCachedValue();
		isBooleanExpression = determineIfBooleanExpression();
	}

	/**
	 * Compares this Value to another object. Two values are considered equal if their input strings are the same.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		Value value = (Value) o;
		return Objects.equals(input, value.input);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(input);
	}

	@Override
	public String toString()
	{
		return "Value{input='" + input + "', cachedValue=" + cachedValue + ", isBooleanExpression=" + isBooleanExpression + '}';
	}

	/**
	 * A custom Gson TypeAdapter to handle serialization and deserialization of the {@link Value} class. This ensures it's saved to and loaded from files as a
	 * simple string, which is clean and human-readable.
	 */
	public static final class GsonAdapter extends TypeAdapter<Value>
	{
		/**
		 * Writes the Value to the JSON output as a string.
		 */
		@Override
		public void write(JsonWriter out, Value value) throws IOException
		{
			if(value == null)
			{
				out.nullValue();
				return;
			}
			out.value(value.getDisplayString());
		}

		/**
		 * Reads a Value from the JSON input. It can handle a simple string, a raw number, or a JSON object with an "input" field.
		 */
		@Override
		public Value read(JsonReader in) throws IOException
		{
			var token = in.peek();
			if(token == JsonToken.NULL)
			{
				in.nextNull();
				return null;
			}

			// Handle primitive types directly.
			if(token == JsonToken.BOOLEAN)
				return Value.of(in.nextBoolean());
			if(token == JsonToken.STRING || token == JsonToken.NUMBER)
			{
				return Value.of(in.nextString());
			}

			// Handle the object format with an "input" field.
			else if(token == JsonToken.BEGIN_OBJECT)
			{
				String inputStr = "0";
				in.beginObject();
				while (in.hasNext())
				{
					String fieldName = in.nextName();
					if(fieldName.equalsIgnoreCase("input"))
						inputStr = in.nextString();
					else
						in.skipValue(); // Ignore other fields.
				}
				in.endObject();
				return Value.of(inputStr);
			}

			// Default to 0 for any other unexpected type.
			in.skipValue();
			return Value.of("0");
		}
	}
}
