/*
 * Checks the plug-in's update check and skin lookup against JSON and image files that the tests
 * write under the services directory, driving the server through ServerTest's console helpers and
 * reading what Steve receives. listVersion sets the single release that the update check sees, and
 * skinFile adds a skin record that can be found by name. Files and the listed version outlast
 * restarts, so each update test puts the plug-in's own version back at the end.
 */
package de.prinevex.npc.plugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Main;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The update check against the version list and the skin lookup, both through the stand-in services the console starts.
 */
class OutsideServiceTest extends ServerTest
{
    /**
     * Relative to the working directory; listVersion and skinFile write here.
     */
    private static final File SERVICES = new File("services");
    private static final String NEWER = "99.0.0";

    @Test
    void updateCommand() throws IOException
    {
        // The plug-in's own version; listing it makes the check report no newer release.
        String current = Bukkit.getPluginManager().getPlugin("NPC").getDescription().getVersion();
        listVersion(current);
        // A new start forgets an update that an earlier test found.
        restart();
        // Waits out the startup delay before the plug-in accepts commands.
        run("tick 25");
        runAndWait("/npc update", line -> line.contains("You are on the latest version!"));
        // No restart follows, so the second /npc update only passes if each command reads the list
        // again.
        listVersion(NEWER);
        runAndWait("/npc update", line -> line.contains("New version available: " + NEWER + " → [Update]"));
        listVersion(current);
    }

    @Test
    void updateNoticeAtStartForAdminsOnly() throws IOException
    {
        listVersion(NEWER);
        restart();
        run("tick 25");
        // The notice reaches Steve at start, then a joining operator, but not a plain player.
        waitFor(steve(), "New version available: " + NEWER + " → [Update]");
        Main.run("join T7Admin op");
        Main.run("join T7Guest");
        waitFor((CraftPlayer) Bukkit.getPlayerExact("T7Admin"), "New version available: " + NEWER);
        // Gives the guest a few ticks in which a notice could arrive before checking that none
        // did.
        Main.run("tick 5");
        List<String> guest = ((CraftPlayer) Bukkit.getPlayerExact("T7Guest")).received;
        // Holds the list's lock while streaming it, as run and runAndWait do.
        synchronized(guest)
        {
            assertTrue(guest.stream().noneMatch(line -> line.contains("New version")), guest.toString());
        }
        Main.run("quit T7Admin");
        Main.run("quit T7Guest");
        listVersion(Bukkit.getPluginManager().getPlugin("NPC").getDescription().getVersion());
    }

    @Test
    void skinByNameUuidAndFile() throws IOException
    {
        skinFile("T7Named", "{\"value\":\"dDduYW1lZA==\",\"signature\":\"c2lnMQ==\"}");
        // Only this record carries an id, so looking up that UUID must give its value dDdpZA==.
        skinFile("T7Other", "{\"value\":\"dDdpZA==\",\"signature\":\"c2lnMg==\",\"id\":\"7e7e7e7e-0000-4000-8000-00000000a7a7\"}");
        File png = new File("t7skin.png");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 4, 0xff336699);
        ImageIO.write(image, "png", png);
        chat(run("/npc create --name \"T7Skin\""), "NPC created.");

        runAndWait("/npc edit T7Skin --skin t7named", line -> line.contains("skin=dDduYW1lZA=="));
        runAndWait("/npc edit T7Skin --skin 7e7e7e7e-0000-4000-8000-00000000a7a7", line -> line.contains("skin=dDdpZA=="));
        // Returns the whole packet line so the texture value can be cut out of it.
        String shown = runAndWait("/npc edit T7Skin --skin t7skin.png", line -> line.contains("PlayerInfoUpdatePacket") && line.contains("skin="));
        // The made texture points at the uploaded image, stored under its SHA-1.
        String value = shown.substring(shown.indexOf("skin=") + 5, shown.lastIndexOf(']'));
        // "skin=" is five characters, so the value runs from just after it to the last ']'.
        assertTrue(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).contains("/textures/" + sha1(Files.readAllBytes(png.toPath()))));
    }

    @Test
    void skinNotFound() throws IOException
    {
        // Named .png but holding text, so reading fails, unlike t7missing.png, which doesn't exist
        // at all.
        Files.writeString(new File("t7broken.png").toPath(), "not an image");
        chat(run("/npc create --name \"T7NoSkin\""), "NPC created.");
        runAndWait("/npc edit T7NoSkin --skin T7Nobody", line -> line.contains("No skin found for the name T7Nobody."));
        runAndWait("/npc edit T7NoSkin --skin t7broken.png", line -> line.contains("The skin file t7broken.png could not be read."));
        // A missing file answers at once, so run suffices where lookups need runAndWait.
        chat(run("/npc edit T7NoSkin --skin t7missing.png"), "The skin file was not found.");
    }

    private static void listVersion(String version) throws IOException
    {
        SERVICES.mkdirs();
        // Overwrites the list with one spigot release of the given version.
        Files.writeString(new File(SERVICES, "versions.json").toPath(),
                "[{\"version_number\":\"" + version + "\",\"version_type\":\"release\",\"loaders\":[\"spigot\"]}]");
    }

    private static void skinFile(String name, String json) throws IOException
    {
        File skins = new File(SERVICES, "skins");
        skins.mkdirs();
        Files.writeString(new File(skins, name + ".json").toPath(), json);
    }

    private static void waitFor(CraftPlayer player, String part)
    {
        // Ticks once per try, giving up after 200 ticks.
        for(int tries = 0; tries < 200; tries++)
        {
            synchronized(player.received)
            {
                if(player.received.stream().anyMatch(line -> line.contains(part)))
                    return;
            }
            Main.run("tick 1");
        }
        fail("No '" + part + "' for " + player.getName() + ": " + player.received);
    }

    private static String sha1(byte[] data)
    {
        try
        {
            // Lowercase hex, 40 characters, compared with the path inside the decoded texture.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        }
        catch(NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
