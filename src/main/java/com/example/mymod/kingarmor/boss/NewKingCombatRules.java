package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.CombatOwner;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Who the New King's side may strike, and who owns what inside an encounter. */
public final class NewKingCombatRules {
    private NewKingCombatRules() {
    }

    /** Both entities fight for the boss in the same encounter. */
    public static boolean sameEncounter(Entity first, Entity second) {
        // False unless both sides are boss-faction entities with equal encounter ids, so units
        // from different encounters never count as allies.
        return first instanceof BossFactionEntity a && second instanceof BossFactionEntity b
                && a.getEncounterId().equals(b.getEncounterId());
    }

    /** A boss-side entity with no live or practice encounter harms nobody. */
    public static boolean canBossHarm(BossFactionEntity boss, LivingEntity target) {
        // The encounter is looked up on every call, so once it is gone from the manager its units
        // harm nothing.
        return NewKingEncounterManager.encounter(boss.getEncounterId())
                .map(encounter -> canBossHarm(boss, target, encounter.participantIds()))
                .orElse(false);
    }

    /**
     * Only the encounter's own opponents: participating players (not spectators or creative), their
     * summons, and the expedition allies and team entities of the same encounter.
     */
    public static boolean canBossHarm(BossFactionEntity boss, LivingEntity target, Set<UUID> participants) {
        // Boss-faction entities are excluded before any other rule, so there is no friendly fire,
        // even across encounters.
        if (target == null || !target.m_6084_() || target == boss || target instanceof BossFactionEntity) {
            return false;
        }
        if (target instanceof Player player) {
            // Membership is by UUID. A player outside the participant set is never a target, even
            // inside the arena.
            return participants.contains(player.m_20148_()) && !player.m_5833_() && !player.m_7500_();
        }
        if (target instanceof ExpeditionLegionEntity expedition) {
            // Expedition allies are matched by encounter id alone, not by the participant set.
            return expedition.getEncounterId().equals(boss.getEncounterId());
        }
        // Anything else counts only as a participant's summon, or when its Ember Throne team id
        // equals this encounter's id.
        return isParticipantOrSummon(target, participants)
                || EmberThroneTeamRules.teamId(target).filter(boss.getEncounterId()::equals).isPresent();
    }

    /** A participating player, or anything a participant owns. */
    public static boolean isParticipantOrSummon(Entity entity, Set<UUID> participants) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof Player) {
            return participants.contains(entity.m_20148_());
        }
        // Living entities also fall back to the King's guard owner. Other entities use only the
        // combat-owner mark.
        Optional<UUID> owner = entity instanceof LivingEntity living ? ownerId(living) : CombatOwner.ownerId(entity);
        return owner.filter(participants::contains).isPresent();
    }

    /** The summoning player: a combat-owner mark, a projectile or tame owner, or a King's guard owner. */
    public static Optional<UUID> ownerId(LivingEntity entity) {
        Optional<UUID> owner = CombatOwner.ownerId(entity);
        // The combat-owner mark takes precedence when both owners are present.
        return owner.isPresent() ? owner : LegionRelations.ownerId(entity);
    }

    /** The King, his champions and the training dummy cannot be executed outright. */
    public static boolean isExecutionImmune(LivingEntity entity) {
        // && binds tighter than ||, so only champion legion members are immune, not every legion
        // member.
        return entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion()
                || entity instanceof TrainingDummyEntity;
    }
}
