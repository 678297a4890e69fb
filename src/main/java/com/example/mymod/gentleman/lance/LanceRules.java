package com.example.mymod.gentleman.lance;

/**
 * The Lance's whole tuning in one pure file: damages, windows, radii,
 * cooldowns, the bars.
 */
public final class LanceRules {

    /**
     * Holds only constants and pure functions, so it is never instantiated.
     */
    private LanceRules() {
    }

    /* ── the lion: the spear's ground and mane ────────────────────────── */

    public static final int CHOSEN_MAX = 1;
    /**
     * Counted in ticks, like every other duration here.
     */
    public static final int HOLD_TICKS = 20;
    // The combo resets after this many quiet ticks.
    public static final int COMBO_RESET_TICKS = 14;

    /* ── the charger: Rocinante ───────────────────────────────────────── */
    public static final int RIDE_COOLDOWN = 150;
    public static final int RIDE_JUMPS_PER_SET = 3;
    /**
     * The jump cap is three full sets, which makes 9 jumps with the current values.
     */
    public static final int RIDE_MAX_JUMPS = RIDE_JUMPS_PER_SET * 3;
    /**
     * This is a multiplier on incoming damage while riding, so 0.5 halves it.
     */
    public static final float RIDE_DAMAGE_TAKEN = 0.5F;
    // The opening sweep.
    public static final int RIDE_OPEN = 14;
    /**
     * The tick within the opening at which the sweep deals its hit.
     */
    public static final int RIDE_SWEEP_HIT = 9;
    public static final double RIDE_SWEEP_RADIUS = 4.6;
    public static final double RIDE_SWEEP_MULT = 1.0;
    public static final double RIDE_SWEEP_KNOCKBACK = 0.5;
    // The jump and its landing.
    public static final int RIDE_AIM = 6;
    public static final int RIDE_LIFT = 3;
    /**
     * The tick of the landing. It comes after the aim and lift ticks.
     */
    public static final int RIDE_TOUCHDOWN = 18;
    public static final int RIDE_RUNOUT = 5;
    public static final double RIDE_LAND_RADIUS = 3.6;
    public static final double RIDE_LAND_MULT = 1.6;
    public static final double RIDE_LAND_KNOCKBACK = 1.1;
    // Target search: range and forward cone.
    public static final double RIDE_TARGET_RANGE = 20.0;
    /**
     * This is the cone's angle in degrees around the facing direction.
     */
    public static final double RIDE_TARGET_CONE_DEGREES = 28.0;
    // Jump distance when no target was found.
    public static final double RIDE_FREE_DISTANCE = 10.0;

    /**
     * Counted in ticks.
     */
    public static final int RIDE_CIRCLE_WAIT = 100;
    public static final double RIDE_CIRCLE_RADIUS = 2.4;
    // The kick.
    public static final int RIDE_KICK = 22;
    /**
     * The tick within the kick's RIDE_KICK ticks at which it hits.
     */
    public static final int RIDE_KICK_HIT = 12;
    public static final double RIDE_KICK_RADIUS = 4.2;
    public static final double RIDE_KICK_MULT = 0.6;
    public static final double RIDE_KICK_KNOCKBACK = 1.4;

    /* ── the memory: Dulcinea's garden ────────────────────────────────── */
    // GARDEN_HITS hits in a cone, the first at GARDEN_FIRST_HIT, then one
    // every GARDEN_HIT_EVERY ticks.
    public static final int GARDEN_COOLDOWN = 100;
    /**
     * Hits land at ticks 3, 8, 13 up to 48. All ten fit inside the 50-tick window, so a change to
     * any of these four values must keep 3 + 9 × 5 below GARDEN_TICKS.
     */
    public static final int GARDEN_TICKS = 50;
    public static final int GARDEN_HITS = 10;
    public static final int GARDEN_FIRST_HIT = 3;
    public static final int GARDEN_HIT_EVERY = 5;
    public static final double GARDEN_RADIUS = 5.0;
    public static final double GARDEN_HALF_ANGLE = 55.0;
    public static final double GARDEN_MULT = 0.30;

    // Fragrance stacks.
    public static final int FRAGRANCE_MAX = 5;
    /**
     * Counted in ticks.
     */
    public static final int FRAGRANCE_TICKS = 600;
    public static final double FRAGRANCE_PER_STACK = 0.02;
    public static final double CHOSEN_ARMOR_PIERCE = 0.25;

    /**
     * Adds one stack and caps it at FRAGRANCE_MAX. Negative input counts as 0, so -3 gives 1 and 5
     * stays 5.
     */
    public static int fragranceAfterHit(int stacks) {
        return Math.min(FRAGRANCE_MAX, Math.max(0, stacks) + 1);
    }

    /** Multiplier that falls by {@link #FRAGRANCE_PER_STACK} per stack. */
    public static double fragranceFactor(int stacks) {
        // The stack count is clamped to 0..FRAGRANCE_MAX, so 5 stacks give 0.90 and the result
        // never falls below that.
        return 1.0 - FRAGRANCE_PER_STACK * Math.min(FRAGRANCE_MAX, Math.max(0, stacks));
    }

    /** Damage-taken multiplier that rises by {@link #FRAGRANCE_PER_STACK} per stack. */
    public static double fragranceTakenFactor(int stacks) {
        // Uses the same clamp as above, so 5 stacks give 1.10.
        return 1.0 + FRAGRANCE_PER_STACK * Math.min(FRAGRANCE_MAX, Math.max(0, stacks));
    }

    /* ── the court ────────────────────────────────────────────────────── */
    public static final int COURT_COOLDOWN = 100;
    /**
     * Counted in ticks.
     */
    public static final int COURT_MAX_TICKS = 800;
    public static final int COURT_BEAM = 12;
    public static final int COURT_RISE = 22;
    public static final int COURT_LEAP = 30;
    public static final int COURT_LAND = 46;
    public static final double COURT_PLACE_RANGE = 12.0;
    public static final double COURT_DAIS_HEIGHT = 2.0;
    public static final int COURT_WAVE_TICKS = 16;
    public static final double COURT_WAVE_RADIUS = 18.0;
    public static final double COURT_WAVE_PULL = 0.45;
    public static final int COURT_SLOW_TICKS = 30;
    public static final int COURT_SLOW_LEVEL = 1;
    // Wave damage; full fragrance stacks raise it.
    public static final double COURT_WAVE_MULT = 0.8;
    /**
     * Used only when the stacks are full, so 4 stacks still deal 0.8 and 5 stacks deal 1.46.
     */
    public static final double COURT_WAVE_FULL_MULT = 1.46;
    public static final int COURT_FINALE_TICKS = 40;
    public static final int COURT_FINALE_PLANT = 33;
    public static final double COURT_FINALE_LIFT = 0.7;
    /**
     * The wave count is bounded between these two values.
     */
    public static final int COURT_MIN_WAVES = 3;
    public static final int COURT_MAX_WAVES = 15;
    public static final int COURT_EXIT_TICKS = 16;
    public static final double COURT_ARMOR_LOSS = 10.0;
    public static final double STATUE_HEALTH = 50.0;
    public static final double VALOR_BONUS = 0.4;
    public static final double CONSTANCY_REDUCTION = 0.4;

    /**
     * Anything from FRAGRANCE_MAX upward counts as full, so an unclamped stack count still works.
     */
    public static double courtWaveMultiplier(int stacks) {
        return stacks >= FRAGRANCE_MAX ? COURT_WAVE_FULL_MULT : COURT_WAVE_MULT;
    }

    /**
     * Clamped like fragranceAfterHit. With CHOSEN_MAX at 1, any gain gives 1.
     */
    public static int chosenAfterGain(int chosen) {
        return Math.min(CHOSEN_MAX, Math.max(0, chosen) + 1);
    }

    /**
     * The comparison is strict, so COURT_KILLS at 10 needs 11 kills. COURT_KILLS is declared
     * further down, which is legal for a static final read at call time.
     */
    public static boolean courtEarned(int kills) {
        return kills > COURT_KILLS;
    }

    /**
     * The leap's height: grows with the lunge, clamped between 2.4 and 5.
     */
    public static double leapHeight(double lunge) {
        // A lunge of 0 gives 2.2, which is raised to 2.4. A lunge of 10 gives 4.0. Any lunge of
        // about 15.6 or more reaches the 5.0 cap.
        return Math.max(2.4, Math.min(5.0, 2.2 + lunge * 0.18));
    }

    /** Shield size as a fraction of max health. */
    public static final double SHIELD_OF_MAX_HEALTH = 1.0;
    /**
     * Read by courtEarned above.
     */
    public static final int COURT_KILLS = 10;
    // Gap between shouts.
    public static final int SHOUT_GAP = 36;
}
