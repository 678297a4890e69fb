package com.example.mymod.kingarmor.relic;

import net.minecraft.world.entity.LivingEntity;

/**
 * A lockout shared by every mounted ultimate (Iron Cavalry, Meteor Fall): once one has been used,
 * none can start again on the same actor for a while. Kept on the actor's persistent data as the
 * game time at which the actor is ready again.
 */
public final class MountedUltimateLock {
    private static final String READY_AT_KEY = "fantasyweapons:mounted_ultimate_ready_at";
    /** 200 ticks, ten seconds after a mounted ultimate ends. */
    private static final long LOCK_TICKS = 200L;

    private MountedUltimateLock() {}

    public static boolean isReady(LivingEntity actor) {
        // A missing key reads as 0, so an actor that has never used a mounted ultimate is ready.
        return actor.m_9236_().m_46467_() >= actor.getPersistentData().m_128454_(READY_AT_KEY);
    }

    public static void markFinished(LivingEntity actor) {
        // The lock counts from the finish: finishing at 5000 makes the actor ready at 5200.
        actor.getPersistentData().m_128356_(READY_AT_KEY, actor.m_9236_().m_46467_() + LOCK_TICKS);
    }
}
