package com.example.mymod.gentleman;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One fight's trial: the virtues it still plays for and who has claimed them.
 */
public final class GentlemanTrial {

    /** The three virtues a trial plays for. */
    public enum Virtue { OATH, VALOR, CONSTANCY }

    /** Sixty seconds, in ticks. */
    public static final int DURATION = 20 * 60;

    public static final double HEIGHT = 11.2;

    public static final double STATUE_HEALTH = 30.0;
    public static final double STATUE_ARMOR = 5.0;

    public static final double RADIUS = 17.0;

    /** The Knight's shield while he keeps the Oath. */
    public static final float KNIGHT_SHIELD = 50.0F;

    /** Extra damage dealt by whoever holds Valor. */
    public static final double VALOR_BONUS = 0.40;

    /** Constancy at full strength: the fraction of an ordinary hit taken. */
    public static final double CONSTANCY_TAKEN = 0.60;

    private final long start;
    private final EnumMap<Virtue, UUID> holder = new EnumMap<>(Virtue.class);
    /**
     * Each array is [current, max]; absorb changes current in place.
     */
    private final Map<UUID, float[]> shields = new HashMap<>();
    private float knightShield = KNIGHT_SHIELD;

    public GentlemanTrial(long start) {
        this.start = start;
    }

    public long start() {
        return start;
    }

    public long end() {
        return start + DURATION;
    }

    public boolean over(long gameTime) {
        return gameTime >= end();
    }

    // ---- The lots. --------------------------------------------------------

    public boolean knightHas(Virtue virtue) {
        // A virtue stays with the Knight until claimed, including by NOBODY.
        return !holder.containsKey(virtue);
    }

    public boolean has(UUID player, Virtue virtue) {
        return player != null && player.equals(holder.get(virtue));
    }

    /** The recorded holder, or null while the Knight still has the virtue. */
    public UUID holder(Virtue virtue) {
        return holder.get(virtue);
    }

    /**
     * A virtue is claimed only once. Returns false, leaving everything
     * unchanged, when it was already claimed.
     */
    public boolean claim(Virtue virtue, UUID player, float maxHealth) {
        if (holder.containsKey(virtue)) {
            return false;
        }
        // NOBODY takes the slot so a virtue claimed without a player still counts as claimed.
        holder.put(virtue, player == null ? NOBODY : player);
        if (virtue == Virtue.OATH) {
            // Claiming the Oath drops the Knight's shield even when nobody receives it.
            knightShield = 0.0F;
            if (player != null) {
                // [current, max] so the client can scale a bar.
                shields.put(player, new float[] { maxHealth, maxHealth });
            }
        }
        return true;
    }

    /** What the Knight parries with — nothing once he has given it away. */
    public float knightShield() {
        return knightHas(Virtue.OATH) ? knightShield : 0.0F;
    }

    public float shield(UUID player) {
        float[] value = shields.get(player);
        // Zero unless the player both has a shield entry and still holds the Oath.
        return value == null || !has(player, Virtue.OATH) ? 0.0F : value[0];
    }

    public float shieldMax(UUID player) {
        float[] value = shields.get(player);
        return value == null ? 0.0F : value[1];
    }

    // ---- What the lots do. -------------------------------------------------

    /** Absorbs and returns what gets through. */
    public float absorbKnight(float damage) {
        if (!knightHas(Virtue.OATH) || knightShield <= 0.0F) {
            return damage;
        }
        // Whatever the shield cannot cover passes on: 50 shield against 70 damage lets 20 through.
        float used = Math.min(knightShield, damage);
        knightShield -= used;
        return damage - used;
    }

    public float absorb(UUID player, float damage) {
        float[] value = shields.get(player);
        if (value == null || !has(player, Virtue.OATH) || value[0] <= 0.0F) {
            return damage;
        }
        float used = Math.min(value[0], damage);
        value[0] -= used;
        return damage - used;
    }

    /** Damage-dealt multiplier for an attacker; null means the Knight. */
    public double dealt(UUID attacker) {
        // A null attacker is the Knight, who keeps Valor until it is claimed: 10 damage becomes 14
        // while held.
        boolean wins = attacker == null ? knightHas(Virtue.VALOR) : has(attacker, Virtue.VALOR);
        return wins ? 1.0 + VALOR_BONUS : 1.0;
    }

    /** Damage-taken multiplier for a victim; null means the Knight. */
    public double taken(UUID victim, boolean bypassing) {
        // Bypassing damage ignores Constancy entirely.
        if (bypassing) {
            return 1.0;
        }
        boolean wins = victim == null ? knightHas(Virtue.CONSTANCY) : has(victim, Virtue.CONSTANCY);
        // Under Constancy a 10-point hit lands as 6.
        return wins ? CONSTANCY_TAKEN : 1.0;
    }

    // ---- When the fight falters. --------------------------------------------

    /** Health fractions at which each successive trial becomes due. */
    public static final double[] TRIGGERS = { 0.70, 0.35 };

    public static boolean due(double healthFraction, int trialsRun) {
        // One trigger per trial in order: the first at 70% health, the second at 35%, none after
        // that.
        return trialsRun < TRIGGERS.length
            && healthFraction <= TRIGGERS[trialsRun];
    }

    /**
     * Recorded as the holder of a virtue claimed without a player, so that it is
     * not confused with an unclaimed virtue the Knight still has.
     */
    public static final UUID NOBODY = new UUID(0L, 0L);
}
