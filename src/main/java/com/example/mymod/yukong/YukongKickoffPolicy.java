/*
 * Gates the airborne takeoff assist on time alone: it needs at least two airborne ticks, and a
 * second press also needs a jump release since takeoff.
 */
package com.example.mymod.yukong;

/** Contact-independent policy for the bounded airborne takeoff assist. */
public final class YukongKickoffPolicy {
    private YukongKickoffPolicy() {
    }

    public static boolean hasAirborneTime(int airborneTicks) {
        return airborneTicks >= YukongTuning.MIN_AIRBORNE_TICKS_BEFORE_KICKOFF;
    }

    public static boolean canUseSecondPress(int airborneTicks, boolean jumpReleasedSinceTakeoff) {
        return hasAirborneTime(airborneTicks) && jumpReleasedSinceTakeoff;
    }
}
