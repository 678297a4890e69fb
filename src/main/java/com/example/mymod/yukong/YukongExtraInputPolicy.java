package com.example.mymod.yukong;

/** Allows only one queued extra request, and only during the last ticks of an active step. */
public final class YukongExtraInputPolicy {
    private YukongExtraInputPolicy() {
    }

    public static boolean canQueue(int completedSteps, int activeTick, int activeDuration,
            int extraStepsRemaining, boolean alreadyQueued) {
        // A request is queued only after step 2 and before step 6, and only in the last buffer
        // ticks; with duration 12 and buffer 4, those are ticks 8 to 11.
        return !alreadyQueued
                && extraStepsRemaining > 0
                && completedSteps >= 2
                && completedSteps < 6
                && activeTick >= Math.max(0, activeDuration - YukongTuning.EXTRA_INPUT_BUFFER_TICKS)
                && activeTick < activeDuration;
    }
}
