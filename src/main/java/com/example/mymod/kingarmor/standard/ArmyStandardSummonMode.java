package com.example.mymod.kingarmor.standard;

import com.example.mymod.kingarmor.legion.LegionSpawnRequest;

/**
 * What the Army Standard may raise: a lone commander, or, for a King in the full set, a squad.
 * Travels as its ordinal.
 */
public enum ArmyStandardSummonMode {
    /**
     * Order matters: the screen enables a mode only when its ordinal is at or below the learned
     * mode's, so COMMANDER must stay first.
     */
    COMMANDER(LegionSpawnRequest.SpawnMode.COMMANDER),
    SQUAD(LegionSpawnRequest.SpawnMode.SQUAD);

    private final LegionSpawnRequest.SpawnMode spawnMode;

    ArmyStandardSummonMode(LegionSpawnRequest.SpawnMode spawnMode) {
        this.spawnMode = spawnMode;
    }

    public LegionSpawnRequest.SpawnMode spawnMode() {
        return spawnMode;
    }
}
