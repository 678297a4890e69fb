/*
 * Client-side music director for the arena run, evaluated at the end of every client tick from the
 * HUD's copy of the run state. Outside the arena dimension, or when the run is inactive, the phase
 * is null and every track fades. DEFENSE plays two looping layers, prayer and night. RESPONSE
 * plays a one-shot answer once per phase start. DUEL plays a looping duel track that is ducked and
 * then faded during VICTORY. Each Track eases its own volume toward the target set here and stops
 * itself once fully faded.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.GentlemanStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanMusic {
	/**
	 * Tick offsets into DEFENSE (1360 and 1680). The night layer ramps linearly between them, so
	 * at elapsed 1520 its base level is 0.5.
	 */
	private static final float DUSK = 0x550;
	private static final float DUSK_FULL = 0x690;
	private static final float VICTORY_DUCK = 0.35F;
	private static final float VICTORY_FADE_TICKS = 160.0F;

	private static Track prayer, night, answer, duel;
	/**
	 * phaseStart of the last RESPONSE phase already answered; the minimum value lets the first one
	 * trigger.
	 */
	private static long answeredAt = Long.MIN_VALUE;

	private GentlemanMusic() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		GentlemanStatePacket state = GentlemanHud.state();
		boolean here = mc.f_91073_ != null
				&& mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION) && state.active();
		GentlemanRun.Phase phase = here ? state.phaseValue() : null;
		float elapsed = here ? mc.f_91073_.m_46467_() - state.phaseStart() : 0.0F;

		if (phase == GentlemanRun.Phase.DEFENSE) {
			// Both layers start together at zero volume, only when prayer is not playing.
			if (!playing(prayer)) {
				prayer = play(mc, GentlemanSounds.MUSIC_PRAYER.get(), true, 0.0F);
				night = play(mc, GentlemanSounds.MUSIC_PRAYER_NIGHT.get(), true, 0.0F);
			}

			// As hush reaches 1, prayer drops to 10% and night to 5% of its ramp, and the easing
			// speed rises to 0.05.
			float hush = GentlemanSkyTimeline.smooth((elapsed - 0xDCA) / 40.0F); // 3530..3570
			prayer.target = 1.0F - 0.90F * hush;
			prayer.speed = hush > 0.0F ? 0.05F : 0.03F;
			prayer.leaving = false;

			if (night != null) {
				night.leaving = false;
				night.speed = prayer.speed;
				night.target = Math.max(0.0F, Math.min(1.0F, (elapsed - DUSK) / (DUSK_FULL - DUSK))) * (1.0F - 0.95F * hush);
			}
		} else {
			fade(prayer, 0.02F);
			fade(night, 0.02F);
		}

		// A new phaseStart replaces the answer track at full volume, without looping.
		if (phase == GentlemanRun.Phase.RESPONSE && state.phaseStart() != answeredAt) {
			answeredAt = state.phaseStart();
			answer = play(mc, GentlemanSounds.MUSIC_ANSWER.get(), false, 1.0F);
		} else if (phase != GentlemanRun.Phase.RESPONSE && phase != GentlemanRun.Phase.DUEL) {
			fade(answer, 0.04F);
		}

		if (phase == GentlemanRun.Phase.DUEL) {
			if (!playing(duel)) {
				duel = play(mc, GentlemanSounds.MUSIC_DUEL.get(), true, 0.0F);
			}

			duel.target = 1.0F;
			duel.leaving = false;
			// Rises 0.05 per tick, so it reaches full volume in 20 ticks.
			duel.speed = (float) (1.0D / 20.0D);
		} else if (phase == GentlemanRun.Phase.VICTORY && duel != null) {
			if (elapsed < GentlemanRules.FINALE_TICKS) {
				duel.target = VICTORY_DUCK;
				duel.speed = 0.012F;
				duel.leaving = false;
			} else {
				// 0.35 / 160 = 0.0021875, so the ducked duel fades out over VICTORY_FADE_TICKS.
				fade(duel, 0.0021875F);
			}
		} else if (duel != null && duel.leaving && duel.speed < 0.03F) {
			// Already fading out slowly; keep that slower speed.
		} else {
			fade(duel, 0.03F);
		}

		if (playing(prayer) || playing(answer) || playing(duel)) {
			mc.m_91397_().m_120186_();
		}
	}

	public static boolean duelPlaying() {
		return playing(duel) && !duel.leaving;
	}

	/**
	 * A track counts as playing only while it is not stopped and the sound manager reports it
	 * active.
	 */
	private static boolean playing(Track track) {
		return track != null && !track.m_7801_()
				&& Minecraft.m_91087_().m_91106_().m_120403_(track);
	}

	/**
	 * Setting leaving with a zero target lets the Track stop itself once its volume hits the
	 * floor.
	 */
	private static void fade(Track track, float speed) {
		if (track != null) {
			track.target = 0.0F;
			track.speed = speed;
			track.leaving = true;
		}
	}

	private static Track play(Minecraft mc, SoundEvent event, boolean loop, float volume) {
		Track track = new Track(event, loop, volume);
		mc.m_91106_().m_120367_(track);
		return track;
	}

	/**
	 * Soft-pedal volume eased toward a target each client tick.
	 */
	private static final class Track extends AbstractTickableSoundInstance {
		float target;
		float speed = 0.03F;
		boolean leaving;

		Track(SoundEvent event, boolean loop, float volume) {
			super(event, SoundSource.RECORDS, RandomSource.m_216327_());
			this.f_119578_ = loop;
			this.f_119579_ = 0;
			// Volume never starts below 0.001, the same floor the tick enforces.
			this.f_119573_ = Math.max(0.001F, volume);
			this.target = volume;
			this.f_119582_ = true;
			this.f_119580_ = SoundInstance.Attenuation.NONE;
		}

		@Override
		public void m_7788_() {
			if (f_119573_ < target) {
				f_119573_ = Math.min(target, f_119573_ + speed);
			} else if (f_119573_ > target) {
				f_119573_ = Math.max(target, f_119573_ - speed);
			}

			if (leaving && target <= 0.0F && f_119573_ <= 0.001F) {
				m_119609_();
			}
			f_119573_ = Math.max(0.001F, f_119573_);
		}

		@Override
		public boolean m_7784_() {
			return true;
		}
	}
}
