package de.prinevex.npc.api.wrapper.objects;

import com.mojang.brigadier.CommandDispatcher;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for the running server.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.server.MinecraftServer"
)
public class WrappedMinecraftServer extends Wrapper
{
    /**
     * The running server, read when this class is loaded.
     */
    public static final WrappedMinecraftServer INSTANCE = new WrappedMinecraftServer(getServer());

    private WrappedMinecraftServer(Object handle)
    {
        super(handle);
    }

    /**
     * Gets the server's command dispatcher, whose sources are server command sources.
     *
     * @return the dispatcher.
     */
    @NotNull
    public CommandDispatcher<Object> getCommandDispatcher()
    {
        return commands().getDispatcher();
    }

    /**
     * Gets the server's command registry.
     *
     * @return the wrapped command registry.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getCommands"
    )
    @NotNull
    public Commands commands()
    {
        return new Commands(invokeWrappedMethod());
    }

    /**
     * Gets the server's registries, from which command argument contexts are built.
     *
     * @return the registry access.
     */
    @NotNull
    public static Object vanillaRegistry()
    {
        return INSTANCE.registryAccess();
    }

    /**
     * Creates a command source for the server console.
     *
     * @return the command source.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "createCommandSourceStack"
    )
    @NotNull
    public WrappedCommandSourceStack createCommandSourceStack()
    {
        return new WrappedCommandSourceStack(invokeWrappedMethod());
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "registryAccess"
    )
    private Object registryAccess()
    {
        return invokeWrappedMethod();
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getServer"
    )
    private static Object getServer()
    {
        return invokeStaticWrappedMethod();
    }

    /**
     * The server's command registry, which holds the dispatcher.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.commands.Commands"
    )
    public static class Commands extends Wrapper
    {
        private Commands(Object handle)
        {
            super(handle);
        }

        /**
         * Gets the dispatcher.
         *
         * @return the dispatcher.
         */
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "getDispatcher"
        )
        @NotNull
        public CommandDispatcher<Object> getDispatcher()
        {
            return invokeWrappedMethod();
        }
    }
}
