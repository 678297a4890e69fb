package com.example.mymod.kingarmor.relic;

/** Timing curves for the Spirit Fox ambush animation. */
public final class SpiritFoxAmbushTiming {
    /** Ticks the fox waits before moving (0.3 seconds). */
    public static final int WAIT_TICKS = 6;
    /**
     * Impact lands on the same tick the wait ends.
     */
    public static final int IMPACT_TICKS = WAIT_TICKS;
    /** Total animation length in ticks. */
    public static final int DURATION_TICKS = WAIT_TICKS + 6;

    private SpiritFoxAmbushTiming() {}

    /**
     * Smoothstep with input clamped to 0..1; for example, 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    public static double smooth(double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));
        return t * t * (3.0D - 2.0D * t);
    }

    /** Eases the fox from the waiting pose toward the target. */
    public static double approach(double age) {
        // Ramps from age 1.2 to 6.0 with ease-out; at age 3.6 the linear part is 0.5 and the
        // result is 0.75.
        double linear = Math.max(0.0D, Math.min(1.0D, (age - 1.2D) / 4.8D));
        return linear * linear * (2.0D - linear);
    }

    /** Decelerating drift after the approach finishes. */
    public static double followThrough(double age) {
        // Age counted from 6, capped at 6 ticks; at the cap this gives (6 - 1.98) / 4.8, about
        // 0.84.
        double linear = Math.max(0.0D, Math.min(6.0D, age - 6.0D));
        return (linear - 0.055D * linear * linear) / 4.8D;
    }

    /** Fades in over the first ticks and out toward the end of the animation. */
    public static double fade(double age) {
        // Zero outside 0 to 12 exclusive and for NaN or infinite ages; the fade-out starts at age
        // 7.
        if (!Double.isFinite(age) || age <= 0.0D || age >= DURATION_TICKS) return 0.0D;
        return smooth(age / 1.1D) * (1.0D - smooth((age - 7.0D) / 5.0D));
    }
}
