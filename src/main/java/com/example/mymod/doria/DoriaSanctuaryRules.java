/*
 * Decides whether a harmful action may go ahead under sanctuary rules. Each check builds a causal
 * chain of region memberships for the responsible owner, the executor and the target. It then
 * denies the action in three cases: an involved sanctuary meets an owner that cannot be resolved,
 * the chain reports a boundary crossing, or two players in the same sanctuary fight and the target
 * is not red-named. Explosion and block checks add a second denial for targets inside a sanctuary,
 * and every denial is passed to the visual sync so the rejection shows at the target.
 */
package com.example.mymod.doria;

import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class DoriaSanctuaryRules {
    private DoriaSanctuaryRules() {}

    /**
     * The index lookup uses the level's dimension id and only the x and z of the position, so
     * height never changes the result.
     */
    public static Optional<DoriaConsecrationRecord> sanctuaryAt(ServerLevel level, Vec3 position) {
        return DoriaSanctuaryIndex.get(level.m_7654_()).findAt(level.m_46472_().m_135782_(),
                Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82481_));
    }

    public static Optional<DoriaConsecrationRecord> sanctuaryAt(ServerLevel level, BlockPos pos) {
        return DoriaSanctuaryIndex.get(level.m_7654_()).findAt(level.m_46472_().m_135782_(),
                pos.m_123341_(), pos.m_123343_());
    }

    /** Membership based on the horizontal sanctuary footprint. */
    public static DoriaRegionMembership membership(ServerLevel level, Vec3 position) {
        return sanctuaryAt(level, position)
                .map(record -> DoriaRegionMembership.inside(record.recordId()))
                .orElseGet(DoriaRegionMembership::outside);
    }

    /**
     * An entity whose level is not a ServerLevel is always outside, so client-side calls never
     * match a sanctuary.
     */
    public static DoriaRegionMembership membership(Entity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                ? membership(level, entity.m_20182_()) : DoriaRegionMembership.outside();
    }

    /**
     * The responsible entity is resolved from m_7639_() when that is non-null, else from the
     * direct entity. The executor prefers the direct entity and falls back to m_7639_(). If both
     * are null, only the target node is built.
     */
    public static Decision checkAttack(DamageSource source, Entity target) {
        Entity direct = source.m_7640_();
        Entity responsible = responsibleEntity(source.m_7639_() != null ? source.m_7639_() : direct);
        return checkEntities(responsible, direct != null ? direct : source.m_7639_(), target);
    }

    public static Decision checkEntities(@Nullable Entity responsible, @Nullable Entity executor, Entity target) {
        // Nodes go in the order responsible, executor, target. The executor is skipped when it is
        // the same object as the responsible entity, so one entity is never counted twice.
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        if (executor != null && executor != responsible) nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(executor)));
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(target)));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);
        // Internal PvP needs a player hitting a player while the attacker is inside a sanctuary
        // and both memberships are equal, so fights outside all sanctuaries never count.
        boolean internalPvp = responsible instanceof ServerPlayer && target instanceof ServerPlayer
                && membership(responsible).isInside() && membership(responsible).equals(membership(target));
        // An unresolved owner denies only when the chain touches at least one sanctuary; otherwise
        // the normal decision runs.
        Decision decision = (ownershipUnresolved(executor) || ownershipUnresolved(responsible)) && !chain.involvedSanctuaries().isEmpty()
                ? new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries())
                : decide(chain, internalPvp, target instanceof ServerPlayer player && isRedNamed(player));
        return target.m_9236_() instanceof ServerLevel level
                ? presentDenial(decision, level, target.m_20182_()) : decision;
    }

    /**
     * Same chain with a position as target, so internal PvP and red names never apply.
     */
    public static Decision checkPosition(@Nullable Entity responsible, @Nullable Entity executor,
                                         ServerLevel targetLevel, Vec3 targetPosition) {
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        if (executor != null && executor != responsible) nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(executor)));
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(targetLevel, targetPosition)));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);
        Decision decision = (ownershipUnresolved(executor) || ownershipUnresolved(responsible)) && !chain.involvedSanctuaries().isEmpty()
                ? new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries())
                : decide(chain, false, false);
        return presentDenial(decision, targetLevel, targetPosition);
    }

    /**
     * Here the executor is a position. Only the responsible entity's ownership is checked, and the
     * denial is shown in executorLevel at the target's position.
     */
    public static Decision checkEntityFromPosition(@Nullable Entity responsible, ServerLevel executorLevel,
                                                   Vec3 executorPosition, Entity target) {
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(executorLevel, executorPosition)));
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(target)));
        boolean internalPvp = responsible instanceof ServerPlayer && target instanceof ServerPlayer
                && membership(responsible).isInside() && membership(responsible).equals(membership(target));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);
        Decision decision = ownershipUnresolved(responsible) && !chain.involvedSanctuaries().isEmpty()
                ? new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries())
                : decide(chain, internalPvp, target instanceof ServerPlayer player && isRedNamed(player));
        return presentDenial(decision, executorLevel, target.m_20182_());
    }

    /**
     * A harmful explosion is denied when it crosses a sanctuary boundary or its center
     * lies inside a sanctuary.
     */
    public static Decision checkExplosion(@Nullable Entity responsible, @Nullable Entity executor,
                                          ServerLevel level, Vec3 center) {
        // The chain check runs first, so a boundary or owner denial keeps its own reason. Only an
        // allowed result is then tested against the center, where the optional sanctuary id
        // becomes a one-element or empty set.
        Decision boundary = checkPosition(responsible, executor, level, center);
        if (!boundary.allowed()) return boundary;
        DoriaRegionMembership centerMembership = membership(level, center);
        return centerMembership.isInside()
                ? presentDenial(new Decision(false, DenialReason.HARMFUL_EXPLOSION_INSIDE,
                centerMembership.sanctuaryId().map(Set::of).orElseGet(Set::of)), level, center)
                : boundary;
    }

    public static Decision checkHarmfulBlock(@Nullable Entity responsible, @Nullable Entity executor,
                                             ServerLevel level, BlockPos pos) {
        // Same two steps as checkExplosion: a chain denial wins, then any block inside a sanctuary
        // is denied as protected even when the chain allows it.
        Decision boundary = checkPosition(responsible, executor, level, Vec3.m_82512_(pos));
        if (!boundary.allowed()) return boundary;
        DoriaRegionMembership targetMembership = membership(level, Vec3.m_82512_(pos));
        return targetMembership.isInside()
                ? presentDenial(new Decision(false, DenialReason.PROTECTED_BLOCK,
                targetMembership.sanctuaryId().map(Set::of).orElseGet(Set::of)), level, Vec3.m_82512_(pos))
                : boundary;
    }

    /**
     * Order decides the reason: a boundary crossing is reported before internal PvP, and a
     * red-named target lifts only the PvP denial. Allowed decisions still carry the involved ids.
     */
    static Decision decide(DoriaCausalChain chain, boolean internalPvp, boolean targetRedNamed) {
        if (chain.crossesBoundary()) return new Decision(false, DenialReason.CROSSES_BOUNDARY, chain.involvedSanctuaries());
        if (internalPvp && !targetRedNamed) return new Decision(false, DenialReason.INTERNAL_PVP, chain.involvedSanctuaries());
        return new Decision(true, DenialReason.NONE, chain.involvedSanctuaries());
    }

    /**
     * Only denied decisions trigger the throttled sound and reject packet.
     */
    private static Decision presentDenial(Decision decision, ServerLevel level, Vec3 position) {
        if (!decision.allowed()) DoriaSanctuaryVisualSync.reject(level, position, decision.involvedSanctuaries());
        return decision;
    }

    /** Traverses ownership chains with a small cycle guard for arrows, clouds and minions. */
    @Nullable
    public static Entity responsibleEntity(@Nullable Entity executor) {
        return responsibleEntity(executor, new HashSet<>(), 0);
    }

    @Nullable
    private static Entity responsibleEntity(@Nullable Entity executor, Set<UUID> visited, int depth) {
        if (executor == null) return null;
        // Depth 16 or a repeated UUID stops the walk, and the current entity is returned instead
        // of failing.
        if (depth >= 16 || !visited.add(executor.m_20148_())) return executor;
        // The combat owner tag overrides projectile, cloud and pet ownership. If its owner cannot
        // be found or is the entity itself, the later rules still run.
        if (executor.m_9236_() instanceof ServerLevel level
                && executor.getPersistentData().m_128403_("fantasyweapons:combat_owner")) {
            Entity assigned = resolveOwner(level, executor.getPersistentData().m_128342_("fantasyweapons:combat_owner"));
            if (assigned != null && assigned != executor) return responsibleEntity(assigned, visited, depth + 1);
        }
        if (executor instanceof Projectile projectile
                && projectile.m_19749_() != null) {
            return responsibleEntity(projectile.m_19749_(), visited, depth + 1);
        }
        if (executor instanceof AreaEffectCloud cloud
                && cloud.m_19749_() != null) {
            return responsibleEntity(cloud.m_19749_(), visited, depth + 1);
        }
        if (executor.m_9236_() instanceof ServerLevel level) {
            UUID ownerId = executor instanceof LivingEntity living
                    ? LegionRelations.ownerId(living).orElse(null) : null;
            if (ownerId == null && executor instanceof OwnableEntity ownable) {
                ownerId = ownable.m_21805_();
            }
            if (ownerId != null) {
                Entity owner = resolveOwner(level, ownerId);
                if (owner != null && owner != executor) return responsibleEntity(owner, visited, depth + 1);
            }
        }
        return executor;
    }

    private static boolean ownershipUnresolved(@Nullable Entity executor) {
        return ownershipUnresolved(executor, new HashSet<>(), 0);
    }

    /**
     * Returns true when an entity names an owner that cannot be found or names itself, or when the
     * walk loops or reaches depth 16. An entity with no owner id counts as resolved. Unlike
     * responsibleEntity, projectile and cloud owners are followed before the tag.
     */
    private static boolean ownershipUnresolved(@Nullable Entity executor, Set<UUID> visited, int depth) {
        if (executor == null) return false;
        if (depth >= 16 || !visited.add(executor.m_20148_())) return true;
        Entity directOwner = executor instanceof Projectile projectile
                ? projectile.m_19749_()
                : executor instanceof AreaEffectCloud cloud ? cloud.m_19749_() : null;
        if (directOwner != null) return ownershipUnresolved(directOwner, visited, depth + 1);
        if (!(executor.m_9236_() instanceof ServerLevel level)) return false;
        UUID ownerId = executor.getPersistentData().m_128403_("fantasyweapons:combat_owner")
                ? executor.getPersistentData().m_128342_("fantasyweapons:combat_owner") : null;
        if (ownerId == null && executor instanceof LivingEntity living) {
            ownerId = LegionRelations.ownerId(living).orElse(null);
        }
        if (ownerId == null && executor instanceof OwnableEntity ownable) {
            ownerId = ownable.m_21805_();
        }
        if (ownerId == null) return false;
        Entity owner = resolveOwner(level, ownerId);
        return owner == null || owner == executor || ownershipUnresolved(owner, visited, depth + 1);
    }

    @Nullable
    private static Entity resolveOwner(ServerLevel level, UUID ownerId) {
        // The fallback through level.m_7654_() is tried only when the level lookup returns null.
        Entity owner = level.m_8791_(ownerId);
        return owner != null ? owner : level.m_7654_().m_6846_().m_11259_(ownerId);
    }

    public static boolean isRedNamed(ServerPlayer player) {
        // A player is red-named only while the stored deadline is strictly later than now. A
        // player with no resolvable data is never red-named.
        long now = player.f_8924_.m_129783_().m_46467_();
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getDoriaRedNameUntil() > now).orElse(false);
    }

    public enum DenialReason { NONE, CROSSES_BOUNDARY, INTERNAL_PVP, UNRESOLVED_OWNER, HARMFUL_EXPLOSION_INSIDE, PROTECTED_BLOCK, GRAND_JUDGMENT_SEALED }
    /**
     * involvedSanctuaries holds the ids handed to the reject feedback; reason is NONE when allowed
     * is true.
     */
    public record Decision(boolean allowed, DenialReason reason, Set<UUID> involvedSanctuaries) {}
}
