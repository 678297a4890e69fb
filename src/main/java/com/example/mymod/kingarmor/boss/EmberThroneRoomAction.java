package com.example.mymod.kingarmor.boss;

/** Lobby buttons sent from the client; REFRESH only asks for a fresh snapshot. */
public enum EmberThroneRoomAction {
    CLOSE,
    CREATE,
    JOIN,
    LEAVE,
    TOGGLE_READY,
    START,
    CYCLE_ACCESS,
    CYCLE_BANNER,
    INVITE,
    KICK,
    DISBAND,
    REJOIN,
    WITHDRAW,
    VISIT_THRONE,
    LEAVE_THRONE,
    REFRESH
}
