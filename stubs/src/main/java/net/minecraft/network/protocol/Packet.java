// Part of the stand-in for the Minecraft server: a network packet; its toString gives its main fields for the console.
package net.minecraft.network.protocol;

public interface Packet
{
}
