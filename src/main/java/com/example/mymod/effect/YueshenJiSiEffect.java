package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Yueshen Ji Si, the moon rite's recovery: one health point every 50 ticks while it lasts. */
public class YueshenJiSiEffect extends MobEffect {
    private static final int HEAL_INTERVAL = 50;

    public YueshenJiSiEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB8C8EE);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // With 200 ticks left it fires at 200, 150, 100 and 50.
        return duration % HEAL_INTERVAL == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_21223_() < entity.m_21233_()) {
            // Heals 1 + amplifier, so amplifier 1 gives 2 per pulse; skipped at full health.
            entity.m_5634_(1.0F + amplifier);
        }
    }
}
