/*
 * Exercises the /npc command tree: creating and editing NPCs with chained --options, variables in
 * the global, local and instance scopes, the wait and execute sub-commands, selectors with their
 * filters, tab completion, and the syntax errors given for bad input. Results are checked in chat
 * lines or in the saved NPC JSON files, which file finds by the name stored in legacy colour
 * codes. leave closes screens, cancels chat input and moves Steve back to 0.5, 65, 0.5 after each
 * test.
 */
package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The /npc sub-trees create, edit, variable, wait and execute, the NPC selectors, tab completion and syntax errors.
 */
class CommandTreeTest extends ServerTest
{
    /**
     * Folder holding one JSON file per NPC.
     */
    private static final File NPCS = new File(DATA, "NPC");

    @AfterEach
    void leave()
    {
        run("close");
        run("chat cancel");
        run("move 0.5 65 0.5");
    }

    @Test
    void createAppliesChainedOptions() throws IOException
    {
        // &a becomes the §a colour code, so the file stores the name as §aTreeAnn.
        chat(run("/npc create --name \"&aTreeAnn\" --glowing red --tags \"ta,tb\" --scale 2 --custom-data k v"), "[chat Steve] [NPC] NPC created.");
        String saved = file("§aTreeAnn");
        for(String entry : List.of("\"glowing\": \"RED\"", "\"scale\": 2.0", "\"ta\"", "\"tb\"", "\"k\""))
            assertTrue(saved.contains(entry), entry + " in " + saved);

        // A bare word is a plain name, an SNBT compound a styled one.
        run("/npc create --name TreeBare");
        // file fails the test when no NPC file has that name, so these calls alone check the
        // stored name.
        file("§fTreeBare");
        run("/npc create --name {text:\"TreeBlue\",color:blue}");
        file("§9TreeBlue");

        // A failing option is reported and the NPC is made without it.
        List<String> lines = run("/npc create --name TreePose --pose foo");
        chat(lines, "The NPC could not be created: pose");
        chat(lines, "NPC created.");
        // The NPC made despite the bad pose has no pose field at all.
        assertFalse(file("§fTreePose").contains("\"pose\""));
    }

    @Test
    void editOpensTheSettingsAndAppliesEveryOption() throws IOException
    {
        run("/npc create --name TreeEdit");
        // Without options, edit opens the settings screen titled with the NPC's name.
        chat(run("/npc edit TreeEdit"), "[inventory Steve] TreeEdit");
        run("close");

        chat(run("/npc edit TreeEdit --use-player-skin true --show-tab-list true --latency 5 --hide-nametag true --look-at-player 10"
                + " --visibility hidden --glowing blue --collision true --pose sleeping --scale 2 --list-order 3 --tags te --enabled false"
                + " --skin-parts \"hat cape\" --equipment head diamond_helmet --entity zombie {} --custom-data a 5 --name \"&cTreeEdit2\""
                + " --reload true"), "[chat Steve] [NPC] NPC changed.");
        // A reload writes the changed NPC before it reads the files again.
        run("/npc reload");
        String saved = file("§cTreeEdit2");
        // skin-parts given as "hat cape" is stored upper-case as CAPE,HAT, and the equipment item
        // by its material name.
        for(String entry : List.of("\"use-player-skin\": true", "\"show-tab-list\": true", "\"latency\": 5", "\"hide-nametag\": true",
                "\"look-at-player\": 10.0", "\"visibility\": \"HIDDEN\"", "\"glowing\": \"BLUE\"", "\"collision\": true", "\"pose\": \"SLEEPING\"",
                "\"scale\": 2.0", "\"list-order\": 3", "\"te\"", "\"enabled\": false", "\"skin-parts\": \"CAPE,HAT\"", "type: DIAMOND_HELMET", "\"entity\"",
                "\"a\""))
            assertTrue(saved.contains(entry), entry + " in " + saved);

        // Scale is limited to at most 16.0.
        chat(run("/npc edit TreeEdit2 --scale 100"), "Double must not be more than 16.0, found 100.0");
        chat(run("/npc edit TreeEdit2 --visibility foo"), "The change failed");
        chat(run("/npc edit TreeEdit2 --skin missing.png"), "The skin file was not found.");
        chat(run("/npc edit TreeNobody --latency 1"), "No NPCs were found matching that selector.");
    }

    @Test
    void variablesOfEachScope()
    {
        // Values are doubles, so 12 reads back as 12.0.
        chat(run("/npc variable set global treeG 12"), "Variable treeG set to 12.0.");
        chat(run("/npc variable get global treeG"), "treeG = 12.0");
        chat(run("/npc variable list global"), "treeG: 12.0 [Delete]");
        chat(run("/npc variable delete global treeG"), "Variable treeG deleted.");
        chat(run("/npc variable get global treeG"), "No variable named treeG.");

        run("/npc variable set local Steve treeL 3");
        chat(run("/npc variable get local Steve treeL"), "treeL = 3.0");
        // The list names its target as the delete and page buttons repeat it in their commands.
        chat(run("/npc variable list local Steve"), "Variables of local Steve, page 1/1:");
        run("/npc create --name TreeVar");
        run("/npc variable set instance TreeVar treeI 4");
        chat(run("/npc variable get instance TreeVar treeI"), "treeI = 4.0");

        chat(run("/npc variable set instance TreeNobody x 1"), "No NPCs were found");
        chat(run("/npc variable set local Nobody x 1"), "No player was found");
        chat(run("/npc variable help"), "Scopes: global, local <player>, instance <npc>");
        run("/npc variable delete local Steve treeL");
    }

    @Test
    void waitResumesTheActionWithItsValues() throws IOException
    {
        String uuid = added(run("/npc create --name TreeWait")).group(2);
        File file = new File(NPCS, uuid + ".json");
        String json = Files.readString(file.toPath());
        Files.writeString(file.toPath(), json.substring(0, json.lastIndexOf('}')) + ",\"clickEvent\":{\"class\":\"de.prinevex.npc.plugin.objects.NpcClickActionImpl\","
                + "\"data\":{\"actions\":[{\"wait\":{\"isTimeSelected\":false,\"command\":\"treego\"}},{\"variable\":{\"name\":\"treeW\","
                + "\"input\":\"$local.treego[0] + $local.treego[1]\",\"variableClass\":\"GlobalVariable\"}}]}}}");
        String id = added(run("/npc reload"), uuid).group(1);
        run("interact " + id + " right");
        run("tick 5");

        run("/npc wait Steve other 1");
        run("tick 2");
        chat(run("/npc variable get global treeW"), "No variable named treeW.");
        // With values 2 and 3 the action resumes: $local.treego[0] + $local.treego[1] = 2 + 3 = 5.
        // The earlier wait for "other" left it paused.
        run("/npc wait Steve treego 2 3");
        run("tick 2");
        chat(run("/npc variable get global treeW"), "treeW = 5");
        chat(run("/npc wait Nobody treego"), "No player was found");
    }

    @Test
    void executeForksPerNpcAndKeepsTheSelectedNpc() throws IOException
    {
        run("/npc create --name TreeEx1 --tags treeex");
        run("/npc create --name TreeEx2 --tags treeex");
        // Only the first forked source answers.
        List<String> lines = run("/npc execute as @a[tag=treeex] do edit @s --latency 7");
        assertEquals(1, lines.stream().filter(l -> l.contains("NPC changed.")).count(), lines.toString());
        // "at" and "rotated as" keep the NPC that "as" chose for @s.
        run("/npc execute as TreeEx1 at @s rotated as TreeEx2 do edit @s --list-order 8");
        run("/npc reload");
        assertTrue(file("§fTreeEx1").contains("\"latency\": 7") && file("§fTreeEx2").contains("\"latency\": 7"));
        assertTrue(file("§fTreeEx1").contains("\"list-order\": 8") && !file("§fTreeEx2").contains("\"list-order\""));

        lines = run("/npc execute positioned as @a[tag=treeex] do variable set global treePos 1");
        // Here both forks report, one line per NPC.
        assertEquals(2, lines.stream().filter(l -> l.contains("Variable treePos set to")).count(), lines.toString());
        // Outside execute as, @s has no NPC to refer to and is rejected.
        chat(run("/npc edit @s --latency 1"), "@s selector can only be used with 'execute as'");
    }

    @Test
    void selectorsAndTheirFilters()
    {
        run("move 5000.5 65 5000.5");
        run("/npc create --name TreeSelA --tags treesel");
        run("move 5003.5 65 5000.5");
        run("/npc create --name TreeSelB --tags \"treesel,treeb\" --pose sleeping");
        run("/npc variable set instance TreeSelA treeId 1");
        run("/npc variable set instance TreeSelB treeId 2");

        // Steve stands on TreeSelB, 3 blocks from TreeSelA, so nearest, @p and distance=..1 all
        // pick treeId 2.
        assertEquals("[2]", selected("@n"));
        assertEquals("[2]", selected("@p[tag=treesel]"));
        assertEquals("[1, 2]", selected("@a[tag=treesel]"));
        // tag=!treeb excludes TreeSelB.
        assertEquals("[1]", selected("@a[tag=treesel,tag=!treeb]"));
        assertEquals("[1]", selected("@a[tag=treesel,name=TreeSelA]"));
        assertEquals("[2]", selected("@a[tag=treesel,nbt={pose:sleeping}]"));
        assertEquals("[2]", selected("@a[tag=treesel,distance=..1]"));
        // limit=1 and @r each yield one value, whichever NPC it is.
        assertEquals(1, selected("@a[tag=treesel,limit=1]").split(",").length);
        assertEquals(1, selected("@r[tag=treesel]").split(",").length);
        assertEquals("[1]", selected("TreeSelA"));

        // edit takes a single NPC, so a selector that can match several is refused even before
        // matching.
        chat(run("/npc edit @a[tag=treesel]"), "Only one entity is allowed, but the provided selector allows more than one");
        chat(run("/npc edit @q"), "Unknown selector type");
        chat(run("/npc edit @a[distance=x]"), "Expected value or range of values");
    }

    @Test
    void tabCompletionOffersSubcommandsSelectorsAndValues()
    {
        run("/npc create --name TreeTab");
        assertTrue(suggest("npc ").containsAll(List.of("create", "edit", "execute", "variable", "wait")));
        List<String> npcs = suggest("npc edit ");
        // @s is offered only inside execute as.
        assertTrue(npcs.containsAll(List.of("@a", "@n", "@r", "TreeTab")) && !npcs.contains("@s"), npcs.toString());
        assertTrue(suggest("npc execute as TreeTab do edit ").contains("@s"));
        assertTrue(suggest("npc edit @a[ta").contains("@a[tag="));
        assertTrue(suggest("npc edit @a[nbt={po").contains("@a[nbt={pose:"));
        assertTrue(suggest("npc edit @a[nbt={pose:sl").contains("@a[nbt={pose:sleeping}"));
        assertEquals(List.of("blue"), suggest("npc edit TreeTab --glowing blu"));
        List<String> options = suggest("npc create --");
        // --reload belongs to edit and is not offered for create.
        assertTrue(options.containsAll(List.of("--name", "--glowing", "--skin")) && !options.contains("--reload"), options.toString());
        // After an option with its value, the next -- still offers the rest, such as --pose.
        assertTrue(suggest("npc create --scale 2 --").contains("--pose"));
        assertTrue(suggest("npc variable ").containsAll(List.of("list", "get", "set", "delete", "help")));
    }

    @Test
    void wrongArgumentsAnswerWithTheSyntaxError()
    {
        // The error also marks where parsing stopped with <--[HERE].
        List<String> lines = run("/npc edit \"TreeOpen");
        chat(lines, "Unclosed quoted string");
        chat(lines, "<--[HERE]");
        chat(run("/npc create --latency abc"), "Expected integer");
        chat(run("/npc variable set global x abc"), "Expected double");
        // wait targets players, so @e is refused.
        chat(run("/npc wait @e x"), "Only players may be affected by this command");
        chat(run("/npc execute as"), "Unknown or incomplete command");
        chat(run("/npc edit TreeOpen --name {\"text\":"), "Invalid chat component");
    }

    /**
     * Gives the sorted instance variable treeId of each NPC the selector picks after "execute as".
     */
    private static String selected(String selector)
    {
        // Keeps only the lines holding "treeId = ", cuts the value after "= ", drops ".0" and
        // sorts, so two NPCs give "[1, 2]".
        return run("/npc execute as " + selector + " do variable get instance @s treeId").stream()
                .filter(l -> l.contains("treeId = ")).map(l -> l.substring(l.indexOf("= ") + 2).replace(".0", "")).sorted().toList().toString();
    }

    /**
     * Gives the file of the NPC with the given name (legacy text).
     */
    private static String file(String legacy) throws IOException
    {
        // Returns the first NPC file whose legacy name equals the given text exactly.
        for(File file : NPCS.listFiles())
        {
            String json = Files.readString(file.toPath());
            if(json.contains("\"legacy\": \"" + legacy + "\""))
                return json;
        }
        // fail always throws; its generic return type only lets it stand in the return statement.
        return fail("No NPC file named " + legacy);
    }
}
