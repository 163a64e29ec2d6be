// Part of the stand-in for the Minecraft server: the equipment slots of an entity.
package org.bukkit.inventory;

public enum EquipmentSlot
{
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
