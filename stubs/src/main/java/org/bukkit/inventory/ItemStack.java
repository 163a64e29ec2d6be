// Part of the stand-in for the Minecraft server: a stack of items (type, amount, metadata) with value semantics.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.craftbukkit.inventory.CraftItemMeta;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable
{
    private Material type;
    private int amount;
    /** Null while the stack has default metadata. */
    private CraftItemMeta meta;

    public ItemStack(Material type)
    {
        this(type, 1);
    }

    public ItemStack(Material type, int amount)
    {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public void setType(Material type)
    {
        this.type = Objects.requireNonNull(type, "type");
        if(meta != null)
            meta = type.isAir() ? null : meta.convertTo(type);
    }

    /** A copy of the metadata (changes apply through setItemMeta), null for air. */
    public ItemMeta getItemMeta()
    {
        if(type.isAir())
            return null;
        return meta == null ? CraftItemMeta.forMaterial(type) : meta.clone();
    }

    public boolean hasItemMeta()
    {
        return meta != null && !meta.isDefault();
    }

    /** Applies a copy of the metadata; null resets it. */
    public boolean setItemMeta(ItemMeta itemMeta)
    {
        if(itemMeta == null || type.isAir())
            meta = null;
        else
            meta = ((CraftItemMeta) itemMeta).convertTo(type);
        // This is always true here, whereas Bukkit returns false and leaves the stack unchanged
        // when the metadata does not fit the material.
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level)
    {
        // For air, getItemMeta gives null, so the next line throws NullPointerException, whereas
        // Bukkit leaves an air stack unchanged.
        CraftItemMeta copy = (CraftItemMeta) getItemMeta();
        copy.addEnchant(enchantment, level, true);
        meta = copy;
    }

    /** Removes the enchantment and returns its former level, 0 if it had none. */
    public int removeEnchantment(Enchantment enchantment)
    {
        if(meta == null)
            return 0;
        int level = meta.getEnchantLevel(enchantment);
        meta.removeEnchant(enchantment);
        return level;
    }

    public int getEnchantmentLevel(Enchantment enchantment)
    {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Equal apart from the amount. */
    public boolean isSimilar(ItemStack other)
    {
        if(other == null)
            return false;
        if(other == this)
            return true;
        return other.type == type && Objects.equals(other.metaOrDefault(), metaOrDefault());
    }

    private CraftItemMeta metaOrDefault()
    {
        return meta == null || meta.isDefault() ? null : meta;
    }

    public byte[] serializeAsBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if(meta != null)
                meta.write(out);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes)
    {
        try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
        {
            Material type = Material.getMaterial(in.readUTF());
            if(type == null)
                throw new IllegalArgumentException("Unknown material in serialized item");
            ItemStack item = new ItemStack(type, in.readInt());
            if(in.readBoolean())
                item.meta = CraftItemMeta.read(type, in);
            return item;
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Invalid serialized item", e);
        }
    }

    /**
     * The type, the amount and, with metadata, the whole stack as Base64 bytes (as written by {@link #serializeAsBytes()}).
     */
    @Override
    public Map<String, Object> serialize()
    {
        // Bukkit stores a data version, omits the amount when it is 1, and stores the metadata as
        // an ItemMeta object. This stub always stores the amount and puts Base64 bytes under meta,
        // which only this stub's deserialize reads.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        result.put("amount", amount);
        if(meta != null)
            result.put("meta", Base64.getEncoder().encodeToString(serializeAsBytes()));
        return result;
    }

    public static ItemStack deserialize(Map<String, Object> args)
    {
        if(args.get("meta") instanceof String bytes)
            return deserializeBytes(Base64.getDecoder().decode(bytes));
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if(type == null)
            throw new IllegalArgumentException("Unknown material " + args.get("type"));
        return new ItemStack(type, args.get("amount") instanceof Number number ? number.intValue() : 1);
    }

    @Override
    public ItemStack clone()
    {
        try
        {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        }
        catch(CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, amount, metaOrDefault());
    }

    @Override
    public String toString()
    {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
