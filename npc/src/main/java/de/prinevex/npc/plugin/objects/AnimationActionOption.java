/*
 * Defines the animation click action: its parameter is an animation value, defaulting to
 * swing-main-hand, and the action plays that animation for the clicking player. In the GUI, the
 * icon lists every animation with the current one highlighted. Left clicks step forward and right
 * clicks step backward through the animations, updating the clicked item's lore in place and
 * marking the NPC changed. The options object comes from the base class's per-class registry
 * through getAnimationAction.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public final class AnimationActionOption extends AbstractPluginActionOption<AnimatePacket.Animation>
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances are created only through the supplier passed in getAnimationAction.
     */
    private AnimationActionOption()
    {
    }

    static @NotNull NpcClickActionImpl.PluginActionOptions<AnimatePacket.Animation> getAnimationAction()
    {
        // The first call builds and caches the options object; later calls return the cached one
        // without calling the supplier again.
        return getOption(AnimationActionOption.class, AnimationActionOption::new);
    }

    @Override
    String getName()
    {
        return "animation";
    }

    @Override
    AnimatePacket.Animation getDefaultValue()
    {
        return AnimatePacket.Animation.SWING_MAIN_HAND;
    }

    @Override
    NpcClickAction getAction(AnimatePacket.Animation animation)
    {
        return event -> event.getNpc().playAnimation(event.getPlayer(), animation);
    }

    @Override
    ItemBuilder getIcon(AnimatePacket.Animation param, Player player)
    {
        return new ItemBuilder(Material.ITEM_FRAME)
                .setLore(
                        Arrays.stream(AnimatePacket.Animation.values())
                                .map(entry -> {
                                    // The key comes from the enum name, e.g. SWING_MAIN_HAND
                                    // becomes actions.animation.swing-main-hand; colors are
                                    // stripped so only the gold or gray prefix colors the line.
                                    String animationName = ChatColor.stripColor(LocalizationManager.get(player,
                                            "actions.animation." + entry.name().replace("_", "-").toLowerCase()));

                                    if (param == entry)
                                        return ChatColor.GOLD + "> " + animationName;
                                    else
                                        return ChatColor.GRAY + " " + animationName;
                                })
                                .toList()
                );
    }

    @Override
    AnimatePacket.Animation getClickAction(AnimatePacket.Animation param, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        AnimatePacket.Animation[] values = AnimatePacket.Animation.values();
        int currentIndex = param.ordinal();
        AnimatePacket.Animation newAnimation = param;
        boolean changed = false;
        float pitch = 1.0f;

        if (data.event().getClick().isLeftClick())
        {
            // Wraps around, so a left click on the last value selects ordinal 0.
            newAnimation = values[(currentIndex + 1) % values.length];
            if (newAnimation != param)
            {
                changed = true;
                pitch = 1.2f;
            }
        }
        else if (data.event().getClick().isRightClick())
        {
            // Adding values.length keeps the index non-negative; with four values, ordinal 0 gives
            // (0 - 1 + 4) % 4 = 3.
            newAnimation = values[(currentIndex - 1 + values.length) % values.length];
            if (newAnimation != param)
            {
                changed = true;
                pitch = 0.8f;
            }
        }

        if (changed)
        {
            Player p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, pitch);

            // Rebuilds the same lore as getIcon on the clicked item, so the open inventory shows
            // the new selection without being rebuilt.
            List<String> modifiedLore = new ArrayList<>();
            for (AnimatePacket.Animation entry : AnimatePacket.Animation.values())
                modifiedLore.add((entry == newAnimation ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ")
                        + ChatColor.stripColor(LocalizationManager.get(
                        (Player) data.event().getWhoClicked(),
                        "actions.animation." + entry.name().replace("_", "-").toLowerCase())));

            ItemStack current = data.event().getCurrentItem();

            if (current != null)
            {
                ItemMeta meta = current.getItemMeta();
                if (meta != null)
                {
                    meta.setLore(modifiedLore);
                    current.setItemMeta(meta);
                }
            }

            data.npc().markChange();
        }
        else if (data.event().getClick().isLeftClick() || data.event().getClick().isRightClick())
        {
            Player p = (Player) data.event().getWhoClicked();
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
        }
        return newAnimation;
    }

    @Override
    @NotNull Class<AnimatePacket.Animation> getParamClass()
    {
        return AnimatePacket.Animation.class;
    }
}
