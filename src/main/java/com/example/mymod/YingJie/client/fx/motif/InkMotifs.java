/*
 * Builds ink-painting figures (strokes, circles, a talisman, a seal, a Taiji, trigrams, splashes,
 * specks and curls) out of the primitives of a YingJieBrush. Most public motifs lay out points in
 * a plane spanned by a centre and two axes u and v. Curved ones hand those points, with per-point
 * widths, to stroke. stroke works out a side direction per point in sides, joins the points into
 * ribbon segments with bandQuad, and adds dry bristle streaks toward the tail. The other motifs
 * call the brush's quad, line, fan, disc, blob and sprite methods directly. Variation comes from
 * YingJieBrush.hash and signedHash, keyed by the seed plus a per-feature index; the class keeps no
 * mutable state.
 */
package com.example.mymod.YingJie.client.fx.motif;

import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The YingJie ink motifs drawn with a {@link YingJieBrush}.
 *
 * <p>The brush stroke, the Taiji circle, the trigrams, the paper talisman with its cinnabar
 * script, the seal, the ink splash, the specks and the cloud-curl are built from brush quads,
 * lines, fans, discs and sprites.</p>
 *
 * <p>Curved strokes are emitted as one ribbon whose segments share their cross-sections. A stroke
 * can be revealed along its points ({@code reveal}).</p>
 */
public final class InkMotifs {

    /** Dark ink. */
    public static final int INK = 0x14171C;
    /** Soft ink. */
    public static final int INK_SOFT = 0x2A2F37;
    public static final int WASH = 0x4A525C;

    /** Warm paper. */
    public static final int PAPER = 0xE9DDC2;
    /**
     * Blended 35% into every odd paper row of the talisman, so rows alternate in tone.
     */
    public static final int PAPER_SHADE = 0xC7B78F;

    /** Cinnabar red. */
    public static final int CINNABAR = 0xB3301E;
    /**
     * Used for the talisman's burn seam and the seal's celebration sprite, both drawn into
     * brush.glow rather than brush.matter.
     */
    public static final int CINNABAR_GLOW = 0xFF5236;

    /**
     * Fan centre colour of the seal body; SEAL_EDGE is the colour at its worn rim points.
     */
    private static final int SEAL_CORE = 0xB8382A;
    private static final int SEAL_EDGE = 0x962A1F;

    /** Qi glow colours. */
    public static final int QI = 0x5FBFAE;
    public static final int QI_BRIGHT = 0xA6F2DE;

    /**
     * All members are static, so the class is never instantiated.
     */
    private InkMotifs() {
    }

    // =====================================================================================
    // The brush stroke.
    // =====================================================================================

    /**
     * One brush stroke along {@code points}: oriented quads with a fading rim on both edges, and
     * over the last {@code dryness} fraction of the stroke, separate dry bristle streaks with
     * random gaps.
     */
    public static void stroke(YingJieBrush brush, Vec3[] points, float[] widths, int count,
                              int colour, float alpha, float dryness, long seed, float reveal, Vec3 confine) {
        // Needs at least two points to form a segment; a near-zero alpha or an unstarted reveal
        // draws nothing.
        if (count < 2 || alpha <= 0.003f || reveal <= 0f) {
            return;
        }
        // Number of points drawn, never fewer than two. For example, count 10 at reveal 0.5 gives
        // 5 + 1 = 6 points, or five segments.
        int visible = Math.max(2, Math.min(count, Mth.m_14167_(count * YingJieBrush.clamp01(reveal)) + 1));
        // Side vectors are built from the visible points only, so the last visible point's
        // direction comes from a one-sided difference and can shift as the reveal grows.
        Vec3[] sides = sides(brush, points, visible, confine);
        // Index where the dry tail begins, measured against the full count so it stays fixed while
        // revealing. Dryness 0.34 with count 10 gives floor(6.6) = 6; dryness 0 gives count, which
        // turns the dry branch off.
        int dryFrom = (int) Math.floor(count * (1f - YingJieBrush.clamp01(dryness)));
        VertexConsumer consumer = brush.matter;
        // Solid body segments run up to and including segment dryFrom, so the first dry segment is
        // also laid solid under its bristles.
        for (int i = 1; i < Math.min(visible, dryFrom + 1); i++) {
            float a0 = alpha * segmentAlpha(i - 1, visible, reveal, count);
            float a1 = alpha * segmentAlpha(i, visible, reveal, count);
            bandQuad(brush, consumer, points[i - 1], points[i], sides[i - 1], sides[i],
                    widths[i - 1], widths[i], colour, a0, a1);
        }
        // Bristles appear only when the dry start falls before the last visible segment.
        if (dryFrom < visible - 1) {
            int bristles = 5;
            for (int b = 0; b < bristles; b++) {
                // Spreads the five streaks evenly across the stroke at -1, -0.5, 0, 0.5 and 1 of
                // the width.
                float centre = (b / (float) (bristles - 1)) * 2f - 1f;
                for (int i = Math.max(1, dryFrom); i < visible; i++) {
                    // 0 at the dry start, rising toward 1 at the stroke's full end.
                    float dry = (i - dryFrom) / (float) Math.max(1, count - dryFrom);
                    // Key b * 131 + i gives each streak and segment its own roll for the same
                    // seed.
                    float roll = YingJieBrush.hash(seed, b * 131 + i);
                    // The skip threshold climbs from 0.18 at the dry start to 0.73 at the end, so
                    // more streak pieces drop out toward the tip.
                    if (roll < 0.18f + dry * 0.55f) {
                        continue;
                    }
                    // Dry streaks also fade by up to 35% as they near the end.
                    float a0 = alpha * segmentAlpha(i - 1, visible, reveal, count) * (1f - dry * 0.35f);
                    float a1 = alpha * segmentAlpha(i, visible, reveal, count) * (1f - dry * 0.35f);
                    // Streak centres sit at 0.82 of the half-width on each side; each streak is a
                    // fifth as wide as the stroke.
                    Vec3 o0 = sides[i - 1].m_82490_(widths[i - 1] * centre * 0.82f);
                    Vec3 o1 = sides[i].m_82490_(widths[i] * centre * 0.82f);
                    bandQuad(brush, consumer, points[i - 1].m_82549_(o0), points[i].m_82549_(o1),
                            sides[i - 1], sides[i], widths[i - 1] * 0.2f, widths[i] * 0.2f, colour, a0, a1);
                }
            }
        }
    }

    /**
     * Returns a per-point alpha factor (callers pass point indices i - 1 and i), not a per-segment
     * one.
     */
    private static float segmentAlpha(int segment, int visible, float reveal, int count) {
        // Fade the last segments while the stroke is still revealing.
        if (reveal >= 1f) {
            return 1f;
        }
        // With 6 visible points the tip is 4, so points 4 and 5 get 0.55 and the last segment is
        // drawn faded while the reveal runs.
        int tip = visible - 2;
        return segment >= tip ? 0.55f : 1f;
    }

    /**
     * Returns one unit side direction per point, used to offset the ribbon edges in stroke and
     * bandQuad.
     */
    private static Vec3[] sides(YingJieBrush brush, Vec3[] points, int count, Vec3 confine) {
        Vec3[] sides = new Vec3[count];
        Vec3 previous = null;
        for (int i = 0; i < count; i++) {
            // Central difference between neighbours; at the first and last point the index clamps,
            // giving a one-sided difference.
            Vec3 tangent = points[Math.min(count - 1, i + 1)].m_82546_(points[Math.max(0, i - 1)]);
            // With confine set, the side comes from the tangent and that fixed vector; otherwise
            // from the tangent and the offset from points[i] to brush.camera(), so it changes as
            // the view moves.
            Vec3 across = confine != null ? tangent.m_82537_(confine) : tangent.m_82537_(brush.camera().m_82546_(points[i]));
            double length = across.m_82553_();
            // A near-zero result (repeated points, or a tangent lined up with the other vector)
            // reuses the previous side so the ribbon does not flip. The first point falls back to
            // YingJieBrush.X.
            if (length < 1.0e-6) {
                sides[i] = previous != null ? previous : YingJieBrush.X;
            } else {
                sides[i] = across.m_82490_(1.0 / length);
            }
            previous = sides[i];
        }
        return sides;
    }

    /** One joined ribbon segment: body plus a rim fading to transparent on both edges. */
    private static void bandQuad(YingJieBrush brush, VertexConsumer consumer, Vec3 p0, Vec3 p1,
                                 Vec3 s0, Vec3 s1, double w0, double w1, int colour, float a0, float a1) {
        // The rim is 22% of the half-width but never under 0.012. For example, w 0.1 gives 0.022,
        // while w 0.04 would give 0.0088 and is raised to 0.012.
        double rim0 = Math.max(0.012, w0 * 0.22);
        double rim1 = Math.max(0.012, w1 * 0.22);
        Vec3 i0 = s0.m_82490_(w0);
        Vec3 i1 = s1.m_82490_(w1);
        Vec3 o0 = s0.m_82490_(w0 + rim0);
        Vec3 o1 = s1.m_82490_(w1 + rim1);
        // Core quad spanning both half-widths at the point alphas; the next two quads run from
        // that edge out to the rim at alpha 0.
        brush.quad(consumer, p0.m_82549_(i0), colour, a0, p1.m_82549_(i1), colour, a1,
                p1.m_82546_(i1), colour, a1, p0.m_82546_(i0), colour, a0);
        brush.quad(consumer, p0.m_82549_(o0), colour, 0f, p1.m_82549_(o1), colour, 0f,
                p1.m_82549_(i1), colour, a1, p0.m_82549_(i0), colour, a0);
        brush.quad(consumer, p0.m_82546_(i0), colour, a0, p1.m_82546_(i1), colour, a1,
                p1.m_82546_(o1), colour, 0f, p0.m_82546_(o0), colour, 0f);
    }

    /** Brush pressure along a stroke: head, body, then tail. */
    public static float pressure(float t, float roche, float belly, float dry) {
        if (t < 0.12f) {
            return Mth.m_14179_(t / 0.12f, roche * 0.7f, roche);
        }
        if (t < 0.3f) {
            return Mth.m_14179_((t - 0.12f) / 0.18f, roche, belly);
        }
        // The tail fraction is raised to 1.4, so pressure stays near belly longer. At t 0.65 the
        // fraction 0.5 becomes about 0.38.
        return Mth.m_14179_((float) Math.pow((t - 0.3f) / 0.7f, 1.4), belly, dry);
    }

    // =====================================================================================
    // Enso and talisman.
    // =====================================================================================

    /**
     * The enso: one slightly wobbling arc stroke from {@code gapFrom} over {@code gapSpan}
     * radians around the centre in the u/v plane.
     */
    public static void enso(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double radius, double width,
                            double gapFrom, double gapSpan, float seen, float alpha, long seed, Vec3 confine) {
        // Point count grows with arc length and is kept between 16 and 96; gapSpan 5 and radius 2
        // give 30 points.
        int count = Mth.m_14045_((int) (gapSpan * radius * 3.0), 16, 96);
        Vec3[] points = new Vec3[count];
        float[] widths = new float[count];
        for (int i = 0; i < count; i++) {
            // t runs 0..1 along the arc, which spans gapSpan radians starting at gapFrom.
            float t = i / (float) (count - 1);
            double angle = gapFrom + gapSpan * t;
            // A ±1.2% ripple five times per turn, shifted by the seed, plus a 2% outward drift by
            // the end, keeps the circle from closing exactly on itself.
            double wobble = 1.0 + 0.012 * Math.sin(angle * 5.0 + seed) + 0.02 * t;
            points[i] = centre.m_82549_(u.m_82490_(Math.cos(angle) * radius * wobble))
                    .m_82549_(v.m_82490_(Math.sin(angle) * radius * wobble));
            widths[i] = (float) (width * pressure(t, 1.25f, 0.9f, 0.35f));
        }
        // seen goes in as the reveal, so the arc is drawn on progressively. A third of the stroke
        // at the end is dry.
        stroke(brush, points, widths, count, INK, alpha, 0.34f, seed, seen, confine);
    }

    /**
     * A paper talisman: an upright slip that bends with {@code sway} toward its top, with a
     * cinnabar frame and script. {@code burn} 0..1 burns it away from the base upward.
     */
    public static void talisman(YingJieBrush brush, Vec3 base, Vec3 u, Vec3 v, double width, double height,
                                float sway, float alpha, long seed, float burn) {
        if (alpha <= 0.003f) {
            return;
        }
        // Eight rows; each row i runs between left[i]/right[i] and left[i + 1]/right[i + 1], with
        // index 0 at the base.
        int rows = 8;
        Vec3[] left = new Vec3[rows + 1];
        Vec3[] right = new Vec3[rows + 1];
        // A unit depth direction derived from u and v, used to bend the slip out of its own plane.
        Vec3 depth = u.m_82537_(v).m_82541_();
        for (int i = 0; i <= rows; i++) {
            double t = i / (double) rows;
            // The bend grows with t squared, so the base stays put and the top moves most; it also
            // slides by 0.4 of that along u.
            double lift = sway * t * t * 0.25;
            Vec3 mid = base.m_82549_(v.m_82490_(height * t)).m_82549_(depth.m_82490_(lift)).m_82549_(u.m_82490_(lift * 0.4));
            left[i] = mid.m_82546_(u.m_82490_(width * 0.5));
            right[i] = mid.m_82549_(u.m_82490_(width * 0.5));
        }
        // Paper panel with alternately shaded rows; burnt rows are skipped.
        float ebb = burn * rows;
        for (int i = 0; i < rows; i++) {
            // Burn 0.3 gives ebb 2.4, so rows 0 and 1 are skipped. Row 2 is still drawn whole
            // although it is partly burnt.
            if (i + 1 <= ebb) {
                continue;
            }
            // The shade is only on each odd row's lower edge; every top edge is PAPER, so shaded
            // rows blend upward.
            int tone = (i & 1) == 0 ? PAPER : YingJieBrush.blend(PAPER, PAPER_SHADE, 0.35f);
            brush.quad(brush.matter, left[i], tone, alpha, right[i], tone, alpha, right[i + 1], PAPER, alpha, left[i + 1], PAPER, alpha);
        }
        // Thin cinnabar frame lines along the unburnt rows.
        int lo = Math.min(rows, (int) Math.ceil(ebb));
        for (int i = lo; i < rows; i++) {
            brush.line(brush.matter, inset(left[i], right[i], 0.12), inset(left[i + 1], right[i + 1], 0.12), width * 0.018, CINNABAR, alpha * 0.85f);
            brush.line(brush.matter, inset(right[i], left[i], 0.12), inset(right[i + 1], left[i + 1], 0.12), width * 0.018, CINNABAR, alpha * 0.85f);
        }
        // The script: the first segment of each polyline in ink, the rest in cinnabar; burnt segments are skipped.
        for (float[] segment : SealGlyphs.talisman(seed)) {
            // Each polyline is a flat x, y list; consecutive pairs form one line piece.
            for (int j = 0; j + 3 < segment.length; j += 2) {
                // y 1 lies at the base (see onPaper), so 1 - y is the height fraction. A piece is
                // dropped once either end lies at or below the burn height.
                if (1f - segment[j + 1] <= burn || 1f - segment[j + 3] <= burn) {
                    continue;
                }
                Vec3 a = onPaper(left, right, rows, segment[j], segment[j + 1]);
                Vec3 b = onPaper(left, right, rows, segment[j + 2], segment[j + 3]);
                // Only the piece with j == 0 is drawn in ink.
                brush.line(brush.matter, a, b, width * 0.045, j == 0 ? INK : CINNABAR, alpha * 0.95f);
            }
        }
        // A glowing seam along the burn line.
        if (burn > 0f && burn < 1f) {
            // At ebb 2.4 the seam sits 40% of the way from edge 2 to edge 3; the index is clamped
            // so it never passes the top edge.
            Vec3 seamA = left[Math.min(rows, (int) ebb)].m_165921_(left[Math.min(rows, (int) ebb + 1)], ebb % 1f);
            Vec3 seamB = right[Math.min(rows, (int) ebb)].m_165921_(right[Math.min(rows, (int) ebb + 1)], ebb % 1f);
            brush.line(brush.glow, seamA, seamB, width * 0.08, CINNABAR_GLOW, alpha);
        }
    }

    private static Vec3 inset(Vec3 edge, Vec3 opposite, double amount) {
        // Moves amount (0.12) of the way from one edge toward the opposite one, keeping the frame
        // inside the paper.
        return edge.m_165921_(opposite, amount);
    }

    private static Vec3 onPaper(Vec3[] left, Vec3[] right, int rows, float x, float y) {
        // Maps y 1 to row 0 at the base and y 0 to row 8 at the top. The row clamp keeps y 0 on
        // row 7 with f 1, which is the top edge.
        float row = (1f - y) * rows;
        int i = Mth.m_14045_((int) row, 0, rows - 1);
        float f = row - i;
        Vec3 l = left[i].m_165921_(left[i + 1], f);
        Vec3 r = right[i].m_165921_(right[i + 1], f);
        // x 0..1 maps to 18%..82% of the way from left to right, leaving a margin inside the
        // frame.
        return l.m_165921_(r, 0.18 + x * 0.64);
    }

    /**
     * The seal: a worn red square with a paper-coloured inner border, four seal-script cells and a
     * few worn spots, with an optional cinnabar glow.
     */
    public static void seal(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double size,
                            float alpha, long seed, boolean celebrate) {
        if (alpha <= 0.003f || size <= 0.0) {
            return;
        }
        double half = size * 0.5;
        // The worn outline: each rim point pulled in a little per seed, corners a bit more.
        int perSide = 4;
        // Sixteen rim points, four per side, plus a copy of the first so the fan closes.
        Vec3[] rim = new Vec3[perSide * 4 + 1];
        for (int i = 0; i < perSide * 4; i++) {
            // Edge 0 runs along v = -1 with x rising, and the other edges follow in turn, walking
            // around the square.
            int edge = i / perSide;
            double t = (i % perSide) / (double) perSide;
            double x; double y;
            switch (edge) {
                case 0 -> { x = -1 + 2 * t; y = -1; }
                case 1 -> { x = 1; y = -1 + 2 * t; }
                case 2 -> { x = 1 - 2 * t; y = 1; }
                default -> { x = -1; y = 1 - 2 * t; }
            }
            // Every rim point shrinks by a hashed amount up to 3.5%, and each corner point (i
            // divisible by 4) shrinks by another 5%, which rounds the corners.
            double wear = 1.0 - 0.035 * YingJieBrush.hash(seed, 400 + i) - (i % perSide == 0 ? 0.05 : 0.0);
            rim[i] = centre.m_82549_(u.m_82490_(x * half * wear)).m_82549_(v.m_82490_(y * half * wear));
        }
        rim[rim.length - 1] = rim[0];
        brush.fan(brush.matter, centre, rim, rim.length, SEAL_CORE, 0.9f * alpha, SEAL_EDGE, 0.86f * alpha);
        // The inner border in paper colour.
        double strokeHalf = half * 0.8;
        Vec3 a = centre.m_82549_(u.m_82490_(-strokeHalf)).m_82549_(v.m_82490_(-strokeHalf));
        Vec3 b = centre.m_82549_(u.m_82490_(strokeHalf)).m_82549_(v.m_82490_(-strokeHalf));
        Vec3 c = centre.m_82549_(u.m_82490_(strokeHalf)).m_82549_(v.m_82490_(strokeHalf));
        Vec3 d = centre.m_82549_(u.m_82490_(-strokeHalf)).m_82549_(v.m_82490_(strokeHalf));
        double line = size * 0.022;
        brush.line(brush.matter, a, b, line, PAPER, 0.9f * alpha);
        brush.line(brush.matter, b, c, line, PAPER, 0.9f * alpha);
        brush.line(brush.matter, c, d, line, PAPER, 0.9f * alpha);
        brush.line(brush.matter, d, a, line, PAPER, 0.9f * alpha);
        // Four seal-script cells.
        double cell = strokeHalf * 0.92;
        for (int quad = 0; quad < 4; quad++) {
            // Quads 0 and 1 lie on +u and 2 and 3 on -u; even quads lie on -v and odd ones on +v.
            double qu = (quad < 2 ? 0.5 : -0.5) * cell;
            double qv = (quad % 2 == 0 ? -0.5 : 0.5) * cell;
            Vec3 cellCentre = centre.m_82549_(u.m_82490_(qu)).m_82549_(v.m_82490_(qv));
            double glyph = cell * 0.78;
            // Seed * 7 + quad gives each cell its own glyph. Glyph coordinates are shifted by 0.5
            // so that 0.5 lands on the cell centre.
            for (float[] segment : SealGlyphs.seal(seed * 7L + quad)) {
                for (int j = 0; j + 3 < segment.length; j += 2) {
                    Vec3 p0 = cellCentre.m_82549_(u.m_82490_((segment[j] - 0.5) * glyph)).m_82549_(v.m_82490_((segment[j + 1] - 0.5) * glyph));
                    Vec3 p1 = cellCentre.m_82549_(u.m_82490_((segment[j + 2] - 0.5) * glyph)).m_82549_(v.m_82490_((segment[j + 3] - 0.5) * glyph));
                    brush.line(brush.matter, p0, p1, size * 0.03, PAPER, 0.92f * alpha);
                }
            }
        }
        // Five small paper-coloured spots where the stone is worn.
        for (int cut = 0; cut < 5; cut++) {
            // Spot positions use hash keys 450..454 and 460..464, apart from the rim keys
            // 400..415, and stay within 90% of the half-size.
            Vec3 at = centre.m_82549_(u.m_82490_(YingJieBrush.signedHash(seed, 450 + cut) * half * 0.9))
                    .m_82549_(v.m_82490_(YingJieBrush.signedHash(seed, 460 + cut) * half * 0.9));
            brush.disc(brush.matter, at, u, v, size * (0.012 + 0.012 * YingJieBrush.hash(seed, 470 + cut)),
                    PAPER, 0.6f * alpha, PAPER, 0f);
        }
        // The glow is drawn into brush.glow on top of the seal, only when celebrate is set.
        if (celebrate) {
            brush.sprite(brush.glow, centre, size * 0.85, CINNABAR_GLOW, 0.14f * alpha);
        }
    }

    // =====================================================================================
    // Taiji and trigrams.
    // =====================================================================================

    /** The Taiji: an s-curve splitting the disc into paper yang and ink yin, with the two eyes and an ink ring. */
    public static void taiji(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double radius,
                             double spin, float alpha, long seed, Vec3 confine) {
        if (alpha <= 0.003f || radius <= 0.0) {
            return;
        }
        double cosSpin = Math.cos(spin);
        double sinSpin = Math.sin(spin);
        // Rotates the u/v pair by spin, so the figure turns without changing the caller's axes.
        Vec3 nu = u.m_82490_(cosSpin).m_82549_(v.m_82490_(sinSpin));
        Vec3 nv = v.m_82490_(cosSpin).m_82546_(u.m_82490_(sinSpin));
        // The scanline count grows with radius and is kept between 24 and 64.
        int rows = Mth.m_14045_((int) (radius * 14.0), 24, 64);
        double half = radius * 0.5;
        Vec3 lastLeft = null;
        Vec3 lastMid = null;
        Vec3 lastRight = null;
        for (int i = 0; i <= rows; i++) {
            // py sweeps from -radius to +radius along the rotated v axis; halfWidth is the disc's
            // half chord at that height.
            double py = -radius + 2.0 * radius * i / rows;
            double halfWidth = Math.sqrt(Math.max(0, radius * radius - py * py));
            // Below the centre the seam follows the +nu side of a half-radius circle centred at
            // -half; above it follows the -nu side of one centred at +half. At radius 1 and py
            // -0.5, paper spans -0.866..0.5 and ink spans 0.5..0.866.
            double seam = py < 0
                    ? Math.sqrt(Math.max(0, half * half - (py + half) * (py + half)))
                    : -Math.sqrt(Math.max(0, half * half - (py - half) * (py - half)));
            Vec3 l = centre.m_82549_(nu.m_82490_(-halfWidth)).m_82549_(nv.m_82490_(py));
            Vec3 m = centre.m_82549_(nu.m_82490_(seam)).m_82549_(nv.m_82490_(py));
            Vec3 r = centre.m_82549_(nu.m_82490_(halfWidth)).m_82549_(nv.m_82490_(py));
            // Each scanline after the first closes two quads with the previous one: paper from the
            // left edge to the seam, ink from the seam to the right edge.
            if (lastLeft != null) {
                brush.quad(brush.matter, lastLeft, PAPER, 0.88f * alpha, lastMid, PAPER, 0.88f * alpha, m, PAPER, 0.88f * alpha, l, PAPER, 0.88f * alpha);
                brush.quad(brush.matter, lastMid, INK, 0.95f * alpha, lastRight, INK, 0.95f * alpha, r, INK, 0.95f * alpha, m, INK, 0.95f * alpha);
            }
            lastLeft = l;
            lastMid = m;
            lastRight = r;
        }
        // The two eyes, lifted slightly off the plane along the normal.
        Vec3 pop = confine == null ? Vec3.f_82478_ : confine.m_82490_(0.004);
        for (int eye = 0; eye < 2; eye++) {
            // The paper eye sits at +half, inside the mostly ink upper half, and the ink eye at
            // -half, inside the paper lower half.
            Vec3 eyeCentre = centre.m_82549_(nv.m_82490_(eye == 0 ? half : -half)).m_82549_(pop);
            int tone = eye == 0 ? PAPER : INK;
            int arc = 32;
            Vec3[] eyePoly = new Vec3[arc + 1];
            // 33 points, the last equal to the first at a full turn, so the fan closes; each eye
            // is radius / 6.5 across.
            for (int i = 0; i <= arc; i++) {
                double a = (float) (Math.PI * 2.0) * i / arc;
                eyePoly[i] = eyeCentre.m_82549_(nu.m_82490_(Math.cos(a) * radius / 6.5)).m_82549_(nv.m_82490_(Math.sin(a) * radius / 6.5));
            }
            brush.fan(brush.matter, eyeCentre, eyePoly, eyePoly.length, tone, 0.95f * alpha, tone, 0.95f * alpha);
        }
        // The outer ink ring.
        enso(brush, centre.m_82549_(pop), nu, nv, radius * 1.04, radius * 0.05, spin + 0.4, 6.03185806274414, 1f, 0.95f * alpha, seed, confine);
    }

    /** A trigram: three lines along v, bit 0 the first; a set bit draws a solid line (yang), a clear bit a broken one (yin). */
    public static void trigram(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double span, double gap, int bits,
                               float alpha, Vec3 confine) {
        for (int line = 0; line < 3; line++) {
            Vec3 at = centre.m_82549_(v.m_82490_((line - 1) * gap * 2.4));
            boolean yang = (bits & (1 << line)) != 0;
            if (yang) {
                inkBar(brush, at.m_82546_(u.m_82490_(span * 0.5)), at.m_82549_(u.m_82490_(span * 0.5)), gap, alpha, confine);
            } else {
                // A broken line leaves out the middle 16% of span between two bars.
                inkBar(brush, at.m_82546_(u.m_82490_(span * 0.5)), at.m_82546_(u.m_82490_(span * 0.08)), gap, alpha, confine);
                inkBar(brush, at.m_82549_(u.m_82490_(span * 0.08)), at.m_82549_(u.m_82490_(span * 0.5)), gap, alpha, confine);
            }
        }
    }

    private static void inkBar(YingJieBrush brush, Vec3 start, Vec3 end, double gap, float alpha, Vec3 confine) {
        // Three points are enough because the bar is straight; the widths taper from 0.55 to 0.42
        // of gap.
        Vec3[] points = {start, start.m_165921_(end, 0.5), end};
        float[] widths = {(float) (gap * 0.55), (float) (gap * 0.5), (float) (gap * 0.42)};
        // Dryness 0 and reveal 1 give a solid, fully drawn bar with no bristles.
        stroke(brush, points, widths, 3, INK, alpha, 0f, 0L, 1f, confine);
    }

    // =====================================================================================
    // Splash, specks and curls.
    // =====================================================================================

    /** An ink splash: a jagged blot and a scatter of drops around it. */
    public static void splash(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double radius,
                              float spread, float alpha, long seed) {
        if (alpha <= 0.003f) {
            return;
        }
        int points = 11;
        // 22 outline points around the centre plus a closing copy for the fan.
        Vec3[] blob = new Vec3[points * 2 + 1];
        for (int i = 0; i <= points * 2; i++) {
            double a = (float) (Math.PI * 2.0) * i / (points * 2);
            double jag = 0.55 + YingJieBrush.hash(seed, i) * 0.35;
            // Odd points reach out as spikes scaled by spread. Even points, set just below, form
            // the inner valleys.
            double reach = (i % 2 == 0 ? jag : 0.95 + YingJieBrush.hash(seed, i) * 0.9) * radius * spread;
            if (i % 2 == 0) {
                // Valleys keep 60% of their reach even at spread 0, while spikes collapse to the
                // centre, so a zero spread still leaves a small blot.
                reach = radius * (0.5 + YingJieBrush.hash(seed, i) * 0.25) * (0.6 + 0.4 * spread);
            }
            blob[i] = centre.m_82549_(u.m_82490_(Math.cos(a) * reach)).m_82549_(v.m_82490_(Math.sin(a) * reach));
        }
        brush.fan(brush.matter, centre, blob, blob.length, INK, alpha, INK, alpha * 0.85f);
        for (int drop = 0; drop < 9; drop++) {
            // Drop hash keys 50..58, 60..68 and 70..78 do not overlap each other or the outline
            // keys 0..22.
            double a = YingJieBrush.hash(seed, 50 + drop) * (float) (Math.PI * 2.0);
            // Drops land 1.4 to 2.8 radii out, scaled by spread, so they fall outside the blot.
            double reach = radius * (1.4 + YingJieBrush.hash(seed, 60 + drop) * 1.4) * spread;
            Vec3 at = centre.m_82549_(u.m_82490_(Math.cos(a) * reach)).m_82549_(v.m_82490_(Math.sin(a) * reach));
            double size = radius * (0.06 + YingJieBrush.hash(seed, 70 + drop) * 0.1);
            brush.disc(brush.matter, at, u, v, size, INK, alpha, INK, alpha * 0.7f);
        }
    }

    /** Dark ink specks scattered around the centre, moving outward and fading as {@code sink} grows. */
    public static void specks(YingJieBrush brush, Vec3 centre, double radius, int count, float sink,
                              float alpha, long seed) {
        if (alpha <= 0.003f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // The vector is not normalised, so specks lie at different distances. The middle
            // component is shifted by 0.4, making specks lean toward positive y.
            Vec3 dir = new Vec3(YingJieBrush.signedHash(seed, i * 3), YingJieBrush.signedHash(seed, i * 3 + 1) * 0.6 + 0.4, YingJieBrush.signedHash(seed, i * 3 + 2));
            // At sink 0 specks sit at 0.3 of the radius, then drift outward linearly as sink
            // grows.
            Vec3 at = centre.m_82549_(dir.m_82490_(radius * (0.3 + sink)));
            double size = 0.03 + YingJieBrush.hash(seed, 400 + i) * 0.05;
            // Alpha drops to 40% at sink 1.
            brush.blob(brush.matter, at, size * 0.6, size, INK, alpha * (1f - sink * 0.6f));
        }
    }

    /** A cloud-curl: two opposed spirals and a tail stroke. */
    public static void cloudCurl(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double radius,
                                 float alpha, long seed, Vec3 confine) {
        if (alpha <= 0.003f) {
            return;
        }
        spiral(brush, centre, u, v, radius, 2.6, alpha, seed, confine, 1.0);
        // The second spiral is 0.62 the size, 1.35 radii along u and slightly lower, and curls the
        // other way (handed -1).
        Vec3 twin = centre.m_82549_(u.m_82490_(radius * 1.35)).m_82549_(v.m_82490_(-radius * 0.25));
        spiral(brush, twin, u, v, radius * 0.62, 2.2, alpha, seed + 7L, confine, -1.0);
        // A tapering tail trailing off below and behind the first spiral.
        int count = 14;
        Vec3[] tail = new Vec3[count];
        float[] widths = new float[count];
        for (int i = 0; i < count; i++) {
            float t = i / (float) (count - 1);
            // The tail runs along -u from 0.2 to 2.6 radii, sitting 0.95 radii below the centre at
            // its ends and 0.7 below at its middle.
            tail[i] = centre.m_82549_(u.m_82490_(-radius * (0.2 + 2.4 * t))).m_82549_(v.m_82490_(-radius * (0.95 - 0.25 * Math.sin(t * Math.PI))));
            widths[i] = (float) (radius * 0.16 * pressure(t, 1.1f, 0.8f, 0.25f));
        }
        // Half of the tail is dry, so it breaks into bristles. The seeds differ from the spirals'
        // (seed + 3 versus seed and seed + 7).
        stroke(brush, tail, widths, count, INK, alpha, 0.5f, seed + 3L, 1f, confine);
    }

    private static void spiral(YingJieBrush brush, Vec3 centre, Vec3 u, Vec3 v, double radius, double turns,
                               float alpha, long seed, Vec3 confine, double handed) {
        int count = 26;
        Vec3[] points = new Vec3[count];
        float[] widths = new float[count];
        for (int i = 0; i < count; i++) {
            float t = i / (float) (count - 1);
            // The angle starts a quarter turn in and sweeps turns × π radians; handed -1 flips the
            // angle, mirroring the curl across u.
            double a = handed * (Math.PI * 0.5 + t * turns * Math.PI);
            // The radius shrinks to 22% of its start, winding inward.
            double reach = radius * (1.0 - 0.78 * t);
            points[i] = centre.m_82549_(u.m_82490_(Math.cos(a) * reach)).m_82549_(v.m_82490_(Math.sin(a) * reach));
            widths[i] = (float) (radius * 0.15 * pressure(t, 1f, 0.9f, 0.4f));
        }
        stroke(brush, points, widths, count, INK, alpha, 0.25f, seed, 1f, confine);
    }

    /** Resamples a polyline into {@code count} points spaced evenly by arc length. */
    public static Vec3[] resample(List<Vec3> polyline, int count) {
        Vec3[] result = new Vec3[count];
        double total = 0;
        // lengths[i] holds the cumulative length up to point i; lengths[0] stays 0.
        double[] lengths = new double[polyline.size()];
        for (int i = 1; i < polyline.size(); i++) {
            total += polyline.get(i).m_82554_(polyline.get(i - 1));
            lengths[i] = total;
        }
        for (int i = 0; i < count; i++) {
            // Targets are evenly spaced from 0 to the total length, so the first and last results
            // land on the polyline's ends.
            double target = total * i / (count - 1);
            int j = 1;
            // Finds the first vertex whose cumulative length reaches the target, stopping at the
            // last vertex.
            while (j < polyline.size() - 1 && lengths[j] < target) {
                j++;
            }
            double span = lengths[j] - lengths[j - 1];
            // A zero-length piece (repeated vertices) takes its start point. For (0,0,0), (1,0,0),
            // (3,0,0) and count 4, target 2 falls in the second piece at f 0.5, giving (2,0,0).
            double f = span < 1e-9 ? 0 : (target - lengths[j - 1]) / span;
            result[i] = polyline.get(j - 1).m_165921_(polyline.get(j), f);
        }
        return result;
    }
}
