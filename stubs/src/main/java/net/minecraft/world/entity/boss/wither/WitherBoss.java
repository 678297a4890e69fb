// Stand-in for Minecraft's WitherBoss: just what this mod calls.
package net.minecraft.world.entity.boss.wither;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        m_21153_(m_21233_());
    }

    @Override public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) { return super.m_147207_(instance, source); }
    @Override public boolean m_7301_(MobEffectInstance instance) { return instance.m_19544_() != MobEffects.f_19615_ && super.m_7301_(instance); }
    @Override public MobType m_6336_() { return MobType.f_21641_; }
    @Override public void m_6593_(@Nullable Component name) { super.m_6593_(name); }

    /**
     * Does nothing here; Minecraft's wither fires a skull at the target from this call.
     */
    public void m_6504_(LivingEntity target, float power) { }
}
