// Part of the stand-in for the Minecraft server: a player on the server, with the connection to its client (null for fake players).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.util.CraftChatMessage;

public class ServerPlayer extends Player
{
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile)
    {
        super(EntityTypes.PLAYER, level, gameProfile);
        this.server = server;
    }

    @Override
    public CraftPlayer getBukkitEntity()
    {
        return (CraftPlayer) super.getBukkitEntity();
    }

    @Override
    protected CraftEntity createBukkitEntity()
    {
        return new CraftPlayer(this, getScoreboardName(), getUUID(), getBukkitLocation());
    }

    /**
     * A command source for this player at its Bukkit location, with permission level 4 for operators.
     */
    public CommandSourceStack createCommandSourceStack()
    {
        return server.createCommandSourceStack(getBukkitEntity());
    }

    /**
     * Shows a chat message to the player, as its legacy text.
     */
    public void sendSystemMessage(Component message)
    {
        getBukkitEntity().sendMessage(CraftChatMessage.fromComponent(message));
    }
}
