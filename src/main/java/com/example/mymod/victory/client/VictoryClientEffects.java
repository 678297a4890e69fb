/*
 * Plays the client sounds for Victory visual packets. handle first passes each packet to
 * VictoryVisualRenderer, then plays immediate sounds chosen by effect type and records timed ones.
 * The timed sounds live in per-actor maps and in a list of delayed accents. onClientTick drains
 * this state at the end of each client tick: delayed accents at their tick, charge pulse and
 * release at offsets from the charge start, impacts two ticks after their packet, and repeating
 * self-charge pulses. All state is static and keyed by actor id, so a new packet for an actor
 * replaces its earlier entry. Everything is cleared when the client level changes or disappears.
 * Every sound plays at the packet's coordinates.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientEffects
{
    /**
     * Each map holds at most one entry per actor id, and each entry holds sounds still to be
     * played.
     */
    private static final Map<Integer, ChargeSoundState> CHARGE_SOUNDS = new HashMap<>();
    private static final Map<Integer, SelfChargeSoundState> SELF_CHARGE_SOUNDS = new HashMap<>();
    private static final Map<Integer, ImpactSoundState> IMPACT_SOUNDS = new HashMap<>();
    private static final List<DelayedSound> DELAYED = new ArrayList<>();
    /**
     * The level the pending state was scheduled in; scheduleCharge and scheduleImpact set it, and
     * onClientTick wipes everything when the current level differs.
     */
    private static ClientLevel soundLevel;

    private VictoryClientEffects() {}

    public static void handle(final VictoryVisualPacket packet)
    {
        final var minecraft = Minecraft.m_91087_();
        final var level = minecraft.f_91073_;
        // Without a level the packet is dropped entirely, including the renderer hand-off.
        if (level == null) return;

        VictoryVisualRenderer.handle(packet);
        // Several types drop the actor's pending charge entry, so a pulse or release not yet
        // played never plays. Types 1 and 10 end the self-charge loop. Types 1 and 6 both start
        // charge timing, with 6 using the follow-up offsets.
        switch (packet.effectType())
        {
            case 0 -> {
                play(level, packet, SoundEvents.f_12317_, 0.95F, 0.72F);
                playTraceAccent(level, packet);
            }
            case 1 -> {
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12376_, 0.62F, 0.58F);
                scheduleCharge(level, packet);
            }
            case 2 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12316_, 0.94F, 0.52F);
                scheduleImpact(level, packet, false);
            }
            case 3 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12519_, 0.62F, 0.64F);
                scheduleImpact(level, packet, true);
            }
            case 4 -> play(level, packet, SoundEvents.f_276532_, 0.46F, 0.58F);
            case 5 -> CHARGE_SOUNDS.remove(packet.actorId());
            case 6 -> {
                play(level, packet, SoundEvents.f_12376_, 0.48F, 0.66F);
                scheduleCharge(level, packet);
            }
            case 7 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_11738_, 0.34F, 0.82F);
            }
            case 8 -> {
                play(level, packet, SoundEvents.f_12376_, 0.34F, 0.72F);
                play(level, packet, SoundEvents.f_144052_, 0.28F, 0.86F);
                // Starts the repeating self-charge pulses, replacing any earlier loop for this
                // actor.
                SELF_CHARGE_SOUNDS.put(packet.actorId(), new SelfChargeSoundState(packet, level.m_46467_()));
            }
            case 9 -> {
                // If a type 9 packet arrives before any loop exists, one is created on the spot;
                // raise then resets the timing from now.
                final var state = SELF_CHARGE_SOUNDS.computeIfAbsent(packet.actorId(), ignored -> new SelfChargeSoundState(packet, level.m_46467_()));
                state.raise(packet, level.m_46467_());
                play(level, packet, SoundEvents.f_11736_, 0.56F, 0.72F);
                play(level, packet, SoundEvents.f_11700_, 0.52F, 0.92F);
            }
            case 10 -> SELF_CHARGE_SOUNDS.remove(packet.actorId());
            case 11 -> {
                play(level, packet, SoundEvents.f_12520_, 0.55F, 1.25F);
                play(level, packet, SoundEvents.f_144243_, 0.5F, 0.8F);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event)
    {
        // Restricting to the END phase makes the body run once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        final var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = null;
            return;
        }
        // A level switch drops everything pending, so timestamps taken from the old level's time
        // are never compared with the new level's time.
        if (soundLevel != level) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = level;
        }

        // The same level time source used when scheduling, so offsets compare directly.
        final long now = level.m_46467_();

        // Delayed accents play once their tick has arrived.
        DELAYED.removeIf(sound -> {
            if (now < sound.at) return false;
            level.m_7785_(sound.x, sound.y, sound.z, sound.sound, SoundSource.PLAYERS,
                    sound.volume, sound.pitch, false);
            return true;
        });

        // Charge pulse and release play at fixed tick offsets from the charge start.
        final var iterator = CHARGE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            final var state = iterator.next().getValue();
            final long elapsed = now - state.startedAt;
            if (!state.pulsePlayed && elapsed >= state.pulseTick) {
                play(level, state.packet, SoundEvents.f_11700_,
                        state.followUp ? 0.64F : 0.76F,
                        state.followUp ? 0.88F : 0.78F);
                state.pulsePlayed = true;
            }
            if (!state.releasePlayed && elapsed >= state.releaseTick) {
                play(level, state.packet,
                        state.followUp ? SoundEvents.f_11739_ : SoundEvents.f_11736_,
                        state.followUp ? 0.54F : 0.58F,
                        state.followUp ? 0.8F : 1.08F);
                state.releasePlayed = true;
            }
            // For example, a regular charge of duration 30 plays its pulse at elapsed 15 and its
            // release at 25, and the entry is removed at elapsed 32.
            if (elapsed >= state.duration + 2L) iterator.remove();
        }

        final var impactIterator = IMPACT_SOUNDS.entrySet().iterator();
        while (impactIterator.hasNext()) {
            final var state = impactIterator.next().getValue();
            // An impact plays on the first tick at or after impactAt, then its entry is removed.
            if (now < state.impactAt) continue;

            if (state.followUp) {
                play(level, state.packet, SoundEvents.f_12316_, 1.18F, 0.44F);
                play(level, state.packet, SoundEvents.f_11860_, 0.48F, 0.82F);
            } else {
                play(level, state.packet, SoundEvents.f_11860_, 0.62F, 0.68F);
                play(level, state.packet, SoundEvents.f_215771_, 0.28F, 1.16F);
            }
            impactIterator.remove();
        }

        // Self-charge loops have no expiry here; only type 1 or 10 packets, or a level reset,
        // remove them.
        for (final var state : SELF_CHARGE_SOUNDS.values())
        {
            if (now >= state.nextPulseAt) {
                final long elapsed = now - state.startedAt;
                // Pitch rises by 1/240 per tick from 0.76 and reaches the 1.28 cap after about 125
                // ticks; at elapsed 60 it is 1.01.
                final float pitch = Math.min(1.28F, 0.76F + elapsed / 240F);
                play(level, state.packet, SoundEvents.f_276532_,
                        state.raised ? 0.24F : 0.18F, pitch);
                if (state.raised)
                    play(level, state.packet, SoundEvents.f_12517_, 0.13F, 0.62F);
                // After a raise, pulses repeat every 16 ticks instead of every 20.
                state.nextPulseAt = now + (state.raised ? 16L : 20L);
            }

            // The ready accent plays once, only after a raise and once its duration has passed.
            if (state.raised && !state.readyPlayed && now >= state.readyAt) {
                state.readyPlayed = true;
                play(level, state.packet, SoundEvents.f_11859_, 0.58F, 1.24F);
                play(level, state.packet, SoundEvents.f_11739_, 0.52F, 1.08F);
            }
        }
    }

    private static void scheduleCharge(final ClientLevel level, final VictoryVisualPacket packet)
    {
        soundLevel = level;
        // Durations below 1 become 1, keeping the offsets below positive.
        final int duration = Math.max(1, packet.duration());
        final boolean followUp = packet.effectType() == 6;
        // The pulse comes earlier for follow-ups, and the release always comes after the pulse;
        // for example, follow-up duration 10 gives pulse 3 and release 7, and regular duration 30
        // gives pulse 15 and release 25.
        final int pulse = followUp ? Math.max(2, duration / 3) : Math.max(4, duration / 2);
        final int release = Math.max(pulse + 1, duration - (followUp ? 3 : 5));
        CHARGE_SOUNDS.put(packet.actorId(),
                new ChargeSoundState(packet, level.m_46467_(), duration, pulse, release, followUp));
    }

    private static void scheduleImpact(final ClientLevel level, final VictoryVisualPacket packet, final boolean followUp)
    {
        soundLevel = level;
        // The impact fires two ticks after the packet; a new one replaces any impact still pending
        // for the actor.
        IMPACT_SOUNDS.put(packet.actorId(),
                new ImpactSoundState(packet, level.m_46467_() + 2L, followUp));
    }

    private static final class ChargeSoundState
    {
        private final VictoryVisualPacket packet;
        private final long startedAt;
        private final int duration;
        private final int pulseTick;
        private final int releaseTick;
        private final boolean followUp;
        private boolean pulsePlayed;
        private boolean releasePlayed;

        private ChargeSoundState(final VictoryVisualPacket packet,
                                 final long startedAt,
                                 final int duration,
                                 final int pulseTick,
                                 final int releaseTick,
                                 final boolean followUp)
        {
            this.packet = packet;
            this.startedAt = startedAt;
            this.duration = duration;
            this.pulseTick = pulseTick;
            this.releaseTick = releaseTick;
            this.followUp = followUp;
        }
    }

    private static final class SelfChargeSoundState
    {
        private VictoryVisualPacket packet;
        private final long startedAt;
        private long nextPulseAt;
        /**
         * Long.MAX_VALUE keeps the ready accent from playing until raise sets a real time.
         */
        private long readyAt = Long.MAX_VALUE;
        private boolean raised;
        private boolean readyPlayed;

        private SelfChargeSoundState(final VictoryVisualPacket packet, final long startedAt)
        {
            this.packet = packet;
            this.startedAt = startedAt;
            // The first pulse comes 12 ticks after the loop starts.
            nextPulseAt = startedAt + 12L;
        }

        private void raise(final VictoryVisualPacket packet, final long now)
        {
            this.packet = packet;
            raised = true;
            readyAt = now + Math.max(1, packet.duration());
            // A raise pulls the next pulse to at most 8 ticks away but never pushes a sooner one
            // back.
            nextPulseAt = Math.min(nextPulseAt, now + 8L);
        }
    }

    private static void playTraceAccent(final ClientLevel level, final VictoryVisualPacket packet)
    {
        // Accents play only when the actor id resolves on this client to a living entity whose
        // held item matches MyMod.VICTORY; otherwise only the base swing sound plays.
        final Entity entity = level.m_6815_(packet.actorId());
        if (!(entity instanceof LivingEntity living)
                || !living.m_21205_().m_150930_(MyMod.VICTORY.get()))
            return;

        // Unrecognised trace names fall through to the empty default and add no accent.
        switch (VictoryAppearanceResolver.bladeTrace(living.m_21205_()))
        {
            case "heavy_edge" -> play(level, packet, SoundEvents.f_12314_, 0.7F, 0.6F);
            case "frost" -> {
                play(level, packet, SoundEvents.f_144053_, 0.6F, 1.5F);
                delay(level, packet, SoundEvents.f_11983_, 0.35F, 1.6F, 13);
            }
            case "heaven_sunder" -> {
                play(level, packet, SoundEvents.f_12052_, 0.45F, 0.8F);
                delay(level, packet, SoundEvents.f_144243_, 0.5F, 1.4F, 6);
            }
            case "level_sever" -> {
                delay(level, packet, SoundEvents.f_12313_, 0.7F, 1.7F, 2);
                delay(level, packet, SoundEvents.f_144052_, 0.6F, 1.8F, 2);
            }
            case "sun_splitter" -> play(level, packet, SoundEvents.f_11874_, 0.3F, 1.35F);
            case "falling_petals" -> play(level, packet, SoundEvents.f_271307_, 0.9F, 1.1F);
            case "thunder_strike" -> play(level, packet, SoundEvents.f_12089_, 0.22F, 1.9F);
            case "legion" -> {
                play(level, packet, SoundEvents.f_12516_, 0.5F, 1.2F);
                delay(level, packet, SoundEvents.f_12317_, 0.4F, 0.9F, 2);
            }
            default -> {}
        }
    }

    private static void delay(final ClientLevel level, final VictoryVisualPacket packet, final SoundEvent sound, final float volume, final float pitch, final int ticks)
    {
        // The position is taken from the packet now, so the delayed accent stays where the trace
        // was even if the actor moves.
        DELAYED.add(new DelayedSound(packet.x(), packet.y(), packet.z(), sound, volume, pitch, level.m_46467_() + ticks));
    }

    private record DelayedSound(double x, double y, double z, SoundEvent sound, float volume, float pitch, long at) {}

    private static final class ImpactSoundState
    {
        private final VictoryVisualPacket packet;
        private final long impactAt;
        private final boolean followUp;

        private ImpactSoundState(final VictoryVisualPacket packet, final long impactAt, final boolean followUp)
        {
            this.packet = packet;
            this.impactAt = impactAt;
            this.followUp = followUp;
        }
    }

    private static void play(final ClientLevel level,
                             final VictoryVisualPacket packet,
                             final SoundEvent sound,
                             final float volume,
                             final float pitch)
    {
        level.m_7785_(packet.x(), packet.y(), packet.z(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }
}
