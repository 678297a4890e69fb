package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.client.PhantomBanner;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Knighthood regalia drawn on and above the Court: the unfurling rose floor with its wave lamps,
 * the stained-glass rose window, the star of honour at each conferral with its colonnade, and the
 * drifting petals and motes.
 */
final class CourtRegalia {
    private CourtRegalia() {}

    /** Palette. */
    private static final float[] GOLD = {1.0f, 0.80f, 0.42f};
    private static final float[] IVORY = {1.0f, 0.95f, 0.84f};
    private static final float[] ROSE = {1.0f, 0.42f, 0.52f};
    private static final float[] WHITE_GOLD = {1.0f, 0.96f, 0.82f};
    private static final float[] AZURE = {0.55f, 0.72f, 1.0f};
    private static final float[] AMBER = {1.0f, 0.62f, 0.3f};
    /** Radius of the Court's outer ring. */
    static final double R = 18.0;
    /**
     * One lamp per wave; the colonnade raises one pillar from each.
     */
    private static final int LAMPS = 15;
    /** A full turn, kept at float precision as the geometry is laid out with it. */
    private static final float TAU = (float) (Math.PI * 2);

    /**
     * t and sincePlant are in ticks; lead is in degrees and is NaN when absent, and gather above 0
     * drives the lamp chase.
     */
    record State(Vec3 spot, double t, double fade, int waves, double sinceWave, double lead,
                 int dir, double gather, double sincePlant) {}

    static void ground(VertexConsumer out, Matrix4f m, State s, double now) {
        if (s.fade <= 0.003) return;
        // The floor stays hidden for the first 22 ticks of t; open counts from then, and the bands
        // below are delayed from it.
        double open = s.t - 22.0;
        if (open < 0.0) return;
        double y = s.spot.f_82480_ + 0.045;
        Vec3 c = new Vec3(s.spot.f_82479_, y, s.spot.f_82481_);
        float f = (float) s.fade;
        double spin = now * 0.0025;
        // A fresh planting makes the floor flare briefly.
        double plant = (s.sincePlant >= 0.0 && s.sincePlant < 30.0)
                ? Math.pow(1.0 - s.sincePlant / 30.0, 1.5) : 0.0;
        float blaze = (float) (1.0 + 1.4 * plant);

        // Soft warm underlay across the whole Court.
        fan(out, m, c, R + 0.8, 0.0, TAU, AMBER, 0.05f * f * blaze, 0.02f * f, 64);

        // THE ROSE WINDOW: each band unfurls in turn, staggered by its delay.
        double u0 = unfurl(open, 0.0);
        arc(out, m, c, 3.3, 0.2, 0.0, TAU * u0, GOLD, 0.55f * f * blaze, 48);
        // Eight struts radiate from the inner ring.
        for (int i = 0; i < 8; i++) {
            double a = spin * 3.0 + i * (float) Math.PI * 2 / 8;
            // Each strut shows once the band's progress passes its share of the turn, so the
            // struts appear in order as the ring sweeps round. The same test gates the petals,
            // tracery, laurel, rim leaves and lamps below.
            if (((double) i / 8) > u0) break;
            spike(out, m, c, a, 3.35, 4.6, 0.32, GOLD, 0.5f * f * blaze);
        }

        // Twelve rose petal outlines, each with a smaller gold petal set between them.
        double u1 = unfurl(open, 5.0);
        for (int i = 0; i < 12; i++) {
            double a = spin + i * (float) Math.PI * 2 / 12;
            if (((double) i / 12) > u1) break;
            petalOutline(out, m, c, a, 4.6, 10.2, 1.45, ROSE, 0.36f * f * blaze);
            petalOutline(out, m, c, a + 0.2617993877991494, 5.2, 8.2, 0.70, GOLD, 0.26f * f * blaze);
        }

        // Radial tracery lines from the inner ring out towards the rim.
        double u2 = unfurl(open, 9.0);
        for (int i = 0; i < 24; i++) {
            double a = -spin + i * (float) Math.PI * 2 / 24;
            if (((double) i / 24) > u2) break;
            Vec3 u = point(c, a, 3.5);
            Vec3 w = point(c, a, 17.2);
            line(out, m, u, w, 0.05, IVORY, 0.12f * f, 0.05f * f);
        }

        // The middle gilt ring.
        double u3 = unfurl(open, 12.0);
        arc(out, m, c, 12.5, 0.07, 0.0, TAU * u3, GOLD, 0.30f * f, 96);
        // Gilt laurel about it.
        int leaves = 72;
        for (int i = 0; i < leaves; i++) {
            double a = (float) Math.PI * 2 * i / leaves - spin * 0.5;
            if (((double) i / leaves) > u3) break;
            double tilt = (i % 2 == 0 ? 1 : -1) * 0.45;
            leaf(out, m, point(c, a, 12.5 + (i % 2 == 0 ? 0.25 : -0.25)), a + Math.PI / 2 + tilt,
                    0.75, 0.26, (i % 2 == 0 ? GOLD : IVORY), 0.36f * f * blaze);
        }

        // THE RIM: a double ring at the Court's edge.
        double u4 = unfurl(open, 16.0);
        arc(out, m, c, R, 0.3, 0.0, TAU * u4, GOLD, 0.58f * f * blaze, 128);
        arc(out, m, c, 17.25, 0.12, 0.0, TAU * u4, IVORY, 0.36f * f, 128);
        // Small leaves pointing outward along the rim.
        for (int i = 0; i < 48; i++) {
            if (((double) i / 48) > u4) break;
            double a = (float) Math.PI * 2 * i / 48;
            leaf(out, m, point(c, a, 17.63), a, 0.30, 0.14, GOLD, 0.30f * f);
        }
        // THE LAMPS: fifteen stars on the rim, one per wave. Lit ones glow gold, the newest
        // flares and grows, then settles.
        for (int i = 0; i < LAMPS; i++) {
            if (((double) i / LAMPS) > u4) break;
            // Lamp 0 sits at -π/2, so the lamps start from the same angle as the colonnade
            // pillars, which use the same layout.
            double a = -Math.PI / 2 + i * (float) Math.PI * 2 / LAMPS;
            Vec3 rim = point(c, a, 17.63).m_82520_(0.0, 0.004, 0.0);
            boolean lit = i < s.waves;
            // Lamp waves-1 is the one lit by the latest wave, and it stays "newest" for 12 ticks.
            // With waves at 0 it matches no lamp.
            boolean newest = i == s.waves - 1 && s.sinceWave < 12.0;
            // While gathering, a bright spot runs round the lamps, speeding up as it goes;
            // a planting lights them all.
            float chase = 0.0f;
            if (s.gather > 0.0) {
                // Squaring gather makes the spot speed up as gathering goes on: at gather 0.5 it
                // is 1 lap in, at 1.0 it is 4 laps in. The remainder keeps only the fraction of
                // the current lap, and multiplying by LAMPS turns it into a lamp position.
                double pos = ((s.gather * s.gather * 4.0) % 1.0) * LAMPS;
                double d = Math.abs(i - pos);
                // The distance wraps round the ring, so with 15 lamps, lamp 0 and a spot at 14.5
                // are 0.5 apart, not 14.5.
                d = Math.min(d, LAMPS - d);
                // Only lamps within 2 of the spot light up, falling off linearly, and the whole
                // chase is scaled by gather.
                chase = (float) Math.max(0.0, 1.0 - d / 2.0) * (float) s.gather;
            }
            float glow = lit ? 0.9f : 0.25f;
            if (newest) glow += (float) (1.2 * (1.0 - s.sinceWave / 12.0));
            glow += chase * 1.2f + (float) plant * 1.2f;
            star(out, m, rim, a, 0.55 + (newest ? 0.4 * (1.0 - s.sinceWave / 12.0) : 0.0) + 0.3 * plant,
                    lit ? GOLD : IVORY, Math.min(1.0f, glow) * f);
            if (lit || chase > 0.0f || plant > 0.0f) {
                fan(out, m, rim, 1.4, 0.0, TAU, GOLD, 0.18f * Math.min(1.5f, glow) * f, 0.0f, 16);
            }
        }

        // THE LEAD: a trail along the rim brightening towards the lead angle, with three rays
        // behind its head.
        if (!Double.isNaN(s.lead)) {
            double lead = Math.toRadians(s.lead);
            // The tail lies 40° behind the lead, against the direction dir; dir is expected to be
            // +1 or -1.
            double tail = lead - s.dir * Math.toRadians(40.0);
            int n = 20;
            for (int i = 0; i < n; i++) {
                double k0 = (double) i / n, k1 = (double) (i + 1) / n;
                // When dir is negative the angles run downward, so each piece is sorted before the
                // call, because arc draws nothing when to <= from.
                double a0 = tail + (lead - tail) * k0, a1 = tail + (lead - tail) * k1;
                arc(out, m, c.m_82520_(0.0, 0.006, 0.0), R, 0.55,
                        Math.min(a0, a1), Math.max(a0, a1), WHITE_GOLD, (float) (0.9 * k1 * k1) * f, 2);
            }
            for (int i = -2; i <= 0; i++) {
                double a = lead + s.dir * i * Math.toRadians(4.0);
                // The ray at i = 0 sits on the lead and is brightest (0.35 at the rim); each step
                // of 4° back drops 0.15, down to 0.05 at i = -2.
                line(out, m, point(c, a, 3.5), point(c, a, R), 0.12, GOLD, 0.05f * f, (0.35f + 0.15f * i) * f);
            }
        }

        // A ring bursts outward from the inner ring after each wave.
        if (s.sinceWave < 8.0) {
            double k = s.sinceWave / 8.0;
            // The ring grows from radius 3.3 to 18 (3.3 + 14.7) with a cubic ease-out, thinning
            // and fading out over 8 ticks.
            arc(out, m, c.m_82520_(0.0, 0.008, 0.0), 3.3 + 14.7 * (1.0 - Math.pow(1.0 - k, 3)),
                    0.5 * (1.0 - k) + 0.1, 0.0, TAU, GOLD, (float) (0.55 * (1.0 - k)) * f, 96);
        }
    }

    /**
     * Eased 0..1 progress of a floor band that starts {@code delay} ticks after the floor opens
     * and takes 18 ticks to unfurl.
     */
    private static double unfurl(double open, double delay) {
        // Dividing by 18 makes each band span 18 ticks: with a delay of 5, at open 14 the band is
        // half way.
        return LanceChoreo.smooth((open - delay) / 18.0);
    }

    // ==== The window: stained glass blown open ================================================

    /**
     * A stained-glass rose window of radius {@code r} at {@code c}, turned by {@code spin} and
     * faded by {@code alpha}. With a {@code floor} and a {@code cone} above zero it also casts
     * coloured light down onto the floor.
     */
    static void window(VertexConsumer out, Matrix4f m, Vec3 c, double r, double spin, float alpha,
                       Vec3 floor, float cone) {
        if (alpha <= 0.003f) return;
        // The outer band with a ring of small rosettes.
        arc(out, m, c, r * 1.04, r * 0.07, 0.0, TAU, WHITE_GOLD, 0.6f * alpha, 64);
        for (int i = 0; i < 24; i++) {
            double a = spin + i * (float) Math.PI * 2 / 24;
            arc(out, m, point(c, a, r * 1.1), r * 0.07, r * 0.025, 0.0, TAU, GOLD, 0.45f * alpha, 12);
        }
        // Twelve glass petals, alternating ROSE and AMBER, leaded in gold.
        for (int i = 0; i < 12; i++) {
            double a = spin + i * (float) Math.PI * 2 / 12;
            float[] glass = i % 2 == 0 ? ROSE : AMBER;
            petalFill(out, m, c, a, r * 0.46, r * 0.97, r * 0.2, glass, 0.26f * alpha);
            petalOutline(out, m, c, a, r * 0.46, r * 0.97, r * 0.2, GOLD, 0.6f * alpha);
        }
        // Six azure petals turning the other way inside, and their gilt ring.
        for (int i = 0; i < 6; i++) {
            double a = -spin * 1.5 + i * (float) Math.PI * 2 / 6 + Math.PI / 6;
            petalFill(out, m, c, a, r * 0.18, r * 0.44, r * 0.14, AZURE, 0.28f * alpha);
            petalOutline(out, m, c, a, r * 0.18, r * 0.44, r * 0.14, WHITE_GOLD, 0.5f * alpha);
        }
        arc(out, m, c, r * 0.46, r * 0.03, 0.0, TAU, GOLD, 0.6f * alpha, 48);
        // The white shining core with a small five-petal rose.
        fan(out, m, c, r * 0.19, 0.0, TAU, WHITE_GOLD, 0.95f * alpha, 0.5f * alpha, 24);
        for (int i = 0; i < 5; i++) {
            double a = spin * 3.0 + i * (float) Math.PI * 2 / 5;
            petalFill(out, m, c.m_82520_(0.0, -0.01, 0.0), a, r * 0.02, r * 0.16, r * 0.07, ROSE,
                    0.6f * alpha);
        }
        // Coloured shafts of light from the window down to the floor.
        if (cone > 0.003f && floor != null) {
            for (int i = 0; i < 18; i++) {
                double a = spin * 0.5 + i * (float) Math.PI * 2 / 18;
                Vec3 top0 = point(c, a - 0.08, r * 0.9);
                Vec3 top1 = point(c, a + 0.08, r * 0.9);
                Vec3 bot0 = point(floor, a - 0.12, R * 0.92);
                Vec3 bot1 = point(floor, a + 0.12, R * 0.92);
                float[] tint = i % 3 == 0 ? ROSE : i % 3 == 1 ? WHITE_GOLD : AMBER;
                quad(out, m, top0, top1, bot1, bot0, tint, 0.07f * cone, 0.07f * cone, 0f, 0f);
            }
        }
    }

    // ==== The honour: a gilt star with laurel and rose, shattering at the end =================

    /**
     * The star of honour above {@code dais}, facing the camera, {@code a} ticks after it was
     * conferred: it pops in, turns slowly, and breaks into falling shards from tick 44 to 62.
     */
    static void honour(VertexConsumer glow, VertexConsumer body, Matrix4f m, PhantomBanner.View view, Vec3 dais,
                       double a) {
        // Outside the star's 62-tick life, or with no body consumer, nothing is drawn.
        if (a < 0.0 || a > 62.0 || body == null) return;
        Vec3 c = dais.m_82520_(0.0, 5.8, 0.0);
        Vec3 left = view.left();
        Vec3 up = view.up();
        Vec3 toward = view.camera().m_82546_(c).m_82541_();
        // Overshoots to 1.2 and settles back to 1.
        double pop = a < 6.0 ? 1.2 * Math.sin(Math.PI / 2 * a / 6.0)
                : a < 10.0 ? Mth.m_14139_((a - 6.0) / 4.0, 1.2, 1.0) : 1.0;
        double breakAt = 44.0;
        // The star fades in over its first 2 ticks.
        float alpha = (float) Mth.m_14008_(a / 2.0, 0.0, 1.0);
        double scale = 2.4 * pop;
        double turn = a * 0.012;
        if (a < breakAt) {
            // Halo and rays behind the star.
            viewDisc(glow, m, c, left, up, scale * 1.5, GOLD, 0.3f * alpha, 0f);
            for (int i = 0; i < 24; i++) {
                double th = turn * 0.6 + i * TAU / 24;
                double len = scale * (i % 2 == 0 ? 2.4 : 1.7);
                Vec3 d = dir(left, up, th);
                Vec3 side = dir(left, up, th + Math.PI / 2).m_82490_(0.1 * scale / 2.4);
                Vec3 root = c.m_82549_(d.m_82490_(scale * 0.7));
                Vec3 tip = c.m_82549_(d.m_82490_(len));
                quad(glow, m, root.m_82546_(side), root.m_82549_(side), tip, tip, GOLD,
                        0.28f * alpha, 0.28f * alpha, 0f, 0f);
            }
            // Layers stacked slightly toward the camera so they draw in order.
            Vec3 c1 = c.m_82549_(toward.m_82490_(0.02));
            Vec3 c2 = c.m_82549_(toward.m_82490_(0.04));
            Vec3 c3 = c.m_82549_(toward.m_82490_(0.06));
            Vec3 c4 = c.m_82549_(toward.m_82490_(0.08));
            starBody(body, m, c1, left, up, turn, scale, scale * 0.52, alpha);
            // The laurel wreath.
            Vec3 cw = c.m_82549_(toward.m_82490_(0.03));
            for (int i = 0; i < 24; i++) {
                double th = i * TAU / 24;
                Vec3 p = cw.m_82549_(dir(left, up, th).m_82490_(scale * (0.45 + (i % 2 == 0 ? 0.035 : -0.035))));
                viewLeaf(body, m, p, left, up, th + Math.PI / 2 + (i % 2 == 0 ? 0.55 : -0.55), scale * 0.13,
                        scale * 0.055, i % 2 == 0 ? LAUREL : LAUREL_LIGHT, 0.97f * alpha);
            }
            // The medallion with its five-petal rose and gold heart.
            viewDisc(body, m, c2, left, up, scale * 0.36, WHITE_GOLD, 0.95f * alpha, 0.95f * alpha);
            viewDisc(body, m, c3, left, up, scale * 0.31, CRIMSON, 0.97f * alpha, 0.97f * alpha);
            for (int i = 0; i < 5; i++) {
                double th = -turn * 2.0 + i * TAU / 5 + Math.PI / 2;
                viewLeaf(body, m, c4.m_82549_(dir(left, up, th).m_82490_(scale * 0.13)), left, up, th,
                        scale * 0.2, scale * 0.15, PETAL_ROSE, 0.95f * alpha);
            }
            viewDisc(body, m, c4.m_82549_(toward.m_82490_(0.02)), left, up, scale * 0.06, GOLD, alpha, alpha);
            // Gilt edges on the star's points and a ring round the medallion.
            for (int i = 0; i < 8; i++) {
                double th = turn + i * TAU / 8;
                Vec3 t = c.m_82549_(dir(left, up, th).m_82490_(scale));
                Vec3 v0 = c.m_82549_(dir(left, up, th - Math.PI / 8).m_82490_(scale * 0.52));
                Vec3 v1 = c.m_82549_(dir(left, up, th + Math.PI / 8).m_82490_(scale * 0.52));
                edge(glow, m, v0, t, left, up, scale * 0.02, WHITE_GOLD, 0.6f * alpha);
                edge(glow, m, t, v1, left, up, scale * 0.02, WHITE_GOLD, 0.6f * alpha);
            }
            ring(glow, m, c, left, up, scale * 0.37, scale * 0.025, WHITE_GOLD, 0.7f * alpha);
            // Opening flash.
            if (a < 8.0) {
                viewDisc(glow, m, c, left, up, scale * (0.8 + a * 0.3), WHITE_GOLD,
                        (float) (0.35 * (1.0 - a / 8.0)), 0f);
            }
        } else {
            // The star breaks into sixteen shards that fly out, fall and fade.
            double k = (a - breakAt) / (62.0 - breakAt);
            float fade = (float) Math.pow(1.0 - k, 1.4);
            for (int i = 0; i < 16; i++) {
                double th = turn + i * TAU / 16;
                Vec3 d = dir(left, up, th);
                double fly = scale * (0.4 + 2.2 * k);
                Vec3 p = c.m_82549_(d.m_82490_(fly)).m_82520_(0.0, -9.0 * k * k, 0.0);
                double r0 = scale * 0.5 * (1.0 - 0.5 * k);
                Vec3 t = p.m_82549_(d.m_82490_(r0));
                Vec3 s0 = p.m_82549_(dir(left, up, th + 0.5).m_82490_(r0 * 0.4));
                Vec3 s1 = p.m_82549_(dir(left, up, th - 0.5).m_82490_(r0 * 0.4));
                quad(body, m, p, s0, t, s1, i % 2 == 0 ? FACET_LIT : FACET_SHADE,
                        0.9f * fade, 0.9f * fade, 0.9f * fade, 0.9f * fade);
                edge(glow, m, p, t, left, up, scale * 0.02, WHITE_GOLD, 0.5f * fade);
            }
            viewDisc(glow, m, c, left, up, scale * (1.0 + k), GOLD, 0.2f * fade, 0f);
        }
    }

    /** Laurel leaf tints, alternating round the wreath. */
    private static final float[] LAUREL = {0.74f, 0.58f, 0.2f};
    private static final float[] LAUREL_LIGHT = {0.95f, 0.8f, 0.4f};

    /** The star's facet tints: lit gold on one side of each point, shadowed on the other. */
    private static final float[] FACET_LIT = {1.0f, 0.86f, 0.44f};
    private static final float[] FACET_SHADE = {0.7f, 0.46f, 0.13f};
    /** The medallion's red field and the rose petals laid on it. */
    private static final float[] CRIMSON = {0.6f, 0.05f, 0.12f};
    private static final float[] PETAL_ROSE = {0.92f, 0.3f, 0.38f};

    /** An eight-pointed faceted star in the view-plane, alternate points shorter. */
    private static void starBody(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up, double turn,
                                 double tip, double valley, float alpha) {
        for (int i = 0; i < 8; i++) {
            double th = turn + i * TAU / 8;
            double len = i % 2 == 0 ? tip : tip * 0.82;
            Vec3 t = c.m_82549_(dir(left, up, th).m_82490_(len));
            Vec3 v0 = c.m_82549_(dir(left, up, th - Math.PI / 8).m_82490_(valley));
            Vec3 v1 = c.m_82549_(dir(left, up, th + Math.PI / 8).m_82490_(valley));
            quad(out, m, c, v0, t, t, FACET_LIT, 0.97f * alpha, 0.97f * alpha, 0.97f * alpha, 0.97f * alpha);
            quad(out, m, c, t, v1, v1, FACET_SHADE, 0.97f * alpha, 0.97f * alpha, 0.97f * alpha, 0.97f * alpha);
        }
    }

    // ==== Conferrals: the star of honour and its colonnade ====================================

    private record Conferral(Vec3 spot, double at) {}

    private static final List<Conferral> CONFERRALS = new ArrayList<>();

    static void confer(Vec3 spot, double now) {
        CONFERRALS.add(new Conferral(spot, now));
    }

    /** Draws every running conferral and drops those older than 64 ticks. */
    static void conferrals(VertexConsumer out, VertexConsumer body, Matrix4f m, PhantomBanner.View view, double now) {
        // Old conferrals are dropped here, so one stays stored for 64 ticks, past the 62 of the
        // star and the 34 of the colonnade.
        CONFERRALS.removeIf(c -> now - c.at > 64.0);
        for (Conferral c : CONFERRALS) {
            // The star is centred 7.8 above the spot: 2 here plus 5.8 in honour.
            honour(out, body, m, view, c.spot.m_82520_(0.0, 2.0, 0.0), now - c.at);
            colonnade(out, m, view, c.spot, now - c.at);
        }
    }

    /** Fifteen pillars of light rising from the rim lamps, {@code a} ticks in, fading by tick 34. */
    static void colonnade(VertexConsumer out, Matrix4f m, PhantomBanner.View view, Vec3 spot, double a) {
        if (a < 0.0 || a > 34.0) return;
        // The pillars rise to full height with a cubic ease-out over 5 ticks, then only fade.
        double rise = 1.0 - Math.pow(1.0 - Mth.m_14008_(a / 5.0, 0.0, 1.0), 3.0);
        float fade = (float) Math.pow(1.0 - a / 34.0, 1.3);
        for (int i = 0; i < LAMPS; i++) {
            double th = -Math.PI / 2 + i * TAU / LAMPS;
            Vec3 foot = point(spot, th, 17.63);
            PhantomBanner.rod(out, m, view, foot, foot.m_82520_(0.0, 13.0 * rise, 0.0), 0.55, PhantomBanner.GOLD,
                    0.35f * fade);
            PhantomBanner.rod(out, m, view, foot, foot.m_82520_(0.0, 13.0 * rise, 0.0), 0.14, PhantomBanner.CORE,
                    0.8f * fade);
        }
    }

    // ==== Petals and motes ====================================================================

    /** A loose petal drifting under its own velocity and spin. */
    private static final class Petal {
        double x, y, z, vx, vy, vz;
        double yaw, tilt, roll;
        double spinYaw, spinRoll;
        double size;
        double born, life;
    }

    private static final List<Petal> PETALS = new ArrayList<>();
    private static final int MAX_PETALS = 700;

    /**
     * Empties all three lists: petals, motes and running conferrals.
     */
    static void clear() {
        PETALS.clear();
        MOTES.clear();
        CONFERRALS.clear();
    }

    private record Mote(double x, double y0, double z, double fall, double born, double life, double seed) {}

    private static final List<Mote> MOTES = new ArrayList<>();

    /** Adds a falling mote, dropping the oldest once 500 are alive. */
    static void mote(double x, double y, double z, double fall, double now, double life, double seed) {
        if (MOTES.size() >= 500) {
            // Removing index 0 drops the oldest mote, since motes are only ever added at the end.
            // This is a linear shift of the list.
            MOTES.remove(0);
        }
        MOTES.add(new Mote(x, y, z, fall, now, life, seed));
    }

    /** Draws the motes as twinkling camera-facing sparkles, swaying as they fall. */
    static void motes(VertexConsumer out, Matrix4f m, PhantomBanner.View view, double now) {
        MOTES.removeIf(q -> now - q.born > q.life);
        Vec3 left = view.left();
        Vec3 up = view.up();
        for (Mote q : MOTES) {
            double age = now - q.born;
            double y = q.y0 - q.fall * age;
            double x = q.x + Math.sin(age * 0.05 + q.seed) * 0.3;
            double z = q.z + Math.cos(age * 0.043 + q.seed) * 0.3;
            float twinkle = (float) (0.35 + 0.65 * Math.pow(Math.max(0.0, Math.sin(age * 0.35 + q.seed * 7.0)), 3.0));
            // A mote fades in over 6 ticks and out over its last 12, scaled by its twinkle.
            float alpha = (float) (Mth.m_14008_(age / 6.0, 0.0, 1.0) * Mth.m_14008_((q.life - age) / 12.0, 0.0, 1.0))
                    * twinkle;
            if (alpha < 0.02f) continue;
            double s = 0.045 + 0.05 * twinkle;
            Vec3 c = new Vec3(x, y, z);
            quad(out, m, c.m_82549_(left.m_82490_(s)), c.m_82549_(up.m_82490_(s * 1.8)), c.m_82546_(left.m_82490_(s)),
                    c.m_82546_(up.m_82490_(s * 1.8)), WHITE_GOLD, alpha, alpha, alpha, alpha);
            quad(out, m, c.m_82549_(left.m_82490_(s * 1.8)), c.m_82549_(up.m_82490_(s)),
                    c.m_82546_(left.m_82490_(s * 1.8)), c.m_82546_(up.m_82490_(s)), GOLD,
                    alpha * 0.6f, alpha * 0.6f, alpha * 0.6f, alpha * 0.6f);
        }
    }

    /**
     * One tick of rain over the Court: a few petals and motes spawned above random points within
     * the outer ring, skipping any too close to the eye.
     */
    static void rain(Vec3 spot, double now, double strength, Vec3 eye, Random random) {
        // At full strength there are 3 petals per tick; below that there is one with chance
        // strength·3, so from strength 1/3 up there is always one.
        int petals = strength >= 1.0 ? 3 : random.nextDouble() < strength * 3.0 ? 1 : 0;
        // Two extra slots past the petals are mote candidates, each spawned with chance strength.
        for (int i = 0; i < petals + 2; i++) {
            double a = random.nextDouble() * TAU;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double r = R * Math.sqrt(random.nextDouble());
            double x = spot.f_82479_ + Math.cos(a) * r;
            double z = spot.f_82481_ + Math.sin(a) * r;
            // Points within 2.5 blocks (6.25 squared) of the eye are skipped, so the loop may
            // spawn fewer than it tried.
            if ((x - eye.f_82479_) * (x - eye.f_82479_) + (z - eye.f_82481_) * (z - eye.f_82481_) < 6.25) continue;
            double y = spot.f_82480_ + 9.0 + random.nextDouble() * 7.0;
            if (i < petals) {
                loose(x, y, z, (random.nextDouble() - 0.5) * 0.04, -0.03, (random.nextDouble() - 0.5) * 0.04,
                        0.2 + random.nextDouble() * 0.12, now, 190 + random.nextInt(40), random.nextLong());
            } else if (random.nextDouble() < strength) {
                mote(x, y, z, 0.05 + random.nextDouble() * 0.04, now, 140 + random.nextInt(60),
                        random.nextDouble() * 10.0);
            }
        }
    }

    /** Adds a loose petal, dropping the oldest once the cap is reached; its spin comes from {@code seed}. */
    static void loose(double x, double y, double z, double vx, double vy, double vz, double size, double now,
                      double life, long seed) {
        // At the cap the oldest petal is dropped first, so the list never holds more than
        // MAX_PETALS.
        if (PETALS.size() >= MAX_PETALS) {
            PETALS.remove(0);
        }
        Petal p = new Petal();
        p.x = x;
        p.y = y;
        p.z = z;
        p.vx = vx;
        p.vy = vy;
        p.vz = vz;
        // Hash the seed into [0, 1) and derive each spin parameter from it.
        double h = (seed * -7046029254386353131L >>> 11) / 0x1.0p53;
        p.yaw = h * TAU;
        // Multiplying h by different factors and taking the remainder gives each parameter its own
        // spread from one hash; tilt lands in [-0.5, 0.5).
        p.tilt = h * 7.0 % 1.0 - 0.5;
        p.roll = h * 13.0 % TAU;
        p.spinYaw = 0.05 + 0.1 * (h * 17.0 % 1.0);
        p.spinRoll = 0.12 + 0.2 * (h * 23.0 % 1.0);
        p.size = size;
        p.born = now;
        p.life = life;
        PETALS.add(p);
    }

    /** A burst of 260 petals thrown up and out from the dais. */
    static void storm(Vec3 dais, double now, long seed) {
        Random random = new Random(seed);
        for (int i = 0; i < 260; i++) {
            double a = random.nextDouble() * TAU;
            double out = 0.18 + random.nextDouble() * 0.55;
            double up = 0.25 + random.nextDouble() * 0.75;
            loose(dais.f_82479_ + Math.cos(a) * 0.4, dais.f_82480_ + 0.8 + random.nextDouble(),
                    dais.f_82481_ + Math.sin(a) * 0.4, Math.cos(a) * out, up, Math.sin(a) * out,
                    0.24 + random.nextDouble() * 0.14, now, 70 + random.nextInt(40), random.nextLong());
        }
    }

    /** Moves the petals one tick: drag, gravity with a capped fall speed, a little flutter, spin. */
    static void tick() {
        for (Petal p : PETALS) {
            p.vx *= 0.93;
            p.vz *= 0.93;
            // Drag and gravity together settle toward a fall of 0.12 per tick, so the -0.07 clamp
            // sets the real fall speed.
            p.vy = p.vy * 0.9 - 0.012;
            if (p.vy < -0.07) {
                p.vy = -0.07;
            }
            p.x += p.vx + Math.sin(p.roll) * 0.01;
            p.y += p.vy;
            p.z += p.vz + Math.cos(p.roll) * 0.01;
            p.yaw += p.spinYaw;
            p.roll += p.spinRoll;
        }
    }

    /** Draws the loose petals, fading in over 3 ticks and out over their last 18. */
    static void petals(VertexConsumer cloth, Matrix4f m, double now) {
        if (cloth == null) return;
        PETALS.removeIf(p -> now - p.born > p.life);
        for (Petal p : PETALS) {
            double age = now - p.born;
            // Here age/3 and the span/18 are double division, since age and life are doubles.
            float alpha = (float) (Mth.m_14008_(age / 3, 0, 1) * Mth.m_14008_((p.life - age) / 18, 0, 1));
            LanceFx.petalAt(cloth, m, p.x, p.y, p.z, p.yaw,
                    p.tilt + Math.sin(p.roll) * 0.8, p.roll, p.size, alpha * 0.95f);
        }
    }

    // ==== Shared geometry =====================================================================

    static Vec3 point(Vec3 c, double a, double r) {
        return new Vec3(c.f_82479_ + Math.cos(a) * r, c.f_82480_, c.f_82481_ + Math.sin(a) * r);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y, double z, float[] c, float a) {
        out.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(c[0], c[1], c[2], Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] col,
                             float aa, float ab, float ac, float ad) {
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, col, aa);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, col, ab);
        vertex(out, m, c.f_82479_, c.f_82480_, c.f_82481_, col, ac);
        vertex(out, m, d.f_82479_, d.f_82480_, d.f_82481_, col, ad);
    }

    /** A ring band, brightest along its middle radius and fading to both edges. */
    static void arc(VertexConsumer out, Matrix4f m, Vec3 c, double r, double width,
                    double from, double to, float[] col, float alpha, int segments) {
        if (alpha <= 0.003f || to <= from) return;
        // Segments scale with the share of a full turn, with at least 2, so a short arc still
        // bends.
        int n = Math.max(2, (int) Math.ceil(segments * (to - from) / TAU));
        // The inner radius is clamped at 0, so a band wider than twice its radius doesn't fold
        // past the centre.
        double r0 = Math.max(0, r - width / 2), r1 = r + width / 2;
        for (int i = 0; i < n; i++) {
            double a0 = Mth.m_14139_((double) i / n, from, to);
            double a1 = Mth.m_14139_((double) (i + 1) / n, from, to);
            Vec3 i0 = point(c, a0, r0), m0 = point(c, a0, r), o0 = point(c, a0, r1);
            Vec3 i1 = point(c, a1, r0), m1 = point(c, a1, r), o1 = point(c, a1, r1);
            // Inner half fades in, outer half fades out: alpha on middle, 0 at both edges.
            quad(out, m, i0, m0, m1, i1, col, 0f, alpha, alpha, 0f);
            quad(out, m, m0, o0, o1, m1, col, alpha, 0f, 0f, alpha);
        }
    }

    /** A filled polar fan from the centre: centre alpha → edge alpha. */
    static void fan(VertexConsumer out, Matrix4f m, Vec3 c, double r, double from, double to,
                    float[] col, float centre, float edge, int segments) {
        if (centre <= 0.003f && edge <= 0.003f) return;
        for (int i = 0; i < segments; i++) {
            double a0 = Mth.m_14139_((double) i / segments, from, to);
            double a1 = Mth.m_14139_((double) (i + 1) / segments, from, to);
            quad(out, m, c, point(c, a0, r), point(c, a1, r), c, col, centre, edge, edge, centre);
        }
    }

    /** A flat ribbon from start to end, fading from a0 at one end to a1 at the other. */
    static void line(VertexConsumer out, Matrix4f m, Vec3 start, Vec3 end, double width,
                     float[] col, float a0, float a1) {
        double dx = end.f_82479_ - start.f_82479_, dz = end.f_82481_ - start.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Endpoints that meet in x and z draw nothing, which also avoids dividing by zero.
        if (len < 1e-4) return;
        // The side offset is the horizontal normal of the line, half the width each way; y
        // differences are ignored, so the ribbon always lies flat.
        double sx = -dz / len * width / 2, sz = dx / len * width / 2;
        Vec3 s = new Vec3(sx, 0, sz);
        quad(out, m, start.m_82546_(s), start, end, end.m_82546_(s), col, 0f, a0, a1, 0f);
        quad(out, m, start, start.m_82549_(s), end.m_82549_(s), end, col, a0, 0f, 0f, a1);
    }

    /** One flat leaf: a diamond with bright sides and faded ends. */
    static void leaf(VertexConsumer out, Matrix4f m, Vec3 p, double a, double len, double wid,
                     float[] col, float alpha) {
        Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a)).m_82490_(len / 2);
        Vec3 s = new Vec3(-Math.sin(a), 0, Math.cos(a)).m_82490_(wid / 2);
        quad(out, m, p.m_82546_(d), p.m_82549_(s), p.m_82549_(d), p.m_82546_(s), col,
                alpha * 0.4f, alpha, alpha * 0.6f, alpha);
    }

    /** A four-point star, lying flat: bright slender spikes at the four axes. */
    static void star(VertexConsumer out, Matrix4f m, Vec3 p, double a, double size,
                     float[] col, float alpha) {
        for (int k = 0; k < 4; k++) {
            double th = a + k * Math.PI / 2;
            Vec3 tip = p.m_82520_(Math.cos(th) * size, 0, Math.sin(th) * size);
            Vec3 l = p.m_82520_(Math.cos(th + 0.7853981633974483) * size * 0.28, 0, Math.sin(th + 0.7853981633974483) * size * 0.28);
            Vec3 r = p.m_82520_(Math.cos(th - 0.7853981633974483) * size * 0.28, 0, Math.sin(th - 0.7853981633974483) * size * 0.28);
            quad(out, m, p, l, tip, r, col, alpha, alpha * 0.8f, alpha * 0.5f, alpha * 0.8f);
        }
    }

    /** An angular spike from {@code r0} to {@code r1} at angle {@code a}. */
    static void spike(VertexConsumer out, Matrix4f m, Vec3 c, double a, double r0, double r1,
                      double half, float[] col, float alpha) {
        // Dividing the half-width by r0 turns it into an angle, so the base is about 2·half wide
        // at the inner radius.
        Vec3 base0 = point(c, a - half / r0, r0), base1 = point(c, a + half / r0, r0);
        Vec3 tip = point(c, a, r1);
        Vec3 mid = point(c, a, r0 + (r1 - r0) * 0.35);
        quad(out, m, base0, mid, tip, tip, col, alpha * 0.3f, alpha, alpha, alpha);
        quad(out, m, mid, base1, tip, tip, col, alpha, alpha * 0.3f, alpha, alpha);
    }

    /** An ogee petal outline: radial bulge, pinched base. */
    static void petalOutline(VertexConsumer out, Matrix4f m, Vec3 c, double a,
                             double r0, double r1, double half, float[] col, float alpha) {
        int n = 22;
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            // p sweeps one full turn; p = 0 gives the tip at r1 and ±π the base at r0.
            double p = -Math.PI + Math.PI * 2 * i / n;
            Vec3 q = petalPoint(c, a, r0, r1, half, p);
            if (prev != null) line(out, m, prev, q, 0.14, col, alpha, alpha);
            prev = q;
        }
    }

    /** A filled petal — the same ogee fanned from its base, triangulated. */
    static void petalFill(VertexConsumer out, Matrix4f m, Vec3 c, double a,
                          double r0, double r1, double half, float[] col, float alpha) {
        int n = 16;
        Vec3 base = point(c, a, r0);
        for (int i = 0; i < n; i++) {
            double p0 = -Math.PI + Math.PI * 2 * i / n;
            double p1 = -Math.PI + Math.PI * 2 * (i + 1) / n;
            quad(out, m, base, petalPoint(c, a, r0, r1, half, p0), petalPoint(c, a, r0, r1, half, p1), base,
                    col, alpha, alpha * 0.45f, alpha * 0.45f, alpha);
        }
    }

    /** The ogee's parametric point: teardrop outward, a tapered tail running back to the centre. */
    private static Vec3 petalPoint(Vec3 c, double a, double r0, double r1, double half, double p) {
        double along = (r0 + r1) / 2 + (r1 - r0) / 2 * Math.cos(p);
        // The |cos(p/2)|^0.6 factor goes to 0 at p = ±π, pinching the petal's base to a point.
        double across = half * Math.sin(p) * Math.pow(Math.abs(Math.cos(p / 2)), 0.6);
        return new Vec3(c.f_82479_ + Math.cos(a) * along - Math.sin(a) * across, c.f_82480_,
                c.f_82481_ + Math.sin(a) * along + Math.cos(a) * across);
    }

    /** A direction in the view-plane, at {@code th} radians from {@code left}. */
    private static Vec3 dir(Vec3 left, Vec3 up, double th) {
        return left.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
    }

    /** A bright ring in the view-plane, fading to both edges. */
    private static void ring(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up,
                             double r, double width, float[] col, float alpha) {
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = TAU * i / n, a1 = TAU * (i + 1) / n;
            Vec3 d0 = dir(left, up, a0), d1 = dir(left, up, a1);
            quad(out, m, c.m_82549_(d0.m_82490_(r - width)), c.m_82549_(d0.m_82490_(r)),
                    c.m_82549_(d1.m_82490_(r)), c.m_82549_(d1.m_82490_(r - width)), col,
                    alpha * 0.3f, alpha, alpha, alpha * 0.3f);
            quad(out, m, c.m_82549_(d0.m_82490_(r)), c.m_82549_(d0.m_82490_(r + width)),
                    c.m_82549_(d1.m_82490_(r + width)), c.m_82549_(d1.m_82490_(r)), col,
                    alpha, alpha * 0.3f, alpha * 0.3f, alpha);
        }
    }

    /** A filled disc in the view-plane: centre alpha → edge alpha. */
    private static void viewDisc(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up,
                                 double r, float[] col, float centre, float edge) {
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a0 = TAU * i / n, a1 = TAU * (i + 1) / n;
            quad(out, m, c, c.m_82549_(dir(left, up, a0).m_82490_(r)),
                    c.m_82549_(dir(left, up, a1).m_82490_(r)), c, col, centre, edge, edge, centre);
        }
    }

    /** A leaf in the view-plane, centred on {@code p}, its spine running along {@code th}. */
    private static void viewLeaf(VertexConsumer out, Matrix4f m, Vec3 p, Vec3 left, Vec3 up,
                                 double th, double len, double wid, float[] col, float alpha) {
        Vec3 d = dir(left, up, th).m_82490_(len / 2);
        Vec3 s = dir(left, up, th + Math.PI / 2).m_82490_(wid / 2);
        quad(out, m, p.m_82546_(d), p.m_82549_(s), p.m_82549_(d), p.m_82546_(s), col,
                alpha * 0.4f, alpha, alpha * 0.7f, alpha);
    }

    /** An eight-pointed star face in the view-plane, shaded by facet side and edged in white gold. */
    private static void starFace(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up,
                                 double turn, double tip, double valley, float alpha) {
        for (int i = 0; i < 8; i++) {
            double th = turn + i * TAU / 8;
            Vec3 t = c.m_82549_(dir(left, up, th).m_82490_(tip));
            Vec3 v0 = c.m_82549_(dir(left, up, th - Math.PI / 8).m_82490_(valley));
            Vec3 v1 = c.m_82549_(dir(left, up, th + Math.PI / 8).m_82490_(valley));
            quad(out, m, c, v0, t, t, i % 2 == 0 ? WHITE_GOLD : GOLD,
                    0.55f * alpha, 0.5f * alpha, 0.85f * alpha, 0.85f * alpha);
            quad(out, m, c, t, v1, v1, GOLD, 0.35f * alpha, 0.7f * alpha, 0.3f * alpha, 0.3f * alpha);
            edge(out, m, v0, t, left, up, tip * 0.025, WHITE_GOLD, alpha);
            edge(out, m, t, v1, left, up, tip * 0.025, WHITE_GOLD, alpha);
        }
    }

    /** A flat ribbon lying in the view-plane between {@code a} and {@code b}. */
    private static void edge(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 left, Vec3 up,
                             double width, float[] col, float alpha) {
        Vec3 d = b.m_82546_(a);
        // The cross product of left and up is the view normal; crossing the segment with it gives
        // the in-plane sideways direction.
        Vec3 n = left.m_82537_(up);
        Vec3 s = d.m_82537_(n);
        // A segment of near-zero length, or one along the view normal, has no sideways direction
        // and is skipped.
        if (s.m_82556_() < 1e-8) return;
        s = s.m_82541_().m_82490_(width);
        quad(out, m, a.m_82546_(s), a.m_82549_(s), b.m_82549_(s), b.m_82546_(s), col,
                alpha, alpha, alpha, alpha);
    }
}
