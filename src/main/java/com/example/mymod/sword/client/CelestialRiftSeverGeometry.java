/*
 * Generates animated line and quad geometry for several effect types at one moment of their
 * timeline and streams it to a Sink. emit checks the type code, style and progress against
 * duration. Every type except CAST is drawn as tears: layout positions them and place maps each
 * tear, built in its own frame, into effect space. CAST instead normalizes progress and calls one
 * of four style routines. These share the fade and rotate helpers, and layout seeds its own
 * Random, so the same arguments reproduce the same output.
 */
package com.example.mymod.sword.client;

import static com.example.mymod.sword.client.CelestialRiftSlashGeometry.line;
import static com.example.mymod.sword.client.CelestialRiftSlashGeometry.quad;
import static com.example.mymod.sword.client.CelestialRiftSlashGeometry.smooth;

import com.example.mymod.sword.client.CelestialRiftSlashGeometry.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static-only holder; the int constants below are the type codes emit accepts, and it returns
 * early for any other value.
 */
public final class CelestialRiftSeverGeometry {
    public static final int CAST = 0;
    public static final int STRIKE = 1;
    public static final int BURST = 2;
    public static final int PURSUIT = 3;

    /**
     * One tear in effect space. tilt turns it within its own XY plane and yaw then turns it about
     * Y (see place); center offsets it. halfLength is the distance from its midpoint to each end
     * along local X, and delay shifts its start in the same units as duration.
     */
    public record Rip(Point center, double yaw, double tilt, double halfLength, double delay) {}

    private CelestialRiftSeverGeometry() {}

    /**
     * Any type other than CAST, BURST or PURSUIT takes the last branch, where the final hit
     * (sequence == hits - 1) lasts 6.5 and earlier hits last 4.2; emit ignores progress outside
     * (0, duration).
     */
    public static double duration(int type, int sequence, int hits) {
        return type == CAST ? 7.0
            : type == BURST ? 9.0
            : type == PURSUIT ? 5.5
            : sequence == hits - 1 ? 6.5 : 4.2;
    }

    /**
     * Scales range by 0.45 for CAST or 0.65 otherwise, then clamps it to at least 0.4 and at most
     * 8.0 for STRIKE or 4.5 for the rest; e.g. STRIKE with range 10 gives 6.5, with range 20 gives
     * 13 clamped to 8.0.
     */
    public static double radius(int type, double range) {
        return Math.max(0.4, Math.min(type == STRIKE ? 8.0 : 4.5,
            range * (type == CAST ? 0.45 : 0.65)));
    }

    public static void emit(int style, int type, double progress, double range,
                            int sequence, int hits, boolean emphasis, long seed,
                            CelestialRiftSlashGeometry.Sink sink) {
        // Passing null makes the other overload rebuild the layout from seed on every call.
        emit(style, type, progress, range, sequence, hits, emphasis, seed, null, sink);
    }

    public static void emit(int style, int type, double progress, double range,
                            int sequence, int hits, boolean emphasis, long seed,
                            List<Rip> localRips,
                            CelestialRiftSlashGeometry.Sink sink) {
        double duration = duration(type, sequence, hits);
        // Style 0 passes only for PURSUIT, whose tears then use the default pale color; non-finite
        // or out-of-window progress draws nothing.
        if (style < 0 || (style == 0 && type != PURSUIT) || style > 4
            || type < CAST || type > PURSUIT || !Double.isFinite(progress)
            || !Double.isFinite(range) || progress <= 0.0 || progress >= duration) {
            return;
        }
        if (type != CAST) {
            for (Rip rip : localRips != null ? localRips
                : layout(type, range, sequence, emphasis, seed)) {
                // Each rip runs on its own clock offset by delay, so later rips open later; a rip
                // whose delay has not passed is skipped.
                double local = progress - rip.delay;
                if (local <= 0.0) {
                    continue;
                }
                // 每个裂隙先在局部坐标生成，再整体定向。
                CelestialRiftSlashGeometry.Sink place = (a, b, c, color, alpha, portal) ->
                    sink.triangle(place(a, rip), place(b, rip), place(c, rip),
                        color, alpha, portal);
                // Dividing by duration - rip.delay maps the rip's remaining window to (0, 1); the
                // divisor is positive because local > 0 and progress < duration. E.g. a BURST rip
                // with delay 1.2 at progress 5.1 gets 3.9 / 7.8 = 0.5.
                tear(place, style, local / (duration - rip.delay), rip.halfLength);
            }
            return;
        }
        double p = progress / duration;
        double radius = radius(type, range);
        boolean sweep = type != STRIKE || sequence == 0 || sequence == hits - 1;
        // For non-STRIKE types the low 10 bits of the seed pick a start angle: 1024 steps of
        // 0.0061359 radians cover about one full turn.
        double phase = type == STRIKE ? sequence * 2.3999632297
            : (seed & 1023L) * 0.0061359;
        // Only styles 1 to 4 draw; any other value reaches the empty default.
        switch (style) {
            case 1 -> silk(sink, p, radius, phase, type, sweep);
            case 2 -> prism(sink, p, radius, phase, type, sweep);
            case 3 -> stars(sink, p, radius, phase, type, emphasis && sweep);
            case 4 -> sever(sink, p, radius, phase, type, sweep);
            default -> {
            }
        }
    }

    /**
     * PURSUIT gets one fixed rip at the origin. Other types draw every value from a Random seeded
     * by seed and sequence, so the order of the nextDouble calls below decides the layout and must
     * be kept to reproduce it.
     */
    public static List<Rip> layout(int type, double range, int sequence,
                                   boolean emphasis, long seed) {
        if (type == PURSUIT) {
            return java.util.List.of(new Rip(new Point(0.0, 0.0, 0.0),
                Math.PI * 0.5, 0.18, Math.min(2.8, range * 0.50), 0.0));
        }
        // Java precedence multiplies sequence by the constant before the XOR, so each hit of one
        // seed gets a different stream.
        Random random = new Random(seed ^ sequence * 0x9E3779B97F4A7C15L);
        int count = type == BURST ? (emphasis ? 5 : 4) : (emphasis ? 3 : 2);
        List<Rip> rips = new ArrayList<>(count);
        // Non-BURST rips sit 22% to 90% of scatter from the center; e.g. range 10 gives scatter
        // 7.2 and distances 1.58 to 6.48, while BURST rips stay 0.25 to 1.25 out.
        double scatter = Math.min(8.0, range * 0.72);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = type == BURST
                ? 0.25 + random.nextDouble() * 1.0
                : scatter * (0.22 + random.nextDouble() * 0.68);
            Point center = new Point(
                Math.cos(angle) * distance,
                (random.nextDouble() - 0.25) * 2.8,
                Math.sin(angle) * distance);
            // BURST tears scale with range up to 4.0; other tears get a half-length from 1.8 to
            // 3.4 regardless of range.
            double half = type == BURST
                ? Math.min(4.0, range * (0.48 + random.nextDouble() * 0.22))
                : 1.8 + random.nextDouble() * 1.6;
            // Yaw covers a full turn, tilt stays within ±0.85 radians, and each rip opens 0.30
            // after the previous one.
            rips.add(new Rip(center, random.nextDouble() * Math.PI * 2.0,
                (random.nextDouble() - 0.5) * 1.7, half, i * 0.30));
        }
        return List.copyOf(rips);
    }

    /**
     * Tilt is applied in the XY plane before the yaw turn about Y, so the tear leans about its own
     * axis; reversing the two steps would lean it in a different plane.
     */
    private static Point place(Point local, Rip rip) {
        double tilt = Math.sin(rip.tilt); double cosTilt = Math.cos(rip.tilt);
        Point tilted = new Point(
            local.x() * cosTilt - local.y() * tilt,
            local.x() * tilt + local.y() * cosTilt,
            local.z());
        Point oriented = rotate(tilted, rip.yaw);
        return oriented.add(rip.center.x(), rip.center.y(), rip.center.z());
    }

    /**
     * Draws one tear at normalized progress p, with the cut along local X from -length to length,
     * in 24 segments. Each segment gets a centerline line, plus a dark fill quad, a colored lip
     * line and style extras for each of the two lips.
     */
    private static void tear(CelestialRiftSlashGeometry.Sink sink, int style,
                             double p, double length) {
        if (p <= 0.0 || p >= 1.0) {
            return;
        }
        // 唇缘沿割裂方向张开，各段按所在位置错开时间。
        int segments = 24;
        for (int i = 0; i < segments; ++i) {
            double a = i / (double) segments;
            double b = (i + 1.0) / segments;
            double offset = (a + b) * 0.5;
            // The fade-in argument crosses 0 at p = offset * 0.12 and the fade-out one at p = 0.46
            // + offset * 0.12, so segments toward the far end appear and fade up to 0.12 later.
            double alpha = smooth((p - offset * 0.12) / 0.055)
                * (1.0 - smooth((p - 0.46 - offset * 0.12) / 0.40));
            // Gaussian flash peaking at p = 0.07 + offset * 0.12; the first segment (offset 1/48)
            // peaks near 0.0725 and the last (offset 47/48) near 0.1875, so the flash runs along
            // the cut.
            double burst = Math.exp(-Math.pow((p - 0.07 - offset * 0.12) / 0.040, 2.0));
            // Side 0 yields the centerline that both lips open away from.
            Point top0 = lip(a, 0, p, length, style);
            Point top1 = lip(b, 0, p, length, style);
            line(sink, top0, top1, 0.012, 0xEAF5FF, alpha * (0.50 + 0.45 * burst));
            for (int side = -1; side <= 1; side += 2) {
                Point inner0 = lip(a, side, p, length, style);
                Point inner1 = lip(b, side, p, length, style);
                // Same timing as lip's collapse term but taken at the segment midpoint, so the
                // dark fill and the extras fade as the lips close.
                double char_ = smooth((p - 0.48 - offset * 0.15) / 0.30);
                int color = style == 1 ? 0xE9C69A
                    : style == 2 ? side > 0 ? 0x90DBEC : 0xDDAFDB
                    : style == 3 ? 0x9DB9F1 : 0xEAF5FF;
                quad(sink, top0, top1, inner1, inner0, 0x141827,
                    alpha * 0.28 * (1.0 - char_), false);
                line(sink, inner0, inner1, 0.009, color, alpha * (0.60 + 0.35 * burst));
                if (style == 1) {
                    Point ripple0 = inner0.add(0.0, side * 0.05 * (1.0 - char_),
                        0.09 * Math.sin(p * 5.0 + a * 3.0) * (1.0 - char_));
                    Point ripple1 = inner1.add(0.0, side * 0.05 * (1.0 - char_),
                        0.09 * Math.sin(p * 5.0 + b * 3.0) * (1.0 - char_));
                    quad(sink, inner0, inner1, ripple1, ripple0, 0xBCA9CD, alpha * 0.13, false);
                    line(sink, ripple0, ripple1, 0.004, 0xEAF5FF, alpha * 0.35);
                } else if (style == 2) {
                    double shear = side * 0.06 * smooth((p - 0.16) / 0.18) * (1.0 - char_);
                    line(sink, inner0.add(0.04 * char_, shear, 0.025),
                        inner1.add(0.04 * char_, shear, 0.025), 0.005, color, alpha * 0.6);
                } else if (style == 3 && i % 5 == 0 && side == 1) {
                    double flash = Math.exp(-Math.pow((p - 0.16 - a * 0.35) / 0.065, 2.0));
                    Point mid = inner0;
                    line(sink, mid.add(0.0, -0.12 * flash, 0.0), mid.add(0.0, 0.12 * flash, 0.0),
                        0.009, 0xEAF5FF, alpha * flash);
                    line(sink, mid.add(-0.08 * flash, 0.0, 0.0), mid.add(0.08 * flash, 0.0, 0.0),
                        0.006, 0xE9C69A, alpha * flash);
                } else if (style == 4) {
                    Point glass0 = inner0.add(0.0, side * 0.045 * (1.0 - char_), side * 0.08 * (1.0 - char_));
                    Point glass1 = inner1.add(0.0, side * 0.045 * (1.0 - char_), side * 0.08 * (1.0 - char_));
                    quad(sink, inner0, inner1, glass1, glass0, 0xC1BBD3, alpha * 0.14, false);
                }
            }
        }
    }

    /**
     * Point at fraction t along a lip, with side -1 or 1 for the lips and 0 for the centerline. X
     * spans -length to length and drifts up to 0.12 as the tear collapses. Y is an arch (flat for
     * style 4) plus the lip gap, and Z is a sideways depth that waves over time for style 1.
     */
    private static Point lip(double t, int side, double p, double length, int style) {
        double reveal = smooth((p - t * 0.12) / 0.06);
        double collapse = smooth((p - 0.48 - t * 0.15) / 0.30);
        // taper is 0 at both ends so the lips meet there; max keeps pow's base non-negative, since
        // a negative base with a fractional exponent gives NaN.
        double taper = Math.pow(Math.max(0.0, Math.sin(t * Math.PI)), 0.65);
        double bow = style == 4 ? 0.0 : 0.09 * Math.sin(t * Math.PI);
        // The 0.94 factor leaves 6% of the gap after full collapse; at t = 0.5 taper is 1, so with
        // reveal 1 and collapse 0 each lip sits 0.12 from the arch.
        double separation = 0.12 * taper * reveal * (1.0 - collapse * 0.94);
        if (style == 2) {
            // Style 2 scales the gap by 0.6 to 1.0 along the cut, giving a jagged edge.
            separation *= 0.8 + 0.2 * Math.sin(t * 24.0);
        }
        return new Point((t * 2.0 - 1.0) * length + collapse * 0.12,
            bow + side * separation,
            side * (style == 1 ? 0.07 * Math.sin(p * 5.0 + t * 4.0) : 0.04)
                * taper * reveal * (1.0 - collapse));
    }

    /**
     * Rescales p so the span [delay, 1] becomes [0, 1], then fades in over its first 0.12 and out
     * from 0.48; delay must stay below 1, and callers here pass at most about 0.26.
     */
    private static double fade(double p, double delay) {
        double local = (p - delay) / (1.0 - delay);
        return smooth(local / 0.12) * (1.0 - smooth((local - 0.48) / 0.52));
    }

    /**
     * Turns about the vertical Y axis; with yaw = PI/2, the point (1, y, 0) goes to (0, y, 1).
     */
    private static Point rotate(Point p, double yaw) {
        return new Point(p.x() * Math.cos(yaw) - p.z() * Math.sin(yaw), p.y(),
            p.x() * Math.sin(yaw) + p.z() * Math.cos(yaw));
    }

    /**
     * Each ribbon has 28 segments: a gold line along the thread, a thin pale line along an edge
     * folded off it, and a faint quad between them. Ribbons start 0.055 apart, and a brightness
     * wake peaks at p = start + a * 0.32 + 0.15.
     */
    private static void silk(CelestialRiftSlashGeometry.Sink sink, double p, double radius,
                             double phase, int type, boolean sweep) {
        int ribbons = type == STRIKE ? (sweep ? 3 : 2) : 3;
        for (int ribbon = 0; ribbon < ribbons; ++ribbon) {
            double start = ribbon * 0.055;
            double alpha = fade(p, start);
            int segments = 28;
            for (int i = 0; i < segments; ++i) {
                double a = i / (double) segments;
                double b = (i + 1.0) / segments;
                double reveal = smooth((p - start - a * 0.18) / 0.090);
                double wake = Math.exp(-Math.pow((p - start - a * 0.32 - 0.15) / 0.070, 2.0));
                Point p0 = thread(a, p, radius, phase, ribbon, type);
                Point p1 = thread(b, p, radius, phase, ribbon, type);
                // The fold is zero at both ribbon ends and shrinks after p passes 0.55; its
                // direction circles in the YZ plane with p and a, twisting the edge.
                double fold = 0.10 * Math.sin(a * Math.PI) * reveal * (1.0 - smooth((p - 0.55) / 0.40));
                Point n0 = p0.add(0.0, fold * Math.cos(p * 5.0 + a * 3.0), fold * Math.sin(p * 5.0 + a * 3.0));
                Point n1 = p1.add(0.0, fold * Math.cos(p * 5.0 + b * 3.0), fold * Math.sin(p * 5.0 + b * 3.0));
                quad(sink, p0, p1, n1, n0, 0xB4A9C3, alpha * reveal * (0.10 + 0.15 * wake), false);
                line(sink, p0, p1, 0.009, 0xE9C69A, alpha * reveal * (0.50 + 0.45 * wake));
                line(sink, n0, n1, 0.004, 0xEAF5FF, alpha * reveal * (0.20 + 0.50 * wake));
            }
        }
    }

    /**
     * Outside STRIKE a ribbon follows a 2-radian arc about Y, with ribbons 2 * PI / 3 apart. It is
     * twisted by cubic * 0.65 radians and raised ribbon * 0.12 so the ribbons stack.
     */
    private static Point thread(double t, double p, double radius, double phase,
                                int ribbon, int type) {
        double cubic = smooth((p - 0.28) / 0.55);
        if (type == STRIKE) {
            return rotate(new Point(
                (t * 2.0 - 1.0) * radius,
                Math.sin(t * Math.PI * 2.0 + ribbon * 1.4 + cubic * 2.0) * 0.18 + (ribbon - 1) * 0.13,
                Math.sin(t * Math.PI) * radius * (0.16 + ribbon * 0.10) * (1.0 - cubic * 0.5)),
                phase + ribbon * 0.7);
        }
        double angle = phase + ribbon * Math.PI * 2.0 / 3.0 + t * 2.0 + cubic * 0.65;
        double spread = radius * (type == CAST ? 0.90 - 0.50 * smooth(p)
            : 0.25 + 0.65 * smooth(p / 0.65));
        return new Point(Math.cos(angle) * spread,
            Math.sin(t * Math.PI) * 0.35 + ribbon * 0.12,
            Math.sin(angle) * spread);
    }

    /**
     * Each plane holds 12 cells, and each cell is two mirrored panes with a bright front line and
     * a colored back line. Planes start 0.06 apart and turn PI/3 from each other about Y; panes
     * split in depth first and then shatter, starting from the near end of the row.
     */
    private static void prism(CelestialRiftSlashGeometry.Sink sink, double p, double radius,
                              double phase, int type, boolean sweep) {
        int planes = type == STRIKE ? (sweep ? 2 : 1) : 3;
        for (int plane = 0; plane < planes; ++plane) {
            int cells = 12;
            for (int i = 0; i < cells; ++i) {
                double a = i / (double) cells;
                double b = (i + 1.0) / cells;
                double offset = (a + b) * 0.5;
                double delay = plane * 0.060;
                double split = smooth((p - 0.15 - delay) / 0.22);
                double shatter = smooth((p - 0.46 - offset * 0.16) / 0.28);
                double alpha = fade(p, delay) * smooth((p - delay - offset * 0.12) / 0.080);
                double flash = Math.exp(-Math.pow((p - delay - offset * 0.30 - 0.18) / 0.070, 2.0));
                for (int side = -1; side <= 1; side += 2) {
                    double wave = 0.16 * Math.sin(offset * Math.PI) * (1.0 - shatter * 0.96);
                    double depth = side * 0.055 * split;
                    double rot = phase + plane * Math.PI / 3.0;
                    double radial = radius * (type == CAST ? 0.65 - 0.25 * smooth(p) : 1.0);
                    double along = (offset * 2.0 - 1.0) * radial + shatter * 0.15;
                    // Cell centers lie 2 * radial / 12 apart and each pane spans 2 * width, so
                    // cells touch until shatter narrows them by up to 35%; e.g. CAST with radius
                    // 1.8 starts with radial 1.17 and cells 0.195 wide.
                    double width = radial / cells * (1.0 - shatter * 0.35);
                    Point p0 = rotate(new Point(along - width, depth + plane * 0.13, side * 0.065 * split), rot);
                    Point p1 = rotate(new Point(along + width, depth + plane * 0.13, side * 0.065 * split), rot);
                    Point p2 = p1.add(0.0, side * wave, wave * shatter);
                    Point p3 = p0.add(0.0, side * wave, wave * shatter);
                    quad(sink, p0, p1, p2, p3, side > 0 ? 0x99BFCF : 0xC1A5CF,
                        alpha * (0.075 + 0.18 * flash) * (1.0 - shatter), false);
                    line(sink, p0, p1, 0.007, 0xEAF5FF, alpha * (0.45 + 0.50 * flash));
                    line(sink, p3, p2, 0.004, side > 0 ? 0x84DCEB : 0xEDADD9,
                        alpha * (0.25 + 0.55 * flash) * (1.0 - shatter));
                }
            }
        }
    }

    /**
     * Vertex i of count spaced evenly about Y from phase; its height rises and falls twice per
     * turn through sin(2 * angle).
     */
    private static Point node(int i, int count, double radius, double phase,
                              double p, int type) {
        double angle = phase + i * Math.PI * 2.0 / count;
        double spread = radius * (type == CAST ? 0.80 - 0.45 * smooth(p)
            : type == BURST ? 0.35 + 0.50 * smooth(p / 0.65) : 0.75 + 0.08 * smooth(p));
        return new Point(Math.cos(angle) * spread,
            0.15 + spread * 0.28 * Math.sin(angle * 2.0),
            Math.sin(angle) * spread);
    }

    /**
     * Joins each node to the one two steps ahead, drawing a pentagram, or a seven-pointed star
     * with emphasis. Each stroke grows from a toward b with its tail following, and a small
     * three-axis cross marks every node.
     */
    private static void stars(CelestialRiftSlashGeometry.Sink sink, double p, double radius,
                              double phase, int type, boolean emphasis) {
        int count = emphasis ? 7 : 5;
        for (int i = 0; i < count; ++i) {
            Point a = node(i, count, radius, phase, p, type);
            Point b = node((i + 2) % count, count, radius, phase, p, type);
            double local = p - i * 0.055;
            double alpha = fade(p, i * 0.035);
            double burst = Math.exp(-Math.pow((local - 0.25) / 0.055, 2.0));
            double grow = smooth(local / 0.16);
            double collapse = smooth((local - 0.48) / 0.33);
            // A stroke draws only while its head is ahead of its tail; once collapse catches up
            // with grow it disappears.
            if (grow > collapse) {
                Point tail0 = a.lerp(b, collapse);
                Point tail1 = a.lerp(b, grow);
                line(sink, tail0, tail1, 0.007, 0xEAF5FF, alpha * 0.60);
                Point head = a.lerp(b, grow);
                line(sink, head.add(0.0, -0.065 * burst, 0.0),
                    head.add(0.0, 0.065 * burst, 0.0), 0.012, 0xEAF5FF, burst * alpha);
            }
            for (int axis = 0; axis < 3; ++axis) {
                // Cross arms grow from 0.025 to 0.145 at the burst peak; the vertical arm is gold.
                double s = 0.025 + 0.12 * burst;
                Point h = axis == 0 ? new Point(s, 0.0, 0.0)
                    : axis == 1 ? new Point(0.0, s, 0.0) : new Point(0.0, 0.0, s);
                line(sink, a.add(-h.x(), -h.y(), -h.z()), a.add(h.x(), h.y(), h.z()),
                    0.006, axis == 1 ? 0xE9C69A : 0xEAF5FF, alpha * (0.45 + 0.50 * burst));
            }
        }
    }

    /**
     * Each axis is a row of 24 segments split into two mirrored strips that pull apart and rejoin.
     * The segment delay adds a * 0.12 to 0.07 per axis, so the cut travels along its length.
     */
    private static void sever(CelestialRiftSlashGeometry.Sink sink, double p, double radius,
                              double phase, int type, boolean sweep) {
        int axes = type == STRIKE ? (sweep ? 2 : 1) : 3;
        for (int axis = 0; axis < axes; ++axis) {
            int segments = 24;
            for (int i = 0; i < segments; ++i) {
                double a = i / (double) segments;
                double b = (i + 1.0) / segments;
                double delay = axis * 0.070 + a * 0.12;
                double alpha = fade(p, delay);
                // The rise argument crosses 0 at p = delay + 0.06 and the fall argument at p =
                // delay + 0.46, so the strips separate and then close.
                double detach = smooth((p - delay - 0.06) / 0.13)
                    * (1.0 - smooth((p - delay - 0.46) / 0.22));
                double span = radius * (type == CAST ? 0.65 * (1.0 - 0.40 * smooth(p)) : 1.0);
                for (int side = -1; side <= 1; side += 2) {
                    Point p0 = severOrientation(new Point((a * 2.0 - 1.0) * span,
                        axis * 0.10 + side * 0.055 * detach, side * 0.10 * detach), axis, phase);
                    Point p1 = severOrientation(new Point((b * 2.0 - 1.0) * span,
                        axis * 0.10 + side * 0.055 * detach, side * 0.10 * detach), axis, phase);
                    double curve = side * 0.10 * detach * Math.sin(a * Math.PI);
                    quad(sink, p0, p1, p1.add(0.0, curve, 0.0), p0.add(0.0, curve, 0.0),
                        0xB7B8D2, alpha * 0.100, false);
                    line(sink, p0, p1, 0.007, 0xEAF5FF, alpha * 0.80);
                }
            }
        }
    }

    /**
     * Leans an axis by a shear, not a rotation: x is scaled by sqrt(1 - tilt²) and y gains x *
     * tilt, so tilt must stay within [-1, 1]; the result is then turned by phase plus PI/3 per
     * axis. For axis 0, (1, 0, 0) becomes (0.694, 0.72, 0) before the turn.
     */
    private static Point severOrientation(Point p, int axis, double phase) {
        double tilt = axis == 0 ? 0.72 : axis == 1 ? 0.0 : -0.58;
        Point skewed = new Point(p.x() * Math.sqrt(1.0 - tilt * tilt),
            p.y() + p.x() * tilt, p.z());
        return rotate(skewed, phase + axis * Math.PI / 3.0);
    }
}
