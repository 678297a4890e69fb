// Stand-in for Minecraft's Llama: just what this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Llama extends AbstractHorse {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here; Minecraft's llama spits at the target.
     */
    public void m_6504_(LivingEntity target, float power) { }
}
