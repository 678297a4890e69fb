package com.example.mymod.playerdata;

import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.networking.PlayerSyncTracker;

import java.util.UUID;

/**
 * Per-player state that lives only in memory while the server runs. PlayerDataEvents clears it on
 * login, logout and death, so nothing of an earlier session or life carries over.
 */
public final class PlayerRuntimeState {
    private PlayerRuntimeState() {
    }

    /**
     * Takes only the UUID, so it needs no live player entity, as on logout.
     */
    public static void clear(UUID playerId) {
        // Forgetting the last sent snapshots makes the HUD packets go out again for the new
        // session, e.g. the Stasis shield after a relog.
        PlayerSyncTracker.forget(playerId);
        GuardianCharmHandler.clearRuntimeData(playerId);
        GoldenRushServerHandler.clearRuntimeData(playerId);
    }
}
