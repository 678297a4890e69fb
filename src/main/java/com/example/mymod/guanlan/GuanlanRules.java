package com.example.mymod.guanlan;

/** Guanlan's wave bar: 0 to 10 waves, the ten crests of the HUD. */
public final class GuanlanRules {
    public static final int MAX_WAVES = 10;

    private GuanlanRules() {
    }

    public static int waves(int waves) {
        // Clamps to 0..10: -3 becomes 0, 14 becomes 10.
        return Math.max(0, Math.min(MAX_WAVES, waves));
    }
}
