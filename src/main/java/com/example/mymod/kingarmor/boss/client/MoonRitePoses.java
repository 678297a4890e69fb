package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side arm poses for moon rite wielders, driven by the charge and slash events the client
 * receives. Bosses are ignored.
 */
public final class MoonRitePoses {
    private MoonRitePoses() {}

    /** Per-wielder charge and slash timestamps, in level game time. */
    private static final class Clock {
        /** When the current charge began, or NaN. */
        double chargeStart = Double.NaN;
        /** When each of the three slashes landed, or NaN. */
        final double[] slashes = {Double.NaN, Double.NaN, Double.NaN};
        /** Number of slashes in the current rite (1..3). */
        int tier = 3;
        boolean player;
    }

    private static final Map<Integer, Clock> CLOCKS = new HashMap<>();
    /**
     * Level whose clocks are held; compared by identity to find out when the level changes.
     */
    private static net.minecraft.client.multiplayer.ClientLevel level;

    /** Pose the arm returns to after the last slash. */
    private static final KingChoreo.Pose READY = KingChoreo.MOON_END;

    /** Tracks the current client level and drops all clocks when it changes. */
    private static net.minecraft.client.multiplayer.ClientLevel ensure() {
        var lvl = Minecraft.m_91087_().f_91073_;
        if (lvl != level) {
            level = lvl;
            // Entity ids are only valid within a single level, so clocks from the last one are
            // cleared.
            CLOCKS.clear();
        }
        return lvl;
    }

    /** The entity holding a moon rite closest to this point, within 2.5 blocks, or null. */
    public static LivingEntity wielder(Vec3 origin) {
        var lvl = ensure();
        if (lvl == null) return null;
        var near = lvl.m_6443_(LivingEntity.class, new AABB(origin, origin).m_82400_(2.5),
                e -> e.m_21205_().m_150930_(MyMod.MOON_RITE.get()));
        LivingEntity best = null;
        // 6.25 is 2.5 squared, matching the squared distance below and the box radius.
        double min = 6.25;
        for (LivingEntity e : near) {
            double d = e.m_20182_().m_82557_(origin);
            if (d < min) { min = d; best = e; }
        }
        return best;
    }

    /** A charge was seen near this point; its start is dated back by the tier's gather time. */
    public static void charge(Vec3 origin, int tier) {
        LivingEntity e = wielder(origin);
        // Bosses pose themselves, so their events are ignored.
        if (e == null || e instanceof NewKingBossEntity) return;
        // The level field is set by the wielder lookup above, which returned null when no level
        // exists.
        double now = level.m_46467_();
        Clock c = CLOCKS.computeIfAbsent(e.m_19879_(), k -> new Clock());
        // Back-dated by 10 ticks per tier; a tier 2 charge seen at tick 100 began at 80.
        double start = now - 10.0 * tier;
        // Only restart the clock for a new charge, not for repeats of the same one.
        if (Double.isNaN(c.chargeStart) || Math.abs(c.chargeStart - start) > 6 || now - c.chargeStart > 40) {
            c.chargeStart = start;
            java.util.Arrays.fill(c.slashes, Double.NaN);
        }
        c.player = e instanceof Player;
    }

    public static void slash(Vec3 origin, int index, int tier) {
        LivingEntity e = wielder(origin);
        if (e == null || e instanceof NewKingBossEntity) return;
        double now = level.m_46467_();
        Clock c = CLOCKS.computeIfAbsent(e.m_19879_(), k -> new Clock());
        // The first slash starts a new sequence.
        if (index == 0) java.util.Arrays.fill(c.slashes, Double.NaN);
        // Out-of-range indices are clamped to 0..2 rather than rejected.
        c.slashes[Mth.m_14045_(index, 0, 2)] = now;
        c.tier = Mth.m_14045_(tier, 1, 3);
        c.player = e instanceof Player;
    }

    /** Ticks spent charging while the wielder is gathering, else -1. */
    public static float charging(net.minecraft.world.entity.LivingEntity e, float partial) {
        // Local players are timed from their live item use, which is exact, instead of from
        // received events.
        if (e instanceof Player p && p.m_6117_()
                && p.m_21211_().m_150930_(MyMod.MOON_RITE.get())) return p.m_21252_() + partial;
        Clock c = level == e.m_9236_() ? CLOCKS.get(e.m_19879_()) : null;
        // Once the first slash lands the charge is over.
        if (c == null || Double.isNaN(c.chargeStart) || !Double.isNaN(c.slashes[0])) return -1f;
        double t = e.m_9236_().m_46467_() + partial - c.chargeStart;
        // The estimate is valid only within 0..36 ticks; outside that the wielder counts as not
        // charging.
        if (t < 0f || t > 36f) return -1f;
        return (float) t;
    }

    /** Ages of the three slashes plus the tier, or null when no slash has landed. */
    static double[] cuts(net.minecraft.world.entity.LivingEntity e, float partial) {
        Clock c = level == e.m_9236_() ? CLOCKS.get(e.m_19879_()) : null;
        // The returned slash ages are NaN where a slash has not landed.
        if (c == null || Double.isNaN(c.slashes[0])) return null;
        double now = e.m_9236_().m_46467_() + partial;
        return new double[]{now - c.slashes[0], now - c.slashes[1], now - c.slashes[2], c.tier};
    }

    /** The arm pose for a moon rite wielder, or null when the caller should use its own pose. */
    static KingChoreo.Pose sample(net.minecraft.world.entity.LivingEntity e, float partial) {
        if (!e.m_21205_().m_150930_(MyMod.MOON_RITE.get())) return null;
        ensure();
        double now = e.m_9236_().m_46467_() + partial;
        float gathering = charging(e, partial);
        Clock c = CLOCKS.get(e.m_19879_());
        // Gathering wins unless a slash landed within the last 20 ticks, so a new charge can take
        // over a fading rite.
        if (gathering >= 0f && (c == null || Double.isNaN(c.slashes[0]) || now - c.slashes[0] > 20)) {
            return gather(gathering, now);
        }
        if (c == null || Double.isNaN(c.slashes[0]) || now - c.slashes[0] > 30) return null;
        // Each landed slash carries the arm from the previous cut pose into its own.
        KingChoreo.Pose pose = KingChoreo.MOON_TENSE;
        int last = 0;
        for (int i = 0; i < 3 && !Double.isNaN(c.slashes[i]); i++) {
            double into = now - c.slashes[i];
            // A slash dated after now, possible while the partial tick runs behind, stops the
            // chain at the previous cut.
            if (into < 0) break;
            KingChoreo.Pose from = i == 0 ? KingChoreo.MOON_TENSE : KingChoreo.MOON_CUTS[i - 1];
            pose = from.lerp(KingChoreo.MOON_CUTS[i], KingChoreo.ease(KingChoreo.Ease.OUT,
                    (float) (into / 2)));
            last = i;
        }
        // After the tier's final slash, ease back to the ready pose and then release the arm.
        boolean finished = last >= c.tier - 1;
        double after = now - c.slashes[last];
        // The final cut is held for 3 ticks, eased back to ready over 6, and the arm released
        // after 14.
        if (finished && after > 3) {
            pose = KingChoreo.MOON_CUTS[last].lerp(READY, KingChoreo.ease(KingChoreo.Ease.SMOOTH,
                    (float) ((after - 3) / 6)));
            if (after > 14) return null;
        }
        return pose;
    }

    /** Charge time to pose: draw, then tense, then shake once the charge is held from 30 ticks on. */
    private static KingChoreo.Pose gather(float t, double now) {
        // Drawing takes 12 ticks and tensing 15 more; past 27 ticks the ease clamps and the tense
        // pose holds.
        KingChoreo.Pose pose = t < 12f
                ? READY.lerp(KingChoreo.MOON_DRAW, KingChoreo.ease(KingChoreo.Ease.SMOOTH, t / 12f))
                : KingChoreo.MOON_DRAW.lerp(KingChoreo.MOON_TENSE,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, (t - 12f) / 15f));
        if (t >= 30f) {
            // The shake comes from game time rather than charge time, so it keeps running the same
            // while the charge is held.
            float shake = (float) Math.sin(now * 2.3) * 0.35f;
            pose = pose.grip(pose.x() + shake, pose.y() + shake * 0.5f, pose.z());
        }
        return pose;
    }
}
