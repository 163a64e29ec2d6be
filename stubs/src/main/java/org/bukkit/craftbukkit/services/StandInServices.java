// Part of the stand-in for the Minecraft server: starts the loopback HTTP services that stand in for the update check, the skin lookup and the time-zone lookup.
package org.bukkit.craftbukkit.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 (any free port) with the version list and the skin service. {@link #start} points the
 * plug-in's address settings at it; it is called before the plug-ins are loaded.
 */
public final class StandInServices
{
    private static HttpServer server;
    private static volatile File folder;

    private StandInServices()
    {
    }

    /**
     * Starts the services once per JVM (later calls only change the folder) and sets the system properties to their
     * addresses. Their files live in {@code services/} under the working directory.
     */
    public static synchronized void start(File workDir)
    {
        folder = new File(workDir, "services");
        if(server == null)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            catch(IOException e)
            {
                throw new UncheckedIOException(e);
            }
            server.setExecutor(Executors.newCachedThreadPool(task ->
            {
                Thread thread = new Thread(task, "Stand-in services");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/versions", new VersionService());
            SkinService skins = new SkinService();
            for(String path : new String[] { "/users/profiles/minecraft/", "/session/minecraft/profile/", "/generate/", "/textures/" })
                server.createContext(path, skins);
            // The time-zone lookup answers in lines, the tenth being the zone: this machine's own.
            server.createContext("/line/", exchange -> answer(exchange, 200, "text/plain",
                    ("success" + "\n".repeat(9) + ZoneId.systemDefault().getId()).getBytes(StandardCharsets.UTF_8)));
            // The dispatcher thread takes the daemon state of the thread that starts it, so it keeps no JVM alive.
            Thread starter = Thread.ofPlatform().daemon().unstarted(server::start);
            starter.start();
            try
            {
                starter.join();
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        String base = address();
        System.setProperty("npc.update-url", base + "/versions");
        System.setProperty("npc.skin.profile-url", base + "/users/profiles/minecraft/%s");
        System.setProperty("npc.skin.session-url", base + "/session/minecraft/profile/%s?unsigned=false");
        System.setProperty("npc.skin.generate-url", base + "/generate/url");
        System.setProperty("npc.skin.upload-url", base + "/generate/upload");
        System.setProperty("npc.timezone-url", base + "/line/");
    }

    /**
     * The base address, e.g. {@code http://127.0.0.1:40123}.
     */
    static String address()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The folder {@code services/} under the working directory.
     */
    static File folder()
    {
        return folder;
    }

    /**
     * Answers with the status and a body (none when null).
     */
    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if(body != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if(body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException
    {
        answer(exchange, status, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }
}
