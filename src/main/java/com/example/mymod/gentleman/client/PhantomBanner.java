package com.example.mymod.gentleman.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Phantom Knight's banner: a glowing pole with a puff at its tip, a wind-blown cloth mesh
 * carrying a crimson device, and glowing hems along the cloth's edges.
 */
public final class PhantomBanner {

    /**
     * Banner geometry: inner and outer radius along the lead direction, pole height, fly and rise of
     * the cloth, scale of the device, mesh resolution and near-camera clearance (0 disables fading).
     */
    public record Shape(double inner, double outer, double pole, double fly,
                        double rise, double rose, int nu, int nv, double clear) {
    }

    /** The knight's banner. */
    public static final Shape KNIGHT = new Shape(2.8, 49.0, 3.8, 11, 8, 1.0, 46, 32, 0);

    /** An RGB tint; alpha is supplied per draw. */
    public record Tint(float r, float g, float b) {
    }

    /** Gold for the pole halo and the hem glow. */
    public static final Tint GOLD = new Tint(1.0f, 0.86f, 0.55f);

    /** Near-white for the pole's core and the tip puff. */
    public static final Tint CORE = new Tint(1.0f, 0.97f, 0.86f);

    /** Cloth base colours and the hem colour. */
    private static final float[] IVORY = {1.0f, 0.97f, 0.90f};
    /**
     * Used instead of ivory when fin is set.
     */
    private static final float[] EMBER_CLOTH = {1.0f, 0.72f, 0.55f};
    private static final float[] HEM = {1.0f, 0.80f, 0.35f};

    /** The device's field colour. */
    private static final float[] CRIMSON = {0.72f, 0.07f, 0.13f};

    /** The device's darker centre. */
    private static final float[] CRIMSON_DARK = {0.38f, 0.02f, 0.06f};

    private PhantomBanner() {
    }

    /** Camera position and its left and up axes, for camera-facing geometry. */
    public record View(Vec3 camera, Vec3 left, Vec3 up) {
    }

    /**
     * Draws the pole, its tip puff, the cloth and its glowing hems. Does nothing when alpha is
     * negligible or there is no cloth buffer.
     */
    public static void draw(VertexConsumer glow, VertexConsumer cloth, Matrix4f m, View view, Shape s,
                            double cx, double floor, double cz, double leadDeg, float alpha, float time,
                            boolean fin, int dir) {
        // Below about 1/255 alpha nothing would show, so the whole banner is skipped.
        if (alpha <= 0.004f || cloth == null) {
            return;
        }
        double lead = Math.toRadians(leadDeg);
        double poleY = floor + s.pole();

        // The pole, from near the inner radius up to the outer end.
        Vec3 from = new Vec3(cx + Math.cos(lead) * (s.inner() * 0.57), floor + s.pole() * 0.68,
                cz + Math.sin(lead) * (s.inner() * 0.57));
        Vec3 to = new Vec3(cx + Math.cos(lead) * s.outer(), poleY, cz + Math.sin(lead) * s.outer());
        // Two passes of the same rod: a wide, faint gold halo under a narrow, bright core.
        pole(glow, m, view, s, from, to, 0.50, GOLD, alpha * 0.22f);
        pole(glow, m, view, s, from, to, 0.11, CORE, alpha * 0.8f);
        puff(glow, m, view, to.f_82479_, to.f_82480_, to.f_82481_, 1.20, CORE,
                alpha * 0.5f * near(s, view, to.f_82479_, to.f_82480_, to.f_82481_));

        int nu = s.nu();
        int nv = s.nv();
        // Grid of (nu+1) by (nv+1) points shared by neighbouring quads; the knight's 46 by 32
        // cells give 47 by 33 points.
        double[][][] p = new double[nu + 1][nv + 1][];
        for (int i = 0; i <= nu; i++) {
            for (int j = 0; j <= nv; j++) {
                p[i][j] = clothPoint(s, cx, cz, poleY, lead, (double) i / nu, (double) j / nv,
                        time, fin, dir);
            }
        }

        // Span of the cloth from the 20% radius to one short of the outer radius; for outer 49
        // that is 48 - 9.8 = 38.2, matching clothPoint and clothColour.
        double hoist = s.outer() - 1 - s.outer() * 0.2;
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // Shade each quad by its face normal against a fixed light direction.
                double[] a0 = p[i][j];
                double[] a1 = p[i + 1][j];
                double[] a2 = p[i][j + 1];
                double ux = a1[0] - a0[0], uy = a1[1] - a0[1], uz = a1[2] - a0[2];
                double vx = a2[0] - a0[0], vy = a2[1] - a0[1], vz = a2[2] - a0[2];
                double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                // The tiny term keeps a degenerate quad from dividing by zero.
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                // Abs makes both faces lit alike; light ranges from 0.32 to 1.10, so colours are
                // clamped to 1 below.
                float light = (float) (0.32 + 0.78 * Math.pow(Math.abs((nx * 0.25 + ny * 0.93 + nz * 0.25) / nl), 1.5));

                for (int[] c : corners) {
                    double u = (double) c[0] / nu;
                    double v = (double) c[1] / nv;
                    float[] colour = clothColour(s, u * hoist, v * s.fly(), u, v, fin);
                    // Alpha falls off within 1/12 of each long edge, never below 0.35.
                    float edge = (float) Math.min(1.0, Math.min(u, 1 - u) * 12.0 + 0.35);
                    double[] q = p[c[0]][c[1]];
                    // Alpha thins toward the fly: at v = 1 only 28% remains.
                    float a = alpha * 0.8f * (float) (1.0 - 0.72 * Math.pow(v, 1.5)) * edge
                            * near(s, view, q[0], q[1], q[2]);
                    cloth.m_252986_(m, (float) q[0], (float) q[1], (float) q[2])
                            .m_85950_(Math.min(1, colour[0] * light), Math.min(1, colour[1] * light),
                                    Math.min(1, colour[2] * light), Mth.m_14036_(a, 0.0f, 1.0f))
                            .m_5752_();
                }
            }
        }

        // Glowing hems along both long edges, and along the short edges fading toward the fly.
        for (int i = 0; i < nu; i++) {
            hemGlow(glow, m, view, s, p[i][0], p[i + 1][0], alpha * 0.55f);
            // The v = 0 edge is the brighter one; the free edge at v = nv glows more faintly.
            hemGlow(glow, m, view, s, p[i][nv], p[i + 1][nv], alpha * 0.25f);
        }
        for (int j = 0; j < nv; j++) {
            float fade = 1.0f - (float) j / nv;
            hemGlow(glow, m, view, s, p[0][j], p[0][j + 1], alpha * 0.45f * fade);
            hemGlow(glow, m, view, s, p[nu][j], p[nu][j + 1], alpha * 0.45f * fade);
        }
    }

    /**
     * Fade factor near the camera: 0 within 30% of {@link Shape#clear}, 1 beyond it; always 1 when
     * the clearance is disabled.
     */
    private static float near(Shape s, View view, double x, double y, double z) {
        // Clearance of zero or less turns fading off entirely.
        if (s.clear() <= 0) {
            return 1f;
        }
        Vec3 c = view.camera();
        double d = Math.sqrt((x - c.f_82479_) * (x - c.f_82479_) + (y - c.f_82480_) * (y - c.f_82480_)
                + (z - c.f_82481_) * (z - c.f_82481_));
        // Fully faded within 30% of the clearance and fully shown beyond it; for clear 10, zero up
        // to 3 blocks and one from 10.
        return (float) smooth(s.clear() * 0.3, s.clear(), d);
    }

    /** The pole as rods, cut into short segments when near fading is on (see {@link Shape#clear}). */
    private static void pole(VertexConsumer glow, Matrix4f m, View view, Shape s,
                             Vec3 from, Vec3 to, double halfWidth, Tint tint, float alpha) {
        if (s.clear() <= 0) {
            rod(glow, m, view, from, to, halfWidth, tint, alpha);
            return;
        }
        // Short segments so the near fade varies smoothly along the pole.
        int k = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 1.5));
        for (int j = 0; j < k; j++) {
            Vec3 a = from.m_165921_(to, (double) j / k);
            Vec3 b = from.m_165921_(to, (double) (j + 1) / k);
            // Brighter toward the tip.
            Vec3 mid = a.m_165921_(b, 0.5);
            rod(glow, m, view, a, b, halfWidth, tint,
                    alpha * (0.55f + 0.45f * (j + 0.5f) / k) * near(s, view, mid.f_82479_, mid.f_82480_, mid.f_82481_));
        }
    }

    /**
     * A point on the cloth for mesh coordinates u (across the span) and v (toward the fly): it rises,
     * trails behind the lead direction and billows with a travelling wave that grows toward the fly.
     */
    private static double[] clothPoint(Shape s, double cx, double cz, double poleY, double lead,
                                       double u, double v, float time, boolean fin, int dir) {
        double inner = s.outer() * 0.2;
        double outer = s.outer() - 1.0;
        // Notch in the free edge around the middle of the span.
        double notch = Math.max(0.0, 1.0 - Math.abs(u - 0.5) / 0.3);
        // Near the mid-span the free edge is pulled in by up to 30% at v = 1, cutting the notch.
        double vv = v * (1.0 - 0.3 * notch * v * v);
        double rise = s.rise() * (fin ? 1.3 : 1.0) * (1 - Math.pow(1 - vv, 1.7));
        double trail = s.fly() * Math.pow(vv, 1.3);
        double phase = vv * 7.5 - time * 1.2 + u * 2.4;
        double swell = Math.sin(u * 3.4 - time * 0.55);
        double billow = (0.10 + 1.60 * vv) * Math.sin(phase) + 0.7 * vv * swell;
        double r = inner + (outer - inner) * u + 0.4 * vv * Math.sin(phase * 0.6 + 1.3);
        double y = poleY + rise + billow * 0.5;
        // Trail and billow are arc lengths turned into angles; the radius floor of 6 limits the
        // swing near the centre. dir chooses which way the cloth trails.
        double a = lead - dir * (trail + billow) / Math.max(6.0, r);
        return new double[]{cx + Math.cos(a) * r, y, cz + Math.sin(a) * r};
    }

    /**
     * Cloth colour: ivory or ember base, a crimson device with a darker centre, and a gold ring
     * around the device and along the hems.
     */
    private static float[] clothColour(Shape s, double pu, double pv, double u, double v, boolean fin) {
        float[] base = fin ? EMBER_CLOTH : IVORY;
        // Hem bands along three edges.
        double hem = Math.max(smooth(0.05, 0.0, v),
                Math.max(smooth(0.05, 0.015, u), smooth(0.95, 0.985, u)));
        double hoist = s.outer() - 1 - s.outer() * 0.2;
        double du = pu - hoist * 0.55;
        double dv = pv - s.fly() * 0.42;
        // Distance from the device centre, at 55% across and 42% along the fly, in units of the
        // device scale.
        double d = Math.sqrt(du * du + dv * dv) / s.rose();
        double rose = smooth(3.2, 2.6, d);
        double heart = smooth(1.4, 0.9, d);
        // Gold ring peaks at distance 3.35, just beyond the crimson field that ends near 3.2.
        double ring = smooth(0.55, 0.2, Math.abs(d - 3.35));

        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            double c = base[i];
            c += (CRIMSON[i] - c) * rose;
            c += (CRIMSON_DARK[i] - c) * heart;
            // Each layer blends over the previous, so hem and ring sit on top of the device.
            c += (HEM[i] - c) * Math.max(ring, hem);
            out[i] = (float) c;
        }
        return out;
    }

    /** A flat arc on the floor between two angles, fading in toward {@code toDeg}. */
    public static void wake(VertexConsumer out, Matrix4f m, Shape s, double cx, double floor, double cz,
                            double fromDeg, double toDeg, float alpha, Tint tint) {
        // Arcs under half a degree are skipped.
        if (Math.abs(toDeg - fromDeg) < 0.5) {
            return;
        }
        double y = floor + 0.04;
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.toRadians(fromDeg + (toDeg - fromDeg) * i / steps);
            double a1 = Math.toRadians(fromDeg + (toDeg - fromDeg) * (i + 1) / steps);
            // Alpha ramps from zero at fromDeg to the full value at toDeg.
            float f0 = alpha * i / steps;
            float f1 = alpha * (i + 1) / steps;
            vertex(out, m, cx + Math.cos(a0) * s.inner(), y, cz + Math.sin(a0) * s.inner(), tint, f0);
            vertex(out, m, cx + Math.cos(a0) * s.outer(), y, cz + Math.sin(a0) * s.outer(), tint, f0);
            vertex(out, m, cx + Math.cos(a1) * s.outer(), y, cz + Math.sin(a1) * s.outer(), tint, f1);
            vertex(out, m, cx + Math.cos(a1) * s.inner(), y, cz + Math.sin(a1) * s.inner(), tint, f1);
        }
    }

    private static double smooth(double edge0, double edge1, double x) {
        // Hermite smoothstep; edge0 greater than edge1 gives a falling curve. Equal edges divide
        // by zero and must not be passed.
        double t = Mth.m_14008_((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** Camera-facing glow along one cloth edge, faded near the camera. */
    private static void hemGlow(VertexConsumer glow, Matrix4f m, View view, Shape s,
                                double[] a, double[] b, float alpha) {
        float f = near(s, view, (a[0] + b[0]) * 0.5, (a[1] + b[1]) * 0.5, (a[2] + b[2]) * 0.5);
        // Edges that have fully faded near the camera emit no geometry.
        if (f <= 0.004f) {
            return;
        }
        rod(glow, m, view, new Vec3(a[0], a[1], a[2]), new Vec3(b[0], b[1], b[2]), 0.09, GOLD, alpha * f);
    }

    /** A camera-facing disc, bright at the centre and fading to the rim. */
    public static void puff(VertexConsumer out, Matrix4f m, View view, double x, double y, double z,
                            double radius, Tint tint, float alpha) {
        int n = 10;
        Vec3 l = view.left();
        Vec3 u = view.up();
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            double c0 = Math.cos(a0) * radius, s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius, s1 = Math.sin(a1) * radius;
            // Each segment is a quad with a repeated centre vertex, drawn as a triangle with an
            // opaque centre and a clear rim.
            vertex(out, m, x, y, z, tint, alpha);
            vertex(out, m, x + l.f_82479_ * c0 + u.f_82479_ * s0, y + l.f_82480_ * c0 + u.f_82480_ * s0,
                    z + l.f_82481_ * c0 + u.f_82481_ * s0, tint, 0);
            vertex(out, m, x + l.f_82479_ * c1 + u.f_82479_ * s1, y + l.f_82480_ * c1 + u.f_82480_ * s1,
                    z + l.f_82481_ * c1 + u.f_82481_ * s1, tint, 0);
            vertex(out, m, x, y, z, tint, alpha);
        }
    }

    /**
     * A glowing camera-facing strip from a to b, bright along its axis and fading to its edges.
     */
    public static void rod(VertexConsumer out, Matrix4f m, View view, Vec3 a, Vec3 b,
                           double halfWidth, Tint tint, float alpha) {
        // Long rods are split so the brightness can ramp along them.
        int n = Math.max(1, Math.min(8, (int) (a.m_82554_(b) / 4.0)));
        for (int i = 0; i < n; i++) {
            Vec3 p0 = a.m_165921_(b, (double) i / n);
            Vec3 p1 = a.m_165921_(b, (double) (i + 1) / n);
            Vec3 axis = p1.m_82546_(p0);
            Vec3 toCam = view.camera().m_82546_(p0.m_165921_(p1, 0.5));
            // The side vector lies across both the axis and the view line, so the strip faces the
            // camera.
            Vec3 side = axis.m_82537_(toCam);
            if (side.m_82556_() < 1e-8) {
                // When looking straight along the rod the cross product vanishes, so a fixed up
                // vector stands in.
                side = new Vec3(0, 1, 0);
            }
            side = side.m_82541_().m_82490_(halfWidth);
            // Brighter toward b.
            float f = n == 1 ? alpha : alpha * (0.55f + 0.45f * (i + 0.5f) / n);
            vertex(out, m, p0.f_82479_ + side.f_82479_, p0.f_82480_ + side.f_82480_, p0.f_82481_ + side.f_82481_, tint, 0.0f);
            vertex(out, m, p1.f_82479_ + side.f_82479_, p1.f_82480_ + side.f_82480_, p1.f_82481_ + side.f_82481_, tint, 0.0f);
            // Two quads per segment, each from a clear outer edge to the bright axis, one on
            // either side.
            vertex(out, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, f);
            vertex(out, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, f);
            vertex(out, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, f);
            vertex(out, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, f);
            vertex(out, m, p1.f_82479_ - side.f_82479_, p1.f_82480_ - side.f_82480_, p1.f_82481_ - side.f_82481_, tint, 0.0f);
            vertex(out, m, p0.f_82479_ - side.f_82479_, p0.f_82480_ - side.f_82480_, p0.f_82481_ - side.f_82481_, tint, 0.0f);
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y, double z,
                               Tint tint, float alpha) {
        out.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(tint.r(), tint.g(), tint.b(), Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_5752_();
    }

}
