// Part of the stand-in for the Minecraft server: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, Conversable, OfflinePlayer
{
    String getLocale();

    /** The address the player connects from, or null when unknown. */
    InetSocketAddress getAddress();

    boolean isSneaking();

    boolean isFlying();

    boolean performCommand(String command);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Plays the sound at the entity, following it. */
    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendBlockChange(Location location, BlockData data);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    void showDialog(Dialog dialog);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);

    @Override
    Spigot spigot();

    /** Chat in component form. */
    class Spigot extends CommandSender.Spigot
    {
        public void sendMessage(ChatMessageType position, BaseComponent... components)
        {
            throw new UnsupportedOperationException("Not a connected player");
        }
    }
}
