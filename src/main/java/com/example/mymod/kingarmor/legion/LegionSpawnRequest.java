package com.example.mymod.kingarmor.legion;

import net.minecraft.server.level.ServerPlayer;

/**
 * One legion group to raise for an owner: its type, whether a lone commander or a squad, and
 * whether it is an operator test group that {@code legion clear} may remove.
 */
public record LegionSpawnRequest(ServerPlayer owner, LegionType type, SpawnMode mode, boolean test) {
    public enum SpawnMode {
        /** One high-rank commander. */
        COMMANDER,
        /** A squad leader and its soldiers. */
        SQUAD
    }

    /**
     * Test requests are the only ones tagged with TEST_KEY, and so the only groups that legion
     * clear removes.
     */
    public static LegionSpawnRequest test(ServerPlayer owner, LegionType type, SpawnMode mode) {
        return new LegionSpawnRequest(owner, type, mode, true);
    }
}
