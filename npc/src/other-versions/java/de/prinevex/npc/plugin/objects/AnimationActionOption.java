package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Represents the animation click action on an NPC.
 * This action allows the NPC to play a predefined visual animation (e.g., swinging the main hand)
 * as a response to being clicked.
 * <p>
 * The animation type to be played is defined by the action's parameter of type {@link AnimatePacket.Animation}.
 */
public final class AnimationActionOption extends AbstractPluginActionOption<AnimatePacket.Animation>
{
    /**
     * Instances are Serializable; changing this value makes previously serialized instances fail
     * to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Private constructor to enforce the Singleton pattern via the static factory method.
     */
    private AnimationActionOption() { }

    /**
     * Retrieves the singleton instance of the {@link NpcClickActionImpl.PluginActionOptions} for this
     * Animation Action Type.
     *
     * @return The non-null {@code PluginActionOptions<AnimatePacket.Animation>} instance.
     */
    static NpcClickActionImpl.@NotNull PluginActionOptions<AnimatePacket.Animation> getAnimationAction()
    {
        // The constructor reference is invoked only on the first call; afterwards the stored
        // holder is returned.
        return getOption(AnimationActionOption.class, AnimationActionOption::new);
    }

    /**
     * Returns the localization key used for this action's name.
     *
     * @return The string "animation".
     */
    @Override
    String getName()
    {
        return "animation";
    }

    /**
     * Provides the default parameter for this action, which is
     * {@link AnimatePacket.Animation#SWING_MAIN_HAND}.
     *
     * @return A supplier of the default {@code AnimatePacket.Animation}.
     */
    @Override
    Supplier<AnimatePacket.Animation> getDefaultValue()
    {
        return () -> AnimatePacket.Animation.SWING_MAIN_HAND;
    }

    /**
     * Returns the concrete {@code NpcClickAction} logic that runs when the NPC is clicked.
     *
     * @param animation The specific animation type to be played.
     * @return A lambda that executes the animation playback for the clicking player.
     */
    @Override
    NpcClickAction getAction(AnimatePacket.Animation animation)
    {
        return event -> event.getNpc().playAnimation(event.getPlayer(), animation);
    }

    /**
     * Creates the visual representation (Item) for the action in the GUI.
     * The icon is an ItemFrame, and its lore displays a list of all available
     * animation types, with the currently selected one highlighted.
     *
     * @param animation The currently configured animation type.
     * @param player    The player viewing the GUI (for localization).
     * @return An {@code ItemBuilder} instance representing the action icon.
     */
    @Override
    ItemBuilder getIcon(AnimatePacket.Animation animation, Player player)
    {
        return new ItemBuilder(Material.ITEM_FRAME)
                .setLore(Arrays.stream(AnimatePacket.Animation.getCompatibleAnimations())
                        .map(compatibleAnimation ->
                        {
                            // The key is derived from the constant name, e.g. SWING_MAIN_HAND
                            // becomes actions.animation.swing-main-hand. Colours are stripped so
                            // only the prefix below decides the line's colour.
                            String animationName = ChatColor.stripColor(LocalizationManager.get(player, "actions.animation." + compatibleAnimation.name().replace("_", "-").toLowerCase()));
                            if(animation == compatibleAnimation)
                                return ChatColor.GOLD + "> " + animationName;

                            return ChatColor.GRAY + " " + animationName;
                        }).toList());
    }

    /**
     * Handles click events within the GUI to cycle through the compatible animation types.
     * <ul>
     * <li><b>Left click:</b> Cycles to the next animation.</li>
     * <li><b>Right click:</b> Cycles to the previous animation.</li>
     * </ul>
     * The item lore is dynamically updated to reflect the new selection, and sound feedback
     * is provided to the player.
     *
     * @param animation The current animation parameter.
     * @param data      The data object containing information about the GUI click.
     * @return The newly selected {@code AnimatePacket.Animation}, or the original if no change occurred.
     */
    @Override
    AnimatePacket.Animation getClickAction(AnimatePacket.Animation animation, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        AnimatePacket.Animation[] values = AnimatePacket.Animation.getCompatibleAnimations();
        int currentIndex = Arrays.asList(values).indexOf(animation);
        AnimatePacket.Animation newAnimation = animation;
        boolean changed = false;
        float pitch = 1f;

        if(data.event().getClick().isLeftClick())
        {
            // This wraps at the end: with three compatible animations at index 2, (2 + 1) % 3 = 0
            // selects the first. With a single entry the result equals the current value, so
            // nothing changes.
            newAnimation = values[(currentIndex + 1) % values.length]; // Cycle to next
            if(newAnimation != animation)
            {
                changed = true;
                pitch = 1.2f;
            }
        }
        else if(data.event().getClick().isRightClick())
        {
            // Adding values.length keeps the operand non-negative, since Java's % keeps the
            // dividend's sign. At index 0 with three entries, (0 - 1 + 3) % 3 = 2 instead of -1,
            // which would throw.
            newAnimation = values[(currentIndex - 1 + values.length) % values.length]; // Cycle to previous
            if(newAnimation != animation)
            {
                changed = true;
                pitch = 0.8f;
            }
        }

        if(changed)
        {
            Player p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, pitch);

            // Dynamically update the lore of the icon item in the inventory
            List<String> modifiedLore = new ArrayList<>();
            // This rebuilds the same lines as getIcon, gold "> " for the selection and gray " "
            // otherwise. Both must keep the same format, or the lore will look different after the
            // first click.
            for(AnimatePacket.Animation compatibleAnimation : AnimatePacket.Animation.getCompatibleAnimations())
            {
                modifiedLore.add((compatibleAnimation == newAnimation ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ") + ChatColor.stripColor(LocalizationManager.get((Player) data.event().getWhoClicked(), "actions.animation." + compatibleAnimation.name().replace("_", "-").toLowerCase())));
            }

            // The clicked item or its meta can be null. In that case the lore stays as it was, but
            // the sound and the change mark still apply.
            ItemStack current = data.event().getCurrentItem();
            if(current != null)
            {
                ItemMeta meta = current.getItemMeta();
                if(meta != null)
                {
                    meta.setLore(modifiedLore);
                    current.setItemMeta(meta);
                }
            }

            // Mark the NPC as changed
            data.npc().markChange();
        }
        else if(data.event().getClick().isLeftClick() || data.event().getClick().isRightClick())
        {
            // A left or right click that lands on the same animation gets a rejection sound. Other
            // click types play nothing and return the current value.
            Player p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
        }

        return newAnimation;
    }

    /**
     * Returns the class type of the parameter this action uses: {@link AnimatePacket.Animation}.
     *
     * @return The {@code Class<AnimatePacket.Animation>} object.
     */
    @Override
    @NotNull Class<AnimatePacket.Animation> getParamClass()
    {
        return AnimatePacket.Animation.class;
    }
}
