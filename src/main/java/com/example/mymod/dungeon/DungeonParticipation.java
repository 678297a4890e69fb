/*
 * Exposes one shared DungeonAccess through static methods, with the ember throne provider
 * registered when the class initialises.
 */
package com.example.mymod.dungeon;

import com.example.mymod.kingarmor.boss.EmberThroneDungeonAdapter;

import java.util.Optional;
import java.util.UUID;

public final class DungeonParticipation {
    private static final DungeonAccess ACCESS = new DungeonAccess();
    static {
        // Registered at class load, so any later register call with this id throws the
        // duplicate-provider error.
        ACCESS.register("fantasyweapons:ember_throne", EmberThroneDungeonAdapter.access());
    }

    private DungeonParticipation() {
    }

    public static void register(String dungeonId, DungeonAccess.Provider provider) {
        ACCESS.register(dungeonId, provider);
    }

    public static boolean occupiedElsewhere(String dungeonId, UUID playerId) {
        return ACCESS.occupiedElsewhere(dungeonId, playerId);
    }

    public static Optional<UUID> taskScope(UUID playerId) {
        return ACCESS.taskScope(playerId);
    }
}
