/*
 * A harmful mob effect that attaches a fixed-UUID MULTIPLY_TOTAL modifier of -1.0 to
 * Attributes.f_22279_, which scales that attribute by 1 + (-1.0), so to zero, and from m_6742_
 * overwrites the entity's m_20184_ vector, keeping only a non-positive f_82480_ component.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ControlEscapeRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RoyalSpearPinEffect extends MobEffect {
    public RoyalSpearPinEffect() {
        super(MobEffectCategory.HARMFUL, 0xC39243);
        m_19472_(Attributes.f_22279_,
                "c16403ee-6d2d-44bf-8810-ae3687565ead", -1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Players for whom ControlEscapeRules.resistsPin holds keep their motion; every other
        // entity, including other players, is clamped.
        if (entity instanceof ServerPlayer player && ControlEscapeRules.resistsPin(player)) return;
        var velocity = entity.m_20184_();
        // Freeze horizontal motion; only allow falling.
        entity.m_20334_(0, Math.min(0, velocity.f_82480_), 0);
    }
}
