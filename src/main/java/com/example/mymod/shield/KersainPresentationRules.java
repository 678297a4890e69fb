/*
 * Holds the flag bits, timing constants and easing math that the time-shield state and cue code
 * use. All of it is pure arithmetic on its arguments.
 */
package com.example.mymod.shield;

/** Deterministic time-shield presentation schedules. */
public final class KersainPresentationRules {
    /**
     * Each flag is its own bit, so a state packet can carry any combination in one int.
     */
    public static final int VISIBLE = 1;
    public static final int ACTIVE = 1 << 1;
    public static final int SPARE = 1 << 2;
    public static final int FOURTH = 1 << 3;
    public static final int HELD = 1 << 4;
    /**
     * A state packet is resent after this many ticks even when nothing has changed.
     */
    public static final int HEARTBEAT_TICKS = 40;
    public static final int STALE_TICKS = 100;
    public static final int MAX_EFFECTS = 96;
    public static final int GOLD = 0xD4B67B;
    public static final int WHITE = 0xDEEAE8;
    public static final int DIM = 0x66757C;
    public static final double HEALTH_SMOOTH_TICKS = 4.0;
    public static final double HUD_FADE_TICKS = 6.0;

    /**
     * The switch in duration has a case for every value, so adding a new cue also needs a case
     * there.
     */
    public enum Cue {REWIND, BEGIN, PULSE, REPAY, FOURTH_BREAK, COMPLETE, RESET, SPARE_USED}

    private KersainPresentationRules() {
    }

    public static double smooth(double x) {
        x = clamp(x);
        // Smoothstep on the clamped input: 0 maps to 0, 1 maps to 1, and 0.5 maps to 0.5, with
        // zero slope at both ends.
        return x * x * (3.0 - 2.0 * x);
    }

    public static double clamp(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    public static double duration(Cue cue) {
        return switch (cue) {
            case REWIND, SPARE_USED -> 10.0;
            case BEGIN -> 18.0;
            case COMPLETE, RESET -> 14.0;
            case PULSE -> 7.0;
            case REPAY -> 6.0;
            case FOURTH_BREAK -> 12.0;
        };
    }

    public static double envelope(double age, double duration) {
        if (age < 0.0 || age >= duration) {
            return 0.0;
        }
        double progress = age / duration;
        // Rises over the first 16% of the duration and fades from 32% to the end. For example,
        // with duration 10 and age 1 it gives about 0.68, and at age 5 it gives about 0.83.
        return smooth(progress / 0.16) * (1.0 - smooth((progress - 0.32) / 0.68));
    }

    public static double remaining(long ticks, double age) {
        // A negative age counts as zero, and the result never goes below zero.
        return Math.max(0.0, ticks - Math.max(0.0, age));
    }

    public static double interpolate(double from, double to, double age, double duration) {
        return from + (to - from) * smooth(age / duration);
    }
}
