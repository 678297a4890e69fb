/*
 * Ranks candidate targets from proximity, recent damage, and player and visibility bonuses, with a
 * swarm adjustment and a switching margin that favour the current target.
 */
package com.example.mymod.kingarmor.boss;

final class RoyalTargeting {
    static final int SWARM = 4;

    private RoyalTargeting() {}

    static double score(boolean player, boolean visible, double distance, double recentDamage, boolean incumbent) {
        // A distance of 40 gives proximity 2.5, recent damage of 16 adds 3.6, and a visible player
        // adds 5.5, for a total of 11.6.
        double proximity = 5 * (1 - Math.min(80, Math.max(0, distance)) / 80);
        double threat = Math.min(8, Math.sqrt(Math.max(0, recentDamage)) * 0.9);
        return proximity + threat + (player ? 3 : 0) + (visible ? 2.5 : 0) + (incumbent ? 2.5 : 0);
    }

    static double swarmBonus(boolean player, double distance, int swarm) {
        if (swarm < SWARM) return 0;
        if (!player && distance <= 7) return Math.min(6, 3 + 0.5 * (swarm - SWARM));
        if (player && distance > 14) return -1.5;
        return 0;
    }

    static boolean shouldSwitch(double incumbentScore, double candidateScore) {
        // Since the incumbent also scores 2.5 more, an otherwise equal challenger must lead by
        // over 4.5.
        return candidateScore > incumbentScore + 2;
    }
}
