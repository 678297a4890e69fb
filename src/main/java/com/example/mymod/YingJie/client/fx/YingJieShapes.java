/*
 * Draws reusable 3D effect shapes by turning shape parameters into vertex positions, widths,
 * alphas and colours and handing them to a YingJieBrush (quad, ribbon, line, glint) that writes
 * into the given VertexConsumer. Local is a movable, rollable, scalable axis frame: frustum and
 * brokenRing place their vertices through Local.at, while sweep and crescent sample arcPoint or
 * flatArcPoint along an arc and draw one ribbon. Every filled shape returns early once alpha is at
 * or below 0.003, so fully faded effects emit no geometry. No state is kept between calls.
 */
package com.example.mymod.YingJie.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** 可复用的笛卡尔造型，不承担任何技能语义。 */
public final class YingJieShapes {
    private YingJieShapes() {}

    /**
     * An origin plus three axis vectors; at maps local coordinates into world space as origin +
     * x·lx + y·ly + z·lz, and dir does the same without the origin.
     */
    public record Local(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        /**
         * Builds a frame whose z follows forward, falling back to YingJieBrush.Z when forward is
         * nearly zero; the helper switches from UP to X once that component of z passes 0.92 in
         * magnitude, so the helper is never close to parallel with z.
         */
        public static Local along(Vec3 origin, Vec3 forward) {
            Vec3 z = forward.m_82556_() < 1.0E-8 ? YingJieBrush.Z : forward.m_82541_();
            Vec3 helper = Math.abs(z.f_82480_) > 0.92 ? YingJieBrush.X : YingJieBrush.UP;
            Vec3 x = helper.m_82537_(z).m_82541_();
            Vec3 y = z.m_82537_(x).m_82541_();
            return new Local(origin, x, y, z);
        }

        /**
         * Frame kept level: z is the horizontal part of forward, y is UP, and x is horizon with
         * its two outer components swapped and one negated, its middle component set to 0.
         */
        public static Local flat(Vec3 origin, Vec3 forward) {
            Vec3 horizon = YingJieBrush.horizontal(forward);
            Vec3 x = new Vec3(-horizon.f_82481_, 0, horizon.f_82479_);
            return new Local(origin, x, YingJieBrush.UP, horizon);
        }

        public Vec3 at(double lx, double ly, double lz) {
            return origin.m_82549_(x.m_82490_(lx)).m_82549_(y.m_82490_(ly)).m_82549_(z.m_82490_(lz));
        }

        public Vec3 dir(double lx, double ly, double lz) {
            return x.m_82490_(lx).m_82549_(y.m_82490_(ly)).m_82549_(z.m_82490_(lz));
        }

        /**
         * Rotates x and y within their own plane by radians; origin and z are unchanged, so shapes
         * built on the result spin around the z axis.
         */
        public Local roll(double radians) {
            double cos = Math.cos(radians), sin = Math.sin(radians);
            return new Local(origin, x.m_82490_(cos).m_82549_(y.m_82490_(sin)),
                    y.m_82490_(cos).m_82546_(x.m_82490_(sin)), z);
        }

        public Local moved(Vec3 newOrigin) { return new Local(newOrigin, x, y, z); }
        /**
         * Scales each axis, so unit local offsets passed to at become sx, sy and sz long.
         */
        public Local scaled(double sx, double sy, double sz) {
            return new Local(origin, x.m_82490_(sx), y.m_82490_(sy), z.m_82490_(sz));
        }
    }

    /**
     * Four-sided tube from a cross-section at zA with radius rA to one at zB with radius rB;
     * corners sit at (r,0), (0,r), (-r,0), (0,-r), so each section is a diamond.
     */
    public static void frustum(YingJieBrush brush, VertexConsumer consumer, Local frame,
                               double zA, double rA, double zB, double rB,
                               int rgb, float alpha) {
        if (alpha <= 0.003f) return;
        double[][] a = {{rA, 0}, {0, rA}, {-rA, 0}, {0, -rA}};
        double[][] b = {{rB, 0}, {0, rB}, {-rB, 0}, {0, -rB}};
        for (int i = 0; i < 4; i++) {
            // Wraps so corner 3 joins back to corner 0 and the tube closes.
            int n = (i + 1) % 4;
            // The zA edge of every side is drawn at 72% of alpha, so the tube fades toward its A
            // end.
            brush.quad(consumer,
                    frame.at(a[i][0], a[i][1], zA), rgb, alpha * 0.72f,
                    frame.at(b[i][0], b[i][1], zB), rgb, alpha,
                    frame.at(b[n][0], b[n][1], zB), rgb, alpha,
                    frame.at(a[n][0], a[n][1], zA), rgb, alpha * 0.72f);
        }
    }

    /**
     * Ring split into segments arcs at distance z along the frame; each quad spans radius - width
     * to radius + width, so width is a half-thickness.
     */
    public static void brokenRing(YingJieBrush brush, VertexConsumer consumer, Local frame,
                                  double z, double radius, double width, double phase,
                                  int segments, int skipEvery, int rgb, float alpha) {
        if (alpha <= 0.003f) return;
        for (int i = 0; i < segments; i++) {
            // With skipEvery 3, segments 2, 5, 8 and so on are left out; zero or a negative value
            // skips none.
            if (skipEvery > 0 && i % skipEvery == skipEvery - 1) continue;
            double a0 = phase + (float) (Math.PI * 2.0) * i / segments;
            // Each arc fills 0.78 of its angular slot, leaving a small gap even when nothing is
            // skipped.
            double a1 = phase + (float) (Math.PI * 2.0) * (i + 0.78) / segments;
            // Outer edge at full alpha, inner edge at 40%, giving a soft inner rim.
            brush.quad(consumer,
                    frame.at(Math.cos(a0) * (radius + width), Math.sin(a0) * (radius + width), z),
                    rgb, alpha,
                    frame.at(Math.cos(a1) * (radius + width), Math.sin(a1) * (radius + width), z),
                    rgb, alpha,
                    frame.at(Math.cos(a1) * (radius - width), Math.sin(a1) * (radius - width), z),
                    rgb, alpha * 0.4f,
                    frame.at(Math.cos(a0) * (radius - width), Math.sin(a0) * (radius - width), z),
                    rgb, alpha * 0.4f);
        }
    }

    /**
     * xScale scales the cosine term in the right/up plane, then spin rotates that point; sagitta
     * pushes it along forward by cos(radians)·sagitta, so the bow is largest at radians 0 and zero
     * at ±π/2.
     */
    public static Vec3 arcPoint(Vec3 center, Vec3 sourceRight, Vec3 sourceUp, Vec3 forward,
                                double radians, double radius, double xScale,
                                double spin, double sagitta) {
        double x = Math.sin(radians) * radius, y = Math.cos(radians) * radius * xScale;
        double sx = x * Math.cos(spin) - y * Math.sin(spin);
        double sy = x * Math.sin(spin) + y * Math.cos(spin);
        return center.m_82549_(sourceRight.m_82490_(sx)).m_82549_(sourceUp.m_82490_(sy))
                .m_82549_(forward.m_82490_(Math.cos(radians) * sagitta));
    }

    public static void sweep(YingJieBrush brush, VertexConsumer consumer, Vec3 center,
                             Vec3 right, Vec3 up, Vec3 forward, double radius, double flatten,
                             double tilt, double sagitta, double startRadians, double endRadians,
                             float localEnd, float localStart, double width,
                             int headRgb, int tailRgb, float alpha, int segments) {
        // localEnd comes before localStart in the arguments; an empty or reversed window draws
        // nothing.
        if (alpha <= 0.003f || localEnd <= localStart) return;
        int count = segments + 1;
        Vec3[] points = new Vec3[count]; float[] widths = new float[count];
        float[] alphas = new float[count]; int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            // u moves through the visible window, and along below rescales it to 0 at the first
            // sample and 1 at the last.
            float u = Mth.m_14179_(i / (float) segments, localStart, localEnd);
            double angle = Mth.m_14139_(u, startRadians, endRadians);
            points[i] = arcPoint(center, right, up, forward, angle, radius, flatten, tilt, sagitta);
            float along = (u - localStart) / Math.max(0.0001f, localEnd - localStart);
            float spindle = Mth.m_14031_(3.1415927f * Mth.m_14036_(u, 0, 1));
            // The head of the sweep is widest and most opaque: at along 1 with spindle 1 width is
            // unchanged, while at along 0 it is at most 0.35·width and alpha is 0.15·alpha.
            widths[i] = (float) (width * (0.25f + 0.75f * spindle) * (0.35f + 0.65f * along));
            alphas[i] = alpha * (0.15f + 0.85f * along);
            // Colour runs from tailRgb at the start of the window to headRgb at its end.
            colors[i] = YingJieBrush.blend(tailRgb, headRgb, along);
        }
        brush.ribbon(consumer, points, count, widths, alphas, colors);
    }

    /**
     * topple tips the sideways axis from sourceRight toward up; radians 0 puts the point radius
     * along forward.
     */
    public static Vec3 flatArcPoint(Vec3 center, Vec3 forward, Vec3 sourceRight, Vec3 up,
                                    double radians, double radius, double topple) {
        Vec3 fall = sourceRight.m_82490_(Math.cos(topple)).m_82549_(up.m_82490_(Math.sin(topple)));
        return center.m_82549_(forward.m_82490_(Math.cos(radians) * radius))
                .m_82549_(fall.m_82490_(Math.sin(radians) * radius));
    }

    public static void crescent(YingJieBrush brush, VertexConsumer consumer, Vec3 center,
                                Vec3 forward, Vec3 sourceRight, Vec3 up, double radius,
                                double topple, double startRadians, double endRadians,
                                float localEnd, float localStart, double width,
                                int headRgb, int tailRgb, float alpha, int segments) {
        // Same sampling as sweep but with steeper fades: at along 0 alpha is 0.10·alpha and width
        // at most 0.30·width.
        if (alpha <= 0.003f || localEnd <= localStart) return;
        int count = segments + 1; Vec3[] points = new Vec3[count];
        float[] widths = new float[count], alphas = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            float u = Mth.m_14179_(i / (float) segments, localStart, localEnd);
            points[i] = flatArcPoint(center, forward, sourceRight, up,
                    Mth.m_14139_(u, startRadians, endRadians), radius, topple);
            float along = (u - localStart) / Math.max(0.0001f, localEnd - localStart);
            float spindle = Mth.m_14031_(3.1415927f * Mth.m_14036_(u, 0, 1));
            widths[i] = (float) (width * (0.20f + 0.80f * spindle) * (0.30f + 0.70f * along));
            alphas[i] = alpha * (0.10f + 0.90f * along);
            colors[i] = YingJieBrush.blend(tailRgb, headRgb, along);
        }
        brush.ribbon(consumer, points, count, widths, alphas, colors);
    }

    /**
     * Ribbon through points in list order; the last point is treated as newest and is widest, most
     * opaque and coloured newRgb.
     */
    public static void trail(YingJieBrush brush, VertexConsumer consumer, List<Vec3> points,
                             double width, int oldRgb, int newRgb, float alpha, float minimumWidth) {
        // Fewer than two points cannot form a ribbon, so nothing is drawn.
        int count = points.size(); if (count < 2 || alpha <= 0.003f) return;
        Vec3[] pts = new Vec3[count]; float[] widths = new float[count], alphas = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            float age = i / (float) (count - 1);
            pts[i] = points.get(i);
            widths[i] = (float) (width * Mth.m_14179_(age, minimumWidth, 1));
            // Alpha rises with the square of age: for 5 points the ages are 0, 0.25, 0.5, 0.75, 1
            // and alphas are 0, 0.0625, 0.25, 0.5625 and 1 times alpha, so the oldest point is
            // invisible.
            alphas[i] = alpha * age * age; colors[i] = YingJieBrush.blend(oldRgb, newRgb, age);
        }
        brush.ribbon(consumer, pts, count, widths, alphas, colors);
    }

    /**
     * Evenly spaced points from from to to, both ends included; with count 3 the fractions are 0,
     * 0.5 and 1.
     */
    public static Vec3[] segment(Vec3 from, Vec3 to, int count) {
        Vec3[] result = new Vec3[count];
        for (int i = 0; i < count; i++) result[i] = from.m_165921_(to, i / (double) (count - 1));
        return result;
    }

    public static void spike(YingJieBrush brush, VertexConsumer consumer, Vec3 base, Vec3 tip,
                             double width, int rgb, float alpha) {
        // Tapers from width at base to 5% of it at the tip, where alpha drops to 10%.
        brush.line(consumer, base, tip, width, width * 0.05, rgb, alpha, rgb, alpha * 0.10f);
    }

    public static void sparkle(YingJieBrush brush, VertexConsumer consumer, Vec3 center,
                               Vec3 right, Vec3 up, double radius, double angle, int rgb, float alpha) {
        // Delegates to glint with a fixed count of 4.
        brush.glint(consumer, center, right, up, radius, 4, angle, rgb, alpha);
    }
}
