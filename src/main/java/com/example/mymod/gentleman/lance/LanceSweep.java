package com.example.mymod.gentleman.lance;

/**
 * Sweep timing for the lance: normal sweeps turn once after a wind-up, the
 * finale turns twice. Both live here so hit checks and animation agree.
 */
public final class LanceSweep {

    /** The two sweep scripts, as one value. */
    public record Timing(int windup, int turn, int rounds) {
        /** Midway through the first round. */
        public int aimTick() {
            // NORMAL gives 5 + 8/2 = 9. FINALE gives 12 + 16/4 = 16, the middle of its first turn.
            return windup + turn / (2 * rounds);
        }
        /** End of the turn window. */
        public int end() {
            return windup + turn;
        }
    }

    /** Normal sweep: one turn over 5..13. */
    public static final Timing NORMAL = new Timing(5, 8, 1);
    /** Finale: a 12-tick wind-up, then two full turns over the next 16. */
    public static final Timing FINALE = new Timing(12, 16, 2);

    /** Convenience aliases for the normal script. */
    public static final int WINDUP = NORMAL.windup();
    public static final int TURN = NORMAL.turn();
    /**
     * Counted in ticks.
     */
    public static final int COUNTER = 8;
    public static final int FINALE_FLAG = 16;

    // Whip factor: how far each eased turn lags and catches up.
    static final double WHIP = 0.6;

    private LanceSweep() {
    }

    /** Arm start angle from the facing at sweep start. */
    public static double startFromYaw(float yawDeg) {
        // Offsets the facing by three quarters of a turn.
        return yawDeg + 270.0;
    }

    /** Direction for the n-th wave of a run: alternate right, left, right, … */
    public static int direction(int wave) {
        // Wave 0 goes right (+1), wave 1 goes left (-1). Negative odd values also give -1.
        return wave % 2 == 0 ? 1 : -1;
    }

    /** Eased progress across the turn window, 0..rounds. */
    public static double progress(Timing t, double into) {
        // Ticks before the wind-up give 0, and ticks after the window give rounds.
        double x = Math.max(0.0, Math.min(1.0, (into - t.windup()) / (double) t.turn()));
        // Total travel scales with rounds; each round eases on its own.
        double u = x * t.rounds();
        // Capped so the final tick lands at k = rounds-1 with f = 1 rather than starting a new
        // round.
        int k = Math.min(t.rounds() - 1, (int) Math.floor(u));
        double f = u - k;
        // The sine term is zero at f = 0, 0.5 and 1, so each round still starts and ends exactly.
        // At f = 0.25 it lags to about 0.25 - 0.095 = 0.155.
        return k + f - WHIP * Math.sin(2.0 * Math.PI * f) / (2.0 * Math.PI);
    }

    public static double progress(double into) {
        return progress(NORMAL, into);
    }

    /** Current sweep angle given the start angle and direction. */
    public static double angle(Timing t, double startDeg, int dir, double into) {
        return startDeg + dir * 360.0 * progress(t, into);
    }

    public static double angle(double startDeg, int dir, double into) {
        return angle(NORMAL, startDeg, dir, into);
    }

    /**
     * The round the arm crossed {@code alphaDeg} between two ticks, or
     * -1 if it did not cross inside the turn window.
     */
    public static int round(Timing t, double startDeg, int dir, double fromTick, double toTick, double alphaDeg) {
        // A non-increasing span, such as before the wind-up or after the end, reports no crossing.
        double f0 = progress(t, fromTick);
        double f1 = progress(t, toTick);
        if (f1 <= f0) return -1;
        double along = dir > 0 ? alphaDeg - startDeg : startDeg - alphaDeg;
        // Folds the angle into a fraction of one turn in 0..1, along the sweep direction, for
        // negative differences too.
        double target = ((along % 360.0) + 360.0) % 360.0 / 360.0;
        for (int k = 0; k < t.rounds(); k++) {
            double at = k + target;
            // Only the first round, seen from at or before the wind-up, counts a target exactly at
            // the start. Otherwise a crossing must be strictly past f0, so an angle on a tick
            // boundary is not counted twice.
            boolean after = fromTick - t.windup() <= 0 && k == 0 ? at >= f0 : at > f0;
            if (after && at <= f1) return k;
        }
        return -1;
    }

    /** True while the normal sweep's angle passes {@code alphaDeg} between the two ticks. */
    public static boolean passes(double startDeg, int dir, double fromTick, double toTick, double alphaDeg) {
        return round(NORMAL, startDeg, dir, fromTick, toTick, alphaDeg) >= 0;
    }

    public static boolean sweeping(Timing t, double tick) {
        return tick >= t.windup() && tick <= t.end();
    }

    public static boolean sweeping(double tick) {
        return sweeping(NORMAL, tick);
    }

    public static int aimTick() {
        return NORMAL.aimTick();
    }
}
