package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.IronCavalryVisualPacket;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Riding pose of the king: a couched seat with a gallop bob, plus the rider acts cued from
 * the boss's visual packets and played as keyframes from {@link KingChoreo}.
 */
final class KingRide {
    private KingRide() {
    }

    /** Rider moments the king commits, cued from the boss packet. */
    enum Act { RAISE, SWEEP_FROM_LEFT, SWEEP_FROM_RIGHT, REAR, FINISH, FINISH_SWEEP }

    private static final Map<Act, KingChoreo.Key[]> ACTS = new EnumMap<>(Act.class);

    /** Resting seat: blade couched, weight low; the sweeps and the rear settle back here. */
    static final KingChoreo.Pose COUCHED = m(7, -8, 4, 6, -4, 0).body(0, 12).nod(-4);

    static {
        KingChoreo.Pose aloft = m(6, 9, 0, 10, 80, 0).body(0, -8).nod(-18);
        ACTS.put(Act.RAISE, new KingChoreo.Key[] {
                KingChoreo.k(8, aloft),
                KingChoreo.k(16, aloft.blade(25, 72, 0)),
                KingChoreo.k(24, aloft.blade(-5, 84, 0).body(0, -10)),
                KingChoreo.k(29, m(6, 10, -3, 0, 100, 0).body(0, -10).nod(-14)),
                KingChoreo.out(33, m(7, -6, 8, 4, -28, 0).body(0, 20).nod(2)),
                KingChoreo.k(38, COUCHED)});

        KingChoreo.Pose windL = m(-4, -3, -1, -150, 15, 50).hands(0.12f, 0.42f).body(52, 2);
        KingChoreo.Pose cutR = m(9, -6, 5, 118, -8, 50).hands(0.12f, 0.42f).body(-46, 14);
        KingChoreo.Pose windR = m(10, -3, -2, 150, 15, 50).hands(0.12f, 0.42f).body(-52, 2);
        KingChoreo.Pose cutL = m(-3, -7, 7, -118, -8, 50).hands(0.12f, 0.42f).body(46, 14);
        ACTS.put(Act.SWEEP_FROM_LEFT, new KingChoreo.Key[] {
                KingChoreo.k(7, windL),
                KingChoreo.k(9, windL.body(58, 0)),
                KingChoreo.out(11, cutR),
                KingChoreo.k(14, cutR.blade(126, -10, 50).body(-49, 13)),
                KingChoreo.k(24, COUCHED)});
        ACTS.put(Act.SWEEP_FROM_RIGHT, new KingChoreo.Key[] {
                KingChoreo.k(7, windR),
                KingChoreo.k(9, windR.body(-58, 0)),
                KingChoreo.out(11, cutL),
                KingChoreo.k(14, cutL.blade(-126, -10, 50).body(49, 13)),
                KingChoreo.k(24, COUCHED)});

        KingChoreo.Pose overhead = m(4, 9, -2, 0, 112, 0).hands(0.12f, 0.42f).body(0, -10).nod(-14);
        KingChoreo.Pose slam = m(6, -8, 10, 2, -45, 0).hands(0.12f, 0.42f).body(0, 24).nod(4);
        ACTS.put(Act.REAR, new KingChoreo.Key[] {
                KingChoreo.k(5, overhead),
                KingChoreo.k(6.5f, overhead.blade(0, 120, 0).body(0, -12)),
                KingChoreo.in(8, slam),
                KingChoreo.k(11, slam.body(0, 21)),
                KingChoreo.k(20, COUCHED)});

        KingChoreo.Pose salute = m(6, 7, 1, 6, 80, 0).body(0, -4).nod(-10);
        ACTS.put(Act.FINISH, new KingChoreo.Key[] {
                KingChoreo.k(4, overhead),
                KingChoreo.in(6, slam),
                KingChoreo.k(10, slam.body(0, 20)),
                KingChoreo.k(20, salute)});
        ACTS.put(Act.FINISH_SWEEP, new KingChoreo.Key[] {
                KingChoreo.k(4, overhead),
                KingChoreo.in(6, slam),
                KingChoreo.k(9, windL.body(64, 0)),
                KingChoreo.out(13, cutR.blade(162, -6, 50).body(-64, 12)),
                KingChoreo.k(16, cutR.blade(170, -8, 50).body(-66, 11)),
                KingChoreo.k(24, salute)});
    }

    static KingChoreo.Pose m(float rx, float ry, float rz, float bl, float tip, float slant) {
        // Grip position and blade angles vary per pose; the remaining rig values are shared by every riding pose.
        return new KingChoreo.Pose(rx, ry, rz, bl, tip, slant, -1, -1f, -2f, -11f, 7, 0, 10, 0, 0, 0);
    }

    static Map<Act, KingChoreo.Key[]> acts() {
        return ACTS;
    }

    // ---- act timeline ----

    /** Latest cued act per rider entity id, stamped with the level's game time. */
    private record Cue(Act act, double tick) {}
    private static final Map<Integer, Cue> CUES = new HashMap<>();
    private static ClientLevel level;

    /**
     * Arms the act for {@code visual} on {@code actorId}; {@code END} clears it. Bit 0 of
     * {@code seed} picks the sweep side, and a seed of 1 picks the sweeping finisher.
     */
    static void cue(int actorId, IronCavalryVisualPacket.Visual visual, int seed) {
        var lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null) {
            return;
        }
        if (lvl != level) {
            // New world, new tick epoch: entity ids and tick stamps from the old level
            // would otherwise arm stale acts against fresh riders.
            level = lvl;
            CUES.clear();
        }
        Act act = switch (visual) {
            case START -> Act.RAISE;
            // The sweep side comes only from the lowest bit, so any even seed sweeps from the
            // left.
            case GLAIVE_WINDUP -> (seed & 1) == 0 ? Act.SWEEP_FROM_LEFT : Act.SWEEP_FROM_RIGHT;
            case RE_STOMP_WINDUP -> Act.REAR;
            // Only a seed of exactly 1 picks the sweep finisher; other odd seeds play the plain
            // finish.
            case FINISHER_WINDUP -> seed == 1 ? Act.FINISH_SWEEP : Act.FINISH;
            case END -> {
                // Drop the cue so the rider eases back to the ride.
                CUES.remove(actorId);
                yield null;
            }
            default -> null;
        };
        if (act != null) {
            // A new cue replaces any act still playing for this id; there is no queue.
            CUES.put(actorId, new Cue(act, lvl.m_46467_()));
        }
    }

    /** {@code null} when no act is cued for this rider. */
    static Act act(LivingEntity rider) {
        // A cue only counts when the rider is in the level the cues were recorded against;
        // otherwise ids from another world could match.
        Cue cue = level == rider.m_9236_() ? CUES.get(rider.m_19879_()) : null;
        return cue == null ? null : cue.act;
    }

    /** Ticks since the cue armed this rider's act; {@link Float#MAX_VALUE} when unarmed. */
    static float actAge(LivingEntity rider, float pt) {
        Cue cue = level == rider.m_9236_() ? CUES.get(rider.m_19879_()) : null;
        // Age counts in fractional ticks from the game time at which cue() ran. A re-cue of the
        // same act restarts it from zero.
        return cue == null ? Float.MAX_VALUE : (float) (rider.m_9236_().m_46467_() + pt - cue.tick);
    }

    /** True when the king sits on a horse. */
    static boolean mounted(LivingEntity king) {
        return king.m_20202_() instanceof AbstractHorse;
    }

    /**
     * Body yaw to ride this frame. On a living mount the body follows the mount's body,
     * kept within 85 degrees of the head, and leans a fifth of the offset toward the head
     * once the offset passes 50 degrees. Otherwise the king's own body yaw.
     */
    static float yaw(LivingEntity king, float pt) {
        if (king.m_20202_() instanceof LivingEntity horse) {
            float head = Mth.m_14189_(pt, king.f_20886_, king.f_20885_);
            // The head offset is wrapped into the range -180 to 180 before clamping, so turning
            // across the seam does not spin the body. For example, an offset of 60 gives a body
            // yaw of head - 60 + 12.
            float off = Mth.m_14036_(Mth.m_14177_(head - Mth.m_14189_(pt, horse.f_20884_, horse.f_20883_)), -85, 85);
            float body = head - off;
            // Comparing the squared offset with 2500 tests whether its magnitude is over 50
            // degrees without taking an absolute value.
            if (off * off > 2500) {
                body += off * 0.2f;
            }
            return body;
        }
        return Mth.m_14189_(pt, king.f_20884_, king.f_20883_);
    }

    // ---- pose ----

    /** Ticks to ease from the last shown pose back to the ride once no act is cued. */
    private static final double BLEND_TICKS = 8.0;

    /** Per-rider blend bookkeeping: the cue last seen, the pose it was entered from, and when. */
    private static final class State {
        Cue cue;
        KingChoreo.Pose entry;
        double since;
    }
    /** Weak keys so removed riders do not keep their bookkeeping alive. */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    /**
     * Pose for this frame. A cued act plays its keyframes from the cue tick, entered from
     * the pose shown when the cue changed; with no cue, that pose eases back to
     * {@link #gallop} over {@link #BLEND_TICKS}.
     */
    static KingChoreo.Pose sample(LivingEntity king, float pt, KingChoreo.Pose last) {
        double now = king.m_9236_().m_46467_() + pt;
        KingChoreo.Pose ride = gallop(king, pt, now);

        State state = STATES.computeIfAbsent(king, k -> new State());
        Cue cue = level == king.m_9236_() ? CUES.get(king.m_19879_()) : null;

        // Identity is compared, not equality, so re-cueing the same act at a new tick still counts
        // as a change and re-enters from the pose last shown. That keeps a restart from snapping.
        if (cue != state.cue || state.entry == null) {
            state.cue = cue;
            // When there is no previous frame pose, the act is entered from the current ride pose.
            state.entry = last != null ? last : ride;
            state.since = now;
        }
        if (cue == null) {
            // The blend reaches the ride pose after BLEND_TICKS and then stays there. This relies
            // on ease clamping t past 1, so a long-idle rider still returns ride exactly.
            return state.entry.lerp(ride, KingChoreo.ease(KingChoreo.Ease.SMOOTH,
                    (float) (now - state.since) / (float) BLEND_TICKS));
        }
        KingChoreo.Key[] keys = ACTS.get(cue.act);
        float t = (float) (now - cue.tick);
        // The last key's time is passed as the act's length.
        return KingChoreo.keyed(keys, t, state.entry, ride, keys[keys.length - 1].t(), 0);
    }

    /**
     * Seated riding pose: the vehicle's horizontal speed per tick sets how strongly the seat
     * leans and bobs, and the bob follows a sine of game time.
     */
    private static KingChoreo.Pose gallop(LivingEntity king, float pt, double now) {
        Entity horse = king.m_20202_();
        float gallop = horse == null ? 0.0f
                : (float) Math.sqrt((horse.m_20185_() - horse.f_19854_) * (horse.m_20185_() - horse.f_19854_)
                        + (horse.m_20189_() - horse.f_19856_) * (horse.m_20189_() - horse.f_19856_));
        // A horizontal speed of 0.45 blocks per tick or more gives full lean and bob; a stationary
        // or missing mount gives none.
        float amount = Mth.m_14036_(gallop / 0.45f, 0.0f, 1.0f);
        // The bob is a sine of game time at 0.95 radians per tick, a cycle of about 6.6 ticks, and
        // scales to zero as the mount stops.
        float bob = Mth.m_14031_((float) now * 0.95f) * amount;
        return COUCHED
                .grip(COUCHED.x(), COUCHED.y() + 0.7f * bob, COUCHED.z())
                .body(0, 8f + 7f * amount + 3f * bob)
                .blade(COUCHED.yaw(), COUCHED.pitch() - 2.0f * bob, 0);
    }
}
