/*
 * Builds the dungeon access provider for the Ember throne. Its predicate is true when the player
 * has a throne room, is reserved for the new-king encounter or is visiting the epilogue, and the
 * encounter id comes from NewKingEncounterManager. Each call builds a new provider.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.dungeon.DungeonAccess;

/** Dungeon access provider for the Ember throne. */
public final class EmberThroneDungeonAdapter {
    public static final String ID = "fantasyweapons:ember_throne";

    private EmberThroneDungeonAdapter() {}

    public static DungeonAccess.Provider access() {
        return new DungeonAccess.Provider(playerId -> EmberThroneRoomManager.roomIdForPlayer(playerId).isPresent()
                        || NewKingEncounterManager.hasReservedParticipant(playerId)
                        || EmberThroneEpilogueManager.isVisiting(playerId),
                NewKingEncounterManager::activeEncounterId);
    }
}
