/*
 * Each constant bundles a seat, a hand action and a gaze that a renderer or animator can read
 * through the public fields; seated() splits the poses into standing and seated, and byOrdinal
 * turns a stored ordinal back into a pose.
 */
package com.example.mymod.kingarmor.boss.court;

/**
 * A figure's posture: how it sits, what its hands do, and where it looks.
 */
public enum CourtPose {

    // Standing.
    STAND(Seat.STAND, Hands.NONE, Gaze.LEVEL),
    ATTENTION(Seat.STAND, Hands.AT_SIDES, Gaze.LEVEL),
    LEAN(Seat.STAND, Hands.CROSSED, Gaze.LEVEL),
    STARGAZE(Seat.STAND, Hands.BEHIND, Gaze.UP),

    // Seated on a ledge.
    LEDGE(Seat.LEDGE, Hands.ON_KNEES, Gaze.LEVEL),
    LEDGE_SKY(Seat.LEDGE, Hands.BEHIND, Gaze.UP),
    LEDGE_DOZE(Seat.LEDGE, Hands.ON_KNEES, Gaze.DOWN),

    // Seated on a bench.
    BENCH(Seat.BENCH, Hands.ON_KNEES, Gaze.LEVEL),
    BENCH_POLISH(Seat.BENCH, Hands.POLISH, Gaze.DOWN),
    BENCH_WRITE(Seat.BENCH, Hands.WRITE, Gaze.DOWN),
    BENCH_MEND(Seat.BENCH, Hands.MEND, Gaze.DOWN),

    // Seated on the ground.
    GROUND(Seat.GROUND, Hands.ON_KNEES, Gaze.LEVEL),
    GROUND_WRITE(Seat.GROUND, Hands.WRITE, Gaze.DOWN),
    GROUND_TOSS(Seat.GROUND, Hands.TOSS, Gaze.UP),
    TEND(Seat.GROUND, Hands.POKE, Gaze.DOWN),

    // Reclining.
    RECLINE(Seat.RECLINE, Hands.BEHIND_HEAD, Gaze.UP),
    DOZE(Seat.RECLINE, Hands.BEHIND_HEAD, Gaze.LEVEL);

    public enum Seat {STAND, LEDGE, BENCH, GROUND, CROUCH, RECLINE}
    public enum Hands {NONE, AT_SIDES, CROSSED, BEHIND, ON_KNEES, POLISH, WRITE, MEND, TOSS, POKE, BEHIND_HEAD}
    public enum Gaze {LEVEL, DOWN, UP}

    public final Seat seat;
    public final Hands hands;
    public final Gaze gaze;

    CourtPose(Seat seat, Hands hands, Gaze gaze) {
        this.seat = seat;
        this.hands = hands;
        this.gaze = gaze;
    }

    /**
     * True for every seat but STAND, so the ledge, bench, ground and reclining poses all count as
     * seated.
     */
    public boolean seated() {
        return seat != Seat.STAND;
    }

    /**
     * Any index outside the seventeen constants falls back to STAND instead of throwing; for
     * example, 17 or -1 both give STAND, while 16 gives DOZE.
     */
    public static CourtPose byOrdinal(int ordinal) {
        CourtPose[] all = values();
        return ordinal < 0 || ordinal >= all.length ? STAND : all[ordinal];
    }
}
