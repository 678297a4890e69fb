/*
 * Decides whether a player, or something acting for them, may damage a living target. canHarm runs
 * a fixed chain: validity checks, then alliance and ownership vetoes, then a separate path for
 * players. After that it checks dungeon hostility, training dummies and kingdom diplomacy, and
 * finally signs that the target is hostile to the owner. isFriendly is the complement of canHarm,
 * and ownedByOwnerOrAlly resolves who owns pets and other owned entities.
 */
package com.example.mymod.combat;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.legion.KingDiplomacyManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class CombatTargetingService {
    private CombatTargetingService() {
    }

    public static boolean canHarm(ServerPlayer owner, LivingEntity target) {
        // A null argument, self-targeting, or failing any of the three target state checks rejects
        // the target before any relation is looked up.
        if (owner == null || target == null || target == owner
                || !target.m_6084_() || target.m_213877_() || !target.m_6097_()) {
            return false;
        }

        DungeonFaction.Relation dungeonRelation = DungeonAffiliations.relation(owner, target);
        // Every veto here runs before the player branch, so an allied or isolated player returns
        // false without reaching canHarmPlayer.
        if (target.m_7307_(owner)
                || owner.m_7307_(target)
                || dungeonRelation == DungeonFaction.Relation.ALLIED
                || dungeonRelation == DungeonFaction.Relation.ISOLATED
                || EmberThroneEpilogueManager.isCourtAlly(owner.m_20148_(), target)
                || LegionRelations.isOwnedLegionMember(owner, target)
                || ownedByOwnerOrAlly(owner, target)) {
            return false;
        }
        if (target instanceof Player player) {
            return canHarmPlayer(owner, player);
        }
        if (dungeonRelation == DungeonFaction.Relation.HOSTILE) {
            return true;
        }
        if (target instanceof TrainingDummyEntity) {
            return true;
        }

        // A target tied to a kingdom takes its answer from diplomacy alone; the fallback below is
        // skipped even when the target is an Enemy.
        Optional<UUID> targetKingdom = KingDiplomacyManager.kingdomOwner(target);
        if (targetKingdom.isPresent()) {
            return KingDiplomacyManager.isHostile(owner.m_20148_(), targetKingdom.get(), owner.m_20194_());
        }

        // As a fallback the target is harmable if it is an Enemy, or a Mob whose target is the
        // owner, or a NeutralMob whose stored UUID matches the owner's. It is also harmable if
        // either of the two entity references between target and owner points at the other.
        return target instanceof Enemy
                || target instanceof Mob mob && mob.m_5448_() == owner
                || target instanceof NeutralMob neutral && owner.m_20148_().equals(neutral.m_6120_())
                || target.m_21188_() == owner
                || owner.m_21214_() == target;
    }

    public static boolean canHarmPlayer(ServerPlayer owner, Player target) {
        // All conditions must hold; the server null check comes before the call on that server, so
        // a missing server gives false rather than an exception.
        return target != owner
                && !target.m_5833_()
                && !target.m_7500_()
                && owner.m_20194_() != null
                && owner.m_20194_().m_129799_()
                && owner.m_7099_(target)
                && !owner.m_7307_(target)
                && !target.m_7307_(owner)
                && !DungeonAffiliations.blocksAttack(owner, target)
                && !EmberThroneEpilogueManager.isCourtAlly(owner.m_20148_(), target);
    }

    public static boolean isFriendly(ServerPlayer owner, LivingEntity target) {
        return target == owner
                || !canHarm(owner, target);
    }

    /**
     * Example: an owned entity whose UUID belongs to an offline player other than the owner. The
     * player-list lookup returns null and the result is false, so only the owner's own UUID or an
     * online, allied owner counts.
     */
    private static boolean ownedByOwnerOrAlly(ServerPlayer owner, LivingEntity target) {
        UUID targetOwnerId = null;
        if (target instanceof TamableAnimal tamable && tamable.m_21824_()) {
            LivingEntity tameOwner = tamable.m_269323_();
            if (tameOwner != null) {
                if (tameOwner == owner
                        || tameOwner.m_7307_(owner)
                        || DungeonAffiliations.areAllied(owner, tameOwner)) {
                    return true;
                }
                targetOwnerId = tameOwner.m_20148_();
            }
        } else if (target instanceof OwnableEntity ownable) {
            targetOwnerId = ownable.m_21805_();
        }
        if (targetOwnerId == null) {
            return false;
        }
        if (targetOwnerId.equals(owner.m_20148_())) {
            return true;
        }
        ServerPlayer targetOwner = owner.m_20194_() == null ? null : owner.m_20194_().m_6846_().m_11259_(targetOwnerId);
        return targetOwner != null
                && (owner.m_7307_(targetOwner) || DungeonAffiliations.areAllied(owner, targetOwner));
    }
}
