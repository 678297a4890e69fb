package com.example.mymod.gentleman.entity;

/** The sweep attack's timing as pure numbers: leaps in, then a series of
 *  telegraphed 360° sweeps at constant angular velocity, then recovery and a
 *  return leap. */
public final class CourtSweep {
    private CourtSweep() {}

    /** Ticks of the first leap. */
    public static final int LEAP_TICKS = 24;
    /** Ticks of the raise. */
    public static final int RAISE_TICKS = 24;
    /** Ticks between sweep starts. */
    public static final int INTERVAL = 30;
    /** Ticks per 360° sweep. */
    public static final int SWEEP_TICKS = 8;
    /** The windup's telegraph ticks, leading each sweep. */
    public static final int TELEGRAPH = 16;
    /** The recovery ticks after the last sweep. */
    public static final int RECOVER = 20;
    /** The return leap's ticks. */
    public static final int RETURN_LEAP = 20;
    /** Degrees between the start angles of consecutive sweeps. */
    public static final double START_STEP = 137.5;
    /**
     * Fraction of the victim's maximum health that a sweep deals as damage, before the knight's
     * damage bonus.
     */
    public static final double DAMAGE_FRACTION = 0.80;
    /** Feet-above-floor height that clears the arm. */
    public static final double SAFE_HEIGHT = 4.0;

    /** The range of sweep counts, inclusive. */
    public static final int MIN_SWEEPS = 3;
    public static final int MAX_SWEEPS = 6;
    /**
     * A crowd threshold used by sweep logic outside these timing numbers.
     */
    public static final int CROWD_LIMIT = 12;

    /** Start tick of sweep {@code k}. */
    public static int sweepStart(int k) { return LEAP_TICKS + RAISE_TICKS + k * INTERVAL; }

    /** First tick after the last sweep — recovery begins here. */
    public static int sweepsEnd(int count) { return sweepStart(count - 1) + SWEEP_TICKS; }

    /** Total ticks of the attack. */
    public static int totalTicks(int count) { return sweepsEnd(count) + RECOVER + RETURN_LEAP; }

    /** Start angle of sweep {@code k}. */
    public static double startAngle(double theta0, int k) { return theta0 + START_STEP * k; }

    /** Rotation direction of sweep {@code k} (1 or -1), from a seeded hash of
     *  {@code theta0} and {@code k}; bit 0 of the hash picks the direction. */
    public static int direction(double theta0, int k) {
        // Mixes theta0's bits with k so direction is repeatable for a given attack but varies
        // between sweeps.
        long h = Double.doubleToLongBits(theta0) * 0x9E3779B97F4A7C15L + (k + 1) * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // Bit 0 even means counter-clockwise (+1), odd clockwise (-1).
        return (h & 1) == 0 ? 1 : -1;
    }

    /** Arm angle of sweep {@code k} after {@code into} ticks of that sweep. */
    public static double angle(double theta0, int k, double into) {
        // Clamped so times outside the sweep hold the arm at its start or end angle.
        double frac = Math.max(0.0, Math.min(1.0, into / (double) SWEEP_TICKS));
        return startAngle(theta0, k) + direction(theta0, k) * 360.0 * frac;
    }

    /** How far along sweep {@code k} the arm reaches {@code alpha}, as a 0..1
     *  fraction of the 360° turn. */
    private static double fraction(double theta0, int k, double alpha) {
        double start = startAngle(theta0, k);
        double along = direction(theta0, k) > 0 ? (alpha - start) : (start - alpha);
        // Double modulo keeps the result in [0, 1) for negative offsets: with start 10° and alpha
        // 0°, turning +1 gives 350/360.
        return ((along % 360.0) + 360.0) % 360.0 / 360.0;
    }

    /** Which sweep is winding up at {@code t}, or -1: the telegraph window
     *  [start − TELEGRAPH, start) precedes each sweep. A non-positive
     *  {@code count} means unbounded. */
    public static int windupAt(double t, int count) {
        for (int k = 0; count <= 0 || k < count; k++) {
            int k0 = sweepStart(k);
            // Before sweep k's telegraph window nothing later can be winding up either, so the
            // scan stops.
            if (t < k0 - TELEGRAPH) return -1;
            if (t < k0) return k;
            // Caps the scan at about 200 sweeps when count is unbounded.
            if (k > 200) return -1;
        }
        return -1;
    }

    /** Which sweep is active at {@code t}, or -1 outside any sweep. The window is
     *  half-open [start, start + SWEEP_TICKS). */
    public static int sweepAt(double t, int count) {
        for (int k = 0; count <= 0 || k < count; k++) {
            int k0 = sweepStart(k);
            if (t < k0) return -1;
            // With count 3, sweep starts are 48, 78, 108; tick 110 is sweep 2, and tick 116 is
            // past the last.
            if (t < k0 + SWEEP_TICKS) return k;
            if (k > 200) return -1; // guard for count<=0
        }
        return -1;
    }

    /** True when the arm of sweep {@code k} passes angle {@code alpha} between
     *  tick {@code from} and tick {@code to} of that sweep, both clamped into the
     *  sweep; a negative {@code from} includes the very start. */
    public static boolean passes(double theta0, int k, double from, double to, double alpha) {
        double f0 = Math.max(0.0, Math.min(1.0, from / SWEEP_TICKS));
        double f1 = Math.max(0.0, Math.min(1.0, to / SWEEP_TICKS));
        double target = fraction(theta0, k, alpha);
        // An exclusive lower bound stops a consecutive-tick check from hitting the same angle
        // twice; from < 0 lets the very start count.
        boolean after = from < 0 ? target >= f0 : target > f0;
        return after && target <= f1;
    }

    /** The fractional tick at which the arm of sweep {@code k} reaches angle
     *  {@code alpha}. */
    public static double reachTick(double theta0, int k, double alpha) {
        return sweepStart(k) + SWEEP_TICKS * fraction(theta0, k, alpha);
    }

    /** Feet this far above the floor stand clear; a small epsilon lets values a
     *  hair below 4.0 through. */
    public static boolean safe(double feetAboveFloor) { return feetAboveFloor >= 3.999; }

}
