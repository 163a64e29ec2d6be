// Part of the stand-in for the Minecraft server: an item's metadata (name, lore, enchantments, flags, data).
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable
{
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore lines, null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    int getEnchantLevel(Enchantment enchantment);

    /** Adds the enchantment; returns whether the meta changed. Levels above the maximum need ignoreLevelRestriction. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    void removeItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean isHideTooltip();

    /** Hides the whole tooltip of the item. */
    void setHideTooltip(boolean hideTooltip);

    /** Replaces the attribute modifiers; null removes them. */
    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
