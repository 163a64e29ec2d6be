package de.prinevex.npc.plugin.utils;

import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.objects.NpcSkin;
import de.prinevex.npc.api.objects.Skin;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One-time migration of NPCs from the old plugins/NPC/NPC.yml file into current NPC objects.
 */
public class NpcUpdater
{
    /**
     * Converts NPCs stored in the old format, if such a file exists.
     * This method reads the old NPC data from a YAML file and creates new NPC objects
     * with the current format. After transferring the data, the old file is deleted.
     */
    public static void update()
    {
        // Path to the old NPC data file
        File file = Path.of("plugins", "NPC", "NPC.yml").toFile();

        // Return if the file does not exist
        if(!file.exists()) return;

        // Load the old NPC configuration from the YAML file
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Return if there is no data section in the file
        if(!config.contains("data")) return;

        // Iterate over all NPC entries in the old configuration
        for(String id : config.getConfigurationSection("data").getKeys(false))
        {
            // Any exception skips only this entry; the remaining NPCs are still converted.
            try
            {
                // Extract NPC data from the old configuration
                String world = config.getString("data." + id + ".world");
                double x = config.getDouble("data." + id + ".x");
                double y = config.getDouble("data." + id + ".y");
                double z = config.getDouble("data." + id + ".z");
                float yaw = (float) config.getDouble("data." + id + ".yaw");
                float pitch = (float) config.getDouble("data." + id + ".pitch");

                String name = config.getString("data." + id + ".name");
                String texture = config.getString("data." + id + ".texture");
                String signature = config.getString("data." + id + ".signature");

                // Create a new NPC object with the updated format
                NPC npc = new NPC(new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch),
                        NpcName.ofLegacy(name)); // Set the NPC name using legacy format

                npc.setOption(NpcOption.SKIN,
                        NpcSkin.of(new Skin("?", texture, signature))); // Set the NPC skin using texture and signature

                // A failure here leaves the NPC without a click action but still creates and shows
                // it.
                try
                {
                    // Extract additional data for NPC click actions
                    String action = config.getString("data." + id + ".action");
                    // A missing interaction or action key gives null, which throws below and lands
                    // in the catch.
                    String interaction = config.getString("data." + id + ".interaction");
                    String function = config.getString("data." + id + ".function");

                    // Determine the click action type ("all" maps to both click types)
                    ClickActionType type = interaction.equalsIgnoreCase("all") ? ClickActionType.BOTH : ClickActionType.valueOf(interaction.toUpperCase());

                    // Based on the action type, define the click behavior
                    switch(action.toLowerCase())
                    {
                        // Command execution when clicking the NPC
                        case "command" -> npc.setClickEvent(new NpcClickActionImpl().add(type, NpcClickActionImpl.PluginActionOptions.COMMAND, function.startsWith("/") ? function : "/" + function));

                        // Teleport player to the world when clicking the NPC
                        case "world" ->
                        {
                            // An unloaded or unknown world makes getWorld return null and throws,
                            // so no click action is set.
                            Location location = Bukkit.getWorld(function).getSpawnLocation(); // Get the world's spawn location
                            // A spawn at 0.5, 64.0, 0.5 with yaw 0 and pitch 0 gives "/execute in
                            // <world key> run tp @s 0.5 64.0 0.5 0.0 0.0".
                            npc.setClickEvent(new NpcClickActionImpl().add(type, NpcClickActionImpl.PluginActionOptions.COMMAND, "/execute in " + location.getWorld().getKey() + " run tp @s " + location.getX() + " " + location.getY() + " " + location.getZ() + " " + location.getYaw() + " " + location.getPitch()));
                        }

                        // Send player to the server when clicking the NPC
                        case "server" -> npc.setClickEvent(new NpcClickActionImpl().add(type, NpcClickActionImpl.PluginActionOptions.SERVER, function));

                        // Any other action value leaves the NPC without a click action.
                        default ->
                        {
                        }
                    }
                }
                catch(Exception ignored) {}

                // Shown only after skin and click action are set, so players first see the
                // finished NPC.
                npc.showNpcToAllPlayers();
                config.set("data." + id, null);
            }
            catch(Exception exception)
            {
                Bukkit.getLogger().warning("Could not convert old NPC " + id + ": " + exception);
            }
        }

        // Entries that could not be converted stay in the old file for a later run.
        if(!config.getConfigurationSection("data").getKeys(false).isEmpty())
        {
            try
            {
                config.save(file);
            }
            catch(IOException exception)
            {
                Bukkit.getLogger().warning("Could not save old NPC file: " + exception);
            }
            return;
        }

        // Runs once every entry has been converted, so the old file is read only once.
        file.delete();
        // File.delete removes a directory only when it is empty, so the NPC folder stays if it
        // still holds other files.
        file.getParentFile().delete();
    }
}
