// Part of the stand-in for the Minecraft server: the console that plays the server (plug-ins, world, player Steve, ticks, input lines).
package org.bukkit.craftbukkit;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The console: {@link #main} reads lines from standard input; tests call {@link #start}, {@link #run} and {@link #stop} in their JVM.
 */
public final class Main
{
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();
    private static final Object TICK_LOCK = new Object();
    private static volatile boolean running;
    private static long ticks;
    private static Thread mainThread;
    private static CraftServer server;
    private static CraftWorld world;

    private Main()
    {
    }

    /**
     * Starts the console with the plug-in jars or class folders given as arguments and runs each input line until "stop" or the end.
     */
    public static void main(String[] args) throws Exception
    {
        // Each argument is taken as a plugin jar or folder here, whereas CraftBukkit's Main parses
        // its arguments as server options such as the port and the world container.
        start(Arrays.stream(args).map(File::new).toArray(File[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while(running && (line = in.readLine()) != null)
            run(line);
        stop();
        System.exit(0);
    }

    /**
     * Starts the server thread, creates the world "world", loads and enables the plug-ins, fires ServerLoadEvent and lets Steve
     * (an operator) join at 0.5 65 0.5.
     */
    public static synchronized void start(File... plugins)
    {
        if(running)
            return;
        org.bukkit.craftbukkit.services.StandInServices.start(new File("."));
        server = new CraftServer();
        Bukkit.setServer(server);
        mainThread = new Thread(Main::loop, "Server thread");
        server.setMainThread(mainThread);
        running = true;
        mainThread.start();
        call(() ->
        {
            world = new CraftWorld("world");
            server.addWorld(world);
            for(File plugin : plugins)
                server.loadPlugin(plugin);
            server.enablePlugins();
            Bukkit.getPluginManager().callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
            join("Steve", true);
        });
    }

    /**
     * Runs one console line on the server thread and waits until it is done ("tick n" waits n ticks, "stop" stops the server).
     */
    public static void run(String line)
    {
        String trimmed = line.strip();
        if(trimmed.equals("stop"))
            stop();
        else if(trimmed.startsWith("tick "))
            waitTicks(Integer.parseInt(trimmed.substring(5).strip()));
        else if(!trimmed.isEmpty())
            call(() -> execute(trimmed));
    }

    /**
     * Disables the plug-ins and ends the server thread.
     */
    public static synchronized void stop()
    {
        if(!running)
            return;
        call(() ->
        {
            server.disablePlugins();
            running = false;
        });
        if(Thread.currentThread() == mainThread)
            return;
        try
        {
            mainThread.join();
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void execute(String line)
    {
        String command = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        String rest = line.substring(command.length()).strip();
        CraftPlayer steve = (CraftPlayer) Bukkit.getPlayerExact("Steve");
        if(command.startsWith("/"))
        {
            Bukkit.dispatchCommand(steve, line.substring(1));
            return;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        switch(command)
        {
            case "console" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rest);
            case "chat" -> steve.chat(rest);
            case "show" ->
            {
                for(String shown : steve.describeOpenInventory().split("\n"))
                    System.out.println("[show Steve] " + shown);
            }
            case "click" -> steve.click(Integer.parseInt(args[0]), clickType(args.length > 1 ? args[1] : "left"));
            case "close" -> steve.closeInventory();
            case "sign" ->
            {
                BlockPos pos = steve.getHandle().connection.getSignEditorPos();
                if(pos == null)
                {
                    System.out.println("[console] No sign editor is open");
                    return;
                }
                String[] lines = Arrays.copyOf(rest.split("\\|", -1), 4);
                for(int i = 0; i < lines.length; i++)
                    lines[i] = lines[i] == null ? "" : lines[i];
                receive(steve, new ServerboundSignUpdatePacket(pos, lines));
            }
            case "dialog" ->
            {
                String payload = rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : null;
                receive(steve, new ServerboundCustomClickActionPacket(Identifier.parse(args[0]), payload == null ? null : JsonParser.parseString(payload)));
            }
            case "interact" ->
            {
                int id = Integer.parseInt(args[0]);
                if(args.length > 1 && args[1].equals("left"))
                    receive(steve, new ServerboundInteractPacket(id, true, null));
                else
                    // A client's right click on an entity: interact-at and interact with each hand.
                    for(InteractionHand hand : InteractionHand.values())
                    {
                        receive(steve, new ServerboundInteractPacket(id, false, new ServerboundInteractPacket.InteractionAtLocationAction(hand, Vec3.ZERO)));
                        receive(steve, new ServerboundInteractPacket(id, false, new ServerboundInteractPacket.InteractionAction(hand)));
                    }
            }
            case "use" ->
            {
                ItemStack item = steve.getInventory().getItemInMainHand();
                Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(steve, args.length > 0 && args[0].equals("left") ? Action.LEFT_CLICK_AIR
                        : Action.RIGHT_CLICK_AIR, item.getType().isAir() ? null : item));
            }
            case "move" ->
            {
                Location from = steve.getLocation();
                steve.move(new Location(world, Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                        args.length > 4 ? Float.parseFloat(args[3]) : from.getYaw(), args.length > 4 ? Float.parseFloat(args[4]) : from.getPitch()));
            }
            case "join" -> join(args[0], args.length > 1 && args[1].equals("op"));
            case "quit" -> quit(args.length > 0 ? args[0] : "Steve");
            default -> System.out.println("[console] Unknown line: " + line);
        }
    }

    /**
     * A player joins at 0.5 65 0.5 (an operator when op is true): the server player with its connection, then the Bukkit player and the join event.
     */
    private static void join(String name, boolean op)
    {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer handle = new ServerPlayer(MinecraftServer.getServer(), world.getHandle(), profile);
        handle.absSnapTo(0.5, 65, 0.5, 0, 0);
        new ServerGamePacketListenerImpl(MinecraftServer.getServer(), new Connection(), handle);
        CraftPlayer player = handle.getBukkitEntity();
        player.setOp(op);
        server.addPlayer(player);
        Bukkit.getLogger().info(name + (op ? " (op)" : "") + " joined the game");
        // Only PlayerJoinEvent is fired, whereas a real login first fires AsyncPlayerPreLoginEvent
        // and PlayerLoginEvent.
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private static void quit(String name)
    {
        Player player = Bukkit.getPlayerExact(name);
        if(!(player instanceof CraftPlayer craftPlayer))
        {
            System.out.println("[console] No player " + name);
            return;
        }
        Bukkit.getLogger().info(name + " left the game");
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(craftPlayer));
        server.removePlayer(craftPlayer);
        craftPlayer.getHandle().connection.connection.disconnect();
    }

    /**
     * The client sends a packet: it passes the channel's pipeline (the plug-in's readers, then the server).
     */
    private static void receive(CraftPlayer player, Object packet)
    {
        ((EmbeddedChannel) player.getHandle().connection.connection.channel).writeInbound(packet);
    }

    private static ClickType clickType(String name)
    {
        return switch(name.toLowerCase(Locale.ROOT))
        {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            default -> ClickType.LEFT;
        };
    }

    /**
     * Runs a task on the server thread (at once when called there) and waits for it; a failure is logged.
     */
    private static void call(Runnable task)
    {
        FutureTask<Void> future = new FutureTask<>(task, null);
        if(Thread.currentThread() == mainThread)
            future.run();
        else
            TASKS.add(future);
        try
        {
            future.get();
        }
        catch(ExecutionException e)
        {
            Bukkit.getLogger().log(Level.SEVERE, "Error in the console", e.getCause());
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void waitTicks(int count)
    {
        synchronized(TICK_LOCK)
        {
            long until = ticks + count;
            while(running && ticks < until)
            {
                try
                {
                    TICK_LOCK.wait();
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The server thread: runs queued lines between ticks, and 20 ticks a second the scheduler and the handed-over tasks.
     */
    private static void loop()
    {
        long nextTick = System.nanoTime();
        while(running)
        {
            try
            {
                long wait = nextTick - System.nanoTime();
                Runnable task = wait > 0 ? TASKS.poll(wait, TimeUnit.NANOSECONDS) : null;
                if(task != null)
                {
                    task.run();
                    continue;
                }
                server.tick();
                MinecraftServer.getServer().runTasks();
            }
            catch(InterruptedException e)
            {
                return;
            }
            catch(RuntimeException e)
            {
                Bukkit.getLogger().log(Level.SEVERE, "Error while ticking", e);
            }
            nextTick += TICK_NANOS;
            synchronized(TICK_LOCK)
            {
                ticks++;
                TICK_LOCK.notifyAll();
            }
        }
        synchronized(TICK_LOCK)
        {
            TICK_LOCK.notifyAll();
        }
    }
}
