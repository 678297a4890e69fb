// Stand-in for Minecraft's WitherSkeleton: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class WitherSkeleton extends AbstractSkeleton {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }

    @Override
    protected AbstractArrow m_7932_(ItemStack arrow, float power) {
        AbstractArrow shot = super.m_7932_(arrow, power);
        shot.m_20254_(100);
        return shot;
    }

    @Override
    public boolean m_7301_(MobEffectInstance instance) { return instance.m_19544_() != MobEffects.f_19615_ && super.m_7301_(instance); }

    @Override
    public boolean m_7327_(Entity target) {
        if (!super.m_7327_(target)) return false;
        if (target instanceof LivingEntity living) living.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200), this);
        return true;
    }
}
