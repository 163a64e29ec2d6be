// Part of the stand-in for the Minecraft server: the tracker entry of an entity (what its viewers are sent).
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class ServerEntity
{
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<?> broadcast;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<?> broadcast)
    {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
    }
}
