/*
 * Timing constants and a pure easing curve: age turns a remaining countdown into elapsed ticks,
 * lift gives the height reached at an age, and riseSpeed gives the height gained over one tick.
 */
package com.example.mymod.baoshi;

/** Pure timing and display easing shared by server logic and client FX. */
public final class BaoshiTransition {
    public static final int TICKS = 60;
    public static final int RISE_TICKS = 30;
    public static final int BLOOM_AT = 48;
    public static final double RISE_HEIGHT = 3.2;
    public static final int FALL_GUARD_TICKS = 200;

    private BaoshiTransition() {}

    public static int age(int remaining) {
        // Remaining 60 gives age 0 and remaining 12 gives 48; values outside 0..60 are clamped.
        return Math.max(0, Math.min(TICKS, TICKS - remaining));
    }

    public static double lift(double age) {
        double normalized = Math.max(0.0, Math.min(1.0, age / RISE_TICKS));
        // Quadratic ease in and out over 30 ticks. For example, age 15 gives normalized 0.5, eased
        // 0.5 and height 1.6.
        double eased = normalized < 0.5 ? 2.0 * normalized * normalized
                : 1.0 - Math.pow(-2.0 * normalized + 2.0, 2.0) / 2.0;
        return RISE_HEIGHT * eased;
    }

    public static double riseSpeed(int age) {
        return lift(age + 1) - lift(age);
    }
}
