package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.gentleman.GentlemanActionPacket;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * What a {@link GentlemanLobbyUi} needs from the screen that shows it.
 */
public interface GentlemanLobbyHost {
    /** Send an action to the server. */
    void send(GentlemanActionPacket.Action action, @Nullable UUID argument);

    /** The local player. */
    UUID viewerId();

    /** Leave the lobby. */
    void close();

    /** Whether the ui's click sounds are muted. */
    default boolean muted() {
        // Defaults to audible; hosts that play no sound, such as the offline preview, override
        // this to return true.
        return false;
    }
}
