package com.example.mymod.kingarmor.relic;

/** Rules for earning the Moon Rite's follow-up. */
public final class MoonRiteFollowUpRules {
    private MoonRiteFollowUpRules() {}

    public static boolean earnsFollowUp(int finalTier, boolean targetAlive, float remainingHealth) {
        // Needs the top tier and a dead target with no health left; any lower tier earns nothing.
        return finalTier == MoonRiteBlade.MAX_TIER && !targetAlive && remainingHealth <= 0.0F;
    }
}
