/*
 * Sorts the king's melee hits into thrusts, slams and ordinary swings, and from that class derives
 * each hit's reach, hitbox test, damage multiplier and travel.
 */
package com.example.mymod.kingarmor.boss;

/** Single source of truth for the king's ordinary hitboxes and hit-order power scaling. */
public final class RoyalMeleeProfile {
    private RoyalMeleeProfile() {}

    public static boolean variant(RoyalDuelMove m) {
        return m == RoyalDuelMove.SWORD_LUNGE || m == RoyalDuelMove.AXE_BREAKER || m == RoyalDuelMove.SPEAR_DRIVE;
    }

    public static boolean melee(RoyalDuelMove m) {
        return variant(m) || m == RoyalDuelMove.AXE || m == RoyalDuelMove.AXE_PURSUIT || m == RoyalDuelMove.SWORD;
    }

    public static boolean thrust(RoyalDuelMove m, int hit) {
        return hit == 0 && (m == RoyalDuelMove.SWORD_LUNGE || m == RoyalDuelMove.SPEAR_DRIVE);
    }

    public static boolean slam(RoyalDuelMove m, int hit) {
        return m == RoyalDuelMove.LEAP || (m == RoyalDuelMove.AXE && hit == 2)
                || (m == RoyalDuelMove.AXE_BREAKER && hit == 1);
    }

    public static double reach(RoyalDuelMove m, int hit) {
        // Thrust is checked before slam; only the first hits of SWORD_LUNGE and SPEAR_DRIVE are
        // thrusts.
        if (thrust(m, hit)) return m == RoyalDuelMove.SPEAR_DRIVE ? 8.0 : 7.2;
        if (slam(m, hit)) return 4.8;
        if (m == RoyalDuelMove.SPEAR_DRIVE) return 6.5;
        return 5.6;
    }

    public static double halfWidth(RoyalDuelMove m) {
        return m == RoyalDuelMove.SPEAR_DRIVE ? 1.05 : 1.2;
    }

    public static boolean inside(RoyalDuelMove m, int hit, double forward, double side, double height) {
        if (Math.abs(height) > 3.5) return false;
        double reach = reach(m, hit);
        if (thrust(m, hit)) return forward >= 0.0 && forward <= reach && Math.abs(side) <= halfWidth(m);
        double d = Math.hypot(forward, side);
        // All hits need height within 3.5; thrusts use a rectangle, slams a full circle of radius
        // reach, and other swings need forward at least 5% of the distance, which excludes targets
        // behind or almost straight to the side.
        return d <= reach && (slam(m, hit) || forward >= 0.05 * d);
    }

    public static float multiplier(RoyalDuelMove m, int hit) {
        return switch (m) {
            case AXE_BREAKER -> hit == 0 ? 0.90F : 1.40F;
            case SWORD_LUNGE -> hit == 0 ? 1.05F : 1.00F;
            case SPEAR_DRIVE -> hit == 0 ? 1.00F : 1.10F;
            // Slam is tested first, so AXE hit 2 gets 1.25, while SWORD hit 2 gets 1.15 and other
            // hits 0.80.
            default -> slam(m, hit) ? 1.25F : hit == 2 ? 1.15F : 0.80F;
        };
    }

    /** Horizontal travel per hit; thrusts travel farther than other hits. */
    public static double stride(RoyalDuelMove m, int hit) {
        return thrust(m, hit) ? 2.6 : 1.8;
    }
}
