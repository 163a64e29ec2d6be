// Part of the stand-in for the Minecraft server: the skin service (name to UUID, UUID to textures, textures made from PNG images).
package org.bukkit.craftbukkit.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Answers from the folder {@code services/skins/}: {@code <name>.json} holds {@code {"value": ..., "signature": ...}}
 * (and optionally {@code "id"}), {@code <name>.png} is a skin image whose texture is made here. A name's UUID is the
 * file's {@code "id"} or else the offline UUID of the name, as the console gives its players.
 * <ul>
 *     <li>GET {@code /users/profiles/minecraft/<name>}: {@code {"id", "name"}}, 404 for an unknown name</li>
 *     <li>GET {@code /session/minecraft/profile/<uuid without dashes>}: {@code {"id", "name", "properties": [textures]}}, 204 when unknown</li>
 *     <li>POST {@code /generate/url} (JSON {@code {"url"}}) and {@code /generate/upload} (multipart field {@code file}):
 *     {@code {"data": {"texture": {"value", "signature", "url"}}}}, 400 for data that is not a PNG image</li>
 *     <li>GET {@code /textures/<sha1>}: the stored image ({@code services/textures/<sha1>.png})</li>
 * </ul>
 * No signing key exists, so the signature of a made texture is the base64 SHA-256 of its value.
 */
final class SkinService implements HttpHandler
{
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String last = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        File skins = new File(StandInServices.folder(), "skins");
        try
        {
            if(path.startsWith("/users/profiles/minecraft/"))
            {
                File file = find(skins, last, null);
                JsonObject answer = new JsonObject();
                answer.addProperty(file == null ? "path" : "id", file == null ? path : id(file));
                answer.addProperty(file == null ? "errorMessage" : "name", file == null ? "Couldn't find any profile with name " + last : name(file));
                StandInServices.answer(exchange, file == null ? 404 : 200, answer.toString());
            }
            else if(path.startsWith("/session/minecraft/profile/"))
            {
                File file = find(skins, null, last.replace("-", "").toLowerCase());
                if(file == null)
                {
                    StandInServices.answer(exchange, 204, null);
                    return;
                }
                JsonObject texture = file.getName().endsWith(".json") ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject()
                        : texture(Files.readAllBytes(file.toPath()), id(file), name(file));
                JsonObject property = new JsonObject();
                property.addProperty("name", "textures");
                property.add("value", texture.get("value"));
                property.add("signature", texture.get("signature"));
                JsonArray properties = new JsonArray();
                properties.add(property);
                JsonObject profile = new JsonObject();
                profile.addProperty("id", id(file));
                profile.addProperty("name", name(file));
                profile.add("properties", properties);
                StandInServices.answer(exchange, 200, profile.toString());
            }
            else if(path.equals("/generate/url") || path.equals("/generate/upload"))
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                byte[] image = path.endsWith("/url") ? download(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("url").getAsString())
                        : filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if(image == null || image.length < PNG.length || !Arrays.equals(image, 0, PNG.length, PNG, 0, PNG.length))
                {
                    StandInServices.answer(exchange, 400, "{\"error\":\"the data is not a PNG image\"}");
                    return;
                }
                JsonObject data = new JsonObject();
                data.add("texture", texture(image, null, null));
                JsonObject answer = new JsonObject();
                answer.add("data", data);
                StandInServices.answer(exchange, 200, answer.toString());
            }
            else if(path.startsWith("/textures/") && last.matches("[0-9a-f]{40}") && new File(StandInServices.folder(), "textures/" + last + ".png").isFile())
                StandInServices.answer(exchange, 200, "image/png", Files.readAllBytes(new File(StandInServices.folder(), "textures/" + last + ".png").toPath()));
            else
                StandInServices.answer(exchange, 404, "{\"error\":\"not found\"}");
        }
        catch(RuntimeException e)
        {
            StandInServices.answer(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /**
     * The skin file of a name (any case) or of a UUID without dashes, null when there is none.
     */
    private static File find(File skins, String name, String id)
    {
        File[] files = skins.listFiles((dir, file) -> file.endsWith(".json") || file.endsWith(".png"));
        if(files == null)
            return null;
        for(File file : files)
            if(name != null ? name(file).equalsIgnoreCase(name) : id(file).equals(id))
                return file;
        return null;
    }

    private static String name(File file)
    {
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }

    private static String id(File file)
    {
        if(file.getName().endsWith(".json"))
        {
            try
            {
                JsonObject json = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
                if(json.has("id"))
                    return json.get("id").getAsString().replace("-", "").toLowerCase();
            }
            catch(IOException | RuntimeException e)
            {
                // A file that cannot be read keeps the offline UUID; its lookup then fails with 400.
            }
        }
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name(file)).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Stores the image under {@code services/textures/} and gives {@code {"value", "signature", "url"}}: the value is the
     * base64 textures JSON whose skin URL points at this service.
     */
    private static JsonObject texture(byte[] image, String id, String name) throws IOException
    {
        String hash = HexFormat.of().formatHex(digest("SHA-1", image));
        File file = new File(StandInServices.folder(), "textures/" + hash + ".png");
        file.getParentFile().mkdirs();
        if(!file.isFile())
            Files.write(file.toPath(), image);
        String url = StandInServices.address() + "/textures/" + hash;
        JsonObject skin = new JsonObject();
        skin.addProperty("url", url);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject json = new JsonObject();
        json.addProperty("profileId", id == null ? hash.substring(0, 32) : id);
        json.addProperty("profileName", name == null ? "skin" : name);
        json.add("textures", textures);
        String value = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject texture = new JsonObject();
        texture.addProperty("value", value);
        texture.addProperty("signature", Base64.getEncoder().encodeToString(digest("SHA-256", value.getBytes(StandardCharsets.UTF_8))));
        texture.addProperty("url", url);
        return texture;
    }

    private static byte[] download(String url) throws IOException
    {
        try
        {
            HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            return response.statusCode() == 200 ? response.body() : null;
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * The content of the multipart field {@code file}, null when the body has none.
     */
    private static byte[] filePart(byte[] body, String contentType)
    {
        if(contentType == null || !contentType.contains("boundary="))
            return null;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for(int start = indexOf(body, boundary, 0); start >= 0; )
        {
            int headEnd = indexOf(body, blank, start);
            int next = indexOf(body, boundary, start + boundary.length);
            if(headEnd < 0 || next < 0)
                return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            if(head.contains("name=\"file\""))
                return Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from)
    {
        for(int i = from; i <= data.length - part.length; i++)
            if(Arrays.equals(data, i, i + part.length, part, 0, part.length))
                return i;
        return -1;
    }

    private static byte[] digest(String algorithm, byte[] data)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(data);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
