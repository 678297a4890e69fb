package com.example.mymod.kingarmor.boss;

/** Lifecycle of a lobby room; sent over the wire by ordinal. */
public enum EmberThroneRoomState {
    /**
     * Reordering these changes the ordinals that clients decode.
     */
    PREPARING,
    TRANSFERRING,
    IN_PROGRESS,
    FINISHING
}
