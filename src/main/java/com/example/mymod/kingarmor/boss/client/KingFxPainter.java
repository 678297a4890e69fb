/*
 * Builds the king's ground and air effects out of coloured quads, batched into a glow pass and a
 * soot pass that share one static buffer source. A caller gets a painter from begin, which shifts
 * the pose by the negated camera position and captures the resulting matrix. It then emits shapes
 * through the primitives into the glow or soot consumer, and calls finish to flush both batches.
 * Because the buffers are static, every painter draws into the same two batches, so begin and
 * finish must be paired around each use. The palette and easing helpers are static and need no
 * painter.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ground-effect painter: two position-colour batches, an additive glow and a translucent
 * soot, drawn camera-relative, plus the quad helpers and colour palettes the king's
 * effects share.
 */
final class KingFxPainter {
    /** Additive glow pass: colour-only writes, depth tested, no culling. */
    static final RenderType GLOW = Types.glow();
    /** Plain translucent soot; its batch is ended before the glow so the glow lands over it. */
    static final RenderType SOOT = Types.soot();

    /**
     * Extends RenderType only so its protected state constants can be named inside the factory
     * methods; the private constructor is never called here, so no instance of this class exists.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean a, Runnable s, Runnable e) {
            super(n, f, m, b, c, a, s, e);
        }

        static RenderType glow() {
            // The buffer size given here matches GLOW's dedicated builder in BUFFERS. Both types
            // use the position-colour format in quad mode, so every primitive below emits vertices
            // in groups of four, with no texture or normal.
            return RenderType.m_173215_("new_king_ground_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110687_(f_110115_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110691_(false));
        }

        static RenderType soot() {
            // Differs from glow only in its name, its buffer size and one transparency constant in
            // the state chain.
            return RenderType.m_173215_("new_king_ground_soot", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110687_(f_110115_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110691_(false));
        }
    }

    /**
     * Each effect type gets its own preallocated builder, so the two batches fill independently.
     * The small third builder serves any other type requested from this source.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            GLOW, new BufferBuilder(131072),
            SOOT, new BufferBuilder(65536)), new BufferBuilder(256));

    /**
     * Captured once in the constructor after the camera shift, so every vertex of this painter
     * uses that transform; later changes to the pose do not reach it.
     */
    final Matrix4f m;
    final VertexConsumer glow;
    final VertexConsumer soot;
    /**
     * Kept for streak, which needs the eye position in the same world coordinates as its
     * endpoints.
     */
    final Vec3 camera;

    private final PoseStack pose;

    private KingFxPainter(PoseStack pose, Vec3 camera) {
        this.pose = pose;
        this.camera = camera;
        pose.m_85836_();
        // Translating by minus the camera position lets callers pass plain world positions. With
        // the camera at (100, 64, 100), a point at (102, 64, 100) lands 2 blocks along x from the
        // eye.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        m = LevelStageMatrix.forStage(pose);
        this.soot = BUFFERS.m_6299_(SOOT);
        this.glow = BUFFERS.m_6299_(GLOW);
    }

    static KingFxPainter begin(PoseStack pose, Vec3 camera) {
        return new KingFxPainter(pose, camera);
    }

    /**
     * Call exactly once per begin; until then the shared batches hold this painter's shapes.
     */
    void finish() {
        pose.m_85849_();
        BUFFERS.m_109912_(SOOT);
        BUFFERS.m_109912_(GLOW);
    }

    // ---- primitives ----

    void vertex(VertexConsumer out, double x, double y, double z, float r, float g, float b, float a) {
        // Alpha is clamped to 0..1 here, so callers may pass fades that overshoot: 1.3 draws as
        // 1.0 and -0.2 as 0.
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    void vertex(VertexConsumer out, Vec3 p, float[] c, float a) {
        vertex(out, p.f_82479_, p.f_82480_, p.f_82481_, c[0], c[1], c[2], a);
    }

    /** A flat ring on the ground, brightest at {@code radius} and fading to nothing at both edges. */
    void ring(VertexConsumer out, Vec3 c, double radius, double width, float[] col, float alpha, int segments) {
        // Near-invisible or degenerate rings emit nothing. Each segment then emits two quads,
        // inner edge to crest and crest to outer edge, with alpha 0 at both edges and full alpha
        // at the crest. With radius 2 and width 1 the band runs from 1.5 to 2.5. With width 5 the
        // inner edge is clamped to 0, and the inner quads become wedges from the centre.
        if (alpha <= 0.003f || radius <= 0) return;
        double inner = Math.max(0, radius - width * 0.5);
        double outerR = radius + width * 0.5;
        for (int i = 0; i < segments; i++) {
            // One full turn is split into equal steps; a segment count of 0 or less skips the loop
            // and draws nothing.
            double t0 = i * 6.2831855f / segments;
            double t1 = (i + 1) * 6.2831855f / segments;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);

            vertex(out, c.f_82479_ + c0 * inner, c.f_82480_, c.f_82481_ + s0 * inner, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c0 * radius, c.f_82480_, c.f_82481_ + s0 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c1 * radius, c.f_82480_, c.f_82481_ + s1 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c1 * inner, c.f_82480_, c.f_82481_ + s1 * inner, col[0], col[1], col[2], 0f);

            vertex(out, c.f_82479_ + c0 * radius, c.f_82480_, c.f_82481_ + s0 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c0 * outerR, c.f_82480_, c.f_82481_ + s0 * outerR, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c1 * outerR, c.f_82480_, c.f_82481_ + s1 * outerR, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c1 * radius, c.f_82480_, c.f_82481_ + s1 * radius, col[0], col[1], col[2], alpha);
        }
    }

    /** A ring arc from angle {@code a0} to {@code a1}, shaded like {@link #ring}. */
    void arc(VertexConsumer out, Vec3 c, double radius, double width, double a0, double a1,
             float[] col, float alpha, int segments) {
        // Unlike ring, a zero or negative radius is not rejected here.
        if (alpha <= 0.003f) return;
        double inner = Math.max(0, radius - width * 0.5);
        double outerR = radius + width * 0.5;
        for (int i = 0; i < segments; i++) {
            // Angles step evenly from a0 to a1, so 4 segments over 0 to pi give steps of pi/4; an
            // a1 below a0 walks the arc backwards.
            double t0 = Mth.m_14139_((double) i / segments, a0, a1);
            double t1 = Mth.m_14139_((double) (i + 1) / segments, a0, a1);
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);

            vertex(out, c.f_82479_ + c0 * inner, c.f_82480_, c.f_82481_ + s0 * inner, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c0 * radius, c.f_82480_, c.f_82481_ + s0 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c1 * radius, c.f_82480_, c.f_82481_ + s1 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c1 * inner, c.f_82480_, c.f_82481_ + s1 * inner, col[0], col[1], col[2], 0f);

            vertex(out, c.f_82479_ + c0 * radius, c.f_82480_, c.f_82481_ + s0 * radius, col[0], col[1], col[2], alpha);
            vertex(out, c.f_82479_ + c0 * outerR, c.f_82480_, c.f_82481_ + s0 * outerR, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c1 * outerR, c.f_82480_, c.f_82481_ + s1 * outerR, col[0], col[1], col[2], 0f);
            vertex(out, c.f_82479_ + c1 * radius, c.f_82480_, c.f_82481_ + s1 * radius, col[0], col[1], col[2], alpha);
        }
    }

    /** A flat pie slice from angle {@code a0} to {@code a1}, fading from the centre alpha to the edge alpha. */
    void fan(VertexConsumer out, Vec3 c, double radius, double a0, double a1,
             float[] col, float centre, float edge, int segments) {
        // Skipped only when both alphas are invisible, so a fan that fades in from a clear centre
        // still draws.
        if (centre <= 0.003f && edge <= 0.003f) return;
        for (int i = 0; i < segments; i++) {
            double t0 = Mth.m_14139_((double) i / segments, a0, a1);
            double t1 = Mth.m_14139_((double) (i + 1) / segments, a0, a1);
            // The centre is emitted twice, so each quad collapses into a triangle from the centre
            // to two rim points.
            vertex(out, c.f_82479_, c.f_82480_, c.f_82481_, col[0], col[1], col[2], centre);
            vertex(out, c.f_82479_ + Math.cos(t0) * radius, c.f_82480_, c.f_82481_ + Math.sin(t0) * radius, col[0], col[1], col[2], edge);
            vertex(out, c.f_82479_ + Math.cos(t1) * radius, c.f_82480_, c.f_82481_ + Math.sin(t1) * radius, col[0], col[1], col[2], edge);
            vertex(out, c.f_82479_, c.f_82480_, c.f_82481_, col[0], col[1], col[2], centre);
        }
    }

    /** A complete flat pie. */
    void disc(VertexConsumer out, Vec3 c, double radius, float[] col, float centre, float edge, int segments) {
        fan(out, c, radius, 0, 6.2831855f, col, centre, edge, segments);
    }

    /** A cylindrical wall from the ground up, fading from the bottom alpha to the top alpha. */
    void wall(VertexConsumer out, Vec3 c, double radius, double h, float[] col, float bottom, float top, int segments) {
        // The wall rises from c's height by h; walls lower than 0.01 or fully faded are skipped.
        if ((bottom <= 0.003f && top <= 0.003f) || h <= 0.01) return;
        for (int i = 0; i < segments; i++) {
            double t0 = i * 6.2831855f / segments;
            double t1 = (i + 1) * 6.2831855f / segments;
            double x0 = c.f_82479_ + Math.cos(t0) * radius, z0 = c.f_82481_ + Math.sin(t0) * radius;
            double x1 = c.f_82479_ + Math.cos(t1) * radius, z1 = c.f_82481_ + Math.sin(t1) * radius;
            // Vertices go bottom, top, top, bottom around each segment, so the quad's edges never
            // cross.
            vertex(out, x0, c.f_82480_, z0, col[0], col[1], col[2], bottom);
            vertex(out, x0, c.f_82480_ + h, z0, col[0], col[1], col[2], top);
            vertex(out, x1, c.f_82480_ + h, z1, col[0], col[1], col[2], top);
            vertex(out, x1, c.f_82480_, z1, col[0], col[1], col[2], bottom);
        }
    }

    /**
     * A flat quad between two points, {@code wa} wide at {@code a} and {@code wb} wide at
     * {@code b}; its side is taken from the horizontal direction only.
     */
    void strip(VertexConsumer out, Vec3 a, Vec3 b, double wa, double wb,
               float[] col, float alphaA, float alphaB) {
        // Only x and z set the direction, so a height difference between a and b tilts the quad
        // without turning its side; each end keeps its own y.
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Points closer than 1.0E-4 horizontally, including a directly above b, have no defined
        // side and draw nothing.
        if (len < 1.0E-4) return;
        // The side vector is a unit perpendicular scaled by a half, so multiplying it by a width
        // puts half that width on each side. For a = (0,0,0) and b = (4,0,0): len is 4, the side
        // is (0, 0.5), and wa 2 gives corners at z = -1 and z = 1.
        double nx = -dz / len * 0.5, nz = dx / len * 0.5;
        vertex(out, a.f_82479_ - nx * wa, a.f_82480_, a.f_82481_ - nz * wa, col[0], col[1], col[2], alphaA);
        vertex(out, a.f_82479_ + nx * wa, a.f_82480_, a.f_82481_ + nz * wa, col[0], col[1], col[2], alphaA);
        vertex(out, b.f_82479_ + nx * wb, b.f_82480_, b.f_82481_ + nz * wb, col[0], col[1], col[2], alphaB);
        vertex(out, b.f_82479_ - nx * wb, b.f_82480_, b.f_82481_ - nz * wb, col[0], col[1], col[2], alphaB);
    }

    /**
     * A ribbon spanning from one point to another, turned to face the camera so it keeps
     * its width from any angle.
     */
    void streak(VertexConsumer out, Vec3 a, Vec3 b, double width,
                float[] col, float alphaA, float alphaB) {
        Vec3 along = b.m_82546_(a);
        Vec3 toEye = a.m_82546_(camera);
        // The side is perpendicular to both the span and the line from the eye, so the ribbon's
        // face turns toward the camera.
        Vec3 side = along.m_82537_(toEye);
        // When the span points straight at the eye, or a equals b, the side vanishes and nothing
        // is drawn.
        if (side.m_82556_() < 1.0e-8) return;
        // Scaled to half the width so the two edges sit a full width apart.
        side = side.m_82541_().m_82490_(width * 0.5);
        vertex(out, a.m_82546_(side), col, alphaA);
        vertex(out, a.m_82549_(side), col, alphaA);
        vertex(out, b.m_82549_(side), col, alphaB);
        vertex(out, b.m_82546_(side), col, alphaB);
    }

    // ---- palettes ----
    // Heat ladder: blood ember -> ember -> white gold as heat rises.

    static final float[] WHITE_GOLD   = {1.00f, 0.93f, 0.72f};
    static final float[] EMBER        = {1.00f, 0.52f, 0.14f};
    static final float[] BLOOD_EMBER  = {0.85f, 0.18f, 0.05f};
    static final float[] ROYAL_GOLD   = {1.00f, 0.74f, 0.28f};
    /**
     * The scorch, dust and ash tones belong to neither heat ladder.
     */
    static final float[] SCORCH       = {0.07f, 0.05f, 0.04f};
    static final float[] DUST         = {0.36f, 0.29f, 0.22f};
    static final float[] ASH          = {0.22f, 0.20f, 0.19f};

    // Separate ladder used by heat(heat, true): amber -> gold -> white.
    static final float[] SUN_WHITE = {1.00f, 0.97f, 0.86f};
    static final float[] SUN_GOLD  = {1.00f, 0.80f, 0.34f};
    static final float[] SUN_AMBER = {0.92f, 0.44f, 0.10f};

    /**
     * With sun false this defers to the plain ladder. The sun ladder keeps the same 0.60 split:
     * heat 0.3 gives the midpoint of amber and gold, and heat 0.8 the midpoint of gold and white.
     */
    static float[] heat(float heat, boolean sun) {
        if (!sun) return heat(heat);
        heat = Mth.m_14036_(heat, 0f, 1f);
        if (heat > 0.60f) return mix(SUN_GOLD, SUN_WHITE, (heat - 0.60f) / 0.40f);
        return mix(SUN_AMBER, SUN_GOLD, heat / 0.60f);
    }

    static float[] heat(float heat) {
        heat = Mth.m_14036_(heat, 0f, 1f);
        // Heat is clamped to 0..1 and split at 0.60, and dividing the upper band by its 0.40 width
        // maps it back to 0..1. Heat 0.8 gives t = 0.5, halfway from EMBER to WHITE_GOLD, about
        // (1.00, 0.725, 0.43).
        if (heat > 0.60f) return mix(EMBER, WHITE_GOLD, (heat - 0.60f) / 0.40f);
        return mix(BLOOD_EMBER, EMBER, heat / 0.60f);
    }

    /**
     * Blends channel by channel into a new array, leaving both palette arrays unchanged.
     */
    static float[] mix(float[] a, float[] b, float t) {
        return new float[] {Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }

    static float smooth(float t) {
        // Smoothstep, 3t² - 2t³ after clamping: flat at both ends, with t 0.25 giving 0.15625 and
        // t 0.5 giving 0.5.
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Cubic ease-out: fast start, slow finish. */
    static float easeOut(float t) {
        // t 0.5 gives 0.875, so most of the motion happens in the first half.
        t = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
