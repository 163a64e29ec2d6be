// Part of the stand-in for the Minecraft server: the packet that shows the items an entity wears and holds.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetEquipmentPacket(int entity, List<Map.Entry<EquipmentSlot, ItemStack>> slots) implements Packet
{
    @Override
    public String toString()
    {
        return "id=" + entity + " slots=" + slots.stream().map(slot -> slot.getKey() + "=" + slot.getValue()).toList();
    }
}
