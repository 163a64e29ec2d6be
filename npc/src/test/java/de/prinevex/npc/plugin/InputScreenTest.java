package de.prinevex.npc.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Text input through dialogs and sign input from the screens that open them, and the change-location and status
 * click actions whose editors and effects rest on them.
 */
class InputScreenTest extends ServerTest
{
    private static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player");

    @AfterEach
    void leaveNothingOpen()
    {
        run("close");
        editMode(false);
    }

    @Test
    void nameDialogSetsTheNameAndBackKeepsIt()
    {
        createAndEdit();
        chat(run("click 34"), "[dialog Steve] Name | Type the new name");
        List<String> lines = run("dialog minecraft:ok {\"input\":\"&aDialogBob\"}");
        chat(lines, "[chat Steve] [NPC] Name changed from  to DialogBob.");
        chat(lines, "[inventory Steve] DialogBob");

        // Back leaves the name and reopens the settings; a later OK without a pending dialog does nothing.
        run("click 34");
        chat(run("dialog minecraft:exit {}"), "[inventory Steve] DialogBob");
        assertTrue(run("dialog minecraft:ok {\"input\":\"Other\"}").isEmpty());
        assertTrue(steve().describeOpenInventory().startsWith("DialogBob"));

        // Blank input is refused and the settings reopen unchanged; a click without the input field is ignored.
        run("click 34");
        assertTrue(run("dialog minecraft:ok {}").isEmpty());
        lines = run("dialog minecraft:ok {\"input\":\"  \"}");
        chat(lines, "[chat Steve] [NPC] The name must not be empty.");
        chat(lines, "[inventory Steve] DialogBob");
    }

    @Test
    void signFiltersTheListAndBlankClearsIt()
    {
        run("move 0.5 65 0.5");
        run("/npc create");
        chat(run("/npc list"), "[inventory Steve] NPCs (");
        run("tick 10");
        List<String> lines = run("click 52");
        // The sign stands in the first air block from Steve's feet up, on his client only.
        chat(lines, "ClientboundOpenSignEditorPacket pos=0 65 0");
        chat(lines, "[block Steve] 0 65 0 minecraft:oak_sign");
        lines = sign("nobody-has-this-name|||");
        chat(lines, "[inventory Steve] NPCs (0) [1]");
        chat(lines, "[block Steve] 0 65 0 minecraft:air");
        assertTrue(steve().describeOpenInventory().contains("52 WARPED_SIGN Filter by name nobody-has-this-name"));

        run("click 52");
        lines = sign("|||");
        chat(lines, "[sound Steve] ENTITY_VILLAGER_NO");
        assertFalse(String.join("\n", lines).contains("NPCs (0)"));
        assertTrue(steve().describeOpenInventory().contains("52 CRIMSON_SIGN Filter by name ?"));
    }

    @Test
    void signSetsTheNameBackgroundColour()
    {
        createAndEdit();
        chat(run("click 34 right"), "Name display");
        chat(run("click 33"), "front_text:\"40000000|^^^^^^^^^^^^^^|");
        sign("#80FF0000|||");
        assertTrue(steve().describeOpenInventory().contains("Background colour Value: #80FF0000"));

        // Text that is no hex number leaves the colour.
        run("click 33");
        chat(sign("xyz|||"), "[sound Steve] ENTITY_VILLAGER_NO");
        assertTrue(steve().describeOpenInventory().contains("Background colour Value: #80FF0000"));
    }

    @Test
    void changeLocationActionMovesTheNpc()
    {
        String id = createAndEdit();
        run("click 42");
        run("click 49");
        chat(run("click 2"), "[inventory Steve]  >> Click actions");
        chat(run("click 0"), "[dialog Steve] Target location");
        chat(run("dialog minecraft:ok {\"input\":\"five 65 7\"}"), "Invalid coordinates.");
        run("dialog minecraft:ok {\"input\":\"5 65 7\"}");
        assertTrue(steve().describeOpenInventory().contains("Location: 5.0, 65.0, 7.0"), steve().describeOpenInventory());

        run("close");
        editMode(false);
        runAndWait("interact " + id + " right", l -> l.contains("ClientboundEntityPositionSyncPacket id=" + id + " pos=5.0 65.0 7.0"));
    }

    @Test
    void statusActionDisablesTheNpc()
    {
        String id = createAndEdit();
        run("click 42");
        run("click 49");
        run("click 5");
        assertTrue(steve().describeOpenInventory().contains("0 RED_DYE Enable/disable NPC Disabled"));
        // A click toggles the stored state and a second one toggles it back.
        run("click 0");
        assertTrue(steve().describeOpenInventory().contains("0 LIME_DYE Enable/disable NPC Enabled"));
        run("click 0");

        run("close");
        editMode(false);
        runAndWait("interact " + id + " right", l -> l.contains("text=\"DISABLED\""));
    }

    /**
     * Creates an NPC at Steve's place and opens its settings in edit mode; gives its entity id.
     */
    private static String createAndEdit()
    {
        run("move 0.5 65 0.5");
        Matcher add = ADD_PLAYER.matcher(String.join("\n", run("/npc create")));
        if(!add.find())
            fail("No NPC shown");
        editMode(true);
        chat(run("interact " + add.group(1) + " right"), "[inventory Steve]");
        // The settings open row by row, one a tick.
        run("tick 10");
        return add.group(1);
    }

    /**
     * Sends the sign lines and gives what Steve received until the next tick, when the input is handled.
     */
    private static List<String> sign(String lines)
    {
        List<String> received = new ArrayList<>(run("sign " + lines));
        received.addAll(run("tick 1"));
        return received;
    }

    private static void editMode(boolean on)
    {
        String wanted = on ? "Edit mode on" : "Edit mode off";
        if(!String.join("\n", run("/npc edit")).contains(wanted))
            chat(run("/npc edit"), wanted);
    }
}
