// Stand-in for Minecraft's Sensing: just what this mod calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Line of sight, remembered for the tick. */
public class Sensing {
    private final Mob mob;
    private final Map<Integer, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }

    public void m_26789_() { seen.clear(); }

    public boolean m_148306_(Entity entity) {
        return seen.computeIfAbsent(entity.m_19879_(), id -> mob.m_142582_(entity));
    }
}
