package com.example.mymod.gentleman;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One Gentleman encounter, reduced to pure rules with no Minecraft types.
 */
public final class GentlemanRun {

    /**
     * Declaration order matters beyond the switch in advance: the state packet sends the ordinal
     * and reads it back with Phase.values(), so reordering breaks clients on other builds.
     */
    public enum Phase { STAGING, DEFENSE, RESPONSE, DUEL, FAILED, VICTORY }

    public static final int REVIVES = 6;

    /** 200 ticks = 10 seconds to be raised from the ground. */
    public static final long REVIVE_DELAY = 200L;

    /** Ticks a disconnected player keeps the run from counting as a wipe. */
    public static final long ABSENT_GRACE = 600L;

    private final UUID id = UUID.randomUUID();
    private final Set<UUID> participants;
    private final Set<UUID> alive;
    private final Map<UUID, Long> reviving = new HashMap<>();
    private final Map<UUID, Long> absent = new HashMap<>();
    /** Set once the duel has been reached. */
    private boolean duelCheckpoint;
    private Phase phase;
    private int remaining = REVIVES;

    public GentlemanRun(Collection<UUID> party, boolean duelCheckpoint) {
        this.participants = Set.copyOf(party);
        // Rejects an empty party, more members than revives, and duplicates, which Set.copyOf
        // collapses so the sizes differ.
        if (participants.isEmpty() || participants.size() > REVIVES
            || participants.size() != party.size()) {
            throw new IllegalArgumentException("party");
        }
        this.alive = new HashSet<>(party);
        this.duelCheckpoint = duelCheckpoint;
        this.phase = duelCheckpoint ? Phase.DUEL : Phase.STAGING;
    }

    public UUID id() { return id; }
    public Phase phase() { return phase; }
    public int remaining() { return remaining; }
    public boolean duelCheckpoint() { return duelCheckpoint; }
    public Set<UUID> participants() { return participants; }
    public boolean alive(UUID player) { return alive.contains(player); }
    public boolean combat() { return phase == Phase.DEFENSE || phase == Phase.DUEL; }
    public boolean ended() { return phase == Phase.FAILED || phase == Phase.VICTORY; }

    /** Difficulty scales with party size; the budget does not. */
    public double bossHealth() {
        // Each member past the first adds 40%: a party of 3 gives 500 * 1.8 = 900.
        return GentlemanRules.DUEL_HEALTH * (1.0 + 0.4 * (participants.size() - 1));
    }

    public long remainingReviveTicks(UUID player, long now) {
        Long due = reviving.get(player);
        // -1 means not waiting to be raised; 0 means the delay has passed and the player can be
        // revived now.
        return due == null ? -1L : Math.max(0L, due - now);
    }

    /**
     * Downs a living player during combat, spending a revive while any remain.
     */
    public boolean down(UUID player, long now) {
        // The remove doubles as the liveness check, so downing the same player twice spends only
        // one revive.
        if (!combat() || !alive.remove(player)) {
            return false;
        }
        // With the budget gone the player stays down and is left out of reviving, so only the
        // living and the absent can hold off the wipe.
        if (remaining > 0) {
            remaining--;
            reviving.put(player, now + REVIVE_DELAY);
        }
        // Runs after the revive is booked, so a downed player who is still due to rise keeps the
        // run alive.
        checkWipe(now);
        return true;
    }

    public boolean revive(UUID player, long now) {
        Long due = reviving.get(player);
        // Only the downed player's own timer can raise them, and never once the run has ended.
        if (ended() || due == null || now < due) {
            return false;
        }
        reviving.remove(player);
        alive.add(player);
        return true;
    }

    /** Giving up must still let the wipe register. */
    public void abandon(UUID player, long now) {
        // Clears every hold the player has on the run, so a quitter never counts as revivable or
        // within grace.
        alive.remove(player);
        reviving.remove(player);
        absent.remove(player);
        checkWipe(now);
    }

    /** Re-evaluates wipe grace without requiring another party event. */
    public void tick(long now) {
        // With nobody absent the wipe can only change on a party event, which already checks it.
        if (!absent.isEmpty()) {
            checkWipe(now);
        }
    }

    public void disconnect(UUID player, long now) {
        // Only living players enter grace; a downed player who leaves keeps their revive timer
        // instead.
        if (alive.remove(player)) {
            absent.put(player, now);
        }
        checkWipe(now);
    }

    /** Returns whether the player rejoined the living. */
    public boolean reconnect(UUID player) {
        // Removed before the ended check, so a rejoin after the run ends still clears the absence.
        if (absent.remove(player) == null || ended()) {
            return false;
        }
        alive.add(player);
        return true;
    }

    /** Moves to the next phase; false when there is none to move to. */
    public boolean advance() {
        switch (phase) {
            case STAGING -> phase = Phase.DEFENSE;
            case DEFENSE -> phase = Phase.RESPONSE;
            case RESPONSE -> {
                phase = Phase.DUEL;
                // Recorded for the run's lifetime, so a later run can be started at the duel.
                duelCheckpoint = true;
            }
            // DUEL and the end phases never advance; victory and failure have their own methods.
            default -> { return false; }
        }
        return true;
    }

    /** Fails the run unless it was already won. */
    public void fail() {
        // A win is final; a failure may still overwrite any other phase, including an earlier
        // failure.
        if (phase != Phase.VICTORY) {
            phase = Phase.FAILED;
        }
    }

    public boolean victory() {
        if (phase != Phase.DUEL) {
            return false;
        }
        phase = Phase.VICTORY;
        return true;
    }

    private void checkWipe(long now) {
        if (!ended() && alive.isEmpty() && reviving.isEmpty()
            && absent.values().stream().allMatch(at -> now - at >= ABSENT_GRACE)) {
            phase = Phase.FAILED;
        }
    }
}
