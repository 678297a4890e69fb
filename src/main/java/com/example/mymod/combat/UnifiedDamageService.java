/*
 * Single path for skill and training damage from a server player. The public variants only choose
 * armor penetration and whether the hit routes through TrueDamageService. The private deal
 * validates input, temporarily lowers armor and optionally zeroes invulnerability time, and opens
 * a TrainingDamageContext scope. It then calls either TrueDamageService.deal or
 * PlayerAttackDamageService.hurtWithResolvedBaseBonuses, and restores armor and invulnerability in
 * finally.
 */
package com.example.mymod.combat;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** 统一技能/训练伤害入口；护甲穿透与无敌帧调整只作用于本次调用。 */
public final class UnifiedDamageService {

    private UnifiedDamageService() {}

    public static boolean deal(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            float amount,
            String trainingSource,
            boolean ignoreInvulnerabilityFrames) {
        // A penetration of 0.0 means no armor modifier is ever added.
        return deal(attacker, target, source, amount, trainingSource,
                ignoreInvulnerabilityFrames, 0.0, false);
    }

    public static boolean dealWithArmorPenetration(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            float amount,
            String trainingSource,
            boolean ignoreInvulnerabilityFrames,
            double armorPenetration) {
        return deal(attacker, target, source, amount, trainingSource,
                ignoreInvulnerabilityFrames, armorPenetration, false);
    }

    public static boolean dealTrue(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            float amount,
            String trainingSource,
            boolean ignoreInvulnerabilityFrames) {
        // True damage gets no armor penetration; TrueDamageService's floor restores reduced damage
        // instead.
        return deal(attacker, target, source, amount, trainingSource,
                ignoreInvulnerabilityFrames, 0.0, true);
    }

    private static boolean deal(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            float amount,
            String trainingSource,
            boolean ignoreInvulnerabilityFrames,
            double armorPenetration,
            boolean trueDamage) {
        // Rejects nulls, non-positive, NaN or infinite amounts, client-side targets and dead
        // targets before touching any state.
        if (attacker == null || target == null || source == null
                || amount <= 0f || !Float.isFinite(amount)
                || target.m_9236_().m_5776_() || !target.m_6084_()) {
            return false;
        }
        // The sanctuary check runs here before armor or invulnerability are changed, and again
        // inside the chosen callee.
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }

        int originalInvulnerabilityTime = target.f_19802_;
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeModifier penetration = null;
        if (armor != null && armorPenetration > 0.0) {
            // Example: penetration 0.4 gives a -0.4 multiply-total modifier, so armor 20 becomes
            // 20 * (1 - 0.4) = 12. Values above 1 clamp to 1 and bring armor to 0.
            double clamped = Math.min(1.0, armorPenetration);
            // A random id per call lets nested or repeated calls on one target each add and later
            // remove only their own modifier.
            penetration = new AttributeModifier(
                    UUID.randomUUID(),
                    "Temporary skill armor penetration",
                    -clamped,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
            armor.m_22118_(penetration);
        }
        if (ignoreInvulnerabilityFrames) {
            // 临时清零无敌帧让本次伤害生效，结束后恢复为原值与新值中的较大者。
            target.f_19802_ = 0;
        }
        // A null training source becomes skill.unnamed. The scope closes before the finally block
        // restores armor and invulnerability.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                attacker, trainingSource == null ? "skill.unnamed" : trainingSource)) {
            return trueDamage
                    ? TrueDamageService.deal(target, source, amount)
                    : PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                            attacker, target, source, amount);
        } finally {
            if (penetration != null && armor != null) {
                armor.m_22120_(penetration.m_22209_());
            }
            if (ignoreInvulnerabilityFrames) {
                // Example: original 5, and the hit set it to 20, so 20 is kept. If hurt failed and
                // left 0, it is restored to 5.
                target.f_19802_ = Math.max(originalInvulnerabilityTime, target.f_19802_);
            }
        }
    }
}
