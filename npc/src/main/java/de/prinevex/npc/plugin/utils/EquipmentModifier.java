/*
 * Holds an editable copy of an equipment-slot-to-item map; put and remove change that copy and
 * return this, so calls can be chained before toMap hands back the result.
 */
package de.prinevex.npc.plugin.utils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EquipmentModifier
{
    private final Map<EquipmentSlot, ItemStack> equipment;

    public EquipmentModifier(Map<EquipmentSlot, ItemStack> equipment)
    {
        // The map is copied here, so edits never reach the caller's map; toMap returns the live
        // copy, so changes made after toMap are visible through it.
        this.equipment = new HashMap<>(equipment);
    }

    public EquipmentModifier put(EquipmentSlot slot, ItemStack item)
    {
        this.equipment.put(slot, item);
        return this;
    }

    public EquipmentModifier remove(EquipmentSlot slot)
    {
        this.equipment.remove(slot);
        return this;
    }

    public Map<EquipmentSlot, ItemStack> toMap()
    {
        return this.equipment;
    }
}
