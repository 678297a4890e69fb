package com.example.mymod.kingarmor.legion.ability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;

/**
 * One cooldown shared by every legion commander ultimate (Meteor Fall, Blink Assault), kept on
 * the commander's persistent data as the game time at which it is ready again.
 */
public final class LegionCommanderUltimateCooldown {
    private static final String READY_AT_KEY = "fantasyweapons:legion_ultimate_ready_at";
    private static final String PREVIOUS_KEY = "fantasyweapons:legion_ultimate_previous_ready_at";
    /** 600 ticks, thirty seconds between two ultimates of one commander. */
    private static final long COOLDOWN_TICKS = 600L;

    private LegionCommanderUltimateCooldown() {}

    public static boolean isReady(Skeleton commander) {
        // A missing key reads as 0, so a commander that has never cast is ready.
        return commander.m_9236_().m_46467_() >= commander.getPersistentData().m_128454_(READY_AT_KEY);
    }

    /** Consumes the cooldown when ready; the previous value is kept for {@link #rollback}. */
    public static boolean tryBegin(Skeleton commander) {
        if (!isReady(commander)) {
            return false;
        }
        CompoundTag data = commander.getPersistentData();
        // The old ready time is saved before being overwritten so rollback can restore it exactly.
        data.m_128356_(PREVIOUS_KEY, data.m_128454_(READY_AT_KEY));
        data.m_128356_(READY_AT_KEY, commander.m_9236_().m_46467_() + COOLDOWN_TICKS);
        return true;
    }

    /** Gives back a cooldown consumed by a cast that failed to start. */
    public static void rollback(Skeleton commander) {
        CompoundTag data = commander.getPersistentData();
        // Without a prior tryBegin the previous key is missing and reads 0, which makes the
        // commander ready at once.
        data.m_128356_(READY_AT_KEY, data.m_128454_(PREVIOUS_KEY));
        data.m_128473_(PREVIOUS_KEY);
    }
}
