/*
 * Loads translation strings from JSON files under the plugin's data folder, one subfolder per
 * language, into an in-memory map of flattened keys, and formats them for players. loadLanguages
 * runs a fixed chain: copy missing bundled JSON files out of the plugin JAR, convert leftover YAML
 * files to JSON, align each language's files with the bundled default-language files, then read
 * everything from disk. The chain stops at the first step that returns false. All state lives in
 * the static LANGUAGES map, which each load clears and refills, and lookups fall back to the
 * default language and finally to the key itself.
 */
package de.prinevex.npc.plugin.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.plugin.NpcPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages localization for the plugin by handling language files. This class is final and uses private static members to provide a
 * centralized way to load, manage, and reload language files.
 */
public final class LocalizationManager
{
	/**
	 * Serves as the fallback map in get and as the language whose bundled files define the key set
	 * that synchronize enforces.
	 */
	public static final String DEFAULT_LANG = "en_US";
	private static final String LANG_FOLDER = "lang";
	/**
	 * Keyed by folder name, such as en_US, and looked up without case, since clients report
	 * their locale in lower case, such as en_us.
	 */
	private static final Map<String, Map<String, String>> LANGUAGES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Pretty printing keeps saved files readable, and disabling HTML escaping writes characters
	 * such as < > & as they are instead of as unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private LocalizationManager()
	{
	}

	/**
	 * Gets a set of all loaded language codes.
	 *
	 * @return A Set of Strings, each representing a loaded language.
	 */
	public static Set<String> getLanguages()
	{
		// Returns the map's live key view, sorted without case, so it changes with later clears
		// and reloads.
		return LANGUAGES.keySet();
	}

	/**
	 * Loads all language files from the 'lang' folder into memory. If the folder or default language files do not exist, they are copied
	 * from the plugin's JAR.
	 *
	 * @param plugin The main plugin instance.
	 */
	public static boolean loadLanguages(@NotNull JavaPlugin plugin)
	{
		// If a later step fails, the map stays empty or only partly filled.
		LANGUAGES.clear();
		File langDir = new File(plugin.getDataFolder(), LANG_FOLDER);

		if (langDir.exists())
		{
			// The old folder is renamed only when en_US does not exist yet, so an existing en_US
			// is never overwritten; this runs before extraction so the renamed files count as
			// present and are not replaced by bundled copies.
			File oldEnDir = new File(langDir, "en");
			File newEnDir = new File(langDir, DEFAULT_LANG);
			if (oldEnDir.exists() && oldEnDir.isDirectory() && !newEnDir.exists() && oldEnDir.renameTo(newEnDir))
				plugin.getLogger().info("Successfully migrated old 'en' language folder to 'en_US'.");
		}

		// The && chain short-circuits, so order matters: conversion comes before synchronize so
		// YAML contents are merged, and loadFromDisk runs last so it reads the synchronized files.
		return extractDefaultLanguages(plugin) && convertYamlToJson(langDir) && synchronize(langDir) && loadFromDisk(langDir);
	}

	/**
	 * Gives the same result as loadLanguages, which clears the map again itself.
	 */
	public static boolean reloadLanguages(@NotNull JavaPlugin plugin)
	{
		LANGUAGES.clear();
		return loadLanguages(plugin);
	}

	/**
	 * Overwrites bundled JSON files on disk with the JAR copies; a null language restores every
	 * language, otherwise only entries under lang/<language>/ compared without case, so "EN_us"
	 * matches lang/en_US/. True means the files were written; the result of the reload is not
	 * passed on.
	 */
	public static boolean restoreLanguages(@NotNull JavaPlugin plugin, @Nullable String language)
	{
		String path = LANG_FOLDER + "/";

		try
		{
			URL url = plugin.getClass().getClassLoader().getResource(path);
			if (url == null || !"jar".equals(url.getProtocol())) return false;

			// A jar URL path looks like "file:/srv/plugins/npc.jar!/lang/"; substring(5) drops
			// "file:" and the cut at "!" leaves the JAR path, which is then URL-decoded so %20
			// becomes a space.
			String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
			try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, StandardCharsets.UTF_8)))
			{
				Enumeration<JarEntry> entries = jar.entries();

				String targetDir = language == null ? null : (path + language + "/").toLowerCase();

				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					if (!entry.isDirectory() && entry.getName().startsWith(path) && entry.getName().endsWith(".json"))
					{
						if (targetDir != null && !entry.getName().toLowerCase().startsWith(targetDir)) continue;

						File outFile = new File(plugin.getDataFolder(), entry.getName());

						// Bukkit's saveResource with replace false leaves an existing file in
						// place, so the file is deleted first to force the bundled copy.
						if (outFile.exists()) outFile.delete();
						plugin.saveResource(entry.getName(), false);
					}
				}
			}
			plugin.getLogger().info("Successfully re-synced default language files from resources.");
			loadLanguages(plugin);
			return true;
		} catch (Exception e)
		{
			debug(e);
		}
		return false;
	}

	/**
	 * Retrieves a translated string for a specific player, applying color codes and, if PlaceholderAPI is present, placeholders.
	 *
	 * @param player The player whose locale will be used.
	 * @param key    The key of the translation.
	 * @param args   Optional arguments to be injected into the message.
	 * @return The formatted and translated message.
	 */
	public static String get(Player player, String key, Object... args)
	{
		// Without a player there is no locale and nothing to resolve placeholders against, so the
		// default language is used and PlaceholderAPI is skipped.
		if (player == null)
			return LocalizationManager.get(DEFAULT_LANG, key, args);

		// Clients report locales such as "en_us", which still find "en_US" because the map ignores
		// case.
		String lang = player.getLocale();
		String msg = LocalizationManager.get(lang, key, args);

		if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))
			msg = PlaceholderAPI.setPlaceholders(player, msg);

		return msg;
	}

	/**
	 * Retrieves a translated string for a specific language code, applying placeholders and color codes.
	 *
	 * @param lang The language code (e.g., "en_US").
	 * @param key  The key of the translation.
	 * @param args Optional arguments to be injected into the message.
	 * @return The formatted and translated message.
	 */
	public static String get(String lang, String key, Object... args)
	{
		// An unknown language falls back to the default map; if neither is loaded, the key comes
		// back with no arguments or colors applied.
		Map<String, String> map = LANGUAGES.getOrDefault(lang, LANGUAGES.get(DEFAULT_LANG));
		if (map == null)
			return key;

		String msg = map.getOrDefault(key, key);

		// A key missing in another language is retried once in the default language; a text that
		// happens to equal its key also takes this path. A client locale such as "en_us" is not
		// equal to DEFAULT_LANG, so it retries once with "en_US", where the check stops.
		if (msg.equals(key) && !lang.equals(DEFAULT_LANG))
			return get(DEFAULT_LANG, key, args);

		// Indexed placeholders: "Hello {0}" with "Steve" gives "Hello Steve"; a placeholder with
		// no matching argument stays literal.
		for (int i = 0; i < args.length; i++)
			msg = msg.replace("{" + i + "}", String.valueOf(args[i]));

		// & codes become color codes first, and only then is each literal \$ turned into &, so
		// "Tom \$ Jerry" ends as "Tom & Jerry" without being read as a color code.
		return ChatColor.translateAlternateColorCodes('&', msg).replace("\\$", "&");
	}

	private static boolean extractDefaultLanguages(JavaPlugin plugin)
	{
		String path = LANG_FOLDER + "/";

		try
		{
			URL url = plugin.getClass().getClassLoader().getResource(path);
			if (url == null || !"jar".equals(url.getProtocol())) return false;

			String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
			try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, StandardCharsets.UTF_8)))
			{
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					if (!entry.isDirectory() && entry.getName().startsWith(path) && entry.getName().endsWith(".json"))
					{
						File outFile = new File(plugin.getDataFolder(), entry.getName());
						if (!outFile.exists())
							plugin.saveResource(entry.getName(), false);
					}
				}
			}
			return true;
		} catch (Exception e)
		{
			debug(e);
		}
		return false;
	}

	/**
	 * Each .yml file becomes a flat JSON file keyed by full dotted path, so nested a: b: "x" is
	 * saved as "a.b"; sections are skipped and non-string values such as numbers or lists are
	 * dropped. The YAML file is deleted only after the JSON file was saved.
	 */
	private static boolean convertYamlToJson(@NotNull File langDir)
	{
		File[] languageDirs = langDir.listFiles(File::isDirectory);
		// listFiles returns null when the folder is missing, which counts as nothing to convert.
		if (languageDirs == null) return true;

		boolean success = true;

		for (File dir : languageDirs)
		{
			File[] yamlFiles = dir.listFiles((file, name) -> name.endsWith(".yml"));
			if (yamlFiles == null) continue;

			for (File yamlFile : yamlFiles)
			{
				try
				{
					YamlConfiguration yamlConfig = YamlConfiguration.loadConfiguration(yamlFile);
					String jsonFileName = yamlFile.getName().replace(".yml", ".json");
					File jsonFile = new File(dir, jsonFileName);

					Map<String, String> map = new HashMap<>();
					for (String key : yamlConfig.getKeys(true))
					{
						Object value = yamlConfig.get(key);
						if (value instanceof ConfigurationSection) continue;
						if (value instanceof String s) map.put(key, s);
					}

					if (save(jsonFile, map))
						yamlFile.delete();
				} catch (Exception e)
				{
					debug(e);
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Each language folder becomes one map entry named after the folder; a file's name is the key
	 * prefix, so messages.json holding {"npc":{"created":"..."}} yields "messages.npc.created". A
	 * folder with an unreadable file is still stored with its remaining entries, and a folder with
	 * no JSON files gets an empty map, so get falls back to the default language for it.
	 */
	private static boolean loadFromDisk(File langDir)
	{
		File[] dirs = langDir.listFiles(File::isDirectory);
		if (dirs == null) return true;

		boolean success = true;
		for (File dir : dirs)
		{
			Map<String, String> entries = new HashMap<>();
			File[] files = dir.listFiles(f -> f.getName().endsWith(".json"));
			if (files != null)
			{
				for (File file : files)
				{
					String prefix = file.getName().replace(".json", "");
					try (JsonReader reader = new JsonReader(new FileReader(file, StandardCharsets.UTF_8)))
					{
						JsonElement root = JsonParser.parseReader(reader);
						if (root.isJsonObject())
							flatten(prefix, root.getAsJsonObject(), entries);
					} catch (Exception e)
					{
						debug(e);
						success = false;
					}
				}
				LANGUAGES.put(dir.getName(), entries);
			}
		}

		return success;
	}

	/**
	 * For each bundled default-language file, missing keys are added with the default text and
	 * keys the bundled file lacks are removed; a file is rewritten only when something changed,
	 * and files with no bundled counterpart are left alone.
	 */
	private static boolean synchronize(File langDir)
	{
		Map<String, String> baseFromResources = loadLanguageFromResources();
		if (baseFromResources.isEmpty())
		{
			NpcPlugin.plugin.getLogger().warning("Failed to load base language from resources");
			return false;
		}

		Map<String, Map<String, String>> structuredBase = splitByFile(baseFromResources);
		boolean success = true;

		// listFiles returns null when the lang folder is missing, and requireNonNull then throws.
		for (File dir : Objects.requireNonNull(langDir.listFiles(File::isDirectory)))
		{
			String lang = dir.getName();
			Map<String, String> currentLang = new HashMap<>();
			loadLanguageFromDisk(dir, currentLang);

			if (!lang.equals(DEFAULT_LANG))
				for (Map.Entry<String, String> entry : baseFromResources.entrySet())
					currentLang.putIfAbsent(entry.getKey(), entry.getValue());

			for (Map.Entry<String, Map<String, String>> fileEntry : structuredBase.entrySet())
			{
				String fileName = fileEntry.getKey();
				Map<String, String> resourceEntries = fileEntry.getValue();

				Map<String, String> currentEntries = new HashMap<>();
				File langFile = new File(dir, fileName + ".json");

				if (langFile.exists())
					try (FileReader r = new FileReader(langFile, StandardCharsets.UTF_8))
					{
						JsonObject json = GSON.fromJson(r, JsonObject.class);
						// An empty file parses to null and is skipped rather than rewritten.
						if (json == null) continue;
						for (Map.Entry<String, JsonElement> entry : json.entrySet())
							currentEntries.put(entry.getKey(), entry.getValue().getAsString());
					} catch (Exception e)
					{
						debug(e);
						success = false;
						continue;
					}

				boolean fileChanged = false;

				for (Map.Entry<String, String> entry : resourceEntries.entrySet())
					if (!currentEntries.containsKey(entry.getKey()))
					{
						currentEntries.put(entry.getKey(), entry.getValue());
						fileChanged = true;
					}

				Set<String> keysToRemove = new HashSet<>();
				for (String key : currentEntries.keySet())
					if (!resourceEntries.containsKey(key))
					{
						keysToRemove.add(key);
						fileChanged = true;
					}

				for (String key : keysToRemove)
					currentEntries.remove(key);

				if (fileChanged)
				{
					NpcPlugin.plugin.getLogger().info("Updating language file: " + lang + "/" + langFile.getName());
					save(langFile, currentEntries);
				}
			}
		}

		return success;
	}

	/**
	 * Reads the bundled default-language files either from the JAR or from a plain directory on
	 * the classpath, keyed as "file.key" using top-level entries only. Any exception ends the read
	 * and returns what was gathered so far, and an empty result makes synchronize fail.
	 */
	private static Map<String, String> loadLanguageFromResources()
	{
		Map<String, String> result = new HashMap<>();
		String path = LANG_FOLDER + "/" + DEFAULT_LANG + "/";

		try
		{
			URL url = LocalizationManager.class.getClassLoader().getResource(path);
			if (url == null)
				return result;

			if ("jar".equals(url.getProtocol()))
			{
				String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
				try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, StandardCharsets.UTF_8)))
				{

					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements())
					{
						JarEntry entry = entries.nextElement();
						if (!entry.isDirectory() && entry.getName().startsWith(path) && entry.getName().endsWith(".json"))
						{
							try (InputStream is = jar.getInputStream(entry);
								 InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
								 JsonReader reader = new JsonReader(isr))
							{

								JsonObject json = GSON.fromJson(reader, JsonObject.class);
								if (json == null) continue;

								String fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
								// Drops the five characters of ".json" and adds a dot:
								// "messages.json" gives "messages.".
								String prefix = fileName.substring(0, fileName.length() - 5) + ".";

								for (Map.Entry<String, JsonElement> e : json.entrySet())
									result.put(prefix + e.getKey(), e.getValue().getAsString());
							}
						}
					}
				}
			} else
			{
				File dir = new File(url.toURI());
				File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
				if (files == null) return result;

				for (File file : files)
					try (FileReader r = new FileReader(file, StandardCharsets.UTF_8))
					{
						JsonObject json = GSON.fromJson(r, JsonObject.class);
						if (json == null) continue;

						String prefix = file.getName().substring(0, file.getName().length() - 5) + ".";
						for (Map.Entry<String, JsonElement> e : json.entrySet())
							result.put(prefix + e.getKey(), e.getValue().getAsString());
					}
			}
		} catch (Exception e)
		{
			debug(e);
		}
		return result;
	}

	/**
	 * Uses the same "file.key" scheme as the resource loader, for one folder on disk, adding to
	 * the caller's map; an unreadable file is skipped and the rest are still read.
	 */
	private static void loadLanguageFromDisk(File dir, Map<String, String> result)
	{
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) return;

		for (File file : files)
			try (FileReader r = new FileReader(file, StandardCharsets.UTF_8))
			{
				JsonObject json = GSON.fromJson(r, JsonObject.class);
				if (json == null) continue;

				String prefix = file.getName().substring(0, file.getName().length() - 5) + ".";
				for (Map.Entry<String, JsonElement> entry : json.entrySet())
					result.put(prefix + entry.getKey(), entry.getValue().getAsString());
			} catch (Exception e)
			{
				debug(e);
			}
	}

	/**
	 * Recurses into nested objects with dotted keys: prefix "messages" and {"a":{"b":"x"}} give
	 * "messages.a.b" = "x"; arrays and JSON nulls are ignored.
	 */
	private static void flatten(String prefix, JsonObject object, Map<String, String> out)
	{
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
		{
			String key = prefix + "." + entry.getKey();
			JsonElement val = entry.getValue();
			if (val.isJsonObject())
				flatten(key, val.getAsJsonObject(), out);
			else if (val.isJsonPrimitive())
				out.put(key, val.getAsString());
		}
	}

	/**
	 * Splits at the first dot only: "messages.npc.created" goes to file "messages" under key
	 * "npc.created"; keys without a dot are dropped.
	 */
	private static Map<String, Map<String, String>> splitByFile(Map<String, String> flat)
	{
		Map<String, Map<String, String>> result = new HashMap<>();
		for (Map.Entry<String, String> entry : flat.entrySet())
		{
			int dot = entry.getKey().indexOf('.');
			if (dot == -1) continue;
			String file = entry.getKey().substring(0, dot);
			String key = entry.getKey().substring(dot + 1);
			result.computeIfAbsent(file, k -> new HashMap<>()).put(key, entry.getValue());
		}
		return result;
	}

	/**
	 * Writes a flat JSON object, replacing any existing file; keys come out in HashMap iteration
	 * order, not the order they had in the source file.
	 */
	private static boolean save(File file, Map<String, String> entries)
	{
		JsonObject root = new JsonObject();
		for (Map.Entry<String, String> entry : entries.entrySet())
			root.addProperty(entry.getKey(), entry.getValue());

		// Creates missing language folders so a new file can be written.
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();

		try (Writer w = new FileWriter(file, StandardCharsets.UTF_8))
		{
			GSON.toJson(root, w);
			return true;
		} catch (IOException e)
		{
			debug(e);
			return false;
		}
	}

	/**
	 * Stack traces appear only with debug enabled; otherwise callers learn of failures only
	 * through the returned booleans.
	 */
	private static void debug(Exception e)
	{
		if (NpcApi.config.debug())
			e.printStackTrace();
	}
}
