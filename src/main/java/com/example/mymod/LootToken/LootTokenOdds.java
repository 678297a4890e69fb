/*
 * Pure probability helpers for the legendary bonus branch, the odds per pull and the expected
 * pulls under a pity cap.
 */
package com.example.mymod.LootToken;

public final class LootTokenOdds {
    private LootTokenOdds() {
    }

    /**
     * Dividing by 1 − p makes the total exactly p + bonus: with p 0.05 and bonus 0.01 the branch
     * is about 0.0105, and perPull gives 0.06.
     */
    public static double bonusBranch(double tableChance, double bonus) {
        return Math.min(1.0, bonus / Math.max(0.0001, 1.0 - tableChance));
    }

    public static double perPull(double tableChance, double bonus) {
        double branch = bonusBranch(tableChance, bonus);
        return branch + (1.0 - branch) * clamp01(tableChance);
    }

    public static double expectedPulls(double chance, int pity) {
        double miss = 1.0 - clamp01(chance);
        double expected = 0.0;
        double reach = 1.0;
        // Adds up the chance of reaching each pull, up to the pity cap.
        for (int pull = 0; pull < Math.max(1, pity); pull++) {
            expected += reach;
            reach *= miss;
        }
        return expected;
    }

    public static double consolidated(double chance, int pity) {
        return 1.0 / expectedPulls(chance, pity);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
