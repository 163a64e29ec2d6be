/*
 * Drives the NPC list and the settings screen by clicking slot numbers, then checks the packets
 * each click sends and what lands in the NPC's file. Each test makes its own NPC at a distinct x
 * and z through create or createAndEdit, which read the UUID from the add-player packet of /npc
 * create. Closing the screen saves in the background, so saved polls the file for up to 40 ticks
 * before asserting. After each test, leaveNothingOpen closes the screen, empties the cursor and
 * puts Steve back at 0.5 65 0.5.
 */
package de.prinevex.npc.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The NPC list, the settings screen with its pickers, and the name display options: each change reaches the viewer
 * and the NPC's file.
 */
class NpcSettingsScreenTest extends ServerTest
{
    /**
     * Group 1 is the entity id and group 2 the UUID; only player-type adds match, so the name
     * display entity is skipped.
     */
    private static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player uuid=(\\S+)");
    private static final File NPCS = new File(DATA, "NPC");

    @AfterEach
    void leaveNothingOpen()
    {
        run("close");
        // The equipment test puts items on the cursor, and this clears what is left.
        steve().setItemOnCursor(null);
        run("move 0.5 65 0.5 0 0");
    }

    @Test
    void settingsChangesReachTheViewerAndTheFile() throws IOException
    {
        String uuid = createAndEdit("ScrToggle", 60.5, 60.5);
        // Slot 20 adds the entry to the tab list.
        chat(run("click 20"), "ClientboundPlayerInfoUpdatePacket add players=[npc-" + uuid.substring(0, 8));
        // The entry stays in the tab list, also past the removal that the first show scheduled.
        assertFalse(String.join("\n", run("tick 25")).contains("ClientboundPlayerInfoRemovePacket uuids=[" + uuid + "]"));
        // Slot 28 hides the nametag, so the click must not send the name text; the file later
        // shows hide-nametag true.
        assertFalse(String.join("\n", run("click 28")).contains("text=\"ScrToggle\""));
        // The latency bars and the list order reach the player-list entry.
        chat(run("click 18"), "/" + uuid + " latency=100 order=0");
        chat(run("/npc edit ScrToggle --list-order 5"), "/" + uuid + " latency=100 order=5");

        // Steppers stop at their bounds and a middle click gives the default back.
        assertFalse(String.join("\n", run("click 16 right")).contains("ClientboundRemoveEntitiesPacket"));
        run("click 16");
        // One step on slot 26 takes scale from 1.0 to 1.1, and a middle click resets it to 1.0.
        chat(run("click 26"), "attributes=[scale=1.1]");
        chat(run("click 26 middle"), "attributes=[scale=1.0]");
        // Visibility cycles backwards from visible to hidden, which removes the NPC, and forwards again.
        List<String> lines = run("click 6 right");
        chat(lines, "ClientboundRemoveEntitiesPacket");
        assertFalse(String.join("\n", lines).contains("ClientboundAddEntityPacket"));
        chat(run("click 6"), "ClientboundAddEntityPacket");
        String shown = steve().describeOpenInventory();
        assertTrue(shown.contains("Look at players Range in blocks in which the NPC looks at players. | Left/right click to change. | Value: 1.0"), shown);
        assertTrue(shown.contains("Visibility Who can see the NPC. | Left/right click to change. | Value:  | Visible"), shown);

        run("close");
        // Waits for both tab list and visibility to be saved, since the save runs after close.
        String saved = saved(uuid, s -> s.contains("\"show-tab-list\": true") && s.contains("\"visibility\": \"VISIBLE\""));
        for(String entry : List.of("\"hide-nametag\": true", "\"look-at-player\": 1.0", "\"scale\": 1.0", "\"visibility\": \"VISIBLE\""))
            assertTrue(saved.contains(entry), entry + " in " + saved);
    }

    @Test
    void pickersSetPoseSkinPartsAndGlow() throws IOException
    {
        String uuid = createAndEdit("ScrPicker", 62.5, 60.5);
        // Slot 38 opens the pose picker; slot 12 there picks SLEEPING and slot 18 goes back.
        chat(run("click 38"), "[inventory Steve] ScrPicker >> Pose");
        chat(run("click 12"), "pose=SLEEPING");
        run("click 18");
        chat(run("click 8"), "[inventory Steve] ScrPicker >> Skin parts");
        // Skin parts trace as bits: slot 10 clears bit 0 (127 to 126), slot 11 clears bit 1 (126
        // to 124), and slot 10 sets bit 0 again (124 to 125).
        chat(run("click 10"), "skin_parts=126");
        chat(run("click 11"), "skin_parts=124");
        chat(run("click 10"), "skin_parts=125");
        run("click 18");
        chat(run("click 24"), "[inventory Steve] ScrPicker >> Glowing");
        // Slot 21 in the glow picker picks blue: team colour blue and flags 64, with pose and skin
        // parts kept in the same data packet.
        List<String> lines = run("click 21");
        chat(lines, "color=blue");
        chat(lines, "data=[flags=64, pose=SLEEPING, skin_parts=125]");
        assertTrue(steve().describeOpenInventory().contains("24 GLOWSTONE_DUST Glowing The glow colour of the NPC. | Click to choose. | Value: Blue"));
        run("click 24");
        // Slot 40 in the reopened picker removes the glow: colour reset and flags back to 0.
        lines = run("click 40");
        chat(lines, "color=reset");
        chat(lines, "data=[flags=0, pose=SLEEPING");

        run("close");
        // Each opened picker saves too, so the file is read once the last change is in.
        String saved = saved(uuid, s -> s.contains("\"pose\": \"SLEEPING\"") && !s.contains("\"glowing\""));
        // Six part names are saved for value 125.
        assertTrue(saved.contains("\"skin-parts\": \"LEFT_SLEEVE,RIGHT_SLEEVE,LEFT_PANTS_LEG,RIGHT_PANTS_LEG,HAT,CAPE\""), saved);
    }

    @Test
    void equipmentComesFromTheCursorOrThePicker() throws IOException
    {
        String uuid = createAndEdit("ScrEquip", 64.5, 60.5);
        steve().setItemOnCursor(new ItemStack(Material.DIAMOND_HELMET));
        // Clicking slot 4 with a helmet on the cursor puts it on the head and empties the cursor.
        chat(run("click 4"), "HEAD=1 DIAMOND_HELMET");
        assertTrue(steve().getItemOnCursor().getType().isAir());

        chat(run("click 12"), "[inventory Steve] ScrEquip >> Equipment: Main hand [1]");
        List<String> lines = run("click 35");
        chat(lines, "MAINHAND=1 OBSIDIAN");
        chat(lines, "[inventory Steve] ScrEquip");
        // A middle click on slot 4 empties the head and leaves the main hand as it was.
        lines = run("click 4 middle");
        chat(lines, "HEAD=empty");
        chat(lines, "MAINHAND=1 OBSIDIAN");
        run("click 14");
        // Slot 49 in the picker opened by slot 14 leaves the off hand empty.
        chat(run("click 49"), "OFFHAND=empty");

        run("close");
        // The item is saved with "type: OBSIDIAN", and the removed helmet no longer appears.
        saved(uuid, s -> s.contains("type: OBSIDIAN") && !s.contains("DIAMOND_HELMET"));
    }

    @Test
    void entityTypePickerShowsTheNpcAsAnotherEntity() throws IOException
    {
        String uuid = createAndEdit("ScrEntity", 66.5, 60.5);
        chat(run("click 44"), "[inventory Steve] ScrEntity >> Entity type [1]");
        // Slot 20 in the entity picker opens a dialog whose input is extra entity data, here NoAI.
        chat(run("click 20"), "[dialog Steve] Entity type >> Creeper");
        List<String> lines = run("dialog minecraft:ok {\"input\":\"{NoAI:1b}\"}");
        // The group captures the creeper's UUID, which the team must hold below.
        Matcher creeper = Pattern.compile("type=minecraft:creeper uuid=(\\S+)").matcher(chat(lines, "type=minecraft:creeper"));
        assertTrue(creeper.find());
        // A non-player entity gets no player-info packet.
        assertFalse(String.join("\n", lines).contains("ClientboundPlayerInfoUpdatePacket"));
        run("close");
        // Glow, invisibility and pose reach the entity, and the glow colour comes from the team that holds it.
        lines = run("/npc edit ScrEntity --glowing red --visibility invisible --pose sleeping");
        // Flags 96 are the 64 that glowing gave above plus 32 from invisibility, with the SLEEPING
        // pose.
        chat(lines, "data=[flags=96, pose=SLEEPING");
        // The team lists both the npc- entry and the creeper UUID, so the creeper glows in the
        // team colour.
        chat(lines, "color=red nametag=never collision=never players=[npc-" + uuid.substring(0, 8) + ", " + creeper.group(1) + "]");
        saved(uuid, s -> s.contains("\"entity\": "));
    }

    @Test
    void skinComesFromATextureFile() throws IOException
    {
        String uuid = createAndEdit("ScrSkin", 68.5, 60.5);
        // Two skin files in the working folder: one with texture and signature, one with the
        // texture only.
        Files.writeString(new File("scr-skin.yml").toPath(), "texture: dGV4dHVyZQ==\nsignature: c2ln\n");
        Files.writeString(new File("scr-unsigned.yml").toPath(), "texture: dGV4dHVyZQ==\n");
        chat(run("click 0"), "[dialog Steve] Skin");
        chat(run("dialog minecraft:ok {\"input\":\"scr-unsigned.yml\"}"), "The skin has no signature.");
        // A file that can not be read ends the input without the settings.
        assertTrue(steve().describeOpenInventory().startsWith("No inventory"));
        run("/npc edit ScrSkin");
        run("click 0");
        chat(run("dialog minecraft:ok {\"input\":\"scr-nothing.yml\"}"), "The skin file was not found.");

        run("/npc edit ScrSkin");
        run("click 0");
        // Waits for the player-info packet that carries the new skin texture.
        String skinned = runAndWait("dialog minecraft:ok {\"input\":\"scr-skin.yml\"}", l -> l.contains("players=[npc-" + uuid.substring(0, 8)));
        assertTrue(skinned.endsWith(" skin=dGV4dHVyZQ==]"), skinned);
        // The settings screen reopens a tick after the skin is applied.
        runAndWait("tick 1", l -> l.equals("[inventory Steve] ScrSkin"));
        run("close");
        // The texture and signature are stored as an escaped JSON string inside the file.
        saved(uuid, s -> s.contains("\\\"value\\\":\\\"dGV4dHVyZQ==\\\",\\\"signature\\\":\\\"c2ln\\\""));
    }

    @Test
    void stateButtonsDisableCopyReloadAndDelete()
    {
        String uuid = createAndEdit("ScrState", 70.5, 60.5);
        // Slot 50 toggles the enabled state and resends the name with the DISABLED line.
        List<String> lines = run("click 50");
        chat(lines, "[chat Steve] [NPC] ScrState is now disabled.");
        chat(lines, "text=\"ScrState\nDISABLED\"");
        assertTrue(steve().describeOpenInventory().contains("50 RED_DYE Disabled"));
        chat(run("click 50"), "[chat Steve] [NPC] ScrState is now enabled.");
        // Slot 46 posts the UUID to chat and closes the screen.
        chat(run("click 46"), "[chat Steve] [NPC] [Click to copy the UUID]");
        assertTrue(steve().describeOpenInventory().startsWith("No inventory"));

        run("/npc edit ScrState");
        // Slot 48 reloads the NPC, which is added again with the same UUID.
        lines = run("click 48");
        chat(lines, "[chat Steve] [NPC] Reloaded ScrState.");
        chat(lines, "uuid=" + uuid);

        // Deleting asks twice; cancel goes back to the settings.
        run("/npc edit ScrState");
        // Slot 52 opens the delete confirmation, where slot 14 cancels and slot 12 confirms twice.
        chat(run("click 52"), "[inventory Steve] ScrState >> Delete");
        chat(run("click 14"), "[inventory Steve] ScrState");
        run("click 52");
        run("click 12");
        lines = run("click 12");
        chat(lines, "[chat Steve] [NPC] NPC ScrState deleted.");
        chat(lines, "ClientboundRemoveEntitiesPacket");
        assertFalse(new File(NPCS, uuid + ".json").exists());
        assertTrue(steve().describeOpenInventory().startsWith("No inventory"));
    }

    @Test
    void listSortsFiltersAndOpensTheSettings()
    {
        create("ScrListB", 40.5, 40.5);
        String uuid = create("ScrListA", 44.5, 40.5);
        run("/npc list");
        run("tick 10");
        // Slot 52 asks for a filter on a sign; lines are split at '|', so "ScrList|||" filters by
        // ScrList and both NPCs match.
        run("click 52");
        run("sign ScrList|||");
        chat(run("tick 1"), "[inventory Steve] NPCs (2) [1]");
        // Slot 46 steps through the sort modes: the first sorts A before B, slot 48 reverses it,
        // and a second 48 undoes that.
        run("click 46");
        assertTrue(order("ScrListA", "ScrListB"));
        run("click 48");
        assertTrue(order("ScrListB", "ScrListA"));
        run("click 48");
        // Creation date, then nearest: Steve stands at A.
        run("click 46");
        run("click 46");
        assertTrue(order("ScrListA", "ScrListB"));
        assertTrue(steve().describeOpenInventory().contains("Distance: 0.00 blocks"));
        // Slot 50 cycles a filter in three states: the middle one matches neither NPC, and the
        // third click returns to the first.
        run("click 50");
        chat(run("click 50"), "[inventory Steve] NPCs (0) [1]");
        run("click 50");

        // From the list the settings get teleport and back.
        run("move 50.5 65 50.5");
        // Slot 10 is the first entry, A under the nearest sort.
        run("click 10");
        run("tick 10");
        assertTrue(steve().describeOpenInventory().contains("40 ENDER_PEARL Teleport"));
        chat(run("click 40"), "[chat Steve] [NPC] Teleported to ScrListA.");
        Location at = steve().getLocation();
        // Steve lands on A's x and z.
        assertEquals(List.of(44.5, 40.5), List.of(at.getX(), at.getZ()));

        run("/npc list");
        run("tick 10");
        run("click 10");
        run("tick 10");
        // Slot 45 goes from the settings back to the list.
        chat(run("click 45"), "[inventory Steve] NPCs (2) [1]");
        run("click 10");
        run("tick 10");
        run("move 48.5 65 40.5");
        // A right click on the teleport slot moves the NPC to Steve; it gets a new UUID, so the
        // old file is gone.
        List<String> lines = run("click 40 right");
        chat(lines, "[chat Steve] [NPC] Moved ScrListA to you.");
        chat(lines, "pos=48.5 65.0 40.5");
        assertFalse(new File(NPCS, uuid + ".json").exists());

        // The list settings stay per player: set them back.
        run("/npc list");
        run("tick 10");
        run("click 46");
        run("click 52");
        run("sign |||");
        run("tick 1");
    }

    @Test
    void nameDisplayOptionsAndDefaults() throws IOException
    {
        String uuid = createAndEdit("ScrName", 72.5, 60.5);
        // A right click on slot 34 opens the name display screen.
        chat(run("click 34 right"), "[inventory Steve] ScrName >> Name display");
        // Slot 11 raises the x scale by 0.1, and a middle click resets it.
        chat(run("click 11"), "scale=( 1.100E+0  1.000E+0  1.000E+0)");
        // Slot 29 sets style flag 2, which saves as seeThrough true.
        chat(run("click 29"), "style_flags=2]");
        chat(run("click 11 middle"), "scale=( 1.000E+0  1.000E+0  1.000E+0)");
        // Brightness goes up from -1 (none) to 15; a right click from none wraps round to 15.
        run("click 21");
        chat(run("click 21"), "brightness=1048592,");
        run("click 21 middle");
        chat(run("click 21 right"), "brightness=15728880,");
        run("click 21 middle");
        chat(run("click 36"), "[inventory Steve] ScrName");
        // Each opening shows the value once.
        run("click 34 right");
        String shown = steve().describeOpenInventory();
        // Splitting the slot 11 line at "Value:" yields one more part than there are values, so
        // exactly one value must be shown after reopening.
        assertEquals(1, shown.lines().filter(l -> l.startsWith("11 ")).findFirst().orElseThrow().split("Value:").length - 1, shown);
        run("close");
        saved(uuid, s -> s.contains("\"seeThrough\": true"));

        // The defaults hold for NPCs made afterwards.
        run("/npc edit ScrName");
        run("click 34 right");
        // Slot 44 opens the default name display used for new NPCs.
        chat(run("click 44"), "[inventory Steve] Default name display >> Name display");
        run("click 29");
        chat(run("click 36"), "[inventory Steve] ScrName >> Name display");
        run("close");
        // The new NPC starts with style_flags=2 from the defaults set above.
        chat(run("/npc create --name \"ScrNameNew\""), "text=\"ScrNameNew\", line_width=200, background=1073741824, text_opacity=-1, style_flags=2]");
        // Clicks slot 29 on the defaults again so later NPCs start without that flag.
        run("/npc edit ScrName");
        run("click 34 right");
        run("click 44");
        run("click 29");
    }

    /**
     * Tells whether the first name stands before the second in the open inventory.
     */
    private static boolean order(String first, String second)
    {
        String shown = steve().describeOpenInventory();
        // Spaces around each name prevent partial matches, and the first name must be present at
        // all.
        return shown.indexOf(" " + first + " ") >= 0 && shown.indexOf(" " + first + " ") < shown.indexOf(" " + second + " ");
    }

    /**
     * Creates an NPC with that name where Steve stands at x 65 z and gives its UUID.
     */
    private static String create(String name, double x, double z)
    {
        // Yaw and pitch 0 give every NPC the same facing.
        run("move " + x + " 65 " + z + " 0 0");
        for(String line : run("/npc create --name \"" + name + "\""))
        {
            Matcher matcher = ADD_PLAYER.matcher(line);
            if(matcher.find())
                return matcher.group(2);
        }
        // fail throws, so this return never completes; it only gives the method a value on every
        // path.
        return fail("No NPC " + name + " created");
    }

    /**
     * Creates an NPC and opens its settings screen; gives its UUID.
     */
    private static String createAndEdit(String name, double x, double z)
    {
        String uuid = create(name, x, z);
        // Checks that the settings screen opened, titled with the name.
        chat(run("/npc edit " + name), "[inventory Steve] " + name);
        return uuid;
    }

    /**
     * Waits until the NPC's file matches (the settings save in the background when closed) and gives the file.
     */
    private static String saved(String uuid, Predicate<String> expected) throws IOException
    {
        File file = new File(NPCS, uuid + ".json");
        // Polls up to 40 ticks, stopping once the file matches.
        for(int tries = 0; tries < 40 && !expected.test(Files.readString(file.toPath())); tries++)
            run("tick 1");
        String saved = Files.readString(file.toPath());
        // Asserts again because the loop also ends when the tries run out, and shows the file on
        // failure.
        assertTrue(expected.test(saved), saved);
        return saved;
    }
}
