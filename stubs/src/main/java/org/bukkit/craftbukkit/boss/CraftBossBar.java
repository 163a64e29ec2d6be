// Part of the stand-in for the Minecraft server: a boss bar that prints itself to its players.
package org.bukkit.craftbukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/** Each player who sees the bar receives "[bossbar <name>] <title> <progress>" when it is added or changes. */
public class CraftBossBar implements BossBar
{
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public CraftBossBar(String title, BarColor color, BarStyle style)
    {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player player)
    {
        // Only the title and progress are printed, so a color or style change repeats the same
        // line. A hidden bar or a removed player gets no line, where the server sends packets that
        // hide or remove the bar.
        if(visible && player instanceof CraftPlayer craftPlayer)
            craftPlayer.receive("[bossbar " + player.getName() + "] " + ChatColor.stripColor(title) + " " + progress);
    }

    private void changed()
    {
        players.forEach(this::show);
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void setTitle(String title)
    {
        this.title = title;
        changed();
    }

    @Override
    public BarColor getColor()
    {
        return color;
    }

    @Override
    public void setColor(BarColor color)
    {
        this.color = color;
        changed();
    }

    @Override
    public BarStyle getStyle()
    {
        return style;
    }

    @Override
    public void setStyle(BarStyle style)
    {
        this.style = style;
        changed();
    }

    @Override
    public double getProgress()
    {
        return progress;
    }

    @Override
    public void setProgress(double progress)
    {
        if(progress < 0 || progress > 1)
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        changed();
    }

    @Override
    public void addPlayer(Player player)
    {
        if(!players.contains(player))
        {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removePlayer(Player player)
    {
        players.remove(player);
    }

    @Override
    public void removeAll()
    {
        players.clear();
    }

    @Override
    public List<Player> getPlayers()
    {
        return new ArrayList<>(players);
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public void setVisible(boolean visible)
    {
        this.visible = visible;
        changed();
    }
}
