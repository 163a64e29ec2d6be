// Part of the stand-in for the Minecraft server: the packet that seats entities on a vehicle entity.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet
{
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle)
    {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }

    @Override
    public String toString()
    {
        return "vehicle=" + vehicle + " passengers=" + Arrays.toString(passengers);
    }
}
