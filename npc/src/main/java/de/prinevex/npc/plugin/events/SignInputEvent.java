/*
 * Bukkit event carrying the player, sign location and entered text lines, with listeners found
 * through one static handler list.
 */
package de.prinevex.npc.plugin.events;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class SignInputEvent extends Event
{
	/**
	 * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must both
	 * return this one shared list.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Location location;
	/**
	 * The array is kept as passed in, with no copy.
	 */
	private final String[] lines;

	public SignInputEvent(@NotNull Player player, @NotNull Location location, @NotNull String[] lines)
	{
		this.player = player;
		this.location = location;
		this.lines = lines;
	}

	public static HandlerList getHandlerList()
	{
		return HANDLERS;
	}

	@NotNull
	public Player getPlayer()
	{
		return player;
	}

	@NotNull
	public Location getLocation()
	{
		return location;
	}

	@NotNull
	public String[] getLines()
	{
		return lines;
	}

	@NotNull
	@Override
	public HandlerList getHandlers()
	{
		return HANDLERS;
	}
}
