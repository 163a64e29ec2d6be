// Part of the stand-in for the Minecraft server: a boss bar shown to some players.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar
{
    String getTitle();

    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    BarStyle getStyle();

    void setStyle(BarStyle style);

    /** Between 0 and 1. */
    double getProgress();

    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    boolean isVisible();

    void setVisible(boolean visible);
}
