package com.example.mymod.gentleman.entity;

import java.util.function.Predicate;

/**
 * Pure move-selection rules for the gentleman knight: cooldowns, follow-ups
 * within a chain and opening moves. Kept apart from the entity so the
 * judgement is checkable without a world.
 */
public final class KnightTactics {
    private KnightTactics() {
    }

    /** Length of a chain after which no further follow-up is chosen. */
    public static final int MAX_CHAIN = 3;

    /** Recovery time after a move, in ticks. */
    public static final int RECOVERY = 18;

    /** Distance within which the knight fights in melee. */
    public static final double MELEE = 4.4;
    /** Nearest distance at which the knight opens with a lunge. */
    public static final double LUNGE_MIN = 5.5;
    /** Farthest distance at which the knight opens with a lunge. */
    public static final double LUNGE_MAX = 11.0;

    /** Ticks the knight must wait out after using each move before repeating it. */
    public static int cooldown(KnightMove move) {
        return switch (move) {
            case LUNGE -> 80;         // 4 s
            case SPIN -> 100;         // 5 s
            case HEAVY -> 60;         // 3 s
            case GUARD -> 200;        // 10 s between parries
            default -> 0;
        };
    }

    /** What the knight can see and where he already is. */
    public record Situation(double distance, int crowd, boolean behind, boolean pressed) {
    }

    /**
     * The move a swing should immediately follow, if any. Nothing follows once
     * the chain is long enough or the foe is out of close reach.
     *
     * @param roll a [0,1) random draw, injected so tests are deterministic.
     */
    public static KnightMove follow(KnightMove last, int chain, Situation s, Predicate<KnightMove> ready, double roll) {
        // Applies to every chain: beyond 5 blocks, or once the chain length reaches MAX_CHAIN,
        // nothing follows.
        if (chain >= MAX_CHAIN || s.distance() > 5.0) return KnightMove.NONE;
        KnightMove next = switch (last) {
            case LUNGE -> roll < 0.6 ? KnightMove.SWEEP : KnightMove.NONE;
            case SPIN -> roll < 0.3 ? KnightMove.THRUST : KnightMove.NONE;
            case GUARD -> KnightMove.THRUST;             // out of the guard, point on
            // The thrust branch gives 50% sweep. A second thrust comes only for rolls in [0.5,
            // 0.7) while the chain is shorter than 2.
            case THRUST -> roll < 0.5 ? KnightMove.SWEEP : roll < 0.7 && chain < 2 ? KnightMove.THRUST : KnightMove.NONE;
            // A foe behind always draws a spin, before the roll is even looked at.
            case SWEEP -> s.behind() ? KnightMove.SPIN : roll < 0.4 ? KnightMove.HEAVY : KnightMove.NONE;
            default -> KnightMove.NONE;                  // nothing follows a heavy blow
        };
        // A follow-up that is still cooling down is dropped, not replaced with another move.
        return next != KnightMove.NONE && !ready.test(next) ? KnightMove.NONE : next;
    }

    /**
     * The move to open a bout with.
     *
     * <p>A spin against a crowd in reach; in reach otherwise a guard when
     * pressed, else a weighted mix of heavy, thrust and sweep; from further off
     * a lunge within its range band.</p>
     *
     * @param roll a [0,1) random draw, injected so tests are deterministic.
     */
    public static KnightMove open(Situation s, Predicate<KnightMove> ready, double roll) {
        if (s.crowd() >= 2 && s.distance() <= MELEE && ready.test(KnightMove.SPIN)) {
            return KnightMove.SPIN;
        }
        if (s.distance() <= MELEE) {
            if (s.pressed() && ready.test(KnightMove.GUARD)) return KnightMove.GUARD;
            // Heavy takes 20% of rolls only when it is ready. Thrust takes 55% of the rest: 0.2 +
            // 0.8 × 0.55 = 0.64, so a ready heavy gives rolls below 0.64 to thrust and the
            // remainder to sweep.
            double heavy = ready.test(KnightMove.HEAVY) ? 0.20 : 0.0;
            return roll < heavy ? KnightMove.HEAVY
                    : roll < heavy + (1.0 - heavy) * 0.55 ? KnightMove.THRUST
                    : KnightMove.SWEEP;
        }
        // Between 4.4 and 5.5 blocks, and beyond 11, no opening is chosen.
        if (s.distance() >= LUNGE_MIN && s.distance() <= LUNGE_MAX
                && ready.test(KnightMove.LUNGE) && roll < 0.70) return KnightMove.LUNGE;
        return KnightMove.NONE;
    }
}
