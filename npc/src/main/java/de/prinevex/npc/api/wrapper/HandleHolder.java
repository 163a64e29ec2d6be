package de.prinevex.npc.api.wrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for holding a handle object and providing access to it.
 */
public interface HandleHolder
{
    /**
     * Implementations must never return null here, as the annotation requires.
     */
    @NotNull
    Object getHandle();
}
