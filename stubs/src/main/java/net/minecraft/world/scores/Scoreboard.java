// Stand-in for Minecraft's Scoreboard: just what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable
    public PlayerTeam m_83489_(String name) { return teamsByName.get(name); }

    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    /**
     * Creating and removing teams here calls no onTeamAdded or onTeamRemoved hook, unlike the
     * game's Scoreboard, whose server subclass overrides those hooks to tell clients.
     */
    public void m_83475_(PlayerTeam team) {
        teamsByName.remove(team.m_5758_());
        for (String player : team.m_6809_()) {
            teamsByPlayer.remove(player);
        }
    }

    public boolean m_6546_(String player, PlayerTeam team) {
        if (m_83500_(player) != null) {
            m_83495_(player);
        }
        teamsByPlayer.put(player, team);
        return team.m_6809_().add(player);
    }

    public boolean m_83495_(String player) {
        PlayerTeam team = m_83500_(player);
        if (team == null) {
            return false;
        }
        m_6519_(player, team);
        return true;
    }

    public void m_6519_(String player, PlayerTeam team) {
        if (m_83500_(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(player);
        team.m_6809_().remove(player);
    }

    @Nullable
    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
