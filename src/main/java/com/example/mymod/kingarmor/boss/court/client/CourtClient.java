/*
 * Client hooks for the court. Setup, on the mod bus, registers EmberCourtSky under its ID. Music
 * checks EmberCourtSky.inCourt() at the end of every client tick. Inside the court it makes sure a
 * looping Track is playing, aims it at volume 0.8 and stops vanilla music each tick. Outside, it
 * sets the target to zero and marks the track as leaving, so Track's own tick fades it out and
 * stops it.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.court.CourtSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端挂接：注册天空效果；在宫廷内播放夜曲。
 */
public final class CourtClient {

    private CourtClient() {
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void registerSky(RegisterDimensionSpecialEffectsEvent e) {
            e.register(EmberCourtSky.ID, new EmberCourtSky());
        }
    }

    /**
     * 在宫廷内淡入循环夜曲，离开后淡出。
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Music {

        private static Track night;

        private Music() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            if (e.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            boolean here = EmberCourtSky.inCourt();
            if (here) {
                // A new track starts when none exists, when m_7801_ reports true, or when the
                // sound manager no longer lists it as playing.
                if (night == null || night.m_7801_()
                        || !mc.m_91106_().m_120403_(night)) {
                    night = new Track();
                    mc.m_91106_().m_120367_(night);
                }
                night.target = 0.8f;
                night.leaving = false;
                // 压下原版背景音乐。
                mc.m_91397_().m_120186_();
            } else if (night != null) {
                // The reference is kept, so coming back before the fade ends clears leaving and
                // fades the same track back up instead of starting a new one.
                night.target = 0f;
                night.leaving = true;
            }
        }

        /** 不随距离衰减的循环曲目，音量向目标渐变。 */
        private static final class Track extends AbstractTickableSoundInstance {

            /**
             * target and leaving are written by Music.tick and read by this track's own tick.
             */
            float target = 0.8f;
            boolean leaving;

            Track() {
                super(CourtSounds.NIGHT.get(), SoundSource.RECORDS, RandomSource.m_216327_());
                f_119578_ = true;
                f_119579_ = 0;
                // Starts at the 0.001 floor, so playback begins effectively silent and fades in.
                f_119573_ = 0.001f;
                f_119582_ = true;
                f_119580_ = SoundInstance.Attenuation.NONE;
            }

            @Override
            public void m_7788_() {
                // 淡入较缓（≈5s）、淡出稍快（≈2s）。
                float step = leaving ? 0.02f : 0.008f;
                // From the floor to 0.8 at 0.008 per tick takes 100 ticks; falling at 0.02 per
                // tick takes 40 ticks, at 20 ticks per second.
                if (f_119573_ < target) f_119573_ = Math.min(target, f_119573_ + step);
                else if (f_119573_ > target) f_119573_ = Math.max(target, f_119573_ - step);
                // Once a leaving track reaches the floor it stops itself, and Music will create a
                // new one on the next court entry.
                if (leaving && f_119573_ <= 0.001f) m_119609_();
                // 音量保持最小下限。
                f_119573_ = Math.max(0.001f, f_119573_);
            }

            @Override
            public boolean m_7784_() {
                return true;
            }
        }
    }
}
