package com.example.mymod.kingarmor.boss;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Target choice and plain melee for the King's side. */
final class NewKingCombatAi {
    /**
     * Both keys hold absolute game times. A missing key reads as 0, so a fresh actor may path and
     * strike at once.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:new_king_next_attack";
    private static final String NEXT_PATH = "fantasyweapons:new_king_next_path";

    private NewKingCombatAi() {}

    /**
     * Keeps the current target while it is still one of the encounter's valid targets in range;
     * otherwise the valid target nearest to the origin, or null when there is none.
     */
    @Nullable
    static LivingEntity selectTarget(NewKingEncounter encounter, Vec3 origin, double range, @Nullable LivingEntity current) {
        List<LivingEntity> targets = encounter.validTargets(origin, range);
        // The range is tested here and again in the stream below, so a target beyond range is
        // never returned, whatever validTargets includes.
        if (current != null && current.m_6084_() && targets.contains(current)
                && current.m_20182_().m_82557_(origin) <= range * range) {
            return current;
        }
        // Distances are compared squared against range * range, which avoids a square root per
        // candidate.
        return targets.stream()
                .filter(target -> target.m_20182_().m_82557_(origin) <= range * range)
                .min(Comparator.comparingDouble(target -> target.m_20182_().m_82557_(origin)))
                .orElse(null);
    }

    /** A court sparring round: the champion presses the player with plain melee between abilities. */
    static void tickPractice(NewKingEncounter encounter, OldKingdomLegionEntity champion, ServerPlayer player) {
        // Returns without touching target or path while the champion holds super armor, so plain
        // melee never cuts into an ability.
        if (!champion.m_6084_() || champion.m_21525_() || NewKingAbilityRuntime.hasSuperArmor(champion)) return;
        // The 48-block leash is wide, and passing the player as current keeps the champion on them
        // while they stay valid.
        LivingEntity target = selectTarget(encounter, champion.m_20182_(), 48.0D, player);
        // With nobody left, the target is cleared and the path stopped, so the champion does not
        // chase a stale target.
        if (target == null) {
            champion.m_6710_(null);
            champion.m_21573_().m_26573_();
            return;
        }
        champion.m_6710_(target);
        melee(champion, target, 3.0D, 1.15D);
    }

    /**
     * Faces the target, walks to it, and strikes within reach once the attack interval has passed.
     * Cooldowns live in the actor's persistent data as absolute game times.
     */
    static void melee(Mob actor, LivingEntity target, double reach, double speed) {
        actor.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double distance = actor.m_20270_(target);
        long now = actor.m_9236_().m_46467_();
        // Both reach and the sensing check must pass; otherwise the actor keeps walking toward the
        // target.
        if (distance <= reach && actor.m_21574_().m_148306_(target)) {
            // The path is stopped on every in-reach tick, so the actor stands still between swings
            // as well.
            actor.m_21573_().m_26573_();
            if (now >= actor.getPersistentData().m_128454_(NEXT_ATTACK)) {
                AttributeInstance attackSpeed = actor.m_21051_(Attributes.f_22283_);
                double perSecond = attackSpeed == null ? 4.0D : attackSpeed.m_22135_();
                // 20 ticks at attack speed 4, never faster than 8 ticks.
                long interval = Math.max(8L, Math.round(20.0D * 4.0D / Math.max(0.1D, perSecond)));
                // Example: attack speed 2 gives 40 ticks, and 12 gives 7, which is raised to 8.
                // The 0.1 floor turns a zero speed into 800 ticks rather than a division by zero.
                actor.getPersistentData().m_128356_(NEXT_ATTACK, now + interval);
                actor.m_6674_(InteractionHand.MAIN_HAND);
                actor.m_7327_(target);
            }
            return;
        }
        // The target's current position is the destination; moveTo throttles how often it is
        // recomputed.
        moveTo(actor, target.m_20182_(), speed);
    }

    /** Paths are recomputed at most every 8 ticks unless the current one has finished. */
    static void moveTo(Mob actor, Vec3 destination, double speed) {
        long now = actor.m_9236_().m_46467_();
        // A finished path lets the repath through early, so an actor that has arrived is not left
        // idle for up to 8 ticks.
        if (now < actor.getPersistentData().m_128454_(NEXT_PATH) && !actor.m_21573_().m_26571_()) return;
        actor.getPersistentData().m_128356_(NEXT_PATH, now + 8L);
        actor.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
    }
}
