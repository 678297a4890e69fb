// Stand-in for Minecraft's FloatGoal: just what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
    }

    @Override public boolean m_8036_() { return mob.m_20072_() || mob.m_20077_(); }
    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        // The game makes the mob jump here rather than adding upward speed.
        if (mob.m_217043_().m_188501_() < 0.8F) mob.m_20256_(mob.m_20184_().m_82520_(0.0D, 0.04D, 0.0D));
    }
}
