/*
 * Builds a list with one item stack for each material that is not legacy, not air and usable as an
 * item; load must run before getList, otherwise getList returns null.
 */
package de.prinevex.npc.plugin.utils;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ItemList
{
    private static List<ItemStack> list;

    public static void load()
    {
        // toList yields a list that cannot be modified, and load replaces the whole list on each
        // call.
        list = Arrays.stream(Material.values())
                .filter(material -> !material.isLegacy() && !material.isAir() && material.isItem())
                .map(ItemStack::new)
                .toList();

    }

    public static List<ItemStack> getList()
    {
        return list;
    }
}
