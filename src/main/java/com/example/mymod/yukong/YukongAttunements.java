/*
 * Reads attunement levels 1 to 6 from ConceptDeconstructionService into a bit mask, and derives
 * from it the extra stride count, charge ticks, stride distance, speed and per-stride duration in
 * ticks. Everything is static and stateless.
 */
package com.example.mymod.yukong;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.world.entity.player.Player;

/** Reads the Yukong attunement levels active for a player and derives stride tuning from them. */
public final class YukongAttunements {
    public static final String ENTRY_ID = "fantasyweapons:yukong_boots";
    public static final int BASE_STRIDES = 3;

    private YukongAttunements() {
    }

    /**
     * Level n sets bit n-1; for example, levels 1 and 4 give 0b1001, which is 9.
     */
    public static int mask(Player player) {
        int mask = 0;
        for (int level = 1; level <= 6; level++) {
            if (ConceptDeconstructionService.active(player, ENTRY_ID, level)) {
                mask |= 1 << (level - 1);
            }
        }
        return mask;
    }

    public static boolean has(int mask, int level) {
        return (mask & (1 << (level - 1))) != 0;
    }

    /**
     * Level 1 and level 4 add one each and level 6 adds two, so the range is 0 to 4.
     */
    public static int extras(int mask) {
        return (has(mask, 1) ? 1 : 0)
                + (has(mask, 4) ? 1 : 0)
                + (has(mask, 6) ? 2 : 0);
    }

    public static int totalStrides(int mask) {
        return BASE_STRIDES + extras(mask);
    }

    public static int chargeTicks(int mask) {
        return has(mask, 2) ? 7 : 10;
    }

    public static double distance(int mask) {
        return 22.200000000000003
                * (has(mask, 3) ? 1.20D : 1.0D);
    }

    public static double speed(int mask) {
        return 1.85D
                * (has(mask, 5) ? 1.15D : 1.0D);
    }

    /**
     * Ticks per stride are the distance over the speed, rounded up. The tiny subtraction keeps a
     * floating result just above a whole number from rounding up. Base is 12.0 giving 12, level 3
     * is 14.4 giving 15, level 5 is about 10.43 giving 11, and both are about 12.52 giving 13.
     */
    public static int duration(int mask) {
        return (int) Math.ceil(distance(mask) / speed(mask) - 0.00000001D);
    }

    /**
     * Even indices are left strides, so 0, 2, 4 and 6 are left.
     */
    public static boolean isLeftStride(int stepIndex) {
        return (stepIndex & 1) == 0;
    }

    /**
     * With no extras the total is 3, so index 2 is final.
     */
    public static boolean isFinalStride(int stepIndex, int mask) {
        return stepIndex >= totalStrides(mask) - 1;
    }
}
