package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Registered harmful mark with no behaviour of its own; nothing in the mod applies or reads it.
 */
public final class MarkOfGanelon extends MobEffect {
    /**
     * Only colour and category; ticking and attributes keep MobEffect's defaults.
     */
    public MarkOfGanelon() {
        super(MobEffectCategory.HARMFUL, 0x5A1A2E);
    }
}
