// Stand-in for Minecraft's Creeper: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;

/**
 * Has no fuse or explosion here, unlike Minecraft's creeper.
 */
public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) { super.m_6710_(target); }
}
