package com.example.mymod.kingarmor.boss;

/** Who may join a preparing room; sent over the wire by ordinal. */
public enum EmberThroneRoomAccess {
    PUBLIC,
    INVITE_ONLY;

    /** The owner's toggle: PUBLIC and INVITE_ONLY alternate. */
    public EmberThroneRoomAccess next() {
        // Wraps past the last constant, so a newly added constant joins the cycle.
        return values()[(ordinal() + 1) % values().length];
    }
}
