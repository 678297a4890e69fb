package com.example.mymod.kingarmor.boss;

/** Phases of the New King encounter; the ordinal is synced and saved, so INTRO stays first. */
public enum NewKingEncounterPhase {
    /**
     * New phases go at the end; reordering would shift the ordinals already saved and synced.
     */
    INTRO,
    THREE_ARMIES,
    THRONE_UNSTEADY,
    LONE_KING_TRANSITION,
    LONE_KING,
    VICTORY,
    RESETTING;

    /**
     * This and protectsCombatants split the seven phases exactly, so a new phase must be added to
     * one of them.
     */
    public boolean isCombatActive() {
        return this == THREE_ARMIES || this == THRONE_UNSTEADY || this == LONE_KING;
    }

    /** Phases in which no attack may reach an encounter entity. */
    public boolean protectsCombatants() {
        return this == INTRO || this == LONE_KING_TRANSITION || this == VICTORY || this == RESETTING;
    }
}
