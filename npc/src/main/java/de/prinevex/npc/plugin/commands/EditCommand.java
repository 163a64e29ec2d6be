/*
 * Builds a Brigadier command tree for editing NPCs: a bare "edit" toggles a player's edit mode,
 * "edit <npc>" opens the NPC menu for a player, and "edit <npc> --flag value ..." changes NPC
 * options. Every flag's value node redirects back to the NPC argument node, so flags can be
 * chained, and each chained segment becomes its own command context. EDIT_REDIRECT_MODIFIER and
 * executeEdit both store the NPC in NpcContextRegistry, keyed by the command source, and then run
 * applyContextOptions on their segment. The registry carries the selected NPC, the reload choice
 * and a changed flag across segments until executeEdit clears it. Skin changes go through
 * editSkin, which fetches asynchronously and finishes on the server thread, and EditOptionRegistry
 * holds the flags in registration order.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.enums.NpcVisibility;
import de.prinevex.npc.api.enums.SkinParts;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.objects.NpcSkin;
import de.prinevex.npc.api.objects.Skin;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.arguments.ComponentArgument;
import de.prinevex.npc.plugin.commands.arguments.ItemArgument;
import de.prinevex.npc.plugin.commands.arguments.NbtArgument;
import de.prinevex.npc.plugin.commands.selector.NpcArgument;
import de.prinevex.npc.plugin.commands.selector.NpcContextRegistry;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.EditManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the edit command and its option flags.
 */
public class EditCommand
{
    /**
     * Runs for a segment that redirects onward, since Brigadier applies a redirect modifier to the
     * parent context before the child segment executes. It reads this segment's "npc" argument and
     * stores it as the selected NPC, so later segments and the "name" extractor can find it. The
     * later segments lack that argument because parsing resumes at the NPC node's children. It
     * then applies this segment's flags and returns the same source unchanged, so registry entries
     * keyed by that source stay reachable.
     */
    private static final SingleRedirectModifier<Object> EDIT_REDIRECT_MODIFIER = ctx -> {
        NPC npc = NpcArgument.getNpc(ctx, "npc");
        NpcContextRegistry.setContext(ctx.getSource(), npc);
        applyContextOptions(ctx, npc);
        return ctx.getSource();
    };

    /**
     * Builds the edit command node.
     *
     * @return The edit command node
     */
    public static CommandNode<Object> editCommand()
    {
        // The bare literal toggles edit mode. A player already in EditManager is removed and
        // anyone else is added, each with its own message and a note sound, pitched lower when
        // disabling. Non-player senders get the player-only message and result 0.
        LiteralArgumentBuilder<Object> editLiteral = LiteralArgumentBuilder.literal("edit")
                .executes(ctx ->
                {
                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                    if(sender instanceof Player player)
                    {
                        if(EditManager.isEditing(player))
                        {
                            EditManager.removeEditingPlayer(player);
                            LocalizedMessage.sendMessage(player, "command.edit.disabled", true);
                            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1, 0.8f);
                        }
                        else
                        {
                            EditManager.addEditingPlayer(player);
                            LocalizedMessage.sendMessage(player, "command.edit.enabled", true);
                            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.2f);
                        }
                        return 1;
                    }

                    LocalizedMessage.sendMessage(sender, "command.player-only", true);
                    return 0;
                });

        // With only an NPC given, a player gets the NPC menu built by NpcGUI and result 1. Any
        // other sender gets result 0, with a message only when the command is not silent.
        RequiredArgumentBuilder<Object, ?> npcArg = RequiredArgumentBuilder.argument("npc", NpcArgument.npc())
                .suggests(NpcArgument.SUGGESTION_INSTANCE)
                .executes(ctx ->
                {
                    NPC npc = NpcArgument.getNpc(ctx, "npc");
                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                    if(sender instanceof Player player)
                    {
                        player.openInventory(NpcGUI.getInventory(npc, player, false).build());
                        return 1;
                    }

                    if(!NpcExecuteCommand.isSilent(ctx))
                        LocalizedMessage.sendMessage(sender, "command.click.player-only", true);
                    return 0;
                });

        // The node is built before options are attached because each option's value argument
        // redirects to this exact node object. Children added to it afterwards are still reachable
        // through those redirects, which is what lets "--scale 2 --collision false" chain.
        ArgumentCommandNode<Object, ?> npcNode = npcArg.build();

        // Each option contributes a "--name" literal whose last argument does two jobs. It
        // executes executeEdit when it ends the input, and it redirects back here through
        // EDIT_REDIRECT_MODIFIER when more flags follow. Children are added in
        // EditOptionRegistry's registration order.
        for(EditOption option : EditOptionRegistry.OPTIONS)
            npcNode.addChild(option.buildNode(npcNode, EditCommand::executeEdit, EDIT_REDIRECT_MODIFIER).build());

        LiteralCommandNode<Object> editNode = editLiteral.build();
        editNode.addChild(npcNode);
        return editNode;
    }

    /**
     * Applies only the flags present in one context segment and reports whether any took effect.
     * Order matters: plain options run first, then the reload choice, then the skin, so a
     * "--reload" in the same segment is already stored when the skin step reads it. A true result
     * is also recorded in the registry, so the final segment knows an earlier one changed
     * something.
     */
    private static boolean applyContextOptions(CommandContext<Object> ctx, NPC npc)
    {
        CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
        boolean changed = false;

        // Handle simple options
        for(EditOption option : EditOptionRegistry.OPTIONS)
        {
            // skin and reload have no-op apply methods; their values are read further down
            // instead.
            if(option.getName().equals("skin") || option.getName().equals("reload")) continue;
            // isProvided sees only the literals of this segment, so a flag given in an earlier
            // segment is not applied a second time here.
            if(option.isProvided(ctx))
            {
                // A failing option, such as "--visibility foo" throwing from valueOf, is reported
                // with its exception message and does not set changed. The remaining options still
                // run.
                try
                {
                    option.apply(ctx, npc);
                    changed = true;
                }
                catch(Exception e)
                {
                    if(!NpcExecuteCommand.isSilent(ctx))
                    {
                        LocalizedMessage.sendMessage(sender, "command.edit.fail", true, e.getMessage());
                    }
                }
            }
        }

        // Handle reload state
        if(ctx.getNodes().stream().anyMatch(n -> n.getNode().getName().equals("--reload")))
        {
            try
            {
                // Only reached when the "--reload" literal is in this segment. getBool throws
                // IllegalArgumentException if "reload_val" is absent, and that is swallowed so the
                // stored reload choice stays as it was.
                boolean reloadVal = BoolArgumentType.getBool(ctx, "reload_val");
                NpcContextRegistry.setShouldReload(ctx.getSource(), reloadVal);
            }
            catch(IllegalArgumentException ignored)
            {
            }
        }

        // Handle skin
        EditOption skinOption = EditOptionRegistry.OPTIONS.stream().filter(o -> o.getName().equals("skin")).findFirst().orElse(null);
        // Only the first option named "skin" is used; if none is registered the skin step is
        // skipped.
        if(skinOption != null && skinOption.isProvided(ctx))
        {
            // Any exception here, for instance a missing "skin_val", drops the skin change without
            // a message.
            try
            {
                String skinInput = StringArgumentType.getString(ctx, "skin_val");
                // When no reload choice is stored for this source, NPCs reload only if the
                // config's autoUpdate is off; with autoUpdate true and no flag the value is false.
                // The value is captured now because the callback runs in a later scheduled task,
                // after executeEdit has cleared the registry.
                boolean finalShouldReload = NpcContextRegistry.getShouldReload(ctx.getSource()).orElse(!NpcApi.config.autoUpdate());

                // When a fetch is started, this callback runs on the server thread in a later
                // task. That is why it marks the change, reloads and reports success itself
                // instead of relying on executeEdit.
                editSkin(skinInput, sender, npc, (s, n) -> {
                    n.markChange();
                    if(finalShouldReload) n.reload();
                    if(!NpcExecuteCommand.isSilent(ctx)) LocalizedMessage.sendMessage(s, "command.edit.success", true);
                });
                // changed is set as soon as editSkin returns, before the fetch outcome is known,
                // and also when editSkin returned early with a not-found message.
                changed = true;
            }
            catch(Exception ignored)
            {
            }
        }

        if(changed)
            NpcContextRegistry.markChanged(ctx.getSource(), true);

        return changed;
    }

    /**
     * Executes the last segment of the command. The NPC comes from this segment's "npc" argument
     * when one exists, which is a single-segment command, and otherwise from the registry where an
     * earlier modifier stored it. After this segment is applied, the NPC is marked changed and
     * possibly reloaded once for the whole chain. The registry entry for the source is then
     * cleared, and the method returns 1 whenever it gets that far.
     */
    private static int executeEdit(CommandContext<Object> ctx) throws CommandSyntaxException
    {
        NPC npc;
        try
        {
            npc = NpcArgument.getNpc(ctx, "npc");
            NpcContextRegistry.setContext(ctx.getSource(), npc);
        }
        catch(CommandSyntaxException e)
        {
            // A syntax error from the NPC argument is echoed in red to the sender and rethrown, so
            // Brigadier also reports the failure.
            CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
            if(sender != null) sender.sendMessage(ChatColor.RED + e.getMessage());
            throw e;
        }
        catch(IllegalArgumentException e)
        {
            // IllegalArgumentException means this context has no "npc" argument, which is the case
            // after a redirect. The registry's selected NPC is used instead, and if none is stored
            // the same exception is rethrown.
            npc = NpcContextRegistry.getSelectedNpc(ctx.getSource()).orElseThrow(() -> e);
        }

        CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
        boolean changedInThisContext = applyContextOptions(ctx, npc);

        // Earlier segments record their changes through markChanged. With "--scale 2 --glowing
        // bogus", the last segment's glowing fails, but the earlier scale change still makes
        // totalChanged true.
        boolean totalChanged = changedInThisContext || NpcContextRegistry.hasChanged(ctx.getSource());
        boolean shouldReload = NpcContextRegistry.getShouldReload(ctx.getSource()).orElse(!NpcApi.config.autoUpdate());

        // markChange and reload happen once per command rather than once per flag. When no flag
        // succeeded, nothing is marked and no success message is sent.
        if(totalChanged)
        {
            npc.markChange();
            if(shouldReload) npc.reload();
            if(!NpcExecuteCommand.isSilent(ctx)) LocalizedMessage.sendMessage(sender, "command.edit.success", true);
        }

        // Clearing here stops a later command from the same source from inheriting the selected
        // NPC, the reload choice or the changed flag.
        NpcContextRegistry.clear(ctx.getSource());
        return 1;
    }

    /**
     * Asynchronously fetches and sets a skin for an NPC holder.
     * Handles various inputs: local files, PlaceholderAPI placeholders, player names, UUIDs, and URLs.
     *
     * @param skinInput The input string for the skin
     * @param sender    The command sender
     * @param npcHolder The NPC holder to apply the skin to
     * @param executor  The consumer to execute after the skin is fetched and applied
     * @param <T>       The type of CommandSender
     * @param <N>       The type of NpcHolder
     */
    public static <T extends CommandSender, N extends NpcHolder> void editSkin(String skinInput, T sender, N npcHolder, BiConsumer<T, N> executor)
    {
        // Branches are tried in order and the first match wins. They are: an http or https prefix
        // in any case, a ".png" or ".yml" suffix (case-sensitive), a PlaceholderAPI placeholder, a
        // UUID, and finally a player name. For example "skins/hero.png" takes the file branch,
        // while "hero" falls through to the name lookup.
        final String input = skinInput.trim();
        // key holds the failure-message key for the chosen kind of lookup. It is copied to
        // finalKey because the callbacks need an effectively final variable.
        String key;

        CompletableFuture<Optional<Skin>> future;

        if(input.toLowerCase().startsWith("http://") || input.toLowerCase().startsWith("https://"))
        {
            key = "menu.option.skin.fetching.failed.url";
            future = Skin.fetchSkinAsync(input);
            LocalizedMessage.sendMessage(sender, "menu.option.skin.fetching.url", true, input);
        }
        else if(input.endsWith(".png"))
        {
            // A relative path resolves against the process working directory, as java.io.File
            // does. A missing file ends the call at once with a sound and message, and executor is
            // not called on that path.
            File file = new File(input);
            if(!file.exists())
            {
                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.file.not-found", true);
                return;
            }
            key = "menu.option.skin.fetching.failed.file";
            future = Skin.fetchSkinAsync(file);
            LocalizedMessage.sendMessage(sender, "menu.option.skin.fetching.file", true, input);
        }
        else if(input.endsWith(".yml"))
        {
            File file = new File(input);
            if(!file.exists())
            {
                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.file.not-found", true);
                return;
            }
            key = "menu.option.skin.fetching.failed.file";
            // The file must have top-level "texture" and "signature" strings, and which one is
            // missing selects the message. No network fetch is made: an already completed future
            // carries a Skin built from the two values.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String texture = config.getString("texture");
            String signature = config.getString("signature");

            if(texture == null && signature == null)
            {
                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.missing.both", true);
                return;
            }
            if(texture == null)
            {
                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.missing.texture", true);
                return;
            }
            if(signature == null)
            {
                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.missing.signature", true);
                return;
            }
            future = CompletableFuture.completedFuture(Optional.of(new Skin(null, texture, signature)));
            LocalizedMessage.sendMessage(sender, "menu.option.skin.fetching.file", true, input);
        }
        else if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.containsPlaceholders(input))
        {
            // A placeholder is stored as is, and only when PlaceholderAPI is enabled; with it
            // disabled such input falls through to the UUID or name lookup. This branch sets the
            // option, marks the change and reports success synchronously, then returns without
            // calling executor.
            npcHolder.setOption(NpcOption.SKIN, NpcSkin.ofPlaceholderAPI(input, new Skin(input, null, null)));
            npcHolder.markChange();

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);
            LocalizedMessage.sendMessage(sender, "menu.option.skin.success", true);
            return;
        }
        else
        {
            try
            {
                // UUID.fromString accepts the hyphenated form. Anything it rejects throws
                // IllegalArgumentException and is treated as a player name.
                UUID uuid = UUID.fromString(input);
                key = "menu.option.skin.fetching.failed.uuid";
                future = Skin.fetchSkinAsync(uuid);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.fetching.uuid", true, input);
            }
            catch(IllegalArgumentException ignored)
            {
                key = "menu.option.skin.fetching.failed.name";
                future = Skin.fetchSkinAsync(input);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.fetching.name", true, input);
            }
        }

        final String finalKey = key;

        // The fetch fails with a timeout after 10 seconds, which lands in exceptionally. The
        // accept step runs through Bukkit's scheduler as its executor, so it and its setOption
        // call run on the server thread. Every outcome handled here, whether an empty result,
        // success or failure, ends with executor being called in a scheduled task.
        future.orTimeout(10, TimeUnit.SECONDS).thenAcceptAsync(skin ->
        {
            // An empty Optional means the lookup found no skin. The failure message uses the
            // branch's key with the input as its argument, and executor is still called.
            if(skin.isEmpty())
            {
                Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
                {
                    if(sender instanceof Player player)
                        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1, 1);
                    LocalizedMessage.sendMessage(sender, finalKey, true, input);
                    executor.accept(sender, npcHolder);
                });
                return;
            }

            npcHolder.setOption(NpcOption.SKIN, NpcSkin.of(skin.get()));

            // markChange, the success feedback and executor run in one further scheduled task,
            // after the option has already been set.
            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
            {
                npcHolder.markChange();

                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);
                LocalizedMessage.sendMessage(sender, "menu.option.skin.success", true);
                executor.accept(sender, npcHolder);
            });
        }, task -> Bukkit.getScheduler().runTask(NpcPlugin.plugin, task)).exceptionally(throwable ->
        {
            // exceptionally receives failures from the fetch, the timeout, and exceptions thrown
            // inside the accept step. It may run on any thread, hence the runTask, and the stack
            // trace is printed only with debug enabled. It returns null because the chained
            // future's result type is Void.
            Bukkit.getScheduler().runTask(NpcPlugin.plugin, () ->
            {
                if(NpcApi.config.debug())
                {
                    throwable.printStackTrace();
                }

                if(sender instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                LocalizedMessage.sendMessage(sender, finalKey, true, input);
                executor.accept(sender, npcHolder);
            });
            return null;
        });
    }

    /**
     * A functional interface that can throw a CommandSyntaxException.
     *
     * @param <T> The context type
     * @param <U> The argument type
     * @param <R> The return type
     */
    @FunctionalInterface
    public interface CommandBiFunction<T, U, R>
    {
        /**
         * Like BiFunction, but allowed to throw CommandSyntaxException, so argument getters can be
         * passed as extractors by method reference. The context is the command context and input
         * is the name of the argument to read.
         */
        R apply(T context, U input) throws CommandSyntaxException;
    }

    /**
     * Base class for edit options.
     */
    public static abstract class EditOption
    {
        /**
         * Flag name without dashes. It forms the literal "--" + name, which isProvided matches,
         * and for SimpleEditOption it also forms the value argument's name.
         */
        private final String name;

        public EditOption(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * loopNode is the NPC argument node to redirect back to. The argument that ends the flag
         * must both execute executor and redirect to loopNode with modifier, or the flag could
         * neither end a command nor be followed by another.
         */
        public abstract ArgumentBuilder<Object, ?> buildNode(
                CommandNode<Object> loopNode,
                Command<Object> executor,
                SingleRedirectModifier<Object> modifier
        );

        /**
         * Reads this flag's arguments from ctx and writes them to npc; applyContextOptions calls
         * it only when isProvided is true. A thrown exception is reported as a failed edit for
         * this flag without stopping the other flags.
         */
        public abstract void apply(CommandContext<Object> ctx, NPC npc) throws CommandSyntaxException;

        /**
         * Checks only the nodes of the given context, so it detects the flag in one segment of a
         * chained command.
         */
        public boolean isProvided(CommandContext<?> ctx)
        {
            return ctx.getNodes().stream().anyMatch(node -> node.getNode().getName().equals("--" + name));
        }
    }

    /**
     * A simple edit option that sets a value to an NPC.
     *
     * @param <V> The type of the value
     */
    public static class SimpleEditOption<V> extends EditOption
    {
        /**
         * Parses the flag's value. extractor reads it back by argument name, applier writes it to
         * the NPC, and suggestions may be null.
         */
        private final ArgumentType<?> argumentType;
        private final CommandBiFunction<CommandContext<Object>, String, V> extractor;
        private final BiConsumer<NPC, V> applier;
        private final SuggestionProvider<Object> suggestions;

        public SimpleEditOption(String name, ArgumentType<?> argumentType,
                                CommandBiFunction<CommandContext<Object>, String, V> extractor,
                                BiConsumer<NPC, V> applier,
                                SuggestionProvider<Object> suggestions)
        {
            super(name);
            this.argumentType = argumentType;
            this.extractor = extractor;
            this.applier = applier;
            this.suggestions = suggestions;
        }

        public SimpleEditOption(String name, ArgumentType<?> argumentType,
                                CommandBiFunction<CommandContext<Object>, String, V> extractor,
                                BiConsumer<NPC, V> applier)
        {
            this(name, argumentType, extractor, applier, null);
        }

        @Override
        public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                    SingleRedirectModifier<Object> modifier)
        {
            // The argument name is derived from the flag name, so "look-at-player" becomes
            // "look_at_player_val". apply derives it the same way, so the two must stay in step.
            String argName = getName().replace("-", "_") + "_val";
            RequiredArgumentBuilder<Object, ?> valueArg = RequiredArgumentBuilder
                    .argument(argName, argumentType)
                    .executes(executor)
                    .redirect(loopNode, modifier);

            // Without custom suggestions, the argument type's own suggestions apply, such as true
            // and false for bool.
            if(suggestions != null) valueArg.suggests(suggestions);

            return LiteralArgumentBuilder.literal("--" + getName()).then(valueArg);
        }

        @Override
        public void apply(CommandContext<Object> ctx, NPC npc) throws CommandSyntaxException
        {
            String argName = getName().replace("-", "_") + "_val";
            // Exceptions from extractor or applier propagate to applyContextOptions, which reports
            // them.
            V value = extractor.apply(ctx, argName);
            applier.accept(npc, value);
        }
    }

    /**
     * Registry for all edit options.
     */
    public static class EditOptionRegistry
    {
        /**
         * A mutable static list filled by the static block. Its iteration order is registration
         * order, which sets both the order of flag children and the order options are applied
         * within a segment; register does not check for duplicate names.
         */
        public static final List<EditOption> OPTIONS = new ArrayList<>();

        static
        {
            register(new SimpleEditOption<>("use-player-skin",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool,
                    (npc, val) -> npc.setOption(NpcOption.USE_PLAYER_SKIN, val)));

            register(new SimpleEditOption<>("show-tab-list",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool,
                    (npc, val) -> npc.setOption(NpcOption.SHOW_TAB_LIST, val)));

            // Range checks like integer(0) are enforced by Brigadier during parsing, so "--latency
            // -1" is a syntax error rather than a failed apply.
            register(new SimpleEditOption<>("latency",
                    IntegerArgumentType.integer(0),
                    IntegerArgumentType::getInteger,
                    (npc, val) -> npc.setOption(NpcOption.LATENCY, val)));

            register(new SimpleEditOption<>("hide-nametag",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool,
                    (npc, val) -> npc.setOption(NpcOption.HIDE_NAMETAG, val)));

            // Values outside 0.0 to 64.0 are rejected while parsing.
            register(new SimpleEditOption<>("look-at-player",
                    DoubleArgumentType.doubleArg(0.0, 64.0),
                    DoubleArgumentType::getDouble,
                    (npc, val) -> npc.setOption(NpcOption.LOOK_AT_PLAYER, val)));

            // The name is upper-cased before valueOf, so any case works, and an unknown name is
            // reported as a failed edit. Suggestions list lower-case names that start with what
            // was typed.
            register(new SimpleEditOption<>("visibility",
                    StringArgumentType.word(),
                    StringArgumentType::getString,
                    (npc, val) -> npc.setOption(NpcOption.VISIBILITY, NpcVisibility.valueOf(val.toUpperCase())),
                    (ctx, builder) ->
                    {
                        for(NpcVisibility vis : NpcVisibility.values())
                            if(vis.name().toLowerCase().startsWith(builder.getRemainingLowerCase()))
                                builder.suggest(vis.name().toLowerCase());
                        return builder.buildFuture();
                    }));

            // "none", "off" and "reset", in any case, clear the glow by applying null. Other words
            // go through ChatColor.valueOf, so "dark_red" becomes DARK_RED. Suggestions cover
            // none, off and the color entries only, since isColor excludes formatting codes.
            register(new SimpleEditOption<>("glowing",
                    StringArgumentType.word(),
                    (ctx, name) ->
                    {
                        String input = StringArgumentType.getString(ctx, name);
                        if(input.equalsIgnoreCase("none") || input.equalsIgnoreCase("off") || input.equalsIgnoreCase("reset"))
                            return null;
                        return ChatColor.valueOf(input.toUpperCase());
                    },
                    (npc, color) -> npc.setOption(NpcOption.GLOWING, color),
                    (ctx, builder) ->
                    {
                        String remaining = builder.getRemainingLowerCase();
                        if("none".startsWith(remaining)) builder.suggest("none");
                        if("off".startsWith(remaining)) builder.suggest("off");
                        for(ChatColor color : ChatColor.values())
                            if(color.isColor() && color.name().toLowerCase().startsWith(remaining))
                                builder.suggest(color.name().toLowerCase());
                        return builder.buildFuture();
                    }));

            register(new SimpleEditOption<>("collision",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool,
                    (npc, val) -> npc.setOption(NpcOption.COLLISION, val)));

            // Works like visibility: the name is upper-cased into a Pose, and an unknown name
            // fails in valueOf and is reported.
            register(new SimpleEditOption<>("pose",
                    StringArgumentType.word(),
                    (ctx, name) -> Pose.valueOf(StringArgumentType.getString(ctx, name).toUpperCase()),
                    (npc, val) -> npc.setOption(NpcOption.POSE, val),
                    (ctx, builder) ->
                    {
                        for(Pose pose : Pose.values())
                            if(pose.name().toLowerCase().startsWith(builder.getRemainingLowerCase()))
                                builder.suggest(pose.name().toLowerCase());
                        return builder.buildFuture();
                    }));

            // Values outside 0.1 to 16.0 are rejected while parsing.
            register(new SimpleEditOption<>("scale",
                    DoubleArgumentType.doubleArg(0.1, 16.0),
                    DoubleArgumentType::getDouble,
                    (npc, val) -> npc.setOption(NpcOption.SCALE, val)));

            // Any int is accepted here, negative values included.
            register(new SimpleEditOption<>("list-order",
                    IntegerArgumentType.integer(),
                    IntegerArgumentType::getInteger,
                    (npc, val) -> npc.setOption(NpcOption.LIST_ORDER, val)));

            // string() accepts a quoted value, so several tags need quotes. "a, b  c" splits on
            // runs of commas and whitespace into {a, b, c}. Blank pieces from a leading separator
            // are dropped, and duplicates collapse because the result is a Set handed to
            // NPC::setTags.
            register(new SimpleEditOption<>("tags",
                    StringArgumentType.string(),
                    (ctx, name) ->
                    {
                        String val = StringArgumentType.getString(ctx, name);
                        return Arrays.stream(val.split("[,\\s]+"))
                                .filter(s -> !s.isBlank())
                                .collect(Collectors.toSet());
                    },
                    NPC::setTags));

            register(new SimpleEditOption<>("enabled",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool,
                    NPC::setEnabled));

            // The extractor resolves variables against the selected NPC's server player when one
            // is stored in the registry, and otherwise against the source's own entity. The source
            // is re-bound to that entity for the update. The applier works on legacy text: "&"
            // codes are translated and a literal backslash-n becomes a line break.
            register(new SimpleEditOption<>("name",
                    ComponentArgument.component(),
                    (ctx, name) ->
                    {
                        WrappedEntity<?> serverPlayer = NpcContextRegistry.getSelectedNpc(ctx.getSource())
                                .map(npc -> npc.getServerPlayer())
                                .orElse(new WrappedCommandSourceStack(ctx.getSource()).getEntity());
                        return Var.updateForEntity(new WrappedCommandSourceStack(ctx.getSource())
                                        .withEntity(serverPlayer),
                                ComponentArgument.getRawComponent(ctx, name), serverPlayer, 0);
                    },
                    (npc, component) ->
                    {
                        String stringComponent = component.toLegacy(false);
                        String name = ChatColor.translateAlternateColorCodes('&', stringComponent).replace("\\n", "\n");

                        // Names without any color code get a white prefix. "Bob" becomes white,
                        // while "&aBob" keeps its own color. "&lBob" also gets white, because bold
                        // is a format and isColor is false for it.
                        boolean hasColor = Arrays.stream(ChatColor.values()).anyMatch(chatColor -> name.contains(chatColor.toString()) && chatColor.isColor());
                        WrappedComponent newName = hasColor ? WrappedComponent.parseFromLegacy(name) : WrappedComponent.parseFromLegacy(ChatColor.WHITE + name);

                        // When PlaceholderAPI is enabled and the text contains placeholders, the
                        // name is built with the "placeholder" argument; otherwise it is built
                        // from the component alone.
                        if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.containsPlaceholders(name))
                            npc.setName(NpcName.of("placeholder", newName));
                        else
                            npc.setName(NpcName.of(newName));
                    }));

            // "skin_val" uses string(), and Brigadier's unquoted strings allow only letters,
            // digits and _ - . +. So a name, a UUID or "hero.png" works unquoted, while URLs and
            // paths with slashes must be quoted. apply is empty because applyContextOptions passes
            // "skin_val" to editSkin directly.
            register(new EditOption("skin")
            {
                @Override
                public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                            SingleRedirectModifier<Object> modifier)
                {
                    RequiredArgumentBuilder<Object, String> skinArg = RequiredArgumentBuilder
                            .argument("skin_val", StringArgumentType.string())
                            .executes(executor)
                            .redirect(loopNode, modifier);
                    return LiteralArgumentBuilder.literal("--skin").then(skinArg);
                }

                @Override
                public void apply(CommandContext<Object> ctx, NPC npc)
                {
                    // Handled separately in applyContextOptions
                }
            });

            // Takes the form "--equipment <slot> <item>". Only the item argument executes and
            // redirects, so a slot alone does not complete the flag.
            register(new EditOption("equipment")
            {
                @Override
                public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                            SingleRedirectModifier<Object> modifier)
                {
                    RequiredArgumentBuilder<Object, ?> itemArg = RequiredArgumentBuilder
                            .argument("equip_item_val", ItemArgument.item())
                            .executes(executor)
                            .redirect(loopNode, modifier);

                    RequiredArgumentBuilder<Object, String> slotArg = RequiredArgumentBuilder
                            .argument("equip_slot_val", StringArgumentType.word())
                            .suggests((ctx, builder) ->
                            {
                                for(EquipmentSlot slot : EquipmentSlot.values())
                                    if(slot.name().toLowerCase().startsWith(builder.getRemainingLowerCase()))
                                        builder.suggest(slot.name().toLowerCase());
                                return builder.buildFuture();
                            })
                            .then(itemArg);

                    return LiteralArgumentBuilder.literal("--equipment").then(slotArg);
                }

                @Override
                public void apply(CommandContext<Object> ctx, NPC npc)
                {
                    EquipmentSlot slot = EquipmentSlot.valueOf(StringArgumentType.getString(ctx, "equip_slot_val").toUpperCase());
                    ItemStack item = ItemArgument.getItem(ctx, "equip_item_val");
                    // The current equipment map is copied into a new HashMap, the slot is replaced
                    // in the copy, and the copy is passed to setOption. Other slots keep their
                    // items. An unknown slot name throws from valueOf and is reported as a failed
                    // edit.
                    Map<EquipmentSlot, ItemStack> equipMap = new HashMap<>(npc.getOption(NpcOption.EQUIPMENT));
                    equipMap.put(slot, item);
                    npc.setOption(NpcOption.EQUIPMENT, equipMap);
                }
            });

            // "all" selects every part and "none" selects no parts. Otherwise the lower-cased
            // input is split on spaces and commas, and each word is upper-cased into an enum name;
            // unknown words are skipped silently. The EnumSet drops duplicates and keeps enum
            // order, so input made only of unknown words yields the same empty array as "none".
            register(new SimpleEditOption<>("skin-parts",
                    StringArgumentType.string(),
                    (ctx, name) ->
                    {
                        String input = StringArgumentType.getString(ctx, name).toLowerCase();
                        if(input.equals("all")) return SkinParts.values();
                        if(input.equals("none")) return new SkinParts[0];
                        // Support multiple skin parts; unknown names are skipped
                        Set<SkinParts> parts = EnumSet.noneOf(SkinParts.class);
                        for(String part : input.split("[ ,]+"))
                        {
                            try
                            {
                                parts.add(SkinParts.valueOf(part.toUpperCase()));
                            }
                            catch(IllegalArgumentException ignored)
                            {
                            }
                        }
                        return parts.toArray(new SkinParts[0]);
                    },
                    (npc, val) -> npc.setOption(NpcOption.SKIN_PARTS, val),
                    (ctx, builder) ->
                    {
                        // Suggestions are quoted because a list with spaces or commas parses as
                        // one string() only when quoted. They are not filtered by what was typed.
                        builder.suggest("\"all\""); // Quotes for correct parsing
                        builder.suggest("\"none\""); // Quotes for correct parsing
                        for(SkinParts part : SkinParts.values())
                            builder.suggest("\"" + part.name().toLowerCase() + "\""); // Quotes for correct parsing
                        return builder.buildFuture();
                    }));

            // Takes the form "--entity <type> <nbt>". Type suggestions list spawnable entity types
            // in lower case using the root locale.
            register(new EditOption("entity")
            {
                @Override
                public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                            SingleRedirectModifier<Object> modifier)
                {
                    RequiredArgumentBuilder<Object, ?> nbtArg = RequiredArgumentBuilder
                            .argument("entity_nbt_val", NbtArgument.nbt())
                            .executes(executor)
                            .redirect(loopNode, modifier);

                    RequiredArgumentBuilder<Object, String> typeArg = RequiredArgumentBuilder
                            .argument("entity_type_val", StringArgumentType.string())
                            .suggests((context, builder) ->
                            {
                                for(EntityType entityType : EntityType.values())
                                    if(entityType.isSpawnable())
                                        builder.suggest(entityType.name().toLowerCase(Locale.ROOT));
                                return builder.buildFuture();
                            })
                            .then(nbtArg);

                    return LiteralArgumentBuilder.literal("--entity").then(typeArg);
                }

                @Override
                public void apply(CommandContext<Object> ctx, NPC npc)
                {
                    String typeString = StringArgumentType.getString(ctx, "entity_type_val");
                    // An unknown type, or an IllegalArgumentException while reading the NBT, is
                    // reported here with its own message instead of being thrown. apply then
                    // returns normally, so applyContextOptions counts the option as applied.
                    try
                    {
                        EntityType type = EntityType.valueOf(typeString.toUpperCase(Locale.ROOT));
                        var nbt = NbtArgument.getNbt(ctx, "entity_nbt_val");
                        npc.setOption(NpcOption.ENTITY, new WrappedEntitySnapshot(type, nbt));
                    }
                    catch(IllegalArgumentException e)
                    {
                        LocalizedMessage.sendMessage(new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender(), "command.invalid-entity-type", true, typeString);
                    }
                }
            });

            // Takes the form "--custom-data <key> <value>": the key is a single word and the value
            // may be quoted. These argument names are fixed here and do not follow the "_val"
            // pattern.
            register(new EditOption("custom-data")
            {
                @Override
                public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                            SingleRedirectModifier<Object> modifier)
                {
                    RequiredArgumentBuilder<Object, String> valArg = RequiredArgumentBuilder
                            .argument("cd_value", StringArgumentType.string())
                            .executes(executor)
                            .redirect(loopNode, modifier);

                    RequiredArgumentBuilder<Object, String> keyArg = RequiredArgumentBuilder
                            .argument("cd_key", StringArgumentType.word())
                            .then(valArg);

                    return LiteralArgumentBuilder.literal("--custom-data").then(keyArg);
                }

                @Override
                public void apply(CommandContext<Object> ctx, NPC npc)
                {
                    String key = StringArgumentType.getString(ctx, "cd_key");
                    String valueStr = StringArgumentType.getString(ctx, "cd_value");
                    // The value's type is chosen in order. "true" or "false" in any case becomes a
                    // Boolean, then Integer.parseInt is tried, then Double.parseDouble, and
                    // otherwise the string is kept. "42" becomes Integer 42, "3000000000"
                    // overflows int and becomes Double 3.0E9, "1e3" becomes 1000.0, "NaN" becomes
                    // Double NaN, and "abc" stays a String.
                    Serializable val = valueStr;
                    if(valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false"))
                        val = Boolean.parseBoolean(valueStr);
                    else
                    {
                        try
                        {
                            val = Integer.parseInt(valueStr);
                        }
                        catch(NumberFormatException ignored)
                        {
                            try
                            {
                                val = Double.parseDouble(valueStr);
                            }
                            catch(NumberFormatException ignored2)
                            {
                            }
                        }
                    }
                    npc.addCustomData(key, val);
                }
            });

            // Takes the form "--reload <bool>" and sets the reload choice for the rest of the
            // command through applyContextOptions. apply is empty because that method skips this
            // option.
            register(new EditOption("reload")
            {
                @Override
                public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor,
                                                            SingleRedirectModifier<Object> modifier)
                {
                    RequiredArgumentBuilder<Object, Boolean> valArg = RequiredArgumentBuilder
                            .argument("reload_val", BoolArgumentType.bool())
                            .executes(executor)
                            .redirect(loopNode, modifier);
                    return LiteralArgumentBuilder.literal("--reload").then(valArg);
                }

                @Override
                public void apply(CommandContext<Object> ctx, NPC npc)
                {
                    // No-op, reload is a special state for the executor
                }
            });
        }

        /**
         * Appends to OPTIONS. editCommand adds children only for options present when it runs,
         * while applyContextOptions iterates the list again on every execution.
         */
        public static void register(EditOption option)
        {
            OPTIONS.add(option);
        }
    }
}
