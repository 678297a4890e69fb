/*
 * Returns a 0.5 bonus only when the flag is set and max health exceeds 150; otherwise it returns
 * 0.
 */
package com.example.mymod.victory;

public final class VictoryTargetBonus {
    private VictoryTargetBonus() {
    }

    public static float multiplierBonus(boolean attunedAtLeastEye, float maxHealth) {
        return attunedAtLeastEye && maxHealth > 150.0F ? 0.5F : 0.0F;
    }
}
