package com.example.mymod.kingarmor;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Floating flame crown above crowned players and the lone-king boss. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
public final class LoneKingCrownRenderer {

    private LoneKingCrownRenderer() {}

    /**
     * Every crown in a frame is written into one buffer for this render type and flushed once at
     * the end of the render pass.
     */
    private static final RenderType GLOW = Glow.create();
    /**
     * A private buffer source, so the crown quads are drawn only when this handler flushes them
     * and not with the shared level buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
        Map.of(GLOW, new BufferBuilder(65536)), new BufferBuilder(256));

    private static final int FLAMES = 7;

    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int s,
                     boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(n, f, m, s, crumbling, sort, setup, clear);
        }

        static RenderType create() {
            return RenderType.m_173215_("lone_king_crown", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    public static boolean crowned(Player player) {
        return KingAuraAnimationRenderer.hasFullSet(player)
            && PlayerDataAccess.get(player).resolve()
                .map(d -> d.isLoneKingAuraUnlocked() && d.isLoneKingAuraShown()).orElse(false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // This hook fires once per render stage, and drawing only at AFTER_WEATHER keeps each
        // crown from being drawn several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camera = cam.m_90583_();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        boolean drew = false;

        pose.m_85836_();
        // Vertices are built from world coordinates, so the pose is shifted by minus the camera
        // position to make them camera-relative.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof LivingEntity living)
                    || !living.m_6084_() || living.m_20145_()) continue;
                if (entity instanceof Player player) {
                    // The local player's own crown is skipped in first person, where it would sit
                    // around the view.
                    if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
                    if (!crowned(player)) continue;
                    drew |= crown(out, m, cam, living, partial, 1f, 1f, 0f);
                } else if (entity instanceof NewKingBossEntity king
                        && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
                    // Conquest layers scale the boss crown linearly and saturate at 30; for
                    // example, 15 layers gives layers 0.5, size 1.725 and strength 0.9.
                    float layers = Math.min(1f, king.getConquestLayers() / 30f);
                    // Only a warning value of exactly 1 flares the licks; any other value leaves
                    // flare at 0.
                    float warn = king.getWarning() == 1 ? 1f : 0f;
                    drew |= crown(out, m, cam, living, partial,
                        1.55f + 0.35f * layers, 0.8f + 0.2f * layers, warn);
                }
            }
        } finally {
            pose.m_85849_();
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    /**
     * The flame crown: a ring of {@link #FLAMES} licks, each drawn as a dark-red
     * envelope around an orange flame around a white-hot core, with sparks on the
     * ring and embers rising from each lick.
     */
    static boolean crown(VertexConsumer out, Matrix4f m, Camera cam, LivingEntity entity,
                         float partial, float size, float strength, float flare) {
        float time = entity.f_19797_ + partial;
        Vec3 feet = entity.m_20318_(partial);
        double bob = Math.sin(time * 0.06) * 0.025 * size;
        Vec3 centre = feet.m_82520_(0, entity.m_20206_() + 0.2 * size + bob, 0);
        // Head yaw is interpolated by the partial tick, and 90 degrees is added so that lick 0,
        // the tallest, sits at the front of the head.
        double facing = Math.toRadians(Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_) + 90);
        double radius = 0.33 * size;

        // Camera-relative basis for the flames and the facing spark quads.
        Vec3 toCam = cam.m_90583_().m_82546_(centre);
        // The up vector crossed with the camera direction gives a horizontal axis across the view;
        // the flames are flat sheets widened along it.
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        // When the camera is almost straight above or below the crown the cross product is near
        // zero, so a fixed X axis is used instead of normalising it.
        right = right.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 left = new Vec3(cam.m_252775_());
        Vec3 up = new Vec3(cam.m_253028_());

        // Bright base ring ties the licks into one crown.
        band(out, m, centre, radius - 0.018 * size, radius + 0.018 * size,
            1f, 0.84f, 0.42f, 0.95f * strength);
        band(out, m, centre, radius - 0.07 * size, radius + 0.07 * size,
            1f, 0.62f, 0.22f, 0.18f * strength);

        // Bright spark points on the ring between the licks.
        for (int i = 0; i < FLAMES; i++) {
            // The half-segment offset puts the sparks midway between the licks, which sit at whole
            // segment angles.
            double seg = facing + (i + 0.5) * Math.PI * 2 / FLAMES;
            Vec3 at = centre.m_82520_(Math.cos(seg) * radius, 0, Math.sin(seg) * radius);
            spark(out, m, at, left, up, 0.030 * size, 1f, 0.90f, 0.60f, 0.90f * strength);
        }

        // Wind: two sines of different periods.
        double wind = Math.sin(time * 0.037) * 0.5 + Math.sin(time * 0.011 + 1.3) * 0.5;

        for (int i = 0; i < FLAMES; i++) {
            double seg = facing + i * Math.PI * 2 / FLAMES;
            // The front factor is 1 for lick 0 and falls to about 0.05 for the licks opposite it,
            // so height runs from 0.37 down to about 0.18 times size before flicker.
            double front = 0.5 + 0.5 * Math.cos(i * Math.PI * 2 / FLAMES); // front lick is tallest
            double seed = i * 1.618;
            // This lick's own flicker (two sines offset by its seed).
            double flicker = 1.0
                + 0.18 * Math.sin(time * 0.53 + seed * 3.1)
                + 0.10 * Math.sin(time * 1.37 + seed * 7.0);
            // A flare of 1 makes every lick 60 percent taller.
            double height = (0.17 + 0.20 * front) * size * flicker * (1.0 + 0.6 * flare);
            double width = (0.095 + 0.045 * front) * size;
            Vec3 base = centre.m_82520_(Math.cos(seg) * radius, 0.005 * size, Math.sin(seg) * radius);
            // Wind plus a per-lick gust so neighbouring flames do not lean in lockstep.
            double lean = (wind * 0.35 + 0.15 * Math.sin(time * 0.29 + seed)) * height;

            // Nested envelopes: dark-red sheath, orange flame, white-hot core.
            flame(out, m, base, right, height, width, lean, 0.90f, 0.28f, 0.07f, 0.75f * strength);
            flame(out, m, base.m_82520_(0, 0.004, 0), right,
                height * 0.62, width * 0.55, lean * 0.7, 1f, 0.82f, 0.38f, 0.85f * strength);
            flame(out, m, base.m_82520_(0, 0.008, 0), right,
                height * 0.30, width * 0.30, lean * 0.4, 1f, 0.97f, 0.85f, 0.90f * strength);

            // Two embers rising and shrinking per lick, phase offset by the lick's seed.
            for (int k = 0; k < 2; k++) {
                // Phase runs from 0 to 1 and then wraps; because the two embers of a lick are half
                // a cycle apart, one is always low while the other is high.
                double phase = (time * 0.028 + seed * 0.37 + k * 0.5) % 1.0;
                Vec3 ember = base.m_82549_(right.m_82490_(lean + Math.sin(seed + phase * 5.0) * 0.06 * size))
                    .m_82520_(0, height * 0.85 + phase * 0.55 * size, 0);
                // An ember shrinks to 40 percent of its size and fades to zero alpha as phase
                // nears 1.
                spark(out, m, ember, left, up, 0.022 * size * (1.0 - phase * 0.6),
                    1f, 0.66f, 0.25f, (float) (1.0 - phase) * 0.90f * strength);
            }
        }
        // The result is always true; it exists only so the caller knows a flush is needed.
        return true;
    }

    /**
     * One flame lick: a fan from a bright heart out to a rim that widens quickly
     * near the base and then narrows to a point at the tip, bent by the lean.
     */
    private static void flame(VertexConsumer out, Matrix4f m, Vec3 base, Vec3 right,
                              double height, double width, double lean, float r, float g, float b, float alpha) {
        // With nine slices the outline has 19 points, and the last point repeats the first to
        // close the fan.
        int n = 9; // slices along the height
        // The bright point the fan radiates from, low in the flame.
        Vec3 heart = base.m_82549_(right.m_82490_(lean * 0.2)).m_82520_(0, height * 0.28, 0);
        // Outline: one side up the height, the other side back down.
        Vec3[] rim = new Vec3[2 * n + 1];
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // Sine widening up to t = 0.22, then a linear taper to zero at the tip.
            double u = t < 0.22 ? Math.sin(Math.PI / 2 * t / 0.22) : (1.0 - t) / 0.78;
            double half = width * 0.5 * Math.pow(u, 0.85);
            // The lean grows with t squared, so the base stays fixed and the bend gathers toward
            // the tip.
            Vec3 axis = base.m_82549_(right.m_82490_(lean * t * t)).m_82520_(0, height * t, 0);
            rim[i] = axis.m_82549_(right.m_82490_(half));           // + rim
            rim[2 * n - i] = axis.m_82546_(right.m_82490_(half));   // - rim
        }
        rim[2 * n] = rim[0];
        // Fan from the bright heart: opaque at the heart, fading to the transparent edge.
        // Each triangle is emitted as a quad with the heart repeated.
        for (int i = 0; i < 2 * n; i++) {
            // The render type uses quads, so each fan triangle is sent as a quad whose fourth
            // vertex repeats the heart and adds no area.
            vertex(out, m, heart, r, g, b, alpha);
            vertex(out, m, rim[i], r, g, b, 0f);
            vertex(out, m, rim[i + 1], r, g, b, 0f);
            vertex(out, m, heart, r, g, b, alpha);
        }
    }

    /** Flat ring (inner radius r0, outer radius r1) for the crown's base glow. */
    private static void band(VertexConsumer out, Matrix4f m, Vec3 c,
                             double r0, double r1, float r, float g, float b, float alpha) {
        int n = 32;
        double mid = (r0 + r1) * 0.5;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            // Opaque along the middle radius, fading to zero at both edges.
            for (double[] ring : new double[][] { {r0, mid}, {mid, r1} }) {
                // Exact float comparison works here because mid is the same value stored into the
                // array, so only the middle radius gets full alpha.
                float ai = ring[0] == mid ? alpha : 0f;
                float ao = ring[1] == mid ? alpha : 0f;
                vertex(out, m, c.m_82520_(Math.cos(a0) * ring[0], 0, Math.sin(a0) * ring[0]), r, g, b, ai);
                vertex(out, m, c.m_82520_(Math.cos(a0) * ring[1], 0, Math.sin(a0) * ring[1]), r, g, b, ao);
                vertex(out, m, c.m_82520_(Math.cos(a1) * ring[1], 0, Math.sin(a1) * ring[1]), r, g, b, ao);
                vertex(out, m, c.m_82520_(Math.cos(a1) * ring[0], 0, Math.sin(a1) * ring[0]), r, g, b, ai);
            }
        }
    }

    /** Camera-facing ember spark quad. */
    private static void spark(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up,
                              double size, float r, float g, float b, float alpha) {
        // Drawing nothing below this alpha avoids emitting quads that cannot be seen.
        if (alpha <= 0.01f) return; // embers fade to nothing over their life
        Vec3 l = left.m_82490_(size);
        Vec3 u = up.m_82490_(size);
        vertex(out, m, c.m_82549_(u), r, g, b, alpha);
        vertex(out, m, c.m_82549_(l), r, g, b, alpha);
        vertex(out, m, c.m_82546_(u), r, g, b, alpha);
        vertex(out, m, c.m_82546_(l), r, g, b, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        // Alpha is clamped because callers pass strength-scaled values that could lie outside 0 to
        // 1.
        out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

}
