// Part of the stand-in for the Minecraft server: item metadata (also the block-data meta of block items).
package org.bukkit.craftbukkit.inventory;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockDataMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CraftItemMeta implements BlockDataMeta
{
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Multimap<Attribute, AttributeModifier> attributeModifiers;
    private BlockData blockData;
    private boolean hideTooltip;
    private CraftPersistentDataContainer container = new CraftPersistentDataContainer();

    /** A fresh meta of the class that fits the item type. */
    public static CraftItemMeta forMaterial(Material material)
    {
        // Only player heads get a class of their own in this stub. The real server picks among
        // many meta classes by item type (books, banners, potions and others), so any other item
        // here gets the plain meta and no type-specific interface.
        return material == Material.PLAYER_HEAD ? new CraftSkullMeta() : new CraftItemMeta();
    }

    /** A copy of this meta with the class that fits the item type (type-specific parts are dropped). */
    public CraftItemMeta convertTo(Material material)
    {
        CraftItemMeta target = forMaterial(material);
        if(target.getClass() == getClass())
            return clone();
        target.copyBaseFrom(this);
        return target;
    }

    private void copyBaseFrom(CraftItemMeta other)
    {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        enchants = new LinkedHashMap<>(other.enchants);
        flags = EnumSet.noneOf(ItemFlag.class);
        flags.addAll(other.flags);
        attributeModifiers = other.attributeModifiers;
        blockData = other.blockData == null ? null : other.blockData.clone();
        hideTooltip = other.hideTooltip;
        container = other.container.copy();
    }

    /** Whether nothing is set. */
    public boolean isDefault()
    {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && attributeModifiers == null && blockData == null
                && !hideTooltip && container.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }
    @Override public int getEnchantLevel(Enchantment enchantment) { return enchants.getOrDefault(enchantment, 0); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction)
    {
        if(!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel()))
            return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment)
    {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags)
    {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags)
    {
        for(ItemFlag flag : itemFlags)
            flags.remove(flag);
    }

    @Override public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags)); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    @Override public boolean isHideTooltip() { return hideTooltip; }
    @Override public void setHideTooltip(boolean hideTooltip) { this.hideTooltip = hideTooltip; }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers)
    {
        attributeModifiers = modifiers == null ? null : ImmutableMultimap.copyOf(modifiers);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer()
    {
        return container;
    }

    @Override public boolean hasBlockData() { return blockData != null; }

    @Override
    public BlockData getBlockData(Material material)
    {
        return blockData != null && blockData.getMaterial() == material ? blockData.clone() : material.createBlockData();
    }

    @Override
    public void setBlockData(BlockData data)
    {
        blockData = data == null ? null : data.clone();
    }

    @Override
    public CraftItemMeta clone()
    {
        try
        {
            CraftItemMeta copy = (CraftItemMeta) super.clone();
            copy.copyBaseFrom(this);
            return copy;
        }
        catch(CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    /** Writes the meta for ItemStack.serializeAsBytes. */
    public void write(DataOutputStream out) throws IOException
    {
        // The byte layout is this stub's own field-by-field format, not the real serializeAsBytes
        // format, which stores the item as NBT. Bytes written by one cannot be read by the other.
        writeString(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if(lore != null)
            for(String line : lore)
                out.writeUTF(line);
        out.writeInt(enchants.size());
        for(Map.Entry<Enchantment, Integer> entry : enchants.entrySet())
        {
            out.writeUTF(entry.getKey().getName());
            out.writeInt(entry.getValue());
        }
        out.writeInt(flags.size());
        for(ItemFlag flag : flags)
            out.writeUTF(flag.name());
        // Only whether modifiers were set is written, and read turns that flag into an empty
        // multimap. Modifiers are lost on a byte round trip here, unlike the real server, which
        // keeps them.
        out.writeBoolean(attributeModifiers != null);
        out.writeBoolean(hideTooltip);
        writeString(out, blockData == null ? null : blockData.getAsString());
        writeContainer(out);
        writeExtra(out);
    }

    /** Reads a meta written by {@link #write}. */
    public static CraftItemMeta read(Material material, DataInputStream in) throws IOException
    {
        CraftItemMeta meta = forMaterial(material);
        meta.displayName = readString(in);
        int lines = in.readInt();
        if(lines >= 0)
        {
            meta.lore = new ArrayList<>();
            for(int i = 0; i < lines; i++)
                meta.lore.add(in.readUTF());
        }
        for(int i = in.readInt(); i > 0; i--)
        {
            Enchantment enchantment = Enchantment.getByName(in.readUTF());
            int level = in.readInt();
            if(enchantment != null)
                meta.enchants.put(enchantment, level);
        }
        for(int i = in.readInt(); i > 0; i--)
            meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        if(in.readBoolean())
            meta.attributeModifiers = ImmutableMultimap.of();
        meta.hideTooltip = in.readBoolean();
        String data = readString(in);
        if(data != null)
            meta.blockData = parseBlockData(data);
        meta.readContainer(in);
        meta.readExtra(in);
        return meta;
    }

    /** Writes the container's string and number values (the kinds the stand-in stores). */
    private void writeContainer(DataOutputStream out) throws IOException
    {
        Set<NamespacedKey> keys = container.getKeys();
        out.writeInt(keys.size());
        for(NamespacedKey key : keys)
        {
            out.writeUTF(key.toString());
            // Only string, integer, long and double values can be written. Any other kind stops
            // the write with an IOException, while the real server's persistent data container
            // serializes every type it holds.
            if(container.has(key, PersistentDataType.STRING))
            {
                out.writeChar('S');
                out.writeUTF(container.get(key, PersistentDataType.STRING));
            }
            else if(container.has(key, PersistentDataType.INTEGER))
            {
                out.writeChar('I');
                out.writeInt(container.get(key, PersistentDataType.INTEGER));
            }
            else if(container.has(key, PersistentDataType.LONG))
            {
                out.writeChar('L');
                out.writeLong(container.get(key, PersistentDataType.LONG));
            }
            else if(container.has(key, PersistentDataType.DOUBLE))
            {
                out.writeChar('D');
                out.writeDouble(container.get(key, PersistentDataType.DOUBLE));
            }
            else
                throw new IOException("Cannot serialize the value of " + key);
        }
    }

    private void readContainer(DataInputStream in) throws IOException
    {
        for(int i = in.readInt(); i > 0; i--)
        {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            switch(in.readChar())
            {
                case 'S' -> container.set(key, PersistentDataType.STRING, in.readUTF());
                case 'I' -> container.set(key, PersistentDataType.INTEGER, in.readInt());
                case 'L' -> container.set(key, PersistentDataType.LONG, in.readLong());
                case 'D' -> container.set(key, PersistentDataType.DOUBLE, in.readDouble());
                default -> throw new IOException("Invalid container value");
            }
        }
    }

    /** Parses {@code minecraft:name[key=value,...]} as written by BlockData.getAsString. */
    private static BlockData parseBlockData(String text)
    {
        int bracket = text.indexOf('[');
        Material material = Material.getMaterial(bracket < 0 ? text : text.substring(0, bracket));
        if(material == null)
            return null;
        BlockData data = material.createBlockData();
        if(bracket >= 0)
            for(String pair : text.substring(bracket + 1, text.length() - 1).split(","))
            {
                String[] kv = pair.split("=", 2);
                // Only the open, waterlogged and level properties are applied. Any other property
                // in the string is ignored and keeps the material's default, unlike the real
                // server, which parses every property of the block data string.
                switch(kv[0])
                {
                    case "open" -> ((org.bukkit.block.data.Openable) data).setOpen(Boolean.parseBoolean(kv[1]));
                    case "waterlogged" -> ((org.bukkit.block.data.Waterlogged) data).setWaterlogged(Boolean.parseBoolean(kv[1]));
                    case "level" -> ((org.bukkit.block.data.type.Light) data).setLevel(Integer.parseInt(kv[1]));
                    default -> { }
                }
            }
        return data;
    }

    /** Type-specific parts of subclasses. */
    protected void writeExtra(DataOutputStream out) throws IOException
    {
    }

    protected void readExtra(DataInputStream in) throws IOException
    {
    }

    protected static void writeString(DataOutputStream out, String value) throws IOException
    {
        out.writeBoolean(value != null);
        if(value != null)
            out.writeUTF(value);
    }

    protected static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftItemMeta other && other.getClass() == getClass() && Objects.equals(other.displayName, displayName)
                && Objects.equals(other.lore, lore) && other.enchants.equals(enchants) && other.flags.equals(flags)
                && Objects.equals(other.attributeModifiers, attributeModifiers) && Objects.equals(other.blockData, blockData)
                && other.hideTooltip == hideTooltip
                && other.container.equals(container);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(displayName, lore, enchants, flags, blockData, container);
    }

    @Override
    public String toString()
    {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants.size() + ", flags=" + flags + "}";
    }
}
