// Stand-in for Minecraft's ThrownExperienceBottle: just what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownExperienceBottle extends ThrowableItemProjectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() { return Items.f_42612_; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            // Shows no splash particles or sound, which the game's class plays.
            net.minecraft.world.entity.ExperienceOrb.m_147082_(level, m_20182_(), 3 + f_19796_.m_188503_(5) + f_19796_.m_188503_(5));
            m_146870_();
        }
    }
}
