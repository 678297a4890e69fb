package com.example.mymod.networking;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Remembers, per player and channel, the last snapshot sent to that player's client, so HUD
 * packets go out only when their content changes. Server thread only.
 */
public final class PlayerSyncTracker {
    /**
     * Entries are removed only by forget.
     */
    private static final Map<UUID, Map<String, Object>> LAST_SENT = new HashMap<>();

    private PlayerSyncTracker() {
    }

    /**
     * True when the snapshot differs (by equals) from the last one recorded on this channel, or
     * none is recorded; the snapshot is then recorded as sent.
     */
    public static boolean changed(UUID playerId, String channel, Object snapshot) {
        Map<String, Object> channels = LAST_SENT.computeIfAbsent(playerId, ignored -> new HashMap<>());
        // containsKey is checked first so that a recorded null snapshot counts as sent. Without
        // it, a first null would equal the missing entry and never go out.
        if (channels.containsKey(channel) && Objects.equals(channels.get(channel), snapshot)) {
            return false;
        }
        channels.put(channel, snapshot);
        return true;
    }

    /** Drops every channel of the player, so the next snapshot on each is sent again. */
    public static void forget(UUID playerId) {
        LAST_SENT.remove(playerId);
    }
}
