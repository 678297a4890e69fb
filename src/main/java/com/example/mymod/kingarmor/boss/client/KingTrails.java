/*
 * Samples weapon-tip positions every frame for living kings that are mounted or in a duel move the
 * choreography handles, and for mounted riders with a fresh solve, then draws the recent samples
 * as fading translucent streaks. render first feeds sample and record, then walks TRAILS, expiring
 * old samples, dropping emptied trails and joining neighbouring samples into two-layer quads.
 * record turns the solved tip and blade middle into world space, keeps at least 0.2 ticks between
 * samples, rates swing speed from tip travel relative to the feet and caps each trail at 40
 * samples. TRAILS persists across frames, while BUFFERS is flushed once per frame and only if
 * something was written.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Glow streaks following the weapon tips of the king and of mounted riders. Swing speed is read
 * from how far the tip travelled between samples, so the streak brightens on fast strikes and
 * stays dark while the weapon rests.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingTrails {
    private static final RenderType GLOW = Glow.create();
    /**
     * A private buffer source with its own builder for GLOW, so the trail quads can be flushed on
     * their own at the end of render.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(GLOW, new BufferBuilder(65536)), new BufferBuilder(256));

    /** How long, in ticks, a trail sample stays visible. */
    private static final double LIFE = 5.0;

    private KingTrails() {}

    /** Render type for the trail quads. */
    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int size, boolean a, boolean b,
                     Runnable s, Runnable c) {
            super(n, f, m, size, a, b, s, c);
        }

        static RenderType create() {
            return m_173215_("new_king_trail", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    65536, false, true, RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * One sampled tip: the blade end, the blade middle, the tip's offset from the feet, and the
     * swing speed (0..1) measured against the previous sample.
     */
    private record Sample(double time, Vec3 tip, Vec3 mid, Vec3 rel, float speed) {}

    /**
     * Weak keys let trails of entities no longer referenced elsewhere be dropped; entries are also
     * removed explicitly once their samples have all expired.
     */
    private static final Map<LivingEntity, ArrayDeque<Sample>> TRAILS = new WeakHashMap<>();

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens once per frame at this stage only; without the check every stage event
        // would sample and draw again.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        // Fractional game time, the same clock stored in each Sample, so ages and spacings are
        // measured in ticks.
        double now = mc.f_91073_.m_46467_() + partial;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof NewKingBossEntity king && king.m_6084_()) sample(king, partial, now);
        }
        // Every mounted rider that has a current solve.
        for (var rider : CavalryRiders.solves().entrySet()) {
            LivingEntity e = rider.getKey();
            // A rider must be alive, in the client's current level and have a fresh solve before
            // it is sampled.
            if (e.m_6084_() && e.m_9236_() == mc.f_91073_ && CavalryRiders.fresh(e, now)) {
                record(e, rider.getValue(), CavalryRiders.scale(e),
                        KingRide.yaw(e, partial), e.m_20318_(partial), now);
            }
        }
        if (TRAILS.isEmpty()) return;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Samples are stored in world coordinates, so shifting by the negative camera position
        // makes them camera-relative before the matrix is taken.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        boolean drew = false;
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            Iterator<Map.Entry<LivingEntity, ArrayDeque<Sample>>> it = TRAILS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<LivingEntity, ArrayDeque<Sample>> entry = it.next();
                ArrayDeque<Sample> trail = entry.getValue();
                // Samples older than LIFE (5 ticks) are discarded before drawing.
                trail.removeIf(s -> now - s.time > LIFE);
                // Removal goes through the iterator so the map can shrink while it is being
                // walked.
                if (trail.isEmpty()) { it.remove(); continue; }
                KingChoreo.Weapon w = entry.getKey() instanceof NewKingBossEntity n
                        ? KingChoreo.weapon(n)
                        // Riders trail as a sabre when holding one, otherwise as a halberd.
                        : KingChoreo.Weapon.of(entry.getKey().m_21205_()) == KingChoreo.Weapon.SABRE
                                ? KingChoreo.Weapon.SABRE : KingChoreo.Weapon.RIDER_HALBERD;
                float[] c = colour(w);
                Sample prev = null;
                for (Sample s : trail) {
                    // Samples too far apart in time are not joined.
                    if (prev == null || s.time - prev.time >= 1.5) { prev = s; continue; }
                    // Alpha is fade times speed: a sample 2 ticks old with speed 0.5 gives (1 -
                    // 2/5) * 0.5 = 0.3, so a resting weapon (speed 0) draws nothing.
                    float a0 = fade(now - prev.time) * prev.speed;
                    float a1 = fade(now - s.time) * s.speed;
                    // Segments whose two ends together are nearly transparent are skipped and do
                    // not count as drawn.
                    if (a0 + a1 > 0.01f) {
                        quad(out, m, prev.mid, prev.tip, s.tip, s.mid, c, a0, a1);
                        drew = true;
                    }
                    prev = s;
                }
            }
        } finally {
            // Restores the pose even if drawing throws, and the buffer is flushed only when at
            // least one quad was written.
            pose.m_85849_();
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    private static void sample(NewKingBossEntity king, float partial, double now) {
        RoyalDuelMove move = king.duelMove();
        boolean mounted = KingRide.mounted(king);
        // Unless mounted, a king is only sampled during a duel move the choreography handles.
        if (!mounted && (move == RoyalDuelMove.NONE || !KingChoreo.handles(move))) return;
        KingChoreo.Weapon w = KingChoreo.weapon(king);
        if (w == null) return;
        KingChoreo.Pose pose = KingChoreo.sample(king, partial,
                king.f_267362_.m_267590_(partial),
                Mth.m_14036_(king.f_267362_.m_267711_(partial) * 1.6f, 0f, 1f));
        if (pose == null) return;
        KingChoreo.Solve s = KingChoreo.solve(pose, w);
        // The solved points are scaled by 1.06 in phases that protect combatants and by 1.1
        // otherwise.
        float scale = king.getEncounterPhase().protectsCombatants() ? 1.06f : 1.1f;
        record(king, s, scale, KingRide.yaw(king, partial), king.m_20318_(partial), now);
    }

    private static void record(LivingEntity king, KingChoreo.Solve s, float scale,
                                float yaw, Vec3 feet, double now) {
        Vec3 tip = KingChoreo.world(feet, yaw, scale, s.tip());
        Vec3 mid = KingChoreo.world(feet, yaw, scale, s.mid());
        ArrayDeque<Sample> trail = TRAILS.computeIfAbsent(king, k -> new ArrayDeque<>());
        Sample last = trail.peekLast();
        // Returns before adding anything, so calls closer than 0.2 ticks to the last sample leave
        // the trail unchanged.
        if (last != null && now - last.time < 0.2) return; // minimum spacing between samples
        // Relative to the feet, so the wielder's own movement does not count as swing speed.
        Vec3 rel = tip.m_82546_(feet);
        float speed = 0f;
        // Speed is only measured against a sample less than 1.5 ticks old, the same gap below
        // which render joins samples; otherwise it stays 0.
        if (last != null && now - last.time < 1.5) {
            // Tip travel per tick, mapped onto 0..1 above a floor that ignores resting sway.
            double dt = now - last.time;
            // Example: the tip moves 0.7 blocks relative to the feet over 0.5 ticks, 1.4 per tick,
            // so (1.4 - 0.35) / 0.7 = 1.5, clamped to 1; 0.7 per tick gives 0.5 and 0.35 or less
            // gives 0.
            speed = (float) Mth.m_14008_((rel.m_82554_(last.rel) / dt - 0.35) / 0.7, 0.0, 1.0);
        }
        trail.addLast(new Sample(now, tip, mid, rel, speed));
        while (trail.size() > 40) trail.removeFirst();
    }

    private static float[] colour(KingChoreo.Weapon w) {
        // A null weapon would fail the switch, so it gets a warm default colour instead.
        if (w == null) return new float[]{1.0f, 0.8f, 0.5f};
        return switch (w) {
            case SABRE -> new float[]{0.82f, 0.86f, 1.0f};
            case GREATSWORD -> new float[]{1.0f, 0.86f, 0.52f};
            case AXE -> new float[]{1.0f, 0.55f, 0.22f};
            case RIDER_HALBERD -> new float[]{1.0f, 0.82f, 0.4f};
            case HALBERD -> new float[]{1.0f, 0.68f, 0.3f};
        };
    }

    private static float fade(double age) {
        // Linear fade over LIFE: age 0 gives 1, 2.5 gives 0.5, 5 or more gives 0.
        return (float) Mth.m_14008_(1.0 - age / LIFE, 0.0, 1.0);
    }

    /**
     * One streak between two samples: a bright near-white quad along the tips fading toward the
     * blade middle, then a quad in the weapon's colour over the same span.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vec3 midA, Vec3 tipA, Vec3 tipB, Vec3 midB,
                              float[] c, float a0, float a1) {
        // First quad: near-white and strongest at the tips (0.75), almost clear at the blade
        // middle (0.10).
        vertex(out, m, midA, c, a0 * 0.10f);
        vertex(out, m, tipA, 1.0f, 0.97f, 0.9f, a0 * 0.75f);
        vertex(out, m, tipB, 1.0f, 0.97f, 0.9f, a1 * 0.75f);
        vertex(out, m, midB, c, a1 * 0.10f);
        // Second quad over the same four points in the weapon colour, stronger at the middle
        // (0.45) than at the tips (0.30).
        vertex(out, m, midA, c, a0 * 0.45f); vertex(out, m, tipA, c, a0 * 0.30f);
        vertex(out, m, tipB, c, a1 * 0.30f); vertex(out, m, midB, c, a1 * 0.45f);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float[] c, float a) {
        vertex(out, m, p, c[0], c[1], c[2], a);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        // Alpha is clamped to 0..1 here, as the callers' products are not bounded.
        out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }
}
