package com.example.mymod.doria;

/** Timing and movement checks for the ten-second ritual channel. */
public final class DoriaRitualPolicy {
    private DoriaRitualPolicy() { }

    public static boolean isComplete(long startedAt, long now) {
        // 200 ticks is the ten-second channel at 20 ticks per second.
        return now - startedAt >= DoriaRules.RITUAL_TICKS;
    }

    /** True when the player has moved more than one block from the start. */
    public static boolean movedTooFar(double startX, double startY, double startZ,
                                      double currentX, double currentY,
                                      double currentZ) {
        double dx = currentX - startX;
        double dy = currentY - startY;
        double dz = currentZ - startZ;
        double limit = DoriaRules.RITUAL_MAX_MOVE_DISTANCE;
        // Squared distances avoid a square root; moving exactly one block still passes.
        return dx * dx + dy * dy + dz * dz > limit * limit;
    }

    public static boolean menuExpired(long expiresAt, long now) {
        // The expiry tick itself still counts as open.
        return now > expiresAt;
    }

    public static boolean coreHitReady(long previousHitAt, long now) {
        // Core hits must be at least 40 ticks apart.
        return now - previousHitAt >= DoriaRules.CORE_HIT_INTERVAL_TICKS;
    }
}
