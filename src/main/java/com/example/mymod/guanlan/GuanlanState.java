package com.example.mymod.guanlan;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Per-holder server state for Guanlan: the slash combo, the still stance that waits for a hit,
 * and the counter that follows a parry. Timings follow GuanlanBlade's actions.
 */
final class GuanlanState {
    /** Ordinals go to the client, which treats 2 and up as locked. */
    enum Phase { IDLE, SLASH, STILL, COUNTER }

    /** Ticks a slash holds before the next may start: slashes 1 to 3. */
    private static final int[] SLASH_TICKS = {10, 10, 11};
    /** Tick within a slash at which it strikes. */
    private static final int[] STRIKE_TICKS = {2, 2, 3};
    /** Quiet ticks after a slash ends before the combo starts over. */
    private static final int COMBO_RESET_TICKS = 14;
    /**
     * Ticks the still stance waits for a hit before it stops waiting.
     */
    private static final int STILL_TICKS = 40;
    /** The block before the counter's release. */
    private static final int BLOCK_TICKS = 12;

    Phase phase = Phase.IDLE;
    int combo;
    long comboExpires;
    boolean queued;
    long hitAt;
    boolean hitDone;
    long phaseEnd;
    int lockedSlot = -1;
    UUID encounterId;
    double panel;
    long immuneUntil;

    int counterWaves;
    int counterMask;
    int counterConsumed;
    boolean counterLinear;
    boolean counterKilled;
    boolean counterOwnedAttack;
    boolean counterHit;
    Vec3 counterDirection = new Vec3(0.0D, 0.0D, 1.0D);

    /** Starts at -1, so the first accepted sequence can be 0. */
    private long lastSequence = -1L;

    /** Accepts only non-negative sequences newer than the last one. */
    boolean accept(long sequence) {
        // A sequence equal to the last counts as a repeat and is refused.
        if (sequence < 0L || sequence <= lastSequence) return false;
        lastSequence = sequence;
        return true;
    }

    /** An attack during a slash is kept for when it ends (at most one); true when taken here. */
    boolean queueSlash(long now) {
        if (phase != Phase.SLASH) return false;
        queued = true;
        return true;
    }

    /** Starts the next slash of the combo (1 to 3), or the first once the combo has lapsed. */
    boolean slash(long now) {
        if (phase != Phase.IDLE) return false;
        // First slash at tick 100 strikes at 102, ends at 110 and lets the second follow until
        // 124; after the third the combo wraps to 1.
        combo = combo >= 1 && combo < 3 && now <= comboExpires ? combo + 1 : 1;
        phase = Phase.SLASH;
        queued = false;
        hitDone = false;
        // combo is 1 to 3 here, so the index stays inside the three-entry arrays.
        hitAt = now + STRIKE_TICKS[combo - 1];
        phaseEnd = now + SLASH_TICKS[combo - 1];
        comboExpires = phaseEnd + COMBO_RESET_TICKS;
        return true;
    }

    /** Takes the still stance once the stored cooldown (absolute game time) has passed. */
    boolean still(long now, long cooldownUntil) {
        if (phase != Phase.IDLE || now < cooldownUntil) return false;
        phase = Phase.STILL;
        // Resetting combo makes the next slash after the stance start at 1.
        combo = 0;
        queued = false;
        phaseEnd = now + STILL_TICKS;
        // counterMask, counterLinear and counterDirection are not touched here and keep what the
        // last counter left.
        counterWaves = 0;
        counterConsumed = 0;
        counterKilled = false;
        counterOwnedAttack = false;
        counterHit = false;
        return true;
    }

    boolean waiting(long now) {
        // The stance ends by time alone: at phaseEnd it stops waiting even though phase is still
        // STILL.
        return phase == Phase.STILL && now < phaseEnd;
    }

    /** A hit met in the still stance turns it into the counter, carrying the current waves. */
    boolean parry(long now, int waves) {
        if (!waiting(now)) return false;
        // Waves are clamped to 0..10 before the counter keeps them.
        counterWaves = GuanlanRules.waves(waves);
        phase = Phase.COUNTER;
        phaseEnd = now + BLOCK_TICKS;
        return true;
    }

    boolean locked() {
        // Only STILL and COUNTER lock; a SLASH does not.
        return phase == Phase.STILL || phase == Phase.COUNTER;
    }
}
