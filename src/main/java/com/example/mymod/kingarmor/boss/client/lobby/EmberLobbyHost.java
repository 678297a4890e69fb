package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * What the Ember lobby needs from whatever hosts it.
 */
public interface EmberLobbyHost {

    /**
     * Sends a throne-room action, optionally aimed at another player.
     */
    void send(EmberThroneRoomAction action, @Nullable UUID targetOrNull);

    /** The local player's id. */
    UUID viewerId();

    /**
     * The local player's display name.
     */
    String viewerName();

    /**
     * Whether the host is muted; false by default.
     */
    default boolean muted() {
        // Hosts that don't override this are never muted.
        return false;
    }
}
