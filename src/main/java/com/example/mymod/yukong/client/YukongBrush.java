/*
 * Builds translucent camera-facing ribbons and flat discs for the ink effects and queues them as
 * quads into two shared buffers, one for an ink layer and one for a glow layer. A caller gets a
 * brush from begin with a transform and camera position, adds geometry with stroke, strand or
 * wash, then calls finish, which passes both layers to m_109912_. Points are given in world space
 * and written relative to the camera. The static helpers build arc points and shaping values that
 * callers feed back into the strokes.
 */
package com.example.mymod.yukong.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Quad, color and arc primitives for the ink-brush effects. */
final class YukongBrush {
    /**
     * Both types are built once by the nested Types subclass and serve as the keys of BUFFERS.
     */
    private static final RenderType INK_TYPE = Types.ink();
    private static final RenderType GLOW_TYPE = Types.glow();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Shared by every brush: each layer gets its own 65536-byte builder, and a 256-byte builder
     * serves any other type.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            INK_TYPE, new BufferBuilder(65536), GLOW_TYPE, new BufferBuilder(65536)),
            new BufferBuilder(256));

    final VertexConsumer ink;
    final VertexConsumer glow;
    private final Matrix4f matrix;
    private final Vec3 camera;

    private YukongBrush(Matrix4f matrix, Vec3 camera) {
        this.matrix = matrix;
        this.camera = camera;
        // Consumers are fetched when the brush is created and kept for its whole lifetime.
        this.ink = BUFFERS.m_6299_(INK_TYPE);
        this.glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    static YukongBrush begin(Matrix4f matrix, Vec3 camera) {
        return new YukongBrush(matrix, camera);
    }

    void finish() {
        BUFFERS.m_109912_(INK_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() {
        return camera;
    }

    /**
     * Scratch arrays reused by each taper-based stroke call; a stroke with more than 1024 points
     * is cut to its first 1024.
     */
    private final float[] alphaProfile = new float[1024];
    private final float[] widthProfile = new float[1024];

    /** Draws the ink strand and, when a light color is given, a glow strand along the same points. */
    void stroke(Vec3[] points, int count, Taper taper, double inkWidth,
                float inkAlpha, Color light, double lightWidth, float lightAlpha) {
        int n = Math.min(count, alphaProfile.length);
        for (int i = 0; i < n; i++) {
            // Spreads t evenly over 0..1 from the first point to the last. For example, 5 points
            // give 0, 0.25, 0.5, 0.75 and 1, and a single point gets 0.
            float t = n <= 1 ? 0.0f : i / (float) (n - 1);
            alphaProfile[i] = taper.alpha(t);
            widthProfile[i] = taper.width(t);
        }
        stroke(points, alphaProfile, widthProfile, n, inkWidth, inkAlpha,
                light, lightWidth, lightAlpha);
    }

    void stroke(Vec3[] points, float[] alphas, float[] widths, int count,
                double inkWidth, float inkAlpha, Color light, double lightWidth,
                float lightAlpha) {
        // A layer with alpha at or below 0.004 is skipped entirely; the glow also needs a non-null
        // color.
        if (inkAlpha > 0.004f) {
            strand(ink, points, alphas, widths, count, inkWidth, INK, inkAlpha);
        }
        if (light != null && lightAlpha > 0.004f) {
            strand(glow, points, alphas, widths, count, lightWidth, light, lightAlpha);
        }
    }

    /** Camera-facing ribbon along a polyline with per-point alpha and width. */
    void strand(VertexConsumer target, Vec3[] points, float[] alphas, float[] widths,
                int count, double halfWidth, Color color, float alpha) {
        if (count < 2) {
            return;
        }
        // The previous point's side and width are reused, so neighbouring segments share edge
        // positions and the ribbon has no gaps.
        Vec3 previousSide = null;
        Vec3 previousPoint = null;
        float previousAlpha = 0.0f;
        double previousWidth = 0.0;
        for (int i = 0; i < count; i++) {
            Vec3 point = points[i];
            // Clamping the neighbour indices gives the first and last points a one-sided tangent;
            // for example, point 0 uses points[1] minus points[0].
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            Vec3 side = side(after.m_82546_(before), point, previousSide);
            float localAlpha = alpha * alphas[i];
            double width = halfWidth * widths[i];
            // A segment is drawn unless both of its ends are nearly invisible.
            if (previousPoint != null && (localAlpha > 0.002f || previousAlpha > 0.002f)) {
                Vec3 a0 = previousPoint.m_82549_(previousSide.m_82490_(previousWidth));
                Vec3 a1 = point.m_82549_(side.m_82490_(width));
                Vec3 b0 = previousPoint.m_82546_(previousSide.m_82490_(previousWidth));
                Vec3 b1 = point.m_82546_(side.m_82490_(width));
                // Two halves of the ribbon, fading from the center line out to the edges.
                quad(target, a0, color, 0.0f, a1, color, 0.0f,
                        point, color, localAlpha, previousPoint, color, previousAlpha);
                quad(target, previousPoint, color, previousAlpha, point, color, localAlpha,
                        b1, color, 0.0f, b0, color, 0.0f);
            }
            previousSide = side;
            previousPoint = point;
            previousAlpha = localAlpha;
            previousWidth = width;
        }
    }

    /** Flat horizontal disc on the ink layer, fading from the center to the rim. */
    void wash(Vec3 center, double radius, Color color, float alpha, int segments) {
        for (int i = 0; i < segments; i++) {
            // Each slice spans 2π divided by segments; with 0 segments nothing is drawn.
            double a = 6.2831855f * i / segments;
            double b = 6.2831855f * (i + 1) / segments;
            Vec3 pa = center.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
            Vec3 pb = center.m_82520_(Math.cos(b) * radius, 0.0, Math.sin(b) * radius);
            // The center is repeated as the fourth vertex, so each QUADS entry draws as a triangle
            // from the opaque center to two transparent rim points.
            quad(ink, center, color, alpha, pa, color, 0.0f, pb, color, 0.0f, center, color, alpha);
        }
    }

    /**
     * Gives the ribbon's width direction at a point: perpendicular to both the tangent and the
     * view ray, so the ribbon faces the camera. When those two are parallel, it falls back to the
     * previous side, then to a side built from UP, then to the X axis.
     */
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 fallback) {
        Vec3 toCamera = camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(toCamera);
        double length = side.m_82553_();
        if (length < 1.0e-6) {
            if (fallback != null) {
                return fallback;
            }
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0e-6) {
                return new Vec3(1.0, 0.0, 0.0);
            }
        }
        return side.m_82490_(1.0 / length);
    }

    private void quad(VertexConsumer out, Vec3 p0, Color c0, float a0,
                      Vec3 p1, Color c1, float a1, Vec3 p2, Color c2, float a2,
                      Vec3 p3, Color c3, float a3) {
        vertex(out, p0, c0, a0);
        vertex(out, p1, c1, a1);
        vertex(out, p2, c2, a2);
        vertex(out, p3, c3, a3);
    }

    private void vertex(VertexConsumer out, Vec3 point, Color color, float alpha) {
        // Coordinates are written relative to the camera position given at begin, and alpha is
        // limited to 0..1.
        out.m_252986_(matrix, (float) (point.f_82479_ - camera.f_82479_),
                        (float) (point.f_82480_ - camera.f_82480_),
                        (float) (point.f_82481_ - camera.f_82481_))
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_5752_();
    }

    /**
     * Fills out with points on a circle of the given radius in the plane of u and v, and returns
     * how many were written. out.length caps the count; for example, 4 segments over 0..π give 5
     * points a quarter of π apart.
     */
    static int arc(Vec3[] out, Vec3 center, Vec3 u, Vec3 v, double radius,
                   double start, double end, int segments) {
        int count = Math.min(out.length, segments + 1);
        for (int i = 0; i < count; i++) {
            double angle = Mth.m_14139_(i / (double) (count - 1), start, end);
            out[i] = center.m_82549_(u.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(v.m_82490_(Math.sin(angle) * radius));
        }
        return count;
    }

    static Vec3 horizontalRight(Vec3 forward) {
        // Turns (x, z) into (-z, x), a quarter turn in the horizontal plane; for example, forward
        // (0, 0, 1) gives (-1, 0, 0). The result keeps the horizontal length of forward.
        return new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
    }

    static double smooth(double value) {
        double x = Mth.m_14008_(value, 0.0, 1.0);
        // Computes 3x squared minus 2x cubed: 0 and 1 stay fixed, 0.5 stays 0.5, and 0.25 becomes
        // 0.15625.
        return x * x * (3.0 - 2.0 * x);
    }

    static double easeOut(double value) {
        double inverse = 1.0 - Mth.m_14008_(value, 0.0, 1.0);
        // Cubic ease-out; for example, 0.5 gives 1 - 0.125 = 0.875.
        return 1.0 - inverse * inverse * inverse;
    }

    /**
     * Shapes a stroke along t, from 0 at its first point to 1 at its last; width and alpha scale
     * the stroke's base values. FLAT keeps both at 1.
     */
    interface Taper {
        Taper FLAT = new Taper() {};
        /** Broad center, tapered two ends. */
        Taper BRUSH = new Taper() {
            @Override public float width(float t) {
                // The argument is remapped to lie between 0.04 and 0.96 of π, so the ends never
                // use the value at exactly 0 or π.
                return 0.25f + 0.75f * Mth.m_14031_(3.1415927f * Mth.m_14036_(t * 0.92f + 0.04f, 0.0f, 1.0f));
            }

            @Override public float alpha(float t) {
                return Mth.m_14036_(Mth.m_14031_(3.1415927f * t) * 1.6f, 0.0f, 1.0f);
            }
        };
        Taper COMET = new Taper() {
            @Override public float width(float t) {
                // Width grows linearly from 0.2 at the start to 1 at the end.
                return 0.2f + 0.8f * t;
            }

            @Override public float alpha(float t) {
                // Fades in at the start and drops near the end; for example, t = 0 gives 0, t =
                // 0.5 gives 0.7 and t = 1 gives 0.35.
                return Mth.m_14036_(t * 1.4f, 0.0f, 1.0f)
                        * Mth.m_14036_((1.0f - t) * 6.0f + 0.35f, 0.0f, 1.0f);
            }
        };
        Taper HOOK = new Taper() {
            @Override public float width(float t) {
                return 0.30f + 0.70f * Mth.m_14031_(3.1415927f * Math.min(1.0f, t * 1.15f));
            }

            @Override public float alpha(float t) {
                // Rises quickly and keeps some alpha at the tip; for example, t = 0.05 gives 0.4,
                // t = 0.5 gives 1 and t = 1 gives 0.4.
                return Math.min(1.0f, t * 8.0f) * Math.min(1.0f, (1.0f - t) * 10.0f + 0.4f);
            }
        };

        default float width(float t) {
            return 1.0f;
        }

        default float alpha(float t) {
            return 1.0f;
        }
    }

    record Color(float r, float g, float b) {
        Color mix(Color other, float amount) {
            // The amount is limited to 0..1 before m_14179_ blends each channel.
            float t = Mth.m_14036_(amount, 0.0f, 1.0f);
            return new Color(Mth.m_14179_(t, r, other.r), Mth.m_14179_(t, g, other.g),
                    Mth.m_14179_(t, b, other.b));
        }
    }

    static final Color INK = new Color(0.06f, 0.15f, 0.18f);
    static final Color INK_SOFT = new Color(0.14f, 0.27f, 0.30f);
    static final Color JADE = new Color(0.52f, 0.86f, 0.82f);
    static final Color PALE = new Color(0.84f, 0.95f, 0.92f);
    static final Color GOLD = new Color(0.96f, 0.78f, 0.44f);

    /**
     * Subclassing RenderType gives access to its protected factory and shared state constants;
     * this class is never instantiated here.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * The two types share the vertex format, QUADS mode and states, except for the m_110685_
         * argument, which is f_110139_ here and f_110136_ for glow.
         */
        static RenderType ink() {
            return m_173215_("yukong_ink", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536,
                    false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType glow() {
            return m_173215_("yukong_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536,
                    false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
