/*
 * Pure helpers for when the shield triggers, how much damage it spares, how long cooldowns last,
 * and how far rewinds and overflow reach. None of them keep any state.
 */
package com.example.mymod.shield;

/** Pure Kersain combat and cooldown rules. */
public final class KersainRules {
    public static final int PULSE_TICKS = 5;
    public static final int REWIND_INTERVAL = 20;
    public static final int BOON_TICKS = 100;
    public static final int RECENT_ATTACK_TICKS = 600;
    public static final double TARGET_RANGE = 32.0;

    private KersainRules() {
    }

    public static boolean shouldBegin(float health, float maximum, float damage, boolean bypass, boolean active,
                                      long remaining) {
        // The shield triggers only when the hit would leave less than 30% of maximum. For example,
        // health 10, maximum 20 and damage 5 leave 5, which is below 6, so it triggers.
        return !bypass && !active && remaining <= 0L && Float.isFinite(damage) && damage > 0F && health > 0F &&
               health - damage < maximum * .30F;
    }

    public static float sparedDamage(float health, float damage) {
        // Damage is capped so that at least 1 health remains. Health 4 with damage 10 spares 3,
        // and health below 1 spares 0.
        return Math.max(0F, Math.min(damage, health - 1F));
    }

    public static float healingPulse(float maximum) {
        return Math.max(0F, maximum * .05F);
    }

    public static int cooldown(boolean fifth) {
        // The value is in ticks.
        return fifth ? 1_000 : 1_200;
    }

    public static long reduced(long remaining, double fraction) {
        if (remaining <= 0L) {
            return 0L;
        }
        // Rounds up and never drops below 1 while a cooldown is running. For example, 100 with
        // 0.25 gives 75, and 3 with 0.9 gives 1.
        return Math.max(1L, (long) Math.ceil(remaining * (1.0 - fraction)));
    }

    /** Health actually gained; zero when the new value is not finite. */
    public static float actualHealing(float before, float after) {
        return Float.isFinite(after) ? Math.max(0F, after - before) : 0F;
    }

    public static float overflow(float raw, float finalHealthDamage, float absorbed, float health) {
        double effective = (double) finalHealthDamage + Math.max(0F, absorbed);
        if (effective <= 0.0 || !Float.isFinite(raw) || raw <= 0F) {
            return 0F;
        }

        // The share of raw damage that exceeds current health. For example, raw 20, final 15,
        // absorbed 5 and health 10 give (15 - 10) / 20 = 0.25, so 5 is returned.
        double share = Math.max(0.0, (double) finalHealthDamage - health) / effective;
        return (float) (raw * Math.min(1.0, share));
    }
}
