/*
 * Runs the expedition legion's combat AI each tick for a NewKingEncounter. In the lone-king,
 * victory and resetting phases every living unit is sent to a retreat post; in other phases units
 * still in play get targets and then melee or archer behaviour. Targets are spread by a per-target
 * load count so units do not all crowd one enemy. Attack cooldowns and path refresh times are
 * stored in each unit's persistent data, and the attack cooldown key is shared by melee and archer
 * units.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class ExpeditionArmyTactics {
    private static final String NEXT_ATTACK = "fantasyweapons:expedition_next_attack";
    private static final String NEXT_PATH = "fantasyweapons:expedition_next_path";
    private static final int ARCHER_DRAW_TICKS = 40;
    private static final int ARCHER_RECOVERY_TICKS = 40;

    private ExpeditionArmyTactics() {}

    static void tick(NewKingEncounter encounter, List<ExpeditionLegionEntity> legion) {
        if(legion.isEmpty()) return;
        NewKingEncounterPhase phase = encounter.phase();
        if(phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                || phase == NewKingEncounterPhase.LONE_KING
                || phase == NewKingEncounterPhase.VICTORY
                || phase == NewKingEncounterPhase.RESETTING) {
            tickRetreat(encounter, legion);
            return;
        }
        // Units already retreating, still in their entrance animation or with AI turned off are
        // left out of planning.
        List<ExpeditionLegionEntity> active = legion.stream()
                .filter(LivingEntity::m_6084_)
                .filter(entity -> !entity.isRetreating() && entity.getEntranceTicks() <= 0 && !entity.m_21525_())
                .toList();
        boolean targetInvalid = active.stream()
                .map(Mob::m_5448_)
                .anyMatch(target -> target != null && !target.m_6084_());
        // Targets are reassigned for the whole group when the encounter asks for a new plan or any
        // unit is aiming at a dead entity.
        if(encounter.shouldRefreshExpeditionPlan() || targetInvalid) {
            assignTargets(encounter, active);
        }
        for(ExpeditionLegionEntity unit : active) {
            LivingEntity target = unit.m_5448_();
            if(target != null && !target.m_6084_()) target = null;
            // A unit with no live target drops aggression, stops pathing and lowers any drawn bow.
            if(target == null) {
                unit.m_6710_(null);
                unit.m_21561_(false);
                unit.m_21573_().m_26573_();
                if(unit.m_6117_()) unit.m_5810_();
                continue;
            }
            unit.m_21561_(true);
            if(unit.isArcher()) tickArcher(encounter, unit, target);
            else tickMelee(unit, target);
        }
    }

    private static void assignTargets(NewKingEncounter encounter,
                                     List<ExpeditionLegionEntity> legion) {
        List<LivingEntity> priorities = bossTargets(encounter);
        Map<UUID, Integer> load = new HashMap<>();
        // Captains pick first, then melee units before archers (false sorts before true), so they
        // get the best targets before capacity fills.
        List<ExpeditionLegionEntity> ordered = legion.stream()
                .sorted(Comparator.comparing(ExpeditionLegionEntity::isCaptain).reversed()
                        .thenComparing(ExpeditionLegionEntity::isArcher))
                .toList();
        for(ExpeditionLegionEntity unit : ordered) {
            LivingEntity target = chooseTarget(unit, priorities, load);
            unit.m_6710_(target);
            if(target != null) load.merge(target.m_20148_(), 1, Integer::sum);
        }
    }

    /**
     * Normal old-kingdom legion units are targeted first; champions only once none of those
     * remain, and the boss only once both lists are empty. Epilogue NPCs are never chosen.
     */
    private static List<LivingEntity> bossTargets(NewKingEncounter encounter) {
        List<LivingEntity> normal = new ArrayList<>();
        List<LivingEntity> champions = new ArrayList<>();
        NewKingBossEntity boss = encounter.boss();
        for(OldKingdomLegionEntity old : encounter.factionLegionEntities()) {
            if(!old.m_6084_() || old.isEpilogueNpc()) continue;
            (old.isChampion() ? champions : normal).add(old);
        }
        if(!normal.isEmpty()) return normal;
        if(!champions.isEmpty()) return champions;
        return boss != null && boss.m_6084_() ? List.of(boss) : List.of();
    }

    /**
     * Only targets below their capacity are considered, and the highest score wins. For example, a
     * normal legion unit 10 blocks away with one attacker scores 1000 − 130 − 180 + 2200 = 2890,
     * with a further 520 if it targets an ally of this unit and 850 if it last hurt this unit.
     */
    private static LivingEntity chooseTarget(ExpeditionLegionEntity unit, List<LivingEntity> targets,
                                            Map<UUID, Integer> load) {
        return targets.stream()
                .filter(LivingEntity::m_6084_)
                .filter(target -> load.getOrDefault(target.m_20148_(), 0) < capacity(target, unit.isArcher()))
                .max(Comparator.comparingDouble(target -> {
                    double score = 1_000.0 - unit.m_20270_(target) * 13.0;
                    score -= load.getOrDefault(target.m_20148_(), 0) * 180.0;
                    if(target instanceof OldKingdomLegionEntity old && !old.isChampion()) score += 2_200.0;
                    if(target instanceof Mob targetMob && targetMob.m_5448_() != null
                            && EmberThroneTeamRules.areAllied(unit, targetMob.m_5448_())) score += 520.0;
                    if(target == unit.m_21188_()) score += 850.0;
                    return score;
                }))
                .orElse(null);
    }

    /**
     * The boss takes at most two units, a champion six and anything else five.
     */
    private static int capacity(LivingEntity target, boolean archer) {
        if(target instanceof NewKingBossEntity) return 2;
        if(target instanceof OldKingdomLegionEntity old && old.isChampion()) return 6;
        return 5;
    }

    private static void tickMelee(ExpeditionLegionEntity unit, LivingEntity target) {
        double distance = unit.m_20270_(target);
        // A captain that starts a leap skips the rest of the melee step for this tick.
        if(unit.isCaptain() && unit.tryStartLeap(target)) return;
        unit.m_21563_().m_24960_(target, 36.0F, 32.0F);
        // Melee attacks need the unit within 2.7 blocks and with line of sight; otherwise it walks
        // toward the target.
        if(distance <= 2.7 && unit.m_21574_().m_148306_(target)) {
            unit.m_21573_().m_26573_();
            if(ready(unit, 20)) unit.m_7327_(target);
        } else {
            move(unit, target.m_20182_(), 1.1);
        }
    }

    private static void tickArcher(NewKingEncounter encounter, ExpeditionLegionEntity unit, LivingEntity target) {
        double distance = unit.m_20270_(target);
        unit.m_21563_().m_24960_(target, 45.0F, 38.0F);
        // Archers back off below 8 blocks, close in above 18 blocks and hold position in between.
        // The retreat point is 6 blocks straight away on the horizontal plane, clamped by the
        // encounter.
        if(distance < 8.0) {
            Vec3 away = unit.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Skips kiting when the unit stands almost exactly above or below the target, where
            // there is no usable direction.
            if(away.m_82556_() > 0.01) {
                Vec3 retreat = encounter.clampExpeditionPosition(
                        unit.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0)), 8.0);
                move(unit, retreat, 1.12);
            }
        } else if(distance > 18.0) {
            move(unit, target.m_20182_(), 1.06);
        } else {
            unit.m_21573_().m_26573_();
        }
        boolean canShoot = distance <= 28.0 && unit.m_21574_().m_148306_(target);
        // Out of range (over 28 blocks) or out of sight cancels any drawn bow.
        if(!canShoot) {
            if(unit.m_6117_()) unit.m_5810_();
            return;
        }
        long now = unit.m_9236_().m_46467_();
        // While drawing, a bow held for 40 ticks fires and sets the next draw 40 ticks later;
        // drawing something other than the expected item is stopped. When not drawing, a new draw
        // starts once the cooldown has passed.
        if(unit.m_6117_()) {
            if(!unit.m_21211_().m_150930_(Items.f_42411_)) {
                unit.m_5810_();
            } else if(unit.m_21252_() >= ARCHER_DRAW_TICKS) {
                unit.m_6504_(target, 1.0F);
                unit.m_5810_();
                unit.getPersistentData().m_128356_(NEXT_ATTACK,
                        now + ARCHER_RECOVERY_TICKS);
            }
        } else if(now >= unit.getPersistentData().m_128454_(NEXT_ATTACK)) {
            unit.m_6672_(InteractionHand.MAIN_HAND);
        }
    }

    private static void tickRetreat(NewKingEncounter encounter,
                                   List<ExpeditionLegionEntity> legion) {
        Vec3 center = Vec3.m_82512_(encounter.center());
        for(ExpeditionLegionEntity unit : legion) {
            if(!unit.m_6084_()) continue;
            if(!unit.isRetreating()) unit.beginRetreat();
            // The UUID hash gives each unit a fixed angle, so units spread round a ring 79 blocks
            // from the arena centre.
            double angle = Math.floorMod(unit.m_20148_().hashCode(), 360) * Math.PI / 180.0;
            Vec3 post = center.m_82520_(Math.cos(angle) * 79.0, 0.0, Math.sin(angle) * 79.0);
            // 12.25 is 3.5 squared: units within 3.5 blocks of their post stop and have their
            // motion zeroed.
            if(unit.m_20238_(post) > 12.25) {
                move(unit, post, 1.18);
                unit.m_21563_().m_24950_(center.f_82479_, center.f_82480_ + 1.4, center.f_82481_, 24.0F, 24.0F);
            } else {
                unit.m_21573_().m_26573_();
                unit.m_20256_(Vec3.f_82478_);
            }
        }
    }

    /**
     * A new path is requested only every 7–10 ticks, offset by entity id, unless the current path
     * has already finished.
     */
    private static void move(ExpeditionLegionEntity unit, Vec3 target, double speed) {
        long tick = unit.m_9236_().m_46467_();
        long next = unit.getPersistentData().m_128454_(NEXT_PATH);
        if(tick < next && !unit.m_21573_().m_26571_()) return;
        unit.getPersistentData().m_128356_(NEXT_PATH, tick + 7L + Math.floorMod(unit.m_19879_(), 4));
        unit.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * Scales the base interval by attack speed against a reference of 4. With a base of 20, speed
     * 4 gives 20 ticks and speed 2 gives 40; speed 20 would give 4, which is raised to the minimum
     * of 8. A missing attribute counts as 4.
     */
    private static boolean ready(ExpeditionLegionEntity unit, int baseInterval) {
        long tick = unit.m_9236_().m_46467_();
        long next = unit.getPersistentData().m_128454_(NEXT_ATTACK);
        if(tick < next) return false;
        AttributeInstance speed = unit.m_21051_(Attributes.f_22283_);
        double attackSpeed = speed == null ? 4.0 : speed.m_22135_();
        int adjusted = Math.max(8, (int) Math.round(baseInterval * (4.0 / Math.max(0.1, attackSpeed))));
        unit.getPersistentData().m_128356_(NEXT_ATTACK, tick + adjusted);
        return true;
    }
}
