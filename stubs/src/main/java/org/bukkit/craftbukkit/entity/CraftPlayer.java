// Part of the stand-in for the Minecraft server: an online player; everything sent to them is printed and recorded.
package org.bukkit.craftbukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.action.ActionButton;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.body.DialogBody;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;
import net.md_5.bungee.api.dialog.input.DialogInput;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationAbandonedEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class CraftPlayer extends CraftHumanEntity implements Player
{
    /** Every line printed for this player, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final String name;
    /** When the player was last seen before this join (0 on the first join), as the server remembers it. */
    private final long lastPlayed;
    private final LinkedList<Conversation> conversations = new LinkedList<>();
    private boolean sneaking, flying;

    public CraftPlayer(ServerPlayer handle, String name, UUID uuid, Location location)
    {
        super(handle, location);
        this.name = name;
        this.lastPlayed = Bukkit.getOfflinePlayer(uuid).getLastPlayed();
        handle.setUUID(uuid);
    }

    @Override
    public ServerPlayer getHandle()
    {
        return (ServerPlayer) handle;
    }

    /** Prints the line and records it in {@link #received}. */
    public void receive(String line)
    {
        System.out.println(line);
        received.add(line);
    }

    private void receive(String kind, String text)
    {
        for(String line : ChatColor.stripColor(text).split("\n", -1))
            receive("[" + kind + " " + name + "] " + line);
    }

    @Override public String getName() { return name; }
    /**
     * The locale is fixed in this stub, whereas the server returns the locale the client reports.
     */
    @Override public String getLocale() { return "en_us"; }
    /**
     * The address is always loopback on port 25565 in this stub, instead of the client's real
     * address.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isFlying() { return flying; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setFlying(boolean flying) { this.flying = flying; }
    @Override public double getHeight() { return sneaking ? 1.5 : 1.8; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    @Override
    public void sendMessage(String message)
    {
        receive("chat", message);
    }

    @Override
    public void sendRawMessage(String message)
    {
        receive("chat", message);
    }

    @Override
    public Player.Spigot spigot()
    {
        return new Player.Spigot()
        {
            @Override
            public void sendMessage(BaseComponent... components)
            {
                sendMessage(ChatMessageType.CHAT, components);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components)
            {
                receive(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", BaseComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut)
    {
        // The fade-in, stay and fade-out times are ignored, and only the two texts are printed.
        receive("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch)
    {
        // The location, volume and pitch are ignored, and only the sound's name is printed.
        receive("[sound " + name + "] " + sound.name());
    }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch)
    {
        receive("[sound " + name + "] " + sound.name());
    }

    @Override
    public void sendBlockChange(Location location, BlockData data)
    {
        receive("[block " + name + "] " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " " + data.getAsString());
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message)
    {
        receive("[plugin-message " + name + "] " + channel + " " + message.length + " bytes");
    }

    /** Particles are not shown by the stand-in. */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force)
    {
        if(data != null && !particle.getDataType().isInstance(data))
            throw new IllegalArgumentException("Wrong data for " + particle + ": " + data.getClass().getName());
    }

    /** Prints the title, body, inputs and buttons (label and custom click id) of the dialog. */
    @Override
    public void showDialog(Dialog dialog)
    {
        StringBuilder text = new StringBuilder(dialog.getBase().title().toLegacyText());
        List<DialogBody> body = dialog.getBase().body();
        if(body != null)
            for(DialogBody part : body)
                if(part instanceof PlainMessageBody message)
                    text.append(" | ").append(message.contents().toLegacyText());
        List<DialogInput> inputs = dialog.getBase().inputs();
        if(inputs != null)
            for(DialogInput input : inputs)
                text.append(" | input ").append(input.key());
        if(dialog instanceof MultiActionDialog multi)
        {
            for(ActionButton button : multi.actions())
                text.append(" | ").append(describe(button));
            if(multi.exitAction() != null)
                text.append(" | exit ").append(describe(multi.exitAction()));
        }
        receive("dialog", text.toString());
    }

    private static String describe(ActionButton button)
    {
        String label = "[" + button.label().toLegacyText() + "]";
        return button.action() instanceof CustomClickAction click ? label + " " + click.id() : label;
    }

    @Override
    public boolean performCommand(String command)
    {
        return Bukkit.dispatchCommand(this, command);
    }

    /** The player says something: conversation input while conversing, else it is printed. */
    public void chat(String text)
    {
        if(isConversing())
            acceptConversationInput(text);
        else
            receive("[say " + name + "] " + text);
    }

    /** Moves the player through a PlayerMoveEvent; a cancelled move keeps the old location. */
    public void move(Location to)
    {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if(!event.isCancelled())
            teleport(event.getTo());
    }

    @Override
    protected void opened(InventoryView view)
    {
        receive("[inventory " + name + "] " + ChatColor.stripColor(view.getTitle()));
    }

    /**
     * Clicks a raw slot of the open view (negative: outside the window). Unless the InventoryClickEvent
     * is cancelled, the plain pick-up, put-down, swap, shift-move or drop follows.
     */
    public void click(int rawSlot, ClickType type)
    {
        InventoryView view = getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, type);
        Bukkit.getPluginManager().callEvent(event);
        if(event.isCancelled())
            return;
        // After the event, only left, right, shift and drop clicks change items. Number-key,
        // double, middle and other clicks do nothing here, unlike the server.
        Inventory inventory = view.getInventory(rawSlot);
        ItemStack cursor = getItemOnCursor().getType().isAir() ? null : getItemOnCursor();
        if(inventory == null)
        {
            // Left and right clicks outside the window both clear the whole cursor and spawn
            // nothing. In the game, a right click drops a single item, and dropped items land in
            // the world as item entities.
            if(cursor != null && (type == ClickType.LEFT || type == ClickType.RIGHT))
                setItemOnCursor(null);
            return;
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        if(type.isShiftClick())
        {
            if(current == null)
                return;
            Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            ItemStack left = other.addItem(current.clone()).get(0);
            inventory.setItem(slot, left);
        }
        else if(type == ClickType.LEFT || type == ClickType.RIGHT)
        {
            boolean right = type == ClickType.RIGHT;
            if(cursor == null && current != null)
            {
                int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
                ItemStack taken = current.clone();
                taken.setAmount(take);
                setItemOnCursor(taken);
                current.setAmount(current.getAmount() - take);
                inventory.setItem(slot, current.getAmount() > 0 ? current : null);
            }
            else if(cursor != null && (current == null || current.isSimilar(cursor)))
            {
                int have = current == null ? 0 : current.getAmount();
                int put = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                if(put <= 0)
                    return;
                ItemStack placed = cursor.clone();
                placed.setAmount(have + put);
                inventory.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - put);
                setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            else if(cursor != null)
            {
                inventory.setItem(slot, cursor);
                setItemOnCursor(current);
            }
        }
        else if(type == ClickType.DROP && current != null)
        {
            // A drop click only removes one item here, whereas the server also throws it into the
            // world as an item entity.
            current.setAmount(current.getAmount() - 1);
            inventory.setItem(slot, current.getAmount() > 0 ? current : null);
        }
    }

    /** The text of the `show` console line: the title, then each filled slot of the open top inventory. */
    public String describeOpenInventory()
    {
        if(!hasInventoryOpen())
            return "No inventory open";
        InventoryView view = getOpenInventory();
        StringBuilder text = new StringBuilder(ChatColor.stripColor(view.getTitle()));
        Inventory top = view.getTopInventory();
        for(int slot = 0; slot < top.getSize(); slot++)
        {
            ItemStack item = top.getItem(slot);
            if(item == null || item.getType().isAir())
                continue;
            text.append('\n').append(slot).append(' ').append(item.getType().name());
            if(item.getAmount() != 1)
                text.append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if(meta.hasDisplayName())
                text.append(' ').append(ChatColor.stripColor(meta.getDisplayName()));
            if(meta.hasLore())
                text.append(' ').append(ChatColor.stripColor(String.join(" | ", meta.getLore())));
        }
        return text.toString();
    }

    @Override
    public boolean isConversing()
    {
        synchronized(conversations)
        {
            return !conversations.isEmpty();
        }
    }

    @Override
    public void acceptConversationInput(String input)
    {
        Conversation conversation;
        synchronized(conversations)
        {
            conversation = conversations.peekFirst();
        }
        if(conversation != null)
            conversation.acceptInput(input);
    }

    @Override
    public boolean beginConversation(Conversation conversation)
    {
        boolean first;
        synchronized(conversations)
        {
            if(conversations.contains(conversation))
                return false;
            conversations.addLast(conversation);
            first = conversations.size() == 1;
        }
        if(first)
            conversation.outputNextPrompt();
        return true;
    }

    @Override
    public void abandonConversation(Conversation conversation)
    {
        abandonConversation(conversation, new ConversationAbandonedEvent(conversation));
    }

    @Override
    public void abandonConversation(Conversation conversation, ConversationAbandonedEvent details)
    {
        Conversation next;
        synchronized(conversations)
        {
            if(!conversations.remove(conversation))
                return;
            next = conversations.peekFirst();
        }
        if(conversation.getState() != Conversation.ConversationState.ABANDONED)
            conversation.abandon(details);
        if(next != null)
            next.outputNextPrompt();
    }

    @Override
    public String toString()
    {
        return "CraftPlayer{name=" + name + "}";
    }
}
