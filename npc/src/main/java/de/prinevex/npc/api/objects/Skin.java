package de.prinevex.npc.api.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player skin: the base64 texture data and the signature that the client needs to accept it.
 * <p>
 * Skins are fetched from outside services. Each service address is read from a system property
 * and defaults to today's public address:
 * <ul>
 *     <li>{@code npc.skin.profile-url}: player name to UUID, {@code %s} is the name</li>
 *     <li>{@code npc.skin.session-url}: UUID to signed textures, {@code %s} is the UUID without dashes</li>
 *     <li>{@code npc.skin.generate-url}: signs the skin image behind a URL (JSON body {@code {"url": ...}})</li>
 *     <li>{@code npc.skin.upload-url}: signs an uploaded PNG file (multipart field {@code file})</li>
 * </ul>
 *
 * @param name      the name shown for the skin, may be null
 * @param value     the base64 texture data, may be null for a skin that is not resolved yet
 * @param signature the signature of the texture data
 */
public record Skin(@Nullable String name, @Nullable String value, @Nullable String signature) implements Serializable
{
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Fetches a skin by player name, or signs the image behind an http(s) URL.
     *
     * @param nameOrUrl a player name or a URL
     * @return the skin, empty when nothing was found
     */
    @NotNull
    public static CompletableFuture<Optional<Skin>> fetchSkinAsync(@NotNull String nameOrUrl)
    {
        if(nameOrUrl.toLowerCase().startsWith("http://") || nameOrUrl.toLowerCase().startsWith("https://"))
        {
            JsonObject body = new JsonObject();
            body.addProperty("url", nameOrUrl);
            HttpRequest request = HttpRequest.newBuilder(URI.create(address("npc.skin.generate-url", "https://api.mineskin.org/generate/url")))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            return send(request).thenApply(json -> json.flatMap(j -> findTexture(j, nameOrUrl)));
        }

        String url = String.format(address("npc.skin.profile-url", "https://api.mojang.com/users/profiles/minecraft/%s"), URLEncoder.encode(nameOrUrl, StandardCharsets.UTF_8));
        // The name is first turned into the player's UUID, whose profile holds the signed textures.
        return send(HttpRequest.newBuilder(URI.create(url)).GET().build()).thenCompose(json ->
        {
            if(json.isEmpty() || !json.get().isJsonObject() || !json.get().getAsJsonObject().has("id"))
                return CompletableFuture.completedFuture(Optional.empty());
            return fetchProfile(json.get().getAsJsonObject().get("id").getAsString());
        });
    }

    /**
     * Signs a skin image from a PNG file.
     *
     * @param png the image file
     * @return the skin, empty when the service gave none
     */
    @NotNull
    public static CompletableFuture<Optional<Skin>> fetchSkinAsync(@NotNull File png)
    {
        String boundary = "----npc" + UUID.randomUUID().toString().replace("-", "");
        byte[] file;
        try
        {
            file = Files.readAllBytes(png.toPath());
        }
        catch(IOException e)
        {
            return CompletableFuture.failedFuture(new UncheckedIOException(e));
        }
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + png.getName()
                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + file.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(file, 0, body, head.length, file.length);
        System.arraycopy(tail, 0, body, head.length + file.length, tail.length);

        HttpRequest request = HttpRequest.newBuilder(URI.create(address("npc.skin.upload-url", "https://api.mineskin.org/generate/upload")))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        return send(request).thenApply(json -> json.flatMap(j -> findTexture(j, png.getName())));
    }

    /**
     * Fetches the skin of the player with the given UUID.
     *
     * @param uuid the player's UUID
     * @return the skin, empty when the player has none
     */
    @NotNull
    public static CompletableFuture<Optional<Skin>> fetchSkinAsync(@NotNull UUID uuid)
    {
        return fetchProfile(uuid.toString().replace("-", ""));
    }

    @NotNull
    private static CompletableFuture<Optional<Skin>> fetchProfile(@NotNull String id)
    {
        String url = String.format(address("npc.skin.session-url", "https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false"), id);
        return send(HttpRequest.newBuilder(URI.create(url)).GET().build()).thenApply(json ->
        {
            if(json.isEmpty() || !json.get().isJsonObject())
                return Optional.empty();
            JsonObject profile = json.get().getAsJsonObject();
            String name = profile.has("name") ? profile.get("name").getAsString() : id;
            return findTexture(profile, name);
        });
    }

    /**
     * Sends the request and reads the answer as JSON. An answer without a body or with status 404
     * gives an empty result; other failing statuses end the future with an exception.
     */
    @NotNull
    private static CompletableFuture<Optional<JsonElement>> send(@NotNull HttpRequest request)
    {
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response ->
        {
            if(response.statusCode() == 204 || response.statusCode() == 404 || response.body() == null || response.body().isBlank())
                return Optional.empty();
            if(response.statusCode() >= 400)
                throw new IllegalStateException("Skin service answered " + response.statusCode() + ": " + response.body());
            return Optional.of(JsonParser.parseString(response.body()));
        });
    }

    /**
     * Finds the first object in the answer that holds both a texture value and its signature.
     * The services nest it differently, so the whole tree is searched.
     */
    @NotNull
    private static Optional<Skin> findTexture(@NotNull JsonElement json, @Nullable String name)
    {
        if(json.isJsonObject())
        {
            JsonObject object = json.getAsJsonObject();
            if(object.has("value") && object.has("signature") && object.get("value").isJsonPrimitive())
                return Optional.of(new Skin(name, object.get("value").getAsString(), object.get("signature").getAsString()));
            for(Map.Entry<String, JsonElement> entry : object.entrySet())
            {
                Optional<Skin> skin = findTexture(entry.getValue(), name);
                if(skin.isPresent())
                    return skin;
            }
        }
        else if(json.isJsonArray())
            for(JsonElement element : json.getAsJsonArray())
            {
                Optional<Skin> skin = findTexture(element, name);
                if(skin.isPresent())
                    return skin;
            }
        return Optional.empty();
    }

    @NotNull
    private static String address(@NotNull String property, @NotNull String fallback)
    {
        return System.getProperty(property, fallback);
    }
}
