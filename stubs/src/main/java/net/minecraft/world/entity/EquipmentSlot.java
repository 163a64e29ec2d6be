// Part of the stand-in for the Minecraft server: the equipment slots of an entity.
package net.minecraft.world.entity;

public enum EquipmentSlot
{
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
