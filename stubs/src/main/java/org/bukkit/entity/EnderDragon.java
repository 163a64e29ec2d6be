// Part of the stand-in for the Minecraft server: the ender dragon.
package org.bukkit.entity;

public interface EnderDragon extends LivingEntity
{
}
