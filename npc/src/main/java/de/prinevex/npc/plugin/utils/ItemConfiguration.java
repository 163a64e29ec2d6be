/*
 * Reads and writes values in an item's persistent data container under keys namespaced to
 * NpcPlugin.plugin. Each write fetches the item's meta, changes its container and sets the meta
 * back on the item; without that last step the change would not be stored. The String overloads
 * fix the type to STRING, and the typed getters call hasData first so that a missing key or a type
 * mismatch yields null or a default.
 */
package de.prinevex.npc.plugin.utils;

import de.prinevex.npc.plugin.NpcPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemConfiguration
{
    /**
     * Returns the same item it was given, so the call can be used inline.
     */
    public static <Z> ItemStack setData(ItemStack item, String key, Z value, PersistentDataType<Z, Z> type)
    {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(new NamespacedKey(NpcPlugin.plugin, key), type, value);
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Stores a text value under the key, as {@link #setData(ItemStack, String, Object, PersistentDataType)}
     * with {@link PersistentDataType#STRING}.
     */
    public static ItemStack setData(ItemStack item, String key, String value)
    {
        return setData(item, key, value, PersistentDataType.STRING);
    }

    /**
     * Reads the text value stored under the key, or null if there is none.
     */
    public static String getData(ItemStack item, String key)
    {
        return getData(item, key, PersistentDataType.STRING);
    }

    /**
     * True only if a text value is stored under the key.
     */
    public static boolean hasData(ItemStack item, String key)
    {
        return hasData(item, key, PersistentDataType.STRING);
    }

    /**
     * Returns null both when the item has no meta and when no value of this type is stored under
     * the key, so callers cannot tell those two cases apart.
     */
    public static <Z> Z getData(ItemStack item, String key, PersistentDataType<Z, Z> type)
    {
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return null;

        PersistentDataContainer container = meta.getPersistentDataContainer();

        if(hasData(item, key, type))
            return container.get(new NamespacedKey(NpcPlugin.plugin, key), type);

        return null;
    }

    /**
     * Collects only the keys whose namespace equals the plugin name, compared case-insensitively,
     * and returns their bare key parts. For example, a key with the plugin's namespace and key
     * part "id" adds "id", while keys from other namespaces are skipped.
     */
    public static List<String> getKeys(ItemStack item)
    {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        List<String> list = new ArrayList<>();
        for(NamespacedKey key : container.getKeys())
        {
            if(key.getNamespace().equalsIgnoreCase(NpcPlugin.plugin.getName()))
                list.add(key.getKey());
        }

        return list;
    }

    public static void removeData(ItemStack item, String key)
    {
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.remove(new NamespacedKey(NpcPlugin.plugin, key));

        item.setItemMeta(meta);
    }

    /**
     * Unlike removeAllData, this removes every key in the container, including keys from other
     * namespaces, and writes the meta back once.
     */
    public static void clearData(ItemStack item)
    {
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.getKeys().forEach(container::remove);

        item.setItemMeta(meta);
    }

    /**
     * The type is passed to has, so a key that holds a value of a different type counts as absent.
     */
    public static boolean hasData(ItemStack item, String key, PersistentDataType<?, ?> type)
    {
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return false;

        PersistentDataContainer container = meta.getPersistentDataContainer();

        return container.has(new NamespacedKey(NpcPlugin.plugin, key), type);
    }

    /**
     * Removes only this plugin's keys as listed by getKeys; each removeData call reads and writes
     * the meta again.
     */
    public static void removeAllData(ItemStack item)
    {
        for(String key : getKeys(item))
            ItemConfiguration.removeData(item, key);
    }

    /**
     * Unlike the other methods this one is not static, so it needs an instance; it returns
     * defaultData when the item has no meta or has no value of the given type under the key.
     */
    public <Z> Z getOrDefault(ItemStack item, String key, Z defaultData, PersistentDataType<Z, Z> type)
    {
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return defaultData;

        PersistentDataContainer container = meta.getPersistentDataContainer();

        if(hasData(item, key, type))
            return container.get(new NamespacedKey(NpcPlugin.plugin, key), type);

        return defaultData;
    }
}
