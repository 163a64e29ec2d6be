package de.prinevex.npc.plugin.objects;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.goals.WalkToLocationConfiguration;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the change-location click action, allowing an NPC to instantly
 * move its real-world location when clicked.
 */
public final class ChangeLocationActionOption extends AbstractPluginActionOption<Path.SerializablePath.SerializableLocation>
{
    /**
     * Changing this value makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to enforce the Singleton pattern via the static factory method.
     */
    private ChangeLocationActionOption() {}

    /**
     * Retrieves the singleton instance of the {@link NpcClickActionImpl.PluginActionOptions} for this
     * Change Location Action Type.
     *
     * @return The non-null {@code PluginActionOptions<Path.SerializablePath.SerializableLocation>} instance.
     */
    static NpcClickActionImpl.@NotNull PluginActionOptions<Path.SerializablePath.SerializableLocation> getChangeLocationAction()
    {
        // The constructor reference runs only on the first call; later calls return the stored
        // holder.
        return getOption(ChangeLocationActionOption.class, ChangeLocationActionOption::new);
    }

    /**
     * Returns the localization key used for this action's name.
     *
     * @return The string "location".
     */
    @Override
    String getName()
    {
        return "location";
    }

    /**
     * Provides the default parameter for this action (null, meaning location is not set).
     *
     * @return {@code null} for the default location.
     */
    @Override
    Path.SerializablePath.SerializableLocation getDefaultValue()
    {
        // A null default means no target is set; getAction, getIcon and getClickAction all accept
        // null.
        return null;
    }

    /**
     * Returns the concrete {@code NpcClickAction} logic that runs when the NPC is clicked.
     * <p>
     * This action instantly moves the NPC's real-world location to the stored coordinates.
     *
     * @param option The {@code SerializableLocation} containing the new location to move to.
     * @return A lambda that executes the instantaneous location change command.
     */
    @Override
    NpcClickAction getAction(Path.SerializablePath.SerializableLocation option)
    {
        return npcPlayerEvent ->
        {
            // With no stored location the click does nothing.
            if(option == null)
                return;

            // Coordinates are resolved against the world the NPC is in at click time. A null
            // result also leaves the NPC where it is.
            Location location = option.toLocation(npcPlayerEvent.getNpc().getLocation().getWorld());
            if(location == null)
                return;

            npcPlayerEvent.getNpc().changeRealLocation(location);
        };
    }

    /**
     * Creates the visual representation (Item) for the action in the GUI.
     * Displays the current target location coordinates.
     *
     * @param option The currently stored location option (nullable).
     * @param player The player viewing the GUI (for localization).
     * @return An {@code ItemBuilder} instance showing the current setting.
     */
    @Override
    ItemBuilder getIcon(Path.SerializablePath.SerializableLocation option, Player player)
    {
        ItemBuilder builder = new ItemBuilder(Material.COMPASS);

        if(option != null)
        {
            // The icon resolves the location against the viewer's world, not the NPC's, so the
            // world name shown is the player's.
            Location loc = option.toLocation(player.getWorld());

            if(loc != null)
            {
                // The placeholders, in order, are x, y, z, yaw, pitch and world name. Numbers get
                // one decimal, e.g. 12.345 becomes "12.3", using the default locale's decimal
                // separator.
                builder.addLore(LocalizationManager.get(player, "actions.location.current",
                    String.format("%.1f", loc.getX()),
                    String.format("%.1f", loc.getY()),
                    String.format("%.1f", loc.getZ()),
                    String.format("%.1f", loc.getYaw()),
                    String.format("%.1f", loc.getPitch()),
                    loc.getWorld().getName()
                ));
            }
            else
            {
                // A location that cannot be resolved shows the same text as an unset one.
                builder.setLore(LocalizationManager.get(player, "menu.goal.message.location-not-set"));
            }
        }
        else
        {
            builder.setLore(LocalizationManager.get(player, "menu.goal.message.location-not-set"));
        }

        return builder;
    }

    /**
     * Handles click events within the GUI to prompt the user for new coordinates.
     * This logic uses either a **Dialog Menu** (modern versions) or a **Conversation**
     * (legacy versions) to capture the input string.
     *
     * @param option The current location parameter.
     * @param data   The data object containing GUI context and event details.
     * @return The existing {@code Path.SerializablePath.SerializableLocation} (no immediate change occurs).
     */
    @Override
    Path.SerializablePath.SerializableLocation getClickAction(Path.SerializablePath.SerializableLocation option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        Player player = (Player) data.event().getWhoClicked();
        // The click is cancelled and the GUI closed before prompting; every exit path below
        // reopens the action inventory.
        data.event().setCancelled(true);
        player.closeInventory();

        // This is the dialog prefill as space-separated values, e.g. "10.0 64.0 -5.5 90.0 0.0",
        // and is null when no location resolves. The chat path does not use it.
        Location currentLoc = option != null ? option.toLocation(player.getWorld()) : null;
        String currentCoords = currentLoc != null ?
            String.format("%.1f %.1f %.1f %.1f %.1f",
                currentLoc.getX(),
                currentLoc.getY(),
                currentLoc.getZ(),
                currentLoc.getYaw(),
                currentLoc.getPitch()) :
            null;

        // Version 1.21.6 and later use a dialog; older versions fall back to chat input.
        if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
        {
            openLocationDialog(player, data, null, currentCoords);
        }
        else
        {
            openConversation(player, data);
        }

        // The old value is returned unchanged because input arrives later. The callbacks write the
        // new location straight into the action instance's param.
        return option;
    }

    /**
     * Opens a server dialog (modern version) to capture the coordinate string.
     *
     * @param player      The player to show the dialog to.
     * @param data        The action context data.
     * @param error       An optional error message to display.
     * @param placeholder The pre-filled coordinate string.
     */
    private void openLocationDialog(@NotNull Player player, @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data, @Nullable String error, @Nullable String placeholder)
    {
        // On invalid input the dialog reopens itself with the error and the rejected text as
        // placeholder, so the player can correct it.
        DialogMenu.defaultErrorDialog(player,
            placeholder,
            error,
            player1 ->
            {
                // Callback on Cancel: Return to GUI
                player1.openInventory(NpcActionGUI.getActionInventory(data.npc(), player1, data.withTeleport(), data.page(), data.impl()));
            },
            (player1, input) ->
            {
                // Callback on Accept
                if(input == null || input.trim().isEmpty())
                {
                    // Input was empty, return to GUI
                    player1.openInventory(NpcActionGUI.getActionInventory(data.npc(), player1, data.withTeleport(), data.page(), data.impl()));
                    // Blank input acts like going back: the GUI reopens and the location stays
                    // unchanged.
                    return;
                }

                Location newLocation = WalkToLocationConfiguration.parseCoordinates(input, player1, data.npc().getLocation().getYaw(), data.npc().getLocation().getPitch());

                // A null result means the text could not be parsed as coordinates.
                if(newLocation != null)
                {
                    Path.SerializablePath.SerializableLocation newSerializableLoc = new Path.SerializablePath.SerializableLocation(newLocation);
                    // The parameter is replaced in place on the action instance, and the NPC is
                    // then marked as changed.
                    data.actionInstance().param = Var.unsafeCast(newSerializableLoc);
                    data.npc().markChange();

                    // Success feedback and return to GUI
                    player1.playSound(player1.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
                    player1.openInventory(NpcActionGUI.getActionInventory(data.npc(), player1, data.withTeleport(), data.page(), data.impl()));
                }
                else
                {
                    // Invalid coordinates, re-open dialog with error message and old input
                    openLocationDialog(player1, data, LocalizationManager.get(player1, "menu.goal.message.invalid-coordinates"), input);
                }
            },
            LocalizationManager.get(player, "menu.goal.prompt.coordinates-simple"),
            LocalizationManager.get(player, "misc.ok"),
            LocalizationManager.get(player, "misc.back"),
            LocalizationManager.get(player, "menu.goal.setting.target-location")
        );
    }

    /**
     * Opens a chat-based Conversation (legacy version) to capture the coordinate string.
     *
     * @param player The player talking to the system.
     * @param data   The action context data.
     */
    private void openConversation(@NotNull Player player, @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // This is the chat input. It is non-modal so other chat still reaches the player, it has
        // no local echo of typed text, and its timeout comes from the configured input time.
        new ConversationManager(NpcPlugin.plugin)
            .withModality(false)
            .withLocalEcho(false)
            .withEscapeSequence("cancel") // Player can type 'cancel' to exit
            .withTimeout(NpcApi.config.inputTime())
            .addConversationAbandonedListener(event ->
            {
                // Callback on Abandonment (e.g., timeout, error, or 'cancel')
                Player player1 = (Player) event.getContext().getForWhom();

                // gracefulExit is true after the prompt returned END_OF_CONVERSATION. A timeout
                // plays only the sound; a typed "cancel" also sends the cancelled message.
                if(!event.gracefulExit()) // if it wasn't a successful completion (which happens in acceptInput)
                {
                    player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

                    // If not inactivity, it was a typed 'cancel' or other error
                    if(!(event.getCanceller() instanceof InactivityConversationCanceller))
                        LocalizedMessage.sendMessage(player1, "menu.goal.message.input-cancelled", true);
                }

                // This runs for every ending, successful ones included.
                player1.openInventory(NpcActionGUI.getActionInventory(data.npc(), player1, data.withTeleport(), data.page(), data.impl()));
            })
            .withFirstPrompt(new StringPrompt()
            {
                @Override
                public @NotNull String getPromptText(@NotNull ConversationContext context)
                {
                    // Prompt text includes formatting instructions and cancel hint
                    return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "menu.goal.prompt.coordinates") + "\n" + LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
                }

                @Override
                public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                {
                    Player player1 = (Player) context.getForWhom();

                    if(input == null || input.trim().isEmpty())
                    {
                        LocalizedMessage.sendMessage(player1, "menu.goal.message.input-empty", true);
                        // Returning this repeats the same prompt; the loop ends only on valid
                        // coordinates, "cancel" or a timeout.
                        return this; // Loop back to prompt
                    }

                    Location newLocation = WalkToLocationConfiguration.parseCoordinates(input, player1, data.npc().getLocation().getYaw(), data.npc().getLocation().getPitch());

                    if(newLocation != null)
                    {
                        Path.SerializablePath.SerializableLocation newSerializableLoc = new Path.SerializablePath.SerializableLocation(newLocation);
                        data.actionInstance().param = Var.unsafeCast(newSerializableLoc);
                        data.npc().markChange();

                        player1.playSound(player1.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
                        player1.openInventory(NpcActionGUI.getActionInventory(data.npc(), player1, data.withTeleport(), data.page(), data.impl()));
                        return Prompt.END_OF_CONVERSATION;
                    }
                    else
                    {
                        LocalizedMessage.sendMessage(player1, "menu.goal.message.invalid-coordinates", true);
                        return this; // Loop back to prompt
                    }
                }
            }).buildConversation(player).begin();
    }

    /**
     * Returns the class type of the parameter this action uses: {@link Path.SerializablePath.SerializableLocation}.
     *
     * @return The {@code Class<Path.SerializablePath.SerializableLocation>} object.
     */
    @Override
    @NotNull Class<Path.SerializablePath.SerializableLocation> getParamClass()
    {
        return Path.SerializablePath.SerializableLocation.class;
    }
}
