package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

import java.util.Map;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * The packet that sends the equipment of an entity to the client. The server packet takes the slots
 * as a list of slot and item entries.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket"
)
public class SetEquipmentPacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entityId  The entity ID.
     * @param equipment The items by slot; a null item empties its slot.
     */
    public SetEquipmentPacket(int entityId, @NotNull Map<EquipmentSlot, ItemStack> equipment)
    {
        super(createInstance(SetEquipmentPacket.class, entityId, equipment.entrySet().stream()
                .map(entry -> Map.entry(Slot.valueOf(entry.getKey().name()).getHandle(), CraftItemStack.asNMSCopy(entry.getValue())))
                .toList()));
    }

    /**
     * The equipment slots, named as Bukkit names them.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.world.entity.EquipmentSlot"
    )
    private enum Slot implements EnumWrapper
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "MAINHAND")
        HAND,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "OFFHAND")
        OFF_HAND,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "FEET")
        FEET,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "LEGS")
        LEGS,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "CHEST")
        CHEST,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "HEAD")
        HEAD,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "BODY")
        BODY,
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SADDLE")
        SADDLE;

        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }

    /**
     * The server's converter between Bukkit and server item stacks.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "org.bukkit.craftbukkit.inventory.CraftItemStack"
    )
    private static final class CraftItemStack
    {
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "asNMSCopy"
        )
        private static Object asNMSCopy(ItemStack stack)
        {
            return invokeStaticWrappedMethod(stack);
        }
    }
}
