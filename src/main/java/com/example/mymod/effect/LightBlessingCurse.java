package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Harmful mark left by the Azure chestplate's cleansing light: it strips a quarter of the bearer's
 * armour while it lasts. Nothing else reads it.
 */
public final class LightBlessingCurse extends MobEffect {
    /**
     * Worked number: 20 armour becomes 15. The fixed UUID is what lets this exact modifier be
     * taken off again when the effect ends.
     */
    public LightBlessingCurse() {
        super(MobEffectCategory.HARMFUL, 0xF3E9A6);
        // MULTIPLY_TOTAL with -0.25 leaves 75% of the armour value.
        m_19472_(Attributes.f_22284_,
                "5b0f7d1c-3a5e-4f0b-9a8e-7c4d2e61b3a9", -0.25,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
