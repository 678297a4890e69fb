/*
 * Draws camera-relative effect geometry into shared render buffers: glowing sprites, tapered
 * lines, ribbons, ring arcs, flat ground shapes and textured quads. begin builds a brush from a
 * pose stack and camera position. It fetches vertex consumers for an untextured matter layer and
 * an untextured glow layer from one static buffer source, and routes textured output to one render
 * type per texture and blend. Callers issue shape calls, then call finish, which passes every
 * layer through that same source in a fixed order. Each shape ends in quad, tri or texVertex,
 * which subtract the camera from each point before applying the matrix. Static helpers for color
 * mixing, easing, deterministic hashing and direction frames support the shape code.
 */
package com.example.mymod.YingJie.client.fx;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class YingJieBrush {
    /**
     * Unit axes used as fallback directions whenever a computed direction collapses to near zero
     * length, and as the two horizontal axes for ground shapes.
     */
    public static final Vec3 UP = new Vec3(0, 1, 0);
    public static final Vec3 X = new Vec3(1, 0, 0);
    public static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Exposed so callers can hand them to any shape method that takes a consumer; star and beam
     * always write to glow.
     */
    public final VertexConsumer matter;
    public final VertexConsumer glow;
    /**
     * Consulted only by texture(), once per call; brushes from begin route it to Layers.textured.
     */
    private final TextureSink textures;
    private final Matrix4f matrix;
    /**
     * Serves both as the eye point for billboards and side vectors and as the offset subtracted
     * from every vertex before the float cast, so large world coordinates become small
     * camera-relative ones.
     */
    private final Vec3 camera;

    /**
     * Chooses between the two render types built for each texture; TRANSLUCENT shares its
     * transparency shard with the matter layer and ADDITIVE with the glow layer.
     */
    public enum Blend {
        TRANSLUCENT,
        ADDITIVE
    }

    /**
     * Lets the public constructor redirect textured quads to a caller-supplied consumer per
     * texture and blend.
     */
    public interface TextureSink {
        VertexConsumer consumer(YingJieTexture texture, Blend blend);
    }

    /**
     * Holder for all render types and their buffers, filled by the static block the first time
     * Layers is touched. The static block runs before any brush or finish call can use BUFFERS,
     * and every brush shares this single buffer source.
     */
    private static final class Layers {
        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.glow();
        /**
         * EnumMaps iterate in the texture enum's declaration order, which fixes the order in which
         * finish processes the textured layers.
         */
        private static final Map<YingJieTexture, RenderType> TEX_TRANSLUCENT = new EnumMap<>(YingJieTexture.class);
        private static final Map<YingJieTexture, RenderType> TEX_ADDITIVE = new EnumMap<>(YingJieTexture.class);
        private static final MultiBufferSource.BufferSource BUFFERS;

        static {
            // Each render type gets its own BufferBuilder, so the matter, glow and textured layers
            // can all be filled during the same brush session; glow gets four times the matter
            // capacity, each textured type 1024 bytes.
            Map<RenderType, BufferBuilder> fixed = new HashMap<>();
            fixed.put(MATTER_TYPE, new BufferBuilder(65536));
            fixed.put(GLOW_TYPE, new BufferBuilder(262144));
            // Two types per texture value, so every value has an entry in both maps and textured()
            // never looks up a missing key.
            for (YingJieTexture texture : YingJieTexture.values()) {
                RenderType translucent = Types.textured(texture, false);
                RenderType additive = Types.textured(texture, true);
                TEX_TRANSLUCENT.put(texture, translucent);
                TEX_ADDITIVE.put(texture, additive);
                fixed.put(translucent, new BufferBuilder(1024));
                fixed.put(additive, new BufferBuilder(1024));
            }
            // The extra 256-byte builder is the shared fallback for any render type not in the
            // fixed map.
            BUFFERS =
                    MultiBufferSource.m_109900_(fixed, new BufferBuilder(256));
        }

        /**
         * Picks the additive or translucent map from the blend and returns the shared source's
         * consumer for that texture's type.
         */
        private static VertexConsumer textured(YingJieTexture texture, Blend blend) {
            return BUFFERS.m_6299_((blend == Blend.ADDITIVE ? TEX_ADDITIVE : TEX_TRANSLUCENT).get(texture));
        }
    }

    /**
     * Subclassing RenderType gives these factories access to its protected factory method and its
     * state shard constants.
     */
    private static final class Types extends RenderType {
        private Types(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int size,
                boolean crumbling,
                boolean sort,
                Runnable setup,
                Runnable clear
        ) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * Untextured position-and-color quads. It differs from glow only in its transparency
         * shard, which it shares with the TRANSLUCENT textured types, and in its 65536 buffer
         * size.
         */
        static RenderType matter() {
            return m_173215_(
                    "ying_jie_matter",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }

        /**
         * Same setup as matter except for the transparency shard, which is the one the ADDITIVE
         * textured types use, and a 262144 buffer size.
         */
        static RenderType glow() {
            return m_173215_(
                    "ying_jie_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    262144,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }

        /**
         * Name is the lowercase enum name plus _add or _blend, so each texture and blend pair gets
         * a distinct name; a value named FOO with additive true gives ying_jie_foo_add. The vertex
         * format and shader shard differ from the untextured types, since texVertex also writes a
         * UV per vertex.
         */
        static RenderType textured(YingJieTexture texture, boolean additive) {
            return m_173215_(
                    "ying_jie_" + texture.name().toLowerCase(Locale.ROOT) + (additive ? "_add" : "_blend"),
                    DefaultVertexFormat.f_85818_,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173101_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture.location, true, false))
                            .m_110685_(additive ? f_110136_ : f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }
    }

    /**
     * Matter and glow consumers are fetched once here from the shared source, while textured
     * consumers are looked up per texture() call through Layers::textured.
     */
    private YingJieBrush(PoseStack poseStack, Vec3 camera) {
        this(
                LevelStageMatrix.forStage(poseStack),
                camera,
                Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE),
                Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE),
                Layers::textured
        );
    }

    /**
     * Any matrix, consumers and sink may be supplied; finish still acts on the static Layers
     * buffers, not on these consumers.
     */
    public YingJieBrush(Matrix4f matrix, Vec3 camera, VertexConsumer matter, VertexConsumer glow, TextureSink textures) {
        this.matrix = matrix;
        this.camera = camera;
        this.matter = matter;
        this.glow = glow;
        this.textures = textures;
    }

    /**
     * Pair each begin with a finish; nothing drawn through the shared layers is pushed on until
     * finish runs.
     */
    public static YingJieBrush begin(PoseStack poseStack, Vec3 camera) {
        return new YingJieBrush(poseStack, camera);
    }

    /**
     * Fixed order: matter first, then translucent textures in enum order, then additive textures,
     * and glow last. Reordering these calls changes which layer is handled after which.
     */
    public void finish() {
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        for (RenderType type : Layers.TEX_TRANSLUCENT.values()) {
            Layers.BUFFERS.m_109912_(type);
        }
        for (RenderType type : Layers.TEX_ADDITIVE.values()) {
            Layers.BUFFERS.m_109912_(type);
        }
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    public Vec3 camera() {
        return this.camera;
    }

    public double distanceTo(Vec3 point) {
        return point.m_82554_(this.camera);
    }

    /**
     * Level-of-detail factor: 1 up to near, then linear from 1 down to floor across near..far, and
     * floor beyond far. Example near 8, far 24, floor 0.25, distance 16: t = 8/16 = 0.5, result 1
     * + 0.5*(0.25-1) = 0.625. The divisor is at least 1, so far <= near cannot divide by zero.
     */
    public float detail(Vec3 point, double near, double far, float floor) {
        double distance = distanceTo(point);
        if (distance <= near) {
            return 1.0F;
        }
        return Mth.m_14179_(clamp01((float) ((distance - near) / Math.max(1.0, far - near))), 1.0F, floor);
    }

    /**
     * Returns {right, up, toward-camera} as unit vectors facing the camera from center. If the
     * camera sits on center, +Z stands in for the view. If the view is straight up or down, the
     * cross with UP vanishes and X becomes right. right is UP x view and up is view x right, so
     * the three stay mutually perpendicular.
     */
    public Vec3[] billboard(Vec3 center) {
        Vec3 view = this.camera.m_82546_(center);
        if (view.m_82556_() < 1.0E-8) {
            view = Z;
        }
        view = view.m_82541_();
        Vec3 x = UP.m_82537_(view);
        if (x.m_82556_() < 1.0E-6) {
            x = X;
        }
        x = x.m_82541_();
        Vec3 y = view.m_82537_(x).m_82541_();
        return new Vec3[]{x, y, view};
    }

    /**
     * Yaw-only variant: the view is flattened to the horizontal plane, so the frame turns only
     * about the vertical axis and its up vector is always UP. A camera directly above or below
     * center falls back to +Z.
     */
    public Vec3[] upright(Vec3 center) {
        Vec3 view = this.camera.m_82546_(center);
        view = new Vec3(view.f_82479_, 0.0, view.f_82481_);
        if (view.m_82556_() < 1.0E-8) {
            view = Z;
        }
        view = view.m_82541_();
        Vec3 x = UP.m_82537_(view).m_82541_();
        return new Vec3[]{x, UP, view};
    }

    /**
     * Only basis[0] and basis[1] are read, so a billboard or upright result can be passed straight
     * in.
     */
    public static Vec3 onPlane(Vec3 center, Vec3[] basis, double u, double v) {
        return center.m_82549_(basis[0].m_82490_(u)).m_82549_(basis[1].m_82490_(v));
    }

    public static Vec3 onPlane(Vec3 center, Vec3 axisA, Vec3 axisB, double u, double v) {
        return center.m_82549_(axisA.m_82490_(u)).m_82549_(axisB.m_82490_(v));
    }

    /**
     * Soft dot as a fan of wedges. Each quad is center, rim a, rim b, center again, a degenerate
     * quad acting as a triangle, with alpha at full in the middle and 0 on the rim. Radius above
     * 1.2 uses 20 wedges, otherwise 12. The 0.003 alpha cut, used throughout, skips shapes too
     * faint to matter.
     */
    public void sprite(VertexConsumer consumer, Vec3 center, double radius, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) {
            return;
        }
        Vec3[] b = billboard(center);
        int segments = radius > 1.2 ? 20 : 12;
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855F * i / segments;
            double a1 = 6.2831855F * (i + 1) / segments;
            Vec3 pa = onPlane(center, b, Math.cos(a0) * radius, Math.sin(a0) * radius);
            Vec3 pb = onPlane(center, b, Math.cos(a1) * radius, Math.sin(a1) * radius);
            quad(consumer, center, rgb, alpha, pa, rgb, 0.0F, pb, rgb, 0.0F, center, rgb, alpha);
        }
    }

    /**
     * An optional solid disc out to core at full alpha, then a ring fading from alpha at core to 0
     * at radius; core <= 0 draws only the fade.
     */
    public void blob(VertexConsumer consumer, Vec3 center, double core, double radius, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) {
            return;
        }
        Vec3[] b = billboard(center);
        if (core > 0.0) {
            ring(consumer, center, b[0], b[1], 0.0, core, 0.0, 6.2831855F, rgb, alpha, rgb, alpha);
        }
        ring(consumer, center, b[0], b[1], core, radius, 0.0, 6.2831855F, rgb, alpha, rgb, 0.0F);
    }

    /**
     * Full camera-facing ring from inner to outer with separate edge colors; skipped only when
     * both alphas are faint or the ring has no width.
     */
    public void halo(
            VertexConsumer consumer,
            Vec3 center,
            double inner,
            double outer,
            int rgbIn,
            float alphaIn,
            int rgbOut,
            float alphaOut
    ) {
        if ((alphaIn <= 0.003F && alphaOut <= 0.003F) || outer <= inner) {
            return;
        }
        Vec3[] b = billboard(center);
        ring(consumer, center, b[0], b[1], inner, outer, 0.0, 6.2831855F, rgbIn, alphaIn, rgbOut, alphaOut);
    }

    /**
     * Has no alpha or radius check of its own; circle applies both.
     */
    public void faceCircle(
            VertexConsumer consumer,
            Vec3 center,
            double radius,
            double halfWidth,
            double from,
            double to,
            int rgb,
            float alpha
    ) {
        Vec3[] b = billboard(center);
        circle(consumer, center, b[0], b[1], radius, halfWidth, from, to, rgb, alpha);
    }

    public void glint(VertexConsumer consumer, Vec3 center, double size, int rays, double rotation, int rgb, float alpha) {
        if (alpha <= 0.003F || size <= 0.0) {
            return;
        }
        Vec3[] b = billboard(center);
        glint(consumer, center, b[0], b[1], size, rays, rotation, rgb, alpha);
    }

    /**
     * Each ray is a quad whose two tip corners coincide, giving a tapered spike 8% of size wide at
     * the base that fades to 0 at the tip. Rays are evenly spaced from rotation. With more than
     * four rays, odd-indexed rays are cut to 55% length; for rays = 8, rays 1, 3, 5 and 7 reach
     * 0.55*size. rays <= 0 draws nothing.
     */
    public void glint(
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double size,
            int rays,
            double rotation,
            int rgb,
            float alpha
    ) {
        if (alpha <= 0.003F || size <= 0.0) {
            return;
        }
        double width = size * 0.08;
        for (int i = 0; i < rays; i++) {
            double angle = rotation + 6.2831855F * i / rays;
            double length = ((i & 1) == 0 || rays <= 4) ? size : size * 0.55;
            Vec3 dir = axisA.m_82490_(Math.cos(angle)).m_82549_(axisB.m_82490_(Math.sin(angle)));
            Vec3 side = axisA.m_82490_(-Math.sin(angle)).m_82549_(axisB.m_82490_(Math.cos(angle)));
            Vec3 tip = center.m_82549_(dir.m_82490_(length));
            quad(
                    consumer,
                    center.m_82549_(side.m_82490_(width)),
                    rgb,
                    alpha,
                    tip,
                    rgb,
                    0.0F,
                    tip,
                    rgb,
                    0.0F,
                    center.m_82546_(side.m_82490_(width)),
                    rgb,
                    alpha
            );
        }
    }

    /**
     * Three glow passes in order: a wide faint sprite (1.7x size, 35% alpha), a four-ray glint
     * turned 45 degrees plus twinkle (1.9x, 55%), then a small bright core (0.55x, full alpha).
     */
    public void star(Vec3 center, double size, int core, int halo, float alpha, double twinkle) {
        if (alpha <= 0.003F) {
            return;
        }
        sprite(this.glow, center, size * 1.7, halo, alpha * 0.35F);
        glint(this.glow, center, size * 1.9, 4, Math.PI / 4 + twinkle, halo, alpha * 0.55F);
        sprite(this.glow, center, size * 0.55, core, alpha);
    }

    public void line(VertexConsumer consumer, Vec3 a, Vec3 b, double halfWidth, int rgb, float alpha) {
        line(consumer, a, b, halfWidth, halfWidth, rgb, alpha, rgb, alpha);
    }

    /**
     * Two quads meet along the segment itself, where alpha is full, and fade to 0 at the edges, so
     * the line has a soft falloff on both sides. The side vector comes from side(), keeping the
     * width facing the camera. Width may taper from halfWidthA to halfWidthB, and a segment
     * shorter than 1e-5 is skipped.
     */
    public void line(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            double halfWidthA,
            double halfWidthB,
            int rgbA,
            float alphaA,
            int rgbB,
            float alphaB
    ) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 side = side(axis, a.m_82549_(b).m_82490_(0.5), null);
        Vec3 sa = side.m_82490_(halfWidthA);
        Vec3 sb = side.m_82490_(halfWidthB);
        quad(consumer, a.m_82549_(sa), rgbA, 0.0F, b.m_82549_(sb), rgbB, 0.0F, b, rgbB, alphaB, a, rgbA, alphaA);
        quad(consumer, a, rgbA, alphaA, b, rgbB, alphaB, b.m_82546_(sb), rgbB, 0.0F, a.m_82546_(sa), rgbA, 0.0F);
    }

    /**
     * Solid body at full alpha across +-halfWidth, plus two strips that fade to 0 over a further
     * rim on each side. Like line, the width direction is chosen to face the camera.
     */
    public void bar(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            double halfWidthA,
            double halfWidthB,
            double rim,
            int rgbA,
            float alphaA,
            int rgbB,
            float alphaB
    ) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 side = side(axis, a.m_82549_(b).m_82490_(0.5), null);
        Vec3 ia = side.m_82490_(halfWidthA);
        Vec3 ib = side.m_82490_(halfWidthB);
        Vec3 oa = side.m_82490_(halfWidthA + rim);
        Vec3 ob = side.m_82490_(halfWidthB + rim);
        quad(
                consumer,
                a.m_82549_(ia),
                rgbA,
                alphaA,
                b.m_82549_(ib),
                rgbB,
                alphaB,
                b.m_82546_(ib),
                rgbB,
                alphaB,
                a.m_82546_(ia),
                rgbA,
                alphaA
        );
        quad(
                consumer,
                a.m_82549_(oa),
                rgbA,
                0.0F,
                b.m_82549_(ob),
                rgbB,
                0.0F,
                b.m_82549_(ib),
                rgbB,
                alphaB,
                a.m_82549_(ia),
                rgbA,
                alphaA
        );
        quad(
                consumer,
                a.m_82546_(ia),
                rgbA,
                alphaA,
                b.m_82546_(ib),
                rgbB,
                alphaB,
                b.m_82546_(ob),
                rgbB,
                0.0F,
                a.m_82546_(oa),
                rgbA,
                0.0F
        );
    }

    /**
     * Wide faint halo line (3.2x core width, 28% alpha) written before the bright core line, both
     * on glow.
     */
    public void beam(Vec3 a, Vec3 b, double core, int coreRgb, int haloRgb, float alpha) {
        line(this.glow, a, b, core * 3.2, haloRgb, alpha * 0.28F);
        line(this.glow, a, b, core, coreRgb, alpha);
    }

    /**
     * Polyline strip with the same soft cross-section as line. Each point's side uses the chord
     * between its neighbours, one-sided at the ends. The previous point's side is the fallback for
     * degenerate cases, so the strip does not flip. Each segment uses the stored side of its start
     * point, so consecutive segments share edges without gaps. A segment is drawn if either end is
     * visible. All arrays need at least count entries.
     */
    public void ribbon(
            VertexConsumer consumer,
            Vec3[] points,
            int count,
            float[] halfWidths,
            float[] alphas,
            int[] colors
    ) {
        if (count < 2) {
            return;
        }
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            Vec3 side = side(after.m_82546_(before), points[i], previousSide);
            // previousSide is non-null here, because it is set at the end of every pass, including
            // the first.
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 p0 = points[i - 1];
                Vec3 p1 = points[i];
                Vec3 s0 = previousSide.m_82490_(halfWidths[i - 1]);
                Vec3 s1 = side.m_82490_(halfWidths[i]);
                quad(
                        consumer,
                        p0.m_82549_(s0),
                        colors[i - 1],
                        0.0F,
                        p1.m_82549_(s1),
                        colors[i],
                        0.0F,
                        p1,
                        colors[i],
                        alphas[i],
                        p0,
                        colors[i - 1],
                        alphas[i - 1]
                );
                quad(
                        consumer,
                        p0,
                        colors[i - 1],
                        alphas[i - 1],
                        p1,
                        colors[i],
                        alphas[i],
                        p1.m_82546_(s1),
                        colors[i],
                        0.0F,
                        p0.m_82546_(s0),
                        colors[i - 1],
                        0.0F
                );
            }
            previousSide = side;
        }
    }

    /**
     * Like ribbon, but with a solid core out to bodyFraction of each half-width and a fade to 0
     * beyond it. With halfWidth 0.4 and bodyFraction 0.5, the core spans +-0.2 and fades out over
     * 0.2 to 0.4. bodyFraction is clamped to 0..1, so 0 gives a pure fade and 1 a hard-edged
     * strip.
     */
    public void band(
            VertexConsumer consumer,
            Vec3[] points,
            int count,
            float[] halfWidths,
            float[] alphas,
            int[] colors,
            float bodyFraction
    ) {
        if (count < 2) {
            return;
        }
        float body = clamp01(bodyFraction);
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            Vec3 side = side(after.m_82546_(before), points[i], previousSide);
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 p0 = points[i - 1];
                Vec3 p1 = points[i];
                Vec3 i0 = previousSide.m_82490_(halfWidths[i - 1] * body);
                Vec3 i1 = side.m_82490_(halfWidths[i] * body);
                Vec3 o0 = previousSide.m_82490_(halfWidths[i - 1]);
                Vec3 o1 = side.m_82490_(halfWidths[i]);
                int c0 = colors[i - 1];
                int c1 = colors[i];
                float a0 = alphas[i - 1];
                float a1 = alphas[i];
                quad(
                        consumer,
                        p0.m_82549_(i0),
                        c0,
                        a0,
                        p1.m_82549_(i1),
                        c1,
                        a1,
                        p1.m_82546_(i1),
                        c1,
                        a1,
                        p0.m_82546_(i0),
                        c0,
                        a0
                );
                quad(
                        consumer,
                        p0.m_82549_(o0),
                        c0,
                        0.0F,
                        p1.m_82549_(o1),
                        c1,
                        0.0F,
                        p1.m_82549_(i1),
                        c1,
                        a1,
                        p0.m_82549_(i0),
                        c0,
                        a0
                );
                quad(
                        consumer,
                        p0.m_82546_(i0),
                        c0,
                        a0,
                        p1.m_82546_(i1),
                        c1,
                        a1,
                        p1.m_82546_(o1),
                        c1,
                        0.0F,
                        p0.m_82546_(o0),
                        c0,
                        0.0F
                );
            }
            previousSide = side;
        }
    }

    /**
     * Same two-quad soft strip as line, but the caller fixes the width direction. Offsets scale
     * with side's length, so a unit side gives half-widths in world units.
     */
    public void sheet(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            Vec3 side,
            double halfWidthA,
            double halfWidthB,
            int rgbA,
            float alphaA,
            int rgbB,
            float alphaB
    ) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 sa = side.m_82490_(halfWidthA);
        Vec3 sb = side.m_82490_(halfWidthB);
        quad(consumer, a.m_82549_(sa), rgbA, 0.0F, b.m_82549_(sb), rgbB, 0.0F, b, rgbB, alphaB, a, rgbA, alphaA);
        quad(consumer, a, rgbA, alphaA, b, rgbB, alphaB, b.m_82546_(sb), rgbB, 0.0F, a.m_82546_(sa), rgbA, 0.0F);
    }

    /**
     * Caller-oriented version of bar; the fading rim quads are emitted only when rim > 0.
     */
    public void slab(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            Vec3 side,
            double halfWidthA,
            double halfWidthB,
            double rim,
            int rgbA,
            float alphaA,
            int rgbB,
            float alphaB
    ) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 ia = side.m_82490_(halfWidthA);
        Vec3 ib = side.m_82490_(halfWidthB);
        Vec3 oa = side.m_82490_(halfWidthA + rim);
        Vec3 ob = side.m_82490_(halfWidthB + rim);
        quad(consumer, a.m_82549_(ia), rgbA, alphaA, b.m_82549_(ib), rgbB, alphaB, b.m_82546_(ib), rgbB, alphaB, a.m_82546_(ia), rgbA, alphaA);
        if (rim > 0.0) {
            quad(consumer, a.m_82549_(oa), rgbA, 0.0F, b.m_82549_(ob), rgbB, 0.0F, b.m_82549_(ib), rgbB, alphaB, a.m_82549_(ia), rgbA, alphaA);
            quad(consumer, a.m_82546_(ia), rgbA, alphaA, b.m_82546_(ib), rgbB, alphaB, b.m_82546_(ob), rgbB, 0.0F, a.m_82546_(oa), rgbA, 0.0F);
        }
    }

    /**
     * Open fan: count - 1 triangles between consecutive rim points, with no wedge from the last
     * point back to the first; count < 2 draws nothing and there is no alpha check.
     */
    public void fan(VertexConsumer consumer, Vec3 center, Vec3[] rim, int count, int rgbCenter, float alphaCenter, int rgbRim, float alphaRim) {
        for (int i = 0; i < count - 1; i++) {
            tri(consumer, center, rgbCenter, alphaCenter, rim[i], rgbRim, alphaRim, rim[i + 1], rgbRim, alphaRim);
        }
    }

    /**
     * Closed fan around the average of the rim points; the modulo wrap joins the last point to the
     * first. With count 4, the triangles use rim pairs (0,1), (1,2), (2,3) and (3,0).
     */
    public void polygon(VertexConsumer consumer, Vec3[] rim, int count, int rgb, float alpha) {
        if (count < 3 || alpha <= 0.003F) {
            return;
        }
        Vec3 center = Vec3.f_82478_;
        for (int i = 0; i < count; i++) {
            center = center.m_82549_(rim[i]);
        }
        center = center.m_82490_(1.0 / count);
        for (int i = 0; i < count; i++) {
            tri(consumer, center, rgb, alpha, rim[i], rgb, alpha, rim[(i + 1) % count], rgb, alpha);
        }
    }

    /**
     * Annulus sector from angle from to to in the plane of axisA and axisB; a sweep with to < from
     * runs backwards. The segment count is ceil(span * max(outer, 0.3) * 4), clamped to 6..128. A
     * full turn with outer 2 gives ceil(50.27) = 51; outer 0.1 uses 0.3, giving ceil(7.54) = 8.
     * The inner edge takes the In colors and the outer edge the Out colors. inner 0 turns each
     * quad into a wedge.
     */
    public void ring(
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double inner,
            double outer,
            double from,
            double to,
            int rgbIn,
            float alphaIn,
            int rgbOut,
            float alphaOut
    ) {
        if ((alphaIn <= 0.003F && alphaOut <= 0.003F) || outer <= 0.0) {
            return;
        }
        double span = Math.abs(to - from);
        int segments = Mth.m_14045_((int) Math.ceil(span * Math.max(outer, 0.3) * 4.0), 6, 128);

        for (int i = 0; i < segments; i++) {
            double a = Mth.m_14139_((double) i / segments, from, to);
            double b = Mth.m_14139_((double) (i + 1) / segments, from, to);
            Vec3 da = axisA.m_82490_(Math.cos(a)).m_82549_(axisB.m_82490_(Math.sin(a)));
            Vec3 db = axisA.m_82490_(Math.cos(b)).m_82549_(axisB.m_82490_(Math.sin(b)));
            quad(
                    consumer,
                    center.m_82549_(da.m_82490_(inner)),
                    rgbIn,
                    alphaIn,
                    center.m_82549_(db.m_82490_(inner)),
                    rgbIn,
                    alphaIn,
                    center.m_82549_(db.m_82490_(outer)),
                    rgbOut,
                    alphaOut,
                    center.m_82549_(da.m_82490_(outer)),
                    rgbOut,
                    alphaOut
            );
        }
    }

    /**
     * Soft outline circle: alpha peaks on radius and fades to 0 at radius - halfWidth, which is
     * floored at 0, and at radius + halfWidth.
     */
    public void circle(VertexConsumer consumer, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double halfWidth, double from, double to, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) {
            return;
        }
        ring(consumer, center, axisA, axisB, Math.max(0.0, radius - halfWidth), radius, from, to, rgb, 0.0F, rgb, alpha);
        ring(consumer, center, axisA, axisB, radius, radius + halfWidth, from, to, rgb, alpha, rgb, 0.0F);
    }

    public void circle(VertexConsumer consumer, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double halfWidth, int rgb, float alpha) {
        circle(consumer, center, axisA, axisB, radius, halfWidth, 0.0, 6.2831855F, rgb, alpha);
    }

    /**
     * Solid annulus from inner to outer at full alpha, plus, when rim > 0, fading rings inside
     * (floored at radius 0) and outside.
     */
    public void band(
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double inner,
            double outer,
            double rim,
            double from,
            double to,
            int rgb,
            float alpha
    ) {
        if (alpha <= 0.003F || outer <= 0.0) {
            return;
        }
        ring(consumer, center, axisA, axisB, inner, outer, from, to, rgb, alpha, rgb, alpha);
        if (rim > 0.0) {
            ring(consumer, center, axisA, axisB, Math.max(0.0, inner - rim), inner, from, to, rgb, 0.0F, rgb, alpha);
            ring(consumer, center, axisA, axisB, outer, outer + rim, from, to, rgb, alpha, rgb, 0.0F);
        }
    }

    /**
     * Comet-style arc that starts at angle head and runs back by length radians, with a negative
     * length sweeping the other way. Alpha falls as (1-t)^2 and color blends from headRgb to
     * tailRgb along it. The cross-section peaks on radius and fades over halfWidth each side.
     * Segments: ceil(|length| * max(radius, 0.3) * 5), clamped to 6..64. For length pi and radius
     * 1 that is 16, and halfway along alpha is headAlpha * 0.25.
     */
    public void trail(
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double radius,
            double halfWidth,
            double head,
            double length,
            int headRgb,
            int tailRgb,
            float headAlpha
    ) {
        if (headAlpha <= 0.003F || Math.abs(length) <= 0.001) {
            return;
        }
        int segments = Mth.m_14045_((int) Math.ceil(Math.abs(length) * Math.max(radius, 0.3) * 5.0), 6, 64);
        for (int i = 0; i < segments; i++) {
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;
            double a0 = head - length * t0;
            double a1 = head - length * t1;
            float al0 = headAlpha * (1.0F - t0) * (1.0F - t0);
            float al1 = headAlpha * (1.0F - t1) * (1.0F - t1);
            int c0 = blend(headRgb, tailRgb, t0);
            int c1 = blend(headRgb, tailRgb, t1);
            Vec3 d0 = axisA.m_82490_(Math.cos(a0)).m_82549_(axisB.m_82490_(Math.sin(a0)));
            Vec3 d1 = axisA.m_82490_(Math.cos(a1)).m_82549_(axisB.m_82490_(Math.sin(a1)));
            Vec3 i0 = center.m_82549_(d0.m_82490_(radius - halfWidth));
            Vec3 o0 = center.m_82549_(d0.m_82490_(radius + halfWidth));
            Vec3 i1 = center.m_82549_(d1.m_82490_(radius - halfWidth));
            Vec3 o1 = center.m_82549_(d1.m_82490_(radius + halfWidth));
            Vec3 m0 = center.m_82549_(d0.m_82490_(radius));
            Vec3 m1 = center.m_82549_(d1.m_82490_(radius));
            quad(consumer, i0, c0, 0.0F, i1, c1, 0.0F, m1, c1, al1, m0, c0, al0);
            quad(consumer, m0, c0, al0, m1, c1, al1, o1, c1, 0.0F, o0, c0, 0.0F);
        }
    }

    /**
     * Full-turn ring from the center out, so color and alpha blend from center to edge.
     */
    public void disc(
            VertexConsumer consumer,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double radius,
            int rgbCenter,
            float alphaCenter,
            int rgbEdge,
            float alphaEdge
    ) {
        ring(consumer, center, axisA, axisB, 0.0, radius, 0.0, 6.2831855F, rgbCenter, alphaCenter, rgbEdge, alphaEdge);
    }

    /**
     * Flat in the horizontal plane at center's height, using X and Z as the axes.
     */
    public void groundCircle(VertexConsumer consumer, Vec3 center, double radius, double halfWidth, int rgb, float alpha) {
        circle(consumer, center, X, Z, radius, halfWidth, rgb, alpha);
    }

    public void groundDisc(VertexConsumer consumer, Vec3 center, double radius, int rgb, float centerAlpha, float edgeAlpha) {
        disc(consumer, center, X, Z, radius, rgb, centerAlpha, rgb, edgeAlpha);
    }

    /**
     * The width vector is the horizontal perpendicular (-dz, 0, dx) normalized, so the strip stays
     * flat even when a and b differ in height. A segment that is nearly vertical, with horizontal
     * length under 1e-5, is skipped.
     */
    public void groundStrip(VertexConsumer consumer, Vec3 a, Vec3 b, double halfWidthA, double halfWidthB, int rgbA, float alphaA, int rgbB, float alphaB) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-5 || (alphaA <= 0.003F && alphaB <= 0.003F)) {
            return;
        }
        sheet(consumer, a, b, new Vec3(-dz / length, 0.0, dx / length), halfWidthA, halfWidthB, rgbA, alphaA, rgbB, alphaB);
    }

    /**
     * Angle 0 points along +X and pi/2 along +Z, the same convention as the ground shapes above.
     */
    public static Vec3 ground(Vec3 center, double radius, double angle) {
        return center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /**
     * Corners get UV (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that order, so the corner order decides
     * how the image maps. The consumer comes from the sink on every call.
     */
    public void texture(
            YingJieTexture texture,
            Blend blend,
            Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3,
            float u0, float v0, float u1, float v1,
            int rgb, float alpha
    ) {
        if (alpha <= 0.003F) {
            return;
        }
        VertexConsumer consumer = this.textures.consumer(texture, blend);
        texVertex(consumer, corner0, rgb, alpha, u0, v0);
        texVertex(consumer, corner1, rgb, alpha, u1, v0);
        texVertex(consumer, corner2, rgb, alpha, u1, v1);
        texVertex(consumer, corner3, rgb, alpha, u0, v1);
    }

    /**
     * Corners run -u-v, +u-v, +u+v, -u+v over the full 0..1 UV range, which puts v = 0 on the
     * -axisV side.
     */
    public void texturePlane(
            YingJieTexture texture,
            Blend blend,
            Vec3 center,
            Vec3 axisU,
            Vec3 axisV,
            double halfU,
            double halfV,
            int rgb,
            float alpha
    ) {
        Vec3 u = axisU.m_82490_(halfU);
        Vec3 v = axisV.m_82490_(halfV);
        texture(
                texture,
                blend,
                center.m_82546_(u).m_82546_(v),
                center.m_82549_(u).m_82546_(v),
                center.m_82549_(u).m_82549_(v),
                center.m_82546_(u).m_82549_(v),
                0.0F, 0.0F, 1.0F, 1.0F,
                rgb,
                alpha
        );
    }

    /**
     * u and v are the X and Z axes turned by rotation about the vertical; rotation 0 gives u = +X
     * and v = +Z.
     */
    public void textureGround(
            YingJieTexture texture,
            Blend blend,
            Vec3 center,
            double halfSize,
            double rotation,
            int rgb,
            float alpha
    ) {
        Vec3 u = new Vec3(Math.cos(rotation), 0.0, Math.sin(rotation));
        Vec3 v = new Vec3(-Math.sin(rotation), 0.0, Math.cos(rotation));
        texturePlane(texture, blend, center, u, v, halfSize, halfSize, rgb, alpha);
    }

    /**
     * Turns the billboard frame in its own plane by rotation. Passing -up as axisV puts the
     * texture's v = 0 edge toward up, so rotation 0 shows the image upright to the camera.
     */
    public void textureBillboard(
            YingJieTexture texture,
            Blend blend,
            Vec3 center,
            double halfWidth,
            double halfHeight,
            double rotation,
            int rgb,
            float alpha
    ) {
        Vec3[] b = billboard(center);
        double c = Math.cos(rotation);
        double s = Math.sin(rotation);
        Vec3 right = b[0].m_82490_(c).m_82549_(b[1].m_82490_(s));
        Vec3 up = b[1].m_82490_(c).m_82546_(b[0].m_82490_(s));
        texturePlane(texture, blend, center, right, up.m_82490_(-1.0), halfWidth, halfHeight, rgb, alpha);
    }

    /**
     * Same as vertex but also writes a UV. Color is unpacked from 0xRRGGBB into 0..1 channels, the
     * high byte is ignored, and alpha is clamped to 0..1, so callers may scale alpha above 1.
     */
    private void texVertex(VertexConsumer consumer, Vec3 point, int rgb, float alpha, float u, float v) {
        consumer.m_252986_(
                        this.matrix,
                        (float) (point.f_82479_ - this.camera.f_82479_),
                        (float) (point.f_82480_ - this.camera.f_82480_),
                        (float) (point.f_82481_ - this.camera.f_82481_)
                )
                .m_85950_(
                        ((rgb >> 16) & 255) / 255.0F,
                        ((rgb >> 8) & 255) / 255.0F,
                        (rgb & 255) / 255.0F,
                        Mth.m_14036_(alpha, 0.0F, 1.0F)
                )
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Writes four vertices in order; every render type here uses QUADS mode, so each four vertices
     * make one quad.
     */
    public void quad(
            VertexConsumer consumer,
            Vec3 corner0,
            int color0,
            float alpha0,
            Vec3 corner1,
            int color1,
            float alpha1,
            Vec3 corner2,
            int color2,
            float alpha2,
            Vec3 corner3,
            int color3,
            float alpha3
    ) {
        vertex(consumer, corner0, color0, alpha0);
        vertex(consumer, corner1, color1, alpha1);
        vertex(consumer, corner2, color2, alpha2);
        vertex(consumer, corner3, color3, alpha3);
    }

    /**
     * The third corner is repeated as a fourth vertex, producing a zero-area edge, so triangles
     * can go into the QUADS-mode buffers.
     */
    public void tri(
            VertexConsumer consumer,
            Vec3 corner0,
            int color0,
            float alpha0,
            Vec3 corner1,
            int color1,
            float alpha1,
            Vec3 corner2,
            int color2,
            float alpha2
    ) {
        quad(consumer, corner0, color0, alpha0, corner1, color1, alpha1, corner2, color2, alpha2, corner2, color2, alpha2);
    }

    /**
     * Camera subtraction happens in double before the float cast, keeping precision far from the
     * world origin.
     */
    private void vertex(VertexConsumer consumer, Vec3 point, int rgb, float alpha) {
        consumer.m_252986_(
                        this.matrix,
                        (float) (point.f_82479_ - this.camera.f_82479_),
                        (float) (point.f_82480_ - this.camera.f_82480_),
                        (float) (point.f_82481_ - this.camera.f_82481_)
                )
                .m_85950_(
                        ((rgb >> 16) & 255) / 255.0F,
                        ((rgb >> 8) & 255) / 255.0F,
                        (rgb & 255) / 255.0F,
                        Mth.m_14036_(alpha, 0.0F, 1.0F)
                )
                .m_5752_();
    }

    // 与切线垂直、朝向摄像机的单位侧向量；退化时依次回退到 fallback、切线×UP、X
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 fallback) {
        Vec3 toCamera = this.camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(toCamera);
        double length = side.m_82553_();
        // Degenerate when the camera lies on the tangent line, for example looking straight down a
        // beam; ribbons then reuse the previous point's side rather than jumping to a new
        // direction.
        if (length < 1.0E-6) {
            if (fallback != null) {
                return fallback;
            }
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0E-6) {
                return X;
            }
        }
        return side.m_82490_(1.0 / length);
    }

    /**
     * Per-channel linear mix with rounding; the high byte is dropped. blend(0xFF0000, 0x0000FF,
     * 0.5) gives red and blue both round(127.5) = 128, so 0x800080.
     */
    public static int blend(int first, int second, float amount) {
        float t = Mth.m_14036_(amount, 0.0F, 1.0F);
        int r = Math.round(((first >> 16) & 255) * (1.0F - t) + ((second >> 16) & 255) * t);
        int g = Math.round(((first >> 8) & 255) * (1.0F - t) + ((second >> 8) & 255) * t);
        int b = Math.round((first & 255) * (1.0F - t) + (second & 255) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Evenly spaced color stops, and at least one is needed. With three stops, t = 0.75 scales to
     * 1.5 and mixes stops 1 and 2 at 0.5. t = 1 scales to 2, the index is capped at 1 and the mix
     * amount is 1, so the result is exactly the last stop.
     */
    public static int ramp(float t, int... stops) {
        if (stops.length == 1) {
            return stops[0];
        }
        float scaled = Mth.m_14036_(t, 0.0F, 1.0F) * (stops.length - 1);
        int index = Math.min(stops.length - 2, (int) scaled);
        return blend(stops[index], stops[index + 1], scaled - index);
    }

    /**
     * Multiplies each channel and clamps it to 0..255, so brightening saturates; 0x80 times 1.5
     * gives 192. The high byte is dropped.
     */
    public static int scale(int rgb, float factor) {
        int r = Mth.m_14045_(Math.round(((rgb >> 16) & 255) * factor), 0, 255);
        int g = Mth.m_14045_(Math.round(((rgb >> 8) & 255) * factor), 0, 255);
        int b = Mth.m_14045_(Math.round((rgb & 255) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    public static float clamp01(float value) {
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /**
     * Smoothstep 3v^2 - 2v^3 on the clamped input; 0.25 gives 0.15625.
     */
    public static float smooth(float value) {
        float v = clamp01(value);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Cubic ease-out, fast at first; 0.5 gives 0.875.
     */
    public static float easeOut(float value) {
        float inverse = 1.0F - clamp01(value);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Cubic ease-in, the mirror of easeOut; 0.5 gives 0.125.
     */
    public static float easeIn(float value) {
        float v = clamp01(value);
        return v * v * v;
    }

    /**
     * Ease-out that overshoots past 1 before settling: 0 maps to 0, 0.5 to about 1.0877, and 1 to
     * exactly 1.
     */
    public static float easeOutBack(float value) {
        float t = clamp01(value) - 1.0F;
        return 1.0F + t * t * (2.70158F * t + 1.70158F);
    }

    /**
     * Progress of time through a window, clamped to 0..1; time 15, start 10, length 20 gives 0.25.
     * length is floored at 1e-4 to avoid division by zero.
     */
    public static float span(double time, double start, double length) {
        return clamp01((float) ((time - start) / Math.max(1.0E-4, length)));
    }

    /**
     * Zero outside 0..life, a smoothstep fade-in over in, and a smoothstep fade-out over the last
     * out of life. With life 40, in 5, out 10 and age 35, the fade-in is 1 and the fade-out is 1 -
     * smooth(0.5) = 0.5, so the result is 0.5.
     */
    public static float envelope(double age, double life, double in, double out) {
        if (age < 0.0 || age > life) return 0.0F;
        return smooth((float) (age / Math.max(0.001, in))) *
                (1.0F - smooth((float) ((age - (life - out)) / Math.max(0.001, out))));
    }

    // 由 seed 与 index 确定的伪随机值，范围 [0, 1)
    public static float hash(long seed, int index) {
        // Seed and index are combined and mixed with the given constants. The top 24 bits divided
        // by 2^24 give [0, 1) at a resolution a float can hold exactly.
        long x = seed * -7046029254386353131L + index * -4417276706812531889L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        x ^= x >>> 29;
        return (x >>> 40) / 16777216.0F;
    }

    /**
     * Maps hash onto [-1, 1).
     */
    public static float signedHash(long seed, int index) {
        return hash(seed, index) * 2.0F - 1.0F;
    }

    /**
     * Horizontal right-angle turn of forward about the vertical: (x, z) becomes (-z, x), so +X
     * gives +Z. Any vertical component is dropped, and a vertical or zero forward falls back to X.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        return side.m_82556_() < 1.0E-8 ? X : side.m_82541_();
    }

    /**
     * axis x UP, or axis x X when axis is parallel to UP, normalized.
     */
    public static Vec3 perpendicular(Vec3 axis) {
        Vec3 side = axis.m_82537_(UP);
        if (side.m_82556_() < 1.0E-6) {
            side = axis.m_82537_(X);
        }
        return side.m_82541_();
    }

    /**
     * Drops the vertical component and normalizes; a vertical or zero direction yields Z.
     */
    public static Vec3 horizontal(Vec3 direction) {
        Vec3 flat = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        return flat.m_82556_() < 1.0E-8 ? Z : flat.m_82541_();
    }

    /**
     * Rodrigues rotation of v about axis by angle; axis must be unit length. Rotating X about UP
     * by pi/2 gives UP x X = (0, 0, -1).
     */
    public static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return v.m_82490_(c).m_82549_(axis.m_82537_(v).m_82490_(s))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - c)));
    }
}
