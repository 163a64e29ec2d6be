// Part of the stand-in for the Minecraft server: the server (its command tree, command sources and main-thread tasks).
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public abstract class MinecraftServer
{
    private static MinecraftServer instance;
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static synchronized MinecraftServer getServer()
    {
        if(instance == null)
            instance = new DedicatedServer();
        return instance;
    }

    public Commands getCommands()
    {
        return commands;
    }

    public RegistryAccess registryAccess()
    {
        return registryAccess;
    }

    public ServerLevel overworld()
    {
        return Bukkit.getWorlds().isEmpty() ? null : ((CraftWorld) Bukkit.getWorlds().getFirst()).getHandle();
    }

    /**
     * The console's command source: permission level 4, at the origin of the first world.
     */
    public CommandSourceStack createCommandSourceStack()
    {
        return createCommandSourceStack(Bukkit.getConsoleSender());
    }

    /**
     * A command source for a sender: a player stands at its location with level 4 if it is an operator (else 0); any other sender
     * is treated like the console.
     */
    public CommandSourceStack createCommandSourceStack(CommandSender sender)
    {
        if(sender instanceof CraftPlayer player)
        {
            Location location = player.getLocation();
            ServerLevel level = location.getWorld() == null ? overworld() : ((CraftWorld) location.getWorld()).getHandle();
            return new CommandSourceStack(player, new Vec3(location.getX(), location.getY(), location.getZ()),
                    new Vec2(location.getPitch(), location.getYaw()), level, player.isOp() ? 4 : 0, this, player.getHandle(), false);
        }
        return new CommandSourceStack(sender, Vec3.ZERO, Vec2.ZERO, overworld(), 4, this, null, false);
    }

    /**
     * Runs a command line (without the slash) for a sender through the dispatcher. Syntax errors go to the sender in red, with the
     * input up to the error.
     */
    public int runCommand(CommandSender sender, String command)
    {
        CommandSourceStack source = createCommandSourceStack(sender);
        try
        {
            return commands.getDispatcher().execute(command, source);
        }
        catch(CommandSyntaxException e)
        {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if(e.getInput() != null && e.getCursor() >= 0)
            {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor)
                        + e.getInput().substring(cursor) + "<--[HERE]"));
            }
            return 0;
        }
        catch(RuntimeException e)
        {
            Bukkit.getLogger().log(Level.SEVERE, "Command exception: /" + command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    public boolean isSameThread()
    {
        return Thread.currentThread() == ((CraftServer) Bukkit.getServer()).getMainThread();
    }

    /**
     * Runs a task on the main thread: at once when called there, else at the next {@link #runTasks()}.
     */
    public void execute(Runnable task)
    {
        if(isSameThread())
            task.run();
        else
            tasks.add(task);
    }

    /**
     * Runs the tasks handed over from other threads; the console calls it on the main thread each tick.
     */
    public void runTasks()
    {
        Runnable task;
        while((task = tasks.poll()) != null)
            task.run();
    }
}
