/*
 * Checks the server's console start and stop with NPC, driving it through commands of its base
 * class. One test reads the /npc version reply, then redirects standard output across Main.stop
 * and Main.start to find the plug-in's disable, enable and loading lines and Steve's join. The
 * other compiles a second plug-in from the test sources and starts the server with both. That
 * plug-in adds a goal to a new NPC, and the test checks the goal runs again after a restart. Its
 * finally block always restarts with JAR alone, so later tests see the plain server.
 */
package de.prinevex.npc.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Main;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console start: the plug-in is enabled with its steps logged, Steve joins, {@code /npc version} answers and
 * {@code stop} disables the plug-in; another plug-in given beside it uses its API.
 */
class ConsoleTest extends ServerTest
{
    @Test
    void versionStopAndStart()
    {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("NPC");
        String version = plugin.getDescription().getVersion();
        // Only the part of the Bukkit version before its first hyphen is expected, so "X-Y-Z"
        // would give "X".
        chat(run("/npc version"), "Version " + version + " on server version " + Bukkit.getBukkitVersion().split("-")[0] + ".");

        // The real stream is kept so the finally block can restore it even when stop or start
        // throws; otherwise later output would keep going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush sends each printed line into the buffer at once, and the same charset is used
        // to decode it afterwards.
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
        // The plug-in is looked up by name again rather than reusing the object read before the
        // restart.
        assertTrue(Bukkit.getPluginManager().getPlugin("NPC").isEnabled());
        assertTrue(steve().isOp());
    }

    @Test
    void aPluginBesideNpcUsesTheApiAndItsGoalLoadsAgain() throws Exception
    {
        // Compiling before the stop means a failed compile leaves the running server untouched.
        File caller = compileCaller();
        Main.stop();
        Main.start(JAR, caller);
        // The UUID stays null until an NPC exists, so the finally block deletes a file only when
        // one was created.
        String uuid = null;
        try
        {
            run("tick 25");
            uuid = added(run("/npc create --name CallerNpc")).group(2);
            Plugin plugin = Bukkit.getPluginManager().getPlugin("Caller");
            UUID npc = UUID.fromString(uuid);
            // The caller plug-in's class comes from the compiled folder, so addGoal is reached by
            // reflection; callSyncMethod runs it on the server thread and get() waits for it to
            // finish.
            Bukkit.getScheduler().callSyncMethod(plugin, () -> plugin.getClass().getMethod("addGoal", UUID.class).invoke(plugin, npc)).get();
            String greeting = "Greetings from " + uuid;
            runAndWait("tick 1", line -> line.contains(greeting));

            // NPC reads the goal of the caller's class back from its file.
            Main.stop();
            // The caller folder is given again so that its goal class can be loaded when NPC reads
            // the saved goal.
            Main.start(JAR, caller);
            runAndWait("tick 1", line -> line.contains(greeting));
        }
        finally
        {
            Main.stop();
            // Removes the NPC file under DATA so the restarted server does not load the test's NPC
            // again.
            if(uuid != null)
                Files.delete(DATA.toPath().resolve("NPC/" + uuid + ".json"));
            Main.start(JAR);
            run("tick 25");
        }
    }

    /**
     * Compiles the caller plug-in of the test sources ({@code src/test/caller}) against NPC.jar into a class folder with its
     * plugin.yml.
     */
    private static File compileCaller() throws IOException
    {
        Path sources = Path.of("../../src/test/caller");
        File folder = new File("caller");
        // Earlier output is removed first, since Files.copy throws when plugin.yml already exists.
        deleteTree(folder.toPath());
        Files.createDirectories(folder.toPath());
        Files.copy(sources.resolve("plugin.yml"), folder.toPath().resolve("plugin.yml"));
        // The class path joins JAR with the test's own class path, so the caller compiles against
        // NPC's API and Bukkit.
        List<String> args = new ArrayList<>(List.of("-d", folder.getPath(), "-cp", JAR.getPath() + File.pathSeparator + System.getProperty("java.class.path")));
        try(Stream<Path> walk = Files.walk(sources))
        {
            walk.filter(path -> path.toString().endsWith(".java")).forEach(path -> args.add(path.toString()));
        }
        // Null streams make the compiler use the standard streams; a result of 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        return folder;
    }
}
