/*
 * Sweeps a spear point from start to end along an eased path, one segment per tick call, and
 * records the first living entity the segment enters before any solid block. Each call works out
 * the new point, clips that segment against block colliders, then checks the entities inside the
 * segment's box that pass the filters and sanctuary checks, keeping the one entered nearest the
 * segment start. The previous point carries over between calls, so the segments join without gaps.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Deterministic swept-volume arrival independent of server tick cadence. */
public final class MeteorSpearContact {
    private final Vec3 start;
    private final Vec3 end;
    private final int duration;
    private final boolean allowPlayers;
    /**
     * End of the last swept segment and start of the next one.
     */
    private Vec3 previous;
    private LivingEntity hit;
    private boolean finished;

    public MeteorSpearContact(Vec3 start, Vec3 end, int duration) {
        this(start, end, duration, false);
    }

    /** {@code allowPlayers} lets players be hit as well. */
    public MeteorSpearContact(Vec3 start, Vec3 end, int duration, boolean allowPlayers) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.previous = start;
        this.allowPlayers = allowPlayers;
    }

    /**
     * Advance the contact to {@code elapsedTicks} and resolve at most one embedded
     * crossing. Later calls are ignored once a target, impassable surface, or end
     * is reached.
     */
    public void tick(ServerLevel level, LivingEntity actor, int elapsedTicks, Predicate<LivingEntity> rules) {
        // Once finished, or while no time has elapsed, nothing moves or resolves.
        if (finished || elapsedTicks <= 0) return;
        Vec3 next = start.m_165921_(end, flightProgress(elapsedTicks, duration));
        BlockHitResult block = level.m_45547_(new ClipContext(previous, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        boolean blocked = block.m_6662_() == HitResult.Type.BLOCK;
        // A block hit shortens the segment, so entities behind the surface fall outside the query.
        Vec3 limit = blocked ? block.m_82450_() : next;
        LivingEntity nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // The tiny inflation gives a segment lying flat along an axis some thickness for the
        // query.
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, new AABB(previous, limit).m_82400_(1.0E-7),
                entity -> entity != actor && (allowPlayers || !(entity instanceof Player)) && entity.m_6084_() && rules.test(entity))) {
            Vec3 entry = contactPoint(candidate.m_20191_(), previous, limit);
            if (entry == null) continue;
            double distance = previous.m_82557_(entry);
            // Squared distances are compared, which keeps the same order as true distances.
            if (blocked && distance >= previous.m_82557_(limit)) continue;
            if (distance >= nearestDistance) continue;
            if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(actor), actor, candidate).allowed()
                    || !DoriaSanctuaryRules.checkEntityFromPosition(DoriaSanctuaryRules.responsibleEntity(actor), level, entry, candidate).allowed()) continue;
            nearest = candidate;
            nearestDistance = distance;
        }
        // Advances even on a hit, so a later call never re-sweeps this segment.
        previous = next;
        if (nearest != null) hit = nearest;
        finished = hit != null || blocked || elapsedTicks >= duration;
    }

    /**
     * A hit that has since died or been removed reads as no target.
     */
    public LivingEntity target() { return hit != null && hit.m_6084_() && !hit.m_213877_() ? hit : null; }

    public static Vec3 contactPoint(AABB box, Vec3 from, Vec3 to) {
        // Clip only finds a boundary crossing, so a start already inside the box counts as contact
        // at the start.
        return box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
    }

    /** Eased flight progress in [0, 1]. */
    public static double flightProgress(double elapsed, double duration) {
        // Halfway through, 0.5 raised to 1.25 gives about 0.42. The 0.001 floor means a zero
        // duration clamps straight to 1.
        return Math.pow(Math.max(0.0, Math.min(1.0, elapsed / Math.max(0.001D, duration))), 1.25D);
    }
}
