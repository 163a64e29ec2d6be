/*
 * Runs two repeating Bukkit tasks whose handles sit in static fields, so start and stop can be
 * called in any order and any number of times. On each run, both tasks walk every managed NPC and
 * each of its online viewers. One task sends rotation packets to each viewer in range so the NPC
 * faces that viewer. The other shows the NPC again to viewers that need a refresh.
 */
package de.prinevex.npc.api.scheduler;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.packets.MoveEntityPacket;
import de.prinevex.npc.api.wrapper.packets.RotateHeadPacket;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * The repeating tasks of the API: NPCs turn their heads to nearby viewers every
 * {@link de.prinevex.npc.api.objects.NpcConfig#lookAtTimer()} ticks, and NPCs whose name or skin
 * holds placeholders are shown anew every {@link de.prinevex.npc.api.objects.NpcConfig#placeholderTimer()}
 * ticks when the placeholders give something new. The intervals are read from
 * {@link NpcApi#config} when the tasks start.
 */
public final class Tasks
{
    private static BukkitTask lookAtTask;
    private static BukkitTask placeholderTask;

    private Tasks()
    {
    }

    /**
     * Starts both tasks. Tasks that already run are stopped first.
     */
    public static void start()
    {
        stop();
        // The interval is clamped to one tick, so a zero or negative value in the config still
        // repeats every tick.
        lookAtTask = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, Tasks::lookAtPlayers, 0, Math.max(1, NpcApi.config.lookAtTimer()));
        placeholderTask = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, Tasks::refreshPlaceholders, 0, Math.max(1, NpcApi.config.placeholderTimer()));
    }

    /**
     * Stops both tasks.
     */
    public static void stop()
    {
        if(lookAtTask != null)
            lookAtTask.cancel();
        if(placeholderTask != null)
            placeholderTask.cancel();
        // Both fields are cleared after cancelling, so a repeated stop, or the stop inside start,
        // finds nothing left to cancel.
        lookAtTask = null;
        placeholderTask = null;
    }

    private static void lookAtPlayers()
    {
        for(NPC npc : NpcManager.getList())
        {
            if(npc.isWalking())
                continue;
            for(UUID uuid : npc.getViewers())
            {
                Player player = Bukkit.getPlayer(uuid);
                if(player == null)
                    continue;
                // The range is an option read per viewer; a value of zero or less turns looking
                // off for that viewer.
                double range = npc.getOption(NpcOption.LOOK_AT_PLAYER, player);
                Location eyes = npc.getLocation().add(0, npc.getEyeHeight(player), 0);
                // The world check comes first because Bukkit throws when it compares distances
                // across worlds. Squared values avoid the square root: a range of 5 allows a
                // squared distance of 25.
                if(range <= 0 || !player.getWorld().equals(eyes.getWorld()) || player.getEyeLocation().distanceSquared(eyes) > range * range)
                    continue;

                Vector direction = player.getEyeLocation().toVector().subtract(eyes.toVector());
                // When the viewer's eyes sit at the NPC's eyes, there is no direction to face.
                if(direction.lengthSquared() < 1.0E-6)
                    continue;
                eyes.setDirection(direction);
                // Degrees become 256 steps per turn: 90 gives 64, and 270 gives 192, which the
                // byte cast wraps to -64, the same angle.
                byte yaw = (byte) (eyes.getYaw() * 256f / 360f);
                byte pitch = (byte) (eyes.getPitch() * 256f / 360f);
                WrappedServerPlayer connection = WrappedServerPlayer.fromPlayer(player);
                connection.sendPacket(new RotateHeadPacket(npc.entity, yaw));
                // The head packet turns only the head; this packet turns the body and sets the
                // pitch. Both go only to this viewer.
                connection.sendPacket(new MoveEntityPacket.Rot(npc.entity.getId(), yaw, pitch, npc.getServerPlayer().isOnGround()));
            }
        }
    }

    private static void refreshPlaceholders()
    {
        for(NPC npc : NpcManager.getList())
            for(UUID uuid : npc.getViewers())
            {
                Player player = Bukkit.getPlayer(uuid);
                if(player != null && npc.needsRefresh(player))
                    npc.showNPCToPlayer(player);
            }
    }
}
