// Part of the stand-in for the Minecraft server: the version list of the update check, served from services/versions.json.
package org.bukkit.craftbukkit.services;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * GET {@code /versions}: the JSON array of {@code services/versions.json}, newest first, as the user edits it. A missing
 * file is created with one release entry holding the version of the asking plug-in (its name is the User-Agent).
 */
final class VersionService implements HttpHandler
{
    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        File file = new File(StandInServices.folder(), "versions.json");
        if(!file.isFile())
        {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            Plugin plugin = agent == null ? null : Bukkit.getPluginManager().getPlugin(agent);
            if(plugin == null)
            {
                StandInServices.answer(exchange, 404, "{\"error\":\"not_found\",\"description\":\"no versions.json and no plug-in named by the User-Agent\"}");
                return;
            }
            JsonObject version = new JsonObject();
            version.addProperty("name", plugin.getName() + " " + plugin.getDescription().getVersion());
            version.addProperty("version_number", plugin.getDescription().getVersion());
            version.addProperty("version_type", "release");
            JsonArray loaders = new JsonArray();
            loaders.add("spigot");
            version.add("loaders", loaders);
            JsonArray games = new JsonArray();
            games.add(Bukkit.getBukkitVersion().split("-")[0]);
            version.add("game_versions", games);
            JsonArray list = new JsonArray();
            list.add(version);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(list) + "\n", StandardCharsets.UTF_8);
        }
        StandInServices.answer(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
    }
}
