package com.example.mymod.kingarmor.legion;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Allegiance checks for King-owned units: Legion membership, ownership by a
 * specific King and who that King is hostile toward.
 */
public final class LegionRelations {
    private LegionRelations() {}

    public static boolean isGuard(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("IsKingGuard");
    }

    /**
     * A King's Guard that also carries a Legion id. {@link #isGuard} alone
     * only tells whether the entity is flagged as a guard.
     */
    public static boolean isLegionMember(LivingEntity entity) {
        // The guard flag is checked first, so a Legion id left on an entity whose guard flag was
        // cleared does not count.
        return isGuard(entity)
            && entity.getPersistentData().m_128403_("fantasyweapons:legion_id");
    }

    /** Whether both entities carry the same Legion id. */
    public static boolean isSameLegion(LivingEntity first, LivingEntity second) {
        CompoundTag firstData = first.getPersistentData();
        CompoundTag secondData = second.getPersistentData();
        return firstData.m_128403_("fantasyweapons:legion_id")
            && secondData.m_128403_("fantasyweapons:legion_id")
            && firstData.m_128342_("fantasyweapons:legion_id")
                .equals(secondData.m_128342_("fantasyweapons:legion_id"));
    }

    public static boolean isOwnedBy(LivingEntity guard, UUID ownerId) {
        CompoundTag data = guard.getPersistentData();
        return isGuard(guard)
            && data.m_128403_("OwnerUUID")
            && data.m_128342_("OwnerUUID").equals(ownerId);
    }

    public static Optional<UUID> ownerId(LivingEntity guard) {
        CompoundTag data = guard.getPersistentData();
        return isGuard(guard) && data.m_128403_("OwnerUUID")
            ? Optional.of(data.m_128342_("OwnerUUID"))
            : Optional.empty();
    }

    /** Owned by the player directly, or allied with the player's team. */
    public static boolean isOwnedLegionMember(Player owner, LivingEntity target) {
        return isOwnedBy(target, owner.m_20148_())
            || EmberThroneTeamRules.isAlliedWithPlayer(owner.m_20148_(), target);
    }

    /** Whether the player is the King who owns this guard. */
    public static boolean isProtectedKing(LivingEntity guard, Player player) {
        return isOwnedBy(guard, player.m_20148_());
    }

    /**
     * A guard with no recorded owner can never target anything.
     */
    public static boolean canTarget(LivingEntity guard, LivingEntity target) {
        Optional<UUID> owner = ownerId(guard);
        return owner.isPresent() && canTarget(owner.get(), target);
    }

    /**
     * Whether one King's guard may attack an entity.
     */
    public static boolean canTarget(UUID ownerId, LivingEntity target) {
        if (!target.m_6084_()) {
            return false;
        }
        if (EmberThroneEpilogueManager.isCourtAlly(ownerId, target)) {
            return false;
        }
        if (target instanceof Player player
            && player.m_20148_().equals(ownerId)) {
            return false;
        }
        if (isOwnedBy(target, ownerId)
            || EmberThroneTeamRules.isAlliedWithPlayer(ownerId, target)) {
            return false;
        }

        // A dungeon relation overrides kingdom diplomacy; only UNMANAGED (or any other value)
        // falls through to the kingdom and Enemy checks below.
        DungeonFaction.Relation dungeon = dungeonRelation(ownerId, target);
        if (dungeon == DungeonFaction.Relation.HOSTILE) {
            return true;
        }
        if (dungeon == DungeonFaction.Relation.ALLIED
            || dungeon == DungeonFaction.Relation.ISOLATED) {
            return false;
        }

        // Entities that belong to another kingdom follow diplomacy between the two Kings; anything
        // unowned is attacked only if it is an Enemy.
        Optional<UUID> targetOwner = KingDiplomacyManager.kingdomOwner(target);
        return targetOwner.isPresent()
            ? KingDiplomacyManager.isHostile(ownerId, targetOwner.get(),
                target.m_9236_().m_7654_())
            : target instanceof Enemy;
    }

    /** Dungeon relation of the online owner; UNMANAGED when the owner is offline. */
    private static DungeonFaction.Relation dungeonRelation(
        UUID ownerId,
        LivingEntity target
    ) {
        MinecraftServer server =
            target.m_9236_().m_7654_();
        ServerPlayer owner =
            server == null ? null : server.m_6846_().m_11259_(ownerId);
        return owner == null ? DungeonFaction.Relation.UNMANAGED
            : DungeonAffiliations.relation(owner, target);
    }

    /** Whether the target counts as friendly to the given King. */
    public static boolean isFriendlyTo(UUID ownerId, LivingEntity target) {
        if (EmberThroneEpilogueManager.isCourtAlly(ownerId, target)
            || EmberThroneTeamRules.isAlliedWithPlayer(ownerId, target)) {
            return true;
        }
        if (target instanceof Player player) {
            return player.m_20148_().equals(ownerId);
        }
        if (isGuard(target)) {
            return isOwnedBy(target, ownerId);
        }
        return !(target instanceof Enemy);
    }
}
