/*
 * Picks one ally of a player for the yueshen commander's ultimate and applies it at once. tryStart
 * gathers the player's tracked guards plus the player and keeps those alive in the commander's
 * level, within 24 blocks and at or below a quarter of max health. Of these, it chooses the one
 * with the lowest health fraction. The shared commander ultimate cooldown is spent only once such
 * a target is found, so a call with nobody in need costs nothing; then the effects, sounds and
 * particles are applied.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.KingGuardTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;

/**
 * The yueshen commander's ultimate: the King or one of his guards near the commander that has
 * fallen to a quarter of its health is wrapped in moonlight (regeneration and resistance).
 */
public final class YueshenMoonWardHandler {
    private static final double WARD_RANGE = 24.0D;
    private static final float WARD_HEALTH_FRACTION = 0.25F;
    private static final int WARD_TICKS = 300;

    private YueshenMoonWardHandler() {}

    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || !commander.m_6084_()
                || !LegionCommanderUltimateCooldown.isReady(commander)) {
            return false;
        }
        // Copied into a new list so the owner can be added without altering the tracker's
        // collection.
        List<LivingEntity> candidates = new ArrayList<>(KingGuardTracker.ownedGuards(owner.m_20148_()));
        candidates.add(owner);
        LivingEntity ward = candidates.stream()
                .filter(entity -> entity.m_6084_() && entity.m_9236_() == level)
                .filter(entity -> entity.m_20280_(commander) <= WARD_RANGE * WARD_RANGE)
                .filter(entity -> entity.m_21223_() <= entity.m_21233_() * WARD_HEALTH_FRACTION)
                .min(Comparator.comparingDouble(entity -> entity.m_21223_() / entity.m_21233_()))
                .orElse(null);
        // Checked in this order so the cooldown is consumed only when a ward target exists.
        if (ward == null || !LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }
        ward.m_7292_(new MobEffectInstance(MobEffects.f_19605_, WARD_TICKS, 1, false, true, true));
        // Both effects use amplifier 1, the second level; this one lasts a third as long, 100
        // ticks against 300.
        ward.m_7292_(new MobEffectInstance(MobEffects.f_19606_, WARD_TICKS / 3, 1, false, true, true));
        level.m_5594_(null, ward.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.2F, 1.2F);
        level.m_5594_(null, ward.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.3F, 0.72F);
        level.m_8767_(ParticleTypes.f_123810_, ward.m_20185_(), ward.m_20186_() + 1.0D, ward.m_20189_(),
                24, 0.6D, 0.9D, 0.6D, 0.02D);
        return true;
    }
}
