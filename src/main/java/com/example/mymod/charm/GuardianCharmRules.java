/*
 * Holds the charm's tuning constants and the arithmetic built on them: the cooldown countdown and
 * its experience cost, how the starward shield grows and absorbs damage, and which suppression
 * threshold applies. Every method is static and keeps no state. Callers pass in ticks and amounts
 * and get back clamped results.
 */
package com.example.mymod.charm;

public final class GuardianCharmRules {
    public static final int PASSIVE_RECOVERY_INTERVAL_TICKS = 200;
    public static final int RESURGENCE_COOLDOWN_TICKS = 24_000;
    public static final int SUPPRESSION_THRESHOLD = 5;
    public static final int SECOND_ATTUNEMENT_SUPPRESSION_THRESHOLD = 4;
    public static final float SPECIAL_SUPPRESSION_PRIMARY_DAMAGE = 2.0F;
    public static final float SPECIAL_SUPPRESSION_AREA_DAMAGE = 1.0F;
    public static final int SPECIAL_SUPPRESSION_RADIUS = 3;
    public static final int SPECIAL_SUPPRESSION_AREA_EFFECT_TICKS = 80;
    public static final float FIFTH_ATTUNEMENT_PRIMARY_DAMAGE = 3.0F;
    public static final float FIFTH_ATTUNEMENT_AREA_DAMAGE = 2.0F;
    public static final int FIFTH_ATTUNEMENT_RADIUS = 4;
    public static final int FIFTH_ATTUNEMENT_AREA_EFFECT_TICKS = 160;
    public static final float STARWARD_SHIELD_PER_FULL_HEAL = 2.0F;
    public static final float STARWARD_SHIELD_MAX = 10.0F;
    public static final float SIXTH_ATTUNEMENT_SHIELD_MAX = 20.0F;
    public static final int SIXTH_ATTUNEMENT_DURATION_TICKS = 400;
    public static final int STARVEIL_DURATION_TICKS = 80;
    public static final float STARVEIL_DAMAGE_MULTIPLIER = 0.75F;

    public static final double MOVEMENT_SPEED_BONUS = 0.05D;
    public static final double ATTACK_SPEED_BONUS = 0.05D;
    public static final double ARMOR_BONUS = 2.0D;
    public static final double THIRD_ATTUNEMENT_MOVEMENT_SPEED_BONUS = 0.075D;
    public static final double THIRD_ATTUNEMENT_ATTACK_SPEED_BONUS = 0.075D;
    public static final double THIRD_ATTUNEMENT_ARMOR_BONUS = 3.0D;

    private GuardianCharmRules() {
    }

    /**
     * The result is never negative. Once currentTick reaches cooldownUntil, the result is 0.
     */
    public static long remainingCooldown(long currentTick, long cooldownUntil) {
        return Math.max(0L, cooldownUntil - currentTick);
    }

    /**
     * The cost is one point per remaining second, rounded up. This screen passes 0 as currentTick
     * and the remaining ticks as cooldownUntil, so the remaining ticks are used directly.
     */
    public static int requiredExperience(long currentTick, long cooldownUntil) {
        long ticks = remainingCooldown(currentTick, cooldownUntil);
        if (ticks <= 0L) {
            return 0;
        }
        // Adding 19 before dividing rounds up. For example, 21 ticks gives 40 / 20 = 2, 20 ticks
        // gives 1, and a full 24,000-tick cooldown gives 1,200.
        long levels = (ticks + 19L) / 20L;
        // The long is clamped before the cast, so a huge remainder can't wrap to a negative int.
        return (int) Math.min(Integer.MAX_VALUE, levels);
    }

    public static float addStarwardShield(float currentShield) {
        return addStarwardShield(currentShield, STARWARD_SHIELD_MAX);
    }

    /**
     * Adds one full-heal increment and caps the result at maxShield. With current 9.0 and the
     * default cap of 10.0, the result is 10.0, not 11.0. A NaN, infinite or negative current
     * starts from 0. A bad maximum becomes 0, which forces the result to 0.
     */
    public static float addStarwardShield(float currentShield, float maxShield) {
        float current = finiteNonNegative(currentShield);
        float maximum = Math.max(0.0F, finiteNonNegative(maxShield));
        return Math.min(maximum, current + STARWARD_SHIELD_PER_FULL_HEAL);
    }

    /**
     * Absorbs incoming damage with the shield, which is capped at the sixth-attunement maximum.
     * Non-finite or negative values are treated as zero.
     */
    public static ShieldAbsorption absorbStarwardShield(float currentShield, float incomingDamage) {
        // Shield above the sixth-attunement cap of 20 is cut down before absorbing. For example,
        // shield 5 and damage 8 give remaining shield 0, remaining damage 3 and absorbed 5. Shield
        // 30 and damage 4 give remaining shield 16.
        float shield = Math.min(SIXTH_ATTUNEMENT_SHIELD_MAX, finiteNonNegative(currentShield));
        float damage = finiteNonNegative(incomingDamage);
        float absorbed = Math.min(shield, damage);
        return new ShieldAbsorption(shield - absorbed, damage - absorbed, absorbed);
    }

    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    public static int suppressionThreshold(boolean secondAttunementActive) {
        return secondAttunementActive ? SECOND_ATTUNEMENT_SUPPRESSION_THRESHOLD : SUPPRESSION_THRESHOLD;
    }

    /**
     * The three values always satisfy remainingShield + absorbedDamage = clamped shield and
     * remainingDamage + absorbedDamage = clamped damage.
     */
    public record ShieldAbsorption(float remainingShield, float remainingDamage, float absorbedDamage) {
    }
}
