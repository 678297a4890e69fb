/*
 * Renders the arcane, crystal and seal-glyph look of the YingJie effects: each override turns one
 * frame record into glowing lines, circles, sprites and polygons through YingJieBrush, and the two
 * HUD overrides draw panels with HudPainter. The static helpers build ring motifs (glyph bands,
 * dial ticks, star polygons, spirit orbs) in any plane given by a centre and two axis vectors, and
 * the overrides reuse them at different scales and orientations. Nothing is stored between calls;
 * every shape comes from the frame's age, progress and seed, so the same seed gives the same
 * glyphs and shard layout on every frame. Timing is done by feeding shifted, scaled ages into the
 * brush's easing functions, so each element has its own start tick and duration.
 */
package com.example.mymod.YingJie.client.fx.family;

import static com.example.mymod.YingJie.client.fx.YingJieBrush.X;
import static com.example.mymod.YingJie.client.fx.YingJieBrush.Z;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.motif.SealGlyphs;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Arcanist look: seal-glyph bands, star polygons, crystal shards and spirit orbs. */
public class ArcanistFamily extends YingJieFamily {

    /**
     * Shared palette as 0xRRGGBB values; the colours are package-visible so other code in this
     * package can match the look.
     */
    static final int NIGHT = 0x0B1640, DEEP = 0x1D3C9A, COBALT = 0x3A78FF, ICE = 0x9FD8FF,
            SILVER = 0xEAF4FF, VIOLET = 0x9A78FF;

    /**
     * Full radius of the domain floor in blocks; bingJie multiplies it by a deploy scale, while
     * the pulse and closing rings use it unscaled.
     */
    private static final double DOMAIN_RADIUS = 9.6;

    /* ---- shared arcane geometry ---- */

    /** A ring of floating seal-glyph strokes. */
    static void runeBand(YingJieBrush brush, Vec3 center, Vec3 x, Vec3 z, double radius,
                         double len, int count, double spin, int color, float a, long seed, float reveal) {
        // Skips all geometry once alpha is effectively zero, which saves drawing every stroke of a
        // fully faded band.
        if (a <= 0.003f) return;
        // The number of glyphs shown is count*reveal rounded up and capped at count; for count 28
        // and reveal 0.5, 14 glyphs appear, filling the ring in angular order.
        int shown = Math.min(count, Mth.m_14167_(count * reveal));
        for (int i = 0; i < shown; i++) {
            // Glyphs are spaced by 2π/count around the ring, and spin shifts them all together;
            // the axes x and z set the plane, so the same code draws flat or camera-facing bands.
            double k = spin + 6.2831855f * i / count;
            Vec3 outward = x.m_82490_(Math.cos(k)).m_82549_(z.m_82490_(Math.sin(k)));
            // tangent is outward turned a quarter turn in the x/z plane, so each glyph's own
            // horizontal axis follows the ring and its vertical axis points radially.
            Vec3 tangent = x.m_82490_(-Math.sin(k)).m_82549_(z.m_82490_(Math.cos(k)));
            Vec3 at = center.m_82549_(outward.m_82490_(radius));
            // The seed mixes with the glyph index, so each slot gets its own seal while the whole
            // band repeats exactly for the same seed.
            for (float[] stroke : SealGlyphs.seal(seed * 131 + i)) {
                // Each stroke is a flat list of x,y pairs; the loop joins consecutive pairs, so a
                // stroke of 6 values gives 2 segments and a stroke with fewer than 4 values draws
                // nothing.
                for (int j = 0; j + 3 < stroke.length; j += 2) {
                    // Coordinates are offset by 0.5 so a point at 0.5 lands on the glyph anchor;
                    // the y term is subtracted from 0.5, so larger y values sit toward the ring
                    // centre.
                    Vec3 a0 = at.m_82549_(tangent.m_82490_((stroke[j] - 0.5) * len))
                            .m_82549_(outward.m_82490_((0.5 - stroke[j + 1]) * len));
                    Vec3 a1 = at.m_82549_(tangent.m_82490_((stroke[j + 2] - 0.5) * len))
                            .m_82549_(outward.m_82490_((0.5 - stroke[j + 3]) * len));
                    // Stroke width is tied to glyph size (5.5% of len), so scaling a band keeps
                    // its glyph proportions.
                    brush.line(brush.glow, a0, a1, len * 0.055, color, a);
                }
            }
        }
    }

    /** Evenly spaced graduation ticks around a ring (scales of an arcane dial). */
    static void ticks(YingJieBrush brush, Vec3 center, Vec3 x, Vec3 z, double radius,
                      double len, int count, int major, double spin, int color, float a) {
        // Every tick whose index is a multiple of major is 2.2 times longer and fully opaque,
        // while the rest use 60% alpha; with 96 ticks and major 8 there are 12 long ticks.
        for (int i = 0; i < count; i++) {
            double k = spin + 6.2831855f * i / count;
            Vec3 outward = x.m_82490_(Math.cos(k)).m_82549_(z.m_82490_(Math.sin(k)));
            double l = (i % major == 0) ? len * 2.2 : len;
            // Ticks start on the ring radius and point outward, so they sit outside a circle drawn
            // at the same radius.
            brush.line(brush.glow, center.m_82549_(outward.m_82490_(radius)),
                    center.m_82549_(outward.m_82490_(radius + l)), 0.018, color,
                    a * (i % major == 0 ? 1f : 0.6f));
        }
    }

    /** An n-gon star connecting every `skip`-th point, revealed edge by edge. */
    static void starPolygon(YingJieBrush brush, Vec3 center, Vec3 x, Vec3 z, double radius,
                            int n, int skip, double spin, double width, int color, float a, float reveal) {
        // Edges appear one by one as reveal grows: with n 7 and reveal 0.3, ceil(2.1) = 3 edges
        // are drawn.
        int shown = Mth.m_14167_(n * reveal);
        for (int i = 0; i < shown; i++) {
            double k0 = spin + 6.2831855f * i / n;
            // Each edge joins point i to point i+skip; n 7 with skip 3 gives the {7/3} heptagram,
            // and n 6 with skip 2 gives two overlapping triangles, since the six edges pair up as
            // 0-2-4 and 1-3-5.
            double k1 = spin + 6.2831855f * (i + skip) / n;
            Vec3 p0 = center.m_82549_(x.m_82490_(Math.cos(k0) * radius)).m_82549_(z.m_82490_(Math.sin(k0) * radius));
            Vec3 p1 = center.m_82549_(x.m_82490_(Math.cos(k1) * radius)).m_82549_(z.m_82490_(Math.sin(k1) * radius));
            brush.line(brush.glow, p0, p1, width, color, a);
        }
    }

    /** A small spirit orb: dark core, glow, and tilted orbiting rings each carrying a spark. */
    static void orb(YingJieBrush brush, Vec3 p, double radius, float time, float a,
                    long seed, int rings) {
        // Layers go from the dark matter core out through a broad cobalt halo to a bright silver
        // centre; the alpha argument scales every layer together.
        brush.blob(brush.matter, p, radius * 0.55, radius * 0.95, NIGHT, 0.55f * a);
        brush.sprite(brush.glow, p, radius * 1.6, COBALT, 0.35f * a);
        brush.sprite(brush.glow, p, radius * 0.55, SILVER, 0.95f * a);
        for (int s = 0; s < rings; s++) {
            // Ring tilts step by 1.05 radians per ring plus up to 0.4 of hashed jitter, so rings
            // of one orb never share a plane.
            double tilt = 0.5 + s * 1.05 + YingJieBrush.hash(seed, s) * 0.4;
            // Each ring's precession speed grows with its index, and odd rings turn the other way,
            // giving counter-rotating rings.
            double sp = time * (0.09 + s * 0.04) * (s % 2 == 0 ? 1 : -1);
            // The ring normal is a unit vector from spherical angles (tilt from vertical, sp
            // around it); u and v then span the ring plane and are orthonormal because v is the
            // normalized cross product of the normal and u.
            Vec3 ring = new Vec3(Math.cos(sp) * Math.sin(tilt), Math.cos(tilt), Math.sin(sp) * Math.sin(tilt));
            Vec3 u = YingJieBrush.perpendicular(ring), v = ring.m_82537_(u).m_82541_();
            // Each further ring is 22% of the orb radius wider, and ring 1 is violet while the
            // others are ice.
            double r = radius * (1.15 + s * 0.22);
            brush.circle(brush.glow, p, u, v, r, radius * 0.05, s == 1 ? VIOLET : ICE, 0.7f * a);
            // The spark runs around its ring at three times the ring's precession angle, so it
            // moves visibly faster than the ring tilts.
            brush.sprite(brush.glow, p.m_82549_(u.m_82490_(r * Math.cos(sp * 3)))
                    .m_82549_(v.m_82490_(r * Math.sin(sp * 3))), radius * 0.18, SILVER, 0.9f * a);
        }
    }

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo frame) {
        // Alpha drops as the frame's fade rises, so only the trail remains visible while fading.
        float a = 1f - frame.fade();
        /* dashed trail */
        List<Vec3> trail = frame.trail();
        // An empty or single-point trail gives a negative or zero bound and draws nothing.
        for (int i = 0; i < trail.size() - 1; i++) {
            // Odd segments are skipped to make the trail dashed.
            if ((i % 2) == 1) continue;
            // Weight rises with index: segment i of a 10-point trail gets k = (i+1)/10, so later
            // segments are thicker and brighter than earlier ones.
            float k = (i + 1f) / trail.size();
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.05 * k, COBALT, 0.7f * k * a);
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.015 * k, SILVER, 0.8f * k * a);
        }
        // Once fading starts, only the dashed trail is drawn; the shard, rings and reticle stop at
        // once.
        if (frame.fade() > 0f) return;
        float t = frame.age();
        YingJieShapes.Local l = YingJieShapes.Local.along(frame.position(), frame.direction());

        /* the crystal shard */
        brush.line(brush.glow, l.at(0, 0, 0.6), l.at(0, 0, -2.4), 0.02, 0.16, SILVER, 0.95f, COBALT, 0f);
        brush.line(brush.glow, l.at(0, 0, 0.9), l.at(0, 0, -0.8), 0.08, 0.02, ICE, 0.9f, DEEP, 0.3f);
        brush.sprite(brush.glow, l.at(0, 0, 0.1), 0.5, COBALT, 0.55f);
        brush.sprite(brush.glow, l.at(0, 0, 0.1), 0.16, SILVER, 1f);

        /* three counter-spinning rings along the shard */
        for (int s = 0; s < 3; s++) {
            // Rings sit at 0.1, -0.35 and -0.8 along the shard, spin at 0.8, 0.55 and 0.3 radians
            // per tick with alternating direction, and shrink from 0.34 to 0.20.
            double z = 0.1 - s * 0.45;
            double sp = t * (0.8 - s * 0.25) * (s % 2 == 0 ? 1 : -1);
            Vec3 u = l.x().m_82490_(Math.cos(sp)).m_82549_(l.y().m_82490_(Math.sin(sp)));
            // v is pulled 0.35 toward the shard axis before normalizing, so each ring plane leans
            // along the flight direction instead of lying flat across it.
            Vec3 v = l.z().m_82490_(0.35).m_82549_(l.x().m_82490_(-Math.sin(sp))
                    .m_82549_(l.y().m_82490_(Math.cos(sp)))).m_82541_();
            brush.circle(brush.glow, l.at(0, 0, z), u, v, 0.34 - s * 0.07, 0.025,
                    s == 1 ? VIOLET : ICE, 0.85f);
        }
        if (frame.guided()) {
            /* reticle ahead of a guided shard */
            Vec3 at = l.at(0, 0, 1.6);
            // The reticle is built on the camera billboard axes so it always faces the viewer.
            Vec3[] cam = brush.billboard(at);
            brush.circle(brush.glow, at, cam[0], cam[1], 0.3, 0.02, 0, 6.2831855f, VIOLET, 0.6f);
            // With count 4 and major 1 every tick is a long one (0.08 × 2.2), making four
            // crosshair marks that rotate slowly with age.
            ticks(brush, at, cam[0], cam[1], 0.3, 0.08, 4, 1, t * 0.2, VIOLET, 0.8f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame) {
        float t = frame.age();
        Vec3 at = frame.position();
        Vec3[] cam = brush.billboard(at);
        // The first 5 ticks contract toward the hit point; later ticks fall through to the outward
        // ward burst.
        if (t < 5) {
            /* contracting ring and flash */
            float k = YingJieBrush.smooth(t / 5f);
            // Radius shrinks from 1.7 at k 0 to 0.1 at k 1, while the centre flash grows and
            // brightens.
            double r = 1.6 * (1 - k) + 0.1;
            brush.circle(brush.glow, at, cam[0], cam[1], r, 0.03, ICE, 0.8f);
            ticks(brush, at, cam[0], cam[1], r, 0.25, 4, 1, k * 1.5, SILVER, 0.9f);
            brush.sprite(brush.glow, at, 0.3 + k * 0.2, SILVER, 0.6f + k * 0.4f);
            return;
        }
        /* ward erupts */
        float a = (t - 5) / 11f;
        float fade = 1f - YingJieBrush.smooth(a);
        brush.sprite(brush.glow, at, 1.6 * (1 - a * 0.5f), COBALT, 0.6f * fade);
        // The silver flash fades three times as fast as the rest, so its smoothing argument
        // reaches 1 at a ≈ 0.33, about tick 8.7.
        brush.sprite(brush.glow, at, 0.6, SILVER, fade * (1 - YingJieBrush.smooth(a * 3)));
        // The ward ring expands from 0.3 to 2.7 and carries a full glyph band at 72% of its
        // radius, turning as a grows.
        double r = 0.3 + 2.4 * YingJieBrush.easeOut(a);
        brush.circle(brush.glow, at, cam[0], cam[1], r, 0.06 * fade, ICE, 0.9f * fade);
        runeBand(brush, at, cam[0], cam[1], r * 0.72, 0.2, 10, a * 1.2, SILVER, 0.7f * fade,
                frame.seed(), 1f);
        // A second expanding ring lies flat on the world X/Z plane, beside the camera-facing one.
        brush.circle(brush.glow, at, X, Z, 0.4 + 2.2 * YingJieBrush.easeOut(a), 0.05, COBALT, 0.5f * fade);
        for (int i = 0; i < 9; i++) {
            // Nine rays take hashed directions with the vertical component scaled by 0.6 and
            // raised by 0.3, so the spray leans upward; the same seed always gives the same rays.
            Vec3 dir = new Vec3(YingJieBrush.signedHash(frame.seed(), i),
                    YingJieBrush.signedHash(frame.seed(), i + 20) * 0.6 + 0.3,
                    YingJieBrush.signedHash(frame.seed(), i + 40)).m_82541_();
            Vec3 a0 = at.m_82549_(dir.m_82490_(0.3 + 2.0 * YingJieBrush.easeOut(a)));
            // Each ray starts on the expanding shell and shortens with fade, so the rays thin to
            // nothing as the ward dies.
            brush.line(brush.glow, a0, a0.m_82549_(dir.m_82490_(0.4 * fade)), 0.03, 0, SILVER, fade, ICE, 0);
        }
    }

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie f) {
        float t = f.age(), closing = f.closing();
        // Alpha falls as closing grows; the smoothing argument reaches 1 when closing is 1/1.2 ≈
        // 0.83.
        float a = (1f - YingJieBrush.smooth(closing * 1.2f));
        // Drawing stops only when alpha is negligible and closing has fully finished.
        if (a <= 0.003f && closing >= 1f) return;
        // The domain floor is lifted 0.05 above the centre so the discs sit above the ground
        // surface.
        Vec3 c = f.center().m_82520_(0, 0.05, 0);
        long seed = f.seed();
        float phase = f.progress();
        // depth is zero for the first two thirds of progress, then rises three times as fast:
        // progress 0.8 gives depth 0.4 and progress 1 gives 1. It brightens the centre glow and
        // the dome lattice.
        float depth = phase > 0.6666667f ? (phase - 0.6666667f) * 3f : 0f;
        // Viewers closer than 56 blocks get the 40-slot glyph wall and the lattice dome; farther
        // viewers get 20 slots and no dome.
        boolean full = f.distance() < 56;
        float deploy = YingJieBrush.easeOut(t / 12f);
        // scale starts at 0.3 (radius 2.88) and reaches 1 (radius 9.6) once deployed; while
        // closing it grows up to 8% more, so the domain swells slightly as it closes.
        double scale = 0.3 + 0.7 * deploy + closing * 0.08;
        double r = DOMAIN_RADIUS * scale;

        /* transparent ice floor, rings */
        brush.groundDisc(brush.matter, c, r, NIGHT, 0.2f * a, 0.05f * a);
        brush.groundDisc(brush.glow, c, r, DEEP, 0.16f * a, 0f);
        // twist is a slow shared rotation; the bands and stars below turn at fixed multiples and
        // signs of it, so layers counter-rotate in step.
        double twist = t * 0.006;
        brush.circle(brush.glow, c, X, Z, r, 0.07, ICE, 0.85f * a);
        brush.circle(brush.glow, c, X, Z, 9.1 * scale, 0.03, COBALT, 0.7f * a);
        // Graduation ring of 96 ticks with every 8th long, fading in with deploy and turning
        // against the glyph band.
        ticks(brush, c, X, Z, 9.15 * scale, 0.14, 96, 8, -twist, ICE, 0.6f * a * deploy);
        brush.circle(brush.glow, c, X, Z, 8.2 * scale, 0.03, COBALT, 0.7f * a);
        /* dense glyph band */
        runeBand(brush, c, X, Z, 8.65 * scale, 0.55, 28, twist, SILVER, 0.75f * a, seed,
                YingJieBrush.smooth((t - 4) / 14f));
        /* seal stars */
        starPolygon(brush, c, X, Z, 7.6 * scale, 7, 3, twist * 0.5, 0.05, COBALT, 0.8f * a,
                YingJieBrush.easeOut((t - 6) / 12f));
        starPolygon(brush, c, X, Z, 7.6 * scale, 7, 2, -twist * 0.5, 0.025, ICE, 0.5f * a,
                YingJieBrush.easeOut((t - 10) / 12f));
        brush.circle(brush.glow, c, X, Z, 3.4 * scale, 0.04, ICE, 0.7f * a);
        // Inner hexagram made of two triangles, spinning four times as fast as the outer stars.
        starPolygon(brush, c, X, Z, 3.3 * scale, 6, 2, -twist * 2, 0.03, VIOLET, 0.7f * a, deploy);
        /* inner glyph band */
        runeBand(brush, c, X, Z, 2.6 * scale, 0.4, 12, -twist * 2, ICE, 0.6f * a, seed + 3, deploy);
        brush.sprite(brush.glow, c.m_82520_(0, 0.3, 0), 1.4, COBALT, (0.25f + 0.35f * depth) * a);

        /* glyph wall around the rim */
        float wall = YingJieBrush.smooth((t - 8) / 12f) * a;
        if (wall > 0) {
            int slots = full ? 40 : 20;
            for (int i = 0; i < slots; i++) {
                // Wall slots circle the rim at 2π/slots spacing and turn with -1.5 × twist.
                double k = -twist * 1.5 + 6.2831855f * i / slots;
                Vec3 d = new Vec3(Math.cos(k), 0, Math.sin(k));
                // A horizontal tangent to the rim, so each wall glyph stands upright and faces
                // outward.
                Vec3 tangent = new Vec3(-d.f_82481_, 0, d.f_82479_);
                // Glyphs hang 0.9 above the floor on the scaled rim radius.
                Vec3 at = c.m_82549_(d.m_82490_(r)).m_82520_(0, 0.9, 0);
                for (float[] stroke : SealGlyphs.seal(seed * 17 + i)) {
                    for (int j = 0; j + 3 < stroke.length; j += 2) {
                        // Strokes use a 0.5-block glyph size, with glyph y mapped to world height,
                        // flipped so that larger y values go lower.
                        Vec3 a0 = at.m_82549_(tangent.m_82490_((stroke[j] - 0.5) * 0.5))
                                .m_82520_(0, (0.5 - stroke[j + 1]) * 0.5, 0);
                        Vec3 a1 = at.m_82549_(tangent.m_82490_((stroke[j + 2] - 0.5) * 0.5))
                                .m_82520_(0, (0.5 - stroke[j + 3]) * 0.5, 0);
                        brush.line(brush.glow, a0, a1, 0.03, ICE, 0.65f * wall);
                    }
                }
            }
            // Two thin rim circles at heights 0.5 and 1.3 frame the band of glyphs between them.
            brush.circle(brush.glow, c.m_82520_(0, 0.5, 0), X, Z, r, 0.02, COBALT, 0.6f * wall);
            brush.circle(brush.glow, c.m_82520_(0, 1.3, 0), X, Z, r, 0.02, COBALT, 0.6f * wall);
        }
        /* lattice dome (near viewers only) */
        float dome = YingJieBrush.smooth((t - 10) / 16f) * a;
        if (dome > 0 && full) {
            // The dome has 5 elevation bands from the ground (0) to the top (π/2), each with 18
            // segments.
            int bands = 5, arc = 18;
            float da = 0.1f + 0.2f * depth;
            for (int band = 0; band < bands; band++) {
                double e0 = Math.PI / 2 * band / bands, e1 = Math.PI / 2 * (band + 1) / bands;
                for (int i = 0; i < arc; i++) {
                    // Odd bands are shifted by half a segment, and g2 marks the midpoint, so each
                    // lower pair of points meets one upper point, forming a triangular lattice.
                    double g0 = 6.2831855f * (i + (band % 2) * 0.5) / arc;
                    double g1 = 6.2831855f * (i + 1 + (band % 2) * 0.5) / arc;
                    double g2 = 6.2831855f * (i + 0.5 + (band % 2) * 0.5) / arc;
                    Vec3 p0 = domePoint(c, r, e0, g0), p1 = domePoint(c, r, e0, g1),
                            p2 = domePoint(c, r, e1, g2);
                    brush.line(brush.glow, p0, p1, 0.02, ICE, da * dome);
                    // The top band's upper edge is at elevation π/2, where every point collapses
                    // into the pole, so diagonals are skipped there.
                    if (band < bands - 1) {
                        brush.line(brush.glow, p0, p2, 0.015, COBALT, da * dome);
                        brush.line(brush.glow, p1, p2, 0.015, COBALT, da * dome);
                    }
                }
            }
        }
        /* spirit orbs circling */
        int n = f.layers() + 1;
        for (int i = 0; i < n; i++) {
            // Orb i enters at tick 14 + 2i over 10 ticks; before then the eased value is at most
            // zero and the orb is skipped.
            float enter = YingJieBrush.easeOutBack((t - 14 - i * 2f) / 10f);
            if (enter <= 0) continue;
            double orbit = t * 0.012 + 6.2831855f * i / n;
            // Height is capped at full entry with min(1, enter) because the overshooting ease can
            // go above 1; a small sine bob is added on top.
            Vec3 at = c.m_82520_(Math.cos(orbit) * 6.0 * scale,
                    0.4 + 2.4 * Math.min(1f, enter) + Math.sin(t * 0.05 + i) * 0.2,
                    Math.sin(orbit) * 6.0 * scale);
            orb(brush, at, 0.32, t + i * 7, a, seed + i, 2);
            // A faint tether runs from each orb down to its ground point on the same orbit angle.
            brush.line(brush.glow, at, YingJieBrush.ground(c, 6.0 * scale, orbit), 0.01, COBALT, 0.35f * a);
        }
        /* ring pulse every 30 ticks */
        int cycle = (int) (t / 30f);
        float local = t - cycle * 30f;
        if (cycle >= 1 && local < 14 && t <= f.duration()) {
            float k = local / 14f;
            // The pulse grows from the centre toward the full unscaled domain radius and fades as
            // k rises.
            brush.circle(brush.glow, c.m_82520_(0, 0.04, 0), X, Z, DOMAIN_RADIUS * YingJieBrush.easeOut(k),
                    0.14, SILVER, 0.5f * (1f - k) * a);
        }
        if (closing > 0) {
            // A violet closing ring contracts from 9.6 toward the centre as closing goes from 0 to
            // 1.
            brush.circle(brush.glow, c, X, Z, DOMAIN_RADIUS * (1f - YingJieBrush.easeOut(closing)),
                    0.1, VIOLET, 0.8f * (1f - closing));
        }
    }

    private static Vec3 domePoint(Vec3 center, double r, double e, double g) {
        // The elevation angle maps to a flattened hemisphere: height peaks at 0.75 r at the top,
        // while the horizontal radius shrinks as cos(e).
        double h = Math.sin(e) * r * 0.75, rad = Math.cos(e) * r;
        return center.m_82520_(rad * Math.cos(g), h, rad * Math.sin(g));
    }

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo f) {
        // Combo timing runs on progress: reveal's argument reaches 1 at progress 0.25, and fade
        // starts at 0.4 and reaches zero by 1.0.
        float t = f.progress();
        Vec3 face = f.forward(), right = YingJieBrush.right(face);
        // Effects hang from a point 1.2 above the origin, at roughly hand height.
        Vec3 hilt = f.origin().m_82520_(0, 1.2, 0);
        float reveal = YingJieBrush.easeOut(t / 0.25f);
        float fade = 1f - YingJieBrush.smooth((t - 0.4f) / 0.6f);
        switch (f.step()) {
            case 0 -> { /* one sweeping cut */
                // The cut is centred 55% of the reach ahead, with ends 2.7 to either side and
                // uneven vertical offsets (+0.28 and -0.22), so the stroke slants slightly.
                Vec3 apex = hilt.m_82549_(face.m_82490_(f.reach() * 0.55));
                Vec3 l = apex.m_82549_(right.m_82490_(2.7)).m_82549_(YingJieBrush.UP.m_82490_(0.28));
                Vec3 r = apex.m_82546_(right.m_82490_(2.7)).m_82546_(YingJieBrush.UP.m_82490_(0.22));
                arcaneCut(brush, l, r, face, reveal, t, fade, f.seed(), 1f);
            }
            case 1 -> { /* crossing diagonals + ice-gem shard */
                Vec3 mid = hilt.m_82549_(face.m_82490_(f.reach() * 0.55)).m_82520_(0, 0.1, 0);
                // d1 points right and up, and d2 is the negation of right-minus-up, so it points
                // left and up; cutting through mid along both makes an X.
                Vec3 d1 = right.m_82549_(YingJieBrush.UP.m_82490_(0.62)).m_82541_();
                Vec3 d2 = right.m_82546_(YingJieBrush.UP.m_82490_(0.62)).m_82541_().m_82490_(-1);
                for (int i = 0; i < 2; i++) {
                    Vec3 d = i == 0 ? d1 : d2;
                    // The second diagonal starts 0.09 later in progress and uses its own seed, so
                    // its glyphs and shards differ from the first.
                    float local = YingJieBrush.easeOut((t - i * 0.09f) / 0.2f);
                    if (local <= 0) continue;
                    arcaneCut(brush, mid.m_82549_(d.m_82490_(2.3)),
                            mid.m_82549_(d.m_82490_(-2.3)), face, local, t - i * 0.09f, fade, f.seed() + i, 0.7f);
                }
                // A spinning crystal appears at the cross point after the cuts.
                crystal(brush, mid, face, right, t, fade, f.seed());
            }
            case 2 -> { /* seven rings racing forward */
                // Reach is at least 1 so the rings never collapse onto the hilt.
                double reach = Math.max(1, f.reach());
                for (int w = 0; w < 7; w++) {
                    // Ring w sits at fraction w/6 of the reach, starts at progress 0.2 × w/6 and
                    // fades in over 0.12, so rings appear front to back; radius shrinks from 0.9
                    // to 0.3, and rings 2 and 5 are violet.
                    float k = w / 6f;
                    float wf = YingJieBrush.smooth((t - k * 0.2f) / 0.12f);
                    if (wf <= 0) continue;
                    Vec3 c = hilt.m_82549_(face.m_82490_(0.8 + reach * k));
                    brush.circle(brush.glow, c, right, YingJieBrush.UP, 0.9 - 0.6 * k, 0.04,
                            w % 3 == 2 ? VIOLET : ICE, 0.8f * wf * fade);
                }
                // A thrust beam runs along the ring line, its tip advancing with reveal.
                Vec3 tip = hilt.m_82549_(face.m_82490_(0.8 + reach * reveal));
                brush.line(brush.glow, hilt.m_82549_(face.m_82490_(0.6)), tip, 0.12, 0.03, COBALT, 0.5f * fade,
                        SILVER, 0.9f * fade);
                brush.sprite(brush.glow, tip, 0.4, SILVER, 0.8f * fade);
            }
            default -> { /* ground fan of blades */
                Vec3 feet = f.origin().m_82520_(0, 0.08, 0);
                // Fan blades lengthen with reveal up to 5.2 blocks.
                double reach = 5.2 * reveal;
                int blades = 14;
                double fan = Math.toRadians(52);
                for (int i = 0; i < blades; i++) {
                    // 14 wedges split a ±52° arc about the facing direction, each bounded by two
                    // rays rotated about the vertical.
                    double e0 = -fan + 2 * fan * i / blades, e1 = -fan + 2 * fan * (i + 1) / blades;
                    Vec3 d0 = YingJieBrush.rotate(face, YingJieBrush.UP, e0);
                    Vec3 d1 = YingJieBrush.rotate(face, YingJieBrush.UP, e1);
                    // After progress 0.3 the wedges drift apart: each moves outward along its
                    // centre line and rises by hashed amounts up to 1.8 and 1.2 blocks, while its
                    // alpha drops from 0.45 to 0.2.
                    float sweep = YingJieBrush.smooth((t - 0.3f) / 0.4f);
                    double rr = sweep * (0.6 + YingJieBrush.hash(f.seed(), i) * 1.2);
                    Vec3 center = YingJieBrush.rotate(face, YingJieBrush.UP, (e0 + e1) * 0.5);
                    Vec3 base = feet.m_82549_(center.m_82490_(rr))
                            .m_82520_(0, sweep * YingJieBrush.hash(f.seed(), i + 30) * 1.2, 0);
                    float a = (0.45f - 0.25f * sweep) * fade;
                    // Each wedge is a quad from 0.8 to reach along its two edge rays, cobalt at
                    // the inner edge and fainter ice at the outer edge.
                    brush.quad(brush.glow, base.m_82549_(d0.m_82490_(0.8)), COBALT, a,
                            base.m_82549_(d0.m_82490_(reach)), ICE, a * 0.6f,
                            base.m_82549_(d1.m_82490_(reach)), ICE, a * 0.6f,
                            base.m_82549_(d1.m_82490_(0.8)), COBALT, a);
                    brush.line(brush.glow, base.m_82549_(d0.m_82490_(0.8)), base.m_82549_(d0.m_82490_(reach)),
                            0.02, SILVER, 0.7f * fade);
                }
                /* outer and inner arcs of the fan */
                double facing = Math.atan2(face.f_82481_, face.f_82479_);
                brush.circle(brush.glow, feet, X, Z, reach, 0.06, facing - fan, facing + fan, SILVER, 0.8f * fade);
                brush.circle(brush.glow, feet, X, Z, reach * 0.62, 0.03, facing - fan, facing + fan, ICE, 0.6f * fade);
                brush.sprite(brush.glow, feet.m_82549_(face.m_82490_(1.2)).m_82520_(0, 0.6, 0), 1.4, COBALT, 0.5f * fade);
            }
        }
    }

    /** One luminous cut: leading-edge beams, glyph spine, piercing tip, shards when it parts. */
    private static void arcaneCut(YingJieBrush brush, Vec3 l, Vec3 r, Vec3 face, float reveal,
                                  float t, float fade, long seed, float scale) {
        // Nothing is drawn before the cut starts or once it has faded.
        if (reveal <= 0f || fade <= 0.003f) return;
        Vec3 span = r.m_82546_(l);
        double length = span.m_82553_();
        Vec3 dir = span.m_82541_();
        // u is perpendicular to both the cut direction and the facing direction and is the cut's
        // sideways axis for beams, ribs, glyphs and shards.
        Vec3 u = dir.m_82537_(face).m_82541_();
        Vec3 tip = l.m_165921_(r, reveal);
        // lag rises from progress 0.34 over 0.4 and drives the parting: beams spread, core and
        // ribs dim, shards fly. spr fades the throat sigil between 0.25 and 0.5.
        float lag = YingJieBrush.smooth((t - 0.34f) / 0.4f);
        float spr = 1f - YingJieBrush.smooth((t - 0.25f) / 0.25f);
        /* arcane sigil at the throat */
        if (spr > 0) {
            // The sigil radius overshoots as it pops in, fully grown by progress 0.12.
            double rr = 0.45 * scale * YingJieBrush.easeOutBack(Math.min(1f, t / 0.12f));
            brush.circle(brush.glow, l, u, face, rr, 0.018, ICE, 0.9f * spr * fade);
            brush.circle(brush.glow, l, u, face, rr * 0.62, 0.012, VIOLET, 0.8f * spr * fade);
            // Twelve ticks with every third one long spin quickly around the sigil.
            ticks(brush, l, u, face, rr, 0.06, 12, 3, t * 6, SILVER, 0.8f * spr * fade);
            brush.sprite(brush.glow, l, rr * 1.4, COBALT, 0.35f * spr * fade);
        }
        /* beams peel along the leading edge */
        for (int side = -1; side <= 1; side += 2) {
            // The two side beams move apart as lag grows (up to 0.28 × scale each way) and drop to
            // 45% alpha.
            Vec3 shift = u.m_82490_(side * lag * 0.28 * scale);
            float a = fade * (1f - lag * 0.55f);
            Vec3 a0 = l.m_82549_(shift), a1 = tip.m_82549_(shift);
            Vec3 sheet = u.m_82490_(side * 0.42 * scale);
            // A one-sided sheet spreads outward from each beam: the only non-zero alpha is on the
            // beam's leading end, so it fades away from the beam.
            brush.quad(brush.glow, a0, COBALT, 0f, a1, COBALT, 0.42f * a,
                    a1.m_82549_(sheet), DEEP, 0f,
                    a0.m_82549_(sheet.m_82490_(0.2)), DEEP, 0f);
            brush.line(brush.glow, a0, a1, 0.012, 0.03 * scale, ICE, 0.3f * a, SILVER, a);
        }
        /* core beam */
        brush.line(brush.glow, l, tip, 0.03, 0.16 * scale, COBALT, 0f, COBALT, 0.5f * fade * (1f - lag));
        /* tick marks and seal glyphs along the length */
        int marks = Math.max(4, (int) (length / 0.38));
        for (int i = 1; i < marks; i++) {
            float k = (float) i / marks;
            // Marks beyond the advancing tip are not drawn yet.
            if (k > reveal) break;
            Vec3 at = l.m_165921_(r, k);
            // hit is full at the reveal front and fades once the front is 0.35 past a mark, so
            // marks flare as the tip passes.
            float hit = 1f - YingJieBrush.smooth((reveal - k) / 0.35f);
            // Every fourth rib is twice as long, and ribs extend 2.5 times farther to the +u side
            // than to the -u side.
            double ribR = (i % 4 == 0 ? 0.2 : 0.1) * scale;
            brush.line(brush.glow, at.m_82549_(u.m_82490_(ribR)), at.m_82546_(u.m_82490_(ribR * 0.4)),
                    0.01, ICE, (0.35f + 0.5f * hit) * fade * (1f - lag));
            // Glyphs appear at marks 1, 4, 7 and so on, offset 0.3 to the side, each from its own
            // seed.
            if ((i % 3) == 1) {
                Vec3 gc = at.m_82549_(u.m_82490_(0.3 * scale));
                double gr = 0.2 * scale;
                for (float[] stroke : SealGlyphs.seal(seed * 31 + i)) {
                    for (int j = 0; j + 3 < stroke.length; j += 2) {
                        Vec3 a0 = gc.m_82549_(dir.m_82490_((stroke[j] - 0.5) * gr))
                                .m_82549_(u.m_82490_((0.5 - stroke[j + 1]) * gr));
                        Vec3 a1 = gc.m_82549_(dir.m_82490_((stroke[j + 2] - 0.5) * gr))
                                .m_82549_(u.m_82490_((0.5 - stroke[j + 3]) * gr));
                        brush.line(brush.glow, a0, a1, 0.009, SILVER, (0.3f + 0.5f * hit) * fade * (1f - lag));
                    }
                }
            }
        }
        /* piercing tip + bursting ice shards */
        if (reveal < 1f || t < 0.3f) {
            brush.sprite(brush.glow, tip, 0.45 * scale, COBALT, 0.6f * fade);
            brush.glint(brush.glow, tip, 0.5 * scale, 4, t * 4, SILVER, 0.9f * fade);
        }
        if (lag > 0) {
            for (int i = 0; i < 12; i++) {
                // Each shard reads its position, side, spread, lift and size from separate hash
                // offsets (600 to 680 plus i), so these values vary independently between shards
                // yet repeat for the same seed.
                float k = YingJieBrush.hash(seed, 600 + i);
                int side = YingJieBrush.hash(seed, 620 + i) < 0.5f ? -1 : 1;
                Vec3 base = l.m_165921_(r, k).m_82549_(u.m_82490_(side * (0.1 + lag * (0.4 + YingJieBrush.hash(seed, 640 + i) * 0.8)) * scale))
                        .m_82549_(face.m_82490_(lag * YingJieBrush.signedHash(seed, 660 + i) * 0.4));
                double sz = (0.06 + YingJieBrush.hash(seed, 680 + i) * 0.08) * scale;
                // Shards spin as lag grows, each starting at a different angle.
                double ang = lag * 4 + i;
                Vec3 u2 = dir.m_82490_(Math.cos(ang) * sz).m_82549_(u.m_82490_(Math.sin(ang) * sz));
                Vec3 v2 = dir.m_82490_(-Math.sin(ang) * sz * 0.6).m_82549_(u.m_82490_(Math.cos(ang) * sz * 0.6));
                float a = 0.8f * fade * (1f - lag);
                // Each shard is a small triangle with a silver point and ice and cobalt corners
                // that fade toward the back.
                brush.tri(brush.glow, base.m_82549_(u2), SILVER, a,
                        base.m_82546_(u2).m_82549_(v2), ICE, a * 0.6f,
                        base.m_82546_(u2).m_82546_(v2), COBALT, a * 0.3f);
            }
        }
    }

    /** A spinning crystal that bursts apart, ringed by glyphs. */
    private static void crystal(YingJieBrush brush, Vec3 at, Vec3 face, Vec3 right,
                                float t, float fade, long seed) {
        // The crystal pops in from progress 0.16 over 0.14 with overshoot; its size is capped at
        // full so the overshoot does not enlarge it.
        float grow = YingJieBrush.easeOutBack((t - 0.16f) / 0.14f);
        if (grow <= 0) return;
        // From progress 0.42 over 0.3 the faces fly apart and fade.
        float fall = YingJieBrush.smooth((t - 0.42f) / 0.3f);
        double spin = t * 3;
        // u and v rotate together in the right/up plane at 3 radians per unit of progress,
        // spinning the crystal around the facing axis.
        Vec3 u = right.m_82490_(Math.cos(spin)).m_82549_(YingJieBrush.UP.m_82490_(Math.sin(spin)));
        Vec3 v = YingJieBrush.UP.m_82490_(Math.cos(spin)).m_82546_(right.m_82490_(Math.sin(spin)));
        double s = 0.75 * Math.min(1f, grow);
        // Two apexes lie on opposite sides of the centre along the facing axis, so the shape is a
        // bipyramid over a four-point ring.
        Vec3 axis = at.m_82546_(face.m_82490_(0.45 * s));
        Vec3 back = at.m_82549_(face.m_82490_(0.3 * s));
        // The ring is a diamond: 1.25 s along v and 0.8 s along u, so it is taller than wide.
        Vec3[] ring = {at.m_82549_(v.m_82490_(s * 1.25)), at.m_82549_(u.m_82490_(s * 0.8)),
                at.m_82546_(v.m_82490_(s * 1.25)), at.m_82546_(u.m_82490_(s * 0.8))};
        for (int i = 0; i < 4; i++) {
            Vec3 r0 = ring[i], r1 = ring[(i + 1) % 4];
            // Each face moves outward through its edge midpoint and slightly backward as fall
            // grows.
            Vec3 out = r0.m_82549_(r1).m_82490_(0.5).m_82546_(at).m_82541_();
            Vec3 off = out.m_82490_(fall * 1.6).m_82549_(face.m_82490_(-fall * 0.4));
            // Alternate faces get different alpha (0.55 and 0.35) to suggest facets catching
            // light.
            float a = fade * (1f - fall) * (i % 2 == 0 ? 0.55f : 0.35f);
            brush.tri(brush.glow, axis.m_82549_(off), SILVER, a, r0.m_82549_(off), ICE, a * 0.7f,
                    r1.m_82549_(off), COBALT, a * 0.5f);
            brush.tri(brush.glow, back.m_82549_(off), DEEP, a * 0.4f, r0.m_82549_(off), COBALT, a * 0.4f,
                    r1.m_82549_(off), COBALT, a * 0.4f);
            brush.line(brush.glow, r0.m_82549_(off), r1.m_82549_(off), 0.012, SILVER, 0.9f * fade * (1f - fall));
            brush.line(brush.glow, axis.m_82549_(off), r0.m_82549_(off), 0.008, ICE, 0.7f * fade * (1f - fall));
        }
        brush.sprite(brush.glow, at, 0.6 + fall * 1.4, COBALT, 0.45f * fade * (1f - fall * 0.5f));
        brush.sprite(brush.glow, at, 0.2, SILVER, fade * (1f - fall));
        /* glyph ring spins up around it */
        float order = YingJieBrush.easeOut((t - 0.2f) / 0.3f);
        if (order > 0) {
            float a = fade * (1f - fall * 0.6f);
            runeBand(brush, at, right, YingJieBrush.UP, 1.1 + fall * 0.6, 0.22, 14, t * 2, SILVER, 0.65f * a, seed, order);
            brush.circle(brush.glow, at, right, YingJieBrush.UP, 1.35 + fall * 0.6, 0.015, ICE, 0.7f * a);
            // A shock ring expands from 0.3 to 2.7 and thins to nothing as fall runs out.
            if (fall > 0) brush.circle(brush.glow, at, right, YingJieBrush.UP, 0.3 + fall * 2.4, 0.05 * (1 - fall), SILVER, fade * (1 - fall));
        }
    }

    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa f) {
        float t = f.age();
        Vec3 face = f.forward(), right = YingJieBrush.right(face);
        // The cell cluster is built 0.7 ahead of the feet at a height of 1.1.
        Vec3 center = f.feet().m_82549_(face.m_82490_(0.7)).m_82520_(0, 1.1, 0);
        // Cells pop in with overshoot over 2 ticks and fade out from tick 5 to 11.
        float appear = YingJieBrush.easeOutBack(t / 2f);
        float fade = 1f - YingJieBrush.smooth((t - 5) / 6f);
        /* seven hexagonal cells lighting up in an outward ripple */
        double s = 0.34 * Math.min(1f, appear);
        for (int hq = -1; hq <= 1; hq++) {
            for (int hr = -1; hr <= 1; hr++) {
                // Axial hex coordinates in -1..1 with |q+r| ≤ 1 give exactly 7 cells: the centre
                // and its six neighbours.
                if (Math.abs(hq + hr) > 1) continue;
                // Pointy-top hex layout: x = s√3(q + r/2), y = 1.5 s r, laid out on the right/up
                // plane.
                double x = s * Math.sqrt(3) * (hq + hr * 0.5), y = s * 1.5 * hr;
                Vec3 at = center.m_82549_(right.m_82490_(x)).m_82549_(YingJieBrush.UP.m_82490_(y));
                // Distance in cell units: 0 for the centre and √3 ≈ 1.73 for each neighbour; the
                // max guards the division when s is zero.
                double ring = Math.sqrt(x * x + y * y) / Math.max(0.0001, s);
                // The ripple peaks where 0.9 t equals 1.6 × ring distance, so the centre flares at
                // t 0 and the outer cells near t 3.1, each lit for about ±1.4/0.9 ticks.
                float ripple = Math.max(0f, 1f - Math.abs(t * 0.9f - (float) ring * 1.6f) / 1.4f);
                float a = (0.14f + 0.5f * ripple) * fade;
                Vec3[] points = new Vec3[7];
                // Seven points are built so that point 6 equals point 0, closing the hexagon for
                // the fan and the outline; the π/6 offset puts a vertex at the top.
                for (int i = 0; i <= 6; i++) {
                    double k = Math.PI / 6 + 6.2831855f * i / 6.0;
                    // Points sit at 94% of the cell size, leaving a small gap between neighbouring
                    // cells.
                    points[i] = at.m_82549_(right.m_82490_(Math.cos(k) * s * 0.94))
                            .m_82549_(YingJieBrush.UP.m_82490_(Math.sin(k) * s * 0.94));
                }
                brush.fan(brush.glow, at, points, 7, SILVER, a, COBALT, a * 0.6f);
                for (int i = 0; i < 6; i++)
                    brush.line(brush.glow, points[i], points[i + 1], 0.012, ICE, 0.8f * fade);
            }
        }
        brush.sprite(brush.glow, center, 0.6, ICE, 0.5f * (1 - YingJieBrush.smooth(t / 4f)));
    }

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers f) {
        boolean crown = f.crowned();
        float time = f.time();
        for (int i = 0; i < 3; i++) {
            // Bits 0 to 2 of the mask each turn on one of three orbs spaced 120° apart.
            if ((f.mask() & (1 << i)) == 0) continue;
            double ang = time * 0.03 + i * 6.2831855f / 3.0;
            // The crowned state raises and widens the orbit and enlarges the orbs.
            double rad = crown ? 0.7 : 0.45;
            Vec3 p = f.feet().m_82520_(Math.cos(ang) * rad,
                    (crown ? 2.9 : 2.35) + Math.sin(time * 0.08 + i) * 0.06,
                    Math.sin(ang) * rad);
            // Seeds i × 7 keep each orb's ring tilts fixed per slot.
            orb(brush, p, crown ? 0.16 : 0.12, time + i * 11, 0.95f, i * 7L, 2);
        }
        if (crown) {
            Vec3 apex = f.feet().m_82520_(0, 2.95, 0);
            brush.circle(brush.glow, apex, X, Z, 0.95, 0.02, ICE, 0.7f);
            // 24 ticks with every sixth long, so four long marks sit around the crown ring.
            ticks(brush, apex, X, Z, 0.95, 0.06, 24, 6, time * 0.02, SILVER, 0.7f);
        }
    }

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear f) {
        float t = f.age();
        // The qi colour is looked up through HeritageFamily and used for the middle ring and, when
        // embedded, the glyph band and top sprite.
        int color = HeritageFamily.qiColor(f.qiColor());
        // In flight the spear is a tapered beam with three spinning rings along its axis; the
        // embedded form below replaces it.
        if (!f.embedded()) {
            YingJieShapes.Local l = YingJieShapes.Local.along(f.position(), f.direction());
            brush.line(brush.glow, l.at(0, 0, 1.3), l.at(0, 0, -2.8), 0.03, 0.14, SILVER, 0.95f, COBALT, 0);
            brush.sprite(brush.glow, l.at(0, 0, 0.6), 0.5, COBALT, 0.5f);
            for (int i = 0; i < 3; i++) {
                double sp = t * 0.6 * (i % 2 == 0 ? 1 : -1);
                Vec3 u = l.x().m_82490_(Math.cos(sp)).m_82549_(l.y().m_82490_(Math.sin(sp)));
                Vec3 v = l.x().m_82490_(-Math.sin(sp)).m_82549_(l.y().m_82490_(Math.cos(sp)));
                // Rings at 0.9, 0.3 and -0.3 along the spear alternate spin direction, and the
                // middle one takes the qi colour.
                brush.circle(brush.glow, l.at(0, 0, 0.9 - i * 0.6), u, v, 0.28, 0.02, i == 1 ? color : ICE, 0.8f);
            }
            return;
        }
        /* embedded form: a pillar of light with rings */
        Vec3 base = new Vec3(f.position().f_82479_, Math.floor(f.position().f_82480_) + 0.05, f.position().f_82481_);
        brush.line(brush.glow, base, base.m_82520_(0, 3.2, 0), 0.14, 0.03, COBALT, 0.45f, ICE, 0);
        brush.line(brush.glow, base, base.m_82520_(0, 2.9, 0), 0.035, 0.01, SILVER, 0.95f, ICE, 0.3f);
        for (int c = 0; c < 3; c++) {
            // Three rings at heights 0.8, 1.6 and 2.4 bob slightly; their plane tilts because the
            // first axis gets a vertical component that swings by up to 0.25.
            double h = 0.8 + c * 0.8 + Math.sin(t * 0.06 + c) * 0.08;
            double spread = Math.sin(t * 0.04 + c * 2) * 0.25;
            Vec3 u = new Vec3(Math.cos(t * 0.05 * (c + 1)), spread, Math.sin(t * 0.05 * (c + 1))).m_82541_();
            // v is horizontal because it is the cross product of straight up and u.
            Vec3 v = YingJieBrush.UP.m_82537_(u).m_82541_();
            brush.circle(brush.glow, base.m_82520_(0, h, 0), u, v, 0.45 - c * 0.08, 0.02,
                    c == 1 ? color : ICE, 0.8f);
        }
        brush.sprite(brush.glow, base.m_82520_(0, 3.0, 0), 0.3, color, 0.9f);
        brush.circle(brush.glow, base, X, Z, 0.9, 0.03, ICE, 0.7f);
        runeBand(brush, base, X, Z, 0.7, 0.18, 8, t * 0.02, color, 0.8f, f.seed(), 1f);
    }

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain f) {
        float t = f.time();
        // order lists node indices around the rim; the edges close the loop because the last index
        // wraps to the first with modulo.
        int[] order = HeritageFamily.rimOrder(f);
        List<Vec3> nodes = f.nodes();
        for (int i = 0; i < order.length; i++) {
            Vec3 from = nodes.get(order[i]).m_82520_(0, 0.6, 0);
            Vec3 to = nodes.get(order[(i + 1) % order.length]).m_82520_(0, 0.6, 0);
            brush.line(brush.glow, from, to, 0.1, DEEP, 0.4f);
            brush.line(brush.glow, from, to, 0.02, ICE, 0.7f);
            for (int s = 0; s < 3; s++) {
                // Three sparks per edge, a third of the edge apart, cycle along it at 0.02 per
                // time unit; each edge is offset by 0.13 so the sparks do not line up.
                float seg = ((t * 0.02f) + s / 3f + i * 0.13f) % 1f;
                Vec3 at = from.m_165921_(to, seg);
                // Each spark is a short streak trailing 5% of the edge behind it, clamped at the
                // edge start.
                brush.line(brush.glow, at, from.m_165921_(to, Math.max(0, seg - 0.05f)),
                        0.05, 0.02, SILVER, 0.9f, COBALT, 0f);
            }
        }
        // The core's height is snapped to a block boundary: floor(y - 0.2) + 1.05 puts it just
        // above the top of the block containing the point 0.2 below the centroid.
        Vec3 core = new Vec3(f.centroid().f_82479_, Math.floor(f.centroid().f_82480_ - 0.2) + 1.05, f.centroid().f_82481_);
        // The inner ring is 30% of the domain radius clamped to 1.2..4: radius 10 gives 3.0, and
        // radius 2 gives 0.6, raised to 1.2.
        double inner = Mth.m_14008_(f.radius() * 0.3, 1.2, 4.0);
        brush.circle(brush.glow, core, X, Z, inner, 0.03, ICE, 0.7f);
        starPolygon(brush, core, X, Z, inner * 0.95, 7, 3, t * 0.005, 0.02, COBALT, 0.7f, 1f);
        /* light curtain on edges near the owner */
        for (int i = 0; i < order.length; i++) {
            Vec3 a = nodes.get(order[i]), b = nodes.get(order[(i + 1) % order.length]);
            Vec3 ab = b.m_82546_(a);
            // The owner is projected onto the edge and the fraction is clamped to 0..1, so foot is
            // the nearest point on the segment; the max guards a zero-length edge when two nodes
            // coincide.
            double frac = Mth.m_14008_(f.owner().m_82546_(a).m_82526_(ab) / Math.max(1e-6, ab.m_82556_()), 0, 1);
            Vec3 foot = a.m_82549_(ab.m_82490_(frac));
            double dx = f.owner().f_82479_ - foot.f_82479_;
            double dz = f.owner().f_82481_ - foot.f_82481_;
            // Only horizontal distance counts, so the owner's height does not change the curtain.
            double d = Math.sqrt(dx * dx + dz * dz);
            // The curtain is full within 1 block of the edge and gone by 6 blocks; edges with
            // almost no strength are skipped.
            float near = 1f - YingJieBrush.smooth((float) ((d - 1) / 5));
            if (near <= 0.01f) continue;
            Vec3 u = ab.m_82541_();
            // The curtain base is snapped to a block boundary the same way as the core.
            Vec3 flr = new Vec3(foot.f_82479_, Math.floor(foot.f_82480_ - 0.2) + 1.02, foot.f_82481_);
            // Thirteen vertical bars 0.6 apart along the edge, fading linearly toward the ends
            // (bar ±6 has 1/7 strength).
            for (int seg = -6; seg <= 6; seg++) {
                float k = near * (1f - Math.abs(seg) / 7f);
                Vec3 at = flr.m_82549_(u.m_82490_(seg * 0.6));
                brush.line(brush.glow, at, at.m_82520_(0, 2.4, 0), 0.012, ICE, 0.35f * k);
            }
            // Five horizontal lines from 0 to 2.4 high each run 3.6 blocks both ways along the
            // edge, tapering to zero alpha at their ends.
            for (int h = 0; h < 5; h++) {
                Vec3 y = new Vec3(0, h * 0.6, 0);
                brush.line(brush.glow, flr.m_82549_(y), flr.m_82549_(u.m_82490_(-3.6)).m_82549_(y), 0.012, 0.004, ICE, 0.35f * near, ICE, 0);
                brush.line(brush.glow, flr.m_82549_(y), flr.m_82549_(u.m_82490_(3.6)).m_82549_(y), 0.012, 0.004, ICE, 0.35f * near, ICE, 0);
            }
        }
    }

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float t = f.progress();
        float fade = 1f - YingJieBrush.smooth((t - 0.4f) / 0.6f);
        // A domain-forming strike draws an expanding ring and glyph band plus a beam from start to
        // end; every other strike type draws a falling beam with an impact mark.
        if (f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            Vec3 c = f.start();
            // The ring grows from 1 to 8 blocks over progress.
            double r = 1.0 + 7.0 * YingJieBrush.easeOut(t);
            brush.circle(brush.glow, c, X, Z, r, 0.12, SILVER, 0.7f * fade);
            runeBand(brush, c, X, Z, r * 0.85, 0.5, 20, t, ICE, 0.7f * fade, f.seed(), 1f);
            brush.line(brush.glow, c, f.end(), 0.3 * fade, 0, ICE, 0.6f * fade, COBALT, 0);
        } else {
            // The beam tip reaches the end point at progress 0.3.
            float drop = YingJieBrush.easeOut(t / 0.3f);
            Vec3 tip = f.start().m_165921_(f.end(), drop);
            brush.line(brush.glow, f.start(), tip, 0.02, 0.12, COBALT, 0f, SILVER, 0.9f * fade);
            Vec3 impact = f.end().m_82520_(0, 0.05, 0);
            // The impact ring and hexagram appear after progress 0.25, k running from 0 to 1 over
            // the remaining 0.75.
            if (t > 0.25f) {
                float k = (t - 0.25f) / 0.75f;
                brush.circle(brush.glow, impact, X, Z, 0.3 + 1.8 * YingJieBrush.easeOut(k), 0.06, ICE, 0.8f * fade);
                starPolygon(brush, impact, X, Z, 1.2, 6, 2, k, 0.02, VIOLET, 0.7f * fade, 1f);
            }
        }
    }

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = f.centerX();
        // The flower row sits 11 pixels below the top of the HUD area.
        float three = f.top() + 11;
        // Shapes are drawn between begin and end, and the label text is drawn after end so it is
        // not part of the painter batch.
        HudPainter p = HudPainter.begin(g, false);
        /* three flower slots, filled when active */
        for (int i = 0; i < 3; i++) {
            boolean on = (f.flowerMask() & (1 << i)) != 0;
            // Slots are 22 pixels apart, centred on cx.
            float x = cx + (i - 1) * 22, r = 8;
            p.disc(x, three, r, NIGHT, 0.75f);
            float fill = on ? 1f : 0.18f;
            // The liquid surface is top = centre + 7 - 14 × fill: fill 1 puts it at the top of the
            // 7-pixel circle, and the inactive 0.18 puts it about 4.5 pixels below centre, bobbing
            // by 0.8 pixels.
            float top = three + 7 - 14 * fill + Mth.m_14031_(f.time() * 0.12f + i) * (on ? 0f : 0.8f);
            /* liquid level: points of the lower half-circle below the surface */
            int seg = 16;
            float[] sx = new float[seg + 2], sy = new float[seg + 2];
            int n = 0;
            for (int k = 0; k <= seg; k++) {
                double ang = Math.PI * k / seg;
                float px = x + (float) Math.cos(ang) * 7, py = three + (float) Math.sin(ang) * 7;
                // Only points below the surface are kept, giving the liquid outline; the arrays
                // have room for all 17 samples.
                if (py >= top) { sx[n] = px; sy[n] = py; n++; }
            }
            // At least two points are needed before a polygon is drawn.
            if (n >= 2) p.polygon(sx, sy, n, on ? COBALT : DEEP, on ? 0.9f : 0.7f);
            if (on) {
                // Active slots are additionally filled with a full cobalt disc, so they look fully
                // lit.
                p.disc(x, three, r - 1, COBALT, 0.85f);
            }
            p.circle(x, three, r, 1.2f, on ? ICE : 0x5A6A90, on ? 0.95f : 0.6f);
            if (on) {
                p.glow(x - 2, three - 2.5f, 2.5f, SILVER, 0.8f);
            }
        }
        /* five qi nodes */
        float fiveY = three + 16;
        for (int i = 0; i < 5; i++) {
            // Five qi nodes 11 pixels apart; all of them light up when the fiveQi state is set,
            // and otherwise each follows its bit in the mask.
            boolean on = f.fiveQi() || (f.qiMask() & (1 << i)) != 0;
            float x = cx + (i - 2) * 11;
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            p.diamondOutline(x, fiveY, 3.6f, 0, 1f, on ? ICE : 0x5A6A90, on ? 0.9f : 0.5f);
            if (on) {
                p.diamond(x, fiveY, 2.4f, color, 0.95f);
                p.glow(x, fiveY, 5f, color, 0.3f);
            }
            // Short grey connectors join each node to the next, four in all.
            if (i < 4) p.line(x + 4, fiveY, x + 7, fiveY, 1f, 0x5A6A90, 0.6f);
        }
        p.end();
        // The label key depends on both states: crowned and fiveQi together select the combined
        // key, either alone selects its own, and neither draws no text.
        String label = f.crowned() && f.fiveQi()
                ? "hud.fantasyweapons.ying_jie.three_five"
                : f.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : f.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (label != null) {
            net.minecraft.network.chat.Component text = net.minecraft.network.chat.Component.m_237115_(label);
            // The text is centred on cx using its measured width, 8 pixels below the qi row, with
            // a drop shadow; the colour is opaque ARGB.
            g.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f),
                    Math.round(fiveY + 8), 0xFFBFE4FF, true);
        }
    }

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun f) {
        // face is the horizontal direction from the yaw (pitch 0), and right is face turned a
        // quarter turn about the vertical.
        Vec3 face = Vec3.m_82498_(0, f.yaw()), right = new Vec3(-face.f_82481_, 0, face.f_82479_);
        float t = f.time();
        // The emblem floats half a block behind the feet at a height of 1.45.
        Vec3 feet = f.feet().m_82549_(face.m_82490_(-0.5));
        Vec3 header = feet.m_82520_(0, 1.45, 0);
        for (int i = 0; i < 2; i++) {
            double tilt = i == 0 ? 0.25 : -0.35;
            // Both axes are rotated by the same tilt within the right/up plane, so the ring stays
            // in the vertical plane facing forward and the tilt only shifts the starting angle of
            // the glyphs.
            Vec3 u = right.m_82490_(Math.cos(tilt)).m_82549_(YingJieBrush.UP.m_82490_(Math.sin(tilt)));
            double r = 0.75 - i * 0.18;
            brush.circle(brush.glow, header, u, YingJieBrush.UP.m_82490_(Math.cos(tilt)).m_82546_(right.m_82490_(Math.sin(tilt))),
                    r, 0.02, i == 0 ? ICE : VIOLET, 0.6f);
            // The two glyph bands turn in opposite directions at different rates, each with its
            // own seed.
            runeBand(brush, header, u, YingJieBrush.UP.m_82490_(Math.cos(tilt)).m_82546_(right.m_82490_(Math.sin(tilt))),
                    r - 0.1, 0.12, 12, t * (i == 0 ? 0.02 : -0.03), SILVER, 0.55f, f.seed() + i, 1f);
        }
        brush.sprite(brush.glow, header, 0.4, COBALT, 0.3f);
    }

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse f) {
        /* wake of light behind a crystal orb */
        List<Vec3> trail = f.trail();
        // The wake tapers by index, like the luo trail, but is solid, with an ice sprite at every
        // third point.
        for (int i = 0; i < trail.size() - 1; i++) {
            float k = (i + 1f) / trail.size();
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.08 * k, COBALT, 0.6f * k);
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.02, SILVER, 0.8f * k);
            if (i % 3 == 0) brush.sprite(brush.glow, trail.get(i), 0.1, ICE, 0.8f * k);
        }
        // The orb uses a fixed seed of 3 and three rings, so its ring tilts are the same for every
        // traverse.
        orb(brush, f.center(), 0.4, f.time(), 1f, 3, 3);
        for (int i = 0; i < 5; i++) {
            // Each of the five mask bits adds an orbiting sprite in that qi's colour, spaced 72°
            // apart at radius 0.8.
            if ((f.collectedMask() & (1 << i)) == 0) continue;
            double ang = f.time() * 0.25 + i * 6.2831855f / 5.0;
            brush.sprite(brush.glow, f.center().m_82520_(Math.cos(ang) * 0.8, 0, Math.sin(ang) * 0.8),
                    0.12, FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
        }
    }

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo f) {
        Vec3 feet = f.feet();
        float t = f.time();
        // Phase 3 or above is the closing stage; before that, alive fades in over the first 12
        // ticks of the phase.
        boolean closing = f.phase() >= 3;
        // Closing shrinks everything over 14 ticks of the phase: vis falls from 1 to 0 and scales
        // the radii.
        float collapse = closing ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0f;
        float alive = closing ? 1f : YingJieBrush.smooth(f.phaseAge() / 12f);
        float vis = 1f - collapse;
        Vec3 core = feet.m_82520_(0, 1.3, 0);
        boolean firstPerson = f.self();
        Vec3 camera = brush.camera();

        /* ice floor */
        brush.circle(brush.glow, feet.m_82520_(0, 0.06, 0), X, Z, 2.6 * vis + 0.2, 0.05, ICE, 0.7f * alive);
        ticks(brush, feet.m_82520_(0, 0.06, 0), X, Z, 2.6 * vis + 0.2, 0.1, 48, 6, t * 0.01, SILVER, 0.6f * alive);
        starPolygon(brush, feet.m_82520_(0, 0.07, 0), X, Z, 2.3 * vis + 0.1, 7, 3, -t * 0.008, 0.025, COBALT, 0.7f * alive, 1f);

        /* core orb and armillary, hidden from the owner's own view */
        if (!firstPerson) {
            orb(brush, core, 0.5 * vis + 0.15, t, alive, f.seed(), 3);
            /* a slow tri-axial armillary rotating in the heart */
            for (int i = 0; i < 3; i++) {
                double tilt = 0.35 + i * 0.5;
                // Ring i turns at 0.012 × (i+1) per tick, with the middle ring reversed.
                double sp = t * 0.012 * (i + 1) * (i % 2 == 0 ? 1 : -1);
                Vec3 u = new Vec3(Math.sin(tilt) * Math.cos(sp + i * 2), Math.cos(tilt),
                        Math.sin(tilt) * Math.sin(sp + i * 2));
                // v and w span the ring plane; w is normalized so the basis stays unit length.
                Vec3 v = YingJieBrush.perpendicular(u);
                Vec3 w = u.m_82537_(v).m_82541_();
                double r = (1.3 + i * 0.35) * vis + 0.1;
                brush.circle(brush.glow, core, v, w, r, 0.025, i == 1 ? VIOLET : ICE, 0.65f * alive);
                runeBand(brush, core, v, w, r - 0.12, 0.16, 16, sp * 3, SILVER, 0.5f * alive, f.seed() + i, 1f);
            }
        }
        /* five qi orbs, skipped when too close to the owner's camera */
        for (int i = 0; i < 5; i++) {
            double ang = t * 0.02 + 6.2831855f * i / 5.0;
            Vec3 p = feet.m_82520_(Math.cos(ang) * 2.3 * vis, 1.9 + Math.sin(t * 0.05 + i) * 0.2,
                    Math.sin(ang) * 2.3 * vis);
            // 6.25 is 2.5 squared, so in first person any qi orb within 2.5 blocks of the camera
            // is skipped.
            if (firstPerson && p.m_82557_(camera) < 6.25) continue;
            brush.sprite(brush.glow, p, 0.35, FiveQiDomain.QiColor.byId(i).rgb(), 0.35f * alive);
            orb(brush, p, 0.16, t + i * 5, alive, f.seed() + i, 1);
        }
        /* closing pulse ripple */
        if (collapse > 0) {
            // The closing flash peaks halfway through the collapse, where sin(π × collapse) is 1,
            // and is gone at both ends.
            brush.sprite(brush.glow, core, 0.3 + 1.5 * collapse, SILVER, 0.9f * Mth.m_14031_(3.1415927f * collapse));
            brush.circle(brush.glow, core, X, Z, 3.0 * (1.0 - collapse), 0.06, VIOLET, 0.8f * (1f - collapse));
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float t = f.progress();
        float fade = 1f - YingJieBrush.smooth((t - 0.45f) / 0.55f);
        Vec3 dart = f.end().m_82546_(f.start());
        // When start and end coincide the strike axis falls back to straight down, avoiding
        // normalizing a zero vector.
        Vec3 axis = dart.m_82556_() < 1.0e-8 ? new Vec3(0, -1, 0) : dart.m_82541_();
        // u and v form a basis across the axis for rings drawn around the strike origin.
        Vec3 u = YingJieBrush.perpendicular(axis), v = axis.m_82537_(u).m_82541_();
        switch (f.type()) {
            case DIRECT, CLOUD_RAIN -> {
                boolean rain = f.type() == YingJieFrames.StrikeType.CLOUD_RAIN;
                // Rain strikes travel over 0.7 of progress and direct strikes over 0.55; rain also
                // uses a smaller muzzle ring and a shorter, thinner streak.
                float arrive = YingJieBrush.smooth(t / (rain ? 0.7f : 0.55f));
                Vec3 tip = f.start().m_165921_(f.end(), arrive);
                brush.circle(brush.glow, f.start(), u, v, rain ? 0.2 : 0.35, 0.03, ICE, 0.8f * (1f - arrive));
                brush.line(brush.glow, tip.m_82546_(axis.m_82490_(rain ? 1.0 : 1.8)), tip,
                        0, rain ? 0.05 : 0.09, COBALT, 0, SILVER, 0.95f * fade);
                if (arrive >= 1f) {
                    // After arrival an impact ring grows at the end point, k counting from the
                    // arrival time over 0.3 of progress.
                    float k = (t - (rain ? 0.7f : 0.55f)) / 0.3f;
                    brush.circle(brush.glow, f.end(), X, Z, 0.2 + 1.1 * YingJieBrush.easeOut(k),
                            0.05, ICE, 0.8f * fade);
                }
            }
            case TRIBULATION -> {
                Vec3 sky = f.start();
                // The sky seal opens over 0.3 of progress, then from 0.25 a bolt extends over 0.15
                // toward a point one block below the target, with a ground ring growing over 0.6.
                float open = YingJieBrush.easeOut(t / 0.3f);
                brush.circle(brush.glow, sky, X, Z, 2.2 * open, 0.06, ICE, 0.8f * fade);
                starPolygon(brush, sky, X, Z, 2.1 * open, 7, 3, t, 0.03, VIOLET, 0.8f * fade, 1f);
                if (t > 0.25f) {
                    float bolt = YingJieBrush.smooth((t - 0.25f) / 0.15f);
                    Vec3 g = f.end().m_82520_(0, -1, 0);
                    brush.line(brush.glow, sky, sky.m_165921_(g, bolt), 0.5, COBALT, 0.4f * fade);
                    brush.line(brush.glow, sky, sky.m_165921_(g, bolt), 0.12, SILVER, 0.95f * fade);
                    brush.circle(brush.glow, g.m_82520_(0, 0.05, 0), X, Z,
                            0.5 + 2.0 * YingJieBrush.easeOut((t - 0.25f) / 0.6f), 0.1, ICE, 0.8f * fade);
                }
            }
            case RETURN_TO_TRUTH -> {
                float gather = YingJieBrush.smooth(t / 0.6f);
                Vec3 c = f.end();
                for (int i = 0; i < 3; i++) {
                    // Three rings are tilted by different rotations about the vertical and then
                    // about their own horizontal axis, so they cross like an armillary while they
                    // contract from 3.1 to 0.1.
                    Vec3 q = YingJieBrush.rotate(X, YingJieBrush.UP, i * 1.05);
                    Vec3 r = YingJieBrush.rotate(YingJieBrush.UP, q, 0.4 * i);
                    brush.circle(brush.glow, c, q, r, 3.0 * (1.0 - gather) + 0.1, 0.05,
                            i == 1 ? VIOLET : ICE, 0.8f * fade);
                }
                // The gathering light grows and brightens as the rings close in.
                brush.sprite(brush.glow, c, 0.4 + gather * 1.2, SILVER, fade * gather);
            }
            case TRAVERSE_DASH -> {
                float dash = YingJieBrush.easeOut(t / 0.8f);
                // The zigzag offset is horizontal, taken from the right of the flattened strike
                // axis.
                Vec3 side = YingJieBrush.right(YingJieBrush.horizontal(axis));
                Vec3 prev = f.start();
                // Six joints along the path; odd joints step 0.35 to the side, giving a zigzag
                // that draws itself out as dash grows.
                for (int i = 1; i <= 6; i++) {
                    float k = i / 6f;
                    if (k > dash) break;
                    Vec3 p = f.start().m_165921_(f.end(), k).m_82549_(side.m_82490_(i % 2 == 0 ? 0 : 0.35));
                    brush.line(brush.glow, prev, p, 0.04, SILVER, 0.9f * fade);
                    // The wide underglow uses the strike's own colour.
                    brush.line(brush.glow, prev, p, 0.14, f.color(), 0.35f * fade);
                    prev = p;
                }
            }
            case SPEAR_UPROOT -> {
                // The uproot beam starts rising at progress 0.15 and reaches the end by 0.75.
                float lift = YingJieBrush.smooth((t - 0.15f) / 0.6f);
                Vec3 tip = f.start().m_165921_(f.end(), lift);
                brush.line(brush.glow, f.start(), tip, 0.03, 0.08, ICE, 0.3f * fade, SILVER, 0.95f * fade);
                // Three qi-coloured rings are spaced along the risen part of the beam, shrinking
                // from 0.9 to 0.5.
                for (int i = 0; i < 3; i++)
                    brush.circle(brush.glow, f.start().m_165921_(tip, i / 3.0), X, Z, 0.9 - i * 0.2,
                            0.03, f.color(), 0.7f * fade);
            }
        }
    }

    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The title is a translation key ending in the phase number, so each phase has its own
        // name.
        net.minecraft.network.chat.Component name =
                net.minecraft.network.chat.Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + f.phase());
        float cx = f.centerX(), my = f.top() + 4;
        /* banner half-width fits the title */
        float w = font.m_92852_(name) / 2f + 14;
        HudPainter p = HudPainter.begin(g, false);
        /* hexagonal banner with a diamond at each end */
        p.polygon(new float[]{cx - w - 6, cx - w, cx + w, cx + w + 6, cx + w, cx - w},
                new float[]{my + 4.5f, my - 3, my - 3, my + 4.5f, my + 12, my + 12}, 6, NIGHT, 0.8f);
        // The same six vertices are repeated for the outline, which closes by wrapping the last
        // point to the first.
        float[] lx = {cx - w - 6, cx - w, cx + w, cx + w + 6, cx + w, cx - w},
                ly = {my + 4.5f, my - 3, my - 3, my + 4.5f, my + 12, my + 12};
        for (int i = 0; i < 6; i++)
            p.line(lx[i], ly[i], lx[(i + 1) % 6], ly[(i + 1) % 6], 1, ICE, 0.85f);
        p.diamond(cx - w - 1, my + 4.5f, 2, VIOLET, 1f);
        p.diamond(cx + w + 1, my + 4.5f, 2, VIOLET, 1f);
        p.end();
        // The title is centred over the banner without a shadow; the negative colour literal is
        // the ARGB value 0xFFDDEEFF, fully opaque.
        g.m_280614_(font, name, Math.round(cx - font.m_92852_(name) / 2f), Math.round(my), -0x221101, false);
    }
}
