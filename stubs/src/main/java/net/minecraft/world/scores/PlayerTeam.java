// Part of the stand-in for the Minecraft server: a scoreboard team (name, colour, name tag visibility, member names).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team
{
    private final Scoreboard scoreboard;
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name)
    {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Collection<String> getPlayers()
    {
        return players;
    }

    public ChatFormatting getColor()
    {
        return color;
    }

    /**
     * The setters in this stub only store the value, unlike the game, whose PlayerTeam setters
     * also tell its scoreboard that the team changed.
     */
    public void setColor(ChatFormatting color)
    {
        this.color = color;
    }

    public Visibility getNameTagVisibility()
    {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(Visibility visibility)
    {
        this.nameTagVisibility = visibility;
    }

    public CollisionRule getCollisionRule()
    {
        return collisionRule;
    }

    public void setCollisionRule(CollisionRule rule)
    {
        this.collisionRule = rule;
    }
}
