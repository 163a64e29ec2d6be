/*
 * Checks the click action editor from start to finish on a simulated server. Actions are either
 * added through menu slots or written straight into an NPC's JSON file, then run by clicking the
 * NPC outside edit mode. createNpc stores the new NPC's UUID in uuid, which the file paths and
 * reloadedId match against, so it runs first in every test. Results are read back as global
 * variables.
 */
package de.prinevex.npc.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Click actions: edit-mode clicks, the action editor and its option screens, and running the actions.
 */
class ClickActionTest extends ServerTest
{
    private static final Pattern ADD_ENTITY = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=\\S+ uuid=(\\S+)");

    // Slots of the "add action" list, sorted by name.
    private static final int COMMAND = 3, SET_VARIABLE = 8, STOP = 9, WAIT = 10;

    /**
     * UUID of the NPC this test created, set by createNpc.
     */
    private String uuid;

    @AfterEach
    void leave()
    {
        run("close");
        run("chat cancel");
        // If the toggle reports "on", edit mode was off, so a second toggle restores it. Either
        // way edit mode ends up off.
        if(String.join("", run("/npc edit")).contains("Edit mode on"))
            run("/npc edit");
    }

    /** Creates an NPC at Steve and gives its entity id. */
    private int createNpc()
    {
        // The NPC is made where Steve stands, and only the first spawn packet in the output is
        // read.
        Matcher m = ADD_ENTITY.matcher(String.join("\n", run("/npc create")));
        assertTrue(m.find());
        uuid = m.group(2);
        return Integer.parseInt(m.group(1));
    }

    /** Turns edit mode on, clicks the NPC and opens its click actions from the settings. */
    private void openActions(int id)
    {
        run("/npc edit");
        // One right click (an interact-at and an interact packet per hand) opens the menu once.
        List<String> lines = run("interact " + id + " right");
        assertEquals(1, lines.stream().filter(line -> line.startsWith("[inventory Steve]")).count(), lines.toString());
        run("tick 10");
        chat(run("click 42"), "Click actions");
    }

    private void addAction(int slot)
    {
        run("click 49");
        run("click " + slot);
    }

    private void input(String text)
    {
        // The text goes into the JSON unescaped, so it must not contain quotes or backslashes.
        run("dialog minecraft:ok {\"input\":\"" + text + "\"}");
    }

    private static String global(String name)
    {
        // The returned line still carries the chat prefix, so callers compare only its end or
        // strip the prefix.
        return chat(run("/npc variable get global " + name), name);
    }

    private static String shown()
    {
        return steve().describeOpenInventory();
    }

    /** Closes the editor and turns edit mode off. */
    private static void leaveEditMode()
    {
        run("close");
        chat(run("/npc edit"), "Edit mode off");
    }

    private int reloadedId() throws IOException
    {
        Matcher m = ADD_ENTITY.matcher(String.join("\n", run("/npc reload")));
        // A reload respawns all NPCs under new ids. The last spawn packet with this UUID gives the
        // id, and -1 fails the check.
        int id = -1;
        while(m.find())
            if(m.group(2).equals(uuid))
                id = Integer.parseInt(m.group(1));
        assertTrue(id >= 0);
        return id;
    }

    @Test
    void editModeClickEditsAndOtherwiseRunsCommandWithPlaceholder() throws IOException
    {
        int id = createNpc();
        // The command check is off only while the command is entered, and turned back on before
        // the NPC is clicked.
        run("/npc config avoid-command-check true");
        openActions(id);
        addAction(COMMAND);
        run("click 0");
        // {player} is stored as written and replaced by the clicker's name when run, so Steve's
        // click sets cmdSteve.
        input("npc variable set global cmd{player} 5");
        // The item shows only the start of the long command.
        assertTrue(shown().contains("0 COMMAND_BLOCK_MINECART Command Command: /npc variable set gl"));
        leaveEditMode();
        run("/npc config avoid-command-check false");

        // Saved with the NPC, and run as Steve's click outside edit mode.
        run("tick 5");
        assertTrue(Files.readString(DATA.toPath().resolve("NPC/" + uuid + ".json")).contains("\"command\": \"/npc variable set global cmd{player} 5\""));
        run("interact " + id + " right");
        run("tick 2");
        assertTrue(global("cmdSteve").endsWith("cmdSteve = 5.0"), global("cmdSteve"));
    }

    @Test
    void waitForTriggerResumesOnDialogClickAfterReorder()
    {
        int id = createNpc();
        openActions(id);
        addAction(COMMAND);
        run("click 0");
        input("npc variable set global trig 1");
        addAction(WAIT);
        run("click 1");
        run("click 14");
        run("click 14");
        input("go");
        run("click 18");

        // Middle click takes the wait up, a click on the command puts it in front.
        run("click 1 middle");
        run("click 0");
        String list = shown();
        assertTrue(list.contains("0 CLOCK") && list.contains("1 COMMAND_BLOCK_MINECART"), list);
        leaveEditMode();

        run("interact " + id + " right");
        run("tick 5");
        // Before the trigger arrives, the wait, now first, holds back the command.
        chat(run("/npc variable get global trig"), "No variable");
        // The dialog action with id npc:go answers the trigger named go and resumes the actions
        // after the wait.
        run("dialog npc:go {}");
        run("tick 2");
        assertTrue(global("trig").endsWith("trig = 1.0"));
    }

    @Test
    void dropKeyRemovesAnAction()
    {
        int id = createNpc();
        openActions(id);
        addAction(STOP);
        addAction(WAIT);
        // The drop key on slot 0 removes the stop action (shown as STRUCTURE_VOID), which moves
        // the wait up to slot 0.
        run("click 0 drop");
        String list = shown();
        assertTrue(list.contains("0 CLOCK") && !list.contains("STRUCTURE_VOID"), list);
        leaveEditMode();
    }

    @Test
    void runOnShowRunsWhenTheNpcIsShown() throws IOException
    {
        int id = createNpc();
        openActions(id);
        addAction(SET_VARIABLE);
        run("click 0");
        run("click 13");
        input("shown");
        run("click 15");
        input("$shown + 1");
        run("click 18");
        run("click 47");
        leaveEditMode();
        run("tick 5");

        // Reloading shows the NPC again, which runs the action once, so shown goes from unset to
        // 1.
        reloadedId();
        run("tick 2");
        assertTrue(global("shown").endsWith("shown = 1"));
    }

    @Test
    void expressionsConditionsLoopsAndStop() throws IOException
    {
        int id = createNpc();
        run("tick 5");
        Path file = DATA.toPath().resolve("NPC/" + uuid + ".json");
        // An action whose option is not registered is skipped, and a for loop with step 0 never runs its body.
        String actions = String.join(",",
                "{\"gone\":{}}",
                set("GlobalVariable", "x1", "2^3^2 + sqrt(16) - 3 * 2 + 'a'"),
                set("GlobalVariable", "xdiv", "(8 / 2) + 1"),
                "{\"loop:for\":{\"start\":\"1\",\"value\":\"4\",\"step\":\"0\",\"clickAction\":{\"actions\":[]}}}",
                "{\"loop:for\":{\"start\":\"1\",\"value\":\"4\",\"step\":\"1\",\"clickAction\":{\"actions\":[" + set("GlobalVariable", "xsum", "$xsum + $loop.index") + "]}}}",
                "{\"loop:while\":{\"value\":\"$xw < 3\",\"clickAction\":{\"actions\":[" + set("GlobalVariable", "xw", "$xw + 1") + ","
                        + set("GlobalVariable", "xwi", "$xwi + $loop.index") + "]}}}",
                set("LocalVariable", "xl", "7"),
                set("InstanceVariable", "xi", "$local.xl * 2"),
                set("GlobalVariable", "xscope", "$instance.xi + $global.xw"),
                "{\"condition\":{\"value\":\"$self.leftClick || !($xw == 3)\",\"clickAction\":{\"actions\":[" + set("GlobalVariable", "xbad", "1") + "]}}}",
                "{\"condition\":{\"value\":\"$self.rightClick && 1 < 2\",\"clickAction\":{\"actions\":[" + set("GlobalVariable", "xok", "1") + ",{\"stop\":{}}]}}}",
                set("GlobalVariable", "xafter", "1"));
        String json = Files.readString(file);
        // Appends the click event as one more top-level field of the saved NPC JSON.
        json = json.substring(0, json.lastIndexOf('}')) + ",\"clickEvent\":{\"class\":\"de.prinevex.npc.plugin.objects.NpcClickActionImpl\",\"data\":{\"actions\":[" + actions + "]}}}";
        Files.writeString(file, json);

        id = reloadedId();
        run("interact " + id + " right");
        run("tick 20");
        String values = String.join(", ", global("x1"), global("xdiv"), global("xsum"), global("xw"), global("xwi"), global("xscope"), global("xok"));
        // 2^3^2 is 2^9 = 512, plus 4, minus 6, plus 'a' as 97 gives 607. (8 / 2) + 1 gives 5. The
        // while loop runs three times with indices 0, 1 and 2, so xwi = 3. xl = 7 gives xi = 14,
        // and xscope = 14 + 3 = 17.
        assertEquals("x1 = 607, xdiv = 5, xsum = 6, xw = 3, xwi = 3, xscope = 17, xok = 1", values.replace("[chat Steve] [NPC] ", ""));
        chat(run("/npc variable get global xbad"), "No variable");
        // The left-click condition is false and !(3 == 3) is false, so xbad is never set. The stop
        // inside the second condition ends the run before xafter.
        chat(run("/npc variable get global xafter"), "No variable");
    }

    private static String set(String scope, String name, String value)
    {
        return "{\"variable\":{\"name\":\"" + name + "\",\"input\":\"" + value + "\",\"variableClass\":\"" + scope + "\"}}";
    }
}
