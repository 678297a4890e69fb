package com.example.mymod.kingarmor.relic;

/**
 * Easing curves shared by every Meteor Fall cast. Both take a progress from 0 to 1, clamp it,
 * and give 0 at the start and exactly 1 at the end, so the arcs finish on their targets.
 */
public final class MeteorCastMotion {
    private MeteorCastMotion() {}

    /** Horizontal arc progress: a smoothstep that leaves and lands gently. */
    public static double traverse(double progress) {
        double p = clamp(progress);
        // For example, 0.25 gives 0.15625, 0.5 gives 0.5 and 0.75 gives 0.84375.
        return p * p * (3.0 - 2.0 * p);
    }

    /** Final ascent: fast off the ground, slowing into the apex (cubic ease-out). */
    public static double ascent(double progress) {
        double rest = 1.0 - clamp(progress);
        // For example, 0.5 gives 0.875: most of the height is gained in the first half.
        return 1.0 - rest * rest * rest;
    }

    private static double clamp(double progress) {
        // NaN fails both comparisons and passes through unclamped.
        return progress < 0.0 ? 0.0 : progress > 1.0 ? 1.0 : progress;
    }
}
