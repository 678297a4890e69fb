/*
 * Builds each frame of an animated sword-slash effect as coloured triangles, as a pure function of
 * style, step, age and seed, with no shared mutable state. emit() rejects ages outside the style's
 * lifetime, then dispatches to one routine per style. Each routine samples the curved centre line
 * from path() at fractions u in [0,1] and derives per-segment opacity from smoothstep windows and
 * Gaussian pulses over age. Strokes go through line(), fills go through quad(), and quad() splits
 * every four-corner shape into two triangles for the Sink.
 */
package com.example.mymod.sword.client;

/**
 * Procedural geometry for the Celestial Rift Slash styles.
 *
 *   CLEAR       opening rift seam drawn as a portal quad with glowing edges
 *   SILK        folding silk sheets with gold/white hems and trailing ribbons
 *   PRISM       cells of a prism blade that later fracture apart
 *   ASTRAL      linked star cores with pulsing rays
 *   DISJUNCTION a straight cut, plus a skewed cross cut on step 3
 *
 * The client calls emit() once per frame with the elapsed age in seconds;
 * all output is delivered as triangles to the given sink.
 */
public final class CelestialRiftSlashGeometry {
    /** Style values. */
    public static final int CLEAR = 0;
    public static final int SILK = 1;
    public static final int PRISM = 2;
    public static final int ASTRAL = 3;
    /**
     * Any style value other than 1 to 4, CLEAR included, falls through to the boundary() seam in
     * emit().
     */
    public static final int DISJUNCTION = 4;

    /** Shared palette: white, blue, gold. */
    public static final int WHITE = 0xEAF5FF;
    /**
     * The colours carry no alpha byte; opacity always travels separately as a double.
     */
    public static final int BLUE = 0x79B8EE;
    public static final int GOLD = 0xE9C69A;

    /**
     * Only boundary() uses this count; the other styles hard-code their own sample counts (32, 24,
     * or the prism cell count).
     */
    public static final int SEGMENTS = 40;

    /**
     * Immutable, so add() and lerp() return new points and a shared point such as silk's ribbon
     * root can be offset repeatedly. lerp() does not clamp t: t=0 gives this point and t=1 gives
     * other.
     */
    public record Point(double x, double y, double z) {
        public Point add(double dx, double dy, double dz) { return new Point(x + dx, y + dy, z + dz); }
        public Point lerp(Point other, double t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
        }
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * alpha arrives clamped to [0,1] by quad(). portal is true only for boundary()'s filled
         * seam quad.
         */
        void triangle(Point a, Point b, Point c, int rgb, double alpha, boolean portal);
    }

    private CelestialRiftSlashGeometry() { }

    /** Lifetime in seconds of a slash for the given step. */
    public static double duration(int step) {
        // Only step 3 gets the longer life; every other step value, including invalid ones, gets
        // 5.8.
        return step == 3 ? 8.5 : 5.8;
    }

    /** Lifetime in seconds; PRISM runs longer than the other styles. */
    public static double duration(int style, int step) {
        // emit() uses this overload both for its range check and for the life passed to each
        // style.
        if (style == PRISM) return step == 3 ? 8.6 : 6.8;
        return duration(step);
    }

    /**
     * Smoothstep 3t²−2t³ after clamping, so 0.5 maps to 0.5 and 0.25 maps to 0.15625. Callers pass
     * (x − start) / width to ramp from 0 to 1 over [start, start + width].
     */
    public static double smooth(double value) {
        double t = clamp(value);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }

    /** Only the CLEAR style draws the portal quad. */
    public static boolean usesPortal(int style) { return style == CLEAR; }

    /**
     * Shared alpha curve: fade in, hold, then fade out over the last 60% of the life.
     * Returns 0 outside [0, life).
     */
    public static double envelope(double age, double life) {
        // Fade-in lasts 0.32 s; fade-out runs from 0.4·life to life. With life 5.8, age 0.16 gives
        // 0.5 and age 4.06 gives 1 − smooth(0.5) = 0.5. A life of zero or less yields 0 for every
        // age.
        if (age < 0 || age >= life) return 0;
        double fall = smooth((age - life * 0.4) / (life * 0.6));
        return smooth(age / 0.32) * (1.0 - fall);
    }

    /** Rasterize one frame of this style's slash into the sink. */
    public static void emit(int style, int step, double age, long seed, Sink sink) {
        // NaN, infinite, zero and negative ages draw nothing, as does any age at or past the
        // style's lifetime.
        if (!Double.isFinite(age) || age <= 0 || age >= duration(style, step)) return;
        double life = duration(style, step);
        switch (style) {
            case SILK -> silk(sink, age, life, step);
            case PRISM -> prism(sink, age, life, step);
            case ASTRAL -> astral(sink, age, life, step, seed);
            case DISJUNCTION -> disjunction(sink, age, life, step);
            default -> boundary(sink, age, life, step);
        }
    }

    /**
     * Runs from (−1,0,0) to (1,0,0), bulging up by arc and back by 0.10 at the middle; u=0.5 on
     * step 1 gives (0, 0.19, −0.10). Step 3 is flatter.
     */
    private static Point path(double u, int step) {
        double arc = step == 3 ? 0.09 : 0.19;
        double wave = Math.sin(Math.PI * u);
        return new Point(-1.0 + 2.0 * u, arc * wave, -0.10 * wave);
    }

    /**
     * Delays each point by 0.95 s per unit of u, so the far end (u=1) starts 0.95 s after the near
     * end.
     */
    private static double local(double age, double u) {
        return age - u * 0.95;
    }

    /** Opening amount of the seam at u, travelling along the path and tapered at both ends. */
    private static double opening(double age, double u, double life) {
        double local = local(age, u);
        // Shortening the envelope life by the same 0.95 s makes the last point (u=1) finish
        // exactly when the whole slash ends.
        double fade = envelope(local, life - 0.95);
        double phase = Math.sin(Math.PI * u);
        // The sine zeroes both ends. The 0.55 power widens the taper, and max() keeps pow() from
        // receiving a negative base, which would give NaN.
        return fade * Math.pow(Math.max(0.0, phase), 0.55);
    }

    private static void boundary(Sink s, double age, double life, int step) {
        // width is a half-height: each edge sits at ±opening·width from the path.
        double width = step == 3 ? 0.150 : 0.095;
        for (int i = 0; i < SEGMENTS; i++) {
            double u0 = i / (double) SEGMENTS;
            double u1 = (i + 1) / (double) SEGMENTS;
            double o0 = opening(age, u0, life);
            double o1 = opening(age, u1, life);
            // Skips segments where both ends are almost closed, so fully closed stretches emit
            // nothing.
            if (o0 + o1 < 0.002) continue;
            Point p0 = path(u0, step), p1 = path(u1, step);
            // Filled portal quad between the two edges of the seam.
            quad(s, p0.add(0, o0 * width, 0), p1.add(0, o1 * width, 0),
                p1.add(0, -o1 * width, 0), p0.add(0, -o0 * width, 0), WHITE, 1.0, true);
            // Each edge gets a wide, faint blue stroke under a narrow white one. With o0 + o1 at
            // most 2, their alphas peak at 0.34 and 0.86.
            for (int side : new int[] { -1, 1 }) {
                Point a = p0.add(0, side * o0 * width, 0);
                Point b = p1.add(0, side * o1 * width, 0);
                line(s, a, b, 0.024, BLUE, 0.17 * (o0 + o1));
                line(s, a, b, 0.007, WHITE, 0.43 * (o0 + o1));
            }
        }
    }

    private static void silk(Sink s, double age, double life, int step) {
        // Silk timing is in fractions of life, not seconds.
        double age01 = age / life;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 32; i++) {
                double u0 = i / 32.0, u1 = (i + 1) / 32.0;
                // The far end lags by 0.15 of life, matching the stagger inside silkFold().
                double delay = age01 - u0 * 0.15;
                // Fades in over 0.07 and fades out between delay 0.52 and 0.83.
                double alpha = smooth(delay / 0.07) * (1.0 - smooth((delay - 0.52) / 0.31));
                // Gaussian highlight peaking at delay 0.18 with width 0.065.
                double glint = Math.exp(-Math.pow((delay - 0.18) / 0.065, 2.0));
                // Four bands span the sheet from hem (0) to front (1). Bands 0–1 and 2–3 use
                // different colours, and each band is 12% dimmer than the one before.
                for (int band = 0; band < 4; band++) {
                    double b0 = band / 4.0, b1 = (band + 1) / 4.0;
                    quad(s, silkFold(u0, b0, side, age01, step), silkFold(u1, b0, side, age01, step),
                        silkFold(u1, b1, side, age01, step), silkFold(u0, b1, side, age01, step),
                        band > 1 ? 0xC9BEAC : 0x555872, alpha * (0.07 + 0.12 * glint) * (1.0 - band * 0.12), false);
                }
                // Three strokes per segment: a gold hem at band 0, a white front edge at band 1,
                // and a gold crease at band 0.65 that shows only while the glint is lit.
                Point top0 = silkFold(u0, 0, side, age01, step), top1 = silkFold(u1, 0, side, age01, step);
                line(s, top0, top1, 0.006, GOLD, alpha * (0.65 + 0.25 * glint));
                Point front0 = silkFold(u0, 1, side, age01, step), front1 = silkFold(u1, 1, side, age01, step);
                line(s, front0, front1, 0.004, WHITE, alpha * (0.30 + 0.60 * glint));
                Point center0 = silkFold(u0, 0.65, side, age01, step), center1 = silkFold(u1, 0.65, side, age01, step);
                line(s, center0, center1, 0.003, GOLD, alpha * glint * 0.45);
            }
        }
        // Thin ribbons pulled off the front edge; step 3 draws more of them.
        int ribbons = step == 3 ? 4 : 2;
        for (int ribbon = 0; ribbon < ribbons; ribbon++) {
            // Ribbons sit at u = 0.20, 0.36, 0.52, 0.68 and alternate sides, starting with +1.
            double u = 0.20 + ribbon * 0.16;
            double side = ribbon % 2 == 0 ? 1.0 : -1.0;
            double delay = age01 - u * 0.15;
            // Reveal runs over delay 0.30–0.40 and spreading over 0.34–0.74; the ribbon fades out
            // over 0.65–0.85.
            double reveal = smooth((delay - 0.30) / 0.10);
            double spread = smooth((delay - 0.34) / 0.40);
            double alpha = reveal * (1.0 - smooth((delay - 0.65) / 0.20));
            // Anchored on the sheet's front edge (band 1), so ribbons follow the fold and
            // collapse.
            Point root = silkFold(u, 1.0, (int) side, age01, step);
            for (int knot = 0; knot < 12; knot++) {
                double j0 = knot / 12.0, j1 = (knot + 1) / 12.0;
                Point a = root.add(0.22 * j0 * spread, side * 0.10 * Math.sin(j0 * Math.PI * 1.5) * spread, 0.045 * j0 * spread);
                Point b = root.add(0.22 * j1 * spread, side * 0.10 * Math.sin(j1 * Math.PI * 1.5) * spread, 0.045 * j1 * spread);
                // Width and alpha taper linearly, reaching 1/12 of their start at the final knot.
                line(s, a, b, 0.004 * (1.0 - j0), WHITE, 0.60 * alpha * (1.0 - j0));
            }
        }
    }

    /**
     * The age parameter is the 0–1 fraction from silk(). The sheet opens over 0.08, folds over
     * 0.12–0.57 and collapses over 0.52–0.84, all staggered by 0.15·u.
     */
    private static Point silkFold(double u, double band, int side, double age, int step) {
        double local = age - u * 0.15;
        double open = smooth(local / 0.08);
        double fold = smooth((local - 0.12) / 0.45);
        double collapse = smooth((local - 0.52) / 0.32);
        double eased = Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.65);
        double baseWidth = step == 3 ? 0.30 : 0.22;
        // Collapse shrinks the width to 7%, not to zero.
        double width = baseWidth * eased * open * (1.0 - 0.93 * collapse);
        // Bend angle in radians. At full fold, band 1 reaches 3.4 rad, past π, so the front edge
        // curls back over the seam: sin(3.4) ≈ −0.26 and 1 − cos(3.4) ≈ 1.97.
        double curve = band * (1.0 + fold * 2.4);
        Point base = path(u, step);
        double lift = width * Math.sin(curve);
        return base.add(0.07 * collapse, side * (0.026 * eased * open + lift),
            width * (1.0 - Math.cos(curve)) * 0.55);
    }

    private static void prism(Sink s, double age, double life, int step) {
        // The second half of the emit life is remapped onto the animation's own length.
        double animLife = step == 3 ? 8.0 : 6.2;
        double half = animLife * 0.5;
        // Maps emit life onto animLife so that age01 reaches exactly 1 at the end. Step 1: life
        // 6.8, half 3.1; age 6.8 maps to 3.1 + 3.7·3.1/3.7 = 6.2.
        if (age > half) age = half + (age - half) * (animLife - half) / (life - half);
        life = animLife;
        double age01 = age / life;
        int cells = step == 3 ? 10 : 8;
        for (int cell = 0; cell < cells; cell++) {
            // The cell's centre fraction drives its staggered timing and its fracture pivot.
            double mid = (cell + 0.5) / cells;
            double impact = prismFracture(age01, mid);
            double appear = smooth((age01 - mid * 0.11) / 0.055);
            // Dissolve begins at 0.66 + 0.12·mid and takes 0.20.
            double dissolve = 1.0 - smooth((age01 - 0.66 - mid * 0.12) / 0.20);
            double cellAlpha = appear * dissolve;
            if (cellAlpha < 0.001) continue;
            for (int side = -1; side <= 1; side += 2) {
                for (int strip = 0; strip < 3; strip++) {
                    // Each cell is cut into three strips along u, so the fill can follow the
                    // ripple.
                    double u0 = (cell + strip / 3.0) / cells;
                    double u1 = (cell + (strip + 1) / 3.0) / cells;
                    // The highlight front sits at u = 2.5·(age01 − 0.12), crossing u=0 at age01
                    // 0.12 and u=1 at 0.52.
                    double sweep = Math.exp(-Math.pow((u0 - (age01 - 0.12) * 2.5) / 0.10, 2.0));
                    // Flash centred on the same instant the cell starts fracturing.
                    double shock = Math.exp(-Math.pow((age01 - 0.46 - mid * 0.17) / 0.035, 2.0));
                    for (int band = 0; band < 3; band++) {
                        double b0 = band / 3.0, b1 = (band + 1) / 3.0;
                        Point a = prismPoint(u0, b0, side, age01, mid, step);
                        Point b = prismPoint(u1, b0, side, age01, mid, step);
                        Point cc = prismPoint(u1, b1, side, age01, mid, step);
                        Point d = prismPoint(u0, b1, side, age01, mid, step);
                        // Fill fades by up to 85% as the cell fractures.
                        quad(s, a, b, cc, d, band == 1 ? 0xBBCEDA : side > 0 ? 0x779CB9 : 0xA391B6,
                            cellAlpha * (0.075 + 0.12 * sweep + 0.08 * shock) * (1.0 - band * 0.17) * (1.0 - 0.85 * impact), false);
                    }
                    Point e = prismPoint(u0, 0, side, age01, mid, step), f = prismPoint(u1, 0, side, age01, mid, step);
                    Point g = prismPoint(u0, 1, side, age01, mid, step), h = prismPoint(u1, 1, side, age01, mid, step);
                    line(s, e, f, 0.005, WHITE, cellAlpha * (0.48 + 0.40 * sweep));
                    line(s, g, h, 0.0035, WHITE, cellAlpha * (0.16 + 0.60 * sweep + 0.18 * shock) * (1.0 - 0.75 * impact));
                    double dispersion = 0.009 + 0.014 * sweep;
                    // Coloured fringe just outside the front edge, pushed further out while the
                    // sweep passes.
                    Point e2 = g.add(0, side * dispersion, 0.007), f2 = h.add(0, side * dispersion, 0.007);
                    line(s, e2, f2, 0.004, side > 0 ? 0x84DCEB : 0xEDADD9, cellAlpha * (0.25 + 0.50 * sweep) * (1.0 - 0.65 * impact));
                }
                // The divider at the cell's leading boundary appears after 0.38 + 0.17·mid and is
                // gone once impact reaches 1.
                double unity = smooth((age01 - 0.38 - mid * 0.17) / 0.08);
                Point p = prismPoint(cell / (double) cells, 0, side, age01, mid, step);
                Point q = prismPoint(cell / (double) cells, 1, side, age01, mid, step);
                line(s, p, q, 0.003, WHITE, cellAlpha * unity * 0.28 * (1.0 - impact));
                // The shard stroke exists only once fracture has begun; smooth() returns exactly 0
                // before then.
                if (impact > 0) {
                    Point broken = prismPoint(mid, 1.0, side, age01, mid, step).add(-0.065 * impact, -side * 0.015 * impact, -0.020 * impact);
                    Point tail = prismPoint(mid, 1.0, side, age01, mid, step);
                    line(s, broken, tail, 0.004 * (1.0 - impact * 0.8), WHITE, impact * cellAlpha * 0.50);
                }
            }
        }
        for (int i = 0; i < 32; i++) {
            double u0 = i / 32.0, u1 = (i + 1) / 32.0;
            double reveal = smooth((age01 - u0 * 0.11) / 0.035) * (1.0 - smooth((age01 - 0.30) / 0.22));
            line(s, path(u0, step), path(u1, step), 0.007, WHITE, reveal * 0.95);
            line(s, path(u0, step), path(u1, step), 0.025, BLUE, reveal * 0.12);
        }
    }

    /**
     * How far a prism cell has burst apart, 0 (whole) → 1 (fully fractured).
     */
    public static double prismFracture(double age01, double mid) {
        // Starts at 0.46 + 0.17·mid and completes 0.25 later. With mid = 0.5, age01 0.67 gives
        // smooth(0.5) = 0.5.
        return smooth((age01 - 0.46 - mid * 0.17) / 0.25);
    }

    private static Point prismPoint(double u, double band, int side, double age01, double mid, int step) {
        Point rest = prismRest(u, band, side, age01, step);
        double burst = prismFracture(age01, mid);
        // The exact-zero test is reliable because clamp() pins early ages to 0.0, so whole cells
        // skip the transform.
        if (burst == 0) return rest;
        // Rotate, pinch and shorten the cell around its center as it fractures.
        Point origin = prismRest(mid, 0.5, side, age01, step);
        // Rotation about the x axis in the y-z plane, with opposite directions per side; the sine
        // gives each cell 0.37–0.73 rad of turn at full burst.
        double spin = side * burst * (0.55 + 0.18 * Math.sin(mid * 17.0));
        double oy = rest.y - origin.y, oz = rest.z - origin.z;
        // By burst 0.75 the cross-section is squeezed to 4% of its size.
        double pinch = 1.0 - 0.96 * smooth(burst / 0.75);
        return new Point(
            origin.x + (rest.x - origin.x) * (1.0 - 0.45 * burst) + 0.12 * burst,
            origin.y + (oy * Math.cos(spin) - oz * Math.sin(spin)) * pinch + side * 0.025 * burst,
            origin.z + (oy * Math.sin(spin) + oz * Math.cos(spin)) * pinch + 0.025 * burst);
    }

    private static Point prismRest(double u, double band, int side, double age01, int step) {
        // Wobbles u along the blade. The band term shears outer bands against inner ones
        // differently for each side.
        double rippled = u + 0.026 * Math.sin(u * Math.PI * 2.0) + 0.022 * band * Math.sin(u * Math.PI) * Math.sin(u * 11.0 + side);
        // Cells assemble from near to far, staggered by 0.11 of life.
        double assembly = smooth((age01 - u * 0.11) / 0.065);
        double bloom = smooth((age01 - 0.16) / 0.19);
        // Sine tapered by a 0.65 power; max() keeps pow() off negative bases.
        double cell = Math.pow(Math.max(0.0, Math.sin(Math.PI * rippled)), 0.65);
        double width = (step == 3 ? 0.23 : 0.16) * cell;
        Point base = path(rippled, step);
        return base.add(side * bloom * 0.025, side * ((band * width + 0.035 * bloom) * assembly),
            side * ((0.045 * bloom + 0.025 * Math.sin(band * Math.PI)) * assembly));
    }

    private static void astral(Sink s, double age, double life, int step, long seed) {
        int count = step == 3 ? 8 : 6;
        Point previous = null;
        for (int i = 0; i < count; i++) {
            // Cores are spaced evenly from u = 0.04 to 0.96, 0.184 apart when count is 6.
            double u = 0.04 + 0.92 * i / (count - 1);
            double local = local(age, u);
            double alpha = envelope(local, life - 0.95);
            // Each core pulses at 0.65 + 2u seconds, for example 2.57 s for the last core.
            double pulse = Math.exp(-Math.pow((age - (0.65 + u * 2.0)) / 0.32, 2.0));
            // Only the low 8 bits of the seed vary the ±0.035 vertical offset.
            double jitter = Math.sin(i * 2.17 + ((seed & 0xffL) * 0.017)) * 0.035;
            // Cores alternate in front of and behind the path.
            Point core = path(u, step).add(0, jitter, (i % 2 == 0 ? 0.06 : -0.06));
            // No link precedes the first core.
            if (previous != null && local > 0) {
                double link = smooth(local / 0.45);
                // The link grows from the previous core, then retracts from its start after the pulse.
                double retract = smooth((age - (0.65 + u * 2.0) - 0.40) / 1.60);
                Point from = previous.lerp(core, retract * 0.96), to = previous.lerp(core, link);
                // When link and retract both reach 1 the segment is empty and skipped, so a link
                // disappears fully.
                if (link > retract) {
                    // Eight pieces bow the link upward by up to 0.025 at its middle.
                    for (int j = 0; j < 8; j++) {
                        double j0 = j / 8.0, j1 = (j + 1) / 8.0;
                        Point a = from.lerp(to, j0).add(0, 0.025 * Math.sin(Math.PI * j0), 0);
                        Point b = from.lerp(to, j1).add(0, 0.025 * Math.sin(Math.PI * j1), 0);
                        // The glow at fraction j0 peaks (1 − j0)·0.35 s before this core's pulse,
                        // so light travels from the previous core toward this one.
                        double traveling = Math.exp(-Math.pow((age - (0.65 + u * 2.0) + (1.0 - j0) * 0.35) / 0.22, 2.0));
                        line(s, a, b, 0.024, 0x647FBA, alpha * (0.12 + 0.18 * traveling));
                        line(s, a, b, 0.005 + 0.003 * traveling, WHITE, alpha * (0.55 + 0.40 * traveling));
                    }
                }
            }
            // Set before the alpha check, so links still connect through a core that is not drawn.
            previous = core;
            // Every third core (i = 0, 3, 6) is larger. The radius swells with the pulse and grows
            // in over 0.28 s.
            double r = (0.034 + (i % 3 == 0 ? 0.020 : 0) + 0.065 * pulse) * smooth(local / 0.28);
            if (alpha > 0.001) {
                // The diamond's width is 16% of its height.
                Point top = core.add(0, r, 0), bottom = core.add(0, -r, 0), left = core.add(-r * 0.16, 0, 0), right = core.add(r * 0.16, 0, 0);
                quad(s, top, right, bottom, left, WHITE, alpha * 0.95, false);
                line(s, core.add(-r * 0.35, 0, 0), core.add(r * 0.35, 0, 0), 0.003, WHITE, alpha * 0.45);
                for (int ray = 0; ray < 4; ray++) {
                    // Rays point at 0.45 rad plus quarter turns, with x squashed to 30%, and
                    // appear only during the pulse.
                    double part = 0.45 + ray * Math.PI * 0.5;
                    double length = (step == 3 ? 0.16 : 0.12) * pulse;
                    Point end = core.add(Math.cos(part) * length * 0.3, Math.sin(part) * length, 0);
                    line(s, core, end, 0.003, ray % 2 == 0 ? WHITE : GOLD, alpha * pulse * 0.70);
                }
            }
        }
    }

    private static void disjunction(Sink s, double age, double life, int step) {
        // Step 3 adds a shorter, delayed cross cut.
        plane(s, age, life, 1.0, false);
        // Both the age and the life shift by 0.75, so the cross cut starts 0.75 s late yet ends
        // together with the main cut.
        if (step == 3) plane(s, age - 0.75, life - 0.75, 0.56, true);
    }

    /** One cut pass; when reversed, all points are skewed through cross(). */
    private static void plane(Sink s, double age, double life, double length, boolean reversed) {
        // Needed because the delayed pass receives negative ages during its first 0.75 s.
        if (age <= 0 || age >= life) return;
        double age01 = age / life;
        for (int i = 0; i < 24; i++) {
            double u0 = i / 24.0, u1 = (i + 1) / 24.0;
            double t = age01 - u0 * 0.10;
            // Appears over 0.045 and fades out between t = 0.57 and 0.89.
            double appear = smooth(t / 0.045) * (1.0 - smooth((t - 0.57) / 0.32));
            double glint = Math.exp(-Math.pow((t - 0.13) / 0.04, 2.0));
            for (int side = -1; side <= 1; side += 2) {
                for (int band = 0; band < 3; band++) {
                    double b0 = band / 3.0, b1 = (band + 1) / 3.0;
                    quad(s, cutPlane(u0, b0, side, age01, length, reversed), cutPlane(u1, b0, side, age01, length, reversed),
                        cutPlane(u1, b1, side, age01, length, reversed), cutPlane(u0, b1, side, age01, length, reversed),
                        side > 0 ? 0xC8D5E8 : 0x8D83AC, appear * (0.11 + 0.12 * glint) * Math.pow(1.0 - b0, 2.0), false);
                }
                Point a = cutPlane(u0, 0, side, age01, length, reversed), b = cutPlane(u1, 0, side, age01, length, reversed);
                line(s, a, b, 0.005 + 0.003 * glint, WHITE, appear * (0.72 + 0.25 * glint));
            }
            // Flash at t = 0.67 as the sheets collapse back onto the cut line.
            double closing = Math.exp(-Math.pow((t - 0.67) / 0.055, 2.0));
            Point cutA = new Point((-1.0 + 2.0 * u0) * length, 0, 0), cutB = new Point((-1.0 + 2.0 * u1) * length, 0, 0);
            // The centre line is skewed exactly like the sheets, so both stay aligned.
            if (reversed) { cutA = cross(cutA); cutB = cross(cutB); }
            line(s, cutA, cutB, 0.007, WHITE, appear * (0.25 + 0.65 * glint + 0.55 * closing));
            line(s, cutA, cutB, 0.025, 0xC0B7DA, appear * (0.08 + 0.12 * closing));
        }
    }

    private static Point cutPlane(double u, double band, int side, double age01, double length, boolean reversed) {
        // The split opens over 0.08–0.20 and closes over 0.48–0.70, each staggered by 0.10·u.
        double reveal = smooth((age01 - u * 0.10 - 0.08) / 0.12);
        double collapse = 1.0 - smooth((age01 - u * 0.10 - 0.48) / 0.22);
        double split = reveal * collapse;
        double eased = Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.50);
        // Lateral offset grows from 0.045 at band 0 to 0.175 at band 1.
        double spread = 0.045 + band * 0.130;
        Point p = new Point((-1.0 + 2.0 * u) * length + side * 0.055 * split * eased,
            side * spread * split * eased, side * (0.130 + band * 0.030) * split * eased);
        return reversed ? cross(p) : p;
    }

    /**
     * Linear skew: (1,0,0) maps to (0.40, 0.83, 0.045), about 64° up and shortened to 0.92, while
     * (0,1,0) maps to (−0.15, 1, 0.045).
     */
    private static Point cross(Point p) { return new Point(p.x * 0.40 - p.y * 0.15, p.x * 0.83 + p.y, p.z + 0.045); }

    /**
     * width is a half-width. The first quad spans ±width perpendicular to the segment in the x-y
     * plane, and the second spans ±width in z at 60% alpha, so the stroke stays visible edge-on.
     */
    static void line(Sink s, Point a, Point b, double width, int rgb, double alpha) {
        if (alpha <= 0.001) return;
        double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
        // A segment with no x-y extent falls back to an x offset, avoiding division by zero.
        double ox = len > 1e-8 ? -dy * width / len : width, oy = len > 1e-8 ? dx * width / len : 0;
        quad(s, a.add(ox, oy, 0), b.add(ox, oy, 0), b.add(-ox, -oy, 0), a.add(-ox, -oy, 0), rgb, alpha, false);
        quad(s, a.add(0, 0, width), b.add(0, 0, width), b.add(0, 0, -width), a.add(0, 0, -width), rgb, alpha * 0.60, false);
    }

    /**
     * Corners must be in perimeter order, because the shape is fanned from a as (a,b,c) and
     * (a,c,d). Alpha is clamped because callers' sums can exceed 1, for example 0.25 + 0.65 +
     * 0.55.
     */
    static void quad(Sink s, Point a, Point b, Point c, Point d, int rgb, double alpha, boolean portal) {
        if (alpha <= 0.001) return;
        s.triangle(a, b, c, rgb, clamp(alpha), portal);
        s.triangle(a, c, d, rgb, clamp(alpha), portal);
    }
}
