package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Huguan Gui Ce, the huguan commander's army buff: +10% movement speed. */
public class HuguanGuiCeEffect extends MobEffect {
    public HuguanGuiCeEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB487DC);
        // MULTIPLY_TOTAL 0.10 scales final speed by 1.1, e.g. 0.10 becomes 0.11. The fixed UUID
        // identifies the modifier for removal.
        m_19472_(Attributes.f_22279_, "6f0c8a52-3c1e-4f7d-9a8e-2b5d1c7e4a90", 0.10,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
