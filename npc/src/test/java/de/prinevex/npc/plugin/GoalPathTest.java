package de.prinevex.npc.plugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Goals set through the goals screen and acting in the world, /npc path, the path click action and paths.yml. The console has
 * no block command, so walls are built through the world API.
 */
class GoalPathTest extends ServerTest
{
    private static final Pattern ADD_PLAYER = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=minecraft:player");
    private static final Pattern POSITION = Pattern.compile("ClientboundEntityPositionSyncPacket id=(\\d+) pos=(\\S+) (\\S+) (\\S+)");

    // Slots of the goal type picker.
    private static final int WALK_TO = 3, WALK_PATH = 5, ATTACK = 11, WANDER = 13, FOLLOW = 15, WAIT = 21, LOOK_AROUND = 23;

    @AfterEach
    void leave()
    {
        run("close");
        run("chat cancel");
    }

    /** Moves Steve to x z, creates an NPC of that name there and gives its entity id. */
    private static String create(String name, double x, double z)
    {
        run("move " + x + " 65 " + z + " 0 0");
        Matcher m = ADD_PLAYER.matcher(String.join("\n", run("/npc create --name \"" + name + "\"")));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Opens the goals of the NPC and the configuration of a new goal of that type. */
    private static void newGoal(String name, int type)
    {
        run("/npc edit " + name);
        chat(run("click 36"), ">> Goals");
        run("click 49");
        chat(run("click " + type), ">> ");
    }

    private static void shows(String part)
    {
        String shown = steve().describeOpenInventory();
        assertTrue(shown.contains(part), shown);
    }

    private static List<String> input(String text)
    {
        List<String> lines = run("dialog npc:ok {\"input\":\"" + text + "\"}");
        lines.addAll(run("tick 2"));
        return lines;
    }

    /** Saves the goal, closes the screens and gives the x z positions sent for the entity during the ticks. */
    private static List<double[]> saveAndWatch(String id, int ticks)
    {
        chat(run("click 26"), ">> Goals");
        run("close");
        return positions(run("tick " + ticks), id);
    }

    private static List<double[]> positions(List<String> lines, String id)
    {
        List<double[]> positions = new ArrayList<>();
        for(String line : lines)
        {
            Matcher m = POSITION.matcher(line);
            if(m.find() && m.group(1).equals(id))
                positions.add(new double[]{Double.parseDouble(m.group(2)), Double.parseDouble(m.group(4))});
        }
        return positions;
    }

    /** The goal list of the NPC of that entity id, read through the plug-in's API. */
    private static List<?> goals(String id) throws ReflectiveOperationException
    {
        Class<?> manager = Bukkit.getPluginManager().getPlugin("NPC").getClass().getClassLoader().loadClass("de.prinevex.npc.api.manager.NpcManager");
        Object npc = ((Optional<?>) manager.getMethod("fromEntityId", int.class).invoke(null, Integer.parseInt(id))).orElseThrow();
        return (List<?>) npc.getClass().getMethod("getGoals").invoke(npc);
    }

    /** Deletes the NPC through its settings, so its goals stop. */
    private static void delete(String name)
    {
        run("/npc edit " + name);
        run("click 52");
        run("click 12");
        run("close");
    }

    /** A wall two blocks high (so not to be jumped) across x from z0 to z1. */
    private static void wall(int x, int z0, int z1)
    {
        World world = Bukkit.getWorld("world");
        for(int z = z0; z <= z1; z++)
            for(int y = 65; y <= 66; y++)
                world.getBlockAt(x, y, z).setType(Material.STONE);
    }

    private static void points(String... xyz)
    {
        for(String point : xyz)
            chat(run("/npc path point add " + point + " 0 0"), "Point added");
    }

    private static List<String> createPath(String args)
    {
        return waitFor("/npc path create " + args, l -> l.contains("created") || l.contains("cancelled"));
    }

    private static List<String> waitFor(String line, Predicate<String> expected)
    {
        return List.of(runAndWait(line, expected));
    }

    @Test
    void walkToLocationGoalGoesRoundAWall()
    {
        wall(2004, 1996, 2005);
        String id = create("goal-walk", 2000.5, 2000.5);
        newGoal("goal-walk", WALK_TO);
        // Without a target the goal cannot be saved.
        shows("26 BARRIER Save goal");
        run("click 11");
        chat(input("2008.5 64 2000.5"), "The location is inside a solid block (STONE).");
        input("2008.5 65 2000.5");
        shows("Target location Current: X: 2008.5, Y: 65.0, Z: 2000.5");
        for(int i = 0; i < 5; i++)
            run("click 13");

        List<double[]> walked = saveAndWatch(id, 60);
        walked.addAll(positions(run("tick 20"), id));
        // The goal is done, and stops, within 1.5 blocks of the target.
        double[] end = walked.getLast();
        assertTrue(Math.hypot(end[0] - 2008.5, end[1] - 2000.5) <= 1.5, end[0] + " " + end[1]);
        assertTrue(positions(run("tick 20"), id).isEmpty());
        // It never stands in the wall and passes beyond one of its ends.
        assertTrue(walked.stream().noneMatch(p -> p[0] > 2003.7 && p[0] < 2005.3 && p[1] > 1995.7 && p[1] < 2006.3));
        assertTrue(walked.stream().anyMatch(p -> p[1] < 1996 || p[1] > 2006));
        delete("goal-walk");
    }

    @Test
    void followAndAttackGoalsGoAfterSteve()
    {
        String id = create("goal-follow", 2100.5, 2100.5);
        newGoal("goal-follow", FOLLOW);
        shows("26 BARRIER Save goal Choose a target first.");
        run("click 16");
        chat(input("Nobody"), "No player named Nobody.");
        input("Steve");
        shows("Target Current: Steve");
        // A cleared target turns the save button off again.
        run("click 16 middle");
        shows("26 BARRIER Save goal");
        run("click 16");
        input("Steve");
        run("move 2106.5 65 2100.5");
        // It walks up to the stop distance of 1.5 blocks.
        double[] end = saveAndWatch(id, 40).getLast();
        assertTrue(Math.abs(end[0] - 2105) < 0.3, String.valueOf(end[0]));
        delete("goal-follow");

        // The attacker only goes for an entity that matches the filter.
        id = create("goal-attack", 2200.5, 2200.5);
        newGoal("goal-attack", ATTACK);
        run("click 11");
        input("$entity.z > 2203 && $npc.z > 2000");
        shows("Target filter Current: $entity.z > 2203 && $npc.z");
        assertTrue(saveAndWatch(id, 20).isEmpty());
        run("move 2200.5 65 2205.5");
        chat(run("tick 40"), "ClientboundAnimatePacket id=" + id + " action=0");
        delete("goal-attack");
    }

    @Test
    void wanderLookAroundAndWaitGoals() throws ReflectiveOperationException
    {
        String id = create("goal-wander", 2300.5, 2300.5);
        newGoal("goal-wander", WANDER);
        for(int i = 0; i < 3; i++)
            run("click 10 right");
        for(int i = 0; i < 9; i++)
            run("click 12 right");
        run("click 14 right");
        shows("Radius Current: 9 blocks");
        List<double[]> walked = saveAndWatch(id, 120);
        assertFalse(walked.isEmpty());
        assertTrue(walked.stream().allMatch(p -> Math.abs(p[0] - 2300.5) <= 9.01 && Math.abs(p[1] - 2300.5) <= 9.01));

        // A wait goal of priority "always" keeps the wanderer still. A save writing the goals meanwhile (saves run off the
        // main thread) sees them as they were when it began.
        Iterator<?> saving = goals(id).iterator();
        saving.next();
        newGoal("goal-wander", WAIT);
        run("click 0");
        run("click 0");
        shows("> Always");
        assertTrue(saveAndWatch(id, 100).isEmpty());
        assertFalse(saving.hasNext());
        delete("goal-wander");

        id = create("goal-look", 2400.5, 2400.5);
        newGoal("goal-look", LOOK_AROUND);
        chat(run("click 26"), ">> Goals");
        run("close");
        chat(run("tick 40"), "ClientboundRotateHeadPacket id=" + id + " ");
        delete("goal-look");
    }

    @Test
    void pathPointsBecomeNamedPaths()
    {
        run("move 2500.5 65 2500.5");
        chat(run("/npc path point add"), "Point added at world: 2500.5, 65.0, 2500.5");
        points("2510.5 65 2500.5", "2505.5 65 2505.5");
        chat(run("/npc path point remove 1"), "Point 1 removed.");
        List<String> list = run("/npc path point list");
        chat(list, "[1] world: 2505, 65, 2505");
        assertFalse(String.join("\n", list).contains("2510"));
        chat(createPath("straight-a default --pathfinder a_star"), "Path straight-a created.");
        chat(run("/npc path point list"), "You have no path points.");
        chat(run("/npc path list"), "straight-a [Show] [Delete]");
        chat(run("/npc path visualize straight-a"), "Showing path straight-a.");
        chat(run("/npc path visualize"), "1 paths hidden.");

        // The test walk ends at the last point and the temporary NPC goes again.
        List<String> test = run("/npc path test straight-a 1");
        chat(test, "Testing path straight-a.");
        Matcher m = ADD_PLAYER.matcher(String.join("\n", test));
        assertTrue(m.find());
        List<String> walk = run("tick 20");
        chat(walk, "ClientboundEntityPositionSyncPacket id=" + m.group(1) + " pos=2505.5 65.0 2505.5");
        chat(walk, "ClientboundRemoveEntitiesPacket ids=[" + m.group(1) + "]");

        chat(run("/npc path edit straight-a"), "its points are now your points");
        chat(run("/npc path point list"), "[1] world: 2505, 65, 2505");
        run("/npc path point clear");
        chat(run("/npc path point list"), "You have no path points.");
        chat(run("/npc path delete straight-a"), "deleted");
        chat(run("/npc path delete straight-a"), "There is no path named straight-a.");
    }

    @Test
    void pathSearchRules()
    {
        // Round a wall, with both engines.
        wall(2604, 2596, 2605);
        for(String engine : new String[]{"a_star", "bounding_box"})
        {
            points("2600.5 65 2600.5", "2608.5 65 2600.5");
            chat(createPath("round-" + engine + " default --pathfinder " + engine), "Path round-" + engine + " created.");
            List<String> test = run("/npc path test round-" + engine + " 1");
            Matcher m = ADD_PLAYER.matcher(String.join("\n", test));
            assertTrue(m.find());
            List<double[]> walked = positions(run("tick 40"), m.group(1));
            assertTrue(walked.stream().anyMatch(p -> Math.abs(p[0] - 2608.5) < 0.01 && Math.abs(p[1] - 2600.5) < 0.01));
            assertTrue(walked.stream().noneMatch(p -> p[0] > 2603.7 && p[0] < 2605.3 && p[1] > 2595.7 && p[1] < 2606.3));
        }

        // Walled in: no path; the search stops at its iteration limit, and a running search can be cancelled.
        wall(2612, 2598, 2602);
        wall(2616, 2598, 2602);
        World world = Bukkit.getWorld("world");
        for(int x = 2612; x <= 2616; x++)
            for(int y = 65; y <= 66; y++)
            {
                world.getBlockAt(x, y, 2598).setType(Material.STONE);
                world.getBlockAt(x, y, 2602).setType(Material.STONE);
            }
        points("2600.5 65 2600.5", "2614.5 65 2600.5");
        chat(createPath("walled default --max_iterations 3000"), "The path walled could not be created: No path found");
        points("2600.5 65 2600.5", "2640.5 65 2600.5");
        chat(createPath("too-far default --max_iterations 5"), "(iterations exceeded)");
        points("2600.5 65 2600.5", "2614.5 65 2600.5");
        run("/npc path create walled-long default --max_iterations 100000");
        chat(run("/npc path cancel walled-long"), "Path calculation cancelled.");
        chat(waitFor("tick 1", l -> l.contains("walled-long")), "could not be created");
        assertFalse(String.join("\n", run("/npc path list")).contains("walled"));
        run("/npc path point clear");
    }

    @Test
    void recordedPointsAndTheNavigationScreen()
    {
        run("move 2700.5 65 2700.5");
        chat(run("/npc path record start"), "Recording path points while you walk.");
        run("move 2700.9 65 2700.5");
        run("move 2702.5 65 2700.5");
        run("move 2704.5 65 2702.5");
        chat(run("/npc path record stop"), "Recording stopped, 3 points added.");

        chat(run("/npc path create recorded gui"), "[inventory Steve] Navigation");
        run("click 4");
        run("click 11");
        shows("> Bounding box");
        run("click 18");
        chat(waitFor("click 26", l -> l.contains("recorded")), "Calculating the path recorded...");
        runAndWait("tick 1", l -> l.contains("Path recorded created."));
    }

    @Test
    void pathsAreSavedOnDisableAndLoadedAtStart() throws Exception
    {
        points("2800.5 65 2800.5", "2803.5 65 2800.5");
        chat(createPath("kept default"), "Path kept created.");
        points("2800.5 65 2802.5", "2803.5 65 2802.5");
        chat(createPath("also.v2 default"), "Path also.v2 created.");
        restart();
        run("tick 25");
        assertTrue(Files.readString(new File(DATA, "paths.yml").toPath()).contains("kept:"));
        chat(run("/npc path list"), "kept [Show] [Delete]");
        chat(run("/npc path list"), "also.v2 [Show] [Delete]");
    }

    @Test
    void walkPathGoalAndPathActionWalkANamedPath()
    {
        points("2900.5 65 2900.5", "2900.5 65 2904.5");
        chat(createPath("goal-path default"), "Path goal-path created.");
        String id = create("goal-path", 2900.5, 2900.5);
        newGoal("goal-path", WALK_PATH);
        shows("26 BARRIER Save goal Choose a path first.");
        run("click 11");
        chat(input("goal-path"), "Path set to goal-path.");
        assertTrue(saveAndWatch(id, 20).stream().anyMatch(p -> p[0] == 2900.5 && p[1] == 2904.5));
        delete("goal-path");

        // The path click action walks the NPC along the path when Steve clicks it, and back afterwards.
        id = create("action-path", 2900.5, 2900.5);
        run("/npc edit action-path");
        run("click 42");
        run("click 49");
        run("click 11");
        run("click 0");
        run("click 11");
        chat(waitFor("dialog npc:ok {\"input\":\"goal-path\"}", l -> l.contains("Path set to")), "Path set to goal-path.");
        run("tick 2");
        run("close");
        run("interact " + id + " right");
        List<String> walk = run("tick 30");
        chat(walk, "ClientboundEntityPositionSyncPacket id=" + id + " pos=2900.5 65.0 2904.5");
        chat(walk, "ClientboundEntityPositionSyncPacket id=" + id + " pos=2900.5 65.0 2900.5");
        delete("action-path");
    }
}
