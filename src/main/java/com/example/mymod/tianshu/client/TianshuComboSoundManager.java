/*
 * Plays one tickable combo sound per actor entity id, keeping it at the actor's position. The
 * sound ends when replaced or stopped, when the level changes, when the actor is removed or dead,
 * when a Player actor stops holding a TianshuEdictSwordItem, or after 100 ticks. stop() on the
 * local entity sets a flag that makes update refuse to restart its sound until beginLocalCombo
 * runs or the level changes.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TianshuComboSoundManager {
    private static final Map<Integer, ComboSound> SOUNDS = new HashMap<>();
    /**
     * Reset by update and tick whenever the client level differs from activeLevel, so a cancel
     * never carries into another level.
     */
    private static boolean localCancelled;
    private static ClientLevel activeLevel;

    private TianshuComboSoundManager() {}

    /**
     * The existing sound is stopped first, so playing=false acts as a stop that leaves
     * localCancelled untouched, and playing=true always restarts from age 0.
     */
    public static void update(int actorId, boolean playing) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != activeLevel) { localCancelled = false; activeLevel = mc.f_91073_; }
        stopInstance(actorId);
        if (playing && mc.f_91074_ != null && actorId == mc.f_91074_.m_19879_() && localCancelled) return;
        if (!playing || mc.f_91073_ == null) return;
        Entity actor = mc.f_91073_.m_6815_(actorId);
        if (actor == null) return;
        ComboSound sound = new ComboSound(mc.f_91073_, actor);
        SOUNDS.put(actorId, sound);
        mc.m_91106_().m_120367_(sound);
    }

    public static void stop(int actorId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && actorId == mc.f_91074_.m_19879_()) localCancelled = true;
        stopInstance(actorId);
    }

    public static void beginLocalCombo() {
        activeLevel = Minecraft.m_91087_().f_91073_;
        localCancelled = false;
    }

    private static void stopInstance(int actorId) {
        ComboSound sound = SOUNDS.remove(actorId);
        if (sound != null) {
            sound.finish();
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != activeLevel) { localCancelled = false; activeLevel = mc.f_91073_; }
        // Stale sounds are finished and handed to m_120399_, but an entry leaves the map only when
        // m_7801_ returns true.
        SOUNDS.values().removeIf(sound -> {
            if (mc.f_91073_ != sound.level
                    || sound.actor.m_213877_() || !sound.actor.m_6084_()) {
                sound.finish();
                mc.m_91106_().m_120399_(sound);
            }
            return sound.m_7801_();
        });
    }

    private static final class ComboSound extends AbstractTickableSoundInstance {
        private final ClientLevel level;
        private final Entity actor;
        private int age;

        ComboSound(ClientLevel level, Entity actor) {
            super(MyMod.TIANSHU_RIGHT_COMBO_SOUND.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.level = level;
            this.actor = actor;
            f_119573_ = 1.0F;
            f_119574_ = 1.0F;
            f_119575_ = actor.m_20185_();
            f_119576_ = actor.m_20186_();
            f_119577_ = actor.m_20189_();
            f_119578_ = false;
        }

        @Override
        public boolean m_7767_() {
            return !m_7801_() && actor.m_6084_() && !actor.m_213877_();
        }

        /**
         * A Player actor without the sword ends the sound at once; otherwise the position follows
         * the actor and the sound finishes on the 100th call.
         */
        @Override
        public void m_7788_() {
            if (actor instanceof Player player
                    && !(player.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)) {
                m_119609_();
                return;
            }
            f_119575_ = actor.m_20185_();
            f_119576_ = actor.m_20186_();
            f_119577_ = actor.m_20189_();
            if (++age >= 100) m_119609_();
        }

        void finish() { m_119609_(); }
    }
}
