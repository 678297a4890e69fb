/*
 * Keeps at most one looping client sound per cast id and lets server updates restart or stop it.
 * Each update stops and removes any loop already registered for the cast; then, if the cast is
 * still playing, it starts a new Loop at the given position. A Loop moves to its entity's position
 * on each sound tick while the client world can find that entity by network id, and keeps its last
 * position otherwise.
 */
package com.example.mymod.kingarmor.legion.client;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * The looping Meteor Fall sound, one per cast id. It follows the caster while the client has
 * him loaded and stays at the last position it was given otherwise.
 */
public final class MeteorFallSoundManager {
    /**
     * Keyed by cast id, so several casts can each sound at once.
     */
    private static final Map<UUID, Loop> LOOPS = new HashMap<>();

    private MeteorFallSoundManager() {}

    public static void update(UUID castId, int entityId, boolean playing, double x, double y, double z) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Removing first means a repeated playing update restarts the loop at the new position
        // rather than layering a second copy.
        Loop current = LOOPS.remove(castId);
        if (current != null) {
            current.stop();
            minecraft.m_91106_().m_120399_(current);
        }
        if (playing) {
            Loop loop = new Loop(entityId, x, y, z);
            LOOPS.put(castId, loop);
            minecraft.m_91106_().m_120367_(loop);
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final int entityId;

        private Loop(int entityId, double x, double y, double z) {
            super(MyMod.METEOR_FALL_SOUND.get(), SoundSource.HOSTILE, SoundInstance.m_235150_());
            this.entityId = entityId;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starting position from the update; the sound stays here while the caster is not
            // loaded on this client.
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
        }

        /**
         * Marks the instance stopped; update also stops it through the sound manager right after.
         */
        private void stop() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // The client world is null while no level is loaded, so the lookup is guarded.
            Entity entity = Minecraft.m_91087_().f_91073_ == null
                    ? null : Minecraft.m_91087_().f_91073_.m_6815_(entityId);
            if (entity != null) {
                f_119575_ = entity.m_20185_();
                f_119576_ = entity.m_20186_();
                f_119577_ = entity.m_20189_();
            }
        }
    }
}
