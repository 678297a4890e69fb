package com.example.mymod.doria;

/** Timing for the remote recall. */
public final class DoriaRemoteRecallPolicy {
    private DoriaRemoteRecallPolicy() { }

    /**
     * Ticks left on the lock that follows integrity damage. Missing timestamps
     * are treated as undamaged.
     */
    public static int remainingAttackLock(long now, long lastIntegrityDamageAt) {
        // A timestamp of zero or below counts as never damaged, so no lock applies.
        if (lastIntegrityDamageAt <= 0L) {
            return 0;
        }
        // The lock lasts 1200 ticks; damage at tick 1000 leaves 200 at tick 2000 and 0 from tick
        // 2200.
        long remaining = lastIntegrityDamageAt + DoriaRules.REMOTE_RECALL_ATTACK_LOCK_TICKS - now;
        // The result is clamped so a negative value becomes 0 and very large values fit in an int.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    /** A recall may begin once the damage lock has expired. */
    public static boolean canBegin(long now, long lastIntegrityDamageAt) {
        return remainingAttackLock(now, lastIntegrityDamageAt) == 0;
    }
}
