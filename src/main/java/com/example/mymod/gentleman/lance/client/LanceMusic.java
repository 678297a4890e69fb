/*
 * Plays a looping client-side theme while the local Lance state is at skill 3 with a stage below
 * 3, unless GentlemanMusic's duel music is already playing. The end-of-tick handler owns the
 * single static Track. It starts a track at a random offset and marks it leaving once the court
 * ends. It drops the reference after the sound has stopped. Track raises or lowers its volume
 * every tick, and when its stream opens it reads and discards audio up to the offset on a
 * background executor.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.client.GentlemanMusic;
import com.example.mymod.gentleman.lance.LancePackets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceMusic {
   // Length of the theme and the part at its end that is never used as a start point.
   private static final double THEME_SECONDS = 96.4;
   private static final double TAIL_SECONDS = 8.0;

   /**
    * Null between themes; a leaving track stays here until it has faded and stopped.
    */
   private static Track track;

   private LanceMusic() {
   }

   /** Whether the theme is currently playing and not fading out. */
   public static boolean playing() {
      return track != null && !track.m_7801_() && !track.leaving
            && Minecraft.m_91087_().m_91106_().m_120403_(track);
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }
      Minecraft mc = Minecraft.m_91087_();
      // Without a local player there is nothing to score, so any track is stopped immediately
      // instead of fading.
      if (mc.f_91074_ == null) {
         if (track != null) {
            track.end();
         }
         track = null;
         return;
      }
      // The music is tied to the court, not to the individual moves.
      LancePackets.State state = LanceClient.snapshot();
      boolean court = state.skill() == 3 && state.stage() < 3;
      if (court && !GentlemanMusic.duelPlaying()) {
         // A leaving track is replaced rather than revived, so re-entering the court mid-fade
         // starts a fresh track at a new random point.
         if (track == null || track.m_7801_() || track.leaving) {
            if (track != null) {
               track.end();
            }
            // Start at a random point of the theme, leaving out the tail.
            double at = mc.f_91073_.f_46441_.m_188500_() * (THEME_SECONDS - TAIL_SECONDS);
            track = new Track(at);
            mc.m_91106_().m_120367_(track);
         }
         // Stop the regular game music while the theme plays.
         mc.m_91397_().m_120186_();
      } else if (track != null) {
         track.leaving = true;
      }
      // Clearing the stopped track lets the next court tick create a new one.
      if (track != null && track.m_7801_()) {
         track = null;
      }
   }

   private static final class Track extends AbstractTickableSoundInstance {
      private final double seconds;
      boolean leaving;

      Track(double seconds) {
         super(GentlemanSounds.MUSIC_DUEL.get(), SoundSource.RECORDS, RandomSource.m_216327_());
         this.seconds = seconds;
         // The track loops, has no delay, plays without distance attenuation, and starts almost
         // silent so it can fade in.
         this.f_119578_ = true;
         this.f_119579_ = 0;
         this.f_119573_ = 0.001F;
         this.f_119582_ = true;
         this.f_119580_ = SoundInstance.Attenuation.NONE;
      }

      public void m_7788_() {
         if (this.leaving) {
            // Fading from full volume takes about twelve ticks: 1.0 minus eleven steps of 0.09 is
            // 0.01, and the twelfth step drops below 0.001 and stops the sound.
            this.f_119573_ -= 0.09F;
            if (this.f_119573_ <= 0.001F) {
               this.m_119609_();
            }
         } else {
            // Rising by 0.12 from 0.001, the volume reaches 1.0 on the ninth tick.
            this.f_119573_ = Math.min(1.0F, this.f_119573_ + 0.12F);
         }
         this.f_119573_ = Math.max(0.001F, this.f_119573_);
      }

      void end() {
         this.m_119609_();
      }

      @Override
      public boolean m_7784_() {
         return true;
      }

      @Override
      public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean loop) {
         return buffers.m_120204_(sound.m_119790_(), loop).thenApplyAsync(stream -> {
            try {
               // Skip ahead to the chosen start point by reading and discarding audio.
               AudioFormat format = stream.m_6206_();
               // The cast to long happens before multiplying by the frame size, so the skip stays
               // whole-frame aligned; for example, 10 s at 48000 Hz with 4-byte frames gives
               // 1,920,000 bytes.
               long skip = (long) (this.seconds * format.getSampleRate()) * format.getFrameSize();
               while (skip > 0L) {
                  ByteBuffer read = stream.m_7118_((int) Math.min(skip, 65536L));
                  // If the stream ends before the offset, or reading fails, playback continues
                  // from wherever reading stopped.
                  if (read == null || !read.hasRemaining()) {
                     return stream;
                  }
                  skip -= read.remaining();
               }
            } catch (IOException ignored) {
            }
            return stream;
         }, Util.m_183991_());
      }
   }
}
