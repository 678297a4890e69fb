// Stand-in for Minecraft's PlayerTeam: just what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override public String m_5758_() { return name; }
    @Override public Collection<String> m_6809_() { return players; }
    @Override public boolean m_6260_() { return allowFriendlyFire; }
    /**
     * These setters only store the value, while the game's PlayerTeam setters also call the
     * scoreboard's onTeamChanged.
     */
    public void m_83355_(boolean allow) { this.allowFriendlyFire = allow; }
    @Override public ChatFormatting m_7414_() { return color; }
    public void m_83351_(ChatFormatting color) { this.color = color; }
    @Override public CollisionRule m_7156_() { return collisionRule; }
    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }
}
