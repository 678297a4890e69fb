/*
 * Draws the client-side ink-brush visuals for one effect family: shots and their impacts, a ground
 * formation, four melee combo steps, a tearing talisman, orbiting lotuses, a spear, a qi domain,
 * several strike kinds, cloud curls, a traverse path, the Daluo state and two HUD panels. Each
 * override reads only the frame record it is handed. From that frame's age, progress or time it
 * works out envelopes such as write, fade, rise and stamp through the brush's easing helpers. It
 * then issues draws on the brush's matter and glow layers, mostly through InkMotifs. The class
 * keeps no mutable fields: the only shared state is two constants, and a few private static
 * helpers are reused across overrides.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.motif.InkMotifs;
import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Cultivator family, painted in ink.
 *
 * <p>Every effect is brush work over the shared primitives: tapered strokes, ensō rings,
 * talisman strips, taiji discs, trigrams, seals, lotuses and ground splashes, all in one
 * ink palette.</p>
 *
 * <p>It paints only from the frame it is handed.</p>
 */
public class CultivatorFamily extends YingJieFamily {

    /**
     * Radius of the formation rim, shared by the floor disc, the outer ensō, the glow ring, the
     * wall and the closing specks. The inner ensō (8.3), trigrams (7.0) and talismans (9.4) use
     * their own literal radii, so changing this value moves the rim but leaves those where they
     * are.
     */
    private static final double DOMAIN_RADIUS = 9.6;
    // trigram drawn at each of the eight ring positions
    private static final int[] TRIGRAMS = {2, 4, 1, 6, 5, 0, 3, 7};

    /**
     * Matches luoImpact, where the fade term (age - 7) / 11 reaches 1 at age 18.
     */
    @Override public int luoImpactLife() { return 18; }
    /**
     * Matches gefa, where the fade term (age - 6) / 7 reaches 1 at age 13.
     */
    @Override public int gefaLife() { return 13; }

    // ---- 落 ----------------------------------------------------------------------------

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo frame) {
        // Inverts the frame's fade into an opacity multiplier for the ribbon and its drops: fade
        // 0.25 leaves them at 75%.
        float alive = 1f - frame.fade();
        List<Vec3> trail = frame.trail();

        // The trailing ribbon, beaded with ink drops that darken toward its head.
        if (trail.size() >= 2) {
            YingJieShapes.trail(brush, brush.matter, trail, 0.07, 0x4a525c, 0x2a2f37, 0.42f * alive, 0.1f);
            // Only the last eight gaps between consecutive trail points get drops, since i runs
            // from size - 9 to size - 2. Math.max keeps the start at 0 for short trails: with 5
            // points, i runs 0 to 3.
            for (int i = Math.max(0, trail.size() - 9); i < trail.size() - 1; i++) {
                // Drops get darker toward the end of the list because alpha scales with t squared.
                // With 20 points, i = 11 gives t = 0.6 (alpha factor 0.36) and i = 18 gives t =
                // 0.95 (about 0.9).
                float t = (i + 1f) / trail.size();
                for (int k = 0; k < 2; k++) {
                    // Mixes the frame seed, the gap index and the drop index, so each of the two
                    // drops in a gap hashes to its own position and size.
                    long s = frame.seed() * 31 + i * 7L + k;
                    // Places the drop at a hashed fraction between point i and point i + 1, then
                    // jitters it on each axis by a signed hash scaled by 0.22.
                    Vec3 at = trail.get(i).m_165921_(trail.get(i + 1), YingJieBrush.hash(s, 1))
                            .m_82520_(YingJieBrush.signedHash(s, 2) * 0.22,
                                    YingJieBrush.signedHash(s, 3) * 0.22,
                                    YingJieBrush.signedHash(s, 4) * 0.22);
                    brush.blob(brush.matter, at, 0.02, 0.05 + YingJieBrush.hash(s, 5) * 0.04,
                            0x14171c, 0.8f * t * t * alive);
                }
            }
        }
        // A fading shot keeps only its ribbon and drops. The stroke, glow, seal and talisman below
        // appear only while fade is exactly zero.
        if (frame.fade() > 0f) return; // while fading, only the ribbon is drawn

        float age = frame.age();
        // The stroke is written out over about the first 2.2 ticks of the shot's age, and this
        // value also drives the glow length and the seal size.
        float write = YingJieBrush.easeOut(age / 2.2f);

        // The shot itself: a brush stroke along the flight axis with a slight wobble.
        YingJieShapes.Local l = YingJieShapes.Local.along(frame.position(), frame.direction());
        // Sample count for the stroke. The glow index below, (int) (n * 0.7 * write), stays within
        // the array because it peaks at 14 of 19.
        int n = 20;
        Vec3[] points = new Vec3[n];
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            double a = Mth.m_14139_(t, 0.4, -2.7);
            // The sideways offset 0.16 sin(pi t) is zero at both ends and largest at mid-stroke.
            // The vertical offset 0.05 sin(2 pi t + 0.6) adds one full wave along the length.
            points[i] = l.at(0.16 * Math.sin(Math.PI * t), 0.05 * Math.sin(Math.PI * 2 * t + 0.6), a);
            widths[i] = InkMotifs.pressure(t, 0.17f, 0.12f, 0.018f);
        }
        InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.96f, 0.42f, frame.seed(), write, null);
        // glow along the written part
        brush.line(brush.glow, points[1], points[(int) (n * 0.7f * write)], 0.02, 0.004,
                0xa6f2de, 0.55f, 0x5fbfae, 0f);
        // a seal at the head of the stroke
        Vec3[] b = brush.billboard(points[0]);
        // The seal sits at points[0], nudged 0.03 along the billboard's third axis, with the
        // second axis flipped. Its size grows from 0 to 0.2 as the stroke is written.
        InkMotifs.seal(brush, points[0].m_82549_(b[2].m_82490_(0.03)), b[0], b[1].m_82490_(-1), 0.2 * write, 0.95f, frame.seed(), true);

        // A guided shot carries a fluttering talisman slip.
        if (frame.guided()) {
            // The slip hangs off to one side and slightly above, well back along the shot's local
            // frame.
            Vec3 slip = l.at(-0.18, 0.12, -1.2);
            // The flutter angle swings within plus or minus 0.4 radians as age advances.
            float flutter = Mth.m_14031_(age * 0.9f) * 0.4f;
            // Tilts the slip's width axis from local x toward local y by the flutter angle, as cos
            // times one axis plus sin times the other.
            Vec3 r = l.x().m_82490_(Math.cos(flutter)).m_82549_(l.y().m_82490_(Math.sin(flutter)));
            InkMotifs.talisman(brush, slip, r, l.z().m_82490_(-1), 0.18, 0.46, 0.3f, 0.9f, frame.seed(), 0f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame) {
        float age = frame.age();
        Vec3 p = frame.position();
        Vec3[] b = brush.billboard(p);
        // The splash spreads over the first 4 ticks, and the whole impact starts fading at age 7.
        float spread = YingJieBrush.easeOut(age / 4f);
        float fade = 1f - YingJieBrush.smooth((age - 7f) / 11f);

        // The glow flash fades out over the same first 4 ticks in which the splash spreads.
        brush.sprite(brush.glow, p, 1.0, 0x5fbfae, 0.4f * (1f - YingJieBrush.smooth(age / 4f)));
        // an ink splash spreading where it hit
        InkMotifs.splash(brush, p, b[0], b[1], 0.6, spread, 0.92f * fade, frame.seed());
        // a seal stamped onto the splash
        float stamp = YingJieBrush.easeOutBack((age - 2f) / 4f);
        if (stamp > 0f) InkMotifs.seal(brush, p.m_82549_(b[2].m_82490_(0.06)), b[0], b[1].m_82490_(-1),
                0.62 * stamp, fade, frame.seed(), true);
        // A flat ring on the two horizontal axes grows in radius from 0.5 to 3.0 over 11 ticks.
        brush.circle(brush.matter, p, YingJieBrush.X, YingJieBrush.Z,
                0.5 + 2.5 * YingJieBrush.easeOut(age / 11f), 0.14, 0x4a525c, 0.3f * fade);
        // Specks spread over 16 ticks, longer than the 18-tick life minus the fade, so they are
        // still spreading while they fade.
        InkMotifs.specks(brush, p, 1.7, 12, YingJieBrush.easeOut(age / 16f), 0.9f * fade, frame.seed());
    }

    // ---- bingJie -----------------------------------------------------------------------

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie frame) {
        float age = frame.age();
        float closing = frame.closing();
        float progress = frame.progress();
        // The formation is fully transparent by closing = 0.8, since closing times 1.25 then
        // reaches 1.
        float alpha = 1f - YingJieBrush.smooth(closing * 1.25f);
        // Skips all drawing only when the formation is both invisible and fully closed.
        if (alpha <= 0.003f && closing >= 1f) return;

        // Every layer below is stacked a few hundredths above this lifted centre, at +0.012,
        // +0.016, +0.02 and so on.
        Vec3 c = frame.center().m_82520_(0, 0.04, 0);
        long seed = frame.seed();
        // Closer than 56 doubles the wall segments from 24 to 48 and turns on the tumbling paper
        // slips.
        boolean near = frame.distance() < 56;
        // Surge rises from 0 to 1 over the last third of progress. Progress 0.8 gives (0.8 -
        // 0.667) times 3, about 0.4.
        float surge = progress > 2f / 3f ? (progress - 2f / 3f) * 3f : 0f; // the last third

        // a faint disc over the formation's floor
        int layers = frame.layers();
        // The floor disc's fill rises over the first 10 ticks of age.
        float raise = YingJieBrush.smooth(age / 10f);
        brush.groundDisc(brush.matter, c, DOMAIN_RADIUS + 0.2, 0x4a525c, 0.1f * alpha * raise, 0.02f * alpha);

        // Two ensō rings drawn around the formation, the inner one later and thinner.
        double start = YingJieBrush.hash(seed, 1) * 6.2831855F;
        // The outer ensō covers 93% of a full turn, begins at the seeded start angle and is
        // brushed in over 14 ticks.
        InkMotifs.enso(brush, c.m_82520_(0, 0.012, 0), YingJieBrush.X, YingJieBrush.Z,
                DOMAIN_RADIUS, 0.34, start, 6.2831855F * 0.93,
                YingJieBrush.easeOut(age / 14f), 0.94f * alpha, seed, YingJieBrush.UP);
        // The inner ring starts being written at age 8, begins 2.4 radians further round and
        // covers 96% of a turn. It uses a separate seed, so its brush texture differs from the
        // outer ring's.
        InkMotifs.enso(brush, c.m_82520_(0, 0.016, 0), YingJieBrush.X, YingJieBrush.Z,
                8.3, 0.07, start + 2.4, 6.2831855F * 0.96,
                YingJieBrush.easeOut((age - 8f) / 14f), 0.7f * alpha, seed + 5, YingJieBrush.UP);
        // The glow ring's opacity runs from 0.18 up to 0.43 at full surge, and grows in with the
        // ensō over the first 14 ticks.
        brush.circle(brush.glow, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z,
                DOMAIN_RADIUS, 0.05, 0x5fbfae, (0.18f + 0.25f * surge) * alpha * YingJieBrush.smooth(age / 14f));

        // The eight trigrams around the ring, appearing one after another.
        for (int i = 0; i < 8; i++) {
            // Trigram i starts appearing at age 14 + 2i and takes 5 ticks, so the eighth (i = 7)
            // starts at age 28 and is full by 33.
            float appear = YingJieBrush.smooth((age - 14f - i * 2f) / 5f);
            if (appear <= 0f) continue;
            double angle = start + 6.2831855F * i / 8.0;
            // The tangent is the radial vector turned a quarter turn in the horizontal plane, by
            // swapping its two horizontal components and negating one.
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            Vec3 at = c.m_82549_(radial.m_82490_(7.0)).m_82520_(0, 0.02, 0);
            // TRIGRAMS[i] picks which trigram is drawn at slot i; the slots are evenly spaced 45
            // degrees apart from the seeded start.
            InkMotifs.trigram(brush, at, tangent, radial, 1.3, 0.16, TRIGRAMS[i],
                    0.92f * alpha * appear, YingJieBrush.UP);
            if (surge > 0f) brush.sprite(brush.glow, at.m_82520_(0, 0.05, 0), 1.0, 0x5fbfae, 0.2f * surge * alpha);
        }

        // The taiji at the centre: larger from five layers up, turning faster in the surge.
        float settle = YingJieBrush.easeOutBack((age - 6f) / 7f);
        if (settle > 0f) {
            // Math.min caps the overshoot, so the radius never passes 2.5 (five or more layers) or
            // 2.1.
            double radius = (layers >= 5 ? 2.5 : 2.1) * Math.min(1f, settle);
            // The taiji turns 0.012 radians per tick, rising to 0.042 at full surge. The negative
            // sign turns it against increasing angle, and the hash gives each formation its own
            // starting angle.
            double turn = -age * (0.012 + 0.03 * surge) + YingJieBrush.hash(seed, 12) * 6.2831855F;
            brush.groundDisc(brush.matter, c.m_82520_(0, 0.016, 0), radius * 1.5, 0x4a525c, 0.22f * alpha, 0f);
            // The taiji reaches full opacity once settle reaches 2/3, because settle is multiplied
            // by 1.5 before the cap.
            InkMotifs.taiji(brush, c.m_82520_(0, 0.024, 0), YingJieBrush.X, YingJieBrush.Z, radius,
                    turn, alpha * Math.min(1f, settle * 1.5f), seed + 13, YingJieBrush.UP);
            brush.circle(brush.glow, c.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z,
                    radius * 1.08, 0.04, 0x5fbfae, (0.2f + 0.35f * surge) * alpha);
        }

        // Talisman strips at the perimeter: four, or eight from four layers up.
        int talismans = layers >= 4 ? 8 : 4;
        for (int i = 0; i < talismans; i++) {
            // Talisman i rises from age 18 + 2i over 8 ticks, so with eight strips the last starts
            // rising at age 32.
            float rise = YingJieBrush.easeOutBack((age - 18f - i * 2f) / 8f);
            if (rise <= 0f) continue;
            // The quarter-turn offset lands these strips on the same angles as trigram slots. With
            // eight strips they line up with slots 1 through 7 and 0 (i + 1 steps of 45 degrees);
            // with four they line up with slots 1, 3, 5 and 7, at radius 9.4 instead of 7.0.
            double angle = start + Math.PI / 4 + 6.2831855F * i / talismans;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            Vec3 base = c.m_82549_(radial.m_82490_(9.4));
            float sway = Mth.m_14031_(age * 0.08f + i * 1.3f) * 0.3f;
            // Strips 4 to 7, which exist only in the eight-strip layout, are shorter at 1.5
            // instead of 1.95.
            double height = (i >= 4 ? 1.5 : 1.95) * Math.min(1f, rise);
            // Opacity is passed as all or nothing; the formation's closing value is handed to the
            // talisman as a separate last argument.
            InkMotifs.talisman(brush, base, tangent, YingJieBrush.UP, 0.62, height, sway,
                    alpha > 0f ? 1f : 0f, seed + i, closing);
        }

        // A faint wall rising from the rim.
        int wall = near ? 48 : 24;
        for (int i = 0; i < wall; i++) {
            // Each wall panel spans one equal slice of the full turn between consecutive rim
            // points.
            double a0 = 6.2831855F * i / wall;
            double a1 = 6.2831855F * (i + 1) / wall;
            Vec3 p0 = YingJieBrush.ground(c, DOMAIN_RADIUS, a0);
            Vec3 p1 = YingJieBrush.ground(c, DOMAIN_RADIUS, a1);
            // The wall fades in from age 10 over 14 ticks, to at most 0.09 times alpha at its
            // base.
            float w = 0.09f * alpha * YingJieBrush.smooth((age - 10f) / 14f);
            // The base corners carry the panel opacity and the two corners 3 blocks higher carry
            // zero, so each panel fades upward.
            brush.quad(brush.matter, p0, 0x4a525c, w, p1, 0x4a525c, w, p1.m_82520_(0, 3, 0), 0x4a525c, 0f, p0.m_82520_(0, 3, 0), 0x4a525c, 0f);
        }

        // A ring pulse every 30 ticks while the formation lasts.
        int beat = (int) (age / 30f);
        // Ticks since the last 30-tick boundary. At age 47 the beat is 1 and sinceBeat is 17.
        float sinceBeat = age - beat * 30f;
        // No pulse is drawn before age 30 (beat 0) or after the frame's duration. Each pulse lasts
        // 20 of every 30 ticks.
        if (beat >= 1 && sinceBeat < 20f && age <= frame.duration()) {
            // Continuing the age 47 case, t = 0.85. The ring's radius is then 1 + 8.5 times
            // easeOut(0.85), its width 0.3 times 0.15 plus 0.05, and its opacity 0.35 times 0.15
            // times alpha.
            float t = sinceBeat / 20f;
            brush.circle(brush.matter, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z,
                    1.0 + 8.5 * YingJieBrush.easeOut(t), 0.3 * (1 - t) + 0.05,
                    0x4a525c, 0.35f * (1 - t) * alpha);
        }

        // Up close, pale paper slips tumble inside the formation.
        if (near) {
            for (int i = 0; i < 7; i++) {
                // Even slips circle one way and odd slips the other, each from its own hashed
                // angle.
                double angle = YingJieBrush.hash(seed, 200 + i) * 6.2831855F + age * 0.006 * (i % 2 == 0 ? 1 : -1);
                // Slips orbit between 4 and 8 blocks from the centre, inside the 9.6 rim.
                double radius = 4.0 + YingJieBrush.hash(seed, 210 + i) * 4.0;
                // Each slip floats between 0.6 and 2.6 above the centre, plus a 0.2 bob.
                Vec3 at = c.m_82520_(Math.cos(angle) * radius, 0.6 + YingJieBrush.hash(seed, 220 + i) * 2.0
                        + Math.sin(age * 0.05 + i) * 0.2, Math.sin(angle) * radius);
                double spin = age * 0.12 + i;
                // The slip's width axis tumbles with age, and the 0.7 factor on the vertical term
                // keeps the motion from repeating in step.
                Vec3 a = new Vec3(Math.cos(spin), Math.sin(spin * 0.7) * 0.5, Math.sin(spin)).m_82541_();
                // When the width axis lies almost along UP, the value built from it and UP has a
                // size measure below 1e-4 and cannot be normalised, so the fixed X axis is used
                // instead.
                Vec3 up = a.m_82537_(YingJieBrush.UP).m_82556_() < 1e-4 ? YingJieBrush.X : a.m_82537_(YingJieBrush.UP).m_82541_();
                // The slips fade in from age 24 over 10 ticks.
                float fade = alpha * YingJieBrush.smooth((age - 24f) / 10f);
                // Each slip is a flat quad, 0.16 wide along its width axis and 0.24 tall along the
                // other axis.
                brush.quad(brush.matter, at.m_82546_(a.m_82490_(0.08)).m_82546_(up.m_82490_(0.12)), 0xe9ddc2, fade,
                        at.m_82549_(a.m_82490_(0.08)).m_82546_(up.m_82490_(0.12)), 0xe9ddc2, fade,
                        at.m_82549_(a.m_82490_(0.08)).m_82549_(up.m_82490_(0.12)), 0xe9ddc2, fade,
                        at.m_82546_(a.m_82490_(0.08)).m_82549_(up.m_82490_(0.12)), 0xe9ddc2, fade);
            }
        }

        // While closing, the formation crumbles into specks.
        if (closing > 0f) {
            for (int i = 0; i < 16; i++) {
                // Sixteen crumble points sit at hashed distances between 30% and 100% of the rim
                // radius, at hashed angles.
                Vec3 at = YingJieBrush.ground(c, DOMAIN_RADIUS * (0.3 + YingJieBrush.hash(seed, 300 + i) * 0.7),
                        YingJieBrush.hash(seed, 310 + i) * 6.2831855F);
                // The speck spread grows from 1.2 to 3.2 as closing goes from 0 to 1, while their
                // opacity falls to zero.
                InkMotifs.specks(brush, at, 1.2 + closing * 2.0, 4, closing, 0.8f * (1f - closing), seed + i);
            }
        }
    }

    // ---- combo -------------------------------------------------------------------------

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo frame) {
        // Steps 0 and 1 are the two sweeps and step 2 is the thrust. Every other value, including
        // negatives, draws the ensō and seal finisher.
        switch (frame.step()) {
            case 0 -> sweepStroke(brush, frame, false);
            case 1 -> sweepStroke(brush, frame, true);
            case 2 -> thrustStroke(brush, frame);
            default -> circleAndSeal(brush, frame);
        }
    }

    /** A sweeping arc stroke; {@code na} gives the lower, wider arc with a swelling, flicked-out profile. */
    private static void sweepStroke(YingJieBrush brush, YingJieFrames.Combo frame, boolean na) {
        float p = frame.progress();
        Vec3 f = frame.forward();
        Vec3 r = YingJieBrush.right(f);
        // The na arc sits lower (1.0 instead of 1.25), both start 0.25 ahead, and it has a larger
        // radius, an opposite roll and reversed start and end angles, so it sweeps the other way.
        Vec3 c = frame.origin().m_82520_(0, na ? 1.0 : 1.25, 0).m_82549_(f.m_82490_(0.25));
        double radius = na ? 2.8 : 2.45;
        double roll = na ? -0.36 : 0.55;
        double from = na ? -1.35 : 1.2;
        double to = na ? 1.4 : -1.3;
        // The stroke is written over the first 30% of progress, and everything fades over the
        // second half.
        float write = YingJieBrush.easeOut(p / 0.3f);
        float fade = 1f - YingJieBrush.smooth((p - 0.5f) / 0.5f);

        int n = 26;
        Vec3[] points = new Vec3[n];
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            points[i] = YingJieShapes.flatArcPoint(c, f, r, YingJieBrush.UP,
                    Mth.m_14139_(t, from, to), radius, roll);
            // The na sweep uses its own swelling profile; the other sweep uses the shared pressure
            // curve.
            widths[i] = na ? naProfile(t) : InkMotifs.pressure(t, 0.34f, 0.24f, 0.025f);
        }
        InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.95f * fade, na ? 0.18f : 0.45f,
                frame.seed(), write, null);
        // The glow line covers the written part of the stroke. Math.max keeps at least one
        // segment, so the line never collapses onto points[0]; write 0.5 gives index 12.
        int lit = Math.max(1, (int) ((n - 1) * write));
        brush.line(brush.glow, points[0], points[lit], 0.03, 0.008, 0xa6f2de, 0.45f * fade, 0x5fbfae, 0.1f * fade);
        // a red dab where the stroke starts
        Vec3 start = points[0];
        Vec3[] b = brush.billboard(start);
        // The red dab reaches full size once write reaches 1/3, and the na version is smaller
        // (0.14 against 0.22).
        brush.disc(brush.matter, start, b[0], b[1], (na ? 0.14 : 0.22) * Math.min(1f, write * 3f),
                0xb3301e, 0.9f * fade, 0xb3301e, 0.7f * fade);
        // After 45% progress, specks scatter from the middle sample of the arc.
        if (p > 0.45f) InkMotifs.specks(brush, points[n / 2], 1.2, 10,
                YingJieBrush.smooth((p - 0.45f) / 0.55f), 0.7f * fade, frame.seed());
    }

    /** Width of the na sweep: swells up to 78% of its length, then tapers off sharply. */
    private static float naProfile(float t) {
        // The width runs from 0.05 at t = 0 up to 0.35 at t = 0.78, assuming smooth maps 1 to 1,
        // matching where the taper begins.
        if (t < 0.78f) {
            return 0.05f + 0.3f * YingJieBrush.smooth(t / 0.78f);
        }
        // Over the last 22% the width eases from 0.35 down to 0.02, giving the flicked-out tip.
        return Mth.m_14179_(YingJieBrush.smooth((t - 0.78f) / 0.22f), 0.35f, 0.02f);
    }

    /** A straight thrust out to the combo's reach, ending in a splash. */
    private static void thrustStroke(YingJieBrush brush, YingJieFrames.Combo frame) {
        float p = frame.progress();
        Vec3 f = frame.forward();
        Vec3 start = frame.origin().m_82520_(0, 1.05, 0).m_82549_(f.m_82490_(0.4));
        // Math.max keeps the thrust at least 0.8 long even when the frame's reach is shorter or
        // zero.
        Vec3 end = frame.origin().m_82520_(0, 1.0, 0).m_82549_(f.m_82490_(Math.max(0.8, frame.reach())));
        // The thrust is written fast, over the first 22% of progress.
        float write = YingJieBrush.easeOut(p / 0.22f);
        float fade = 1f - YingJieBrush.smooth((p - 0.5f) / 0.5f);

        int n = 16;
        Vec3[] points = YingJieShapes.segment(start, end, n);
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            // With 16 samples, t < 0.1 holds only for i = 0 and 1 (t = 0 and 0.067), and t > 0.85
            // holds for i = 13 to 15. The tail therefore widens from the 0.08 shaft back up toward
            // 0.2.
            float t = i / (float) (n - 1);
            // heavy at both ends, a thin shaft between
            widths[i] = t < 0.1f ? 0.2f : t > 0.85f ? Mth.m_14179_((t - 0.85f) / 0.15f, 0.08f, 0.2f) : 0.08f;
        }
        InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.95f * fade, 0f, frame.seed(), write, null);
        brush.line(brush.glow, start, start.m_165921_(end, write), 0.025, 0xa6f2de, 0.4f * fade);
        // two speed streaks either side
        Vec3 r = YingJieBrush.right(f);
        // Runs for k = -1 and k = 1 only, mirroring the streak to the two sides.
        for (int k = -1; k <= 1; k += 2) {
            // One streak sits 0.45 to the right and 0.12 up, the other 0.45 to the left and 0.12
            // down. Both reach only 85% as far as the written stroke.
            Vec3 offset = r.m_82490_(k * 0.45).m_82520_(0, k * 0.12, 0);
            brush.line(brush.matter, start.m_82549_(offset), start.m_165921_(end, write * 0.85).m_82549_(offset),
                    0.02, 0x4a525c, 0.4f * fade);
        }
        // The end splash starts at 18% progress and pops in over 20% with a back-ease; the
        // Math.min below caps its scale at 1.
        float dot = YingJieBrush.easeOutBack((p - 0.18f) / 0.2f);
        if (dot > 0f) {
            Vec3[] b = brush.billboard(end);
            InkMotifs.splash(brush, end, b[0], b[1], 0.42, Math.min(1f, dot), 0.95f * fade, frame.seed());
        }
    }

    /** An ensō opens ahead of the player, then a seal slams into the ground below it. */
    private static void circleAndSeal(YingJieBrush brush, YingJieFrames.Combo frame) {
        float p = frame.progress();
        Vec3 f = frame.forward();
        Vec3 r = YingJieBrush.right(f);
        // The ensō hangs 3.4 ahead and 1.9 up, in the vertical plane made by the right vector and
        // UP.
        Vec3 gate = frame.origin().m_82549_(f.m_82490_(3.4)).m_82520_(0, 1.9, 0);
        // The ring is written over the first 28% of progress and fades between 30% and 70%.
        float write = YingJieBrush.easeOut(p / 0.28f);
        float circleFade = 1f - YingJieBrush.smooth((p - 0.3f) / 0.4f);
        InkMotifs.enso(brush, gate, r, YingJieBrush.UP, 2.3, 0.28, -Math.PI * 0.55,
                6.2831855F * 0.92, write, 0.95f * circleFade, frame.seed(), null);
        // The glow arc sweeps from angle 0 to a full turn in step with the ring's writing.
        brush.faceCircle(brush.glow, gate, 2.3, 0.06, 0, 6.2831855F * write, 0x5fbfae, 0.35f * circleFade);

        // The slam starts at 22% progress and lands over 16% with overshoot. The seal, splash and
        // ripple fade from 55% to 100%.
        float slam = YingJieBrush.easeOutBack((p - 0.22f) / 0.16f);
        float fade = 1f - YingJieBrush.smooth((p - 0.55f) / 0.45f);
        Vec3 ground = frame.origin().m_82549_(f.m_82490_(3.6)).m_82520_(0, 0.05, 0);
        if (slam > 0f) {
            // the seal lands on a splash of ink
            Vec3 across = r;
            Vec3 along = f;
            // The splash lies flat on the ground, oriented by the player's right and forward
            // vectors, and reaches full scale once slam reaches about 0.83.
            InkMotifs.splash(brush, ground, across, along, 1.6, Math.min(1f, slam * 1.2f), 0.9f * fade, frame.seed());
            // The 2.2 seal grows with slam and may briefly overshoot that size before settling.
            InkMotifs.seal(brush, ground.m_82520_(0, 0.01, 0), across, along.m_82490_(-1),
                    2.2 * slam, 0.95f * fade, frame.seed() + 1, true);
            // one ripple spreading over the ground
            float ripple = YingJieBrush.easeOut((p - 0.22f) / 0.5f);
            brush.circle(brush.matter, ground, YingJieBrush.X, YingJieBrush.Z,
                    0.6 + 4.0 * ripple, 0.18 * (1 - ripple) + 0.04, 0x4a525c, 0.4f * fade);
            // Before 45% progress, a thick line joins the floating ring to the landing point. Its
            // width and opacity shrink as slam grows.
            if (p < 0.45f) brush.line(brush.matter, gate, ground, 0.5 * (1 - slam * 0.6), 0x4a525c, 0.25f * (1 - slam));
        }
    }

    // ---- 格罰 --------------------------------------------------------------------------

    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa frame) {
        float age = frame.age();
        Vec3 f = frame.forward();
        Vec3 r = YingJieBrush.right(f);
        // The talisman stands 0.62 in front of the feet and 0.35 up.
        Vec3 c = frame.feet().m_82549_(f.m_82490_(0.62)).m_82520_(0, 0.35, 0);

        // The talisman springs up over 2.5 ticks, tears from age 3 over 3.5 ticks, and fades from
        // age 6 until the 13-tick life.
        float rise = YingJieBrush.easeOutBack(age / 2.5f);
        float tear = YingJieBrush.smooth((age - 3f) / 3.5f);
        float fade = 1f - YingJieBrush.smooth((age - 6f) / 7f);
        double width = 0.56;
        // Math.min caps the back-ease overshoot, so the height never exceeds 1.2.
        double height = 1.2 * Math.min(1f, rise);

        // Before the tear begins, one whole talisman is drawn; afterwards only the two halves are
        // drawn.
        if (tear <= 0f) {
            InkMotifs.talisman(brush, c, r, YingJieBrush.UP, width, height, 0f, fade, frame.seed(), 0f);
        } else {
            // The talisman tears in two, the halves turning apart and sinking.
            for (int side = -1; side <= 1; side += 2) {
                // At full tear each half is turned half a radian, in opposite directions for the
                // two sides.
                double angle = side * tear * 0.5;
                // Turns the half's width axis away from right, bending it slightly along forward,
                // then renormalises it.
                Vec3 halfRight = r.m_82490_(Math.cos(angle)).m_82549_(f.m_82490_(-Math.sin(angle) * 0.3)).m_82541_();
                Vec3 halfUp = YingJieBrush.UP.m_82490_(Math.cos(angle * 0.4)).m_82549_(r.m_82490_(side * Math.sin(angle * 0.4))).m_82541_();
                // The halves slide apart from 0.14 to 0.69 to each side and sink by 0.25 times
                // tear squared, so the drop speeds up as they separate.
                Vec3 base = c.m_82549_(r.m_82490_(side * (0.14 + 0.55 * tear))).m_82520_(0, -0.25 * tear * tear, 0);
                // Each half is half as wide, leans 0.2 to its own side and uses its own seed.
                InkMotifs.talisman(brush, base, halfRight, halfUp, width * 0.5, height,
                        0.2f * side, fade, frame.seed() + side, 0f);
            }
        }
        // Ink flicks out to either side.
        float flick = YingJieBrush.easeOut((age - 2.5f) / 3f);
        if (flick > 0f) {
            for (int side = -1; side <= 1; side += 2) {
                int n = 10;
                Vec3[] points = new Vec3[n];
                float[] widths = new float[n];
                for (int i = 0; i < n; i++) {
                    float t = i / (float) (n - 1);
                    // Each flick starts 0.7 up, runs from 0.3 to 1.6 out to its side, droops by
                    // 0.5 times t squared and drifts 0.2 back, giving a falling curve.
                    points[i] = c.m_82520_(0, 0.7, 0).m_82549_(r.m_82490_(side * (0.3 + 1.3 * t))).m_82520_(0, -0.5 * t * t, 0)
                            .m_82549_(f.m_82490_(-0.2 * t));
                    widths[i] = InkMotifs.pressure(t, 0.09f, 0.06f, 0.01f);
                }
                InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.9f * fade, 0.5f, frame.seed() + side, flick, null);
            }
        }
        // A glow at the talisman's middle fades out over the first 4 ticks.
        brush.sprite(brush.glow, c.m_82520_(0, 0.6, 0), 0.8, 0x5fbfae, 0.3f * (1f - YingJieBrush.smooth(age / 4f)));
    }

    // ---- flowers -----------------------------------------------------------------------

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers frame) {
        boolean crowned = frame.crowned();
        // Crowned flowers orbit wider (0.72 against 0.42) and higher (2.95 against 2.35), and spin
        // slightly faster.
        double radius = crowned ? 0.72 : 0.42;
        double height = crowned ? 2.95 : 2.35;
        float time = frame.time();

        for (int i = 0; i < 3; i++) {
            // Bit i of the mask turns flower i on; higher bits are ignored.
            if ((frame.mask() & (1 << i)) == 0) continue;
            // The three slots are 120 degrees apart and keep their angles whether or not the
            // others are shown.
            double angle = time * (crowned ? 0.03 : 0.02) + i * 6.2831855F / 3.0;
            Vec3 center = frame.feet().m_82520_(Math.cos(angle) * radius,
                    height + Math.sin(time * 0.07 + i) * 0.07,
                    Math.sin(angle) * radius);
            // The seed 17i + 3 depends only on the slot, so a flower keeps its look when other
            // bits change.
            inkLotus(brush, center, crowned ? 0.34 : 0.26, 0.92f, 17 * i + 3);
        }
        // When crowned, an ensō joins the three flowers overhead.
        if (crowned) {
            // The crowned ensō sits at 2.72, just under the crowned flowers' height of 2.95.
            InkMotifs.enso(brush, frame.feet().m_82520_(0, 2.72, 0), YingJieBrush.X, YingJieBrush.Z,
                    0.95, 0.045, time * 0.01, 6.2831855F * 0.9, 1f, 0.75f, 29, YingJieBrush.UP);
        }
    }

    /** An ink lotus: five petals fanned upright around a red centre. */
    private static void inkLotus(YingJieBrush brush, Vec3 center, double size, float alpha, long seed) {
        // The upright basis gives two axes: b[0] sideways and b[1] up. The petals fan within that
        // plane.
        Vec3[] b = brush.upright(center);
        // a soft glow behind the petals
        brush.sprite(brush.glow, center, size * 1.6, 0x5fbfae, 0.12f * alpha);

        // Petals come in mirrored pairs at plus or minus 0.62 and 1.2 radians around the upright
        // centre petal, each pair shorter than the last.
        double[] tilts = {0, -0.62, 0.62, -1.2, 1.2};
        double[] scales = {1.0, 0.86, 0.86, 0.66, 0.66};
        for (int k = 0; k < tilts.length; k++) {
            // dir is the petal's growth axis, b[1] tilted toward b[0] by the tilt angle, and side
            // is the matching axis at right angles to it in the same plane.
            Vec3 dir = b[1].m_82490_(Math.cos(tilts[k])).m_82549_(b[0].m_82490_(Math.sin(tilts[k])));
            Vec3 side = b[0].m_82490_(Math.cos(tilts[k])).m_82546_(b[1].m_82490_(Math.sin(tilts[k])));
            double length = size * scales[k];
            // Each petal is one closed loop, filled pale and outlined in ink that thins
            // toward the tip.
            int n = 14;
            Vec3[] loop = new Vec3[n];
            float[] widths = new float[n];
            Vec3[] fill = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // The loop parameter runs once round the full turn, so the first and last points
                // meet at the petal's body.
                double t = i / (double) (n - 1) * 6.2831855F;
                // A petal is a lens laid along the direction it grows: 0 at the body, 1 at
                // the tip, and pinched back over the last stretch so the line runs to a
                // point instead of ending in a round of its own.
                double along = (1 - Math.cos(t)) * 0.5;
                // At t = pi/2, along is 0.5 and across is 0.36 times 1 times 1 times 0.825, about
                // 0.30 of the length. At t = 0 and at t = pi, across is zero, which closes the
                // lens.
                double across = Math.sin(t) * 0.36 * Math.sin(Math.PI * along) * (1 - along * 0.35);
                loop[i] = center.m_82549_(dir.m_82490_(along * length)).m_82549_(side.m_82490_(across * length));
                fill[i] = loop[i];
                // The outline thins from 0.045 times size at the body to half that at the tip.
                widths[i] = (float) (size * 0.045 * (1 - 0.5 * along));
            }
            // The pale fill fans out from a point 45% along the petal to every loop point. It is
            // drawn before the ink outline, so the outline sits over it.
            brush.fan(brush.matter, center.m_82549_(dir.m_82490_(length * 0.45)), fill, n, 0xe9ddc2, 0.35f * alpha, 0xe9ddc2, 0.15f * alpha);
            InkMotifs.stroke(brush, loop, widths, n, 0x14171c, alpha, 0.15f, seed + k, 1f, null);
        }
        // the red centre
        brush.disc(brush.matter, center.m_82546_(b[1].m_82490_(size * 0.04)), b[0], b[1],
                size * 0.1, 0xb3301e, alpha, 0xb3301e, alpha * 0.8f);
    }

    // ---- spear -------------------------------------------------------------------------

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear frame) {
        float age = frame.age();
        YingJieShapes.Local l = YingJieShapes.Local.along(frame.position(), frame.direction());

        // The shaft, thickest at the collar below the blade.
        int n = 18;
        Vec3[] shaft = new Vec3[n];
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            // The shaft runs in the spear's local frame from 1.25, at the collar, back to -2.7 at
            // the butt.
            shaft[i] = l.at(0, 0, Mth.m_14139_(t, 1.25, -2.7));
            // With 18 samples, t < 0.06 holds for i = 0 and 1 (t = 0 and about 0.059), so the
            // collar is 0.1 wide. The rest of the shaft narrows gradually from 0.075 toward 0.05.
            widths[i] = t < 0.06f ? 0.1f : Mth.m_14179_(t, 0.075f, 0.05f);
        }
        InkMotifs.stroke(brush, shaft, widths, n, 0x14171c, 0.97f, 0.22f, frame.seed(), 1f, null);
        // glow along the shaft
        brush.line(brush.glow, l.at(0, 0, 1.2), l.at(0, 0, -2.2), 0.018, 0x5fbfae, 0.35f);
        // the blade: two crossed leaf shapes
        for (int plane = 0; plane < 2; plane++) {
            // Two identical leaf shapes, one in each local cross plane, so the blade reads from
            // any side.
            Vec3 across = plane == 0 ? l.x() : l.y();
            Vec3[] rim = new Vec3[9];
            for (int i = 0; i < 9; i++) {
                double t = i / 8.0 * 6.2831855F;
                double along = (1 - Math.cos(t)) * 0.5;
                // The 0.8 power moves the widest point toward the collar: sin(pi along^0.8) peaks
                // where along^0.8 = 0.5, so at along of about 0.42, not 0.5.
                double width = Math.sin(t) * 0.17 * Math.sin(Math.PI * Math.pow(along, 0.8));
                // Rim points run from the collar at 1.25 out to the tip at 2.5, and the fan is
                // centred at 1.7 inside them.
                rim[i] = l.at(0, 0, 1.25 + along * 1.25).m_82549_(across.m_82490_(width));
            }
            brush.fan(brush.matter, l.at(0, 0, 1.7), rim, 9, 0x14171c, 0.97f, 0x2a2f37, 0.97f);
        }
        // glow along the blade
        brush.line(brush.glow, l.at(0, 0, 1.3), l.at(0, 0, 2.45), 0.02, 0.004, 0xa6f2de, 0.6f, 0x5fbfae, 0.2f);

        // a red tassel hanging from the collar
        Vec3 collar = l.at(0, 0, 1.22);
        brush.sprite(brush.matter, collar, 0.1, 0xb3301e, 0.95f);
        for (int k = 0; k < 5; k++) {
            double swing = Math.sin(age * 0.12 + k) * 0.08;
            // The five tassel strands spread from -0.07 to 0.07 sideways, hang from 0.42 to 0.50
            // long and swing back and forth out of step.
            Vec3 end = collar.m_82520_(0, -0.42 - k * 0.02, 0)
                    .m_82549_(l.z().m_82490_(-0.12 + swing)).m_82549_(l.x().m_82490_((k - 2) * 0.035));
            brush.line(brush.matter, collar, end, 0.016, 0.01, 0xb3301e, 0.95f, 0xb3301e, 0.7f);
        }
        // a talisman strip bound round the haft
        Vec3 bandAt = l.at(0, 0, -0.6);
        // The talisman band is centred 0.2 further back along the shaft than -0.6, using the local
        // x and z axes as its width and height directions.
        InkMotifs.talisman(brush, bandAt.m_82546_(l.z().m_82490_(0.2)), l.x(), l.z(), 0.24, 0.4,
                0f, 0.95f, frame.seed(), 0f);

        if (frame.embedded()) {
            int qi = HeritageFamily.qiColor(frame.qiColor());
            Vec3 foot = frame.position().m_82546_(frame.direction().m_82490_(-0.1));
            // Floors the height, so the ring lies 0.03 above a block boundary instead of following
            // the spear tip's exact height.
            Vec3 ground = new Vec3(foot.f_82479_, Math.floor(foot.f_82480_) + 0.03, foot.f_82481_);
            // An ensō on the ground around the embedded spear, lit in its qi colour.
            InkMotifs.enso(brush, ground, YingJieBrush.X, YingJieBrush.Z, 0.7, 0.07,
                    age * 0.004, 6.2831855F * 0.88, 1f, 0.85f, frame.seed(), YingJieBrush.UP);
            brush.sprite(brush.glow, ground.m_82520_(0, 0.1, 0), 0.7, qi, 0.22f);
        } else {
            // Off the ground, specks trail 3.2 behind. Their spread cycles every 6 ticks, and the
            // seed changes with each whole tick of age.
            InkMotifs.specks(brush, l.at(0, 0, -3.2), 0.8, 6, (age % 6f) / 6f, 0.6f, frame.seed() + (long) age);
        }
    }

    // ---- qi domain ---------------------------------------------------------------------

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain frame) {
        float time = frame.time();
        // The rim visits nodes in this order and wraps from the last back to the first through the
        // modulo below.
        int[] order = HeritageFamily.rimOrder(frame);
        List<Vec3> nodes = frame.nodes();

        // The rim: an ink stroke along the ground between neighbouring nodes, its width
        // rippling so it never reads as a flat band.
        for (int k = 0; k < order.length; k++) {
            Vec3 a = ground(nodes.get(order[k]));
            Vec3 b = ground(nodes.get(order[(k + 1) % order.length]));
            // One sample per two-thirds of a block, clamped to 8 to 48: a 10-block edge gets 15
            // samples, a 2-block edge 8 and a 40-block edge 48.
            int n = Mth.m_14045_((int) (a.m_82554_(b) * 1.5), 8, 48);
            Vec3[] points = YingJieShapes.segment(a, b, n);
            float[] widths = new float[n];
            // The width ripples between 0.08 and 0.12 along the edge, phase-shifted per edge by k.
            for (int i = 0; i < n; i++) widths[i] = 0.10f * (0.8f + 0.4f * (float) Math.sin(i * 0.9 + k));
            InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.75f, 0.55f, frame.seed() + k, 1f, YingJieBrush.UP);
            // the qi running between the nodes
            Vec3 ta = nodes.get(order[k]).m_82520_(0, 0.25, 0);
            Vec3 tb = nodes.get(order[(k + 1) % order.length]).m_82520_(0, 0.25, 0);
            brush.line(brush.glow, ta, tb, 0.015, 0x5fbfae, 0.4f);
            // A red spark runs each edge once per about 67 time units (1 / 0.015). The k times
            // 0.27 offset keeps neighbouring edges out of step.
            float travel = (time * 0.015f + k * 0.27f) % 1f;
            brush.sprite(brush.glow, ta.m_165921_(tb, travel), 0.12, 0xff5236, 0.65f);
        }
        // a talisman over each node, with a glow in its qi colour
        for (int i = 0; i < nodes.size(); i++) {
            // Node i takes its glow colour from colors() at the same index, so the two lists are
            // read in parallel.
            int qi = HeritageFamily.qiColor(frame.colors().get(i));
            Vec3 node = nodes.get(i);
            Vec3[] b = brush.upright(node);
            float sway = Mth.m_14031_(time * 0.07f + i) * 0.25f;
            InkMotifs.talisman(brush, node.m_82520_(0, 0.9, 0).m_82549_(b[0].m_82490_(0.25)), b[0], YingJieBrush.UP,
                    0.22, 0.55, sway, 0.95f, frame.seed() + i, 0f);
            brush.sprite(brush.glow, ground(node).m_82520_(0, 0.15, 0), 0.9, qi, 0.2f);
        }
        // the heart: an ensō and a seal at the centroid
        Vec3 heart = ground(frame.centroid());
        // The heart ring's radius is 30% of the domain radius, held between 1.2 and 4: radius 10
        // gives 3.0, radius 2 gives 1.2 and radius 20 gives 4.
        double inner = Mth.m_14008_(frame.radius() * 0.3, 1.2, 4.0);
        InkMotifs.enso(brush, heart, YingJieBrush.X, YingJieBrush.Z, inner, 0.1,
                time * 0.003, 6.2831855F * 0.9, 1f, 0.8f, frame.seed(), YingJieBrush.UP);
        InkMotifs.seal(brush, heart.m_82520_(0, 0.01, 0), YingJieBrush.X, YingJieBrush.Z,
                1.1, 0.9f, frame.seed() + 9, false);

        // A faint wall rises on any rim segment the owner stands close to, centred on the
        // nearest point and fading within a few blocks.
        for (int k = 0; k < order.length; k++) {
            Vec3 a = ground(nodes.get(order[k]));
            Vec3 b = ground(nodes.get(order[(k + 1) % order.length]));
            Vec3 closest = closestOnSegment(frame.owner(), a, b);
            double distance = horizontal(frame.owner(), closest);
            // Full strength within 1 block of the nearest rim point, falling to zero by 6 blocks,
            // assuming smooth clamps at 1.
            float near = 1f - YingJieBrush.smooth((float) ((distance - 1) / 5));
            // Edges the owner is far from cost no quads at all.
            if (near <= 0.01f) continue;
            Vec3 axis = b.m_82546_(a).m_82541_();
            // The wall spans 4 blocks either side of the nearest point along the edge's own
            // direction, and may run past the edge's ends.
            Vec3 p0 = closest.m_82546_(axis.m_82490_(4));
            Vec3 p1 = closest.m_82549_(axis.m_82490_(4));
            for (int i = 0; i < 8; i++) {
                Vec3 q0 = p0.m_165921_(p1, i / 8.0);
                Vec3 q1 = p0.m_165921_(p1, (i + 1) / 8.0);
                // The sine makes the eight panels brightest in the middle: i = 3 and 4 give about
                // 0.98 and i = 0 gives about 0.20, before the 0.14 scale.
                float fade = near * 0.14f * Mth.m_14031_(3.1415927F * (i + 0.5f) / 8);
                // The bottom corners carry the fade and the top corners 2.4 blocks up carry zero,
                // so each panel fades upward.
                brush.quad(brush.matter, q0, 0x4a525c, fade, q1, 0x4a525c, fade,
                        q1.m_82520_(0, 2.4, 0), 0x4a525c, 0, q0.m_82520_(0, 2.4, 0), 0x4a525c, 0);
            }
        }
    }

    /**
     * Snaps a point to the top of the block 0.2 below it, plus 0.03. A node at height 64.1 maps to
     * 64.03 and one at 64.5 maps to 65.03.
     */
    private static Vec3 ground(Vec3 node) {
        return new Vec3(node.f_82479_, Math.floor(node.f_82480_ - 0.2) + 1.03, node.f_82481_);
    }

    /**
     * Projects the point onto segment a-b and clamps to its ends. The 1e-6 floor stops a division
     * by zero when a equals b, in which case t is 0 and a is returned. With a = (0,0,0), b =
     * (10,0,0) and point (3,5,2), t is 0.3, giving (3,0,0).
     */
    private static Vec3 closestOnSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double t = Mth.m_14008_(point.m_82546_(a).m_82526_(ab) / Math.max(1e-6, ab.m_82556_()), 0, 1);
        return a.m_82549_(ab.m_82490_(t));
    }

    /**
     * Distance in the horizontal plane only: from (3,5,2) to (3,0,0) it is 2, since height is
     * ignored.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- qi strike ---------------------------------------------------------------------

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        float p = frame.progress();
        // Every strike kind here fades over the second half of its progress.
        float fade = 1f - YingJieBrush.smooth((p - 0.5f) / 0.5f);
        // A formed domain draws its burst at the start point and returns, skipping the falling
        // stroke below.
        if (frame.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            // A domain formed: a splash, a seal and a ring spreading from its centre.
            Vec3 c = frame.start();
            InkMotifs.splash(brush, c, YingJieBrush.X, YingJieBrush.Z, 2.2,
                    YingJieBrush.easeOut(p / 0.3f), 0.8f * fade, frame.seed());
            InkMotifs.seal(brush, c.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z,
                    2.0 * YingJieBrush.easeOutBack(p / 0.25f), 0.95f * fade, frame.seed(), true);
            // The ring grows in radius from 1 to 8 over the whole progress while its width thins
            // to zero.
            brush.circle(brush.matter, c, YingJieBrush.X, YingJieBrush.Z,
                    1.0 + 7.0 * YingJieBrush.easeOut(p), 0.25 * (1 - p), 0x4a525c, 0.35f * fade);
            return;
        }
        // Every other strike type falls from the start point to 0.05 above the end point.
        Vec3 ground = frame.end().m_82520_(0, 0.05, 0);
        float fall = YingJieBrush.easeOut(p / 0.3f);
        int n = 10;
        Vec3[] points = YingJieShapes.segment(frame.start(), ground, n);
        float[] widths = new float[n];
        // The pressure input runs from 1 down to 0, so the width profile is reversed along the
        // stroke compared with its normal use.
        for (int i = 0; i < n; i++) widths[i] = InkMotifs.pressure(1f - i / (float) (n - 1), 0.12f, 0.09f, 0.02f);
        InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.9f * fade, 0.5f, frame.seed(), fall, null);
        // The landing splash starts at 25% progress, just before the stroke finishes falling at
        // 30%.
        if (p > 0.25f) {
            InkMotifs.splash(brush, ground, YingJieBrush.X, YingJieBrush.Z, 1.1,
                    YingJieBrush.easeOut((p - 0.25f) / 0.3f), 0.85f * fade, frame.seed());
        }
    }

    // ---- HUD ----------------------------------------------------------------------------

    @Override
    public void qiHud(GuiGraphics graphics, YingJieFrames.QiHud frame) {
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = frame.centerX();
        float y = frame.top() + 10f;
        String[] keys = {"hud.fantasyweapons.ying_jie.flower.essence",
                "hud.fantasyweapons.ying_jie.flower.qi", "hud.fantasyweapons.ying_jie.flower.spirit"};
        HudPainter p = HudPainter.begin(graphics, false);
        // Three flower boxes, 16 pixels square, with centres 24 pixels apart around centreX. Bit i
        // of the flower mask lights box i.
        for (int i = 0; i < 3; i++) {
            boolean active = (frame.flowerMask() & (1 << i)) != 0;
            float x = cx + (i - 1) * 24f;
            if (active) {
                p.rect(x - 8, y - 8, x + 8, y + 8, 0xb3301e, 0.95f);
                p.rect(x - 6.5f, y - 6.5f, x + 6.5f, y - 6, 0xe9ddc2, 0.7f); // a pale top edge
            } else {
                p.rect(x - 8, y - 8, x + 8, y + 8, 0x1a1c20, 0.45f); // dark and outlined
                p.line(x - 8, y - 8, x + 8, y - 8, 1, 0x8c8577, 0.7f);
                p.line(x - 8, y + 8, x + 8, y + 8, 1, 0x8c8577, 0.7f);
                p.line(x - 8, y - 8, x - 8, y + 8, 1, 0x8c8577, 0.7f);
                p.line(x + 8, y - 8, x + 8, y + 8, 1, 0x8c8577, 0.7f);
            }
        }
        // the five qi slips beneath them
        float slips = y + 16f;
        // Five qi slips, 9 pixels apart. Five-qi mode lights all of them regardless of the mask.
        for (int i = 0; i < 5; i++) {
            boolean active = frame.fiveQi() || (frame.qiMask() & (1 << i)) != 0;
            float x = cx + (i - 2) * 9f;
            p.rect(x - 2.5f, slips, x + 2.5f, slips + 11, 0xe9ddc2, active ? 0.95f : 0.35f);
            if (active) {
                p.rect(x - 1.5f, slips + 2, x + 1.5f, slips + 9,
                        FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
                p.rect(x - 1f, slips + 9.5f, x + 1f, slips + 10.5f, 0xb3301e, 1f);
            }
        }
        // The crowned rule spans 68 pixels, just under the flower boxes.
        if (frame.crowned()) p.line(cx - 34, y + 11, cx + 34, y + 11, 1, 0xb3301e, 0.8f);
        // The shape batch is ended before any text is drawn, so the labels render over the boxes.
        p.end();

        for (int i = 0; i < 3; i++) {
            boolean active = (frame.flowerMask() & (1 << i)) != 0;
            Component text = Component.m_237115_(keys[i]);
            // The flower name is centred on its box, 4 pixels above the box centre, in light or
            // dim colour to match its state.
            graphics.m_280614_(font, text, Math.round(cx + (i - 1) * 24f - font.m_92852_(text) / 2f),
                    Math.round(y - 4), active ? 0xfff2e6cc : 0xff8c8577, false);
        }
        // Both modes together select the combined label. Otherwise crowned or five-qi alone picks
        // its own label, and with neither there is no label.
        String label = frame.crowned() && frame.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : frame.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : frame.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (label != null) {
            Component text = Component.m_237115_(label);
            graphics.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f),
                    Math.round(slips + 14), 0xffe9ddc2, true);
        }
    }

    // ---- 清雲 ----------------------------------------------------------------------------

    /**
     * Three ink cloud curls floating behind the player, the middle one higher and set
     * back, with a thin glow thread across them.
     */
    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame) {
        // Forward comes from the frame's yaw alone, with zero pitch, so the curls stay level as
        // the player looks up or down.
        Vec3 forward = Vec3.m_82498_(0f, frame.yaw());
        Vec3 back = forward.m_82490_(-1);
        // Side is forward turned a quarter turn in the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        float time = frame.time();
        // The anchor sits 0.55 behind the feet and 1.2 up.
        Vec3 anchor = frame.feet().m_82549_(back.m_82490_(0.55)).m_82520_(0, 1.2, 0);
        for (int i = 0; i < 3; i++) {
            double drift = Math.sin(time * 0.02 + i * 2.1) * 0.18;
            // Curls 0, 1 and 2 sit at -0.72, 0 and 0.72 along the side axis, each drifting by up
            // to 0.18. The middle curl is lifted 0.5.
            Vec3 at = anchor.m_82549_(side.m_82490_((i - 1) * 0.72 + drift))
                    .m_82520_(0, (i == 1 ? 0.5 : 0) + Math.sin(time * 0.035 + i) * 0.06, 0)
                    .m_82549_(back.m_82490_(i == 1 ? 0.15 : 0)); // the middle curl sits further back
            Vec3[] b = brush.upright(at);
            double size = i == 1 ? 0.26 : 0.21;
            // a soft ink haze under each curl
            brush.blob(brush.matter, at.m_82549_(b[0].m_82490_(size)), size * 1.2, size * 3.2, 0x4a525c, 0.10f);
            // The third curl gets the sideways axis reversed, so it is a mirror image of the
            // first.
            Vec3 right = i == 2 ? b[0].m_82490_(-1) : b[0];
            InkMotifs.cloudCurl(brush, at, right, YingJieBrush.UP, size, 0.85f, frame.seed() + i, null);
        }
        // a thin glow thread across the curls
        brush.line(brush.glow, anchor.m_82549_(side.m_82490_(-1)), anchor.m_82549_(side.m_82490_(1)).m_82520_(0, 0.5, 0),
                0.012, 0x5fbfae, 0.25f);
    }

    // ---- traverse ----------------------------------------------------------------------

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse frame) {
        List<Vec3> trail = frame.trail();
        Vec3 head = frame.center();
        // The path walked, drawn as one stroke from the head back along the trail.
        if (trail.size() >= 2) {
            // A copy of the trail is made before the head is added and the list is reversed, so
            // the frame's own trail list is left unchanged.
            List<Vec3> path = new ArrayList<>(trail);
            path.add(head);
            Collections.reverse(path); // head first
            // Resamples to twice the path's points, capped at 24: a 3-point trail gives a 4-point
            // path and 8 samples.
            int n = Math.min(24, path.size() * 2);
            Vec3[] points = InkMotifs.resample(path, n);
            float[] widths = new float[n];
            for (int i = 0; i < n; i++) widths[i] = InkMotifs.pressure(i / (float) (n - 1), 0.34f, 0.22f, 0.02f);
            // The fixed seed 77 gives this stroke the same brush texture on every frame.
            InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.95f, 0.5f, 77, 1f, null);
            brush.line(brush.glow, points[0], points[n / 2], 0.03, 0.005, 0xa6f2de, 0.5f, 0x5fbfae, 0f);
        }
        // a seal at the head
        Vec3[] b = brush.billboard(head);
        // The head seal uses a fixed size of 0.36 and the fixed seed 5.
        InkMotifs.seal(brush, head.m_82549_(b[2].m_82490_(0.1)), b[0], b[1].m_82490_(-1), 0.36, 1f, 5, true);
        // the collected qi circling the head
        for (int i = 0; i < 5; i++) {
            // Bit i of the collected mask shows qi i; only bits 0 to 4 are read.
            if ((frame.collectedMask() & (1 << i)) == 0) continue;
            // The qi sit 72 degrees apart on a 0.55 circle in the billboard plane, turning 0.3
            // radians per unit of time.
            double angle = frame.time() * 0.3 + i * 6.2831855F / 5.0;
            Vec3 at = head.m_82549_(b[0].m_82490_(Math.cos(angle) * 0.55)).m_82549_(b[1].m_82490_(Math.sin(angle) * 0.55));
            brush.sprite(brush.glow, at, 0.12,
                    FiveQiDomain.QiColor.byId(i).rgb(), 0.9f);
        }
    }

    // ---- daluo -------------------------------------------------------------------------

    /**
     * The Daluo state: an ensō at the feet, ink haze, orbiting talismans and three lotuses.
     * From phase 3 on everything gathers inward and a seal is stamped at the feet. In first
     * person, pieces close to the camera are skipped.
     */
    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo frame) {
        Vec3 feet = frame.feet();
        float time = frame.time();
        boolean returning = frame.phase() >= 3;
        // Gather rises over the first 14 ticks of phase 3 and later phases, and is zero before
        // phase 3.
        float gather = returning ? YingJieBrush.smooth(frame.phaseAge() / 14f) : 0f;
        // Before phase 3, presence fades in over the first 12 ticks of the current phase; from
        // phase 3 on it stays at 1.
        float presence = returning ? 1f : YingJieBrush.smooth(frame.phaseAge() / 12f);
        // Inward shrinks every orbit radius as gather grows, so the pieces close in on the body.
        float inward = 1f - gather;
        Vec3 heart = feet.m_82520_(0, 1.3, 0);
        Vec3 camera = brush.camera();
        boolean self = frame.self();

        // An ensō at the feet and ink haze around the body.
        InkMotifs.enso(brush, feet.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z,
                2.4 * inward + 0.4, 0.12, time * 0.004, 6.2831855F * 0.9,
                1f, 0.85f * presence, frame.seed(), YingJieBrush.UP);
        for (int i = 0; i < 14; i++) {
            // The fourteen haze blobs orbit at three speeds, grouped by i mod 3, from seeded start
            // angles.
            double angle = time * (0.02 + i % 3 * 0.006) + YingJieBrush.hash(frame.seed(), i) * 6.2831855F;
            // Haze orbits between 0.35 and 1.15 times inward.
            double radius = (0.35 + YingJieBrush.hash(frame.seed(), 20 + i) * 0.80) * inward;
            Vec3 at = feet.m_82520_(Math.cos(angle) * radius,
                    0.35 + YingJieBrush.hash(frame.seed(), 40 + i) * 2.1
                            + Math.sin(time * 0.05 + i) * 0.15,
                    Math.sin(angle) * radius);
            // In the player's own view, haze within 3 blocks of the camera is skipped (9.0 is 3
            // squared).
            if (self && at.m_82557_(camera) < 9.0) continue;
            // Blob size breathes between 0.2 and 0.9 and shrinks to half as gather completes.
            double size = (0.55 + 0.35 * Math.sin(time * 0.06 + i * 1.7)) * (0.5 + 0.5 * inward);
            brush.blob(brush.matter, at, size * 0.35, size, i % 3 == 0 ? 0x14171c : 0x2a2f37,
                    0.38f * presence);
        }

        // The spiralling threads and the floating seal are drawn only when the effect is seen by
        // other players.
        if (!self) {
            // Seen by others: glow threads spiral up around the body and a seal floats at the heart.
            for (int i = 0; i < 3; i++) {
                double angle = time * 0.05 + i * 6.2831855F / 3.0;
                int n = 16;
                Vec3[] points = new Vec3[n];
                float[] widths = new float[n];
                float[] alphas = new float[n];
                int[] colors = new int[n];
                for (int s = 0; s < n; s++) {
                    float t = s / (float) (n - 1);
                    double a = angle + t * Math.PI * 1.4;
                    // Each of the three threads winds 1.4 pi around the body, climbing from 0.3 to
                    // 2.5, at 1.1 times inward.
                    points[s] = feet.m_82520_(Math.cos(a) * 1.1 * inward, 0.3 + t * 2.2, Math.sin(a) * 1.1 * inward);
                    widths[s] = 0.02f;
                    // The thread's opacity follows sin(pi t), so it is zero at both ends and
                    // brightest halfway up.
                    alphas[s] = 0.5f * presence * Mth.m_14031_(3.1415927F * t);
                    colors[s] = 0xa6f2de;
                }
                brush.ribbon(brush.glow, points, n, widths, alphas, colors);
            }
            Vec3[] b = brush.billboard(heart);
            // The heart seal grows from 0.5 to 1.1 as gather completes.
            InkMotifs.seal(brush, heart.m_82549_(b[2].m_82490_(0.3)), b[0], b[1].m_82490_(-1),
                    0.5 + 0.6 * gather, presence, frame.seed() + 1, true);
        }

        // Eight talismans orbiting the body.
        for (int i = 0; i < 8; i++) {
            double angle = time * 0.025 + 6.2831855F * i / 8.0;
            // The 0.10 added to the radius keeps the talismans just off the body even at full
            // gather.
            double radius = 1.75 * inward + 0.10;
            // Talisman heights cycle through 0.9, 1.35 and 1.8 by i mod 3, plus a small bob.
            Vec3 at = feet.m_82520_(Math.cos(angle) * radius,
                    0.9 + i % 3 * 0.45 + Math.sin(time * 0.06 + i) * 0.10,
                    Math.sin(angle) * radius);
            // In the player's own view, talismans within 2.8 blocks of the camera are skipped.
            if (self && at.m_82557_(camera) < 2.8 * 2.8) continue;
            Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            InkMotifs.talisman(brush, at, tangent, YingJieBrush.UP, 0.22, 0.52,
                    Mth.m_14031_(time * 0.10f + i) * 0.3f, 0.95f * presence, frame.seed() + i, 0f);
        }

        // Three lotuses circling overhead, sinking as they gather.
        for (int flower = 0; flower < 3; flower++) {
            double angle = -time * 0.035 + flower * 6.2831855F / 3.0;
            // The lotuses sink from 3.15 to 1.55 and close in toward the body as gather completes.
            Vec3 at = feet.m_82520_(Math.cos(angle) * 0.70 * inward, 3.15 - gather * 1.6,
                    Math.sin(angle) * 0.70 * inward);
            // Lotus seeds 31, 32 and 33 keep each flower's look fixed across frames.
            inkLotus(brush, at, 0.30, 0.9f * presence, 31 + flower);
        }

        if (gather > 0f) {
            // Late in the gather, a seal is stamped at the feet.
            float stamp = YingJieBrush.easeOutBack((gather - 0.6f) / 0.4f);
            // The stamped seal's opacity drops from 1 to 0.7 as gather completes.
            if (stamp > 0f) InkMotifs.seal(brush, feet.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                    2.2 * stamp, 1f - gather * 0.3f, frame.seed() + 3, true);
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        float p = frame.progress();
        float fade = 1f - YingJieBrush.smooth((p - 0.5f) / 0.5f);
        Vec3 travel = frame.end().m_82546_(frame.start());
        // When start and end coincide, travel cannot be normalised, so the stroke points straight
        // down instead.
        Vec3 forward = travel.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : travel.m_82541_();

        // Each case draws its own strike kind; a type with no case here draws nothing.
        switch (frame.type()) {
            case DIRECT -> {
                // The stroke's tip reaches the end at 62% of progress, and the splash starts at
                // 55%, just before it arrives.
                float flight = YingJieBrush.smooth(p / 0.62f);
                Vec3 tip = frame.start().m_165921_(frame.end(), flight);
                flyingStroke(brush, tip, forward, 1.9, 0.16f, fade, frame.seed());
                if (p > 0.55f) {
                    Vec3[] b = brush.billboard(frame.end());
                    InkMotifs.splash(brush, frame.end(), b[0], b[1], 0.45,
                            YingJieBrush.easeOut((p - 0.55f) / 0.2f), 0.9f * fade, frame.seed());
                }
            }
            case CLOUD_RAIN -> {
                // A talisman falls along the path and splashes where it lands.
                float flight = YingJieBrush.smooth(p / 0.72f);
                Vec3 tip = frame.start().m_165921_(frame.end(), flight);
                Vec3 side = YingJieBrush.perpendicular(forward);
                InkMotifs.talisman(brush, tip.m_82546_(forward.m_82490_(0.5)), side, forward.m_82490_(-1),
                        0.16, 0.45, 0.2f, fade, frame.seed(), 0f);
                // A tether runs from 40% of the way between start and the moving tip to the back
                // of the talisman.
                brush.line(brush.matter, frame.start().m_165921_(tip, 0.4), tip.m_82546_(forward.m_82490_(0.5)),
                        0.02, 0x4a525c, 0.4f * fade);
                if (p > 0.66f) {
                    InkMotifs.splash(brush, frame.end(), YingJieBrush.X, YingJieBrush.Z, 0.5,
                            YingJieBrush.easeOut((p - 0.66f) / 0.2f), 0.8f * fade, frame.seed());
                }
            }
            case TRIBULATION -> {
                // A pale bolt stroke, then an ensō spreading below the target.
                float write = YingJieBrush.easeOut(p / 0.4f);
                int n = 16;
                Vec3[] points = YingJieShapes.segment(frame.start(), frame.end(), n);
                float[] widths = new float[n];
                for (int i = 0; i < n; i++) widths[i] = InkMotifs.pressure(i / (float) (n - 1), 0.5f, 0.36f, 0.12f);
                InkMotifs.stroke(brush, points, widths, n, 0xe9ddc2, 0.95f * fade, 0.55f, frame.seed(), write, null);
                brush.line(brush.glow, frame.start(), frame.start().m_165921_(frame.end(), write), 0.12, 0xffffff, 0.35f * fade);
                // The ensō lies 0.9 below the end point and starts writing at 35% progress.
                Vec3 ground = frame.end().m_82520_(0, -0.9, 0);
                if (p > 0.35f) {
                    // Its radius grows slowly with progress, from 1.95 at 35% to 2.6 at the end,
                    // and its start angle comes from the seed.
                    InkMotifs.enso(brush, ground, YingJieBrush.X, YingJieBrush.Z, 1.6 + p, 0.12,
                            frame.seed() * 0.001, 6.2831855F * 0.9, YingJieBrush.easeOut((p - 0.35f) / 0.3f),
                            0.9f * fade, frame.seed(), YingJieBrush.UP);
                }
            }
            case RETURN_TO_TRUTH -> {
                // Four talismans fold in on the target, then one final seal.
                float fold = YingJieBrush.smooth(p / 0.6f);
                for (int i = 0; i < 4; i++) {
                    // Four talismans start 90 degrees apart, 3 blocks out and 2 up from the
                    // target, at an angle offset taken from the seed.
                    double angle = 6.2831855F * i / 4.0 + frame.seed() * 0.001;
                    Vec3 from = frame.end().m_82520_(Math.cos(angle) * 3, 2.0, Math.sin(angle) * 3);
                    // They all reach the target at 60% progress, and their height shrinks to half
                    // on the way in.
                    Vec3 at = from.m_165921_(frame.end(), fold);
                    Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
                    InkMotifs.talisman(brush, at, tangent, YingJieBrush.UP, 0.3, 0.7 * (1 - fold * 0.5),
                            0.3f, fade, frame.seed() + i, 0f);
                }
                // The seal is stamped between 60% and 80% progress, once the talismans have
                // arrived.
                float stamp = YingJieBrush.easeOutBack((p - 0.6f) / 0.2f);
                if (stamp > 0f) {
                    Vec3[] b = brush.billboard(frame.end());
                    InkMotifs.seal(brush, frame.end().m_82549_(b[2].m_82490_(0.2)), b[0], b[1].m_82490_(-1),
                            1.4 * stamp, fade, frame.seed(), true);
                }
            }
            case TRAVERSE_DASH -> {
                // A stroke along the dash with a light in the strike's colour at its head.
                float write = YingJieBrush.easeOut(p / 0.8f);
                int n = 22;
                Vec3[] points = YingJieShapes.segment(frame.start(), frame.end(), n);
                float[] widths = new float[n];
                for (int i = 0; i < n; i++) widths[i] = InkMotifs.pressure(i / (float) (n - 1), 0.3f, 0.2f, 0.05f);
                InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.9f * fade, 0.4f, frame.seed(), write, null);
                brush.sprite(brush.glow, frame.start().m_165921_(frame.end(), write), 0.4, frame.color(), 0.6f * fade);
            }
            case SPEAR_UPROOT -> {
                // The spear pulled free: a flying stroke, and a shrinking ensō where it stood.
                float release = YingJieBrush.smooth((p - 0.2f) / 0.5f);
                Vec3 tip = frame.start().m_165921_(frame.end(), release);
                flyingStroke(brush, tip, forward, 2.2, 0.12f, fade, frame.seed());
                // The ensō shrinks from 2.6 to 0.6 over the first 40% of progress and turns three
                // radians per unit of progress.
                InkMotifs.enso(brush, frame.start().m_82520_(0, -0.3, 0), YingJieBrush.X, YingJieBrush.Z,
                        2.6 - 2.0 * YingJieBrush.smooth(p / 0.4f), 0.10, p * 3.0, 6.2831855F * 0.85,
                        1f, 0.85f * fade, frame.seed(), YingJieBrush.UP);
                brush.sprite(brush.glow, frame.start(), 0.8, frame.color(), 0.4f * fade);
            }
        }
    }

    /**
     * Lays a tapered ink stroke of the given length back from the tip against the direction of
     * travel, with a glow over its front half. It is shared by the direct and spear strikes.
     */
    private static void flyingStroke(YingJieBrush brush, Vec3 tip, Vec3 forward, double length,
                                     float width, float alpha, long seed) {
        int n = 14;
        Vec3[] points = new Vec3[n];
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            // Sample 0 is the tip; later samples step backward along forward.
            points[i] = tip.m_82546_(forward.m_82490_(length * t));
            // The pressure curve is scaled from the given width, down to 70% and 10% of it.
            widths[i] = InkMotifs.pressure(t, width, width * 0.7f, width * 0.1f);
        }
        InkMotifs.stroke(brush, points, widths, n, 0x14171c, 0.95f * alpha, 0.45f, seed, 1f, null);
        brush.line(brush.glow, points[0], points[n / 2], 0.02, 0.004, 0xa6f2de, 0.5f * alpha, 0x5fbfae, 0f);
    }

    @Override
    public void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud frame) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The title key ends in the phase number, so each phase shows its own text.
        Component title = Component.m_237115_(
                "hud.fantasyweapons.ying_jie.daluo." + frame.phase());
        float cx = frame.centerX();
        float y = frame.top() + 4f;
        // The band reaches 12 pixels past each side of the text.
        float half = font.m_92852_(title) / 2f + 12f;

        HudPainter p = HudPainter.begin(graphics, false);
        // The pale band runs from 3 pixels above the text line to 12 below, with a dark rule along
        // each edge.
        p.rect(cx - half, y - 3, cx + half, y + 12, 0xe9ddc2, 0.92f);
        p.line(cx - half, y - 3, cx + half, y - 3, 1, 0x14171c, 0.9f);
        p.line(cx - half, y + 12, cx + half, y + 12, 1, 0x14171c, 0.9f);
        // a red seal block beside the label
        p.rect(cx - half - 13, y - 2, cx - half - 2, y + 11, 0xb3301e, 0.95f);
        // The shape batch is ended before the title is drawn, so the text renders over the band.
        p.end();

        graphics.m_280614_(font, title, Math.round(cx - font.m_92852_(title) / 2f),
                Math.round(y), 0xff1a1c20, false);
    }
}
