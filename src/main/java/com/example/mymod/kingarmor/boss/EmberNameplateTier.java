/*
 * Maps clear counts to nameplate tiers. A tier's rank is its declaration position, so the constant
 * order is part of the data.
 */
package com.example.mymod.kingarmor.boss;

/** Reward-plate tiers, ordered by the clears they require. */
public enum EmberNameplateTier {
    PLAIN("plain", 0),
    EMBER("ember", 0),
    BEACON("beacon", 3),
    CHAIN("chain", 6),
    WILDFIRE("wildfire", 12),
    CROWN("crown", 20);

    private final String id;
    private final int clears;

    EmberNameplateTier(String id, int clears) {
        this.id = id;
        this.clears = clears;
    }

    public static EmberNameplateTier of(boolean ornament, int clears) {
        // Without the ornament the result is PLAIN. Otherwise the last tier whose threshold is met
        // wins, which relies on thresholds rising in declaration order: 7 clears give CHAIN, and
        // negative clears stay at EMBER.
        if (!ornament) return PLAIN;
        EmberNameplateTier result = EMBER;
        for (EmberNameplateTier tier : values()) {
            if (tier != PLAIN && clears >= tier.clears) result = tier;
        }
        return result;
    }

    /** Returns the tier at the given rank, clamped to the valid range. */
    public static EmberNameplateTier fromRank(int rank) {
        // Rank -5 gives PLAIN and 99 gives CROWN.
        EmberNameplateTier[] values = values();
        return values[Math.max(0, Math.min(values.length - 1, rank))];
    }

    public String id() { return id; }
    public int requiredClears() { return clears; }
    public int rank() { return ordinal(); }
    public EmberNameplateTier next() {
        // Past CROWN there is no next tier, so null is returned.
        int next = ordinal() + 1;
        return next < values().length ? values()[next] : null;
    }
    public String translationKey() { return "gui.fantasyweapons.ember_plate.tier." + id; }
}
