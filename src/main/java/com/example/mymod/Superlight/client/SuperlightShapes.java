/*
 * Builds compound shapes from the brush's primitives (ribbon, line, quad, star, circle, sprite and
 * groundStrip), mostly into its glow buffer. The shapes are a vibrating string, a dipper
 * constellation, a ring of ground ticks, a feather, a spoked wheel and a diamond. The dipper,
 * dipperStar and diamond lay their points on brush.billboard(center), so they follow the camera
 * the brush was begun with. string, groundTicks, feather, wheel and diamond return early when
 * alpha is 0.003 or below.
 */
package com.example.mymod.Superlight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class SuperlightShapes {
    /**
     * The number of sample intervals for a full-length string. A partial string gets
     * proportionally fewer.
     */
    private static final int STRING_POINTS = 26;

    private SuperlightShapes() {
    }

    /**
     * Draws only the part of the chord from the fraction start to the fraction end, pushed
     * sideways by up to three wave modes. Nothing is drawn when end is not past start or when the
     * endpoints nearly coincide.
     */
    static void string(SuperlightBrush brush, Vec3 from, Vec3 to, double amplitude, double phase, int modes,
                       double width, int core, int edge, float alpha, float start, float end) {
        if (alpha <= 0.003f || end <= start) return;
        Vec3 chord = to.m_82546_(from);
        double length = chord.m_82553_();
        if (length < 1.0e-4) return;
        Vec3 center = from.m_82549_(to).m_82490_(0.5);
        // The side axis is at right angles to both the chord and the direction to the camera, so
        // the wave bends across the view. If the camera lies on the chord's line, any
        // perpendicular to the chord is used.
        Vec3 side = chord.m_82537_(brush.camera().m_82546_(center));
        side = side.m_82556_() < 1.0e-8
                ? SuperlightBrush.perpendicular(chord.m_82490_(1.0 / length))
                : side.m_82541_();

        // With start 0 and end 1 there are 27 points. A half-length string has round(13)+1 = 14.
        // The floor of 2 keeps at least one segment.
        int count = Math.max(2, Math.round(STRING_POINTS * (end - start)) + 1);
        Vec3[] pos = new Vec3[count];
        float[] coreWidth = new float[count], edgeWidth = new float[count], coreAlpha = new float[count], edgeAlpha = new float[count];
        int[] coreColor = new int[count], edgeColor = new int[count];
        for (int i = 0; i < count; i++) {
            double u = start + (end - start) * i / (double) (count - 1);
            // sin(πu) is zero at u = 0 and u = 1, so the string stays pinned at both ends. Modes 2
            // and 3 add smaller waves (0.45 and 0.25) that are also zero at the ends, each with
            // its own phase rate, so the offset can reach 1.7×amplitude.
            double window = Math.sin(Math.PI * u);
            double offset = window * Math.cos(phase);
            if (modes > 1) offset += 0.45 * Math.sin(Math.PI * 2.0 * u) * Math.cos(phase * 1.7 + 1.0);
            if (modes > 2) offset += 0.25 * Math.sin(Math.PI * 3.0 * u) * Math.cos(phase * 2.3 + 2.0);
            pos[i] = from.m_82549_(chord.m_82490_(u)).m_82549_(side.m_82490_(offset * amplitude));
            coreWidth[i] = (float) width;
            // The edge ribbon is 3.4 times wider than the core at 22% of its alpha.
            edgeWidth[i] = (float) (width * 3.4);
            coreAlpha[i] = alpha;
            edgeAlpha[i] = alpha * 0.22f;
            coreColor[i] = core;
            edgeColor[i] = edge;
        }
        // The wide faint ribbon is drawn first and the core second, over the same points.
        brush.ribbon(brush.glow, pos, count, edgeWidth, edgeAlpha, edgeColor);
        brush.ribbon(brush.glow, pos, count, coreWidth, coreAlpha, coreColor);
    }

    /**
     * Rotates each DIPPER point by angle and scales it by radius onto a camera-facing plane. It
     * then draws the DIPPER_LINES edges and the stars sized by DIPPER_MAGNITUDE. alphas needs an
     * entry for each DIPPER point, and star 7 takes palette.alt for its glow colour.
     */
    static void dipper(SuperlightBrush brush, Vec3 center, double radius, double angle, float[] alphas,
                       float lineAlpha, SuperlightStyle.Palette palette, double starRadius, double twinkle) {
        Vec3[] basis = brush.billboard(center);
        Vec3[] points = new Vec3[SuperlightStyle.DIPPER.length];
        double c = Math.cos(angle), s = Math.sin(angle);
        for (int i = 0; i < points.length; i++) {
            float[] p = SuperlightStyle.DIPPER[i];
            double rx = p[0] * c - p[1] * s;
            double ry = p[0] * s + p[1] * c;
            points[i] = SuperlightBrush.onPlane(center, basis, rx * radius, ry * radius);
        }
        for (int[] edge : SuperlightStyle.DIPPER_LINES) {
            // Each edge is only as bright as the dimmer of the two stars it joins, so a hidden
            // star hides its lines.
            float alpha = lineAlpha * Math.min(alphas[edge[0]], alphas[edge[1]]);
            brush.line(brush.glow, points[edge[0]], points[edge[1]], starRadius * 0.16,
                    palette.light(), alpha * 0.55f);
        }
        for (int i = 0; i < points.length; i++) {
            if (alphas[i] <= 0.003f) continue;
            double r = starRadius * SuperlightStyle.DIPPER_MAGNITUDE[i];
            // Each star's twinkle is offset by 0.7 per index so the stars don't pulse together.
            brush.star(points[i], r, palette.core(), i == 7 ? palette.alt() : palette.light(), alphas[i], twinkle + i * 0.7);
        }
    }

    /**
     * Uses the same placement as dipper for a single star. It matches dipper's point only when
     * given the same brush, center, radius and angle.
     */
    static Vec3 dipperStar(SuperlightBrush brush, Vec3 center, double radius, double angle, int index) {
        Vec3[] basis = brush.billboard(center);
        float[] p = SuperlightStyle.DIPPER[index];
        double c = Math.cos(angle), s = Math.sin(angle);
        return SuperlightBrush.onPlane(center, basis,
                (p[0] * c - p[1] * s) * radius,
                (p[0] * s + p[1] * c) * radius);
    }

    static void groundTicks(SuperlightBrush brush, Vec3 center, double radius, int count, int major,
                            double majorLen, double minorLen, double phase, double drawn, double width,
                            int majorColor, int minorColor, float alpha) {
        if (alpha <= 0.003f) return;
        for (int i = 0; i < count; i++) {
            // drawn counts how many ticks are revealed so far. With drawn 3.4, ticks 0 to 2 show
            // fully, tick 3 shows at 40% alpha, and the rest are skipped.
            float point = SuperlightBrush.clamp01((float) (drawn - i));
            if (point <= 0f) continue;
            // Every major-th tick is a main tick, so major must be nonzero.
            boolean main = i % major == 0;
            double len = main ? majorLen : minorLen;
            // 6.2831855f is 2π, so count ticks are spaced evenly around the circle, starting at
            // phase.
            double angle = phase + 6.2831855f * i / count;
            Vec3 a = SuperlightBrush.ground(center, radius, angle);
            Vec3 b = SuperlightBrush.ground(center, radius - len, angle);
            // Main ticks are drawn at full width and minor ticks at 0.6. The inner end takes
            // minorColor at a lower alpha.
            brush.groundStrip(brush.glow, a, b, width * (main ? 1.0 : 0.6), width * 0.35,
                    main ? majorColor : minorColor, alpha * point, minorColor, alpha * point * (main ? 0.55f : 0.3f));
        }
    }

    /**
     * The first quad runs from the base to the widest point, 34% of the way along. The second runs
     * from there to a tip with zero alpha. A shaft line stops 10% short of the tip. The vane's
     * half-span is across scaled by width.
     */
    static void feather(SuperlightBrush brush, VertexConsumer buffer, Vec3 base, Vec3 along, Vec3 across,
                        double width, int stem, int vane, float alpha) {
        if (alpha <= 0.003f) return;
        Vec3 middle = base.m_82549_(along.m_82490_(0.34));
        Vec3 tip = base.m_82549_(along);
        Vec3 left = middle.m_82549_(across.m_82490_(width));
        Vec3 right = middle.m_82546_(across.m_82490_(width));
        int vaneMid = SuperlightBrush.blend(stem, vane, 0.35f);
        brush.quad(buffer,
                base, stem, alpha * 0.85f,
                left, vaneMid, alpha * 0.55f,
                middle, vaneMid, alpha,
                right, vaneMid, alpha * 0.55f);
        brush.quad(buffer,
                middle, vaneMid, alpha,
                left, vaneMid, alpha * 0.55f,
                tip, vane, 0.0f,
                right, vaneMid, alpha * 0.55f);
        brush.line(buffer, base, tip.m_82546_(along.m_82490_(0.1)), width * 0.12,
                SuperlightBrush.blend(stem, 0xFFFFFF, 0.4f), alpha * 0.7f);
    }

    /**
     * Draws a rim circle 9% of the radius thick, six spokes from 18% to 92% of the radius, and a
     * hub sprite. The wheel's plane is spanned by perpendicular(axis) and axis×across.
     */
    static void wheel(SuperlightBrush brush, Vec3 center, Vec3 axis, double radius, double turn,
                      int rim, int spoke, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        Vec3 across = SuperlightBrush.perpendicular(axis);
        Vec3 up = axis.m_82537_(across).m_82541_();
        brush.circle(brush.glow, center, across, up, radius, radius * 0.09, rim, alpha);
        for (int i = 0; i < 6; i++) {
            // π·i/3 steps in 60° increments, and turn rotates all six spokes together.
            double angle = turn + Math.PI * i / 3.0;
            Vec3 direction = across.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            brush.line(brush.glow, center.m_82549_(direction.m_82490_(radius * 0.18)),
                    center.m_82549_(direction.m_82490_(radius * 0.92)), radius * 0.035, spoke, alpha * 0.55f);
        }
        brush.sprite(brush.glow, center, radius * 0.22, rim, alpha * 0.8f);
    }

    /**
     * A camera-facing rhombus whose half-width is 0.62 of its half-height, with the points
     * alternating core and edge colour, under a faint halo sprite 1.8 times its size.
     */
    static void diamond(SuperlightBrush brush, Vec3 center, double size, int core, int edge, float alpha) {
        if (alpha <= 0.003f) return;
        Vec3[] basis = brush.billboard(center);
        Vec3 top = SuperlightBrush.onPlane(center, basis, 0.0, size);
        Vec3 right = SuperlightBrush.onPlane(center, basis, size * 0.62, 0.0);
        Vec3 bottom = SuperlightBrush.onPlane(center, basis, 0.0, -size);
        Vec3 left = SuperlightBrush.onPlane(center, basis, -size * 0.62, 0.0);
        brush.quad(brush.glow, top, core, alpha, right, edge, alpha * 0.6f, bottom, core, alpha, left, edge, alpha * 0.6f);
        brush.sprite(brush.glow, center, size * 1.8, edge, alpha * 0.3f);
    }

    /**
     * Takes a horizontal forward vector from to's x and z and ignores y, falling back to Z when
     * that part is near zero. The side vector is forward turned 90° in the horizontal plane:
     * forward (1,0,0) gives side (0,0,1).
     */
    static Vec3[] groundBasis(Vec3 to) {
        Vec3 horizontal = new Vec3(to.f_82479_, 0.0, to.f_82481_);
        if (horizontal.m_82556_() < 1.0e-6) horizontal = SuperlightBrush.Z;
        horizontal = horizontal.m_82541_();
        return new Vec3[]{horizontal, new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_)};
    }
}
