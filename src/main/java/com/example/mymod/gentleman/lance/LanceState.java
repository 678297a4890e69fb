package com.example.mymod.gentleman.lance;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Per-holder server state for the Lance: combo clock, strike memory and the
 * running skill.
 */
final class LanceState {
    /** Tick of the last parried beat. */
    long parriedBeat = Long.MIN_VALUE;

    /**
     * Starts at -1, so the first accepted sequence can be 0.
     */
    long lastSequence = -1L;

    boolean attackHeld;
    boolean queued;
    LanceMove beat;
    long beatStart;
    LanceMove lastBeat;
    long comboExpires;
    double panel;

    /**
     * Entities already hit, used to avoid hitting the same one twice.
     */
    final Set<UUID> struck = new HashSet<>();

    LanceSkill skill;
    /** Tick until which fall damage is waived. */
    long fallSafeUntil;

    // Last state sent to the client and when.
    LancePackets.State lastSent = LancePackets.State.EMPTY;
    long lastSentAt;

    /** Accepts only non-negative sequences newer than the last one. */
    boolean accept(long sequence) {
        // Duplicate, stale and negative sequences are all rejected without changing state.
        if (sequence < 0L || sequence <= lastSequence) return false;
        lastSequence = sequence;
        return true;
    }
}
