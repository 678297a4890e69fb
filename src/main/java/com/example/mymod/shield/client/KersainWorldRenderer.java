/*
 * Renders world-space line art, after particles, for each entry in
 * KersainClientPresentation.EFFECTS. Most cues get rotating dials; REPAY also gets a curved thread
 * from origin to target. render skips effects in other dimensions or beyond 96 blocks. It derives
 * progress and alpha from the effect's age and its cue duration, then picks a dial layout per cue.
 * All geometry goes through ribbon, which builds camera-facing quads in the INK render type, and
 * that buffer is flushed once in the finally block.
 */
package com.example.mymod.shield.client;

import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.shield.KersainPresentationRules;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KersainWorldRenderer {
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    /**
     * Built once when the class loads. Ink subclasses RenderType only so createInk can reach the
     * inherited factory and state constants; its constructor is never called here.
     */
    private static final RenderType INK = Ink.createInk();

    private KersainWorldRenderer() {}

    private static final class Ink extends RenderType {
        private Ink(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int bufferSize,
                boolean affectsCrumbling,
                boolean sortOnUpload,
                Runnable setup,
                Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType createInk() {
            // Quads with sort-on-upload enabled, so the translucent ribbons of many effects share
            // one buffer of this type.
            return m_173215_("kersain_causal_ink", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || KersainClientPresentation.EFFECTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double now = KersainClientPresentation.now(event.getPartialTick());
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer vertices = buffers.m_6299_(INK);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting by minus the camera position lets every vertex below be given in plain world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // The finally block restores the pose and flushes the buffer even when an effect throws
        // partway through.
        try {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (KersainClientPresentation.Effect effect : KersainClientPresentation.EFFECTS) {
                KersainVisualPacket packet = effect.packet();
                // Compares squared distance, so the cutoff is 96 blocks, i.e. 9216.
                if (!packet.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_())
                        || packet.origin().m_82557_(camera) > 96.0D * 96.0D) {
                    continue;
                }
                double age = now - effect.started();
                double progress = KersainPresentationRules.clamp(
                        age / KersainPresentationRules.duration(packet.cue()));
                double alpha = KersainPresentationRules.envelope(
                        age, KersainPresentationRules.duration(packet.cue()));
                if (alpha < 0.005D) {
                    continue;
                }
                // Horizontal heading from yaw: yaw 0 gives forward (0,0,1) and right (1,0,0), and
                // yaw 90 gives forward (-1,0,0).
                Vec3 forward = new Vec3(-Math.sin(Math.toRadians(packet.yaw())), 0.0D,
                        Math.cos(Math.toRadians(packet.yaw())));
                Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
                if (packet.cue() == KersainPresentationRules.Cue.REPAY) {
                    thread(vertices, matrix, packet.origin(), packet.target(), camera,
                            progress, alpha);
                    // The REPAY dial faces the camera. When the camera is straight above or below
                    // the target, UP × normal nearly vanishes, so the yaw-based right vector is
                    // used instead.
                    Vec3 normal = camera.m_82546_(packet.target()).m_82541_();
                    Vec3 rightDir = UP.m_82537_(normal);
                    if (rightDir.m_82556_() < 1.0E-3D) {
                        rightDir = right;
                    }
                    rightDir = rightDir.m_82541_();
                    Vec3 upDir = normal.m_82537_(rightDir).m_82541_();
                    dial(vertices, matrix, packet.target(), rightDir, upDir, camera,
                            0.36D - 0.16D * KersainPresentationRules.smooth(progress),
                            -progress * 1.2D, alpha * 0.60D, false);
                } else if (packet.cue() == KersainPresentationRules.Cue.PULSE) {
                    // Flat horizontal dial 0.84 below the origin, in the plane of right and
                    // forward.
                    dial(vertices, matrix, packet.origin().m_82520_(0.0D, -0.84D, 0.0D), right,
                            forward, camera,
                            0.67D - 0.26D * KersainPresentationRules.smooth(progress),
                            -progress * 0.6D, alpha * 0.24D, false);
                } else if (packet.cue() == KersainPresentationRules.Cue.REWIND
                        || packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK
                        || packet.cue() == KersainPresentationRules.Cue.SPARE_USED) {
                    // Upright dial 0.65 ahead of the origin. FOURTH_BREAK grows from 0.56 by up to
                    // 0.28, turns more slowly and adds the outer marks.
                    Vec3 center = packet.origin().m_82549_(forward.m_82490_(0.65D));
                    boolean fracture = packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK;
                    double radius = fracture ? 0.56D + KersainPresentationRules.smooth(progress)
                            * 0.28D : 0.42D + 0.08D * KersainPresentationRules.smooth(progress);
                    dial(vertices, matrix, center, right, UP, camera, radius,
                            -KersainPresentationRules.smooth(progress) * (fracture ? 0.35D : 1.3D),
                            alpha * 0.72D, fracture);
                } else {
                    // Any other cue draws two horizontal rings turning in opposite directions; the
                    // inner one is 0.73 of the radius and lifted 0.04.
                    boolean beginning = packet.cue() == KersainPresentationRules.Cue.BEGIN;
                    double radius = beginning ? 1.10D - 0.50D
                            * KersainPresentationRules.smooth(progress)
                            : 0.72D - 0.46D * KersainPresentationRules.smooth(progress);
                    Vec3 center = packet.origin().m_82520_(0.0D, -0.84D, 0.0D);
                    dial(vertices, matrix, center, right, forward, camera, radius,
                            -KersainPresentationRules.smooth(progress) * 0.9D, alpha * 0.65D, true);
                    dial(vertices, matrix, center.m_82520_(0.0D, 0.04D, 0.0D), right, forward, camera,
                            radius * 0.73D, KersainPresentationRules.smooth(progress) * 0.50D,
                            alpha * 0.38D, false);
                }
            }
        } finally {
            pose.m_85849_();
            buffers.m_109912_(INK);
        }
    }

    /**
     * Draws a curve from from to to, lifted at its middle by sin(πt) times a bend capped at 0.55;
     * a length of 5 gives 0.30. Segments under 0.05 long are skipped.
     */
    private static void thread(VertexConsumer vertices, Matrix4f matrix, Vec3 from, Vec3 to,
            Vec3 camera, double progress, double alpha) {
        double length = from.m_82554_(to);
        if (length < 0.05D) {
            return;
        }
        Vec3 bend = UP.m_82490_(Math.min(0.55D, length * 0.06D));
        // The smoothing argument reaches 1 at 30% of progress, which is when the curve is first
        // drawn out in full.
        double reveal = KersainPresentationRules.smooth(progress / 0.30D);
        Vec3 last = from;
        int segments = 24;
        for (int i = 1; i <= segments; i++) {
            double t = reveal * i / segments;
            Vec3 next = from.m_165921_(to, t).m_82549_(bend.m_82490_(Math.sin(Math.PI * t)));
            ribbon(vertices, matrix, last, next, camera, 0.019D, 0xD4B67B,
                    alpha * 0.20D);
            // A Gaussian brightens the core near t = progress; 0.1 away it gives exp(-0.81), about
            // 0.44.
            double crest = Math.exp(-Math.pow((t - progress) * 9.0D, 2.0D));
            ribbon(vertices, matrix, last, next, camera, 0.005D, 0xDEEAE8,
                    alpha * (0.27D + crest * 0.65D));
            last = next;
        }
    }

    /**
     * Places 12 spokes 30° apart. Each has a rim arc of 5 steps of 0.061 radians and an inward
     * tick from 0.86 to 1.0 of the radius. When large is set, every third spoke also gets an outer
     * mark from 1.06 to 1.17.
     */
    private static void dial(VertexConsumer vertices, Matrix4f matrix, Vec3 center, Vec3 right,
            Vec3 up, Vec3 camera, double radius, double rotation, double alpha, boolean large) {
        int spokes = 12;
        for (int i = 0; i < spokes; i++) {
            double angle = i * Math.PI / 6.0D + rotation;
            for (int j = 0; j < 5; j++) {
                double angle1 = angle + j * 0.061D;
                double angle2 = angle + (j + 1) * 0.061D;
                ribbon(vertices, matrix, point(center, right, up, radius, angle1),
                        point(center, right, up, radius, angle2), camera, 0.009D,
                        0xD4B67B, alpha);
            }
            ribbon(vertices, matrix, point(center, right, up, radius * 0.86D, angle),
                    point(center, right, up, radius, angle), camera, 0.008D,
                    0xDEEAE8, alpha * 0.85D);
            if (large && i % 3 == 0) {
                ribbon(vertices, matrix, point(center, right, up, radius * 1.06D, angle),
                        point(center, right, up, radius * 1.17D, angle), camera, 0.012D,
                        0xDEEAE8, alpha);
            }
        }
    }

    private static Vec3 point(Vec3 center, Vec3 right, Vec3 up, double radius, double angle) {
        return center.m_82549_(right.m_82490_(radius * Math.cos(angle)))
                .m_82549_(up.m_82490_(radius * Math.sin(angle)));
    }

    private static void ribbon(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end,
            Vec3 camera, double width, int rgb, double alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-10D) {
            return;
        }
        // The cross product of the segment with the direction to the camera is perpendicular to
        // both, so the quad faces the viewer. The fallbacks apply when the segment points at the
        // camera or runs vertically.
        Vec3 side = direction.m_82537_(camera.m_82546_(start.m_82549_(end).m_82490_(0.5D)));
        if (side.m_82556_() < 1.0E-10D) {
            side = direction.m_82537_(UP);
        }
        if (side.m_82556_() < 1.0E-10D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // width is a half-width, so the quad is twice as wide.
        side = side.m_82541_().m_82490_(width);
        vertex(vertices, matrix, start.m_82549_(side), rgb, alpha);
        vertex(vertices, matrix, end.m_82549_(side), rgb, alpha);
        vertex(vertices, matrix, end.m_82546_(side), rgb, alpha);
        vertex(vertices, matrix, start.m_82546_(side), rgb, alpha);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, int rgb,
            double alpha) {
        // Splits 0xRRGGBB into channels and maps the clamped alpha to 0–255, so an alpha of 0.5
        // gives 127.
        vertices.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        (int) (255.0D * KersainPresentationRules.clamp(alpha)))
                .m_5752_();
    }
}
