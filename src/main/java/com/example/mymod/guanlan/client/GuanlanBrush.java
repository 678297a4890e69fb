package com.example.mymod.guanlan.client;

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

/**
 * Shared drawing helpers for the Guanlan effects: camera-facing strokes,
 * sheets, rings and discs built from vertex-colored quads.
 *
 * <p>One buffer per layer, flushed by {@link #finish()}.</p>
 */
final class GuanlanBrush {
    static final Color DEEP = new Color(0.04F, 0.18F, 0.28F);
    static final Color SEA = new Color(0.10F, 0.40F, 0.52F);
    static final Color SHALLOW = new Color(0.42F, 0.76F, 0.80F);
    static final Color FOAM = new Color(0.93F, 0.98F, 0.99F);
    static final Color GLINT = new Color(1.00F, 0.93F, 0.74F);
    static final Color CYAN = new Color(0.62F, 0.92F, 0.95F);

    /** Consumer for the translucent water layer. */
    final VertexConsumer water;

    /** Consumer for the glow layer. */
    final VertexConsumer glow;

    private final Matrix4f matrix;
    private final Vec3 camera;

    /**
     * Reused per-station tables for {@link #strand}, so strokes do not
     * allocate; strokes longer than these tables are cut short.
     */
    private final float[] alphaProfile = new float[1024];
    private final float[] widthProfile = new float[1024];

    private static final RenderType WATER_TYPE = Types.water();
    private static final RenderType GLOW_TYPE = Types.glow();
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A single static set of buffers is shared by every brush; its two layers must be flushed with
     * finish before the next frame reuses them.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(WATER_TYPE, new BufferBuilder(0x20000), GLOW_TYPE, new BufferBuilder(0x10000)), new BufferBuilder(256));

    private GuanlanBrush(Matrix4f matrix, Vec3 camera) {
        this.matrix = matrix;
        this.camera = camera;
        water = BUFFERS.m_6299_(WATER_TYPE);
        glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    /** Positions are given in world space; the camera position is subtracted per vertex. */
    static GuanlanBrush begin(Matrix4f matrix, Vec3 camera) {
        return new GuanlanBrush(matrix, camera);
    }

    void finish() {
        BUFFERS.m_109912_(WATER_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() {
        return camera;
    }

    /** A stroke's width and alpha along its length, for t in [0, 1]. */
    interface Taper {
        /** Swells in the middle; the width never drops below 0.3. */
        Taper BRUSH = new Taper() {
            @Override
            public float width(float t) {
                // The input is squeezed into [0.04, 0.96], so the sine never reaches zero and the
                // ends keep some width above the 0.3 floor.
                return 0.30F + 0.70F * Mth.m_14031_((float)Math.PI * Mth.m_14036_(t * 0.92F + 0.04F, 0F, 1F));
            }

            @Override
            public float alpha(float t) {
                // Multiplying by 1.6 saturates the alpha to 1 over the middle of the stroke; it is
                // 0 at both ends.
                return Mth.m_14036_(Mth.m_14031_((float)Math.PI * t) * 1.6F, 0F, 1F);
            }
        };
        Taper FLAT = new Taper() {
        };

        /** Thin and faint at the start, growing toward the end. */
        Taper DROP = new Taper() {
            @Override
            public float width(float t) {
                return 0.15F + 0.85F * t;
            }

            @Override
            public float alpha(float t) {
                // Reaches full alpha at t = 2/3 and stays clamped at 1 after that.
                return Mth.m_14036_(t * 1.5F, 0F, 1F);
            }
        };

        default float width(float t) {
            return 1F;
        }

        default float alpha(float t) {
            return 1F;
        }
    }

    /**
     * A flat camera-facing ribbon whose alpha and width profiles come from
     * the taper.
     */
    void strand(VertexConsumer layer, Vec3[] along, int stations, Taper taper, double width, Color color, float alpha) {
        // Stations beyond the 1024-entry tables are dropped, so a longer path is drawn only up to
        // its 1024th point.
        int count = Math.min(stations, alphaProfile.length);
        for (int i = 0; i < count; i++) {
            // With a single station t stays 0 rather than dividing by zero; the two-station
            // minimum in the other overload then draws nothing.
            float t = count <= 1 ? 0F : (float)i / (count - 1);
            alphaProfile[i] = taper.alpha(t);
            widthProfile[i] = taper.width(t);
        }
        strand(layer, along, alphaProfile, widthProfile, count, width, color, alpha);
    }

    /**
     * The per-station form: alphas scale {@code alpha}, widths are fractions
     * of {@code width}. The ribbon is opaque along its centre line and fades
     * to transparent at both edges.
     */
    void strand(VertexConsumer layer, Vec3[] along, float[] alphas, float[] widths, int count, double width, Color color, float alpha) {
        // Fewer than two stations give no segment, and a near-zero overall alpha would only emit
        // invisible quads.
        if (count < 2 || alpha <= 0.003F) {
            return;
        }
        Vec3 lastSide = null;
        Vec3 lastPos = null;
        float lastAlpha = 0F;
        double lastWidth = 0D;
        for (int i = 0; i < count; i++) {
            Vec3 pos = along[i];
            // Central difference of the neighbours; at the ends the index is clamped, so the first
            // and last stations use a one-sided difference.
            Vec3 forward = along[Math.min(count - 1, i + 1)].m_82546_(along[Math.max(0, i - 1)]);
            Vec3 side = side(forward, pos, lastSide);
            float segAlpha = alpha * alphas[i];
            double hw = width * widths[i];
            // A segment is skipped only when both ends are nearly transparent, so a fade-in or
            // fade-out at either end still draws.
            if (lastPos != null && ((segAlpha > 0.002F) || (lastAlpha > 0.002F))) {
                // Each half is a quad from the opaque centre line out to a zero-alpha edge, which
                // gives the soft falloff across the width.
                quad(layer,
                        lastPos.m_82549_(lastSide.m_82490_(lastWidth)), color, 0F,
                        pos.m_82549_(side.m_82490_(hw)), color, 0F,
                        pos, color, segAlpha,
                        lastPos, color, lastAlpha);
                // the other half of the ribbon, on the opposite side of the centre line
                quad(layer,
                        lastPos, color, lastAlpha,
                        pos, color, segAlpha,
                        pos.m_82546_(side.m_82490_(hw)), color, 0F,
                        lastPos.m_82546_(lastSide.m_82490_(lastWidth)), color, 0F);
            }
            lastSide = side;
            lastPos = pos;
            lastAlpha = segAlpha;
            lastWidth = hw;
        }
    }

    /**
     * A surface between two point rows; each station's alpha factor comes
     * from {@code rows}. Segments whose both ends are nearly transparent are
     * skipped.
     */
    void sheet(VertexConsumer layer, Vec3[] inner, Vec3[] outer, float[] rows, int count,
            Color innerColor, float innerAlpha, Color outerColor, float outerAlpha) {
        // Starts at 1 because each quad joins station i-1 to station i; a count below 2 draws
        // nothing.
        for (int i = 1; i < count; i++) {
            float aInner = rows[i - 1];
            float aOuter = rows[i];
            if (aInner <= 0.002F && aOuter <= 0.002F) {
                continue;
            }
            quad(layer,
                    inner[i - 1], innerColor, innerAlpha * aInner,
                    inner[i], innerColor, innerAlpha * aOuter,
                    outer[i], outerColor, outerAlpha * aOuter,
                    outer[i - 1], outerColor, outerAlpha * aInner);
        }
    }

    /**
     * A horizontal ring between {@code inner} and {@code outer}, full alpha
     * at the middle radius and fading to transparent at both edges.
     */
    void annulus(VertexConsumer layer, Vec3 center, double inner, double outer, int sides, Color color, float alpha) {
        // The middle radius is the opaque ridge; for inner 2 and outer 4 it sits at 3.
        double core = (inner + outer) * 0.5;
        for (int i = 0; i < sides; i++) {
            // With sides = 4 the angles are 0, π/2, π and 3π/2, so the last segment closes back at
            // 2π.
            double a0 = (float)Math.PI * 2F * i / sides;
            double a1 = (float)Math.PI * 2F * (i + 1) / sides;
            Vec3 i0 = ring(center, inner, a0);
            Vec3 i1 = ring(center, inner, a1);
            Vec3 c0 = ring(center, core, a0);
            Vec3 c1 = ring(center, core, a1);
            Vec3 o0 = ring(center, outer, a0);
            Vec3 o1 = ring(center, outer, a1);
            // Two quads per side: inner edge to ridge and ridge to outer edge, each fading to zero
            // away from the ridge.
            quad(layer, i0, color, 0F, i1, color, 0F, c1, color, alpha, c0, color, alpha);
            quad(layer, c0, color, alpha, c1, color, alpha, o1, color, 0F, o0, color, 0F);
        }
    }

    /**
     * A horizontal disc, full alpha at the centre and fading to transparent
     * at the rim.
     */
    void disc(VertexConsumer layer, Vec3 center, double radius, int sides, Color color, float alpha) {
        for (int i = 0; i < sides; i++) {
            double a0 = (float)Math.PI * 2F * i / sides;
            double a1 = (float)Math.PI * 2F * (i + 1) / sides;
            // The centre is passed twice so a triangle fan piece still fits the four-vertex quad
            // mode.
            quad(layer, center, color, alpha, ring(center, radius, a0), color, 0F, ring(center, radius, a1), color, 0F, center, color, alpha);
        }
    }

    void quad(VertexConsumer layer,
            Vec3 a, Color ca, float aa,
            Vec3 b, Color cb, float ab,
            Vec3 c, Color cc, float ac,
            Vec3 d, Color cd, float ad) {
        vertex(layer, a, ca, aa);
        vertex(layer, b, cb, ab);
        vertex(layer, c, cc, ac);
        vertex(layer, d, cd, ad);
    }

    private void vertex(VertexConsumer layer, Vec3 pos, Color color, float alpha) {
        // Offsets from the camera are cast to float after subtracting, which keeps precision far
        // from the world origin.
        layer.m_252986_(matrix, (float)(pos.f_82479_ - camera.f_82479_), (float)(pos.f_82480_ - camera.f_82480_), (float)(pos.f_82481_ - camera.f_82481_))
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0F, 1F))
                .m_5752_();
    }

    private Vec3 side(Vec3 forward, Vec3 pos, Vec3 lastSide) {
        // Cross product of the path direction with the direction to the camera, so the ribbon's
        // width lies across the view.
        Vec3 raw = forward.m_82537_(camera.m_82546_(pos));
        double length = raw.m_82553_();
        // When the path points straight at the camera the cross product collapses; the previous
        // side keeps the ribbon from flipping.
        if (length < 1.0E-6) {
            if (lastSide != null) {
                return lastSide;
            }
            // Without a previous side, fall back to a side perpendicular to world up; a vertical
            // path then uses the fixed X axis.
            raw = forward.m_82537_(UP);
            length = raw.m_82553_();
            if (length < 1.0E-6) {
                return new Vec3(1, 0, 0);
            }
        }
        return raw.m_82490_(1.0 / length);
    }

    static Vec3 ring(Vec3 center, double radius, double angle) {
        return center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /** Smoothstep over [0, 1]. */
    static double smooth(double t) {
        double c = Mth.m_14008_(t, 0D, 1D);
        // Clamped before evaluation, so inputs outside [0, 1] return exactly 0 or 1.
        return c * c * (3D - 2D * c);
    }

    /** Fast-then-settle. */
    static double out(double t) {
        // Cubic ease-out: out(0.5) = 1 - 0.125 = 0.875, so most of the motion happens early.
        double c = 1D - Mth.m_14008_(t, 0D, 1D);
        return 1D - c * c * c;
    }

    record Color(float r, float g, float b) {
        Color mix(Color other, float t) {
            float k = Mth.m_14036_(t, 0F, 1F);
            return new Color(Mth.m_14179_(k, r, other.r), Mth.m_14179_(k, g, other.g), Mth.m_14179_(k, b, other.b));
        }
    }

    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /** Position-color quads with translucent blending. */
        static RenderType water() {
            return m_173215_("guanlan_water", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    0x20000,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** Position-color quads with the glow blending. */
        static RenderType glow() {
            return m_173215_("guanlan_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    0x10000,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
