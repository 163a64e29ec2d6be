/*
 * Tests NPC movement commands and movement recordings through the console commands of the base
 * class and the files under DATA/movements. NPCs are created at Steve's place, and their entity
 * ids are read from the player spawn packets Steve receives. Moves and replays are then checked by
 * the position sync packets sent during the following ticks. The record helper walks Steve two
 * blocks east, with pauses, between a start and a stop. Recordings are then played by a temporary
 * NPC, the walk-path goal or the path click action. The editMode helper keeps toggling edit mode
 * until /npc edit reports the wanted state, which the screen-driven tests rely on.
 */
package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * /npc move and /npc movement: NPCs moved by steps, player movements recorded into files and replayed by a temporary NPC, by the
 * walk-path goal and by the path click action.
 */
class MovementTest extends ServerTest
{
    /**
     * Captures the entity id of a player spawn packet; it is how each test learns which NPC later
     * packets refer to.
     */
    private static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player");
    private static final File MOVEMENTS = new File(DATA, "movements");

    @Test
    void moveWalksAndTurnsSeveralNpcs()
    {
        run("move 300.5 65 300.5 0 0");
        String first = create();
        run("move 302.5 65 300.5 0 0");
        String second = create();
        // From Steve at 302.5, the selector's range of up to 3 blocks takes both NPCs, at
        // distances 2 and 0. Facing yaw 0, forward is +z, so 2 blocks take z from 300.5 to 302.5.
        chat(run("/npc move @a[distance=..3] forward 2 4"), "[chat Steve] [NPC] The NPC moves 2 blocks at speed 4.0.");
        List<String> lines = run("tick 10");
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + first + " pos=300.5 65.0 302.5");
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + second + " pos=302.5 65.0 302.5");

        // The NPCs stay where the move ended, so the turn is sent from there.
        lines = run("/npc move @a[distance=..3] turn 90");
        chat(lines, "[chat Steve] [NPC] The NPC turned by 90.0 degrees.");
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + first + " pos=300.5 65.0 302.5 rot=90.0");
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + second + " pos=302.5 65.0 302.5 rot=90.0");

        // The console has no entity to measure from; its selectors still find NPCs.
        Matcher add = ADD_PLAYER.matcher(String.join("\n", run("/npc create --name Turner")));
        assertTrue(add.find());
        // Turner stands at Steve's last place, 302.5 65 300.5; the console selects it by name
        // instead of by distance.
        chat(run("console npc move @a[name=Turner] turn 90"), "ClientboundEntityPositionSyncPacket id=" + add.group(1) + " pos=302.5 65.0 300.5 rot=90.0");
    }

    @Test
    void directionsFollowTheFacingAndJumpsLandAtTheStartHeight()
    {
        // Facing west (yaw 90): forward is -x and left is +z; a diagonal of 2 steps is 2 blocks long.
        run("move 320.5 65 320.5 90 0");
        String id = create();
        // Steve is then 10 blocks off on both x and z, about 14.14 blocks away, so the 11..15
        // range picks only this NPC.
        run("move 330.5 65 330.5");
        run("/npc move @a[distance=11..15] forward-left-jump 2 2");
        List<String> lines = run("tick 15");
        Matcher sync = Pattern.compile("ClientboundEntityPositionSyncPacket id=" + id + " pos=(\\S+) (\\S+) (\\S+) rot=(\\S+)").matcher(String.join("\n", lines));
        // Starts at 0 so the first packet's height always replaces it; it ends as the highest y
        // sent.
        double peak = 0;
        double[] last = null;
        while(sync.find())
        {
            // Each match overwrites last, so after the loop it holds the final position and
            // rotation.
            last = new double[]{Double.parseDouble(sync.group(1)), Double.parseDouble(sync.group(2)), Double.parseDouble(sync.group(3)),
                    Double.parseDouble(sync.group(4))};
            peak = Math.max(peak, last[1]);
        }
        if(last == null)
            fail("The NPC did not move: " + lines);
        // Two steps on a diagonal are 2 blocks long, so each axis moves 2/√2 = √2 ≈ 1.414: x down
        // (forward), z up (left). The final yaw is 45, and the height is back at 65.
        assertArrayEquals(new double[]{320.5 - Math.sqrt(2), 65, 320.5 + Math.sqrt(2), 45}, last, 1e-6);
        // A peak above 66 means the NPC rose more than a block over its start height of 65.
        assertTrue(peak > 66, "No jump: " + peak);

        // Less than one step is refused.
        assertFalse(String.join("\n", run("/npc move @a[distance=11..15] forward 0")).contains("The NPC moves"));
    }

    @Test
    void theRecordItemRecordsUntilUsedAgainAndSavesUnderTheTypedName() throws IOException
    {
        // Emptying the inventory makes the record item the one in the main hand.
        steve().getInventory().clear();
        run("move 340.5 65 340.5 0 0");
        run("/npc movement record");
        assertEquals("Start recording", ChatColor.stripColor(steve().getInventory().getItemInMainHand().getItemMeta().getDisplayName()));
        chat(run("use"), "[chat Steve] [NPC] Recording started.");
        assertEquals("Stop recording", ChatColor.stripColor(steve().getInventory().getItemInMainHand().getItemMeta().getDisplayName()));
        // The ticks before and after the move give the recording frames on both sides of it.
        run("tick 2");
        run("move 341.5 65 340.5 0 0");
        run("tick 2");
        chat(run("use"), "[dialog Steve] Save recording | Type a name for the recording. | input input");
        chat(run("dialog minecraft:ok {\"input\":\"\"}"), "The name must not be empty.");
        chat(run("dialog minecraft:ok {\"input\":\"item-walk\"}"), "[chat Steve] [NPC] Recording saved as item-walk.");
        assertTrue(new File(MOVEMENTS, "item-walk.rec").isFile());
        assertEquals("Start recording", ChatColor.stripColor(steve().getInventory().getItemInMainHand().getItemMeta().getDisplayName()));

        // The file is read back.
        List<String> lines = run("/npc movement details item-walk");
        chat(lines, "[chat Steve] Player: " + steve().getUniqueId());
        chat(lines, "[chat Steve] Interval: 1 ticks");
        // Every non-digit is stripped from the "Movements: " line, so "Movements: 5" becomes 5.
        // The 2+2 ticks and the move should give at least 4 frames.
        assertTrue(Integer.parseInt(chat(lines, "Movements: ").replaceAll("\\D", "")) >= 4, lines.toString());
        steve().getInventory().clear();
    }

    @Test
    void aPlayersRecordingIsListedPlayedAndDeleted()
    {
        record("walk-a", 360.5, 360.5);
        chat(run("/npc movement list"), "[chat Steve] - walk-a [Play] [Delete] [Details]");

        // A temporary NPC walks the recording from its first frame to its last and is removed again.
        List<String> lines = run("/npc movement play walk-a 4");
        chat(lines, "[chat Steve] [NPC] Playing walk-a.rec.");
        Matcher add = ADD_PLAYER.matcher(String.join("\n", lines));
        // Playback starts at the first recorded frame, Steve's start at 360.5 65 360.5.
        assertTrue(add.find() && String.join("\n", lines).contains("pos=360.5 65.0 360.5"), lines.toString());
        lines = run("tick 10");
        // The last frame is 2 blocks east, facing yaw 90, as record walked it; the temporary NPC
        // is removed afterwards.
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + add.group(1) + " pos=362.5 65.0 360.5 rot=90.0");
        chat(lines, "ClientboundRemoveEntitiesPacket ids=[" + add.group(1) + "]");

        // The console plays it for a named player.
        lines = run("console npc movement play walk-a Steve 4");
        assertTrue(ADD_PLAYER.matcher(String.join("\n", lines)).find(), lines.toString());
        // The ticks let that playback end before the file is deleted.
        run("tick 10");

        chat(run("/npc movement delete walk-a"), "[chat Steve] [NPC] Recording walk-a.rec deleted.");
        assertFalse(new File(MOVEMENTS, "walk-a.rec").exists());
        // The second delete fails because the file is already gone, and play then finds nothing.
        chat(run("/npc movement delete walk-a"), "[chat Steve] [NPC] Recording walk-a.rec could not be deleted.");
        chat(run("/npc movement play walk-a"), "[chat Steve] [NPC] Recording walk-a.rec not found.");

        // The console deletes one too.
        record("walk-b", 360.5, 362.5);
        run("console npc movement delete walk-b");
        assertFalse(new File(MOVEMENTS, "walk-b.rec").exists());
    }

    @Test
    void recordingRefusesSecondStartsTakenNamesAndNamesOutsideTheFolder() throws IOException
    {
        record("taken", 380.5, 380.5);
        // The original bytes are kept to show that the file is unchanged until the overwrite is
        // confirmed.
        byte[] taken = Files.readAllBytes(new File(MOVEMENTS, "taken.rec").toPath());

        run("/npc movement record start");
        chat(run("/npc movement record start Steve"), "[chat Steve] [NPC] A recording is already running.");
        // A name leading out of the movements folder is not saved; no escape.rec appears in DATA.
        chat(run("/npc movement record stop Steve \"../escape\""), "[chat Steve] [NPC] The recording could not be saved.");
        assertFalse(new File(DATA, "escape.rec").exists());
        // That stop ended the recording.
        chat(run("/npc movement record stop Steve other"), "[chat Steve] [NPC] No recording is running.");

        // A taken name is only replaced once the player confirms.
        run("/npc movement record start");
        run("move 380.5 65 390.5");
        chat(run("/npc movement record stop Steve taken"), "A recording with this name already exists. Overwrite it?");
        // The refused save leaves the file byte for byte as before.
        assertArrayEquals(taken, Files.readAllBytes(new File(MOVEMENTS, "taken.rec").toPath()));
        chat(run("dialog minecraft:confirm {}"), "[chat Steve] [NPC] Recording saved as taken.");
        assertFalse(Arrays.equals(taken, Files.readAllBytes(new File(MOVEMENTS, "taken.rec").toPath())));

        // A file that is no recording is not read.
        Files.writeString(new File(MOVEMENTS, "not-a-recording.rec").toPath(), "text");
        // The .rec extension alone is not enough; a text file is reported as no recording.
        chat(run("/npc movement details not-a-recording"), "[chat Steve] [NPC] No recording named not-a-recording.");

        // Without a player the sender's own recording stops; with overwrite a taken name is replaced at once.
        run("/npc movement record start");
        run("move 380.5 65 392.5");
        chat(run("/npc movement record stop own"), "[chat Steve] [NPC] Recording saved as own.");
        run("/npc movement record start");
        run("move 380.5 65 394.5");
        // The extra "true" replaces the existing "own" without asking.
        chat(run("/npc movement record stop own true"), "[chat Steve] [NPC] Recording saved as own.");
    }

    @Test
    void theWalkPathGoalReplaysARecording()
    {
        record("goal-walk", 400.5, 400.5);
        run("move 400.5 65 404.5");
        String id = createAndEdit();
        run("click 36");
        // The screens fill over several ticks, so clicks wait for them.
        run("tick 20");
        run("click 49");
        run("click 5");
        run("click 11");
        chat(run("dialog minecraft:ok {\"input\":\"goal-walk\"}"), "[chat Steve] [NPC] Path set to goal-walk.");
        run("click 26");
        run("close");
        editMode(false);
        // The NPC stands at 400.5 65 404.5, yet the packet shows the recording's end, 402.5 65
        // 400.5, so the replay uses the recorded places.
        chat(run("tick 10"), "ClientboundEntityPositionSyncPacket id=" + id + " pos=402.5 65.0 400.5 rot=90.0");

        // The goal is removed again.
        editMode(true);
        run("interact " + id + " right");
        run("tick 20");
        run("click 36");
        run("tick 20");
        run("click 10 right");
        chat(run("click 12"), "[chat Steve] Goal deleted.");
        run("close");
        editMode(false);
        // No sync packet for this id in 10 ticks shows the deleted goal no longer moves the NPC.
        assertFalse(String.join("\n", run("tick 10")).contains("ClientboundEntityPositionSyncPacket id=" + id + " "));
    }

    @Test
    void thePathActionReplaysARecordingOnClick()
    {
        record("action-walk", 420.5, 420.5);
        run("move 420.5 65 424.5");
        String id = createAndEdit();
        run("click 42");
        run("tick 20");
        run("click 49");
        run("click 11");
        run("click 0");
        run("click 11");
        chat(run("dialog minecraft:ok {\"input\":\"action-walk\"}"), "[chat Steve] [NPC] Path set to action-walk.");
        run("close");
        editMode(false);

        List<String> lines = run("interact " + id + " right");
        lines.addAll(run("tick 20"));
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + id + " pos=422.5 65.0 420.5 rot=90.0");
        // Without "change real location" the NPC is shown back at its place afterwards.
        assertTrue(String.join("\n", lines).matches("(?s).*pos=422\\.5 65\\.0 420\\.5.*pos=420\\.5 65\\.0 424\\.5.*"), lines.toString());

        // Loaded again from its file, the action still replays the recording.
        Matcher added = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player uuid=\\S+ pos=420\\.5 65\\.0 424\\.5").matcher(String.join("\n", run("/npc reload")));
        assertTrue(added.find());
        lines = run("interact " + added.group(1) + " right");
        lines.addAll(run("tick 20"));
        chat(lines, "ClientboundEntityPositionSyncPacket id=" + added.group(1) + " pos=422.5 65.0 420.5 rot=90.0");
    }

    /**
     * Records Steve walking two blocks east from the given place and saves it.
     */
    private static void record(String name, double x, double z)
    {
        run("move " + x + " 65 " + z + " 0 0");
        run("/npc movement record start");
        run("tick 2");
        // Steps of one block face yaw 90, with ticks between them so each becomes its own frame.
        run("move " + (x + 1) + " 65 " + z + " 90 0");
        run("tick 2");
        run("move " + (x + 2) + " 65 " + z + " 90 0");
        run("tick 2");
        chat(run("/npc movement record stop Steve " + name), "[chat Steve] [NPC] Recording saved as " + name + ".");
    }

    /**
     * Creates an NPC at Steve's place; gives its entity id.
     */
    private static String create()
    {
        Matcher add = ADD_PLAYER.matcher(String.join("\n", run("/npc create")));
        if(!add.find())
            fail("No NPC shown");
        return add.group(1);
    }

    /**
     * Creates an NPC at Steve's place and opens its settings in edit mode; gives its entity id.
     */
    private static String createAndEdit()
    {
        String id = create();
        editMode(true);
        chat(run("interact " + id + " right"), "[inventory Steve]");
        run("tick 20");
        return id;
    }

    private static void editMode(boolean on)
    {
        // /npc edit toggles the mode. If the first toggle's reply is not the wanted state, the
        // mode was already wanted, so a second toggle restores it, and its reply is asserted.
        String wanted = on ? "Edit mode on" : "Edit mode off";
        if(!String.join("\n", run("/npc edit")).contains(wanted))
            chat(run("/npc edit"), wanted);
    }
}
