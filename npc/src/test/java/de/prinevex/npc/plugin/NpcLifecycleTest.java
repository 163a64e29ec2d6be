/*
 * Runs /npc commands on a test server and checks three things: the chat and packet lines they
 * produce, the JSON files in the NPC folder, and Steve's position. Most tests seed an NPC by
 * writing its file with writeNpc and then running /npc reload, which puts the NPC at 3.5 65 4.5.
 * The matcher from added gives group 1 as the entity id (used by interact and packet checks),
 * group 2 as the UUID (the file name) and group 3 as the position "x y z". Tests that move Steve
 * put him back at 0.5 65 0.5 yaw 0 before they end.
 */
package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The /npc commands that create, copy, move, list and reload NPCs and the settings, and the way NPCs reach their
 * viewers and their files.
 */
class NpcLifecycleTest extends ServerTest
{
    /**
     * NPC files are named <uuid>.json in this folder; tests write seeds here and read saved
     * results back.
     */
    private static final File NPCS = new File(DATA, "NPC");

    @Test
    void createSavesAndShowsTheNpc() throws IOException
    {
        // A new NPC takes the sender's place and facing, so the yaw 0 set here is the yaw=0.0
        // expected in the head packet below.
        run("move 0.5 65 0.5 0 0");
        List<String> lines = run("/npc create");
        chat(lines, "[chat Steve] [NPC] NPC created.");
        String uuid = added(lines).group(2);
        // Player-info and team names use "npc-" plus the first eight UUID characters, e.g.
        // npc-a1000000 for a1000000-0000-….
        chat(lines, "ClientboundPlayerInfoUpdatePacket add players=[npc-" + uuid.substring(0, 8));
        chat(lines, "ClientboundSetPlayerTeamPacket add team=npc-" + uuid.substring(0, 8) + " color=reset nametag=never collision=never");
        // A fresh NPC has flags 0, pose STANDING and skin_parts 127, the seven low bits all set.
        chat(lines, "ClientboundSetEntityDataPacket id=" + added(lines).group(1) + " data=[flags=0, pose=STANDING, skin_parts=127]");
        chat(lines, "ClientboundRotateHeadPacket id=" + added(lines).group(1) + " yaw=0.0");
        assertEquals("0.5 65.0 0.5", added(lines).group(3));
        // Saved files are pretty-printed with a space after each colon, unlike the compact seeds
        // from writeNpc, so checks include that space.
        assertTrue(Files.readString(new File(NPCS, uuid + ".json").toPath()).contains("\"editable\": true"));
        // Without the tab list option the entry goes again once the body is spawned.
        chat(run("tick 25"), "ClientboundPlayerInfoRemovePacket uuids=[" + uuid + "]");
    }

    @Test
    void reloadLoadsFilesWithTheirOptions() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000001";
        // Each option maps to a check below: glowing RED gives team colour red and flags=64,
        // collision true gives collision=always, scale 2.0 gives a scale attribute, and
        // show-tab-list keeps the tab entry.
        writeNpc(uuid, "ReloadBob", true, "\"glowing\":\"RED\",\"collision\":true,\"pose\":\"SLEEPING\",\"scale\":2.0,\"show-tab-list\":true");
        List<String> lines = run("/npc reload");
        chat(lines, "[chat Steve] [NPC] Plug-in reloaded.");
        // Selecting by UUID picks this NPC's add line even when other NPC files in the folder are
        // loaded too.
        Matcher add = added(lines, uuid);
        assertEquals("3.5 65.0 4.5", add.group(3));
        chat(lines, "team=npc-a1000000 color=red nametag=never collision=always");
        chat(lines, "ClientboundSetEntityDataPacket id=" + add.group(1) + " data=[flags=64, pose=SLEEPING");
        chat(lines, "ClientboundUpdateAttributesPacket id=" + add.group(1) + " attributes=[scale=2.0]");
        chat(lines, "text=\"ReloadBob\"");
        // With the tab list option the entry stays.
        assertFalse(String.join("\n", run("tick 25")).contains("ClientboundPlayerInfoRemovePacket uuids=[" + uuid + "]"));
    }

    @Test
    void copyPlacesAnEqualNpcAtTheSender() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000002";
        writeNpc(uuid, "CopyBob", true, "\"glowing\":\"BLUE\"");
        // A for loop keeps its start and step in the copy.
        Path file = new File(NPCS, uuid + ".json").toPath();
        String json = Files.readString(file);
        // Cuts the seed before its last closing brace and appends a clickEvent, so the file stays
        // one JSON object; the for loop holds start 1, value 4 and step 2.
        Files.writeString(file, json.substring(0, json.lastIndexOf('}')) + ",\"clickEvent\":{\"class\":\"de.prinevex.npc.plugin.objects.NpcClickActionImpl\","
                + "\"data\":{\"actions\":[{\"loop:for\":{\"start\":\"1\",\"value\":\"4\",\"step\":\"2\",\"clickAction\":{\"actions\":[]}}}]}}}");
        // Reload so the edited file is what the copy starts from.
        run("/npc reload");
        run("move 7.5 65 7.5");
        List<String> lines = run("/npc copy " + uuid);
        chat(lines, "[chat Steve] [NPC] NPC copied.");
        Matcher add = added(lines);
        // The copy gets a fresh UUID and Steve's position, and the source file is kept.
        assertNotEquals(uuid, add.group(2));
        assertEquals("7.5 65.0 7.5", add.group(3));
        chat(lines, "color=blue");
        String saved = Files.readString(new File(NPCS, add.group(2) + ".json").toPath());
        assertTrue(saved.contains("\"glowing\": \"BLUE\"") && saved.contains("CopyBob"), saved);
        assertTrue(saved.contains("\"loop:for\"") && saved.contains("\"step\""), saved);
        assertTrue(new File(NPCS, uuid + ".json").exists());

        // An unknown UUID gives this message and adds no NPC.
        chat(run("/npc copy a1000000-0000-4000-8000-0000000000ff"), "[chat Steve] No NPC found with that UUID");
        run("move 0.5 65 0.5 0 0");
    }

    @Test
    void editModeOpensTheSettingsAndChangesReachTheViewer() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000003";
        writeNpc(uuid, "EditBob", true, "");
        String id = added(run("/npc reload"), uuid).group(1);
        chat(run("/npc edit"), "[chat Steve] [NPC] Edit mode on: click an NPC to edit it.");
        // In edit mode a right click on the NPC opens an inventory titled with its name.
        chat(run("interact " + id + " right"), "[inventory Steve] EditBob");
        // The screen fills row by row over the next ticks.
        run("tick 10");
        // Slot 2 toggles the collision: the NPC is sent anew with the new team rule.
        List<String> lines = run("click 2");
        // The comma after the id means the removal packet lists at least one more id after the
        // NPC's.
        chat(lines, "ClientboundRemoveEntitiesPacket ids=[" + id + ",");
        chat(lines, "team=npc-a1000000 color=reset nametag=never collision=always");
        // Closing saves the change in the background.
        run("close");
        File file = new File(NPCS, uuid + ".json");
        // Polls for up to 40 ticks, stopping once the background save has written collision true.
        for(int tries = 0; tries < 40 && !Files.readString(file.toPath()).contains("\"collision\": true"); tries++)
            run("tick 1");
        // Checks again because the loop also ends when the 40 tries run out.
        assertTrue(Files.readString(file.toPath()).contains("\"collision\": true"));

        chat(run("/npc edit"), "[chat Steve] [NPC] Edit mode off.");
        // With edit mode off, the same click opens no inventory.
        assertFalse(String.join("\n", run("interact " + id + " right")).contains("[inventory Steve]"));
    }

    @Test
    void tpMovesTheSenderToTheNpc() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000004";
        writeNpc(uuid, "TpBob", true, "");
        run("/npc reload");
        chat(run("/npc tp " + uuid), "[chat Steve] [NPC] Teleported to TpBob.");
        Location at = steve().getLocation();
        assertEquals(List.of(3.5, 65.0, 4.5), List.of(at.getX(), at.getY(), at.getZ()));

        // For tp, an unknown UUID gets a different message than for copy.
        chat(run("/npc tp a1000000-0000-4000-8000-0000000000ff"), "No NPC with the id a1000000-0000-4000-8000-0000000000ff.");
        run("move 0.5 65 0.5 0 0");
    }

    @Test
    void tphereMovesTheNpcToTheSender() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000005";
        writeNpc(uuid, "HereBob", true, "\"pose\":\"SITTING\"");
        String id = added(run("/npc reload"), uuid).group(1);
        run("move 9.5 65 9.5");
        List<String> lines = run("/npc tphere " + uuid);
        chat(lines, "[chat Steve] [NPC] Moved HereBob to you.");
        // tphere removes the old body and adds a new one at Steve's spot.
        chat(lines, "ClientboundRemoveEntitiesPacket ids=[" + id + ",");
        Matcher add = added(lines);
        assertEquals("9.5 65.0 9.5", add.group(3));
        // The moved NPC gets a new UUID: the old file is gone and the new one keeps the pose.
        assertFalse(new File(NPCS, uuid + ".json").exists());
        assertTrue(Files.readString(new File(NPCS, add.group(2) + ".json").toPath()).contains("\"pose\": \"SITTING\""));

        // The old UUID no longer names an NPC after the move.
        chat(run("/npc tphere " + uuid), "No NPC with the id " + uuid + ".");
        run("move 0.5 65 0.5 0 0");
    }

    @Test
    void npcLooksAtViewersInRangeOnly() throws IOException
    {
        String uuid = "a1000000-0000-4000-8000-000000000009";
        // look-at-player sets a range of 10 blocks.
        writeNpc(uuid, "LookBob", true, "\"look-at-player\":10.0");
        // From here the NPC at 3.5 65 4.5 is about 37.5 blocks away (27 on x, 26 on z), out of
        // range, so nothing turns it at load.
        run("move 30.5 65 30.5");
        String id = added(run("/npc reload"), uuid).group(1);
        // Now 3 blocks along +x from the NPC, in range; the head turns to yaw -90.0, which faces
        // +x.
        run("move 6.5 65 4.5");
        chat(run("tick 5"), "ClientboundRotateHeadPacket id=" + id + " yaw=-90.0");
        run("move 30.5 65 30.5");
        // These first ticks are not checked, so only the five ticks after them must show no head
        // turn for this id.
        run("tick 3");
        assertFalse(String.join("\n", run("tick 5")).contains("ClientboundRotateHeadPacket id=" + id + " "));
        run("move 0.5 65 0.5 0 0");
    }

    @Test
    void configGetsSetsSavesAndReloads() throws IOException
    {
        File config = new File(DATA, "config.yml");
        chat(run("/npc config debug true"), "Debug set to true.");
        chat(run("/npc config debug"), "Debug: true");
        chat(run("/npc config avoid-command-check true"), "Avoid command check set to true.");
        chat(run("/npc config look-at-update-interval 7"), "Look-at update interval set to 7 ticks.");
        chat(run("/npc config input-time 12"), "Input time set to 12 seconds.");
        chat(run("/npc config auto-update false"), "Auto update set to false.");
        chat(run("/npc config placeholder-timer 40"), "Placeholder timer set to 40 ticks.");
        String saved = Files.readString(config.toPath());
        // check-path and pathfinder-factory are never set here but must also appear in the written
        // file.
        for(String entry : List.of("debug: true", "avoid-command-check: true", "look-at-update-interval: 7", "input-time: 12",
                "auto-update: false", "placeholder-timer: 40", "check-path: true", "pathfinder-factory: ASTAR"))
            assertTrue(saved.contains(entry), entry + " in " + saved);
        // Negative values are rejected and the stored value stays 12.
        chat(run("/npc config input-time -1"), "Integer must not be less than 0, found -1");
        // config list sends exactly six chat lines to Steve.
        assertEquals(6, run("/npc config list").stream().filter(l -> l.startsWith("[chat Steve]")).count());

        // A value changed in the file counts after config reload.
        Files.writeString(config.toPath(), saved.replace("input-time: 12", "input-time: 33"));
        chat(run("/npc config reload"), "Config reloaded.");
        chat(run("/npc config input-time"), "Input time: 33 seconds");

        // config.yml outlives this test, so each changed option is set again here.
        run("/npc config debug false");
        run("/npc config avoid-command-check false");
        run("/npc config look-at-update-interval 2");
        run("/npc config input-time 60");
        run("/npc config auto-update true");
        run("/npc config placeholder-timer 100");
    }

    @Test
    void listOpensTheNpcList()
    {
        List<String> lines = run("/npc list");
        chat(lines, "[chat Steve] [NPC] Loading the NPC list...");
        chat(lines, "[inventory Steve] NPCs (");
        run("close");
    }

    @Test
    void versionNamesPluginAndServerVersion()
    {
        chat(run("/npc version"), "[chat Steve] [NPC] Version 4.0.0 on server version 26.2.");
    }

    @Test
    void exceptionsPageShowAndDeleteFilesThatFailToLoad() throws IOException
    {
        // Eleven broken files, one more than the ten entries a page shows, so there are two pages.
        NPCS.mkdirs();
        for(int i = 0; i < 11; i++)
            Files.writeString(new File(NPCS, "broken-" + i + ".json").toPath(), "{broken");
        run("/npc reload");
        List<String> lines = run("/npc exceptions");
        chat(lines, "Saved exceptions, page 1/2:");
        // Each entry line ends with its Show and Delete buttons.
        assertEquals(10, lines.stream().filter(l -> l.endsWith(".json [Show] [Delete]")).count());
        chat(lines, "[chat Steve] [Next]");
        // A page past the end shows the last page.
        lines = run("/npc exceptions 5");
        chat(lines, "Saved exceptions, page 2/2:");
        assertEquals(1, lines.stream().filter(l -> l.endsWith(".json [Show] [Delete]")).count());
        chat(lines, "[chat Steve] [Prev]");

        chat(run("/npc exceptions show broken-3.json"), "The stack trace was printed to the console.");
        chat(run("/npc exceptions show nothing.json"), "No exception with that name.");
        for(int i = 0; i < 11; i++)
        {
            chat(run("/npc exceptions delete broken-" + i + ".json"), "Exception deleted.");
            // Deleting an exception also removes the broken file itself.
            assertFalse(new File(NPCS, "broken-" + i + ".json").exists());
        }
        // A second delete finds nothing, and with all eleven gone the list is empty.
        chat(run("/npc exceptions delete broken-0.json"), "No exception with that name.");
        chat(run("/npc exceptions"), "No saved exceptions.");
    }

    @Test
    void npcsLoadAgainAfterARestart()
    {
        run("move 0.5 65 0.5 0 0");
        String uuid = added(run("/npc create")).group(2);
        restart();
        // After the restart the NPC made before must be added again with the same UUID, which
        // shows it was loaded from its file.
        runAndWait("tick 1", l -> l.contains("ClientboundAddEntityPacket") && l.contains("uuid=" + uuid));
    }

    @Test
    void joiningPlayersSeeTheNpcsTheyMaySee() throws IOException
    {
        writeNpc("a1000000-0000-4000-8000-000000000006", "SeenBob", true, "");
        writeNpc("a1000000-0000-4000-8000-000000000007", "OffBob", false, "");
        writeNpc("a1000000-0000-4000-8000-000000000008", "HiddenBob", true, "\"visibility\":\"HIDDEN\"");
        List<String> lines = run("/npc reload");
        // An admin sees a disabled NPC with the disabled message under its name; a hidden one is sent to nobody.
        added(lines, "a1000000-0000-4000-8000-000000000007");
        // Steve, the sender, sees the disabled NPC with a DISABLED line under the name, while the
        // hidden one is absent from the reload output.
        chat(lines, "text=\"OffBob\nDISABLED\"");
        assertFalse(String.join("\n", lines).contains("uuid=a1000000-0000-4000-8000-000000000008"));

        // Alex is a second player; alex.received holds the packet lines sent to him.
        run("join Alex");
        CraftPlayer alex = (CraftPlayer) Bukkit.getPlayerExact("Alex");
        String got = String.join("\n", alex.received);
        assertTrue(got.contains("uuid=a1000000-0000-4000-8000-000000000006"), got);
        // Alex sees only the enabled, visible NPC: the disabled and hidden ones are never sent to
        // him.
        assertFalse(got.contains("uuid=a1000000-0000-4000-8000-000000000007"), got);
        assertFalse(got.contains("uuid=a1000000-0000-4000-8000-000000000008"), got);
        // Remembers the count so only packets sent after the quit are examined.
        int before = alex.received.size();
        run("quit Alex");
        assertTrue(String.join("\n", alex.received.subList(before, alex.received.size())).contains("ClientboundRemoveEntitiesPacket"));
    }

    /**
     * Writes a compact NPC file at 3.5 65 4.5 yaw 90 with the given name and enabled flag; options
     * is pasted raw inside the options object, so it must be JSON members without braces, and an
     * empty string leaves that object empty.
     */
    private static void writeNpc(String uuid, String name, boolean enabled, String options) throws IOException
    {
        NPCS.mkdirs();
        Files.writeString(new File(NPCS, uuid + ".json").toPath(), "{\"uuid\":\"" + uuid + "\",\"createdAt\":1700000000000,"
                + "\"location\":{\"world\":\"world\",\"x\":3.5,\"y\":65.0,\"z\":4.5,\"yaw\":90.0,\"pitch\":0.0},"
                + "\"name\":{\"kind\":\"static\",\"legacy\":\"" + name + "\"},\"enabled\":" + enabled + ",\"editable\":true,\"customData\":{},"
                + "\"options\":{\"00000000-0000-0000-0000-000000000000\":{" + options + "}}}");
    }
}
