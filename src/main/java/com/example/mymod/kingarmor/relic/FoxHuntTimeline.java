package com.example.mymod.kingarmor.relic;

/**
 * The Fox Hunt timing plan in one place. Every number here is a tick offset
 * into the cast.
 */
public final class FoxHuntTimeline {
    public static final int VAULT = 12;
    public static final int VOLLEY = 48;
    /**
     * LOCK falls before VOLLEY, so the lock click leads the arrows by 6 ticks.
     */
    public static final int LOCK = 42;
    public static final int VANISH = 54;
    public static final int FIRST_DASH = 59;

    public static final int HOME_LEAP = 7;
    public static final int ZANSHIN = 9;
    public static final double VAULT_HEIGHT = 2.2;

    /** Resting gaps before dash i (0-based), in ticks; later dashes reuse the last gap. */
    private static final int[] GAPS = {5, 4, 4, 3, 3};

    private FoxHuntTimeline() {}

    /** The rest between dash (i-1) and dash i. */
    public static int gap(int i) {
        // Index is clamped both ways: negative i gives 5, i of 4 or more gives 3.
        return GAPS[Math.max(0, Math.min(i, GAPS.length - 1))];
    }

    /** Streak length: one tick shorter than its gap, at least 2 ticks. */
    public static int dashTicks(int i) {
        // Gaps of 5, 4, 4, 3, 3 give streaks of 4, 3, 3, 2, 2, so each dash ends a tick before the
        // next starts.
        return Math.max(2, gap(i) - 1);
    }

    /**
     * Ticks into a dash of {@code dash} ticks at which the progress fraction
     * {@code crossAt} is reached: t = d * (1 - (1 - f)^(1/3)).
     */
    public static int passDelay(double crossAt, int dash) {
        double f = Math.max(0, Math.min(1, crossAt));
        // Inverse of an ease-out cubic; crossAt 0.5 over a 4-tick dash gives round(4 * 0.206) = 1.
        return (int) Math.round(dash * (1 - Math.cbrt(1 - f)));
    }

    /** Sine vault arc: 0 at takeoff, peak at mid-arc, 0 at landing. */
    public static double vaultHeight(double progress) {
        return VAULT_HEIGHT * Math.sin(Math.max(0, Math.min(1, progress)) * Math.PI);
    }

    /** The tick after the last dash, home leap and zanshin for the given dash count. */
    public static int burstTick(int dashes) {
        int t = FIRST_DASH;
        // Sums gaps before each dash after the first; with 3 dashes, 59 + 5 + 4 = 68.
        for (int i = 0; i < dashes - 1; i++) t += gap(i);
        // For 3 dashes: 68 + 3 + 1 + 7 + 9 = 88. A count of 0 or less still clamps to the first
        // gap.
        return t + dashTicks(dashes - 1) + 1 + HOME_LEAP + ZANSHIN;
    }
}
