package com.example.mymod.kingarmor.boss;

/** Makes a major move due after a filler or once enough time has passed since the last major. */
final class RoyalPressureCadence {
    static final int MAJOR_RECOVERY = 36;

    private boolean opened;
    private int fillers;
    private long lastMajorEnd;

    boolean majorDue(long now) {
        // Due before any major, after one filler, or 80 ticks past the last major end.
        return !opened || fillers >= 1 || now - lastMajorEnd >= MAJOR_RECOVERY + 44L;
    }

    void completed(RoyalDuelMove move, long now) {
        // Majors reset the count; NONE is not counted as a filler.
        if (move.major()) {
            opened = true;
            fillers = 0;
            lastMajorEnd = now;
        } else if (move != RoyalDuelMove.NONE) {
            fillers++;
        }
    }
}
