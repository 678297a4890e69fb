/*
 * Holds the latest stasis values synced from the server in static fields for client-side readers;
 * updateData replaces all of them at once and records the level's game time so
 * brokenTicksRemaining can count the broken timer down between syncs.
 */
package com.example.mymod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class ClientStasisData {
    private static float currentStasis = 0;
    private static float maxStasis = 0;
    private static int brokenTimerTicks = 0;
    private static int pieces = 0;
    /**
     * Used until the first updateData call.
     */
    private static float rejectionThreshold = 0.7F;
    private static int reshape = 0;
    private static boolean cocoonArmed = false;
    // World game time of the last sync, so the broken countdown can be
    // interpolated between synced values for smooth display.
    private static long brokenTimerStamp = 0L;

    public static void updateData(float current, float max, int brokenTicks, int pieceCount,
            float threshold, int reshapePieces, boolean armed) {
        currentStasis = current;
        maxStasis = max;
        brokenTimerTicks = brokenTicks;
        pieces = pieceCount;
        rejectionThreshold = threshold;
        reshape = reshapePieces;
        cocoonArmed = armed;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level the stamp is 0, so later reads subtract the entire game time passed in.
        brokenTimerStamp = level == null ? 0L : level.m_46467_();
    }

    public static float getCurrentStasis() { return currentStasis; }
    public static float getMaxStasis() { return maxStasis; }
    public static int getBrokenTimerTicks() { return brokenTimerTicks; }
    public static int getPieces() { return pieces; }
    public static float getRejectionThreshold() { return rejectionThreshold; }
    public static int getReshape() { return reshape; }
    public static boolean isCocoonArmed() { return cocoonArmed; }

    /** Broken-timer remaining, interpolated for smooth display. */
    public static float brokenTicksRemaining(long gameTime, float partialTick) {
        // Example: 100 ticks synced at game time 500, read at 520 with partialTick 0.5, gives 100
        // - 20 - 0.5 = 79.5; results past zero are clamped to 0.
        if (brokenTimerTicks <= 0) return 0.0F;
        return Math.max(0.0F, brokenTimerTicks - (gameTime - brokenTimerStamp) - partialTick);
    }

}
