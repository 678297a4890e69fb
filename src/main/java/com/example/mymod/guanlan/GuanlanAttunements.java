/*
 * Turns a player's active attunement tiers into a bitmask and derives Guanlan combat values from
 * it. mask is computed once from ConceptDeconstructionService, and every other method takes that
 * mask and tests tiers through has. Wave and threat counts pass through GuanlanRules.waves before
 * any scaling.
 */
package com.example.mymod.guanlan;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.world.entity.player.Player;

/** Pure mapping from active Guanlan attunement tiers to effect values. */
public final class GuanlanAttunements {
    private
    GuanlanAttunements() {
    }

    /**
     * Checks tiers 1 through 6 and sets bit tier-1 for each active one, so tiers 1 and 3 give
     * 0b101 = 5.
     */
    public static int mask(Player player) {
        int result = 0;
        for (int tier = 1; tier <= 6; tier++) {
            if (ConceptDeconstructionService.active(player, "fantasyweapons:guanlan", tier)) {
                result |= 1 << tier - 1;
            }
        }
        return result;
    }

    public static boolean has(int mask, int tier) {
        return (mask & 1 << tier - 1) != 0;
    }

    /**
     * Each wave adds 0.30, plus 0.10 each for tiers 3 and 5. For example, 2 waves with both tiers
     * give 1 + 2 × 0.50 = 2.0.
     */
    public static double multiplier(int waves, int mask) {
        double extra = (has(mask, 3) ? 0.10 : 0.0) + (has(mask, 5) ? 0.10 : 0.0);
        return 1.0 + GuanlanRules.waves(waves) * (0.30 + extra);
    }

    public static int gain(int mask) {
        return has(mask, 4) ? 2 : 1;
    }

    public static int cooldown(int mask, boolean killedOwnMarkedTarget) {
        return cooldown(mask, killedOwnMarkedTarget, true);
    }

    public static int cooldown(int mask, boolean killedOwnMarkedTarget, boolean threatConsumed) {
        return cooldown(mask, killedOwnMarkedTarget, threatConsumed, false, true);
    }

    /**
     * Base cooldown is 50, reduced and floored at 0. Consuming threat with an unkilled own mark
     * and no counter hit gives 50 − 10 − 25 = 15. Tier 6 plus killing the marked target gives 50 −
     * 10 − 40 = 0.
     */
    public static int cooldown(int mask, boolean killedOwnMarkedTarget, boolean threatConsumed,
            boolean hadOwnMark, boolean counterHit) {
        int reduction = threatConsumed ? 10 : 0;
        boolean futureCost = threatConsumed && hadOwnMark && !counterHit && !killedOwnMarkedTarget;
        if (futureCost) {
            reduction += 25;
        }
        if (threatConsumed && has(mask, 6) && killedOwnMarkedTarget) {
            reduction += 40;
        }
        return Math.max(0, 50 - reduction);
    }

    public static int consumed(int waves, int mask, boolean markedAttacker) {
        int threat = GuanlanRules.waves(waves);
        // Tier 6 against a marked attacker halves the threat, rounding up, so 5 becomes 3.
        return has(mask, 6) && markedAttacker ? (threat + 1) / 2 : threat;
    }

    public static int refund(int mask, boolean counterHit, int actuallyConsumed) {
        // The refund is half the consumed amount rounded up, and at least 1 when it applies.
        return has(mask, 4) && counterHit ? Math.max(1, (GuanlanRules.waves(actuallyConsumed) + 1) / 2) : 0;
    }
}
