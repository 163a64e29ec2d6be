/*
 * Lets any raw packet object be passed wherever a PacketWrapper.PacketHolder is expected.
 */
package de.prinevex.npc.api.wrapper.packets;

public class CustomPacket extends PacketWrapper.PacketHolder
{
    public CustomPacket(Object packet)
    {
        super(packet);
    }
}
