/*
 * Draws soft, alpha-faded shapes for world rendering: camera-facing discs and ribbons, plus flat
 * ground discs, rings, arcs, strips and polygons. A brush is made with begin, which copies the
 * pose matrix and fetches one vertex consumer for each of two custom quad render types from a
 * static shared buffer source. Shape methods are then called on it, and finish hands both types
 * back. Every shape is reduced to quad calls, whose four vertices are written camera-relative with
 * per-vertex colour and alpha, and gradients come from giving some vertices zero alpha. Static
 * helpers add easing curves, a life envelope, yaw-to-direction vectors and colour functions
 * delegated to the GUI painter.
 */
package com.example.mymod.Ochokochi.client;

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

final class OchokochiBrush {
    private static final RenderType MATTER_TYPE = Types.matter();
    private static final RenderType GLOW_TYPE = Types.glow();
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * One buffer source shared by every brush, with a 131072-byte builder (1 << 17) per custom
     * type, the same size the types declare, and a 256-byte builder as the second argument.
     * Because it is static, consumers fetched by one brush and the finish of any other act on the
     * same buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(MATTER_TYPE, new BufferBuilder(1 << 17), GLOW_TYPE, new BufferBuilder(1 << 17)),
            new BufferBuilder(256));
    /**
     * Shape methods take the consumer as an argument, so the caller chooses per shape whether it
     * goes to the matter or the glow type.
     */
    final VertexConsumer matter;
    final VertexConsumer glow;

    /**
     * A copy of the pose matrix taken at begin; later pushes or pops on the caller's PoseStack do
     * not change it.
     */
    private final Matrix4f matrix;
    /**
     * World points are made camera-relative by subtracting this, and sprite and side orient faces
     * toward it.
     */
    private final Vec3 camera;

    private OchokochiBrush(PoseStack poseStack, Vec3 camera) {
        this.matrix = new Matrix4f(poseStack.m_85850_().m_252922_());
        this.camera = camera;
        this.matter = BUFFERS.m_6299_(MATTER_TYPE);
        this.glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    static OchokochiBrush begin(PoseStack poseStack, Vec3 camera) {
        return new OchokochiBrush(poseStack, camera);
    }

    /**
     * In the shown code this is the only place the brush hands its two render types back to
     * BUFFERS, so it belongs after all shape calls.
     */
    void finish() {
        BUFFERS.m_109912_(MATTER_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() {
        return camera;
    }

    /** Camera-facing radial-gradient disc. */
    void sprite(VertexConsumer consumer, Vec3 center, double radius, int rgb, float alpha) {
        // A nearly transparent (alpha at most 0.003) or empty disc emits nothing; the other shapes
        // use the same cutoff.
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        Vec3 toCamera = camera.m_82546_(center);
        // A center at the camera gives no facing direction, so the disc is skipped rather than
        // normalizing a near-zero vector.
        if (toCamera.m_82556_() < 1.0E-6) {
            return;
        }
        Vec3 normal = toCamera.m_82541_();
        Vec3 right = normal.m_82537_(UP);
        // When the view line is vertical, normal × UP vanishes, so the world X axis stands in as
        // the right vector.
        if (right.m_82556_() < 1.0E-5) {
            right = new Vec3(1, 0, 0);
        }
        right = right.m_82541_();
        // right × normal completes an orthonormal basis in the disc plane.
        Vec3 up = right.m_82537_(normal).m_82541_();
        int segments = 10;
        for (int index = 0; index < segments; index++) {
            double first = 6.2831855F * index / segments;
            double second = 6.2831855F * (index + 1) / segments;
            Vec3 p0 = center.m_82549_(right.m_82490_(Math.cos(first) * radius)).m_82549_(up.m_82490_(Math.sin(first) * radius));
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(second) * radius)).m_82549_(up.m_82490_(Math.sin(second) * radius));
            // Each wedge spans 2π/10, about 0.628 radians. Its quad starts and ends at the center,
            // so it collapses to a triangle with full alpha at the center and zero at the rim,
            // giving the radial gradient.
            quad(consumer, center, rgb, alpha, p0, rgb, 0, p1, rgb, 0, center, rgb, alpha);
        }
    }

    /** Camera-facing ribbon whose right vector follows the spline rather than sprite orientation. */
    void ribbon(VertexConsumer consumer, Vec3[] points, int count, float[] halfWidths, float[] alphas, int[] colors) {
        if (count < 2) {
            return;
        }
        Vec3 previousSide = null;
        for (int index = 0; index < count; index++) {
            // End points clamp their neighbours to themselves, so the first and last tangents are
            // one-sided differences; for three points the middle tangent is points[2] − points[0].
            Vec3 before = points[Math.max(0, index - 1)];
            Vec3 after = points[Math.min(count - 1, index + 1)];
            Vec3 side = side(after.m_82546_(before), points[index], previousSide);
            // A segment is drawn when either endpoint is visible. previousSide is set by then,
            // because index > 0 means an earlier pass already assigned it.
            if (index > 0 && (alphas[index] > 0.003F || alphas[index - 1] > 0.003F)) {
                Vec3 a = points[index - 1];
                Vec3 b = points[index];
                Vec3 leftA = previousSide.m_82490_(halfWidths[index - 1]);
                Vec3 leftB = side.m_82490_(halfWidths[index]);
                // Two quads per segment: left edge at alpha 0 to centerline at the point alphas,
                // then centerline to right edge at alpha 0. The ribbon is brightest on the spline
                // and fades across its width, and each endpoint uses its own side and half width,
                // so joints meet the neighbouring segment.
                quad(consumer, a.m_82549_(leftA), colors[index - 1], 0, b.m_82549_(leftB), colors[index], 0,
                        b, colors[index], alphas[index], a, colors[index - 1], alphas[index - 1]);
                quad(consumer, a, colors[index - 1], alphas[index - 1], b, colors[index], alphas[index],
                        b.m_82546_(leftB), colors[index], 0, a.m_82546_(leftA), colors[index - 1], 0);
            }
            previousSide = side;
        }
    }

    /**
     * Fills per-point arrays with one half width, colour and alpha, then delegates; points still
     * needs at least count entries.
     */
    void ribbon(VertexConsumer consumer, Vec3[] points, int count, float halfWidth, int rgb, float alpha) {
        float[] widths = new float[count];
        float[] alphas = new float[count];
        int[] colors = new int[count];
        for (int index = 0; index < count; index++) {
            widths[index] = halfWidth;
            alphas[index] = alpha;
            colors[index] = rgb;
        }
        ribbon(consumer, points, count, widths, alphas, colors);
    }

    /** Flat radial-gradient disc on the ground, fading from centerAlpha to edgeAlpha. */
    void groundDisc(VertexConsumer consumer, Vec3 center, double radius, int rgb, float centerAlpha, float edgeAlpha) {
        if ((centerAlpha <= 0.003F && edgeAlpha <= 0.003F) || radius <= 0) {
            return;
        }
        // Segment count scales as radius × 14 before Mth.m_14045_ applies 12 and 56; a radius of 2
        // gives 28 before those bounds.
        int segments = Mth.m_14045_((int) (radius * 14.0), 12, 56);
        for (int index = 0; index < segments; index++) {
            double first = 6.2831855F * index / segments;
            double second = 6.2831855F * (index + 1) / segments;
            Vec3 p0 = center.m_82520_(Math.cos(first) * radius, 0, Math.sin(first) * radius);
            Vec3 p1 = center.m_82520_(Math.cos(second) * radius, 0, Math.sin(second) * radius);
            // As in sprite, each wedge repeats the center to form a triangle, but the rim takes
            // edgeAlpha instead of zero and the disc lies flat at center's height.
            quad(consumer, center, rgb, centerAlpha, p0, rgb, edgeAlpha, p1, rgb, edgeAlpha,
                    center, rgb, centerAlpha);
        }
    }

    /**
     * Full ring on the ground: brightest at the given radius, fading to transparent
     * on both the inner and outer edge.
     */
    void groundRing(VertexConsumer consumer, Vec3 center, double radius, double halfWidth, int rgb, float alpha) {
        // The end angle is 2π as a float widened to double, so the arc covers one full turn.
        groundArc(consumer, center, radius, halfWidth, 0, 6.2831854820251465, rgb, alpha);
    }

    /** Partial ring between two angles in radians. */
    void groundArc(VertexConsumer consumer, Vec3 center, double radius, double halfWidth,
                   double start, double end, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        // Segment count follows arc length times 5: radius 3 over a half turn (π) gives int(47.1)
        // = 47 before the 8 and 72 bounds.
        int segments = Mth.m_14045_((int) (radius * (end - start) * 5.0), 8, 72);
        // The inner radius stops at zero, so a half width larger than the radius fills to the
        // center instead of crossing past it.
        double inner = Math.max(0, radius - halfWidth);
        double outer = radius + halfWidth;
        for (int index = 0; index < segments; index++) {
            double first = Mth.m_14139_((double) index / segments, start, end);
            double second = Mth.m_14139_((double) (index + 1) / segments, start, end);
            double c0 = Math.cos(first);
            double s0 = Math.sin(first);
            double c1 = Math.cos(second);
            double s1 = Math.sin(second);
            Vec3 in0 = center.m_82520_(c0 * inner, 0, s0 * inner);
            Vec3 in1 = center.m_82520_(c1 * inner, 0, s1 * inner);
            Vec3 mid0 = center.m_82520_(c0 * radius, 0, s0 * radius);
            Vec3 mid1 = center.m_82520_(c1 * radius, 0, s1 * radius);
            Vec3 out0 = center.m_82520_(c0 * outer, 0, s0 * outer);
            Vec3 out1 = center.m_82520_(c1 * outer, 0, s1 * outer);
            // The inner quad fades from zero at the inner edge to alpha on the ring line, and the
            // outer quad mirrors it, so the ring peaks at radius.
            quad(consumer, in0, rgb, 0, in1, rgb, 0, mid1, rgb, alpha, mid0, rgb, alpha);
            quad(consumer, mid0, rgb, alpha, mid1, rgb, alpha, out1, rgb, 0, out0, rgb, 0);
        }
    }

    /** A flat band between two ground points, fading to transparent at its side edges. */
    void groundStrip(VertexConsumer consumer, Vec3 a, Vec3 b, double halfWidthA, double halfWidthB,
                     int rgb, float alphaA, float alphaB) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Only horizontal distance counts, so vertically stacked points produce nothing; nearly
        // invisible strips are skipped as well.
        if (length < 1.0E-5 || (alphaA <= 0.003F && alphaB <= 0.003F)) {
            return;
        }
        // (sx, sz) is the unit horizontal perpendicular to a→b; for a=(0,0,0) and b=(3,0,4) the
        // length is 5 and the side is (−0.8, 0, 0.6).
        double sx = -dz / length;
        double sz = dx / length;
        Vec3 offA = new Vec3(sx * halfWidthA, 0, sz * halfWidthA);
        Vec3 offB = new Vec3(sx * halfWidthB, 0, sz * halfWidthB);
        // Same two-quad cross-fade as ribbon: alpha runs from alphaA to alphaB along the center
        // line and is zero at both offset edges, while the heights of a and b are kept.
        quad(consumer, a.m_82549_(offA), rgb, 0, b.m_82549_(offB), rgb, 0, b, rgb, alphaB, a, rgb, alphaA);
        quad(consumer, a, rgb, alphaA, b, rgb, alphaB, b.m_82546_(offB), rgb, 0, a.m_82546_(offA), rgb, 0);
    }

    /**
     * A flat polygon given in the local right/forward plane, rotated by yaw and scaled.
     * It is drawn as a fan from its centroid, fading from centerAlpha to edgeAlpha.
     */
    void groundShape(VertexConsumer consumer, Vec3 origin, double[] localX, double[] localZ,
                     double scale, float yaw, int rgb, float centerAlpha, float edgeAlpha) {
        if (centerAlpha <= 0.003F && edgeAlpha <= 0.003F) {
            return;
        }
        // The axes match forward() and right(): yaw 0 gives forward (0,0,1) and right (−1,0,0), so
        // a local point (1, 2) lands at origin + (−1, 0, 2) × scale.
        double radians = Math.toRadians(yaw);
        double fx = -Math.sin(radians);
        double fz = Math.cos(radians);
        double rx = -fz;
        double rz = fx;
        int count = localX.length;
        double cx = 0;
        double cz = 0;
        // The fan hub is the plain mean of the vertices, which lies inside any convex outline, so
        // every wedge stays within such a shape.
        for (int index = 0; index < count; index++) {
            cx += localX[index];
            cz += localZ[index];
        }
        cx /= count;
        cz /= count;
        Vec3 center = origin.m_82520_((rx * cx + fx * cz) * scale, 0, (rz * cx + fz * cz) * scale);
        for (int index = 0; index < count; index++) {
            // next wraps to 0 so the last edge closes the outline.
            int next = (index + 1) % count;
            Vec3 a = origin.m_82520_((rx * localX[index] + fx * localZ[index]) * scale, 0,
                    (rz * localX[index] + fz * localZ[index]) * scale);
            Vec3 b = origin.m_82520_((rx * localX[next] + fx * localZ[next]) * scale, 0,
                    (rz * localX[next] + fz * localZ[next]) * scale);
            quad(consumer, center, rgb, centerAlpha, a, rgb, edgeAlpha, b, rgb, edgeAlpha,
                    center, rgb, centerAlpha);
        }
    }

    /**
     * Writes four vertices in the given order; with QUADS mode each call is one quad, and callers
     * pass a repeated point to draw a triangle.
     */
    void quad(VertexConsumer consumer, Vec3 p0, int rgb0, float alpha0,
              Vec3 p1, int rgb1, float alpha1, Vec3 p2, int rgb2, float alpha2,
              Vec3 p3, int rgb3, float alpha3) {
        vertex(consumer, p0, rgb0, alpha0);
        vertex(consumer, p1, rgb1, alpha1);
        vertex(consumer, p2, rgb2, alpha2);
        vertex(consumer, p3, rgb3, alpha3);
    }

    private void vertex(VertexConsumer consumer, Vec3 point, int rgb, float alpha) {
        // Positions are camera-relative and transformed by the copied matrix. rgb is unpacked as
        // 0xRRGGBB, so 0xFF8000 becomes 1.0, about 0.502 and 0.0, and alpha passes through
        // Mth.m_14036_ with 0 and 1.
        consumer.m_252986_(matrix, (float) (point.f_82479_ - camera.f_82479_),
                        (float) (point.f_82480_ - camera.f_82480_), (float) (point.f_82481_ - camera.f_82481_))
                .m_85950_((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F,
                        Mth.m_14036_(alpha, 0, 1))
                .m_5752_();
    }

    /**
     * Returns a unit vector perpendicular to both the tangent and the view line. When those are
     * parallel, it reuses the previous side so a ribbon does not flip, then tries tangent × UP,
     * and finally the X axis.
     */
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 fallback) {
        Vec3 toCamera = camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(toCamera);
        double length = side.m_82553_();
        if (length < 1.0E-6) {
            if (fallback != null) {
                return fallback;
            }
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0E-6) {
                return new Vec3(1, 0, 0);
            }
        }
        return side.m_82490_(1.0 / length);
    }

    /**
     * Colour mixing is delegated to the GUI painter, so world shapes and the HUD get the same
     * results.
     */
    static int blend(int first, int second, float amount) {
        return OchokochiGuiPainter.blend(first, second, amount);
    }

    static int ramp(float t, int... stops) {
        return OchokochiGuiPainter.ramp(t, stops);
    }

    /**
     * Smoothstep, 3v² − 2v³: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    static float smooth(float value) {
        float v = Mth.m_14036_(value, 0, 1);
        return v * v * (3 - 2 * v);
    }

    /**
     * Cubic ease-out: 0.5 gives 1 − 0.5³ = 0.875.
     */
    static float easeOut(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0, 1);
        return 1.0F - inverse * inverse * inverse;
    }

    /** Smooth rise, plateau and smooth decay, returning 0 before age 0 and after life. */
    static float envelope(float age, float life, float in, float out) {
        if (age < 0 || age > life) {
            return 0;
        }
        // The 0.001 floor keeps a zero in or out from dividing by zero. Example: age 15, life 20,
        // in 30, out 10 gives smooth(0.5) × (1 − smooth(0.5)) = 0.5 × 0.5 = 0.25.
        return smooth(age / Math.max(0.001F, in)) * (1.0F - smooth((age - (life - out)) / Math.max(0.001F, out)));
    }

    /**
     * Yaw 0 points along +Z and yaw 90 along −X.
     */
    static Vec3 forward(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }

    static Vec3 right(Vec3 forward) {
        // Turns a horizontal direction a quarter turn: (0,0,1) gives (−1,0,0), the same right axis
        // groundShape builds.
        return new Vec3(-forward.f_82481_, 0, forward.f_82479_);
    }

    /** Subclass to reach RenderType's protected factory and render states. */
    private static final class Types extends RenderType {
        private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                      com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * matter and glow share format, quad mode, buffer size and every state except the second
         * one set, f_110139_ here versus f_110136_ in glow.
         */
        static RenderType matter() {
            return m_173215_("ochokochi_matter", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 131072, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType glow() {
            return m_173215_("ochokochi_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 131072, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }
}
