package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Main;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in server once with the built plug-in jar, as the console does, and drives it as Steve.
 */
public abstract class ServerTest
{
    protected static final File JAR = new File("../NPC.jar");
    protected static final File DATA = new File("plugins/NPC");
    protected static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player uuid=(\\S+) pos=(\\S+ \\S+ \\S+)");

    @BeforeAll
    static void startServer() throws IOException
    {
        if(Bukkit.getServer() == null)
        {
            deleteTree(DATA.toPath());
            Main.start(JAR);
            // The API starts 20 ticks after the server has loaded.
            run("tick 25");
        }
    }

    /**
     * Stops the server and starts it again, keeping its files.
     */
    protected static void restart()
    {
        Main.stop();
        Main.start(JAR);
    }

    protected static CraftPlayer steve()
    {
        return (CraftPlayer) Bukkit.getPlayerExact("Steve");
    }

    /**
     * Runs one console line and gives what Steve received meanwhile.
     */
    protected static List<String> run(String line)
    {
        List<String> received = steve().received;
        int before = received.size();
        Main.run(line);
        synchronized(received)
        {
            return new ArrayList<>(received.subList(before, received.size()));
        }
    }

    /**
     * Runs one console line and waits up to 10 seconds for a line that Steve receives and that matches.
     */
    protected static String runAndWait(String line, Predicate<String> expected)
    {
        List<String> received = steve().received;
        int before = received.size();
        Main.run(line);
        for(int tries = 0; tries < 200; tries++)
        {
            synchronized(received)
            {
                for(String got : received.subList(before, received.size()))
                    if(expected.test(got))
                        return got;
            }
            Main.run("tick 1");
        }
        fail("Nothing expected received after '" + line + "': " + received.subList(before, received.size()));
        return null;
    }

    /**
     * Gives the tab completions the server's dispatcher offers Steve for a command line (without the slash).
     */
    protected static List<String> suggest(String line)
    {
        CommandDispatcher<CommandSourceStack> dispatcher = MinecraftServer.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, MinecraftServer.getServer().createCommandSourceStack(steve()));
        return dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList();
    }

    protected static Matcher added(List<String> lines)
    {
        return added(lines, null);
    }

    /**
     * Finds the add-entity packet of a player body, of the given UUID or of any.
     */
    protected static Matcher added(List<String> lines, String uuid)
    {
        for(String line : lines)
        {
            Matcher matcher = ADD_PLAYER.matcher(line);
            if(matcher.find() && (uuid == null || matcher.group(2).equals(uuid)))
                return matcher;
        }
        return fail("No NPC " + (uuid == null ? "" : uuid + " ") + "added in " + lines);
    }

    protected static String chat(List<String> lines, String part)
    {
        return lines.stream().filter(l -> l.contains(part)).findFirst()
                .orElseGet(() -> fail("No line with '" + part + "' in " + lines));
    }

    protected static void deleteTree(Path path) throws IOException
    {
        if(!Files.exists(path))
            return;
        try(Stream<Path> walk = Files.walk(path))
        {
            for(Path p : walk.sorted(Comparator.reverseOrder()).toList())
                Files.delete(p);
        }
    }
}
