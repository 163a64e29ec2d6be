package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The before language files and config.yml: screens and messages show text, not keys, and the user's config
 * survives a new start.
 */
class ResourceTest extends ServerTest
{
    private static final Pattern RAW_KEY = Pattern.compile("(?<![A-Za-z0-9_.])(menu|command|actions|misc)\\.[a-z0-9][a-z0-9_.-]*");
    private static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player");
    private static final Path CONFIG = new File(DATA, "config.yml").toPath();

    @Test
    void screensAndMessagesShowNoRawKey()
    {
        List<String> seen = new ArrayList<>();
        for(String line : List.of("/npc version", "/npc config list", "/npc config debug", "/npc config input-time",
                "/npc config look-at-update-interval", "/npc config placeholder-timer", "/npc config avoid-command-check",
                "/npc config auto-update", "/npc exceptions", "/npc path list", "/npc tp 00000000-0000-0000-0000-0000000000ee"))
            seen.addAll(run(line));

        run("move 0.5 65 0.5");
        Matcher add = ADD_PLAYER.matcher(String.join("\n", run("/npc create")));
        if(!add.find())
            fail("No NPC shown");
        seen.addAll(run("/npc list"));
        run("tick 10");
        seen.add(steve().describeOpenInventory());
        if(!String.join("\n", run("/npc edit")).contains("Edit mode on"))
            run("/npc edit");
        // The settings, then each screen they open: goals, name display, click actions and the action list.
        for(String click : List.of("show", "click 36", "click 34 right", "click 42", "click 42\nclick 49"))
        {
            seen.addAll(run("interact " + add.group(1) + " right"));
            // The settings open row by row, one a tick.
            seen.addAll(run("tick 10"));
            for(String step : click.split("\n"))
                if(!step.equals("show"))
                    seen.addAll(run(step));
            seen.add(steve().describeOpenInventory());
            run("close");
        }
        seen.addAll(run("/npc edit"));

        assertTrue(seen.stream().anyMatch(l -> l.contains("Add action")), String.join("\n", seen));
        for(String line : seen)
        {
            Matcher raw = RAW_KEY.matcher(line);
            assertFalse(raw.find(), () -> "Raw key " + raw.group() + " in: " + line);
        }
    }

    @Test
    void secondStartKeepsTheEditedConfig() throws IOException
    {
        String before = Files.readString(CONFIG);
        try
        {
            Files.writeString(CONFIG, before.replaceAll("(?m)^input-time: .*$", "input-time: 42")
                    .replaceAll("(?m)^debug: .*$", "debug: true")
                    .replaceAll("(?m)^pathfinder-factory: .*$", "pathfinder-factory: BOUNDING_BOX 0.5")
                    .replaceAll("(?m)^walking-viewer-distance: .*\\n", ""));
            restart();
            run("tick 25");
            chat(run("/npc config input-time"), "[chat Steve] [NPC] Input time: 42 seconds");
            chat(run("/npc config debug"), "[chat Steve] [NPC] Debug: true");
            // A key the file lacks comes back with its before value; the edited ones stay.
            String config = Files.readString(CONFIG);
            assertTrue(config.contains("input-time: 42") && config.contains("debug: true"), config);
            assertTrue(config.contains("walking-viewer-distance: 64.0"), config);
            // A set value writes every setting back, the grid step of the pathfinder included.
            run("/npc config placeholder-timer 150");
            config = Files.readString(CONFIG);
            assertTrue(config.contains("pathfinder-factory: BOUNDING_BOX 0.5") && config.contains("placeholder-timer: 150"), config);

            // A config without check-path comes from a version too old to migrate: the plug-in refuses to start.
            Files.writeString(CONFIG, before.replaceAll("(?m)^check-path: .*\\n", ""));
            restart();
            run("tick 25");
            assertEquals(List.of(), run("/npc version").stream().filter(l -> l.contains("[NPC] Version")).toList());
        }
        finally
        {
            Files.writeString(CONFIG, before);
            restart();
            run("tick 25");
        }
        chat(run("/npc config input-time"), "[chat Steve] [NPC] Input time: " + before.replaceAll("(?s).*input-time: (\\d+).*", "$1") + " seconds");
    }
}
