// Part of the stand-in for the Minecraft server: the Bukkit side of a server entity (its location is kept here).
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public class CraftEntity implements Entity
{
    protected final net.minecraft.world.entity.Entity handle;
    protected final PermissibleBase permissions = new PermissibleBase(false);
    private final CraftPersistentDataContainer container = new CraftPersistentDataContainer();
    private Location location;

    public CraftEntity(net.minecraft.world.entity.Entity handle, Location location)
    {
        this.handle = handle;
        this.location = location.clone();
        if(handle != null)
            handle.setBukkitEntity(this);
    }

    public net.minecraft.world.entity.Entity getHandle()
    {
        return handle;
    }

    @Override public int getEntityId() { return handle.getId(); }
    @Override public UUID getUniqueId() { return handle.getUUID(); }
    /**
     * The location is this object's own copy, so only teleport changes it, whereas the server
     * reads it from the server entity's position.
     */
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public double getHeight() { return handle.getBoundingBox().getYsize(); }
    @Override public boolean isOnGround() { return handle.onGround(); }
    @Override public boolean isValid() { return !handle.isRemoved(); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return container; }

    /** Moves the entity; both the Bukkit location and the server entity follow. */
    @Override
    public boolean teleport(Location to)
    {
        // Teleport always succeeds and fires no event, even for players. The server refuses
        // removed entities and ones with passengers, and fires a cancellable PlayerTeleportEvent
        // for players.
        location = to.clone();
        if(handle != null)
        {
            if(to.getWorld() instanceof CraftWorld world)
                handle.setLevel(world.getHandle());
            handle.absSnapTo(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        }
        return true;
    }

    @Override
    public String getName()
    {
        return handle.getScoreboardName();
    }

    @Override
    public void sendMessage(String message)
    {
    }

    @Override
    public CommandSender.Spigot spigot()
    {
        return new CommandSender.Spigot()
        {
            @Override
            public void sendMessage(BaseComponent... components)
            {
            }
        };
    }

    @Override public boolean isOp() { return permissions.isOp(); }
    @Override public void setOp(boolean value) { permissions.setOp(value); }
    @Override public boolean hasPermission(String name) { return permissions.hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return permissions.addAttachment(plugin); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return permissions.addAttachment(plugin, name, value); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) { return permissions.addAttachment(plugin, name, value, ticks); }
    @Override public void removeAttachment(PermissionAttachment attachment) { permissions.removeAttachment(attachment); }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftEntity other && other.handle == handle;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(handle);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + getEntityId() + ", " + getName() + "}";
    }
}
