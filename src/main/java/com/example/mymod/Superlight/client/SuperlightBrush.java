/*
 * Writes soft, translucent shapes as QUADS vertices for two render types. begin builds a brush
 * that holds a matrix from LevelStageMatrix.forStage, the camera position, and consumers for the
 * matter and glow types taken from one static buffer source. Drawing calls reduce to quad or tri
 * and then to vertex, which writes each point relative to the camera. finish calls m_109912_ for
 * both types. Shapes fade out by giving edge vertices alpha 0 and inner vertices the full alpha.
 */
package com.example.mymod.Superlight.client;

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
 * Use in the order begin, drawing calls, finish; matrix and camera are fixed at construction, so
 * every vertex from one brush uses the same pair.
 */
public final class SuperlightBrush {
    public static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    public static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    public static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /**
     * These are public so callers can pass them as out; star and beam always draw into glow.
     */
    public final VertexConsumer matter;
    public final VertexConsumer glow;
    private final Matrix4f matrix;
    private final Vec3 camera;
    private SuperlightBrush(PoseStack stack, Vec3 camera) {
        this(LevelStageMatrix.forStage(stack), camera, Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE),
                Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE));
    }
    SuperlightBrush(Matrix4f matrix, Vec3 camera, VertexConsumer matter, VertexConsumer glow) {
        this.matrix = matrix;
        this.camera = camera;
        this.matter = matter;
        this.glow = glow;
    }
    public static SuperlightBrush begin(PoseStack stack, Vec3 camera) {
        return new SuperlightBrush(stack, camera);
    }
    /**
     * BUFFERS is static, so this acts on whatever any brush has written to these two types.
     */
    public void finish() {
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }
    public Vec3 camera() {
        return camera;
    }
    /**
     * Returns {u, v, normal}, with normal pointing from center toward the camera. If the camera
     * sits at center, normal becomes Z; if normal lines up with UP, u becomes X, so the basis
     * stays defined.
     */
    public Vec3[] billboard(Vec3 center) {
        Vec3 normal = camera.m_82546_(center);
        if (normal.m_82556_() < 1.0E-8) {
            normal = Z;
        }
        normal = normal.m_82541_();
        Vec3 u = UP.m_82537_(normal);
        if (u.m_82556_() < 1.0E-6) {
            u = X;
        }
        u = u.m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();
        return new Vec3[] {u, v, normal};
    }
    public static Vec3 onPlane(Vec3 center, Vec3[] basis, double u, double v) {
        return center.m_82549_(basis[0].m_82490_(u)).m_82549_(basis[1].m_82490_(v));
    }
    /**
     * Each slice is a quad whose first and last vertices are center, so it draws a triangle with
     * full alpha at the center and zero at the rim; radius 1.5 gets 20 slices and radius 0.5 gets
     * 12.
     */
    public void sprite(VertexConsumer out, Vec3 center, double radius, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) return;
        Vec3[] basis = billboard(center);
        int sides = radius > 1.2 ? 20 : 12;
        for (int i = 0; i < sides; i++) {
            double ang0 = 6.2831855F * i / sides;
            double ang1 = 6.2831855F * (i + 1) / sides;
            Vec3 outer0 = onPlane(center, basis, Math.cos(ang0) * radius, Math.sin(ang0) * radius);
            Vec3 outer1 = onPlane(center, basis, Math.cos(ang1) * radius, Math.sin(ang1) * radius);
            quad(out, center, rgb, alpha, outer0, rgb, 0.0F, outer1, rgb, 0.0F, center, rgb, alpha);
        }
    }
    /**
     * Skipped when both alphas are near zero or when outer does not exceed inner.
     */
    public void halo(VertexConsumer out, Vec3 center, double inner, double outer, int inRgb,
                         float inAlpha, int outRgb, float outAlpha) {
        if ((inAlpha <= 0.003F && outAlpha <= 0.003F) || outer <= inner) return;
        Vec3[] basis = billboard(center);
        ring(out, center, basis[0], basis[1], inner, outer, 0.0, 6.2831854820251465, inRgb, inAlpha, outRgb, outAlpha);
    }
    public void faceCircle(VertexConsumer out, Vec3 center, double radius, double width, double start, double end,
                               int rgb, float alpha) {
        Vec3[] basis = billboard(center);
        circle(out, center, basis[0], basis[1], radius, width, start, end, rgb, alpha);
    }
    /**
     * Each ray is a quad with both middle vertices on the tip, giving a tapered spike with base
     * half-width radius * 0.08 that fades to alpha 0 at the tip; a hub sprite of radius * 0.24
     * follows.
     */
    public void glint(VertexConsumer out, Vec3 center, double radius, int rays, double roll, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) return;
        Vec3[] basis = billboard(center);
        double widthAtOrigin = radius * 0.08;
        for (int i = 0; i < rays; i++) {
            double angle = roll + 6.2831855F * i / rays;
            // Odd rays are cut to 0.55 of radius only when there are more than 4 rays: with 8,
            // rays 1, 3, 5 and 7 are short; with 4, none are.
            double reach = (i & 1) != 0 && rays > 4 ? radius * 0.55 : radius;
            Vec3 direction = basis[0].m_82490_(Math.cos(angle)).m_82549_(basis[1].m_82490_(Math.sin(angle)));
            Vec3 side = basis[0].m_82490_(-Math.sin(angle)).m_82549_(basis[1].m_82490_(Math.cos(angle)));
            Vec3 tip = center.m_82549_(direction.m_82490_(reach));
            quad(out, center.m_82549_(side.m_82490_(widthAtOrigin)), rgb, alpha,
                    tip, rgb, 0.0F,
                    tip, rgb, 0.0F,
                    center.m_82546_(side.m_82490_(widthAtOrigin)), rgb, alpha);
        }
        sprite(out, center, radius * 0.24, rgb, alpha);
    }
    /**
     * Draws a faint wide sprite, then a four-ray glint turned by PI / 4 plus roll, then a bright
     * core, all into glow.
     */
    public void star(Vec3 center, double radius, int coreRgb, int haloRgb, float alpha, double roll) {
        if (alpha <= 0.003F) return;
        sprite(glow, center, radius * 1.7, haloRgb, alpha * 0.35F);
        glint(glow, center, radius * 1.9, 4, Math.PI * 0.25 + roll, haloRgb, alpha * 0.55F);
        sprite(glow, center, radius * 0.55, coreRgb, alpha);
    }
    public void line(VertexConsumer out, Vec3 start, Vec3 end, double width, int rgb, float alpha) {
        line(out, start, end, width, width, rgb, alpha, rgb, alpha);
    }
    /**
     * Two quads meet on the centre line, where alpha is full, and reach out by the width on each
     * side to zero-alpha edges, so each width is a half-width.
     */
    public void line(VertexConsumer out, Vec3 start, Vec3 end, double startWidth, double endWidth,
                         int startRgb, float startAlpha, int endRgb, float endAlpha) {
        if (startAlpha <= 0.003F && endAlpha <= 0.003F) return;
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-10) return;
        Vec3 middle = start.m_82549_(end).m_82490_(0.5);
        // One side is used for the whole segment, taken at the midpoint; null means side falls
        // back to UP.
        Vec3 side = side(axis, middle, null);
        Vec3 startOffset = side.m_82490_(startWidth);
        Vec3 endOffset = side.m_82490_(endWidth);
        Vec3 startLeft = start.m_82549_(startOffset);
        Vec3 endLeft = end.m_82549_(endOffset);
        Vec3 startRight = start.m_82546_(startOffset);
        Vec3 endRight = end.m_82546_(endOffset);
        quad(out, startLeft, startRgb, 0.0F, endLeft, endRgb, 0.0F, end, endRgb, endAlpha,
                start, startRgb, startAlpha);
        quad(out, start, startRgb, startAlpha, end, endRgb, endAlpha, endRight, endRgb, 0.0F,
                startRight, startRgb, 0.0F);
    }
    public void beam(Vec3 start, Vec3 end, double width, int coreRgb, int haloRgb, float alpha) {
        line(glow, start, end, width * 3.2, haloRgb, alpha * 0.28F);
        line(glow, start, end, width, coreRgb, alpha);
    }
    /**
     * Draws a strip through the first count points with per-point widths, alphas and colours; each
     * array must be at least count long. Segment i joins point i - 1 and point i using each
     * point's own side, so neighbouring segments share edges.
     */
    public void ribbon(VertexConsumer out, Vec3[] points, int count, float[] widths, float[] alphas, int[] colors) {
        if (count < 2) return;
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            // Clamping the indices makes the tangents at both ends one-sided.
            Vec3 prev = points[Math.max(0, i - 1)];
            Vec3 next = points[Math.min(count - 1, i + 1)];
            Vec3 tangent = next.m_82546_(prev);
            // Passing previousSide lets a point whose tangent lines up with the view reuse the
            // last side; at i = 0 it is null.
            Vec3 side = side(tangent, points[i], previousSide);
            // previousSide is already set whenever i > 0; a segment is skipped only if both of its
            // ends are near zero alpha.
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 a = points[i - 1];
                Vec3 b = points[i];
                Vec3 offsetA = previousSide.m_82490_(widths[i - 1]);
                Vec3 offsetB = side.m_82490_(widths[i]);
                quad(out, a.m_82549_(offsetA), colors[i - 1], 0.0F, b.m_82549_(offsetB), colors[i], 0.0F,
                        b, colors[i], alphas[i], a, colors[i - 1], alphas[i - 1]);
                quad(out, a, colors[i - 1], alphas[i - 1], b, colors[i], alphas[i],
                        b.m_82546_(offsetB), colors[i], 0.0F, a.m_82546_(offsetA), colors[i - 1], 0.0F);
            }
            previousSide = side;
        }
    }
    /**
     * Works like line, but side comes from the caller and is not normalised, so its length scales
     * both widths.
     */
    public void sheet(VertexConsumer out, Vec3 start, Vec3 end, Vec3 side, double startWidth, double endWidth,
                          int startRgb, float startAlpha, int endRgb, float endAlpha) {
        if (startAlpha <= 0.003F && endAlpha <= 0.003F) return;
        Vec3 startOffset = side.m_82490_(startWidth);
        Vec3 endOffset = side.m_82490_(endWidth);
        Vec3 startLeft = start.m_82549_(startOffset);
        Vec3 endLeft = end.m_82549_(endOffset);
        Vec3 startRight = start.m_82546_(startOffset);
        Vec3 endRight = end.m_82546_(endOffset);
        quad(out, startLeft, startRgb, 0.0F, endLeft, endRgb, 0.0F, end, endRgb, endAlpha,
                start, startRgb, startAlpha);
        quad(out, start, startRgb, startAlpha, end, endRgb, endAlpha, endRight, endRgb, 0.0F,
                startRight, startRgb, 0.0F);
    }
    /**
     * Emits count - 1 triangles between consecutive ring points; the last point is not joined back
     * to the first.
     */
    public void fan(VertexConsumer out, Vec3 center, Vec3[] ring, int count,
                        int centerRgb, float centerAlpha, int edgeRgb, float edgeAlpha) {
        for (int i = 0; i < count - 1; i++) {
            tri(out, center, centerRgb, centerAlpha, ring[i], edgeRgb, edgeAlpha,
                    ring[i + 1], edgeRgb, edgeAlpha);
        }
    }
    /**
     * Draws an annulus arc from start to end in the u, v plane, one quad per segment; the inner
     * edge uses inRgb and inAlpha and the outer edge uses outRgb and outAlpha.
     */
    public void ring(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double inner, double outer, double start, double end,
                         int inRgb, float inAlpha, int outRgb, float outAlpha) {
        if ((inAlpha <= 0.003F && outAlpha <= 0.003F) || outer <= 0.0) return;
        double span = Math.abs(end - start);
        // The segment count grows with arc length: a full turn at outer 1.0 gives ceil(25.13) =
        // 26; an outer under 0.3 counts as 0.3, so outer 0.1 gives 8; the result is held between 6
        // and 96.
        int segments = Mth.m_14045_((int) Math.ceil(span * Math.max(outer, 0.3) * 4.0), 6, 96);
        for (int i = 0; i < segments; i++) {
            double ang0 = Mth.m_14139_(i / (double) segments, start, end);
            double ang1 = Mth.m_14139_((i + 1) / (double) segments, start, end);
            Vec3 direction0 = u.m_82490_(Math.cos(ang0)).m_82549_(v.m_82490_(Math.sin(ang0)));
            Vec3 direction1 = u.m_82490_(Math.cos(ang1)).m_82549_(v.m_82490_(Math.sin(ang1)));
            quad(out,
                    center.m_82549_(direction0.m_82490_(inner)), inRgb, inAlpha,
                    center.m_82549_(direction1.m_82490_(inner)), inRgb, inAlpha,
                    center.m_82549_(direction1.m_82490_(outer)), outRgb, outAlpha,
                    center.m_82549_(direction0.m_82490_(outer)), outRgb, outAlpha);
        }
    }
    /**
     * Alpha peaks on radius: one ring fades in from radius - width (never below 0) and the other
     * fades out to radius + width.
     */
    public void circle(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double radius, double width,
                           double start, double end, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) return;
        ring(out, center, u, v, Math.max(0.0, radius - width), radius, start, end, rgb, 0.0F, rgb, alpha);
        ring(out, center, u, v, radius, radius + width, start, end, rgb, alpha, rgb, 0.0F);
    }
    public void circle(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double radius, double width, int rgb, float alpha) {
        circle(out, center, u, v, radius, width, 0.0, 6.2831854820251465, rgb, alpha);
    }
    /**
     * Draws an arc running back from latest by span, with colour moving from latestRgb to
     * oldestRgb; like line, each segment is split into quads on either side of the radius line. A
     * span of PI at radius 1.0 gives ceil(15.71) = 16 segments.
     */
    public void trail(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double radius, double width,
                          double latest, double span, int latestRgb, int oldestRgb, float alpha) {
        if (alpha <= 0.003F || span <= 0.001) return;
        int segments = Mth.m_14045_((int) Math.ceil(span * Math.max(radius, 0.3) * 5.0), 6, 64);
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            double ang0 = latest - span * t0;
            double ang1 = latest - span * t1;
            // Alpha falls with the square of the distance along the trail, so t0 = 0.5 gives a
            // quarter of alpha.
            float a0 = alpha * (1.0F - t0) * (1.0F - t0);
            float a1 = alpha * (1.0F - t1) * (1.0F - t1);
            int c0 = blend(latestRgb, oldestRgb, t0);
            int c1 = blend(latestRgb, oldestRgb, t1);
            Vec3 direction0 = u.m_82490_(Math.cos(ang0)).m_82549_(v.m_82490_(Math.sin(ang0)));
            Vec3 direction1 = u.m_82490_(Math.cos(ang1)).m_82549_(v.m_82490_(Math.sin(ang1)));
            Vec3 inner0 = center.m_82549_(direction0.m_82490_(radius - width));
            Vec3 outer0 = center.m_82549_(direction0.m_82490_(radius + width));
            Vec3 inner1 = center.m_82549_(direction1.m_82490_(radius - width));
            Vec3 outer1 = center.m_82549_(direction1.m_82490_(radius + width));
            Vec3 center0 = center.m_82549_(direction0.m_82490_(radius));
            Vec3 center1 = center.m_82549_(direction1.m_82490_(radius));
            quad(out, inner0, c0, 0.0F, inner1, c1, 0.0F, center1, c1, a1, center0, c0, a0);
            quad(out, center0, c0, a0, center1, c1, a1, outer1, c1, 0.0F, outer0, c0, 0.0F);
        }
    }
    /**
     * An inner radius of 0 collapses each quad's inner edge onto center.
     */
    public void disc(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double radius,
                         int centerRgb, float centerAlpha, int edgeRgb, float edgeAlpha) {
        ring(out, center, u, v, 0.0, radius, 0.0, 6.2831854820251465, centerRgb, centerAlpha, edgeRgb, edgeAlpha);
    }
    public void sector(VertexConsumer out, Vec3 center, Vec3 u, Vec3 v, double radius, double start, double end,
                           int rgb, float centerAlpha, float edgeAlpha) {
        ring(out, center, u, v, 0.0, radius, start, end, rgb, centerAlpha, rgb, edgeAlpha);
    }
    /**
     * Using X and Z as the basis lays the shape flat in the horizontal plane.
     */
    public void groundCircle(VertexConsumer out, Vec3 center, double radius, double width, int rgb, float alpha) {
        circle(out, center, X, Z, radius, width, rgb, alpha);
    }
    public void groundDisc(VertexConsumer out, Vec3 center, double radius, int rgb, float centerAlpha, float edgeAlpha) {
        disc(out, center, X, Z, radius, rgb, centerAlpha, rgb, edgeAlpha);
    }
    public void groundStrip(VertexConsumer out, Vec3 start, Vec3 end, double startWidth, double endWidth,
                                int startRgb, float startAlpha, int endRgb, float endAlpha) {
        double dx = end.f_82479_ - start.f_82479_;
        double dz = end.f_82481_ - start.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-5 || startAlpha <= 0.003F && endAlpha <= 0.003F) return;
        // Only the horizontal direction counts: (0, 0, 0) to (3, 0, 4) gives length 5 and side
        // (-0.8, 0, 0.6).
        Vec3 side = new Vec3(-dz / length, 0.0, dx / length);
        sheet(out, start, end, side, startWidth, endWidth, startRgb, startAlpha, endRgb, endAlpha);
    }
    public static Vec3 ground(Vec3 center, double radius, double angle) {
        return center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }
    public void quad(VertexConsumer out, Vec3 p0, int rgb0, float alpha0, Vec3 p1, int rgb1, float alpha1,
                         Vec3 p2, int rgb2, float alpha2, Vec3 p3, int rgb3, float alpha3) {
        vertex(out, p0, rgb0, alpha0);
        vertex(out, p1, rgb1, alpha1);
        vertex(out, p2, rgb2, alpha2);
        vertex(out, p3, rgb3, alpha3);
    }
    /**
     * Repeats p2 as the fourth vertex so that a triangle fits the quad stream.
     */
    public void tri(VertexConsumer out, Vec3 p0, int rgb0, float alpha0, Vec3 p1, int rgb1, float alpha1,
                        Vec3 p2, int rgb2, float alpha2) {
        quad(out, p0, rgb0, alpha0, p1, rgb1, alpha1, p2, rgb2, alpha2, p2, rgb2, alpha2);
    }
    private void vertex(VertexConsumer out, Vec3 point, int rgb, float alpha) {
        // Colour is read as 0xRRGGBB, so 0xFF8000 gives 1.0, 0.502, 0.0; bits above 24 are ignored
        // and alpha is clamped to 0..1.
        out.m_252986_(matrix, (float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_)).m_85950_(
                        ((rgb >> 16) & 0xFF) / 255.0F,
                        ((rgb >> 8) & 0xFF) / 255.0F,
                        (rgb & 0xFF) / 255.0F,
                Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }
    /**
     * Builds a unit side from tangent and the direction to the camera; when that is near zero, it
     * uses fallback if given, otherwise tangent with UP, otherwise X.
     */
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 fallback) {
        Vec3 toCamera = camera.m_82546_(point);
        Vec3 side = tangent.m_82537_(toCamera);
        double length = side.m_82553_();
        if (length < 1.0E-6) {
            if (fallback != null) return fallback;
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0E-6) return X;
        }
        return side.m_82490_(1.0 / length);
    }
    /**
     * Mixes each channel linearly with amount clamped: 0xFF0000 to 0x0000FF at 0.5 gives
     * round(127.5) = 128 for red and blue, so 0x800080.
     */
    public static int blend(int from, int to, float amount) {
        float t = Mth.m_14036_(amount, 0.0F, 1.0F);
        int red = Math.round(((from >> 16) & 0xFF) * (1.0F - t) + ((to >> 16) & 0xFF) * t);
        int green = Math.round(((from >> 8) & 0xFF) * (1.0F - t) + ((to >> 8) & 0xFF) * t);
        int blue = Math.round((from & 0xFF) * (1.0F - t) + (to & 0xFF) * t);
        return (red << 16) | (green << 8) | blue;
    }
    /**
     * With three colours, t = 0.75 scales to 1.5 and mixes colors[1] and colors[2] evenly; t = 1
     * scales to 2, and the min holds index at 1, so the result is colors[2] without reading past
     * the end.
     */
    public static int ramp(float t, int... colors) {
        if (colors.length == 1) return colors[0];
        float scaled = Mth.m_14036_(t, 0.0F, 1.0F) * (colors.length - 1);
        int index = Math.min(colors.length - 2, (int) scaled);
        return blend(colors[index], colors[index + 1], scaled - index);
    }
    public static float clamp01(float value) {
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }
    /**
     * An input of 0.5 stays 0.5, 0.25 becomes 0.15625, and the slope is zero at both ends.
     */
    public static float smooth(float value) {
        float t = clamp01(value);
        return t * t * (3.0F - 2.0F * t);
    }
    /**
     * An input of 0.5 gives 0.875 here and 0.125 in easeIn.
     */
    public static float easeOut(float value) {
        float r = 1.0F - clamp01(value);
        return 1.0F - r * r * r;
    }
    public static float easeIn(float value) {
        float t = clamp01(value);
        return t * t * t;
    }
    /**
     * value 3, start 1 and length 4 give 0.5; length is floored at 0.0001 so a zero length does
     * not divide by zero.
     */
    public static float span(double value, double start, double length) {
        return clamp01((float) ((value - start) / Math.max(0.0001, length)));
    }
    /**
     * Returns zero outside 0..total. With total 20 and both fades 5, age 2.5 gives 0.5, and age 18
     * gives 1 - smooth(0.6) = 0.352.
     */
    public static float envelope(double age, double total, double fadeIn, double fadeOut) {
        if (age < 0.0 || age > total) return 0.0F;
        float in = smooth((float) (age / Math.max(0.001, fadeIn)));
        float out = 1.0F - smooth((float) ((age - (total - fadeOut)) / Math.max(0.001, fadeOut)));
        return in * out;
    }
    // Mixes seed and salt into a pseudo-random value in [0, 1).
    public static float hash(long seed, int salt) {
        // Long overflow wraps, and the multiply and xor-shift steps spread each input bit across
        // the word.
        long value = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        value ^= value >>> 31;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 29;
        // Takes the top 24 bits over 2^24, so the largest result is (2^24 - 1) / 2^24.
        return ((value >>> 40) & 0xFFFFFFL) / (float) (1 << 24);
    }
    /**
     * Returns (-z, 0, x) normalised, or X when facing has no horizontal part.
     */
    public static Vec3 right(Vec3 facing) {
        Vec3 result = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        return result.m_82556_() < 1.0E-8 ? X : result.m_82541_();
    }
    public static Vec3 perpendicular(Vec3 direction) {
        Vec3 result = direction.m_82537_(UP);
        if (result.m_82556_() < 1.0E-6) result = direction.m_82537_(X);
        return result.m_82541_();
    }
    /**
     * Follows Rodrigues' rotation formula; axis must be unit length.
     */
    public static Vec3 rotate(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return vector.m_82490_(cos)
                .m_82549_(axis.m_82537_(vector).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0 - cos)));
    }
    /**
     * The static fields are created the first time Layers is touched, by begin or finish, and are
     * then shared.
     */
    private static final class Layers {
        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.light();
        /**
         * Each type gets its own builder, sized 32768 and 262144; any other type falls back to the
         * 256 builder.
         */
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
                Map.of(MATTER_TYPE, new BufferBuilder(32768), GLOW_TYPE, new BufferBuilder(262144)),
                new BufferBuilder(256));
    }
    /**
     * Extending RenderType gives the static methods access to its protected m_173215_ and state
     * fields.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                      boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }
        static RenderType matter() {
            return m_173215_("superlight_matter", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768,
                    false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
        /**
         * Differs from matter only in its name, its size of 131072, and f_110136_ in place of
         * f_110139_.
         */
        static RenderType light() {
            return m_173215_("superlight_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072,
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
