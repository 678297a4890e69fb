/*
 * Plays the client-side sounds of a stride ability, driven by server packets and by local
 * prediction. A charge sound plays at most once per entity within a short window, whether
 * playPredictedCharge predicts it locally or a CHARGING state packet announces it. Each step
 * packet schedules a cadence keyed by its seed: tick plays the step beat once the impact tick
 * arrives and the rush sound two ticks later, then drops the cadence. Stop-like states and
 * playImpact cancel an entity's pending cadences. All maps are static state bound to one client
 * level, and ensureLevel wipes them whenever a different level shows up.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongTuning;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class YukongSoundController {
    /**
     * A CHARGING packet within this many ticks of a recorded charge for the same entity is
     * skipped: a charge recorded at tick 100 suppresses packets through tick 114 but not one at
     * 115.
     */
    private static final int CHARGE_DEDUP_TICKS = 14;
    /**
     * Age limit for seen seeds and charge records; entries are dropped only when strictly older,
     * so one stamped at 100 survives through tick 180.
     */
    private static final int SEED_RETENTION_TICKS = 80;
    /**
     * Count cap on remembered seeds; trimRecentSteps evicts down to one below this so the
     * following insert stays within it.
     */
    private static final int MAX_RECENT_STEPS = 96;

    private static final Map<Integer, Long> LAST_CHARGE_TICK = new HashMap<>();
    /**
     * Insertion order makes the first key the oldest seed, which the count-based eviction in
     * trimRecentSteps relies on.
     */
    private static final Map<Long, Long> RECENT_STEP_SEEDS = new LinkedHashMap<>();
    /**
     * Pending cadences keyed by packet seed, or by a key near Long.MIN_VALUE for local strides;
     * insertion order makes tick handle them oldest first.
     */
    private static final Map<Long, ScheduledCadence> SCHEDULED_CADENCES = new LinkedHashMap<>();
    private static final Map<Integer, YukongWindSound> WIND = new HashMap<>();
    /**
     * Only its low 16 bits are used, so local keys cycle through 65536 values.
     */
    private static long localCadenceSerial;
    /**
     * Level the shared maps belong to; null after clear, so the next call rebinds.
     */
    private static ClientLevel activeLevel;

    private YukongSoundController() {
    }

    public static void playPredictedCharge() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        // Recording the local player's charge lets onState skip a CHARGING packet for the same id
        // inside the dedup window.
        LAST_CHARGE_TICK.put(minecraft.f_91074_.m_19879_(), now);
        play(minecraft.f_91073_, minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_() + 0.72D,
                minecraft.f_91074_.m_20189_(), MyMod.YUKONG_CHARGE_SOUND.get(), 0.44F, 1.0F);
    }

    public static void onState(YukongStatePacket packet) {
        if (packet.phase() == YukongStatePacket.Phase.COLLISION_STOP
                || packet.phase() == YukongStatePacket.Phase.CANCELLED
                || packet.phase() == YukongStatePacket.Phase.REJECTED) {
            // Matching by entity id drops packet and local cadences alike, so no beat or rush
            // plays for that entity after it stops.
            SCHEDULED_CADENCES.values().removeIf(cadence -> cadence.entityId == packet.entityId());
        }
        if (packet.phase() != YukongStatePacket.Phase.CHARGING) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        Long last = LAST_CHARGE_TICK.get(packet.entityId());
        // Example: last charge at 200, packet at 210 gives 10 ≤ 14 and is dropped; at 215 it
        // plays.
        if (last != null && now - last <= CHARGE_DEDUP_TICKS) {
            return;
        }
        // An unknown entity plays nothing and records no tick, so a later packet for it can still
        // play.
        Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
        if (entity == null) {
            return;
        }
        LAST_CHARGE_TICK.put(packet.entityId(), now);
        play(minecraft.f_91073_, entity.m_20185_(), entity.m_20186_() + 0.72D, entity.m_20189_(),
                MyMod.YUKONG_CHARGE_SOUND.get(), 0.44F, 1.0F);
    }

    public static void onStep(YukongVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        // A seed that was already scheduled is ignored, so each seed owns one cadence.
        if (RECENT_STEP_SEEDS.containsKey(packet.seed())) {
            return;
        }
        // Trimming before the insert keeps the seed map below MAX_RECENT_STEPS after put.
        trimRecentSteps(now);
        RECENT_STEP_SEEDS.put(packet.seed(), now);
        // A start tick in the past is clamped to now, so tick plays the beat on its next pass; a
        // start of 105 seen at 100 waits five ticks, and the rush always follows two ticks after
        // the beat.
        long impactAt = Math.max(now, packet.startedAt());
        SCHEDULED_CADENCES.put(packet.seed(), new ScheduledCadence(packet.entityId(),
                packet.stepIndex(), YukongAttunements.isFinalStride(packet.stepIndex(),
                        packet.attunementMask()), packet.x(), packet.y(), packet.z(),
                impactAt, impactAt + 2L));
    }

    public static void playLocalStride(Entity player, int stepIndex, boolean finalStride) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        ScheduledCadence cadence = new ScheduledCadence(player.m_19879_(), stepIndex, finalStride,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), now, now + 2L);
        // The local impact beat plays right away; only the rush is left to tick().
        playImpactBeat(minecraft.f_91073_, cadence);
        // The beat is already marked played, so tick only plays the rush two ticks later. Example:
        // serial 65537 masks to 1, giving key Long.MIN_VALUE + 1.
        SCHEDULED_CADENCES.put(Long.MIN_VALUE + (localCadenceSerial++ & 0xffffL), cadence);
    }

    public static void playLanding(Entity entity) {
        if (entity.m_9236_() instanceof ClientLevel level) {
            ensureLevel(level);
            play(level, entity.m_20185_(), entity.m_20186_() + 0.1D, entity.m_20189_(),
                    MyMod.YUKONG_LAND_SOUND.get(), 0.62F, 1.0F);
        }
    }

    public static void playImpact(Entity entity) {
        if (entity.m_9236_() instanceof ClientLevel level) {
            ensureLevel(level);
            // Pending cadences are cancelled before the impact sound so no stride beat or rush
            // trails it.
            SCHEDULED_CADENCES.values().removeIf(cadence -> cadence.entityId == entity.m_19879_());
            play(level, entity.m_20185_(), entity.m_20186_() + 1.0D, entity.m_20189_(),
                    MyMod.YUKONG_IMPACT_SOUND.get(), 0.72F, 1.0F);
        }
    }

    public static void ensureWind(Entity entity) {
        YukongWindSound current = WIND.get(entity.m_19879_());
        // A live loop for the same entity object is reused; otherwise a new one replaces the map
        // entry and is handed to the sound manager.
        if (current != null && current.isFor(entity)) {
            return;
        }
        YukongWindSound sound = new YukongWindSound(entity);
        WIND.put(entity.m_19879_(), sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    public static void tick(ClientLevel level) {
        ensureLevel(level);
        long now = level.m_46467_();
        Iterator<ScheduledCadence> cadences = SCHEDULED_CADENCES.values().iterator();
        while (cadences.hasNext()) {
            ScheduledCadence cadence = cadences.next();
            // Two separate checks, not else-if: when both the impact and rush ticks have passed,
            // beat and rush play in the same pass.
            if (!cadence.impactPlayed && now >= cadence.impactAtTick) {
                playImpactBeat(level, cadence);
            }
            if (cadence.impactPlayed && now >= cadence.rushAtTick) {
                Entity owner = level.m_6815_(cadence.entityId);
                // If the owner is no longer found, the rush falls back to the position stored when
                // the cadence was made.
                double x = owner == null ? cadence.fallbackX : owner.m_20185_();
                double y = owner == null ? cadence.fallbackY + 0.9D : owner.m_20186_() + 0.9D;
                double z = owner == null ? cadence.fallbackZ : owner.m_20189_();
                play(level, x, y, z, MyMod.YUKONG_RUSH_SOUND.get(),
                        YukongTuning.rushSoundVolume(cadence.finalStride),
                        YukongTuning.rushSoundPitch(cadence.stepIndex, cadence.finalStride));
                // Removing through the iterator is what allows deletion during this loop over the
                // map's values.
                cadences.remove();
            }
        }
        trimRecentSteps(now);
        LAST_CHARGE_TICK.entrySet().removeIf(entry -> now - entry.getValue() > SEED_RETENTION_TICKS);
        // Entries whose sound reports m_7801_ are dropped, so the next ensureWind call for that
        // entity starts a fresh loop.
        WIND.values().removeIf(AbstractTickableSoundInstance::m_7801_);
    }

    private static void playImpactBeat(ClientLevel level, ScheduledCadence cadence) {
        // The beat uses the stored position rather than the owner's current one, just above the
        // foot.
        play(level, cadence.fallbackX, cadence.fallbackY + 0.08D, cadence.fallbackZ,
                MyMod.YUKONG_STEP_SOUND.get(),
                YukongTuning.stepSoundVolume(cadence.finalStride),
                YukongTuning.stepSoundPitch(cadence.stepIndex, cadence.finalStride));
        cadence.impactPlayed = true;
    }

    private static void trimRecentSteps(long now) {
        RECENT_STEP_SEEDS.entrySet().removeIf(entry -> now - entry.getValue() > SEED_RETENTION_TICKS);
        // Example: with 96 entries the oldest is evicted, leaving 95; the hasNext check guards the
        // loop against an empty map.
        while (RECENT_STEP_SEEDS.size() >= MAX_RECENT_STEPS) {
            Iterator<Long> iterator = RECENT_STEP_SEEDS.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound,
            float volume, float pitch) {
        level.m_7785_(x, y, z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    private static void ensureLevel(ClientLevel level) {
        // Identity comparison; any different level, including the first one after clear, resets
        // every map.
        if (activeLevel == level) {
            return;
        }
        clear();
        activeLevel = level;
    }

    /**
     * Public so callers can reset all state; also nulls activeLevel so the next call rebinds to
     * whatever level it sees.
     */
    public static void clear() {
        LAST_CHARGE_TICK.clear();
        RECENT_STEP_SEEDS.clear();
        SCHEDULED_CADENCES.clear();
        WIND.clear();
        activeLevel = null;
    }

    /**
     * One stride's schedule: fixed ticks and fallback position, plus a mutable flag that keeps the
     * beat from playing twice.
     */
    private static final class ScheduledCadence {
        private final int entityId;
        private final int stepIndex;
        private final boolean finalStride;
        private final double fallbackX;
        private final double fallbackY;
        private final double fallbackZ;
        private final long impactAtTick;
        private final long rushAtTick;
        private boolean impactPlayed;

        private ScheduledCadence(int entityId, int stepIndex, boolean finalStride,
                double fallbackX, double fallbackY, double fallbackZ,
                long impactAtTick, long rushAtTick) {
            this.entityId = entityId;
            this.stepIndex = stepIndex;
            this.finalStride = finalStride;
            this.fallbackX = fallbackX;
            this.fallbackY = fallbackY;
            this.fallbackZ = fallbackZ;
            this.impactAtTick = impactAtTick;
            this.rushAtTick = rushAtTick;
        }
    }
}
