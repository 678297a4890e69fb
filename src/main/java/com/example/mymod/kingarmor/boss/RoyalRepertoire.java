/*
 * Counts, per move, how many commits in a row it was legal but not chosen, capped at 6, and turns
 * that count into a weight boost; pick draws a move from the positive finite weights.
 */
package com.example.mymod.kingarmor.boss;

import java.util.EnumMap;
import java.util.Map;

/** Raises the weight of legal moves that keep getting passed over. */
final class RoyalRepertoire {
    private final EnumMap<RoyalDuelMove, Integer> missed = new EnumMap<>(RoyalDuelMove.class);

    double multiplier(RoyalDuelMove move) {
        if (move == RoyalDuelMove.CAVALRY || move == RoyalDuelMove.LEAP) return 1.0;
        // Three misses give 1.75 and the cap gives 2.5; CAVALRY and LEAP always stay 1.0.
        return 1.0 + Math.min(6, missed.getOrDefault(move, 0)) * 0.25;
    }

    void committed(RoyalDuelMove selected, Iterable<RoyalDuelMove> legalChoices) {
        for (RoyalDuelMove move : legalChoices) {
            if (move == RoyalDuelMove.NONE || move == RoyalDuelMove.CAVALRY
                    || move == RoyalDuelMove.LEAP) continue;
            missed.put(move, move == selected ? 0 : Math.min(6, missed.getOrDefault(move, 0) + 1));
        }
        // Resets the selected move even when it was absent from legalChoices.
        missed.put(selected, 0);
    }

    static RoyalDuelMove pick(Map<RoyalDuelMove, Double> weights, double roll) {
        double sum = 0.0;
        for (double w : weights.values()) if (Double.isFinite(w) && w > 0.0) sum += w;
        if (sum <= 0.0) return RoyalDuelMove.NONE;
        double threshold = Math.max(0.0, Math.min(Math.nextDown(1.0), roll)) * sum;
        RoyalDuelMove last = RoyalDuelMove.NONE;
        for (Map.Entry<RoyalDuelMove, Double> entry : weights.entrySet()) {
            double w = entry.getValue();
            if (!Double.isFinite(w) || w <= 0.0) continue;
            last = entry.getKey();
            threshold -= w;
            if (threshold < 0.0) return last;
        }
        // Rounding can leave threshold non-negative after the loop, so the last positively
        // weighted move is returned.
        return last;
    }
}
