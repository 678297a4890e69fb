/*
 * Each constant lists duration, recovery and cooldown in ticks, an external flag, then its hit
 * ticks in rising order; the static helpers shape the VICTORY blade and hit area and supply the
 * easing curve other classes share.
 */
package com.example.mymod.kingarmor.boss;

/** Royal duel moves with their durations, recoveries, cooldowns and hit ticks. */
public enum RoyalDuelMove {
    /**
     * decode maps ids to ordinals, so reordering constants changes which move an id means.
     */
    NONE(0, 0, 0, false),
    AXE(84, 26, 100, false, 18, 36, 64),
    AXE_PURSUIT(62, 20, 160, false, 18, 36),
    SWORD(73, 22, 85, false, 14, 32, 55),
    MOON(42, 24, 140, true, 31, 34, 37),
    LEAP(32, 14, 70, false, 22),
    VICTORY(146, 36, 260, false, 18, 118),
    METEOR(240, 30, 400, true),
    CAVALRY(422, 24, 360, true),
    FOX(115, 24, 240, true),
    WAR_STOMP(210, 30, 700, true),
    HEAVY_LEAP(40, 22, 180, true),
    SWORD_LUNGE(52, 20, 110, false, 16, 34),
    AXE_BREAKER(68, 26, 150, false, 20, 50),
    SPEAR_DRIVE(60, 22, 130, false, 20, 42);

    public static final int DRAW_TICKS = 6;
    public static final int VICTORY_LOCK_TICK = 108;
    public static final int VICTORY_HIT_TICK = 118;
    public static final int LEAP_TAKEOFF = 8;
    public static final int LEAP_LAND = 22;
    public static final double LEAP_RANGE = 42.0;
    public static final double LEAP_HEIGHT = 3.4;
    public static final float VICTORY_PHYSICAL = 5.0F;
    public static final float VICTORY_MAGIC = 2.0F;
    public static final double VICTORY_LENGTH = 33.0;
    public static final double VICTORY_HALF_WIDTH = 2.6;
    public static final double VICTORY_SWEEP_RADIUS = 14.2;

    /**
     * Grows in three eased steps from 0.32 to 1.77, reached at age 107.
     */
    public static double victoryBladeScale(double age) {
        return 0.32 + 0.42 * smooth((age - 32.0) / 10.0)
                + 0.55 * smooth((age - 64.0) / 10.0)
                + 0.48 * smooth((age - 96.0) / 11.0);
    }
    public final int duration, recovery, cooldown;
    public final boolean external;
    private final int[] hits;

    RoyalDuelMove(int duration, int recovery, int cooldown, boolean external, int... hits) {
        this.duration = duration; this.recovery = recovery; this.cooldown = cooldown;
        this.external = external; this.hits = hits;
    }
    public int hitCount() { return hits.length; }
    public int hitTick(int index) { return hits[index]; }
    public int hitIndex(int tick) {
        for (int i = 0; i < hits.length; i++) if (hits[i] == tick) return i;
        return -1;
    }

    /**
     * Returns the first listed hit at or after tick, which is the earliest because hit lists
     * ascend; past the last hit it returns -1.
     */
    public int nextHit(double tick) {
        for (int hit : hits) if (hit >= tick) return hit;
        return -1;
    }

    public boolean major() {
        return this == VICTORY || this == METEOR || this == CAVALRY
                || this == WAR_STOMP || this == FOX || this == MOON;
    }

    public static double cavalryWeight(boolean counter) { return counter ? 6.0 : 0.4; }
    public static double stompWeight(boolean counter) { return counter ? 9.0 : 2.0; }

    public static RoyalDuelMove decode(int id) {
        // Negative or too-large ids fall back to NONE instead of throwing.
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    public static double smooth(double x) {
        // Input is clamped to 0..1 before the smoothstep, so 0.25 gives 0.15625 and anything past
        // 1 gives 1.
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    public static boolean insideVictory(double forward, double side, double lowY, double highY) {
        // A box 33 long ahead and 2.6 to each side; the vertical test passes when the span
        // lowY..highY overlaps 0..8.
        return forward >= 0.0 && forward <= VICTORY_LENGTH
                && Math.abs(side) <= VICTORY_HALF_WIDTH
                && highY >= 0.0 && lowY <= 8.0;
    }
}
