// Stand-in for Minecraft's Team: just what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;
import javax.annotation.Nullable;

public abstract class Team {
    public boolean m_83536_(@Nullable Team other) { return other == this; }

    public abstract String m_5758_();

    public abstract ChatFormatting m_7414_();

    public abstract boolean m_6260_();

    public abstract CollisionRule m_7156_();

    public abstract Collection<String> m_6809_();

    public enum CollisionRule {
        ALWAYS("always"), NEVER("never"), PUSH_OTHER_TEAMS("pushOtherTeams"), PUSH_OWN_TEAM("pushOwnTeam");

        public final String f_83543_;

        CollisionRule(String name) {
            this.f_83543_ = name;
        }
    }
}
