package de.prinevex.npc.plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Main;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console start: the plug-in is enabled with its steps logged, Steve joins, {@code /npc version} answers and
 * {@code stop} disables the plug-in.
 */
class ConsoleTest extends ServerTest
{
    @Test
    void versionStopAndStart()
    {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("NPC");
        String version = plugin.getDescription().getVersion();
        chat(run("/npc version"), "Version " + version + " on server version " + Bukkit.getBukkitVersion().split("-")[0] + ".");

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try
        {
            Main.stop();
            assertFalse(plugin.isEnabled());
            Main.start(JAR);
            Main.run("tick 25");
        }
        finally
        {
            System.setOut(out);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        for(String line : new String[] { "[NPC] Disabling NPC v" + version, "[NPC] Enabling NPC v" + version, "[NPC] Loading language files...",
                "[NPC] Loading NpcApi...", "[NPC] Loading paths...", "Steve (op) joined the game" })
            assertTrue(text.contains(line), "no '" + line + "' in the log:\n" + text);
        assertTrue(Bukkit.getPluginManager().getPlugin("NPC").isEnabled());
        assertTrue(steve().isOp());
    }
}
