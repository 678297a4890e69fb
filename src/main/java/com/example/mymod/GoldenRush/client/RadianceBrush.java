/*
 * Builds translucent, camera-relative geometry for Golden Rush effects. A brush from begin takes
 * the shade and glow consumers from one static, shared buffer source. Every drawing primitive ends
 * in quad, which writes four colored vertices; lance and filament stack several primitives and
 * choose the layer themselves. finish must follow each batch of drawing because it flushes both
 * shared layers. The static helpers at the end supply easing, timing, hashing and vector math.
 */
package com.example.mymod.GoldenRush.client;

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
 * Draws Golden Rush effects into two translucent layers: a normal-blended shade
 * layer and an additive glow layer. Vertex colors and alphas carry all intensity.
 */
final class RadianceBrush {
    /**
     * World up axis, used to build billboard bases and perpendicular sides.
     */
    static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    static final int CORE = 0xFFFBEE, PALE = 0xFFE8A6, GOLD = 0xFFC247;
    static final int AMBER = 0xF08A1E, EMBER = 0xB4520C, SHADE = 0x3A1A02;

    /**
     * Holds the render types and buffers in a nested class, so they are created when Layers is
     * first touched rather than when RadianceBrush loads. Every brush shares them.
     */
    private static final class Layers {
        private static final RenderType SHADE_TYPE = Types.shade();
        private static final RenderType GLOW_TYPE = Types.glow();
        /**
         * Each layer gets its own builder sized like its render type. The 256-byte builder serves
         * any other render type drawn through this source.
         */
        private static final MultiBufferSource.BufferSource BUFFERS =
                MultiBufferSource.m_109900_(Map.of(SHADE_TYPE, new BufferBuilder(32768),
                        GLOW_TYPE, new BufferBuilder(262144)), new BufferBuilder(256));
    }

    final VertexConsumer shade;
    final VertexConsumer glow;
    /**
     * Taken once per brush and applied to every vertex that vertex writes.
     */
    private final Matrix4f matrix;
    /**
     * Subtracted from every vertex, so coordinates stay small near the viewer. It is also the view
     * point for billboards and for side.
     */
    private final Vec3 camera;

    private RadianceBrush(PoseStack matrices, Vec3 camera) {
        this.matrix = LevelStageMatrix.forStage(matrices);
        this.camera = camera;
        this.shade = Layers.BUFFERS.m_6299_(Layers.SHADE_TYPE);
        this.glow = Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE);
    }

    static RadianceBrush begin(PoseStack matrices, Vec3 camera) {
        return new RadianceBrush(matrices, camera);
    }

    /** Flushes the shade layer, then the glow layer. */
    void finish() {
        // The shade layer is flushed first so the glow layer is drawn over it. Skipping finish
        // leaves vertices waiting in the shared builders.
        Layers.BUFFERS.m_109912_(Layers.SHADE_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    Vec3 camera() { return this.camera; }

    /** 0 at or closer than {@code near} to the camera, rising smoothly to 1 at {@code far}. */
    float nearFade(Vec3 point, double near, double far) {
        // Distance is mapped linearly onto near..far and then smoothed. With near 2 and far 6, a
        // point 4 away gives 0.5, and a point 5 away gives 0.75, which smooths to about 0.84. The
        // 0.001 floor keeps far equal to near from dividing by zero.
        return smooth((float) ((point.m_82554_(this.camera) - near) / Math.max(0.001, far - near)));
    }

    /**
     * Returns {right, up, toCamera}, all unit length: right is toCamera crossed with UP, and up
     * completes the frame. A center on the camera falls back to +Z. A view straight up or down
     * falls back to +X for right.
     */
    Vec3[] billboard(Vec3 center) {
        Vec3 toCamera = this.camera.m_82546_(center);
        if (toCamera.m_82556_() < 1.0e-8) toCamera = new Vec3(0.0, 0.0, 1.0);
        toCamera = toCamera.m_82541_();
        Vec3 right = toCamera.m_82537_(UP);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(toCamera).m_82541_();
        return new Vec3[] {right, up, toCamera};
    }

    /** Camera-facing disc, full alpha at the center and transparent at the rim. */
    void sprite(VertexConsumer consumer, Vec3 center, double radius, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        Vec3[] b = billboard(center);
        // Larger discs get 20 wedges and smaller ones 12, so their rims stay round.
        int sides = radius > 1.2 ? 20 : 12;
        for (int i = 0; i < sides; i++) {
            double t0 = 6.2831855F * i / sides, t1 = 6.2831855F * (i + 1) / sides;
            Vec3 p0 = center.m_82549_(b[0].m_82490_(Math.cos(t0) * radius)).m_82549_(b[1].m_82490_(Math.sin(t0) * radius));
            Vec3 p1 = center.m_82549_(b[0].m_82490_(Math.cos(t1) * radius)).m_82549_(b[1].m_82490_(Math.sin(t1) * radius));
            // Each wedge is a quad whose last vertex repeats the center, so it draws as a
            // triangle. Alpha falls from the center value to zero at the rim.
            quad(consumer, center, color, alpha, p0, color, 0f, p1, color, 0f, center, color, alpha);
        }
    }

    /** Camera-facing ring blending from the inner to the outer color and alpha. */
    void halo(VertexConsumer consumer, Vec3 center, double innerRadius, double outerRadius,
              int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        // An empty ring (outer not beyond inner) or one with both alphas too faint to see is
        // skipped before any math.
        if ((innerAlpha <= 0.003f && outerAlpha <= 0.003f) || outerRadius <= innerRadius) return;
        Vec3[] b = billboard(center);
        ring(consumer, center, b[0], b[1], innerRadius, outerRadius, 0.0, 6.2831854820251465,
                innerColor, innerAlpha, outerColor, outerAlpha);
    }

    /** Star of tapered rays around a small sprite; with more than four rays every odd ray is half length. */
    void glint(VertexConsumer consumer, Vec3 center, double radius, int rays,
               double rotation, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        Vec3[] b = billboard(center);
        // Each ray's base half-width is 7.5% of the radius.
        double half = radius * 0.075;
        for (int i = 0; i < rays; i++) {
            double a = rotation + 6.2831855F * i / rays;
            // With eight rays, rays 0, 2, 4 and 6 reach the full radius and the odd ones reach
            // half. With four or fewer, every ray is full length.
            double length = (i & 1) == 0 || rays <= 4 ? radius : radius * 0.5;
            Vec3 dir = b[0].m_82490_(Math.cos(a)).m_82549_(b[1].m_82490_(Math.sin(a)));
            // side is dir turned a quarter turn in the billboard plane, so it gives the width of
            // the ray.
            Vec3 side = b[0].m_82490_(-Math.sin(a)).m_82549_(b[1].m_82490_(Math.cos(a)));
            Vec3 tip = center.m_82549_(dir.m_82490_(length));
            // The tip appears twice, so each ray is a triangle that goes from full alpha at its
            // base to zero at its tip.
            quad(consumer, center.m_82549_(side.m_82490_(half)), color, alpha, tip, color, 0f,
                    tip, color, 0f, center.m_82546_(side.m_82490_(half)), color, alpha);
        }
        // A small bright disc covers the center where the rays meet.
        sprite(consumer, center, radius * 0.24, color, alpha);
    }

    /** Strip that is bright along its axis and transparent at both side edges. */
    void line(VertexConsumer consumer, Vec3 start, Vec3 end, double halfWidth,
              int color, float alpha) {
        line(consumer, start, end, halfWidth, halfWidth, color, alpha, color, alpha);
    }

    void line(VertexConsumer consumer, Vec3 start, Vec3 end, double startHalfWidth,
              double endHalfWidth, int startColor, float startAlpha, int endColor, float endAlpha) {
        if (startAlpha <= 0.003f && endAlpha <= 0.003f) return;
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0e-10) return;
        // One side vector, taken at the midpoint, is used for the whole strip. It lies across the
        // axis and the view direction, so the strip faces the camera.
        Vec3 side = side(axis, start.m_82549_(end).m_82490_(0.5), null);
        Vec3 s0 = side.m_82490_(startHalfWidth), s1 = side.m_82490_(endHalfWidth);
        // The strip is two quads, one on each side of the axis. Each runs from zero alpha at its
        // outer edge to the given alphas on the axis, which is why the centerline is brightest.
        quad(consumer, start.m_82549_(s0), startColor, 0f, end.m_82549_(s1), endColor, 0f,
                end, endColor, endAlpha, start, startColor, startAlpha);
        quad(consumer, start, startColor, startAlpha, end, endColor, endAlpha,
                end.m_82546_(s1), endColor, 0f, start.m_82546_(s0), startColor, 0f);
    }

    /** Diamond from back to tip, widest at the shoulder fraction, with separately colored side corners. */
    void kite(VertexConsumer consumer, Vec3 back, Vec3 tip, double shoulder,
              double halfWidth, int bodyColor, float bodyAlpha, int edgeColor, float edgeAlpha) {
        if (bodyAlpha <= 0.003f && edgeAlpha <= 0.003f) return;
        Vec3 axis = tip.m_82546_(back);
        if (axis.m_82556_() < 1.0e-10) return;
        // The widest point lies at the shoulder fraction of the way from back to tip. For example,
        // 0.30 puts it 30% of the way along.
        Vec3 center = back.m_82549_(axis.m_82490_(shoulder));
        Vec3 side = side(axis, center, null).m_82490_(halfWidth);
        Vec3 left = center.m_82549_(side), right = center.m_82546_(side);
        // Two quads, one for each half. Each is split by the back–center–tip spine, so only the
        // left and right corners take the edge color and alpha.
        quad(consumer, back, bodyColor, bodyAlpha, left, edgeColor, edgeAlpha, tip, bodyColor, bodyAlpha, center, bodyColor, bodyAlpha);
        quad(consumer, back, bodyColor, bodyAlpha, center, bodyColor, bodyAlpha, tip, bodyColor, bodyAlpha, right, edgeColor, edgeAlpha);
    }

    /** Camera-facing ribbon through caller-owned points. Side edges fade to zero. */
    void ribbon(VertexConsumer consumer, Vec3[] points, int count, float[] widths,
                float[] alphas, int[] colors) {
        // points, widths, alphas and colors must each hold at least count entries.
        if (count < 2) return;
        Vec3 previous = null;
        for (int i = 0; i < count; i++) {
            // The tangent is a central difference, one-sided at the ends. This smooths the side
            // direction across joints.
            Vec3 prev = points[Math.max(0, i - 1)], next = points[Math.min(count - 1, i + 1)];
            // Passing the previous side means that where the tangent points at the camera, the
            // ribbon keeps its last orientation instead of flipping.
            Vec3 side = side(next.m_82546_(prev), points[i], previous);
            // A segment is drawn when either end is visible. previous is still updated below for
            // skipped segments, so the next segment joins correctly.
            if (i > 0 && (alphas[i] > 0.003f || alphas[i - 1] > 0.003f)) {
                Vec3 a = points[i - 1], b = points[i];
                Vec3 sa = previous.m_82490_(widths[i - 1]), sb = side.m_82490_(widths[i]);
                quad(consumer, a.m_82549_(sa), colors[i - 1], 0f, b.m_82549_(sb), colors[i], 0f,
                        b, colors[i], alphas[i], a, colors[i - 1], alphas[i - 1]);
                quad(consumer, a, colors[i - 1], alphas[i - 1], b, colors[i], alphas[i],
                        b.m_82546_(sb), colors[i], 0f, a.m_82546_(sa), colors[i - 1], 0f);
            }
            // This side becomes the a-end side of the next segment. Shared joints keep neighboring
            // segments from showing gaps.
            previous = side;
        }
    }

    /**
     * The radii are measured in multiples of u and v, so the ring is circular only when u and v
     * are perpendicular and of unit length. The arc runs from start to end in radians.
     */
    void ring(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double innerRadius,
              double outerRadius, double start, double end, int innerColor, float innerAlpha,
              int outerColor, float outerAlpha) {
        if ((innerAlpha <= 0.003f && outerAlpha <= 0.003f) || outerRadius <= 0.0) return;
        double span = Math.abs(end - start);
        // Segment count grows with arc length, with radius floored at 0.3, and is clamped to
        // 6..72. For a full turn, radius 1 gives ceil(25.13) = 26, radius 0.1 gives 8, and radius
        // 5 gives 72.
        int segments = Mth.m_14045_((int) Math.ceil(span * Math.max(outerRadius, 0.3) * 4.0), 6, 72);
        for (int i = 0; i < segments; i++) {
            double a0 = Mth.m_14139_((double) i / segments, start, end);
            double a1 = Mth.m_14139_((double) (i + 1) / segments, start, end);
            Vec3 p0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 p1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            quad(consumer, center.m_82549_(p0.m_82490_(innerRadius)), innerColor, innerAlpha,
                    center.m_82549_(p1.m_82490_(innerRadius)), innerColor, innerAlpha,
                    center.m_82549_(p1.m_82490_(outerRadius)), outerColor, outerAlpha,
                    center.m_82549_(p0.m_82490_(outerRadius)), outerColor, outerAlpha);
        }
    }

    /** Circle arc with a bright crest at the radius, fading to transparent on both sides. */
    void circle(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double radius,
                double halfWidth, double start, double end, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        // The inner band rises from zero to full alpha and the outer band falls back to zero, so
        // the crest sits exactly at the radius. The inner edge is clamped at the center.
        ring(consumer, center, u, v, Math.max(0.0, radius - halfWidth), radius,
                start, end, color, 0f, color, alpha);
        ring(consumer, center, u, v, radius, radius + halfWidth, start, end,
                color, alpha, color, 0f);
    }

    void circle(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double radius,
                double halfWidth, int color, float alpha) {
        circle(consumer, center, u, v, radius, halfWidth, 0.0, 6.2831854820251465, color, alpha);
    }

    /**
     * Bright lance: blade, shaft and two fins, with an optional shade underlay.
     */
    void lance(Vec3 tip, Vec3 forward, double length, double power, float visibility, boolean handle) {
        if (visibility <= 0.003f) return;
        // The head takes 62% of length behind the tip; all widths and offsets scale with length.
        // Lengths along forward are true only when forward has unit length.
        double head = length * 0.62;
        Vec3 neck = tip.m_82546_(forward.m_82490_(head));
        // The grip trails the neck by power, and negative power is treated as zero, which leaves
        // the shaft with no length.
        Vec3 grip = neck.m_82546_(forward.m_82490_(Math.max(0.0, power)));
        double bodyHalf = length * 0.085;
        if (handle) {
            // The shade underlay kite reaches 5% beyond both ends of the head and is 1.7 times
            // wider, so it outlines the glowing blade.
            kite(this.shade, neck.m_82546_(forward.m_82490_(length * 0.05)),
                    tip.m_82549_(forward.m_82490_(length * 0.05)), 0.30, bodyHalf * 1.7,
                    SHADE, visibility * 0.40f, SHADE, 0f);
            line(this.shade, grip, neck, length * 0.05, length * 0.07,
                    SHADE, 0f, SHADE, visibility * 0.30f);
        }
        // A wide, soft amber-to-gold wash is drawn under the head first. The narrower, brighter
        // layers follow.
        line(this.glow, neck.m_82546_(forward.m_82490_(head * 0.35)), tip.m_82549_(forward.m_82490_(head * 0.12)),
                length * 0.19, length * 0.07, AMBER, visibility * 0.28f, GOLD, visibility * 0.30f);
        line(this.glow, grip, neck, length * 0.030, length * 0.080,
                AMBER, 0f, AMBER, visibility * 0.25f);
        kite(this.glow, neck, tip, 0.30, bodyHalf, PALE, visibility, GOLD, visibility * 0.55f);
        line(this.glow, neck.m_82549_(forward.m_82490_(head * 0.08)), tip,
                length * 0.022, length * 0.006, CORE, visibility, CORE, visibility * 0.60f);
        line(this.glow, grip, neck, length * 0.012, length * 0.030,
                GOLD, 0f, PALE, visibility * 0.90f);
        // The fins spread along the camera-facing side of the shaft, so they stay visible from any
        // angle.
        Vec3 normal = side(forward, neck, null);
        double finLength = length * 0.13;
        Vec3 finStart = neck.m_82549_(forward.m_82490_(length * 0.02));
        // The two fins mirror each other across the shaft. Each sweeps back at 70% of its length
        // and fades from pale to gold.
        line(this.glow, finStart, finStart.m_82549_(normal.m_82490_(finLength)).m_82546_(forward.m_82490_(finLength * 0.70)),
                length * 0.020, length * 0.006, PALE, visibility * 0.85f, GOLD, visibility * 0.20f);
        line(this.glow, finStart, finStart.m_82546_(normal.m_82490_(finLength)).m_82546_(forward.m_82490_(finLength * 0.70)),
                length * 0.020, length * 0.006, PALE, visibility * 0.85f, GOLD, visibility * 0.20f);
    }

    /** Gold halo ribbon with a bright core ribbon on top, plus an optional shade ribbon. */
    void filament(Vec3[] points, int count, float[] alphas, double haloWidth, double coreWidth, boolean dryShade) {
        if (count < 2) return;
        // The per-point arrays are allocated on every call because ribbon needs one width, alpha
        // and color per point.
        float[] ribbonCoreWidth = new float[count], ribbonHaloWidth = new float[count];
        float[] ribbonHaloAlpha = new float[count];
        int[] ribbonHaloColor = new int[count], ribbonCoreColor = new int[count];
        for (int i = 0; i < count; i++) {
            ribbonCoreWidth[i] = (float) coreWidth;
            ribbonHaloWidth[i] = (float) haloWidth;
            // The halo runs at 55% of each point's alpha. The core below uses the alphas as given.
            ribbonHaloAlpha[i] = alphas[i] * 0.55f;
            ribbonHaloColor[i] = GOLD;
            ribbonCoreColor[i] = CORE;
        }
        if (dryShade) {
            float[] shadeA = new float[count];
            float[] shadeW = new float[count];
            int[] shadeC = new int[count];
            for (int i = 0; i < count; i++) {
                shadeA[i] = alphas[i] * 0.30f;
                // The shade ribbon is 3.2 times the core width at 30% alpha, so it darkens around
                // the filament.
                shadeW[i] = (float) (coreWidth * 3.2);
                shadeC[i] = SHADE;
            }
            ribbon(this.shade, points, count, shadeW, shadeA, shadeC);
        }
        // The halo is drawn before the core, so the core lands on top in the glow buffer.
        ribbon(this.glow, points, count, ribbonHaloWidth, ribbonHaloAlpha, ribbonHaloColor);
        ribbon(this.glow, points, count, ribbonCoreWidth, alphas, ribbonCoreColor);
    }

    /**
     * The render types use quad mode, so each call must write exactly four vertices in winding
     * order.
     */
    void quad(VertexConsumer consumer,
              Vec3 p0, int c0, float a0, Vec3 p1, int c1, float a1,
              Vec3 p2, int c2, float a2, Vec3 p3, int c3, float a3) {
        vertex(consumer, p0, c0, a0); vertex(consumer, p1, c1, a1);
        vertex(consumer, p2, c2, a2); vertex(consumer, p3, c3, a3);
    }

    private void vertex(VertexConsumer consumer, Vec3 p, int color, float alpha) {
        // Positions are made relative to the camera before the matrix is applied. Color is
        // unpacked from 0xRRGGBB into 0..1 channels, and bits above 24 are ignored. Alpha is
        // clamped to 0..1.
        consumer.m_252986_(this.matrix, (float) (p.f_82479_ - this.camera.f_82479_),
                        (float) (p.f_82480_ - this.camera.f_82480_),
                        (float) (p.f_82481_ - this.camera.f_82481_))
                .m_85950_(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                        (color & 0xFF) / 255f, Mth.m_14036_(alpha, 0f, 1f)).m_5752_();
    }

    /**
     * Returns a unit vector across the tangent and facing the viewer. If the tangent points at the
     * camera, it falls back in turn to previous, to the cross product with UP, and then to +X.
     */
    Vec3 side(Vec3 tangent, Vec3 point, Vec3 previous) {
        Vec3 view = this.camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(view);
        double length = side.m_82553_();
        if (length < 1.0e-6) {
            if (previous != null) return previous;
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0e-6) return new Vec3(1.0, 0.0, 0.0);
        }
        return side.m_82490_(1.0 / length);
    }

    /**
     * Each channel is interpolated linearly and rounded, with t clamped to 0..1. A red channel of
     * 0 blended with 255 at t = 0.5 gives round(127.5) = 128. The top byte of the result is always
     * zero.
     */
    static int blend(int a, int b, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 255) * (1f - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1f - t) + ((b >> 8) & 255) * t);
        int b3 = Math.round((a & 255) * (1f - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | b3;
    }

    static float clamp01(float value) { return Mth.m_14036_(value, 0f, 1f); }

    static float smooth(float value) {
        value = clamp01(value);
        // Smoothstep, 3v² − 2v³: 0.5 stays 0.5, and 0.25 becomes about 0.156.
        return value * value * (3f - 2f * value);
    }

    static float easeOut(float value) {
        float inverse = 1f - clamp01(value);
        // Cubic ease-out, 1 − (1 − v)³: 0.5 gives 0.875.
        return 1f - inverse * inverse * inverse;
    }

    static float span(double age, double start, double duration) {
        // Fraction of the way through a window that begins at start and lasts duration, clamped to
        // 0..1. The 0.0001 floor keeps a zero duration from dividing by zero.
        return clamp01((float) ((age - start) / Math.max(0.0001, duration)));
    }

    static float envelope(double age, double life, double in, double out) {
        if (age < 0.0 || age > life) return 0f;
        // The fade-in rise over the first in units is multiplied by a fade-out over the last out
        // units. With life 10, in 2 and out 3, age 1 gives 0.5, age 5 gives 1, and age 8.5 gives
        // 0.5.
        return smooth((float) (age / Math.max(0.001, in)))
                * (1f - smooth((float) ((age - (life - out)) / Math.max(0.001, out))));
    }

    /** Deterministic pseudo-random value in [0, 1) for a seed and index. */
    static float hash(long seed, int salt) {
        // Seed and salt are mixed by multiplication and xor-shifts. The top 24 bits divided by
        // 2^24 give a value in [0, 1). The same inputs always give the same output.
        long x = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 31; x *= 0xBF58476D1CE4E5B9L; x ^= x >>> 29;
        return (float) (x >>> 40) / 16_777_216f;
    }

    /**
     * Maps the hash onto [-1, 1).
     */
    static float signedHash(long seed, int salt) { return hash(seed, salt) * 2f - 1f; }

    static Vec3 right(Vec3 facing) {
        // Turns facing a quarter turn about the Y axis and drops any vertical part. A vertical or
        // zero facing falls back to +X.
        Vec3 right = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        return right.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
    }

    static Vec3 perpendicular(Vec3 direction) {
        // UP is tried first; a direction parallel to UP falls back to crossing with +X, and a zero
        // direction returns +X.
        Vec3 side = direction.m_82537_(UP);
        if (side.m_82556_() < 1.0e-6) side = direction.m_82537_(new Vec3(1.0, 0.0, 0.0));
        return side.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    static Vec3 rotate(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Rodrigues' rotation of vector about axis by angle in radians. axis must have unit
        // length, or the result is scaled and skewed.
        return vector.m_82490_(cos).m_82549_(axis.m_82537_(vector).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0 - cos)));
    }

    /**
     * Subclasses RenderType so the nested factories can reach its protected state constants.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean crumble, boolean text, Runnable begin, Runnable end) {
            super(name, format, mode, buffer, crumble, text, begin, end);
        }

        static RenderType shade() {
            // Shade and glow differ only in name, buffer size and transparency state. Both write
            // no depth, so the translucent layers do not hide each other.
            return RenderType.m_173215_("golden_rush_shade", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(RenderType.f_173104_)
                            .m_110685_(RenderType.f_110139_).m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_).m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }

        static RenderType glow() {
            return RenderType.m_173215_("golden_rush_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 262144, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(RenderType.f_173104_)
                            .m_110685_(RenderType.f_110136_).m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_).m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }
    }
}
