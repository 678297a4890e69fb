/*
 * Scores boss moves in two steps: an intent is derived from the last move, whether it hit, the
 * distance and whether the target is retreating, and then static helpers rate each move's
 * preference, reach and landing distance under that intent. Budget is mutable state that gates a
 * burst of moves: callers check it before choosing and record each started move, and it clears
 * only after a rest has been scheduled and has passed.
 */
package com.example.mymod.kingarmor.boss;

final class RoyalTactics {
    enum Intent { PRESS, PURSUE, SPACE, RANGED }

    static Intent intent(RoyalDuelMove last, boolean hit, double distance, boolean retreating) {
        // Checked first, so after FOX within 10 a hit presses and a miss backs off whatever the
        // later rules say; at 30 while retreating, the RANGED rule is skipped and PURSUE applies.
        if (last == RoyalDuelMove.FOX && distance < 10) return hit ? Intent.PRESS : Intent.SPACE;
        if (distance > 24 && !retreating) return Intent.RANGED;
        if (distance > 8 && (hit || retreating || last == RoyalDuelMove.METEOR)) return Intent.PURSUE;
        if (!hit && (last == RoyalDuelMove.VICTORY || last == RoyalDuelMove.MOON)) return Intent.SPACE;
        return Intent.PRESS;
    }

    static double range(Intent intent) {
        return switch (intent) {
            case PRESS -> 3.5;
            case PURSUE -> 3.0;
            case SPACE, RANGED -> 14;
        };
    }

    static double preference(Intent intent, RoyalDuelMove move) {
        return switch (intent) {
            case PRESS -> move == RoyalDuelMove.MOON || RoyalMeleeProfile.melee(move) ? 2 : 1;
            case PURSUE -> mobility(move) ? 4 : move == RoyalDuelMove.FOX ? 2 : 1;
            case SPACE -> move == RoyalDuelMove.LEAP ? 5 : move == RoyalDuelMove.FOX ? 4 : move == RoyalDuelMove.METEOR ? 2 : 0.6;
            case RANGED -> move == RoyalDuelMove.FOX ? 4 : move == RoyalDuelMove.METEOR ? 3 : 1;
        };
    }

    static double projectedDistance(RoyalDuelMove move, double distance, Intent intent) {
        return switch (move) {
            // Under SPACE a LEAP is assumed to land 12 away; otherwise both leaps close to at most
            // 3.5 and never increase the distance.
            case LEAP -> intent == Intent.SPACE ? 12 : Math.min(distance, 3.5);
            case HEAVY_LEAP -> Math.min(distance, 3.5);
            case AXE_PURSUIT -> distance + 0.7;
            default -> distance;
        };
    }

    static boolean reaches(RoyalDuelMove move, double distance) {
        return switch (move) {
            case AXE, AXE_BREAKER -> distance <= 5.0;
            case AXE_PURSUIT -> distance <= 5.0;
            case SWORD -> distance <= 6.5;
            case SWORD_LUNGE -> distance <= 7.2;
            case MOON -> distance <= 8.0;
            case VICTORY -> distance <= 32.0;
            case SPEAR_DRIVE -> distance <= 8.0;
            // Gap-closing moves have a minimum distance as well as a maximum, and any move not
            // listed never reaches.
            case LEAP -> distance >= 5.0 && distance <= RoyalDuelMove.LEAP_RANGE;
            case HEAVY_LEAP -> distance >= 8.0 && distance <= 29.0;
            case WAR_STOMP -> distance <= 26.0;
            case FOX -> distance >= 9.0 && distance <= 48.0;
            case CAVALRY -> distance >= 7.0 && distance <= 52.0;
            case METEOR -> distance <= 70.0;
            default -> false;
        };
    }

    static boolean mobility(RoyalDuelMove move) { return move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP; }
    static boolean mounted(RoyalDuelMove move) { return move == RoyalDuelMove.METEOR || move == RoyalDuelMove.CAVALRY; }

    static double utility(Intent intent, RoyalDuelMove move, double distance, boolean retreating, int crowd) {
        double value = preference(intent, move);
        if (mobility(move) && distance > 8) value += retreating ? 4 : 2;
        if (distance < 7 && (RoyalMeleeProfile.melee(move) || move == RoyalDuelMove.MOON)) value += 3;
        if (crowd >= 3 && (move == RoyalDuelMove.AXE || move == RoyalDuelMove.VICTORY)) value += 2;
        if (crowd >= 3 && move == RoyalDuelMove.LEAP && intent == Intent.SPACE) value += 3;
        // A larger firstThreat lowers the value: PURSUE with LEAP at distance 12 while retreating
        // gives 4 + 4 = 8, and a firstThreat of 25 divides that by 1.5 to about 5.33.
        return value / (1 + RoyalDuelFlow.firstThreat(move) / 50.0);
    }

    static final class Budget {
        int attacks;
        int moves;
        boolean repeatSpent;
        boolean movedSinceVictory;
        boolean usedVictory;
        long began = Long.MIN_VALUE;
        long restUntil;
        RoyalDuelMove previous = RoyalDuelMove.NONE;

        /**
         * A burst lasts while it has begun, less than 600 has passed since began, and fewer than 3
         * attacks have started.
         */
        boolean active(long now) { return began != Long.MIN_VALUE && now - began < 600 && attacks < 3; }

        boolean allows(RoyalDuelMove move, long now) {
            if (now < restUntil) return false;
            // Once a burst has begun and expired, nothing is allowed until refresh clears began.
            if (began != Long.MIN_VALUE && !active(now)) return false;
            if (mobility(move) && moves >= 2) return false;
            // Two mounted moves may not follow each other.
            return !mounted(move) || !mounted(previous);
        }

        /**
         * VICTORY may repeat once per burst, and only after a mobility move has completed with
         * displacement since the last VICTORY.
         */
        boolean canRepeat(RoyalDuelMove move, long now) {
            return move == RoyalDuelMove.VICTORY && active(now) && allows(move, now) && usedVictory
                    && movedSinceVictory && !repeatSpent;
        }

        void started(RoyalDuelMove move, long now, boolean repeat) {
            if (began == Long.MIN_VALUE) began = now;
            if (mobility(move)) moves++;
            else attacks++;
            if (move == RoyalDuelMove.VICTORY) { usedVictory = true; movedSinceVictory = false; }
            repeatSpent |= repeat;
            previous = move;
        }

        void completedMovement(RoyalDuelMove move, boolean displaced) {
            if (mobility(move) && displaced) movedSinceVictory = true;
        }

        void rest(long now) { restUntil = Math.max(restUntil, now + 40); }

        void refresh(long now) {
            // A restUntil of 0 means no rest was scheduled, so an expired burst stays blocked
            // until rest is called and its 40 has elapsed.
            if (restUntil == 0 || now < restUntil) return;
            attacks = 0;
            moves = 0;
            repeatSpent = false;
            movedSinceVictory = false;
            usedVictory = false;
            began = Long.MIN_VALUE;
            previous = RoyalDuelMove.NONE;
            restUntil = 0;
        }

    }
}
