package de.prinevex.npc.api.enums;

/**
 * Used to describe the result of an event that can be cancelled.
 */
public enum Result
{
	/**
	 * The event wasn't cancelled
	 */
	SUCCESS,
	/**
	 * The event was cancelled
	 */
	CANCELLED,
}
