/*
 * A harmful status effect that, in its constructor, hands m_19472_ a -0.15 MULTIPLY_TOTAL modifier
 * keyed by a fixed UUID string; that operation scales the attribute total by 0.85, so 0.1 becomes
 * 0.085.
 */
package com.example.mymod.tianshu.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Рана Тяньшу: вредный эффект, снижающий скорость передвижения на 15%.
 */
public final class TianshuWoundedEffect extends MobEffect {
    public TianshuWoundedEffect() {
        super(MobEffectCategory.HARMFUL, 0xC89628);
        m_19472_(
                Attributes.f_22279_,
                "a5966a9c-8d0f-4cdf-9c1f-a7870efc256d",
                -0.15D,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
    }
}
