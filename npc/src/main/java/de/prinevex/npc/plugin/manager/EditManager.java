/*
 * Records which players are in edit mode as one static list of UUIDs shared by every caller, which
 * the add, remove and check methods all act on.
 */
package de.prinevex.npc.plugin.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class EditManager
{
    private static final List<UUID> editingPlayers = new ArrayList<>();

    public static boolean isEditing(@NotNull Player player)
    {
        return editingPlayers.contains(player.getUniqueId());
    }

    public static void addEditingPlayer(@NotNull Player player)
    {
        // Duplicates are not checked, so a player added twice stays editing after one
        // removeEditingPlayer call.
        editingPlayers.add(player.getUniqueId());
    }

    public static void removeEditingPlayer(@NotNull Player player)
    {
        editingPlayers.remove(player.getUniqueId());
    }
}
