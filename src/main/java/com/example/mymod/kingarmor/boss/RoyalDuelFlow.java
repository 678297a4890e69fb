package com.example.mymod.kingarmor.boss;

/** Deterministic timeline policy for chained royal duel actions. */
public final class RoyalDuelFlow {
    private RoyalDuelFlow() {}

    /** Maps every move to one of five weapon families; NONE maps to -1. */
    public static int weaponFamily(RoyalDuelMove move) {
        return switch (move) {
            case SWORD, SWORD_LUNGE, VICTORY -> 0;
            case MOON -> 1;
            case FOX -> 2;
            case METEOR, CAVALRY, HEAVY_LEAP, SPEAR_DRIVE -> 3;
            case NONE -> -1;
            default -> 4;
        };
    }

    /** Chained moves within the same weapon family skip the draw delay. */
    public static int drawTicks(RoyalDuelMove previous, RoyalDuelMove next, boolean chain) {
        // NONE as previous always pays the draw delay, even if next shares its family.
        return chain && previous != RoyalDuelMove.NONE && weaponFamily(previous) == weaponFamily(next)
                ? 0 : RoyalDuelMove.DRAW_TICKS;
    }

    /** Returns the tick at which a move releases into its recovery. */
    public static int releaseTick(RoyalDuelMove move, boolean lastHit) {
        return switch (move) {
            // The last hit releases 12 ticks after its hit tick; otherwise the full duration runs.
            // hitCount must be above zero here.
            case SWORD, SWORD_LUNGE, SPEAR_DRIVE, AXE, AXE_BREAKER ->
                    lastHit ? move.hitTick(move.hitCount() - 1) + 12 : move.duration;
            // VICTORY releases at its hit tick on a landed last hit, else 12 ticks later.
            case VICTORY -> RoyalDuelMove.VICTORY_HIT_TICK + (lastHit ? 0 : 12);
            case LEAP -> RoyalDuelMove.LEAP_LAND + 6;
            default -> move.duration;
        };
    }

    public static int gap(RoyalDuelMove move, boolean hit, boolean chain) {
        // Unchained moves use their own recovery; chained gaps are short: mobility 4, a landed
        // VICTORY 0, other hits 4, misses 12.
        if (!chain) return move.recovery;
        if (RoyalTactics.mobility(move)) return 4;
        if (move == RoyalDuelMove.VICTORY && hit) return 0;
        return hit ? 4 : 12;
    }

    /**
     * Needs 1200 ticks in the state and 1800 since the last cavalry end; Long.MIN_VALUE means it
     * never ended.
     */
    static boolean cavalryReady(long now, long entered, long ended, boolean sustained, boolean alternative) {
        return now - entered >= 1200L && (ended == Long.MIN_VALUE || now - ended >= 1800L)
                && sustained && !alternative;
    }

    static int firstThreat(RoyalDuelMove move) {
        // Moves without hit ticks use fixed threat ticks; unknown ones fall back to 200.
        if (move.hitCount() > 0) return move.hitTick(0);
        return switch (move) {
            case CAVALRY -> 32;
            case FOX -> 50;
            case METEOR -> 112;
            case HEAVY_LEAP -> 38;
            case WAR_STOMP -> 40;
            default -> 200;
        };
    }
}
