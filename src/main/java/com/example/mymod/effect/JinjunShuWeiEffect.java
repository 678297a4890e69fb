package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Jinjun Shu Wei, the jinjun commander's army buff on the King. The +20% attack it stands for is
 * applied alongside it by LegionAbilityHandler, so the effect itself carries no modifier.
 */
public class JinjunShuWeiEffect extends MobEffect {
    public JinjunShuWeiEffect() {
        // Only colour and category are set; without LegionAbilityHandler this effect changes no
        // stat.
        super(MobEffectCategory.BENEFICIAL, 0xE59A37);
    }
}
