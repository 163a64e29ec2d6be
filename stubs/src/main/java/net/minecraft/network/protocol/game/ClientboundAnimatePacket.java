// Part of the stand-in for the Minecraft server: the packet that plays an entity animation (0 swings the main hand).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet
{
    public static final int SWING_MAIN_HAND = 0;
    public static final int WAKE_UP = 2;
    public static final int SWING_OFF_HAND = 3;
    public static final int CRITICAL_HIT = 4;
    public static final int MAGIC_CRITICAL_HIT = 5;
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action)
    {
        this.id = entity.getId();
        this.action = action;
    }

    @Override
    public String toString()
    {
        return "id=" + id + " action=" + action;
    }
}
