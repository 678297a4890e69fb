/*
 * Holds fixed Golden Rush tuning numbers and small pure functions of their inputs; nothing here
 * keeps state.
 */
package com.example.mymod.GoldenRush;

public final class GoldenRushBalance {
    public static final int MISS_REFUND_TICKS = 180;
    public static final int MOVEMENT_RADIANCE = 3;
    public static final int PURSUIT_KILL_REFUND_TICKS = 20;
    public static final double HYMN_REACH = 4.5D;
    public static final double HYMN_VERTICAL_REACH = 2.0D;

    private GoldenRushBalance() {}

    public static float pursuitRange(boolean fourthUnlocked) {
        return fourthUnlocked ? 128.0F : 64.0F;
    }

    public static int pursuitCooldown(boolean fourthUnlocked, boolean killRefundEarned) {
        // Example: the base is 200 ticks, and only when the fourth unlock and a kill refund both
        // hold does it drop by 20 to 180.
        return 200 - (fourthUnlocked && killRefundEarned ? PURSUIT_KILL_REFUND_TICKS : 0);
    }

    /** Higher radiance gives a shorter hymn cooldown in fixed steps. */
    public static int hymnCooldown(int radiance) {
        // Thresholds are tested from the highest down, so radiance 75 fails 80, passes 60 and gets
        // 4.
        if (radiance >= 80) return 3;
        if (radiance >= 60) return 4;
        if (radiance >= 40) return 6;
        if (radiance >= 20) return 7;
        return 8;
    }

    public static int hymnTier(int cooldownTicks) {
        // Maps a cooldown back to tiers 0–4, where each hymnCooldown result lands on its own tier.
        // For example, 4 gives tier 3, and anything above 7 is tier 0.
        if (cooldownTicks <= 3) return 4;
        if (cooldownTicks <= 4) return 3;
        if (cooldownTicks <= 6) return 2;
        if (cooldownTicks <= 7) return 1;
        return 0;
    }

    public static boolean withinHymnReach(double eyeDistanceSquared) {
        // Takes a squared distance so callers can skip a square root, and compares it against 4.5²
        // = 20.25.
        return eyeDistanceSquared <= HYMN_REACH * HYMN_REACH;
    }
}
