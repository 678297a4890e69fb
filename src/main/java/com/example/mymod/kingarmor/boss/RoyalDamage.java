/*
 * Holds damage rules for a NewKingBossEntity in its LONE_KING phase. fixed rescales a value by the
 * ratio of an attribute's modifier total with and without the CONQUEST and MALICE modifiers.
 * Before computing that ratio, it swaps the held main-hand stack's modifiers for a fresh
 * BLAZING_SUN stack's, and it caches the ratio per boss for one game tick in GROWTH. withHalfArmor
 * wraps a damage callback in a temporary -50% MULTIPLY_TOTAL modifier, and safe clamps returned
 * floats.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Boss-owned damage rules for Lone King attacks. */
public final class RoyalDamage {
    private RoyalDamage() {}

    public static float panel(LivingEntity actor) {
        // The raw attribute value passes through safe, so a NaN, infinite, zero or negative
        // reading yields 0.
        return safe(actor.m_21133_(Attributes.f_22281_));
    }

    public static DamageSource magicSource(LivingEntity actor) {
        // Only a boss in the LONE_KING phase gets the source built with itself as both arguments;
        // any other actor or phase gets the argument-free source.
        return actor instanceof NewKingBossEntity boss && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING
                ? actor.m_269291_().m_269104_(actor, actor)
                : actor.m_269291_().m_269425_();
    }

    static float safe(double value) {
        // Non-finite or non-positive input gives 0 and large values are capped, so 1e40 becomes
        // Float.MAX_VALUE and -3 becomes 0.
        return Double.isFinite(value) && value > 0.0 ? (float)Math.min(value, Float.MAX_VALUE) : 0.0F;
    }

    static float victoryIncoming(float amount, boolean active, boolean trueDamage) {
        return active && !trueDamage ? amount * 0.10F : amount;
    }

    public static float fixed(LivingEntity actor, float original) {
        if (!(actor instanceof NewKingBossEntity boss) || boss.getEncounterPhase() != NewKingEncounterPhase.LONE_KING)
            return original;
        long tick = boss.m_9236_().m_46467_();
        Growth cached = GROWTH.get(boss);
        // Further calls in the same tick reuse the stored factor, applied to each call's own
        // original.
        if (cached != null && cached.tick() == tick) return safe(original * cached.factor());
        AttributeInstance attack = boss.m_21051_(Attributes.f_22281_);
        if (attack == null) return original;
        // UUIDs of the held stack's main-hand modifiers are collected so those modifiers are left
        // out of canonical.
        Set<UUID> held = new HashSet<>();
        boss.m_21205_().m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_).forEach(modifier -> held.add(modifier.m_22209_()));
        Map<UUID, AttributeModifier> canonical = new HashMap<>();
        attack.m_22122_().forEach(modifier -> {
            if (!held.contains(modifier.m_22209_())) canonical.put(modifier.m_22209_(), modifier);
        });
        // BLAZING_SUN's modifiers go in last, so they replace any kept modifier with the same
        // UUID.
        new ItemStack(MyMod.BLAZING_SUN.get()).m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_).forEach(modifier -> canonical.put(modifier.m_22209_(), modifier));
        double current = evaluate(attack.m_22115_(), canonical.values(), false);
        double baseline = evaluate(attack.m_22115_(), canonical.values(), true);
        // Example: base 10 with a +5 ADDITION and a CONQUEST MULTIPLY_TOTAL of 0.5 gives current
        // 22.5 and baseline 15, so factor 1.5; a baseline of zero or less leaves 1.0.
        double factor = baseline > 0.0 ? current / baseline : 1.0;
        GROWTH.put(boss, new Growth(tick, factor));
        return safe(original * factor);
    }

    static double evaluate(double base, Collection<AttributeModifier> mods, boolean baseline) {
        double additions = 0.0;
        double multiplyBase = 0.0;
        double total = 1.0;
        for (AttributeModifier m : mods) {
            if (baseline && (m.m_22209_().equals(CONQUEST) || m.m_22209_().equals(MALICE))) continue;
            switch (m.m_22217_()) {
                case ADDITION -> additions += m.m_22218_();
                case MULTIPLY_BASE -> multiplyBase += m.m_22218_();
                case MULTIPLY_TOTAL -> total *= 1.0 + m.m_22218_();
            }
        }
        // With no modifiers the result is just base.
        return (base + additions) * (1.0 + multiplyBase) * total;
    }

    public static boolean withHalfArmor(LivingEntity target, BooleanSupplier damage) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        return withHalfArmor(armor, damage);
    }

    static boolean withHalfArmor(AttributeInstance armor, BooleanSupplier damage) {
        if (armor == null) return damage.getAsBoolean();
        // If PENETRATION is already present, as in a nested call, damage runs without a second
        // penalty and the outer call removes it.
        AttributeModifier existing = armor.m_22111_(PENETRATION);
        if (existing != null) return damage.getAsBoolean();
        armor.m_22118_(new AttributeModifier(PENETRATION, "Royal Victory penetration", -0.50,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        try {
            return damage.getAsBoolean();
        } finally {
            armor.m_22120_(PENETRATION);
        }
    }

    private record Growth(long tick, double factor) {}
    /**
     * Keys are weakly held, so an entry can vanish once its boss is no longer referenced
     * elsewhere.
     */
    private static final Map<NewKingBossEntity, Growth> GROWTH = new WeakHashMap<>();

    private static final UUID CONQUEST = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
    private static final UUID MALICE = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
    private static final UUID PENETRATION = UUID.fromString("dd816f35-d041-47a5-a65e-a17a58a281e4");
}
