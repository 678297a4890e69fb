/*
 * Draws the client-side visuals for one effect family by overriding YingJieFamily hooks: each hook
 * reads a frame record (age or progress, positions, seed, flags) and emits glow geometry through a
 * YingJieBrush, or, for the two HUD hooks, through HudPainter and the game font. Most hooks share
 * three static helpers. cloudScript writes and erases a seeded glyph of cubic strokes and hands
 * each stroke to planar, which turns it into a flat ribbon. entwined winds two tapered strands
 * around a polyline, and scriptRing places cloudScript glyphs around a circle. No state is kept
 * between calls: every reveal, erase and fade amount is recomputed from the frame's values each
 * time, and the seed fixes each glyph's shape.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shangqing: jade and gold cloud-script glyphs that are written in and
 * washed away in place, strands entwined along trails, and line-drawn
 * lotus flowers. Everything eases with the frame's age or progress.
 */
public class ShangqingFamily extends YingJieFamily {

    /**
     * Palette as packed 24-bit colour values with no alpha byte; every brush and HudPainter call
     * here takes its alpha as a separate float argument.
     */
    static final int CLEAR = 0xF4FFFB;
    static final int JADE = 0x7FE3D2;
    static final int JADE_DEEP = 0x2FA893;
    static final int GOLD = 0xF2DC9A;
    static final int MIST = 0xCFEFEA;
    /**
     * World-space radius shared by bingJie's floor disc, its rim circle and its dome meridians;
     * the three script rings (8.6, 6.6, 4.5) sit inside it.
     */
    private static final double DOMAIN_RADIUS = 9.6;

    /**
     * "Cloud-script": a glyph of three to five curved strokes scribed on the
     * plane spanned by {@code a}/{@code b}. {@code centre} is the glyph's
     * middle and {@code size} its extent; {@code reveal} draws the strokes
     * in (0→1); {@code erase} washes them away from their start (0→1).
     * Some strokes end in a small hook once fully written.
     */
    static void cloudScript(YingJieBrush brush, Vec3 centre, Vec3 a, Vec3 b, double size,
                            long seed, float reveal, float erase, int rgb, float alpha) {
        // Nothing at all is drawn for a nearly invisible glyph or one not yet begun. A fully
        // erased glyph is not caught here; instead each stroke is skipped in the loop and the
        // halo's (1 - erase) factor goes to zero.
        if (alpha <= 0.003f || reveal <= 0f) return;
        Vec3 normal = a.m_82537_(b).m_82541_();
        // Stroke count comes from the seed, so it is stable from frame to frame. For example, a
        // hash of 0.5 gives 3 + (int) 1.495 = 4 strokes.
        int strokes = 3 + (int) (YingJieBrush.hash(seed, 0) * 2.99f);
        for (int s = 0; s < strokes; s++) {
            // Each stroke owns one slice of reveal and erase, so strokes are written and washed
            // away one after another. With 4 strokes and reveal 0.5, reveal*4 = 2 gives written
            // values 1, 1, 0, 0 for strokes 0 to 3.
            float written = YingJieBrush.clamp01(reveal * strokes - s);
            float gone = YingJieBrush.clamp01(erase * strokes - s);
            // Skips strokes that have not started or are fully washed out. Later strokes can still
            // be drawn.
            if (written <= 0f || gone >= 1f) continue;
            // Per-stroke hash key: hash channels 1 to 9 below differ from stroke to stroke but
            // repeat exactly for the same seed.
            long k = seed * 97L + s * 13L;
            boolean horizontal = s == 1; // the middle stroke runs across
            // End points lie in a unit glyph square. Upright strokes run from y 0.1 to 0.9 at a
            // hashed x between 0.2 and 0.8. The crossing stroke runs from x 0.12 to 0.88 at a
            // hashed height between 0.3 and 0.7, drifting by up to 0.15.
            double x0 = horizontal ? 0.12 : 0.2 + YingJieBrush.hash(k, 1) * 0.6;
            double y0 = horizontal ? 0.3 + YingJieBrush.hash(k, 2) * 0.4 : 0.1;
            double x3 = horizontal ? 0.88 : x0 + YingJieBrush.signedHash(k, 3) * 0.2;
            double y3 = horizontal ? y0 + YingJieBrush.signedHash(k, 4) * 0.15 : 0.9;
            // Control points are the end points pushed sideways by up to 0.45. Upright strokes
            // also pull the controls toward the stroke's middle. The crossing stroke pushes its
            // two controls to opposite sides, so it can bend into an S.
            double x1 = x0 + YingJieBrush.signedHash(k, 5) * 0.45;
            double y1 = y0 + (horizontal ? -0.3 : 0.3) * YingJieBrush.hash(k, 6);
            double x2 = x3 + YingJieBrush.signedHash(k, 7) * 0.45;
            double y2 = y3 - (horizontal ? -0.3 : 0.3) * YingJieBrush.hash(k, 8);
            // Each stroke is sampled at 16 points. The width and alpha arrays are indexed the same
            // way, because planar reads all three in parallel.
            int n = 16;
            Vec3[] points = new Vec3[n];
            float[] widths = new float[n];
            float[] alphas = new float[n];
            // Number of leading samples shown grows with written. The floor of 2 guarantees that a
            // just-started stroke already has one visible segment.
            int visible = Math.max(2, Mth.m_14167_(n * written));
            for (int i = 0; i < n; i++) {
                // t runs 0..1 evenly over the samples (i = 15 gives t = 1), and u is its
                // complement for the cubic weights.
                double t = (double) i / (n - 1), u = 1 - t;
                // Cubic Bézier in Bernstein form: t = 0 gives exactly (x0, y0) and t = 1 gives
                // (x3, y3), so strokes start and end at the chosen end points.
                double x = u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x3;
                double y = u * u * u * y0 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y3;
                // Unit-square coordinates are centred by subtracting 0.5 and scaled by size along
                // a and b. For example, x = 0.1 at size 1.1 lands 0.44 to the negative side of
                // centre along a.
                points[i] = centre.m_82549_(a.m_82490_((x - 0.5) * size)).m_82549_(b.m_82490_((y - 0.5) * size));
                // brush pressure: ink swells into the head, thins into the tail
                float taper = (float) (t < 0.15 ? 0.6 + t / 0.15 * 0.4 : 1 - (t - 0.15) / 0.85 * 0.75);
                // Taper is 0.6 at the head, 1.0 at t = 0.15 and 0.25 at the tail. At size 1.1 the
                // widest half-width is 1.1 × 0.035 = 0.0385, and the tail is about 0.0096.
                widths[i] = (float) (size * 0.035 * taper);
                // Erasing hides every sample whose t is below gone, so the stroke disappears from
                // its head toward its tail.
                float erased = t < gone ? 0 : 1;
                // Samples beyond the visible prefix get alpha 0, so writing grows from the head.
                // Erased samples are zeroed too, because both factors multiply.
                alphas[i] = i < visible ? alpha * erased : 0;
            }
            // All 16 samples go to planar; it skips only segments whose two ends are both
            // transparent.
            planar(brush, points, n, widths, alphas, rgb, normal);
            // Roughly half the strokes, chosen by hash channel 9, carry a hook. The hook appears
            // only after the stroke is fully written and disappears once the stroke is 90% erased.
            if (YingJieBrush.hash(k, 9) < 0.5f) { // a hook at the end of the stroke
                Vec3 end = points[n - 1];
                if (written >= 1f && gone < 0.9f)
                    brush.circle(brush.glow, end.m_82549_(a.m_82490_(size * 0.05)), a, b, size * 0.05,
                            size * 0.012, 0, 4.71238898038469, rgb, alpha);
            }
        }
        // Faint jade halo behind the whole glyph. It rises with reveal and reaches zero when erase
        // reaches 1.
        brush.sprite(brush.glow, centre, size * 0.6, JADE, 0.08f * alpha * reveal * (1 - erase));
    }

    /** A flat ribbon lying across {@code normal}: bright centreline, edges fading out. */
    static void planar(YingJieBrush brush, Vec3[] points, int count, float[] widths,
                       float[] alphas, int rgb, Vec3 normal) {
        // Holds the previous sample's side direction. It serves as the start edge of the next
        // quad, so adjacent segments share an edge, and as a fallback when the current side is
        // degenerate.
        Vec3 previous = null;
        for (int i = 0; i < count; i++) {
            // Central difference over neighbouring samples, falling back to one-sided at the two
            // ends, where the index is clamped.
            Vec3 tangent = points[Math.min(count - 1, i + 1)].m_82546_(points[Math.max(0, i - 1)]);
            Vec3 side = normal.m_82537_(tangent);
            // When the side vector is degenerate (below 1e-10), for example where samples repeat,
            // the previous side is reused, or X on the first sample.
            side = side.m_82556_() < 1.0e-10 ? (previous == null ? YingJieBrush.X : previous)
                    : side.m_82541_();
            // A segment needs a previous sample (i > 0) and at least one end brighter than 0.003.
            // A half-visible segment therefore fades in across its length instead of popping.
            if (i > 0 && (alphas[i] > 0.003f || alphas[i - 1] > 0.003f)) {
                // The start edge uses the previous sample's side and width, so this quad meets the
                // preceding one exactly.
                Vec3 s0 = previous.m_82490_(widths[i - 1]), s1 = side.m_82490_(widths[i]);
                Vec3 p0 = points[i - 1], p1 = points[i];
                // Each segment is two quads. The outer edges are in rgb at alpha 0, and the shared
                // centreline is CLEAR at the samples' alphas, so the ribbon is bright down its
                // middle and fades toward both edges.
                brush.quad(brush.glow,
                        p0.m_82549_(s0), rgb, 0, p1.m_82549_(s1), rgb, 0, p1, CLEAR, alphas[i],
                        p0, CLEAR, alphas[i - 1]);
                brush.quad(brush.glow,
                        p0, CLEAR, alphas[i - 1], p1, CLEAR, alphas[i],
                        p1.m_82546_(s1), rgb, 0, p0.m_82546_(s0), rgb, 0);
            }
            // Updated even for skipped segments, so the first visible segment after a gap still
            // has a matching start edge.
            previous = side;
        }
    }

    /** Two strands spiralling around a path, opening out toward its end. */
    static void entwined(YingJieBrush brush, Vec3[] path, int count, double radius,
                         double phase, int rgbA, int rgbB, float alpha) {
        // At least two points are needed; with one point the t below would divide by count - 1 =
        // 0.
        if (count < 2) return;
        for (int strand = 0; strand < 2; strand++) {
            // Fresh arrays for each strand; each strand is one ribbon call with its own colour.
            Vec3[] points = new Vec3[count];
            float[] widths = new float[count];
            float[] alphas = new float[count];
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                // Same clamped central difference as planar. Repeated points fall back to UP so
                // the frame below stays defined.
                Vec3 tangent = path[Math.min(count - 1, i + 1)].m_82546_(path[Math.max(0, i - 1)]);
                if (tangent.m_82556_() < 1.0e-10) tangent = YingJieBrush.UP;
                tangent = tangent.m_82541_();
                // a and b span the plane across the path at this sample; the strand offset is
                // built in that plane.
                Vec3 a = YingJieBrush.perpendicular(tangent);
                Vec3 b = tangent.m_82537_(a).m_82541_();
                // The winding advances 0.7 rad per sample. Strand 1 is offset by PI so the two
                // strands always sit on opposite sides of the path.
                double angle = phase + i * 0.7 + strand * Math.PI;
                // t is 0 at the first point and 1 at the last, and it scales radius, width and
                // alpha alike. Strands therefore start invisible on the path and open to full size
                // at its end. With 14 points and radius 0.22, sample 7 sits about 0.118 off the
                // path.
                float t = (float) i / (count - 1);
                points[i] = path[i].m_82549_(a.m_82490_(Math.cos(angle) * radius * t))
                        .m_82549_(b.m_82490_(Math.sin(angle) * radius * t));
                widths[i] = 0.035f * t;
                alphas[i] = alpha * t;
                colors[i] = strand == 0 ? rgbA : rgbB;
            }
            brush.ribbon(brush.glow, points, count, widths, alphas, colors);
        }
    }

    /** One ring of slow cloud-script glyphs riding a circle (the Bingjie host). */
    static void scriptRing(YingJieBrush brush, Vec3 centre, double radius, int glyphs,
                           double rotation, long seed, float reveal, float erase,
                           float alpha, double glyphSize) {
        // Guide circles just outside and inside the glyph band, at ±0.62 × glyphSize. For radius
        // 8.6 and glyph size 0.72 they sit at about 9.05 and 8.15. Their arc end grows in
        // proportion to reveal.
        brush.circle(brush.glow, centre, YingJieBrush.X, YingJieBrush.Z, radius + glyphSize * 0.62,
                0.02, 0, 6.2831855F * reveal, MIST, 0.6f * alpha);
        brush.circle(brush.glow, centre, YingJieBrush.X, YingJieBrush.Z, radius - glyphSize * 0.62,
                0.015, 0, 6.2831855F * reveal, JADE, 0.5f * alpha);
        for (int i = 0; i < glyphs; i++) {
            // Glyphs are evenly spaced in angle, and the whole ring turns with rotation.
            double angle = rotation + 6.2831855F * i / glyphs;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            // Staggers glyphs around the ring. Glyph 0 finishes at reveal 1/1.4 ≈ 0.71, while
            // later glyphs start up to 0.4/1.4 ≈ 0.29 later and still finish by reveal 1, because
            // own = 1.4·reveal − 0.4·i/glyphs.
            float own = YingJieBrush.clamp01(reveal * 1.4f - (float) i / glyphs * 0.4f);
            // Both glyph axes are horizontal, so the glyph lies flat on the ring, with its y
            // direction turned inward. Every fifth glyph (i % 5 == 0) is gold.
            cloudScript(brush, centre.m_82549_(radial.m_82490_(radius)), tangent, radial.m_82490_(-1),
                    glyphSize, seed + i, own, erase, i % 5 == 0 ? GOLD : JADE, alpha);
        }
    }

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo f) {
        // alive drops from 1 to 0 as the frame fades; only the trail helix uses it.
        float alive = 1 - f.fade();
        // the tail unspools as a double helix around the trail
        List<Vec3> trail = f.trail();
        // Uses at most the 14 newest trail points. Indexing from trail.size() - count keeps them
        // oldest first, so the helix is widest at the newest point.
        int count = Math.min(trail.size(), 14);
        if (count >= 2) {
            Vec3[] path = new Vec3[count];
            for (int i = 0; i < count; i++) path[i] = trail.get(trail.size() - count + i);
            entwined(brush, path, count, 0.22, f.age() * 0.6, JADE, GOLD, 0.8f * alive);
        }
        // Once fading starts, only the trail helix is drawn; the shaft, highlight, head glow and
        // guided glyph stop at once.
        if (f.fade() > 0) return;
        // All the following offsets use the local frame's third coordinate, running along the
        // shaft from 0.9 to -2.2.
        YingJieShapes.Local l = YingJieShapes.Local.along(f.position(), f.direction());
        // the shaft along the long axis + a highlight flowing down it
        brush.line(brush.glow, l.at(0, 0, 0.9), l.at(0, 0, -2.2), 0.05, 0, CLEAR, 0.9f, MIST, 0);
        // Wider, dimmer jade underlay over the front part of the shaft (0.9 to -1.6), beneath the
        // thin bright core.
        brush.line(brush.glow, l.at(0, 0, 0.9), l.at(0, 0, -1.6), 0.12, 0, JADE, 0.25f, JADE, 0);
        // flow repeats every 1/0.35 ≈ 2.86 age units. The highlight's centre slides from 0.9 to
        // 0.9 − 2.6 = −1.7, then jumps back.
        float flow = (f.age() * 0.35f) % 1;
        Vec3 highlight = l.at(0, 0, 0.9 - 2.6 * flow);
        // The highlight is a 0.6-long jade segment centred on that point along the frame's z axis.
        brush.line(brush.glow, highlight.m_82549_(l.z().m_82490_(0.3)), highlight.m_82546_(l.z().m_82490_(0.3)),
                0.03, JADE, 0.9f);
        brush.sprite(brush.glow, l.at(0, 0, 0.9), 0.35, CLEAR, 0.8f);
        if (f.guided()) { // the cloud-script rides ahead of the bolt
            Vec3 ahead = l.at(0, 0, 1.5);
            // Glyph at the billboard point 1.5 along the shaft, fully written (reveal 1, erase 0).
            // b[1] is negated as the second axis, as in every billboard glyph in this class.
            Vec3[] b = brush.billboard(ahead);
            cloudScript(brush, ahead, b[0], b[1].m_82490_(-1), 0.4, f.seed(), 1, 0, JADE, 0.7f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact f) {
        float age = f.age();
        Vec3 p = f.position();
        Vec3[] b = brush.billboard(p);
        // Writing completes by age 5. Erasing runs over ages 7 to 15; at age 11 the erase input is
        // 0.5.
        float write = YingJieBrush.easeOut(age / 5f);
        float erase = YingJieBrush.smooth((age - 7f) / 8f);
        // The glyph is nudged 0.05 along the billboard's third vector, away from the impact point.
        cloudScript(brush, p.m_82549_(b[2].m_82490_(0.05)), b[0], b[1].m_82490_(-1), 1.1,
                f.seed(), write, erase, JADE, 1);
        // The initial flash fades out over the first 4 age units.
        brush.sprite(brush.glow, p, 0.8, CLEAR, 0.6f * (1 - YingJieBrush.smooth(age / 4f)));
        // The ring grows from radius 0.4 toward 2.4 over 12 age units, while fading between ages 4
        // and 16.
        float fade = 1 - YingJieBrush.smooth((age - 4f) / 12f);
        brush.circle(brush.glow, p, YingJieBrush.X, YingJieBrush.Z,
                0.4 + 2.0 * YingJieBrush.easeOut(age / 12f), 0.03, MIST, 0.6f * fade);
    }

    // -------- 冰界幻世图 --------

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie f) {
        float age = f.age(), closing = f.closing();
        // Overall alpha holds at 1 until closing reaches 0.6, then falls to 0 by closing 1.0.
        float alpha = 1 - YingJieBrush.smooth((closing - 0.6f) / 0.4f);
        // Stops drawing only when fully closed and transparent, so the closing erase still plays
        // out before that.
        if (alpha <= 0.003f && closing >= 1) return;
        Vec3 c = f.center().m_82520_(0, 0.05, 0);
        long seed = f.seed();
        float progress = f.progress();
        // surge is 0 for the first two thirds of progress, then rises linearly: progress 0.9 gives
        // (0.9 − 0.667) × 3 ≈ 0.7. It brightens the rings and the central glow.
        float surge = progress > 2f / 3f ? (progress - 2f / 3f) * 3f : 0f;
        // Within 56, rings carry twice as many glyphs and the dome is drawn; beyond it, both are
        // reduced or skipped.
        boolean near = f.distance() < 56;
        double spin = age * 0.004;

        // —— the floor: a tinted disc and its rim drawing itself round ——
        brush.groundDisc(brush.glow, c, DOMAIN_RADIUS, JADE_DEEP, 0.07f * alpha * YingJieBrush.smooth(age / 12f), 0f);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS, 0.05, 0,
                6.2831855F * YingJieBrush.easeOut(age / 14f), CLEAR, 0.75f * alpha);

        // —— three rings of living script, fewer glyphs when far away ——
        int[] glyphs = near ? new int[]{26, 20, 13} : new int[]{13, 10, 7};
        double[] radii = {8.6, 6.6, 4.5};
        for (int k = 0; k < 3; k++) {
            // Ring k starts at age 5k and reveals over 18. Ring 2 therefore begins at age 10 and
            // is fully written at 28.
            float reveal = YingJieBrush.easeOut((age - k * 5f) / 18f);
            if (reveal <= 0) continue;
            // Each ring sits 0.01 higher than the last, and rings alternate spin direction. Erase
            // is driven by closing, so all glyphs wash away as the domain closes. Glyph size
            // shrinks 0.72, 0.64, 0.56 from the outside in.
            scriptRing(brush, c.m_82520_(0, 0.01 * k, 0), radii[k], glyphs[k],
                    (k % 2 == 0 ? spin : -spin) + k, seed + k * 100L, reveal, closing,
                    alpha * (0.85f + 0.15f * surge), 0.72 - k * 0.08);
        }

        // —— one large glyph written on the ground at the centre ——
        cloudScript(brush, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, 3.0, seed + 7,
                YingJieBrush.smooth((age - 10f) / 24f), closing, CLEAR, 0.85f * alpha);
        // Central glow alpha goes from 0.08 with no surge to 0.28 at full surge.
        brush.sprite(brush.glow, c.m_82520_(0, 0.3, 0), 2.2, JADE, (0.08f + 0.2f * surge) * alpha);

        // —— the dome: faint meridian arcs and glyphs written along its wall ——
        float dome = YingJieBrush.smooth((age - 12f) / 16f) * alpha;
        if (dome > 0 && near) {
            for (int m = 0; m < 6; m++) { // slowly turning meridian arcs
                // Six meridians PI/6 apart, each drawn from 0 to PI. The vertical axis scaled by
                // 0.72 squashes the dome to about 0.72 × 9.6 ≈ 6.9 tall.
                double lon = spin * 0.5 + Math.PI * m / 6;
                Vec3 axis = new Vec3(Math.cos(lon), 0, Math.sin(lon));
                brush.circle(brush.glow, c, axis, YingJieBrush.UP.m_82490_(0.72), DOMAIN_RADIUS, 0.012,
                        0, Math.PI, MIST, 0.1f * dome);
            }
            for (int i = 0; i < 6; i++) { // glyphs appearing on the hidden dome wall
                // Each of the six wall glyphs has its own 90-age cycle, phase-shifted by a hash.
                // It shows only during the first half of the cycle, and life maps that half onto
                // 0..1.
                float cycle = (age + YingJieBrush.hash(seed, 400 + i) * 90f) % 90f / 90f;
                if (cycle > 0.5f) continue;
                float life = cycle / 0.5f;
                // Hashed longitude, and a latitude between 0.35 and 1.05 rad. The 0.72 vertical
                // factor matches the meridians, so glyphs land on the drawn dome surface.
                double lon = i + YingJieBrush.hash(seed, 410 + i) * 6.2831855F;
                double lat = 0.35 + YingJieBrush.hash(seed, 420 + i) * 0.7;
                Vec3 radial = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat) * 0.72,
                        Math.cos(lat) * Math.sin(lon));
                Vec3 at = c.m_82549_(radial.m_82490_(DOMAIN_RADIUS));
                Vec3 tangent = new Vec3(-Math.sin(lon), 0, Math.cos(lon));
                // glyph plane: tangent along the arc, second axis across it on the wall
                Vec3 down = tangent.m_82537_(radial).m_82541_();
                cloudScript(brush, at, tangent, down, 1.3,
                        seed + 500 + i + (long) (age / 90f) * 31L, YingJieBrush.smooth(life * 2.5f),
                        YingJieBrush.smooth((life - 0.55f) / 0.45f), JADE, 0.7f * dome);
            }
        }

        // —— the pulse: an expanding ring every 30 ticks ——
        int beat = (int) (age / 30f);
        float since = age - beat * 30f;
        if (beat >= 1 && since < 18f && age <= f.duration()) {
            float t = since / 18f;
            brush.circle(brush.glow, c.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z,
                    1.5 + 8.0 * YingJieBrush.easeOut(t), 0.08, CLEAR, 0.4f * (1 - t) * alpha);
        }
    }

    // -------- 青元剑诀 --------

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo f) {
        float p = f.progress();
        Vec3 fwd = f.forward(), rt = YingJieBrush.right(fwd);
        // Everything fades between progress 0.45 and 1, and the arcs finish sweeping by progress
        // 0.3.
        float fade = 1 - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        float sweep = YingJieBrush.easeOut(p / 0.3f);
        switch (f.step()) {
            case 0, 1 -> {
                // Steps 0 and 1 are mirrored slashes. The second is lower, wider and opposite in
                // roll and sweep direction.
                boolean second = f.step() == 1;
                Vec3 center = f.origin().m_82520_(0, second ? 1.0 : 1.25, 0).m_82549_(fwd.m_82490_(0.2));
                double radius = second ? 2.9 : 2.5;
                double roll = second ? -0.3 : 0.45;
                // the first cut sweeps one way, the second sweeps back
                double from = second ? -1.3 : 1.25;
                double to = second ? 1.35 : -1.25;
                // Main crescent plus a thin gold edge 0.08 further out. The two differ in width,
                // colours, segment count and the lag subtracted from sweep.
                YingJieShapes.crescent(brush, brush.glow, center, fwd, rt, YingJieBrush.UP,
                        radius, roll, from, to, sweep, sweep - 0.6f, 0.2, CLEAR, JADE,
                        0.75f * fade, 26);
                YingJieShapes.crescent(brush, brush.glow, center, fwd, rt, YingJieBrush.UP,
                        radius + 0.08, roll, from, to, sweep, sweep - 0.45f, 0.04, GOLD, JADE,
                        0.6f * fade, 20);
                // Glyph at the slash's end point, written between progress 0.2 and 0.4 and erased
                // between 0.6 and 1.
                float mark = YingJieBrush.smooth((p - 0.2f) / 0.2f);
                if (mark > 0) {
                    Vec3 end = YingJieShapes.flatArcPoint(center, fwd, rt, YingJieBrush.UP, to, radius, roll);
                    Vec3[] b = brush.billboard(end);
                    cloudScript(brush, end, b[0], b[1].m_82490_(-1), 0.5,
                            f.seed(), mark, YingJieBrush.smooth((p - 0.6f) / 0.4f), JADE, 1);
                }
            }
            case 2 -> {
                Vec3 start = f.origin().m_82520_(0, 1.05, 0).m_82549_(fwd.m_82490_(0.5));
                // The thrust always reaches at least 0.8 ahead, even when reach is smaller.
                Vec3 end = start.m_82549_(fwd.m_82490_(Math.max(0.8, f.reach())));
                // The tip travels from start to end by progress 0.2.
                float go = YingJieBrush.easeOut(p / 0.2f);
                Vec3 tip = start.m_165921_(end, go);
                // the thrust: a line brightening toward its tip, with strands wound round it
                brush.line(brush.glow, start, tip, 0.01, 0.07, JADE, 0, CLEAR, 0.95f * fade);
                // Ten points along the visible part of the thrust; phase p*8 keeps the strands
                // turning as progress advances.
                Vec3[] path = YingJieShapes.segment(start, tip, 10);
                entwined(brush, path, 10, 0.25, p * 8, JADE, GOLD, 0.8f * fade);
                float mark = YingJieBrush.smooth((p - 0.18f) / 0.2f);
                if (mark > 0) {
                    Vec3[] b = brush.billboard(end);
                    cloudScript(brush, end, b[0], b[1].m_82490_(-1), 0.55, f.seed(), mark,
                            YingJieBrush.smooth((p - 0.6f) / 0.4f), JADE, 1);
                }
            }
            default -> {
                // Any step other than 0, 1 and 2 draws this finisher: a large upright glyph 3
                // ahead and 1.7 up, written by progress 0.3 and erased between 0.45 and 0.95.
                Vec3 at = f.origin().m_82549_(fwd.m_82490_(3.0)).m_82520_(0, 1.7, 0);
                float write = YingJieBrush.easeOut(p / 0.3f);
                float erase = YingJieBrush.smooth((p - 0.45f) / 0.5f);
                cloudScript(brush, at, rt, YingJieBrush.UP.m_82490_(-1), 2.8, f.seed(),
                        write, erase, CLEAR, 1);
                brush.circle(brush.glow, at, rt, YingJieBrush.UP, 1.75, 0.03, 0,
                        6.2831855F * write, JADE, 0.7f * (1 - erase));
                // Between progress 0.28 and 0.40, a line descends from the glyph to a ground point
                // 3.6 ahead. Two rings spread from that point as t runs from 0 at 0.28 to 1 at
                // 1.0.
                float land = YingJieBrush.smooth((p - 0.28f) / 0.12f);
                if (land > 0) {
                    Vec3 g = f.origin().m_82549_(fwd.m_82490_(3.6)).m_82520_(0, 0.05, 0);
                    brush.line(brush.glow, at, at.m_165921_(g, land), 0.06, CLEAR, 0.8f * fade);
                    float t = (p - 0.28f) / 0.72f;
                    brush.circle(brush.glow, g, YingJieBrush.X, YingJieBrush.Z,
                            0.5 + 4.0 * YingJieBrush.easeOut(t), 0.06, CLEAR, 0.75f * fade);
                    brush.circle(brush.glow, g, YingJieBrush.X, YingJieBrush.Z,
                            0.3 + 2.6 * YingJieBrush.easeOut(t), 0.03, JADE, 0.7f * fade);
                }
            }
        }
    }

    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa f) {
        float age = f.age();
        Vec3 fwd = f.forward(), rt = YingJieBrush.right(fwd);
        Vec3 c = f.feet().m_82549_(fwd.m_82490_(0.8)).m_82520_(0, 1.1, 0);
        // Radius uses min(1, form), so rings never grow past 0.2·k, even if form exceeds 1. Ring 5
        // settles at radius 1.0.
        float form = YingJieBrush.easeOutBack(age / 2f);
        float fade = 1 - YingJieBrush.smooth((age - 5f) / 7f);
        // dent is computed from age clamped over 6 units. Depth scales by (1 − k/5), so ring 5
        // never moves and ring 1 moves by 0.28 × dent.
        float dent = Mth.m_14031_(3.1415927F * YingJieBrush.clamp01(age / 6f));
        // concentric rings open forward; the inner ones dent back and recover
        for (int k = 1; k <= 5; k++) {
            double radius = 0.2 * k * Math.min(1, form);
            double depth = -dent * 0.35 * (1 - k / 5.0);
            brush.circle(brush.glow, c.m_82549_(fwd.m_82490_(depth)), rt, YingJieBrush.UP, radius,
                    0.008 + 0.003 * k, k == 5 ? CLEAR : JADE, (0.18f + 0.08f * k) * fade);
        }
        // power leaks out the sides
        float slide = YingJieBrush.smooth((age - 1f) / 5f);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tail = c.m_82549_(rt.m_82490_(side * slide * 0.4));
            brush.line(brush.glow, tail,
                    c.m_82549_(rt.m_82490_(side * (0.4 + slide * 1.1))).m_82549_(fwd.m_82490_(-slide * 0.5)),
                    0.03, 0, CLEAR, 0.8f * fade, JADE, 0);
        }
        // Gold glyph just behind the ring centre, written over ages 3 to 6 and erased over 8 to
        // 12, with its alpha following the overall fade.
        float mark = YingJieBrush.smooth((age - 3f) / 3f);
        cloudScript(brush, c.m_82546_(fwd.m_82490_(0.05)), rt, YingJieBrush.UP.m_82490_(-1), 0.45,
                f.seed(), mark, YingJieBrush.smooth((age - 8f) / 4f), GOLD, fade);
    }

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers f) {
        boolean crowned = f.crowned();
        float t = f.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of mask shows flower i. The three flowers sit a third of a circle apart, orbit
            // slowly with time and bob by ±0.06.
            if ((f.mask() & (1 << i)) == 0) continue;
            double angle = t * 0.025 + i * 6.2831855F / 3.0;
            // Crowned flowers orbit wider and higher (0.72 at 2.9 up, against 0.45 at 2.35), and
            // gain a flat ring.
            double radius = crowned ? 0.72 : 0.45;
            Vec3 at = f.feet().m_82520_(Math.cos(angle) * radius,
                    (crowned ? 2.9 : 2.35) + Math.sin(t * 0.07 + i) * 0.06,
                    Math.sin(angle) * radius);
            lineFlower(brush, at, crowned ? 0.3 : 0.22, i == 1 ? GOLD : JADE, 0.95f);
        }
        if (crowned) // a flat ring around the crowned flowers
            brush.circle(brush.glow, f.feet().m_82520_(0, 2.8, 0), YingJieBrush.X, YingJieBrush.Z,
                    0.95, 0.012, MIST, 0.6f);
    }

    /** 莲 drawn as 墨 — five line-petals, no fill. */
    static void lineFlower(YingJieBrush brush, Vec3 center, double size, int rgb, float alpha) {
        // Petals use the upright basis at the centre, with b[1] as the zero-tilt petal axis.
        Vec3[] b = brush.upright(center);
        double[] tilts = {0, -0.6, 0.6, -1.15, 1.15};
        for (double tilt : tilts) {
            Vec3 dir = b[1].m_82490_(Math.cos(tilt)).m_82549_(b[0].m_82490_(Math.sin(tilt)));
            Vec3 side = b[0].m_82490_(Math.cos(tilt)).m_82546_(b[1].m_82490_(Math.sin(tilt)));
            // Outer petals are shorter: tilt 1.15 gives length × (1 − 0.2875) = 0.7125 × size.
            double length = size * (1 - Math.abs(tilt) * 0.25);
            Vec3 prev = null;
            // Thirteen samples trace one closed leaf outline. along goes 0→1→0, so the path runs
            // out and back. sin(t) changes sign halfway, so the outward and return halves lie on
            // opposite sides, and the width factor sin(PI·along) pinches both base and tip to a
            // point. The widest half-width is 0.32 × length.
            for (int i = 0; i <= 12; i++) {
                double t = i / 12.0 * 6.2831855F;
                double along = (1 - Math.cos(t)) * 0.5;
                Vec3 at = center.m_82549_(dir.m_82490_(along * length))
                        .m_82549_(side.m_82490_(Math.sin(t) * 0.32 * Math.sin(Math.PI * along) * length));
                if (prev != null)
                    brush.line(brush.glow, prev, at, size * 0.03, rgb, alpha);
                prev = at;
            }
        }
        // Small bright core plus a wide, faint tinted halo behind the petals.
        brush.sprite(brush.glow, center, size * 0.3, CLEAR, alpha);
        brush.sprite(brush.glow, center, size * 1.3, rgb, 0.12f * alpha);
    }

    // -------- 琼枝折 --------

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear f) {
        float age = f.age();
        // Converts the frame's qi colour through HeritageFamily.qiColor; the helix and looping
        // glyph use it.
        int qi = HeritageFamily.qiColor(f.qiColor());
        YingJieShapes.Local l = YingJieShapes.Local.along(f.position(), f.direction());
        // the spear-haft
        brush.line(brush.glow, l.at(0, 0, 1.4), l.at(0, 0, -2.6), 0.045, 0.02, CLEAR, 0.9f, MIST, 0.4f);
        brush.line(brush.glow, l.at(0, 0, 1.4), l.at(0, 0, 0.4), 0.1, 0.02, JADE, 0.4f, JADE, 0.1f);
        // A flying spear draws only the haft; the helix and glyph appear once it is embedded.
        if (!f.embedded()) return;
        // stuck fast: a qi-coloured helix winds around it, and a glyph
        // is written and erased in a loop above it
        Vec3[] path = new Vec3[12];
        // Twelve points from -2.4 to 1.2 along the haft, evenly spaced (3.6 / 11 apart).
        for (int i = 0; i < 12; i++) path[i] = l.at(0, 0, -2.4 + 3.6 * i / 11.0);
        entwined(brush, path, 12, 0.3, age * 0.1, qi, JADE, 0.7f);
        Vec3 top = f.position().m_82546_(f.direction().m_82490_(-1.8)).m_82520_(0, 0.9, 0);
        Vec3[] b = brush.billboard(top);
        // 80-age loop: the glyph is written in the first third, erased over the last 30%, and the
        // seed changes each loop so every pass draws a new shape.
        float cycle = (age % 80) / 80;
        cloudScript(brush, top, b[0], b[1].m_82490_(-1), 0.6, f.seed() + (long) (age / 80),
                YingJieBrush.smooth(cycle * 3), YingJieBrush.smooth((cycle - 0.7f) / 0.3f), qi, 0.9f);
    }

    // -------- 五气天元 --------

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain f) {
        float time = f.time();
        // edges: a rippling ribbon per rim span, colour blending node to node
        int[] order = HeritageFamily.rimOrder(f);
        List<Vec3> nodes = f.nodes();
        for (int i = 0; i < order.length; i++) {
            Vec3 a = nodes.get(order[i]).m_82520_(0, 1.2, 0);
            Vec3 b = nodes.get(order[(i + 1) % order.length]).m_82520_(0, 1.2, 0);
            int rgb = HeritageFamily.qiColor(f.colors().get(order[i]));
            int next = HeritageFamily.qiColor(f.colors().get(order[(i + 1) % order.length]));
            int n = 24;
            Vec3[] points = new Vec3[n];
            float[] widths = new float[n], alphas = new float[n];
            int[] colors = new int[n];
            for (int k = 0; k < n; k++) {
                float t = (float) k / (n - 1);
                // A wave of amplitude 0.18 travels along each span. Its sin(PI·t) envelope pins it
                // to zero at both nodes, so adjacent spans meet.
                points[k] = a.m_165921_(b, t).m_82520_(0, Math.sin(t * Math.PI * 4 - time * 0.08) * 0.18
                        * Math.sin(Math.PI * t), 0);
                widths[k] = 0.07f;
                alphas[k] = 0.6f;
                // Colour blends from this node's qi colour to the next one's, so colours match
                // across each node.
                colors[k] = YingJieBrush.blend(rgb, next, t);
            }
            brush.ribbon(brush.glow, points, n, widths, alphas, colors);
        }
        // the span nearest the owner shows a row of glyphs, stronger the closer they are
        for (int i = 0; i < order.length; i++) {
            Vec3 a = nodes.get(order[i]), b = nodes.get(order[(i + 1) % order.length]);
            Vec3 ab = b.m_82546_(a);
            // Projects the owner onto the span, clamped to 0..1 to stay between the nodes. The max
            // guards against division by zero when two nodes coincide.
            double t = Mth.m_14008_(f.owner().m_82546_(a).m_82526_(ab)
                    / Math.max(1e-6, ab.m_82556_()), 0.0, 1.0);
            Vec3 closest = a.m_82549_(ab.m_82490_(t));
            double dx = f.owner().f_82479_ - closest.f_82479_, dz = f.owner().f_82481_ - closest.f_82481_;
            // Uses horizontal distance only: full strength within 1, fading out toward 6. At
            // distance 3.5 the smooth input is 0.5.
            float near = 1 - YingJieBrush.smooth((float) ((Math.sqrt(dx * dx + dz * dz) - 1) / 5.0));
            if (near <= 0.02f) continue;
            Vec3 axis = ab.m_82541_();
            // Five glyphs 1.2 apart, centred on the nearest point. Alpha steps down to 2/3 and 1/3
            // at offsets ±1 and ±2.
            for (int offset = -2; offset <= 2; offset++) {
                Vec3 at = closest.m_82549_(axis.m_82490_(offset * 1.2));
                // Height snaps to floor(y − 0.2) + 2, so glyphs hover at a fixed level above the
                // node's block row.
                at = new Vec3(at.f_82479_, Math.floor(at.f_82480_ - 0.2) + 2.0, at.f_82481_);
                cloudScript(brush, at, axis, YingJieBrush.UP.m_82490_(-1), 0.8,
                        f.seed() + i * 10L + offset, 1, 0, JADE, 0.6f * near * (1 - Math.abs(offset) / 3f));
            }
        }
        // Central flat glyph just above the floored centroid height. Its size is 0.35 × radius,
        // clamped to 1.4..4.0.
        Vec3 heart = new Vec3(f.centroid().f_82479_, Math.floor(f.centroid().f_82480_ - 0.2) + 1.04,
                f.centroid().f_82481_);
        cloudScript(brush, heart, YingJieBrush.X, YingJieBrush.Z,
                Mth.m_14008_(f.radius() * 0.35, 1.4, 4.0), f.seed(), 1, 0, CLEAR, 0.6f);
    }

    // -------- strike effects --------

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float p = f.progress();
        float fade = 1 - YingJieBrush.smooth((p - 0.4f) / 0.6f);
        // A formed domain writes a big flat glyph with an expanding ring; every other strike type
        // draws a falling bolt.
        if (f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            cloudScript(brush, f.start(), YingJieBrush.X, YingJieBrush.Z, 5, f.seed(),
                    YingJieBrush.easeOut(p / 0.4f), YingJieBrush.smooth((p - 0.6f) / 0.4f), CLEAR, 1);
            brush.circle(brush.glow, f.start(), YingJieBrush.X, YingJieBrush.Z,
                    1.0 + 7.0 * YingJieBrush.easeOut(p), 0.05, JADE, 0.7f * fade);
        } else {
            float fall = YingJieBrush.easeOut(p / 0.3f);
            // The tip reaches the end by progress 0.3. The line always spans from the start–tip
            // midpoint to the tip, so it stays half the travelled length.
            Vec3 tip = f.start().m_165921_(f.end(), fall);
            brush.line(brush.glow, f.start().m_165921_(tip, 0.5), tip, 0, 0.05, JADE, 0, CLEAR, fade);
            // The impact glyph 0.6 above the end starts only after the bolt lands (progress 0.3),
            // and is written over the next 0.25.
            if (p > 0.3f) {
                Vec3[] b = brush.billboard(f.end().m_82520_(0, 0.6, 0));
                cloudScript(brush, f.end().m_82520_(0, 0.6, 0), b[0], b[1].m_82490_(-1), 0.9, f.seed(),
                        YingJieBrush.easeOut((p - 0.3f) / 0.25f), YingJieBrush.smooth((p - 0.7f) / 0.3f), JADE, 1);
            }
        }
    }

    // -------- HUD --------

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = f.centerX(), y = f.top() + 10;
        HudPainter p = HudPainter.begin(g, true);
        // Three flower icons 22 pixels apart. Each has five petal circles fanned 0.5 rad apart
        // around straight up, with smaller outer petals. Inactive ones are drawn in dim grey.
        for (int i = 0; i < 3; i++) { // the three flowers
            boolean active = (f.flowerMask() & (1 << i)) != 0;
            float x = cx + (i - 1) * 22;
            int rgb = active ? (i == 1 ? GOLD : JADE) : 0x4F6863;
            float a = active ? 0.95f : 0.55f;
            for (int k = -2; k <= 2; k++) {
                double angle = -Math.PI / 2 + k * 0.5;
                p.circle(x + (float) Math.cos(angle) * 4.2f, y + 2 + (float) Math.sin(angle) * 4.2f,
                        2.4f - Math.abs(k) * 0.3f, 0.7f, rgb, a);
            }
            if (active) p.glow(x, y + 1, 8, rgb, 0.25f);
            p.disc(x, y + 2, 1.2f, active ? CLEAR : 0x4F6863, a);
        }
        float sy = y + 15; // the five qi marks
        for (int i = 0; i < 5; i++) {
            // Five qi marks 11 pixels apart. With fiveQi set all are lit; otherwise each mark
            // follows its own bit of qiMask.
            boolean active = f.fiveQi() || (f.qiMask() & (1 << i)) != 0;
            float x = cx + (i - 2) * 11;
            int rgb = active ? FiveQiDomain.QiColor.byId(i).rgb() : 0x4F6863;
            float a = active ? 0.95f : 0.55f;
            p.line(x, sy - 3.5f, x, sy + 3.5f, 0.9f, rgb, a);
            p.line(x - 2.5f, sy - 1, x + 2.5f, sy - 1.5f, 0.8f, rgb, a);
            p.ring(x + 1.2f, sy + 3f, 1.3f, 0.7f, -Math.PI, 1.2566370614359172, rgb, a);
        }
        // The painter is ended before the label text is drawn with the font.
        p.end();
        // Label key: both crowned and fiveQi pick the combined key, either one alone picks its own
        // key, and neither leaves no text.
        String label = f.crowned() && f.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : f.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : f.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (label != null) {
            Component text = Component.m_237115_(label);
            // Text is centred by subtracting half its measured width from cx.
            g.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f), Math.round(sy + 8),
                    0xFFDFF7F2, true);
        }
    }

    // -------- 青云转 --------

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun f) {
        Vec3 forward = Vec3.m_82498_(0, f.yaw());
        // side lies in the horizontal plane, perpendicular to forward.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        float t = f.time();
        // a glyph bobbing behind the player, rewritten every 120 ticks
        Vec3 at = f.feet().m_82549_(forward.m_82490_(-0.5)).m_82520_(0, 1.55 + Math.sin(t * 0.04) * 0.04, 0);
        // 120-tick loop: written over the first third, erased over the last 20%, with a new seed
        // each loop.
        float cycle = (t % 120) / 120;
        cloudScript(brush, at, side, YingJieBrush.UP.m_82490_(-1), 0.95, f.seed() + (long) (t / 120),
                YingJieBrush.smooth(cycle * 3), YingJieBrush.smooth((cycle - 0.8f) / 0.2f), CLEAR, 0.75f);
        // The partial ring around the glyph has a fixed span, and its start angle advances 0.01
        // per tick, so it slowly rotates.
        brush.circle(brush.glow, at, side, YingJieBrush.UP, 0.62, 0.01, t * 0.01,
                t * 0.01 + 4.39822971502571, JADE, 0.5f);
    }

    // -------- 流光掣 --------

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse f) {
        // the wake is a double helix ending at the player
        List<Vec3> trail = f.trail();
        int count = Math.min(trail.size(), 20);
        if (count >= 2) {
            // One extra slot holds the current centre, so the helix ends exactly at the player,
            // where entwined makes it widest.
            Vec3[] path = new Vec3[count + 1];
            for (int i = 0; i < count; i++) path[i] = trail.get(trail.size() - count + i);
            path[count] = f.center();
            entwined(brush, path, count + 1, 0.4, f.time() * 0.3, JADE, GOLD, 0.85f);
            // the bright core line under the wake
            for (int i = 0; i < count; i++) {
                // Core segment i gets t = (i + 1)/count, so width and alpha grow toward the
                // player. With 20 points, the last segment has t = 1.
                float t = (i + 1f) / count;
                brush.line(brush.glow, path[i], path[i + 1], 0.02 * t, CLEAR, 0.6f * t);
            }
        }
        brush.sprite(brush.glow, f.center(), 0.5, CLEAR, 0.8f);
        // one orbiting mote per collected qi
        for (int i = 0; i < 5; i++)
            if ((f.collectedMask() & (1 << i)) != 0) {
                // Five evenly spaced orbit slots, one per qi bit, so each mote keeps its place
                // whichever others are collected.
                double angle = f.time() * 0.25 + i * 6.2831855F / 5.0;
                brush.sprite(brush.glow, f.center().m_82520_(Math.cos(angle) * 0.7, 0.3, Math.sin(angle) * 0.7),
                        0.12, FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
            }
    }

    // -------- 大罗幻境 --------

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo f) {
        Vec3 feet = f.feet();
        float time = f.time();
        // Phases 3 and up are the return. There, gather builds over 14 phase-age units; in earlier
        // phases, presence builds over 12.
        boolean returning = f.phase() >= 3;
        float gather = returning ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0;
        float presence = returning ? 1 : YingJieBrush.smooth(f.phaseAge() / 12f);
        boolean self = f.self();
        Vec3 camera = brush.camera();
        // The floor ring fades out as gather rises.
        brush.circle(brush.glow, feet.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z, 2.4, 0.03,
                CLEAR, 0.6f * presence * (1 - gather));
        if (returning) {
            // a camera-facing frame beside the player, glyphs written down it then erased
            Vec3 face = YingJieBrush.horizontal(camera.m_82546_(feet));
            // When the camera is at the player's own position horizontally, the frame falls back
            // to facing Z.
            if (face.m_82556_() < 1e-4) face = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(face);
            Vec3 top = feet.m_82520_(0, 3.4, 0);
            // Writing fills the first half of gather and erasing the second half, so the frame and
            // glyphs are gone once gather reaches 1.
            float write = YingJieBrush.smooth(gather * 2f);
            float out = YingJieBrush.smooth((gather - 0.5f) / 0.5f);
            float frameAlpha = 0.8f * (1 - out);
            Vec3 tl = top.m_82546_(side.m_82490_(0.55)), tr = top.m_82549_(side.m_82490_(0.55));
            Vec3 bl = feet.m_82520_(0, 0.2, 0).m_82546_(side.m_82490_(0.55)),
                    br = feet.m_82520_(0, 0.2, 0).m_82549_(side.m_82490_(0.55));
            brush.line(brush.glow, tl, tr, 0.03, GOLD, frameAlpha);
            brush.line(brush.glow, bl, br, 0.03, GOLD, frameAlpha);
            brush.line(brush.glow, tl, bl, 0.02, CLEAR, frameAlpha);
            brush.line(brush.glow, tr, br, 0.02, CLEAR, frameAlpha);
            for (int g = 0; g < 4; g++) { // four glyphs, top to bottom
                Vec3 at = top.m_82520_(0, -0.45 - g * 0.8, 0);
                // Glyph g writes during its own quarter of write (write·4 − g) and erases in the
                // same top-to-bottom order.
                cloudScript(brush, at, side, YingJieBrush.UP.m_82490_(-1), 0.7, f.seed() + g,
                        YingJieBrush.clamp01(write * 4 - g), YingJieBrush.clamp01(out * 4 - g), CLEAR, 1);
            }
            return;
        }
        // ---- active phases ----
        // cloud-script rises in columns around the player and fades near the top
        for (int col = 0; col < 6; col++) {
            // Six columns 1.7 from the feet, turning slowly. In each, three glyphs are spaced a
            // third of a cycle apart.
            double angle = time * 0.01 + 6.2831855F * col / 6.0;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            for (int g = 0; g < 3; g++) {
                // rise loops 0..1; the glyph climbs from 0.3 to 3.3 above the feet. Each column's
                // offset of 0.17 desynchronises it from its neighbours.
                float rise = (time * 0.012f + g / 3f + col * 0.17f) % 1f;
                Vec3 at = feet.m_82549_(radial.m_82490_(1.7)).m_82520_(0, 0.3 + rise * 3.0, 0);
                // In the player's own view, glyphs within the 6.25 threshold of the camera are
                // skipped.
                if (self && at.m_82557_(camera) < 6.25) continue;
                // life rises from 0 at the bottom to a peak mid-rise and back to 0 at the top, so
                // glyphs fade at both ends.
                float life = Mth.m_14031_(3.1415927F * rise);
                cloudScript(brush, at, tangent, YingJieBrush.UP.m_82490_(-1), 0.5,
                        f.seed() + col * 7L + g + (long) (time * 0.012f + g / 3f + col * 0.17f) * 101L,
                        YingJieBrush.clamp01(rise * 5f),
                        YingJieBrush.smooth((rise - 0.8f) / 0.2f), col % 3 == 0 ? GOLD : JADE,
                        0.8f * presence * life);
            }
        }
        if (!self) { // seen by others: five qi-coloured ribbons spiral up around the body
            for (int i = 0; i < 5; i++) {
                int n = 16;
                Vec3[] points = new Vec3[n];
                float[] widths = new float[n], alphas = new float[n];
                int[] colors = new int[n];
                for (int k = 0; k < n; k++) {
                    float t = (float) k / (n - 1);
                    // Each ribbon turns 1.3·PI while climbing from 0.2 to 3.0. Its alpha envelope
                    // is zero at both ends.
                    double a = time * 0.05 + i * 6.2831855F / 5.0 + t * Math.PI * 1.3;
                    points[k] = feet.m_82520_(Math.cos(a) * 0.9, 0.2 + t * 2.8, Math.sin(a) * 0.9);
                    widths[k] = 0.025f;
                    alphas[k] = 0.6f * presence * Mth.m_14031_(3.1415927F * t);
                    colors[k] = FiveQiDomain.QiColor.byId(i).rgb();
                }
                brush.ribbon(brush.glow, points, n, widths, alphas, colors);
            }
            brush.sprite(brush.glow, feet.m_82520_(0, 1.3, 0), 1.2, CLEAR, 0.15f * presence);
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float p = f.progress();
        float fade = 1 - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 travel = f.end().m_82546_(f.start());
        // If start and end coincide, forward falls back to straight down, so the trailing offset
        // stays defined.
        Vec3 forward = travel.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : travel.m_82541_();
        switch (f.type()) {
            case DIRECT, CLOUD_RAIN, TRAVERSE_DASH -> {
                boolean rain = f.type() == YingJieFrames.StrikeType.CLOUD_RAIN;
                boolean dash = f.type() == YingJieFrames.StrikeType.TRAVERSE_DASH;
                // Rain bolts take longer to land (0.7 against 0.55). A dash line stretches from
                // the start, while other bolts keep a fixed trailing length of 0.8 or 1.6.
                float flight = YingJieBrush.smooth(p / (rain ? 0.7f : 0.55f));
                Vec3 tip = f.start().m_165921_(f.end(), flight);
                brush.line(brush.glow, dash ? f.start() : tip.m_82546_(forward.m_82490_(rain ? 0.8 : 1.6)), tip,
                        0, rain ? 0.03 : 0.05, JADE, 0, CLEAR, fade);
                // Rain carries a small fully written glyph on its tip; other types write a glyph
                // at the launch point, tinted with the frame colour for dashes.
                if (rain) {
                    Vec3[] b = brush.billboard(tip);
                    cloudScript(brush, tip, b[0], b[1].m_82490_(-1), 0.25, f.seed(), 1, 0, JADE, fade);
                } else {
                    Vec3 at = f.start(); // a glyph written at the launch point
                    Vec3[] b = brush.billboard(at);
                    cloudScript(brush, at, b[0], b[1].m_82490_(-1), dash ? 0.6 : 0.8,
                            f.seed(), YingJieBrush.easeOut(p / 0.2f), YingJieBrush.smooth((p - 0.3f) / 0.4f),
                            dash ? f.color() : JADE, 1);
                }
            }
            case TRIBULATION -> {
                Vec3 at = f.start(); // a column of glyphs, then a bolt down to the ground
                Vec3[] b = brush.billboard(at);
                // Three glyphs stacked 1.2 apart downward. Glyph g's reveal input is offset by g,
                // so they are written top to bottom.
                for (int g = 0; g < 3; g++)
                    cloudScript(brush, at.m_82520_(0, -g * 1.2, 0), b[0], b[1].m_82490_(-1), 1,
                            f.seed() + g, YingJieBrush.easeOut(p / 0.25f * 3 - g),
                            YingJieBrush.smooth((p - 0.5f) / 0.4f), GOLD, 1);
                // After progress 0.3, the bolt reaches the point 1 below the end by 0.42, and a
                // ground ring spreads from it.
                if (p > 0.3f) {
                    float t = YingJieBrush.smooth((p - 0.3f) / 0.12f);
                    Vec3 g = f.end().m_82520_(0, -1, 0);
                    brush.line(brush.glow, at, at.m_165921_(g, t), 0.3, JADE, 0.25f * fade);
                    brush.line(brush.glow, at, at.m_165921_(g, t), 0.06, CLEAR, 0.95f * fade);
                    brush.circle(brush.glow, g.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                            0.5 + 2.2 * YingJieBrush.easeOut((p - 0.3f) / 0.6f), 0.05, CLEAR, 0.8f * fade);
                }
            }
            case RETURN_TO_TRUTH -> {
                // Upright basis at the end point; a large glyph of size 2.2 is written by progress
                // 0.35 and erased over 0.5 to 0.95.
                Vec3[] b = brush.upright(f.end());
                cloudScript(brush, f.end(), b[0], b[1].m_82490_(-1), 2.2, f.seed(),
                        YingJieBrush.easeOut(p / 0.35f), YingJieBrush.smooth((p - 0.5f) / 0.45f), CLEAR, 1);
            }
            case SPEAR_UPROOT -> {
                // The rise runs from progress 0.15 to 0.75, and the helix grows along the risen
                // part in the frame colour.
                float rise = YingJieBrush.smooth((p - 0.15f) / 0.6f);
                Vec3 tip = f.start().m_165921_(f.end(), rise);
                Vec3[] path = YingJieShapes.segment(f.start(), tip, 10);
                entwined(brush, path, 10, 0.35, p * 10, f.color(), JADE, 0.85f * fade);
                brush.sprite(brush.glow, tip, 0.3, CLEAR, fade);
            }
            // Any other strike type draws nothing.
            default -> {
            }
        }
    }

    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Title translation key is chosen per phase number.
        Component title = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + f.phase());
        float cx = f.centerX(), y = f.top() + 4;
        // half adds an 8-pixel margin to half the title width, so the side lines stop clear of the
        // text.
        float half = font.m_92852_(title) / 2f + 8;
        HudPainter p = HudPainter.begin(g, true);
        // Two 34-pixel lines, each opaque at the end near the title and fading to 0 at its outer
        // end.
        p.line(cx - half - 34, y + 4.5f, cx - half, y + 4.5f, 0.8f, JADE, 0, JADE, 0.8f);
        p.line(cx + half, y + 4.5f, cx + half + 34, y + 4.5f, 0.8f, JADE, 0.8f, JADE, 0);
        // gold beads at the inner ends of the lines
        p.disc(cx - half - 2, y + 4.5f, 1.3f, GOLD, 0.9f);
        p.disc(cx + half + 2, y + 4.5f, 1.3f, GOLD, 0.9f);
        // As in qiHud, the painter is ended before the title text is drawn.
        p.end();
        g.m_280614_(font, title, Math.round(cx - font.m_92852_(title) / 2f), Math.round(y),
                0xFFEFFFFB, true);
    }
}
