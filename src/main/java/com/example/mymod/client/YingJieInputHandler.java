package com.example.mymod.client;

/**
 * The client's side of the Ying Jie combo input. It keeps the step the next attack input is
 * expected to open, which the server corrects through reconcileServerStep.
 */
public final class YingJieInputHandler {
    /** Combo steps run 0 to 3 and wrap after the finisher, as on the server. */
    private static final int COMBO_STEPS = 4;
    private static int nextStep;

    private YingJieInputHandler() {
    }

    /**
     * The server accepted this step for the local player, so a local guess that drifted (a dropped
     * input, a lockout) gives way and the next input expects the step after it.
     */
    public static void reconcileServerStep(int step) {
        nextStep = Math.floorMod(step + 1, COMBO_STEPS);
    }
}
