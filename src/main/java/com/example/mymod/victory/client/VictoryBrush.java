/*
 * Builds soft-edged, camera-facing and ground-plane shapes as colored quads for three shared
 * render layers, and holds the easing, color and hashing helpers those shapes use. A caller gets a
 * brush from begin, draws fans, rings, strips and ribbons through the vertex consumers, then calls
 * finish to flush the layers. Every shape ends in quad, which writes four vertices whose positions
 * are offset by the camera and transformed by the stage matrix. Most shapes place full alpha on a
 * center line and zero alpha on the outer edge, so the interpolated color gives a soft falloff.
 */
package com.example.mymod.victory.client;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VictoryBrush implements VictoryGreatsword.Sink {
    public static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Consumers for the three layers are public so callers can pick the layer for each shape; the
     * Sink glow method always uses the glow one.
     */
    public final VertexConsumer under;
    public final VertexConsumer matter;
    public final VertexConsumer glow;
    /**
     * Matrix applied to every camera-relative vertex; obtained once per brush from the pose stack.
     */
    private final Matrix4f matrix;
    /**
     * World-space camera position; vertices are written relative to it, and billboards and strip
     * sides face it.
     */
    private final Vec3 camera;

    /**
     * Nested holder, so the render types and buffers are built only on first use of a brush, and
     * then shared by every brush.
     */
    private static final class Layers {
        private static final RenderType UNDER_TYPE = Types.light("victory_under");
        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.light("victory_glow");
        /**
         * One dedicated buffer per layer, with sizes growing from under to glow, plus a small
         * fallback buffer; all brushes write into these same static buffers.
         */
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
                UNDER_TYPE, new BufferBuilder(0x10000),
                MATTER_TYPE, new BufferBuilder(0x20000),
                GLOW_TYPE, new BufferBuilder(0x40000)
        ), new BufferBuilder(256));
    }

    /**
     * Consumers are fetched here and stay valid until finish flushes their layer, so a brush must
     * not be used after finish.
     */
    private VictoryBrush(PoseStack poses, Vec3 camera) {
        this.matrix = LevelStageMatrix.forStage(poses);
        this.camera = camera;
        this.under = Layers.BUFFERS.m_6299_(Layers.UNDER_TYPE);
        this.matter = Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE);
        this.glow = Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE);
    }

    public static VictoryBrush begin(PoseStack poses, Vec3 camera) {
        return new VictoryBrush(poses, camera);
    }

    /**
     * Flushes under, then matter, then glow, so glow is drawn over the other two layers.
     */
    public void finish() {
        Layers.BUFFERS.m_109912_(Layers.UNDER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    public Vec3 camera() {
        return this.camera;
    }

    @Override
    public void glow(Vec3 a, int ca, float aa,
                     Vec3 b, int cb, float ab,
                     Vec3 c, int cc, float ac,
                     Vec3 d, int cd, float ad) {
        quad(this.glow, a, ca, aa, b, cb, ab, c, cc, ac, d, cd, ad);
    }

    /**
     * Returns an orthonormal basis {right, up, view}, with view pointing from center to the
     * camera; right and up span the plane facing the camera.
     */
    public Vec3[] billboard(Vec3 center) {
        Vec3 view = this.camera.m_82546_(center);
        // Camera at the center gives no direction, so +Z is used instead of normalizing a zero
        // vector.
        if (view.m_82556_() < 1.0E-8D) {
            view = new Vec3(0.0D, 0.0D, 1.0D);
        }
        view = view.m_82541_();

        Vec3 right = view.m_82537_(UP);
        // When the view is nearly vertical, its cross product with UP vanishes, so world X stands
        // in as the right axis.
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();

        // Right and view are unit and perpendicular, so up needs normalizing only against
        // rounding.
        Vec3 up = right.m_82537_(view).m_82541_();
        return new Vec3[] { right, up, view };
    }

    /**
     * Draws a camera-facing disc as a fan of wedges, with alpha at the center fading to zero on
     * the rim; alpha at or below 0.003 counts as invisible.
     */
    public void sprite(VertexConsumer consumer, Vec3 center, double radius, int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0D) {
            return;
        }

        Vec3[] basis = billboard(center);
        // Larger sprites get more wedges: radius 2 gives 20 wedges of 18 degrees, radius 1 gives
        // 12 of 30 degrees.
        int steps = radius > 1.5D ? 20 : 12;

        for (int i = 0; i < steps; i++) {
            double a0 = 6.2831855F * i / steps;
            double a1 = 6.2831855F * (i + 1) / steps;
            Vec3 pa = center.m_82549_(basis[0].m_82490_(Math.cos(a0) * radius))
                    .m_82549_(basis[1].m_82490_(Math.sin(a0) * radius));
            Vec3 pb = center.m_82549_(basis[0].m_82490_(Math.cos(a1) * radius))
                    .m_82549_(basis[1].m_82490_(Math.sin(a1) * radius));
            // Center is repeated as the fourth vertex, so each quad collapses to a triangle.
            quad(consumer, center, color, alpha, pa, color, 0.0F, pb, color, 0.0F, center, color, alpha);
        }
    }

    /**
     * Camera-facing full ring between radii outer and halo; nothing is drawn unless halo exceeds
     * outer.
     */
    public void halo(VertexConsumer consumer, Vec3 center, double outer, double halo,
                     int coreColor, float coreAlpha, int edgeColor, float edgeAlpha) {
        if ((coreAlpha <= 0.003F && edgeAlpha <= 0.003F) || halo <= outer) {
            return;
        }
        Vec3[] basis = billboard(center);
        ring(consumer, center, basis[0], basis[1], outer, halo, 0.0D,
                6.2831855F, coreColor, coreAlpha, edgeColor, edgeAlpha);
    }

    /**
     * Draws rays spikes spread evenly from angle around a camera-facing center, then a small
     * sprite over the hub; rays of zero or less draws only the sprite.
     */
    public void glint(VertexConsumer consumer, Vec3 center, double length, int rays,
                      double angle, int color, float alpha) {
        if (alpha <= 0.003F || length <= 0.0D) {
            return;
        }

        Vec3[] basis = billboard(center);
        double halfWidth = length * 0.07D;

        for (int i = 0; i < rays; i++) {
            double a = angle + 6.2831855F * i / rays;
            // With more than four rays, odd-indexed rays are shortened to 55%: eight rays give
            // four long and four short ones.
            double l = ((i & 1) != 0 && rays > 4) ? length * 0.55D : length;
            Vec3 dir = basis[0].m_82490_(Math.cos(a)).m_82549_(basis[1].m_82490_(Math.sin(a)));
            Vec3 side = basis[0].m_82490_(-Math.sin(a)).m_82549_(basis[1].m_82490_(Math.cos(a)));
            Vec3 tip = center.m_82549_(dir.m_82490_(l));
            // Tip is passed twice, making a triangle whose base is 14% of length wide and whose
            // alpha fades to zero at the tip.
            quad(consumer, center.m_82549_(side.m_82490_(halfWidth)), color, alpha,
                    tip, color, 0.0F,
                    tip, color, 0.0F,
                    center.m_82546_(side.m_82490_(halfWidth)), color, alpha);
        }

        sprite(consumer, center, length * 0.22D, color, alpha);
    }

    public void line(VertexConsumer consumer, Vec3 a, Vec3 b, double width,
                     int color, float alpha) {
        line(consumer, a, b, width, width, color, alpha, color, alpha);
    }

    /**
     * Draws a soft strip from a to b as two quads, one on each side of the center line, each going
     * from full alpha on the line to zero at its edge; widths are half-widths.
     */
    public void line(VertexConsumer consumer, Vec3 a, Vec3 b, double widthA, double widthB,
                     int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }

        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0E-10D) {
            return;
        }

        // Strip widens along the direction perpendicular to both the segment and the view from its
        // midpoint, so it faces the camera.
        Vec3 side = side(axis, a.m_82549_(b).m_82490_(0.5D), null);
        Vec3 aw = side.m_82490_(widthA);
        Vec3 bw = side.m_82490_(widthB);

        quad(consumer, a.m_82549_(aw), colorA, 0.0F, b.m_82549_(bw), colorB, 0.0F,
                b, colorB, alphaB, a, colorA, alphaA);
        quad(consumer, a, colorA, alphaA, b, colorB, alphaB,
                b.m_82546_(bw), colorB, 0.0F, a.m_82546_(aw), colorA, 0.0F);
    }

    /**
     * Draws a camera-facing strip along count nodes; every array needs at least count entries, and
     * fewer than two nodes draws nothing.
     */
    public void ribbon(VertexConsumer consumer, Vec3[] nodes, int count, float[] widths,
                       float[] alphas, int[] colors) {
        if (count < 2) {
            return;
        }

        Vec3 prevSide = null;
        for (int i = 0; i < count; i++) {
            // Tangent is the difference of the neighbors, clamped at the ends: node 0 uses nodes 0
            // and 1, the last node uses the last two.
            Vec3 previous = nodes[Math.max(0, i - 1)];
            Vec3 next = nodes[Math.min(count - 1, i + 1)];
            Vec3 side = side(next.m_82546_(previous), nodes[i], prevSide);

            // Segment i joins node i-1 and node i and is skipped only when both ends are
            // invisible.
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 a = nodes[i - 1];
                Vec3 b = nodes[i];
                Vec3 aw = prevSide.m_82490_(widths[i - 1]);
                Vec3 bw = side.m_82490_(widths[i]);

                quad(consumer, a.m_82549_(aw), colors[i - 1], 0.0F, b.m_82549_(bw), colors[i], 0.0F,
                        b, colors[i], alphas[i], a, colors[i - 1], alphas[i - 1]);
                quad(consumer, a, colors[i - 1], alphas[i - 1], b, colors[i], alphas[i],
                        b.m_82546_(bw), colors[i], 0.0F, a.m_82546_(aw), colors[i - 1], 0.0F);
            }
            // Side is stored even for skipped segments, so the next segment starts from this
            // node's side and a degenerate side can reuse it.
            prevSide = side;
        }
    }

    /**
     * Like ribbon, but the caller supplies each node's side vector, which is used as given; count
     * below two draws nothing.
     */
    public void sheet(VertexConsumer consumer, Vec3[] centers, Vec3[] sides, int count,
                      float[] widths, int[] colors, float[] alphas) {
        for (int i = 0; i < count - 1; i++) {
            int j = i + 1;
            if (alphas[i] <= 0.003F && alphas[j] <= 0.003F) {
                continue;
            }

            Vec3 ai = sides[i].m_82490_(widths[i]);
            Vec3 aj = sides[j].m_82490_(widths[j]);

            quad(consumer, centers[i].m_82549_(ai), colors[i], 0.0F,
                    centers[j].m_82549_(aj), colors[j], 0.0F,
                    centers[j], colors[j], alphas[j], centers[i], colors[i], alphas[i]);
            quad(consumer, centers[i], colors[i], alphas[i],
                    centers[j], colors[j], alphas[j],
                    centers[j].m_82546_(aj), colors[j], 0.0F,
                    centers[i].m_82546_(ai), colors[i], 0.0F);
        }
    }

    /**
     * Fills between two matching polylines with one quad per segment, skipping a segment only when
     * all four corner alphas are invisible.
     */
    public void band(VertexConsumer consumer, Vec3[] inner, Vec3[] outer, int count,
                     int[] innerColors, float[] innerAlphas, int[] outerColors, float[] outerAlphas) {
        for (int i = 0; i < count - 1; i++) {
            int j = i + 1;
            if (innerAlphas[i] <= 0.003F && innerAlphas[j] <= 0.003F
                    && outerAlphas[i] <= 0.003F && outerAlphas[j] <= 0.003F) {
                continue;
            }
            quad(consumer,
                    inner[i], innerColors[i], innerAlphas[i],
                    inner[j], innerColors[j], innerAlphas[j],
                    outer[j], outerColors[j], outerAlphas[j],
                    outer[i], outerColors[i], outerAlphas[i]);
        }
    }

    /**
     * Draws an annular sector around center in the plane of u and v, lerping the angle from start
     * to end; with unit, perpendicular u and v the edges are circular arcs.
     */
    public void ring(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v,
                     double inner, double outer, double start, double end,
                     int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        if ((innerAlpha <= 0.003F && outerAlpha <= 0.003F) || outer <= 0.0D) {
            return;
        }

        double arc = Math.abs(end - start);
        // Segments scale with arc length, with radius floored at 0.3 and the count clamped to 6 to
        // 96: a full turn at radius 1 gives ceil(25.13) = 26, at radius 0.1 gives 8, at radius 10
        // gives 96.
        int steps = Mth.m_14045_((int) Math.ceil(arc * Math.max(outer, 0.3D) * 4.0D), 6, 96);

        for (int i = 0; i < steps; i++) {
            double a0 = Mth.m_14139_((double) i / steps, start, end);
            double a1 = Mth.m_14139_((double) (i + 1) / steps, start, end);
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            Vec3 p0 = center.m_82549_(d0.m_82490_(inner));
            Vec3 p1 = center.m_82549_(d1.m_82490_(inner));
            Vec3 p2 = center.m_82549_(d1.m_82490_(outer));
            Vec3 p3 = center.m_82549_(d0.m_82490_(outer));

            quad(consumer, p0, innerColor, innerAlpha, p1, innerColor, innerAlpha,
                    p2, outerColor, outerAlpha, p3, outerColor, outerAlpha);
        }
    }

    /**
     * Soft circle line whose total thickness is twice width: the inner ring fades up to alpha at
     * radius, the outer ring fades back to zero.
     */
    public void circle(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double radius,
                       double width, double start, double end, int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0D) {
            return;
        }
        // Inner radius is floored at zero so a width larger than radius does not give a negative
        // radius.
        ring(consumer, center, u, v, Math.max(0.0D, radius - width), radius, start, end,
                color, 0.0F, color, alpha);
        ring(consumer, center, u, v, radius, radius + width, start, end,
                color, alpha, color, 0.0F);
    }

    public void circle(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double radius,
                       double width, int color, float alpha) {
        circle(consumer, center, u, v, radius, width, 0.0D, 6.2831855F, color, alpha);
    }

    /**
     * Inner radius zero collapses every ring segment to a wedge from the center.
     */
    public void disc(VertexConsumer consumer, Vec3 center, Vec3 u, Vec3 v, double outer,
                     int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        ring(consumer, center, u, v, 0.0D, outer, 0.0D, 6.2831855F,
                innerColor, innerAlpha, outerColor, outerAlpha);
    }

    private static final Vec3 X = new Vec3(1.0D, 0.0D, 0.0D);
    private static final Vec3 Z = new Vec3(0.0D, 0.0D, 1.0D);

    /**
     * X and Z span the horizontal plane, so the circle lies flat at the center's height.
     */
    public void groundCircle(VertexConsumer consumer, Vec3 center, double radius, double width,
                             int color, float alpha) {
        circle(consumer, center, X, Z, radius, width, color, alpha);
    }

    /**
     * Alpha applies at the center and fade at the rim.
     */
    public void groundDisc(VertexConsumer consumer, Vec3 center, double radius, int color,
                           float alpha, float fade) {
        disc(consumer, center, X, Z, radius, color, alpha, color, fade);
    }

    /**
     * Horizontal soft strip; only the XZ distance is checked, so points stacked vertically draw
     * nothing.
     */
    public void groundStrip(VertexConsumer consumer, Vec3 a, Vec3 b, double widthA,
                            double widthB, int colorA, float alphaA, int colorB, float alphaB) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);

        if (length < 1.0E-5D || alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }

        // Unit horizontal perpendicular: a=(0,0,0) and b=(3,0,4) give length 5 and (-0.8, 0, 0.6).
        double px = -dz / length;
        double pz = dx / length;
        Vec3 aw = new Vec3(px * widthA, 0.0D, pz * widthA);
        Vec3 bw = new Vec3(px * widthB, 0.0D, pz * widthB);

        quad(consumer, a.m_82549_(aw), colorA, 0.0F, b.m_82549_(bw), colorB, 0.0F,
                b, colorB, alphaB, a, colorA, alphaA);
        quad(consumer, a, colorA, alphaA, b, colorB, alphaB,
                b.m_82546_(bw), colorB, 0.0F, a.m_82546_(aw), colorA, 0.0F);
    }

    /**
     * Writes four vertices in order; the layers draw quads, so every four writes make one quad,
     * and callers must keep to whole quads.
     */
    public void quad(VertexConsumer consumer, Vec3 a, int ca, float aa,
                     Vec3 b, int cb, float ab, Vec3 c, int cc, float ac, Vec3 d, int cd, float ad) {
        vertex(consumer, a, ca, aa);
        vertex(consumer, b, cb, ab);
        vertex(consumer, c, cc, ac);
        vertex(consumer, d, cd, ad);
    }

    /**
     * Repeating c as the fourth vertex turns the quad into a triangle.
     */
    public void tri(VertexConsumer consumer, Vec3 a, int ca, float aa,
                    Vec3 b, int cb, float ab, Vec3 c, int cc, float ac) {
        quad(consumer, a, ca, aa, b, cb, ab, c, cc, ac, c, cc, ac);
    }

    /**
     * Color is read as 0xRRGGBB, ignoring any higher byte, and alpha is clamped to [0, 1];
     * 0xFF8000 gives red 1, green about 0.502, blue 0.
     */
    private void vertex(VertexConsumer consumer, Vec3 point, int color, float alpha) {
        consumer.m_252986_(this.matrix,
                        (float) (point.f_82479_ - this.camera.f_82479_),
                        (float) (point.f_82480_ - this.camera.f_82480_),
                        (float) (point.f_82481_ - this.camera.f_82481_))
                .m_85950_(((color >> 16) & 255) / 255.0F,
                        ((color >> 8) & 255) / 255.0F,
                        (color & 255) / 255.0F,
                        Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    /**
     * Unit vector perpendicular to the tangent and to the view from point, so a strip widened
     * along it faces the camera.
     */
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 previous) {
        Vec3 toCamera = this.camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(toCamera);
        double length = side.m_82553_();

        // When the tangent points at the camera, the previous side is reused for continuity, else
        // tangent × UP, and world X if the tangent is vertical too.
        if (length < 1.0E-6D) {
            if (previous != null) {
                return previous;
            }
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0E-6D) {
                return X;
            }
        }

        return side.m_82490_(1.0D / length);
    }

    /**
     * Per-channel linear mix with rounding, dropping the top byte: blending 0x000000 and 0xFFFFFF
     * at 0.5 gives 127.5, rounded to 0x808080.
     */
    public static int blend(int a, int b, float amount) {
        float k = Mth.m_14036_(amount, 0.0F, 1.0F);
        int r = Math.round(((a >> 16) & 255) * (1.0F - k) + ((b >> 16) & 255) * k);
        int g = Math.round(((a >> 8) & 255) * (1.0F - k) + ((b >> 8) & 255) * k);
        int bl = Math.round((a & 255) * (1.0F - k) + (b & 255) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Evenly spaced stops and at least one is required: with three stops, t = 0.75 scales to 1.5
     * and blends stops 1 and 2 at 0.5; t = 1 yields the last stop.
     */
    public static int ramp(float t, int... stops) {
        if (stops.length == 1) {
            return stops[0];
        }
        float scaled = Mth.m_14036_(t, 0.0F, 1.0F) * (stops.length - 1);
        int index = Math.min(stops.length - 2, (int) scaled);
        return blend(stops[index], stops[index + 1], scaled - index);
    }

    public static float clamp01(float value) {
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /**
     * Smoothstep 3v² − 2v³: 0.25 gives 0.15625.
     */
    public static float smooth(float value) {
        float v = clamp01(value);
        return v * v * (3.0F - 2.0F * v);
    }

    public static float easeOut(float value) {
        float inv = 1.0F - clamp01(value);
        return 1.0F - inv * inv * inv;
    }

    public static float easeIn(float value) {
        float v = clamp01(value);
        return v * v * v;
    }

    /**
     * Cubic ease in the first half and mirrored in the second: 0.25 gives 0.0625, 0.75 gives
     * 0.9375.
     */
    public static float easeInOut(float value) {
        float v = clamp01(value);
        return v < 0.5F
                ? 4.0F * v * v * v
                : 1.0F - (float) Math.pow(-2.0F * v + 2.0F, 3) / 2.0F;
    }

    /**
     * Fraction of duration elapsed since start, clamped to [0, 1]; duration is floored at 0.0001
     * to avoid division by zero. Time 3, start 2, duration 4 gives 0.25.
     */
    public static float span(double time, double start, double duration) {
        return clamp01((float) ((time - start) / Math.max(0.0001D, duration)));
    }

    /**
     * Product of a smoothed fade-in and fade-out, zero outside [0, total]: total 10, fadeIn 2,
     * fadeOut 4, age 7 gives 1 × (1 − smooth(0.25)) = 0.84375.
     */
    public static float envelope(double age, double total, double fadeIn, double fadeOut) {
        if (age < 0.0D || age > total) {
            return 0.0F;
        }
        float in = smooth((float) (age / Math.max(0.001D, fadeIn)));
        float out = 1.0F - smooth((float) ((age - (total - fadeOut)) / Math.max(0.001D, fadeOut)));
        return in * out;
    }

    /**
     * Mixes seed and index with multiplies and xor-shifts, then keeps the top 24 bits divided by
     * 2^24, so the result lies in [0, 1) and is the same for the same inputs.
     */
    public static float hash(long seed, int index) {
        long value = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        value ^= value >>> 31;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 29;
        return (value >>> 40) / 16777216.0F;
    }

    /**
     * Horizontal unit vector perpendicular to forward: (1,0,0) gives (0,0,1); a vertical or zero
     * forward gives X.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        return right.m_82556_() < 1.0E-8D ? X : right.m_82541_();
    }

    /**
     * Rodrigues rotation about axis by angle in radians; axis must be unit length for the result
     * to keep the vector's length.
     */
    public static Vec3 rotate(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return vector.m_82490_(cos)
                .m_82549_(axis.m_82537_(vector).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0D - cos)));
    }

    /**
     * Holds the factory methods for the two kinds of layer; both draw position-and-color quads
     * with the same shader, culling, depth and write shards.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean affine, boolean sort, Runnable begin, Runnable end) {
            super(name, format, mode, buffer, affine, sort, begin, end);
        }

        static RenderType matter() {
            return m_173215_("victory_matter", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 0x20000, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110139_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }

        /**
         * Differs from matter only in its transparency shard, and is used for both the under and
         * glow layers under different names.
         */
        static RenderType light(String name) {
            return m_173215_(name, DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 0x20000, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110136_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }
    }
}
