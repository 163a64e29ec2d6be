/*
 * Drives a simulated server through text commands to check the less common click actions,
 * variables that outlast a restart, and how the NPC inventories react to clicks, drags and
 * conversations. Each test creates its own NPC with createNpc, which records the NPC's UUID in the
 * uuid field. file, npcLocation and reloadedId all read that field, so createNpc has to run first
 * in a test. openActions and addAction walk the menus by fixed slot numbers. leave runs after
 * every test to close screens, cancel chat input and switch edit mode off.
 */
package de.prinevex.npc.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The other click actions (animation, wait for a time, server, location, npc option, path), variables kept over a restart, and
 * the rules of the NPC inventories.
 */
class ClickActionMoreTest extends ServerTest
{
    /**
     * Group 1 captures the entity id and group 2 the UUID from a logged spawn packet; the entity
     * type is matched by \S+ and skipped.
     */
    private static final Pattern ADD_ENTITY = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=\\S+ uuid=(\\S+)");

    // Slots of the "add action" list, sorted by name.
    private static final int ANIMATION = 0, NPC = 1, LOCATION_ACTION = 2, SERVER = 7, WAIT = 10, PATH = 11;

    /**
     * UUID of the NPC this test created last. createNpc sets it, and file, npcLocation and
     * reloadedId match against it.
     */
    private String uuid;

    @AfterEach
    void leave()
    {
        run("close");
        run("chat cancel");
        // Toggling /npc edit reports the new state. If it now says "on", edit mode was off before
        // and a second toggle turns it off again, so edit mode ends up off for the next test
        // either way.
        if(String.join("", run("/npc edit")).contains("Edit mode on"))
            run("/npc edit");
    }

    /** Moves Steve, creates an NPC at him and gives its entity id. */
    private int createNpc(double x, double z)
    {
        // Yaw and pitch 0 fix Steve's facing before the NPC is created where he stands.
        run("move " + x + " 65 " + z + " 0 0");
        Matcher m = ADD_ENTITY.matcher(String.join("\n", run("/npc create")));
        // Only the first spawn packet in the output is taken, so the new NPC must be the first
        // entity that create adds.
        assertTrue(m.find());
        uuid = m.group(2);
        return Integer.parseInt(m.group(1));
    }

    /** Turns edit mode on, clicks the NPC and opens its click actions from the settings. */
    private static void openActions(int id)
    {
        run("/npc edit");
        // In edit mode a right click opens the settings inventory, and slot 42 there leads to the
        // click action list.
        chat(run("interact " + id + " right"), "[inventory Steve]");
        run("tick 10");
        chat(run("click 42"), "Click actions");
    }

    private static void addAction(int slot)
    {
        // Slot 49 opens the "add action" list, and the second click picks the action type by its
        // slot constant.
        run("click 49");
        run("click " + slot);
    }

    private static List<String> input(String text)
    {
        // The text goes into the dialog's JSON unescaped, so it must not contain quotes or
        // backslashes.
        return run("dialog minecraft:ok {\"input\":\"" + text + "\"}");
    }

    private static void leaveEditMode()
    {
        run("close");
        chat(run("/npc edit"), "Edit mode off");
    }

    private Path file()
    {
        // Each NPC is saved as NPC/<uuid>.json under DATA.
        return DATA.toPath().resolve("NPC/" + uuid + ".json");
    }

    /** Teleports Steve to the NPC and gives x and z of where he landed. */
    private double[] npcLocation()
    {
        run("/npc tp " + uuid);
        // These are read after the teleport, so they give where the tp command placed Steve at the
        // NPC's stored location.
        return new double[]{steve().getLocation().getX(), steve().getLocation().getZ()};
    }

    @Test
    void animationWaitForATimeAndServerRunInOrder()
    {
        int id = createNpc(4000.5, 4000.5);
        openActions(id);
        addAction(ANIMATION);
        // Right click goes back from the main hand swing to the last animation.
        run("click 0 right");
        addAction(WAIT);
        run("click 1");
        run("click 12 shift");
        // After the shift click on slot 12 the wait item has to show 2.0 s.
        assertTrue(steve().describeOpenInventory().contains("12 CLOCK Wait for a time Time: 2.0 s"), steve().describeOpenInventory());
        run("click 18");
        addAction(SERVER);
        run("click 2");
        chat(input("lobby"), "Server set to lobby.");
        leaveEditMode();

        run("interact " + id + " right");
        List<String> lines = run("tick 30");
        chat(lines, "ClientboundAnimatePacket id=" + id + " action=5");
        // 2.0 s is 40 ticks. After 30 ticks the animation has played, but the wait still holds
        // back the server switch, so no plugin message has been sent yet.
        assertFalse(String.join("\n", lines).contains("[plugin-message Steve]"), lines.toString());
        lines = run("tick 15");
        // By tick 45, past the 40-tick wait, the connect message has been sent.
        chat(lines, "Connecting to lobby...");
        // "Connect" and "lobby", each with its length.
        chat(lines, "[plugin-message Steve] BungeeCord 16 bytes");
    }

    @Test
    void changeLocationMovesTheNpcForGood()
    {
        int id = createNpc(4100.5, 4100.5);
        openActions(id);
        addAction(LOCATION_ACTION);
        run("click 0");
        // Free text that is not coordinates is refused with an error.
        chat(input("somewhere"), "Invalid coordinates.");
        // Three ^ parts are left, up and forward of the facing; facing west, forward is -X and left is +Z.
        run("move 4100.5 65 4100.5 90 0");
        input("^1 ^ ^3");
        // From 4100.5, 65, 4100.5 facing west, forward 3 gives x 4097.5 and left 1 gives z 4101.5.
        assertTrue(steve().describeOpenInventory().contains("Location: 4097.5, 65.0, 4101.5"), steve().describeOpenInventory());
        run("click 0");
        // ~3 is relative to Steve's x (4100.5 + 3 = 4103.5). The z value 4105 is absolute and kept
        // exactly, with no .5 added.
        input("~3 ~ 4105");
        assertTrue(steve().describeOpenInventory().contains("0 COMPASS Change location Location: 4103.5, 65.0, 4105.0"), steve().describeOpenInventory());
        leaveEditMode();

        run("interact " + id + " right");
        // Clicking runs the action, and the NPC's entity is moved to the new place in a position
        // sync packet.
        chat(run("tick 5"), "ClientboundEntityPositionSyncPacket id=" + id + " pos=4103.5 65.0 4105.0");
        // Teleporting to the NPC afterwards shows that the new location was stored, not only sent
        // to clients.
        double[] saved = npcLocation();
        assertEquals(4103.5, saved[0]);
        assertEquals(4105.0, saved[1]);
    }

    @Test
    void npcOptionActionChangesTheNpcForOnePlayerOrForEveryone()
    {
        int id = createNpc(0.5, 8.5);
        openActions(id);
        addAction(NPC);
        run("click 0");
        // Scale 1.0 -> 1.1, only for the clicking player.
        run("click 26");
        run("click 45");
        leaveEditMode();
        // Read back from the file before any click, the action still brings its options.
        id = reloadedId(run("/npc reload"));

        run("join Alex");
        CraftPlayer alex = (CraftPlayer) Bukkit.getPlayerExact("Alex");
        try
        {
            String scaled = "ClientboundUpdateAttributesPacket id=" + id + " attributes=[scale=1.1]";
            // Counts Alex's packets at this point so that later checks look only at the ones
            // received after the click.
            int before = alex.received.size();
            run("interact " + id + " right");
            chat(run("tick 5"), scaled);
            // While the change applies only to the clicking player, Alex must not receive the
            // scale update.
            assertFalse(String.join("\n", alex.received.subList(before, alex.received.size())).contains(scaled));

            // Changed for everyone: Alex sees it too.
            openActions(id);
            run("click 0");
            // Slot 48 switches the option to apply for everyone, which the beacon item then shows
            // as enabled.
            run("click 48");
            assertTrue(steve().describeOpenInventory().contains("BEACON Change for everyone Enabled"), steve().describeOpenInventory());
            run("click 45");
            leaveEditMode();
            run("interact " + id + " right");
            run("tick 5");
            // Still counting from the same mark, Alex's packets now include the scale update.
            assertTrue(String.join("\n", alex.received.subList(before, alex.received.size())).contains(scaled));
        }
        finally
        {
            // Alex quits even when an assertion fails, so later tests see only Steve.
            run("quit Alex");
        }
    }

    @Test
    void pathActionKeepsTheEndAndWalksReversed()
    {
        // The two points form a path from (4206.5, 4200.5) to (4206.5, 4204.5). runAndWait holds
        // until the creation is confirmed.
        run("/npc path point add 4206.5 65 4200.5 0 0");
        run("/npc path point add 4206.5 65 4204.5 0 0");
        runAndWait("/npc path create action-reversed default", l -> l.contains("Path action-reversed created."));
        int id = createNpc(4200.5, 4200.5);
        openActions(id);
        addAction(PATH);
        run("click 0");
        run("click 11");
        runAndWait("dialog minecraft:ok {\"input\":\"action-reversed\"}", l -> l.contains("Path set to action-reversed."));
        run("tick 2");
        run("click 14");
        leaveEditMode();

        // With the real location changed the NPC stays at the end of the path.
        run("interact " + id + " right");
        // 80 ticks give time for the walk of about 10 blocks: 6 along x to the first point, then 4
        // along z to the last.
        run("tick 80");
        double[] end = npcLocation();
        assertEquals(4206.5, end[0], 0.3);
        assertEquals(4204.5, end[1], 0.3);

        // Reversed it walks from the end back to where it was created.
        openActions(id);
        run("click 0");
        run("click 15");
        leaveEditMode();
        run("interact " + id + " right");
        List<String> walk = run("tick 80");
        // Walking in reverse passes the first path point on the way back.
        chat(walk, "ClientboundEntityPositionSyncPacket id=" + id + " pos=4206.5 65.0 4200.5");
        double[] back = npcLocation();
        assertEquals(4200.5, back[0], 0.3);
        assertEquals(4200.5, back[1], 0.3);
        // Deletes the path so its name is free for later runs.
        run("/npc path delete action-reversed");
    }

    @Test
    void globalVariablesSurviveARestartAndInstanceVariablesStayWithTheNpc() throws IOException
    {
        createNpc(4300.5, 4300.5);
        run("tick 5");
        // The three actions chain the scopes. On the first click ki goes from unset to 2, kg
        // copies 2 from the instance scope, and kl becomes 2 * 3 = 6.
        String actions = String.join(",",
                set("InstanceVariable", "ki", "$ki + 2"),
                set("GlobalVariable", "kg", "$instance.ki"),
                set("LocalVariable", "kl", "$kg * 3"));
        String json = Files.readString(file());
        // The click event is spliced in before the last closing brace of the saved JSON, which
        // makes it one more top-level field of the NPC.
        json = json.substring(0, json.lastIndexOf('}')) + ",\"clickEvent\":{\"class\":\"de.prinevex.npc.plugin.objects.NpcClickActionImpl\",\"data\":{\"actions\":[" + actions + "]}}}";
        Files.writeString(file(), json);
        // The reload reads the edited file and respawns the NPC under a new entity id.
        int id = reloadedId(run("/npc reload"));

        run("interact " + id + " right");
        run("tick 5");
        chat(run("/npc variable get local Steve kl"), "kl = 6");

        restart();
        // After the restart, ticks run until a spawn packet carrying this NPC's UUID appears, and
        // its new id is taken from it.
        id = reloadedId(List.of(runAndWait("tick 1", l -> l.contains("ClientboundAddEntityPacket") && l.contains("uuid=" + uuid))));
        // The instance variable is stored in the NPC file with value 2.0, and the global one in
        // global-variables.yml.
        assertTrue(Pattern.compile("\"variable.ki\": \\{[^}]*\"value\": 2.0").matcher(Files.readString(file())).find());
        assertTrue(Files.readString(DATA.toPath().resolve("global-variables.yml")).contains("kg: "));
        chat(run("/npc variable get global kg"), "kg = 2");
        run("interact " + id + " right");
        run("tick 5");
        // The second click raises ki from 2 to 4, and kg copies it.
        chat(run("/npc variable get global kg"), "kg = 4");

        // A deleted global variable stays deleted over a restart.
        run("/npc variable delete global kg");
        restart();
        run("tick 25");
        assertFalse(Files.readString(DATA.toPath().resolve("global-variables.yml")).contains("kg: "));
        chat(run("/npc variable get global kg"), "No variable named kg.");
    }

    @Test
    void npcInventoriesKeepTheirItemsAndTheirRules() throws IOException
    {
        int id = createNpc(4400.5, 4400.5);
        steve().getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        run("/npc edit");
        run("interact " + id + " right");
        run("tick 10");

        // The settings carry the NPC's name as title: Steve may take from his own inventory; a click outside drops the cursor.
        run("click 54");
        assertEquals(Material.DIAMOND, steve().getItemOnCursor().getType());
        // -999 is the slot number Minecraft uses for a click outside the window.
        run("click -999");
        assertTrue(steve().getItemOnCursor().getType().isAir());

        // A change is saved when the screen closes.
        run("click 2");
        // Slot 2 toggles collision. The file does not hold the change until the screen closes.
        assertFalse(Files.readString(file()).contains("\"collision\""));
        steve().getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        run("click 54");
        run("close");
        // Closing the screen also leaves the cursor empty.
        assertTrue(steve().getItemOnCursor().getType().isAir());
        run("tick 5");
        assertTrue(Files.readString(file()).contains("\"collision\": true"));

        // Elsewhere his own inventory is locked, tagged items there do nothing, and drags are cancelled.
        run("interact " + id + " right");
        run("tick 10");
        run("click 42");
        steve().getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // Slot 1 gets a copy of the menu's tagged "add action" item from slot 49, so the test can
        // check that such an item does nothing in Steve's own inventory.
        steve().getInventory().setItem(1, steve().getOpenInventory().getTopInventory().getItem(49).clone());
        run("click 54");
        assertTrue(steve().getItemOnCursor().getType().isAir());
        assertFalse(String.join("\n", run("click 55 middle")).contains("Add action"));
        // A drag over top slot 0 is fired straight through the plugin manager, so only the
        // plugin's listener decides whether it is cancelled.
        InventoryDragEvent drag = new InventoryDragEvent(steve().getOpenInventory(), Map.of(0, new ItemStack(Material.DIAMOND)));
        Bukkit.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        run("close");
        steve().getInventory().clear();

        // No screen opens while Steve is in a conversation.
        Conversation conversation = new Conversation(Bukkit.getPluginManager().getPlugin("NPC"), steve(), new StringPrompt()
        {
            @Override
            public String getPromptText(ConversationContext context)
            {
                return "Waiting";
            }

            @Override
            public Prompt acceptInput(ConversationContext context, String input)
            {
                return END_OF_CONVERSATION;
            }
        });
        conversation.begin();
        assertFalse(String.join("\n", run("interact " + id + " right")).contains("[inventory Steve]"));
        // Abandoning the conversation frees Steve's chat for the later tests.
        conversation.abandon();
    }

    private int reloadedId(List<String> lines)
    {
        Matcher m = ADD_ENTITY.matcher(String.join("\n", lines));
        int id = -1;
        // A reload respawns every NPC, so the output can hold several spawn packets. The last one
        // with this test's UUID wins, and -1 remains, failing the check, if none matches.
        while(m.find())
            if(m.group(2).equals(uuid))
                id = Integer.parseInt(m.group(1));
        assertTrue(id >= 0);
        return id;
    }

    private static String set(String scope, String name, String value)
    {
        // Builds one set-variable action in the saved JSON form. scope is the variable class name
        // and value the expression, both inserted unescaped.
        return "{\"variable\":{\"name\":\"" + name + "\",\"input\":\"" + value + "\",\"variableClass\":\"" + scope + "\"}}";
    }
}
