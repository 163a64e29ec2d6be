package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.commands.arguments.EntityArgument;
import de.prinevex.npc.plugin.objects.WaitActionOption;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command class for handling the "/npc wait" command functionality.
 * 
 * <p>This command allows administrators to resume WaitAction executions for a player,
 * optionally passing space-separated numeric values.</p>
 * 
 * <p>Key features:</p>
 * <ul>
 *   <li>Resume wait actions with or without values</li>
 *   <li>Numeric parsing of values, invalid ones become 0</li>
 *   <li>Integration with Brigadier command framework</li>
 * </ul>
 */
public class WaitCommand {

    /**
     * Creates the "/npc wait" command structure.
     * 
     * <p>This method builds a command tree that allows administrators to resume
     * WaitAction executions for specific players. The command can be used in two ways:</p>
     * <ul>
     *   <li><code>/npc wait [Player] [WaitAction Name]</code> - Resume without values</li>
     *   <li><code>/npc wait [Player] [WaitAction Name] [Values...]</code> - Resume with specific values</li>
     * </ul>
     * 
     * <p>The command automatically parses space-separated values and converts them to numeric
     * format for processing by the WaitAction system.</p>
     * 
     * @return a LiteralArgumentBuilder for the wait command structure
     */
    public static ArgumentBuilder<Object, ?> waitCommand() {
        LiteralArgumentBuilder<Object> builder = LiteralArgumentBuilder.literal("wait")

                // Permission check - only players with admin rights can use this command
                .requires(o ->
                {
                    CommandSender sender = new WrappedCommandSourceStack(o).getBukkitSender();
                    return sender.isOp() || sender.hasPermission("npc.admin");
                });

        return builder
                // Player argument - specifies which player's wait action to resume
                .then(RequiredArgumentBuilder.argument("player", EntityArgument.player())
                        // Wait action name argument - specifies which wait action to resume
                        .then(RequiredArgumentBuilder.argument("name", StringArgumentType.string())
                                // Values argument - optional string input with space-separated values
                                .then(RequiredArgumentBuilder.argument("values", StringArgumentType.greedyString())
                                        .executes(ctx ->
                                        {
                                            // Extract all required parameters
                                            Player player = EntityArgument.getPlayer(ctx, "player");
                                            String name = StringArgumentType.getString(ctx, "name");
                                            String stringValues = StringArgumentType.getString(ctx, "values");

                                            // Validate player exists
                                            if(player == null)
                                                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();

                                            // Parse space-separated values and convert to numeric format
                                            // Each value gets a unique key based on its position: "name-index"
                                            String[] valuesArray = stringValues.split(" ");
                                            Map<String, Double> values = IntStream.range(0, valuesArray.length)
                                                    .boxed()
                                                    .collect(Collectors.toMap(
                                                            // Key: name-index format for unique identification
                                                            i -> name + "-" + i,
                                                            // Value: parsed double or 0 if parsing fails
                                                            i ->
                                                            {
                                                                try
                                                                {
                                                                    return Double.parseDouble(valuesArray[i]);
                                                                }
                                                                catch(NumberFormatException e)
                                                                {
                                                                    return 0.0; // Default value for invalid inputs
                                                                }
                                                            }
                                                    ));

                                            // Resume the wait action with the processed values
                                            WaitActionOption.executeWaitData(player, name, values);

                                            return 1;
                                        })
                                )
                                // Direct execution without additional values
                                .executes(ctx ->
                                {
                                    // Extract required parameters
                                    Player player = EntityArgument.getPlayer(ctx, "player");
                                    String name = StringArgumentType.getString(ctx, "name");

                                    // Validate player exists
                                    if(player == null)
                                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();

                                    // Resume wait action without values
                                    WaitActionOption.executeWaitData(player, name, null);

                                    return 1;
                                })
                        )
                );
    }
}
