package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick AI of the King's armies; the entities themselves only float and look around. Soldiers,
 * officers and champions fight while the armies are in the field; the King holds his throne during
 * THREE_ARMIES and leaves it further once it is unsteady. In LONE_KING the King belongs to
 * LoneKingAbilityDirector.
 */
final class NewKingArmyTactics {
    /** Soldiers and champions look for targets this far around themselves. */
    private static final double ARMY_RANGE = 64.0D;
    /** How far from the throne the King fights: a short guard first, then a wide one. */
    private static final double THRONE_GUARD = 10.0D;
    private static final double UNSTEADY_GUARD = 32.0D;
    /** Targets are re-chosen every 10 ticks per encounter, or at once when one dies. */
    private static final Map<UUID, Long> NEXT_RETARGET = new HashMap<>();

    private NewKingArmyTactics() {}

    static void tick(NewKingEncounter encounter) {
        NewKingEncounterPhase phase = encounter.phase();
        if (!phase.isCombatActive()) return;
        long now = encounter.level().m_46467_();
        // An encounter without an entry retargets at once, because the default of 0 is already
        // due.
        boolean retarget = now >= NEXT_RETARGET.getOrDefault(encounter.id(), 0L);
        // The next round is 10 ticks on. For example, a tick at 100 sets 110.
        if (retarget) NEXT_RETARGET.put(encounter.id(), now + 10L);
        for (OldKingdomLegionEntity unit : encounter.factionLegionEntities()) {
            if (!ready(unit)) continue;
            LivingEntity target = unit.m_5448_();
            // A missing or dead target forces a new pick between the 10-tick rounds.
            if (retarget || target == null || !target.m_6084_()) {
                target = NewKingCombatAi.selectTarget(encounter, unit.m_20182_(), ARMY_RANGE, target);
                unit.m_6710_(target);
            }
            if (target == null) {
                // With nobody in range the unit stops navigating instead of walking on.
                unit.m_21573_().m_26573_();
                continue;
            }
            // A banner officer more than 4 blocks away leaps if it can, and the leap replaces
            // melee for this tick.
            if (unit.isBannerOfficer() && unit.m_20270_(target) > 4.0D && unit.tryOfficerLeap(target)) continue;
            NewKingCombatAi.melee(unit, target, unit.isChampion() ? 3.2D : 2.7D, unit.isChampion() ? 1.15D : 1.05D);
        }
        NewKingBossEntity boss = encounter.boss();
        // In LONE_KING the King is left to LoneKingAbilityDirector. Once the throne is unsteady
        // his guard widens from 10 to 32 blocks.
        if (phase != NewKingEncounterPhase.LONE_KING && boss != null && ready(boss)) {
            tickThroneGuard(encounter, boss, phase == NewKingEncounterPhase.THRONE_UNSTEADY ? UNSTEADY_GUARD : THRONE_GUARD,
                    retarget);
        }
    }

    /** Forgets the encounter's plan when it ends. */
    static void clear(UUID encounterId) {
        NEXT_RETARGET.remove(encounterId);
    }

    private static boolean ready(Mob unit) {
        // Units in super armour, epilogue NPCs and units still entering take no orders.
        return unit.m_6084_() && !unit.m_21525_() && !NewKingAbilityRuntime.hasSuperArmor(unit)
                && !(unit instanceof OldKingdomLegionEntity legion && (legion.isEpilogueNpc() || legion.getEntranceTicks() > 0));
    }

    /** The King strikes whoever comes within his guard of the throne, and otherwise walks back to it. */
    private static void tickThroneGuard(NewKingEncounter encounter, NewKingBossEntity boss, double guard, boolean retarget) {
        Vec3 throne = encounter.thronePosition();
        LivingEntity target = boss.m_5448_();
        if (retarget || target == null || !target.m_6084_()) {
            // The search is centred on the throne, with the guard as its radius.
            target = NewKingCombatAi.selectTarget(encounter, throne, guard, target);
            boss.m_6710_(target);
        }
        // The distances are squared, so a guard of 10 compares against 100.
        if (target != null && target.m_20182_().m_82557_(throne) <= guard * guard) {
            NewKingCombatAi.melee(boss, target, 3.4D, 1.0D);
            return;
        }
        // 2.25 is 1.5 blocks squared. Within that distance the King stands still.
        if (boss.m_20182_().m_82557_(throne) > 2.25D) {
            NewKingCombatAi.moveTo(boss, throne, 1.0D);
        } else {
            boss.m_21573_().m_26573_();
        }
        // At the throne he keeps facing a target that stands outside his guard.
        if (target != null) boss.m_21563_().m_24960_(target, 20.0F, 20.0F);
    }
}
