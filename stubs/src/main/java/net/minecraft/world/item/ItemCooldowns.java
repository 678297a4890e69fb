// Stand-in for Minecraft's ItemCooldowns: just what this mod calls.
package net.minecraft.world.item;

import java.util.Iterator;
import java.util.Map;
import net.minecraft.util.Mth;

/**
 * Tracks per-item cooldowns against its own tick counter and reports the fraction left; unlike
 * Minecraft, it has no start or end hooks for subclasses to override.
 */
public class ItemCooldowns {
    private final Map<Item, CooldownInstance> f_41515_ = new java.util.HashMap<>();
    private int f_41516_;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; }

    public float m_41521_(Item item, float partialTicks) {
        CooldownInstance cooldown = f_41515_.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown.f_41534_ - cooldown.f_41533_;
        float left = cooldown.f_41534_ - (f_41516_ + partialTicks);
        return Mth.m_14036_(left / total, 0.0F, 1.0F);
    }

    public void m_41518_() {
        f_41516_++;
        Iterator<Map.Entry<Item, CooldownInstance>> it = f_41515_.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().f_41534_ <= f_41516_) {
                it.remove();
            }
        }
    }

    public void m_41524_(Item item, int ticks) {
        f_41515_.put(item, new CooldownInstance(f_41516_, f_41516_ + ticks));
    }

    public void m_41527_(Item item) { f_41515_.remove(item); }

    static class CooldownInstance {
        final int f_41533_;
        final int f_41534_;

        CooldownInstance(int startTime, int endTime) {
            this.f_41533_ = startTime;
            this.f_41534_ = endTime;
        }
    }
}
