/*
 * Holds fixed numbers and small pure functions that choose wave interval, wave size, soldier cap,
 * officer timing and rally timing, each with a normal and a royal banner variant.
 */
package com.example.mymod.kingarmor.boss;

public final class RoyalBannerRules {
    public static final int NORMAL_INTERVAL = 200;
    public static final int ROYAL_INTERVAL = 100;
    public static final int NORMAL_WAVE_SIZE = 6;
    public static final int ROYAL_WAVE_SIZE = 8;
    public static final int NORMAL_SOLDIER_CAP = 50;
    public static final int ROYAL_SOLDIER_CAP = 150;
    public static final int OFFICER_WAVE_PERIOD = 2;
    public static final int OFFICER_CAP_PER_LEGION = 6;
    public static final float OUTER_REINFORCEMENT_CHANCE = 0.4F;
    public static final int LOW_STRENGTH_THRESHOLD = 30;
    public static final int LOW_STRENGTH_INTERVAL = 50;
    public static final int LOW_STRENGTH_WAVE_SIZE = 12;
    public static final float OFFICER_HEALTH = 40F;
    public static final double RALLY_RADIUS = 6D;
    public static final int RALLY_DURATION = 200;
    public static final int RALLY_COOLDOWN = 400;
    public static final int OFFICER_VOICE_COOLDOWN = 80;

    public static int interval(boolean royal) { return royal ? ROYAL_INTERVAL : NORMAL_INTERVAL; }
    public static int waveSize(boolean royal) { return royal ? ROYAL_WAVE_SIZE : NORMAL_WAVE_SIZE; }
    /**
     * In royal mode with fewer than 30 living soldiers the low-strength values apply: 29 soldiers
     * give interval 50 and waves of 12, while 30 give 100 and 8. Normal mode ignores the count.
     */
    public static int interval(boolean royal, int livingSoldiers) {
        return royal && livingSoldiers < LOW_STRENGTH_THRESHOLD
                ? LOW_STRENGTH_INTERVAL : interval(royal);
    }
    public static int waveSize(boolean royal, int livingSoldiers) {
        return royal && livingSoldiers < LOW_STRENGTH_THRESHOLD
                ? LOW_STRENGTH_WAVE_SIZE : waveSize(royal);
    }
    public static int soldierCap(boolean royal) { return royal ? ROYAL_SOLDIER_CAP : NORMAL_SOLDIER_CAP; }
    /**
     * Clamps the offset to 0..440 and adds 60, so -5 gives 60 and 1000 gives 500.
     */
    public static int initialRallyDelay(int randomOffset) {
        return 60 + Math.max(0, Math.min(440, randomOffset));
    }
    /**
     * True on every second completed wave (2, 4, 6...) while fewer than 6 officers live; 0 waves
     * never qualifies.
     */
    public static boolean officerDue(int completedWaves, int livingOfficers) {
        return completedWaves > 0 && completedWaves % OFFICER_WAVE_PERIOD == 0
                && livingOfficers < OFFICER_CAP_PER_LEGION;
    }
    /**
     * Only royal mode qualifies, and only when the random value is below 0.4.
     */
    public static boolean outerReinforcement(boolean royal, float random) {
        return royal && random < OUTER_REINFORCEMENT_CHANCE;
    }
    private RoyalBannerRules() {}
}
