package de.prinevex.npc.api.pathfinding;

/**
 * Enumeration of the possible results of a pathfinding operation.
 * This enum is used to determine whether a path was successfully found or if the operation
 * encountered issues like invalid start/end points, exceeding iteration limits, different worlds
 * or cancellation.
 * It also provides a numerical end code for each result.
 */
public enum PathingResult
{
    /**
     * The pathfinding operation was successful and a path was found.
     */
    SUCCESS(0),
    /**
     * No path could be found between the start and end points, or no path exists.
     */
    NO_PATH(-1),
    /**
     * The pathfinding algorithm terminated because the maximum number of iterations was exceeded
     * before a path could be found or definitively proven not to exist.
     */
    ITERATIONS_EXCEEDED(-2),
    /**
     * The end point for the pathfinding was invalid (e.g., inside a solid block or not a safe floor).
     */
    INVALID_END(-3),
    /**
     * The start point for the pathfinding was invalid (e.g., inside a solid block or not a safe floor).
     */
    INVALID_START(-4),
    /**
     * The start and end points are in different worlds, which is unsupported.
     */
    DIFFERENT_WORLDS(-5),
    /**
     * The pathfinding operation was cancelled before it finished.
     */
    CANCELLED(-6);

    /**
     * Every failure code is negative and only SUCCESS is 0, so callers can test getEndCode() < 0
     * as well as isSuccess().
     */
    private final int endCode;

    /**
     * Constructs a PathingResult enum constant with its associated end code.
     *
     * @param endCode the integer end code for this result.
     */
    PathingResult(int endCode)
    {
        this.endCode = endCode;
    }

    /**
     * Gets the numerical end code associated with this pathfinding result.
     *
     * @return The integer end code.
     */
    public int getEndCode()
    {
        return endCode;
    }

    /**
     * Checks if this pathfinding result indicates success.
     *
     * @return {@code true} if the result is {@link #SUCCESS}, {@code false} otherwise.
     */
    public boolean isSuccess()
    {
        // Identity comparison works because enum constants are singletons; every other constant,
        // CANCELLED included, counts as not successful.
        return this == SUCCESS;
    }
}
