/*
 * Models the armor's two-body cycle as a phase machine. Bao builds in ORIGINAL through passive
 * ticks and cultivate; reaching MAX_BAO stores the player's original body and enters the form.
 * Damage drains form health until a lethal hit collapses it, and a claimed retaliation lets the
 * return begin and then reset every field. Each mutator checks the phase first and returns false
 * or zero when called out of order, so callers must step through ENTERING, MANIFESTED, COLLAPSING
 * and RETURNING in turn; restore rejects combinations the mutators cannot produce.
 */
package com.example.mymod.baoshi;

public final class BaoshiBodyState {
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_BAO = 108;
    /**
     * Passive gain stops at PASSIVE_CAP, one below MAX_BAO, so the final point can only come from
     * cultivate.
     */
    public static final int PASSIVE_CAP = 107;
    public static final int PASSIVE_FILL_TICKS = 12_000;
    public static final float FORM_MAX_HEALTH = 108.0f;
    public static final double RETURN_RADIUS = 8.0;

    public enum Phase { ORIGINAL, ENTERING, MANIFESTED, COLLAPSING, RETURNING }

    /**
     * Vitals of the player before the form. The compact constructor rejects non-finite values,
     * non-positive health or maximum, health above maximum, food outside 0 to 20 and saturation
     * above food, so a decoded save with bad values fails here.
     */
    public record OriginalBody(float health, float maxHealth, int food,
                               float saturation, float exhaustion) {
        public OriginalBody {
            if (!Float.isFinite(health) || !Float.isFinite(maxHealth)
                    || health <= 0 || maxHealth <= 0 || health > maxHealth
                    || food < 0 || food > 20 || !Float.isFinite(saturation)
                    || saturation < 0 || saturation > food || !Float.isFinite(exhaustion)
                    || exhaustion < 0) {
                throw new IllegalArgumentException("Invalid original body snapshot");
            }
        }

        /**
         * Lenient counterpart to the constructor. It returns null when health or maximum is not
         * positive and finite, and otherwise clamps the rest so the constructor accepts the
         * result. For example, capture(45, 40, 25, 30, -1) gives health 40, food 20, saturation 20
         * and exhaustion 0.
         */
        public static OriginalBody capture(
                float health,
                float maxHealth,
                int food,
                float saturation,
                float exhaustion
        ) {
            if (!Float.isFinite(health) || !Float.isFinite(maxHealth)
                    || health <= 0 || maxHealth <= 0) {
                return null;
            }
            int clampedFood = Math.max(0, Math.min(20, food));
            float clampedSaturation = Float.isFinite(saturation)
                    ? Math.max(0.0f, Math.min(clampedFood, saturation))
                    : 0.0f;
            float clampedExhaustion = Float.isFinite(exhaustion)
                    ? Math.max(0.0f, exhaustion)
                    : 0.0f;
            return new OriginalBody(
                    Math.min(health, maxHealth),
                    maxHealth,
                    clampedFood,
                    clampedSaturation,
                    clampedExhaustion);
        }

        /**
         * Caps the saved health by the maximum at return time, which may differ from the one
         * captured. Saved 17 with a current maximum of 10 gives 10.
         */
        public float restoredHealth(float currentOriginalMaximum) {
            requirePositiveFinite(currentOriginalMaximum);
            return Math.min(health, currentOriginalMaximum);
        }
    }

    public record Snapshot(int version, Phase phase, int bao, int passiveRemainder,
                           float formHealth, OriginalBody original,
                           float lethalDamage, boolean retaliationClaimed) {}

    /**
     * These defaults equal what finishReturn resets to, and what restore requires for an ORIGINAL
     * state.
     */
    private Phase phase = Phase.ORIGINAL;
    private int bao;
    private int passiveRemainder;
    private float formHealth;
    private OriginalBody original;
    private float lethalDamage;
    private boolean retaliationClaimed;

    public Phase phase() { return phase; }
    public int bao() { return bao; }
    public float formHealth() { return formHealth; }
    public OriginalBody original() { return original; }
    public float lethalDamage() { return lethalDamage; }

    /**
     * Each eligible tick adds 107/12000 of a bao, with the fraction kept in passiveRemainder. From
     * zero, 100 ticks give total 10700, so bao is unchanged and the remainder is 10700. Twenty
     * more ticks give 10700 + 2140 = 12840, so bao rises by one and the remainder becomes 840.
     * Zero ticks change nothing.
     */
    public void accumulatePassive(int eligibleTicks) {
        if (eligibleTicks < 0) throw new IllegalArgumentException("Negative ticks");
        if (phase != Phase.ORIGINAL || bao >= PASSIVE_CAP) return;
        // Long arithmetic keeps eligibleTicks * 107 from overflowing int for large tick counts.
        long total = (long) passiveRemainder + (long) eligibleTicks * PASSIVE_CAP;
        bao = (int) Math.min(PASSIVE_CAP, bao + total / PASSIVE_FILL_TICKS);
        // The remainder is cleared at the cap because accumulation stops there, which keeps it
        // below PASSIVE_FILL_TICKS as restore demands.
        passiveRemainder = bao == PASSIVE_CAP ? 0 : (int) (total % PASSIVE_FILL_TICKS);
    }

    /**
     * Adds one bao per call and returns true only on the call that reaches MAX_BAO. That call
     * records currentBody, fills form health to 108 and moves to ENTERING. The null check comes
     * after the phase check, so null throws only in ORIGINAL.
     */
    public boolean cultivate(OriginalBody currentBody) {
        if (phase != Phase.ORIGINAL) return false;
        if (currentBody == null) throw new IllegalArgumentException("Missing original body");
        bao++;
        if (bao < MAX_BAO) return false;
        original = currentBody;
        formHealth = FORM_MAX_HEALTH;
        passiveRemainder = 0;
        phase = Phase.ENTERING;
        return true;
    }

    public boolean finishEntry() {
        if (phase != Phase.ENTERING) return false;
        phase = Phase.MANIFESTED;
        return true;
    }

    /**
     * A hit at least equal to the remaining form health collapses the form and records the whole
     * hit, not just the remainder. At 68 form health, a 200 hit stores lethalDamage 200 and
     * returns true; a 40 hit leaves 28 and returns false.
     */
    public boolean damage(float finalDamage) {
        requirePositiveFinite(finalDamage);
        if (phase != Phase.MANIFESTED) return false;
        if (finalDamage >= formHealth) {
            lethalDamage = finalDamage;
            formHealth = 0.0f;
            phase = Phase.COLLAPSING;
            return true;
        }
        formHealth -= finalDamage;
        return false;
    }

    /**
     * Heals at most up to FORM_MAX_HEALTH and returns the amount applied. At 100 form health,
     * asking for 20 heals 8; outside MANIFESTED it heals nothing and returns 0.
     */
    public float rewindKersain(float amount) {
        requirePositiveFinite(amount);
        if (phase != Phase.MANIFESTED) return 0.0f;
        float healed = Math.min(amount, FORM_MAX_HEALTH - formHealth);
        formHealth += healed;
        return healed;
    }

    /**
     * Succeeds once per collapse. The flag stays set until finishReturn, so a second claim returns
     * false.
     */
    public boolean claimRetaliation() {
        if (phase != Phase.COLLAPSING || retaliationClaimed) return false;
        retaliationClaimed = true;
        return true;
    }

    /**
     * Return cannot start before retaliation has been claimed.
     */
    public boolean beginReturn() {
        if (phase != Phase.COLLAPSING || !retaliationClaimed) return false;
        phase = Phase.RETURNING;
        return true;
    }

    /**
     * Resets every field to its default, so the next cycle starts from zero bao.
     */
    public boolean finishReturn() {
        if (phase != Phase.RETURNING) return false;
        phase = Phase.ORIGINAL;
        bao = 0;
        passiveRemainder = 0;
        formHealth = 0.0f;
        original = null;
        lethalDamage = 0.0f;
        retaliationClaimed = false;
        return true;
    }

    public Snapshot snapshot() {
        return new Snapshot(SCHEMA_VERSION, phase, bao, passiveRemainder,
                formHealth, original, lethalDamage, retaliationClaimed);
    }

    /**
     * Rebuilds a state only if the snapshot matches a combination reachable through the mutators.
     * The general checks cover version, phase, remainder range and finite floats. The switch then
     * checks the rules for each phase, so tampered or stale saves are rejected with
     * IllegalArgumentException.
     */
    public static BaoshiBodyState restore(Snapshot saved) {
        if (saved == null || saved.version() != SCHEMA_VERSION || saved.phase() == null
                || saved.passiveRemainder() < 0 || saved.passiveRemainder() >= PASSIVE_FILL_TICKS
                || !Float.isFinite(saved.formHealth())
                || !Float.isFinite(saved.lethalDamage())) {
            throw new IllegalArgumentException("Invalid body state schema");
        }
        boolean valid = switch (saved.phase()) {
            case ORIGINAL -> saved.bao() >= 0 && saved.bao() <= PASSIVE_CAP
                    && saved.original() == null && saved.formHealth() == 0.0f
                    && saved.lethalDamage() == 0.0f && !saved.retaliationClaimed();
            case ENTERING -> saved.bao() == MAX_BAO && saved.original() != null
                    && saved.formHealth() == FORM_MAX_HEALTH
                    && saved.lethalDamage() == 0.0f && !saved.retaliationClaimed()
                    && saved.passiveRemainder() == 0;
            case MANIFESTED -> saved.bao() == MAX_BAO && saved.original() != null
                    && saved.formHealth() > 0.0f
                    && saved.formHealth() <= FORM_MAX_HEALTH
                    && saved.lethalDamage() == 0.0f && !saved.retaliationClaimed()
                    && saved.passiveRemainder() == 0;
            // Both late phases need zero form health, a positive recorded hit and full bao. Only
            // RETURNING also needs the retaliation flag, since COLLAPSING exists both before and
            // after the claim.
            case COLLAPSING, RETURNING -> saved.bao() == MAX_BAO
                    && saved.original() != null && saved.formHealth() == 0.0f
                    && saved.lethalDamage() > 0.0f && saved.passiveRemainder() == 0
                    && (saved.phase() != Phase.RETURNING || saved.retaliationClaimed());
        };
        if (!valid) throw new IllegalArgumentException("Inconsistent body state");
        BaoshiBodyState restored = new BaoshiBodyState();
        restored.phase = saved.phase();
        restored.bao = saved.bao();
        restored.passiveRemainder = saved.passiveRemainder();
        restored.formHealth = saved.formHealth();
        restored.original = saved.original();
        restored.lethalDamage = saved.lethalDamage();
        restored.retaliationClaimed = saved.retaliationClaimed();
        return restored;
    }

    private static void requirePositiveFinite(float value) {
        if (!Float.isFinite(value) || value <= 0.0f) {
            throw new IllegalArgumentException("Invalid amount");
        }
    }
}
