// Part of the stand-in for the Minecraft server: the source of a command (sender, position, rotation, level, entity, permission level).
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.util.CraftChatMessage;

public class CommandSourceStack
{
    private final CommandSender sender;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSender sender, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              MinecraftServer server, Entity entity, boolean silent)
    {
        this.sender = sender;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withEntity(Entity entity)
    {
        return new CommandSourceStack(sender, worldPosition, rotation, level, permissionLevel, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position)
    {
        return new CommandSourceStack(sender, position, rotation, level, permissionLevel, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation)
    {
        return new CommandSourceStack(sender, worldPosition, rotation, level, permissionLevel, server, entity, silent);
    }

    /**
     * The position is kept as it is here; Minecraft returns the same source for the same level,
     * and otherwise scales x and z by the two dimensions' teleportation scale.
     */
    public CommandSourceStack withLevel(ServerLevel level)
    {
        return new CommandSourceStack(sender, worldPosition, rotation, level, permissionLevel, server, entity, silent);
    }

    public CommandSourceStack withPermission(int permissionLevel)
    {
        return new CommandSourceStack(sender, worldPosition, rotation, level, permissionLevel, server, entity, silent);
    }

    public CommandSourceStack withMaximumPermission(int permissionLevel)
    {
        return permissionLevel > this.permissionLevel ? withPermission(permissionLevel) : this;
    }

    public CommandSourceStack withSuppressedOutput()
    {
        return silent ? this : new CommandSourceStack(sender, worldPosition, rotation, level, permissionLevel, server, entity, true);
    }

    public boolean isSilent()
    {
        return silent;
    }

    public Vec3 getPosition()
    {
        return worldPosition;
    }

    public Vec2 getRotation()
    {
        return rotation;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public CommandSender getBukkitSender()
    {
        return sender;
    }

    /**
     * The position, rotation and world of this source as a Bukkit location.
     */
    public Location getBukkitLocation()
    {
        // A null level gives a location with no world here, where CraftBukkit returns null.
        return new Location(level == null ? null : level.getWorld(), worldPosition.x, worldPosition.y, worldPosition.z, rotation.y, rotation.x);
    }

    /**
     * Tells the sender, in red, that the command failed, unless the output is suppressed.
     */
    public void sendFailure(Component message)
    {
        // Only silence is checked here; Minecraft also asks whether the source accepts failures.
        if(!silent)
            sender.sendMessage(ChatFormatting.RED + CraftChatMessage.fromComponent(message));
    }
}
