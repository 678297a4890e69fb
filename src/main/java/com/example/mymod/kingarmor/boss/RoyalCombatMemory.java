/*
 * Keeps the last 40 samples of distance, lateral motion and outward motion in three parallel
 * arrays that share one cursor. observe writes at the cursor and advances it with wraparound,
 * while count stops at 40. The queries walk back from the slot before the cursor, so they read the
 * newest samples first.
 */
package com.example.mymod.kingarmor.boss;

/**
 * Fixed-size ring buffer of recent distance, sideways and outward motion samples against a target.
 */
final class RoyalCombatMemory {
    private final double[] distances = new double[40];
    private final double[] lateral = new double[40];
    private final double[] outward = new double[40];
    private int cursor, count;

    void observe(double distance, double lateralMotion) {
        // Outward motion is the change from the newest stored distance: 10 then 12 gives +2, and
        // the first sample gives 0.
        double previous = count == 0 ? distance : distances[(cursor + distances.length - 1) % distances.length];
        observe(distance, lateralMotion, distance - previous);
    }

    void observe(double distance, double lateralMotion, double radialMotion) {
        distances[cursor] = distance;
        lateral[cursor] = lateralMotion;
        outward[cursor] = radialMotion;
        cursor = (cursor + 1) % distances.length;
        count = Math.min(count + 1, distances.length);
    }

    double closeFraction() {
        if (count == 0) return 0;
        int close = 0;
        // Scanning 0..count-1 works because slots fill from index 0 before the cursor wraps.
        for (int i = 0; i < count; i++) if (distances[i] < 4.5) close++;
        return close / (double) count;
    }

    boolean retreating() {
        if (count < 6) return false;
        double total = 0;
        for (int i = 1; i <= 6; i++) {
            total += outward[(cursor + outward.length - i) % outward.length];
        }
        // Six steps of 0.6 sum to 3.6 and count as retreating, and so does one 3.5 jump among
        // zeros.
        return total > 3.0;
    }

    boolean sustainedRetreat() {
        if (count < 16) return false;
        int openingSteps = 0;
        double displacement = 0;
        for (int i = 1; i <= 16; i++) {
            int index = (cursor + outward.length - i) % outward.length;
            if (distances[index] < 24.0) return false;
            double step = outward[index];
            displacement += step;
            if (step > 0.15) openingSteps++;
        }
        // All of the last 16 samples must be far away, with most of them moving outward.
        return openingSteps >= 12 && displacement > 6.0;
    }

    boolean repeatedStrafe() {
        if (count < 8) return false;
        int positive = 0, negative = 0;
        for (int i = 1; i <= 8; i++) {
            double motion = lateral[(cursor + lateral.length - i) % lateral.length];
            if (motion > 0.10) positive++;
            else if (motion < -0.10) negative++;
        }
        // Motions within ±0.10 count for neither side, so 7 of the last 8 must exceed 0.10 in the
        // same direction.
        return Math.max(positive, negative) >= 7;
    }

}
