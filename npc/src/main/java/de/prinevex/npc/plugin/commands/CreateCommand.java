/*
 * Builds the "create" command node, usable only when the sender is a player, with one child node
 * per edit option except "reload". Option nodes pass through CREATE_REDIRECT_MODIFIER, which finds
 * the NPC kept in NpcContextRegistry for the command source, or registers a new editable NPC at
 * the player's location, and applies the provided options to it. executeCreate then applies the
 * options again, saves the NPC, shows it to all players, applies any skin last and clears the
 * source's context. Saving comes before showing, so a failed save never shows the NPC.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.selector.NpcContextRegistry;
import de.prinevex.npc.plugin.utils.LocalizedMessage;

import java.io.IOException;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class CreateCommand {
    // Modifier to apply arguments from a 'create' command to an existing or new NPC context.
    private static final SingleRedirectModifier<Object> CREATE_REDIRECT_MODIFIER = ctx ->
    {
        Object source = ctx.getSource();

        // An NPC may already be registered for this source, either from an earlier redirect in the
        // same command or from an "execute as" fork.
        NPC npc = NpcContextRegistry.getSelectedNpc(source).orElse(null);

        if (npc == null)
        {
            // The cast relies on the Player check in buildCreateNode's requires clause.
            var player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
            npc = new NPC(player.getLocation(), NpcName.empty());
            npc.setEditable(true);
            // Registering the new NPC under the source lets later redirects and executeCreate
            // reuse it instead of creating another.
            NpcContextRegistry.setContext(source, npc);
        }

        for (EditCommand.EditOption option : EditCommand.EditOptionRegistry.OPTIONS)
        {
            // Skin is applied only in executeCreate, after the save; reload is never applied
            // during creation.
            if (option.getName().equals("skin") || option.getName().equals("reload"))
                continue;
            if (option.isProvided(ctx))
            {
                try
                {
                    option.apply(ctx, npc);
                    // A failing option is reported and does not set the changed flag.
                    NpcContextRegistry.markChanged(source, true);
                } catch (Exception e)
                {
                    if (!NpcExecuteCommand.isSilent(ctx))
                        LocalizedMessage.sendMessage((Player) new WrappedCommandSourceStack(source).getBukkitSender(), "command.create.fail", true, option.getName() + ": " + e.getMessage());
                }
            }
        }

        // The source is returned unchanged so that lookups keyed on it still find the registered
        // NPC.
        return ctx.getSource();
    };

    // Executes the create command on the selected NPC, or a new one, and applies all provided edit options.
    private static int executeCreate(CommandContext<Object> ctx)
    {
        Object source = ctx.getSource();
        var player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

        // A bare "create" with no prior redirect gets a fresh NPC here, and it is not registered
        // in the context.
        NPC npc = NpcContextRegistry.getSelectedNpc(source).orElseGet(() ->
        {
            NPC newNpc = new NPC(player.getLocation(), NpcName.empty());
            newNpc.setEditable(true);
            return newNpc;
        });

        // Each option that reports itself provided for this context is applied; a failing option
        // is reported unless silent and the loop goes on.
        for (EditCommand.EditOption option : EditCommand.EditOptionRegistry.OPTIONS)
        {
            if (option.getName().equals("skin") || option.getName().equals("reload"))
                continue;
            if (option.isProvided(ctx))
            {
                try
                {
                    option.apply(ctx, npc);
                } catch (Exception e)
                {
                    if (!NpcExecuteCommand.isSilent(ctx))
                        LocalizedMessage.sendMessage(player, "command.create.fail", true, option.getName() + ": " + e.getMessage());
                }
            }
        }

        // If the save fails, the context is cleared so the next create does not reuse the unsaved
        // NPC, and 0 is returned.
        try
        {
            npc.save();
        } catch (IOException e)
        {
            LocalizedMessage.sendMessage(player, "command.create.fail", true, e.getMessage());
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            NpcPlugin.plugin.getLogger().severe("Failed to save NPC on creation: " + e.getMessage());
            NpcContextRegistry.clear(source);
            return 0;
        }
        npc.showNpcToAllPlayers();

        LocalizedMessage.sendMessage(player, "command.create.success", true);
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);

        // Null if no option named "skin" is registered, in which case the skin step is skipped.
        EditCommand.EditOption skinOption = EditCommand.EditOptionRegistry.OPTIONS.stream()
                .filter(o -> o.getName().equals("skin")).findFirst().orElse(null);

        if (skinOption != null && skinOption.isProvided(ctx))
        {
            // "skin_val" must match the argument name declared by the skin option's node.
            String skinInput = StringArgumentType.getString(ctx, "skin_val");
            // The callback marks the NPC as changed and reloads it.
            EditCommand.editSkin(skinInput, player, npc, (s, n) ->
            {
                n.markChange();
                n.reload();
            });
        }

        // The context is also cleared on success, so the next create starts with a new NPC.
        NpcContextRegistry.clear(source);
        return 1;
    }

    // Constructs the create command node with support for various NPC edit options.
    public static LiteralCommandNode<Object> buildCreateNode()
    {
        // Player-only, because both executeCreate and the modifier cast the sender to Player.
        LiteralCommandNode<Object> createNode = LiteralArgumentBuilder.<Object>literal("create")
                .requires(o -> new WrappedCommandSourceStack(o).getBukkitSender() instanceof Player)
                .executes(CreateCommand::executeCreate)
                .build();

        for (EditCommand.EditOption option : EditCommand.EditOptionRegistry.OPTIONS)
        {
            if (option.getName().equals("reload"))
                continue;

            // Each option builder receives the parent node, the executor and the redirect modifier
            // to wire into its subtree.
            createNode.addChild(option.buildNode(createNode, CreateCommand::executeCreate, CREATE_REDIRECT_MODIFIER).build());
        }

        return createNode;
    }
}
