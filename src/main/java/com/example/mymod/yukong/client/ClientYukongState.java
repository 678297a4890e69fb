/*
 * Keeps client-side dash state for each entity, keyed by entity id, built from server state
 * packets and from local predictions for the player. Each State stores a phase, the clock value
 * when it began and its stride data. age() turns the level clock into elapsed ticks, and stride()
 * turns that age into a stride index and a tick within it. The pose, HUD, motion and stride
 * queries all sample that same clock, so they agree within a frame. For the local player,
 * localMotion() must run for a stride before localStride() reports it, because localMotion() is
 * the call that locks that stride's yaw.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongDirectionPolicy;
import com.example.mymod.yukong.YukongExtraInputPolicy;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongPoseProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ClientYukongState {
    /**
     * Keyed by entity id, so each entity has at most one State and each put replaces the previous
     * entry.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * After haltLocal, non-airborne server packets for the local player are ignored for this many
     * ticks, so a late packet cannot revive the halted run.
     */
    private static final int LOCAL_HALT_GUARD_TICKS = 20;
    /**
     * Long.MIN_VALUE means no guard is active: no clock value is below it, so the check in accept
     * never rejects a packet.
     */
    private static long localHaltUntil = Long.MIN_VALUE;

    private ClientYukongState() {
    }

    /**
     * Starts a charge for the local player before the server answers, using the charge length for
     * the current attunement mask. Clearing the halt guard first lets the server's follow-up
     * packets through. The new State replaces any previous one, with step 0 and no reserves.
     */
    public static void predictLocalStart() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        int mask = YukongAttunements.mask(minecraft.f_91074_);
        localHaltUntil = Long.MIN_VALUE;
        STATES.put(minecraft.f_91074_.m_19879_(), new State(YukongStatePacket.Phase.CHARGING,
                minecraft.f_91073_.m_46467_(), YukongAttunements.chargeTicks(mask),
                minecraft.f_91074_.m_146908_(), mask, 0, 0));
        YukongVisualRenderer.predictLocalCharge(minecraft.f_91074_, YukongAttunements.chargeTicks(mask));
        YukongSoundController.playPredictedCharge();
    }

    /**
     * Returns whether an extra stride was accepted. During a stride it only marks the current
     * State as queued, which raises strideLimit by one. With no stride running, it can instead
     * open a fresh EXTRA_STEP from an airborne State that still has reserves.
     */
    public static boolean predictExtra() {
        Minecraft minecraft = Minecraft.m_91087_();
        State state = local();
        if (state == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        int mask = YukongAttunements.mask(minecraft.f_91074_);
        Stride current = stride(state, age(state, 0.0f));
        if (current != null) {
            int used = current.index;
            // The first three strides (indices 0 to 2) are not paid from reserves. For example, at
            // index 3 one reserve is used, so with extras(mask) of 2 the remaining capacity is 1.
            int reserveUsed = Math.max(0, used - 2);
            int reserveCapacity = YukongAttunements.extras(mask) - reserveUsed;
            if (!YukongExtraInputPolicy.canQueue(
                    current.index, (int) current.tick,
                    YukongAttunements.duration(state.mask), reserveCapacity, state.extraQueued)) {
                return false;
            }
            // Only the flag changes here; step and remaining keep their values until the server
            // sends a new state.
            state.extraQueued = true;
            return true;
        }
        // localExtras is non-zero only for an AIRBORNE State, so this path runs only from an
        // airborne State with reserves left.
        if (localExtras() <= 0 || isLocalSequenceActive()) {
            return false;
        }
        // step + 1 continues the numbering after the last stride, and one reserve is taken from
        // the count.
        STATES.put(minecraft.f_91074_.m_19879_(), new State(YukongStatePacket.Phase.EXTRA_STEP,
                minecraft.f_91073_.m_46467_(), YukongAttunements.duration(mask),
                minecraft.f_91074_.m_146908_(), mask, state.step + 1, localExtras() - 1));
        return true;
    }

    /**
     * Applies a server state packet. The renderer and sound controller always receive it first,
     * even when the halt guard then leaves the stored State unchanged.
     */
    public static void accept(YukongStatePacket packet) {
        YukongVisualRenderer.onState(packet);
        YukongSoundController.onState(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        boolean local = minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_();
        switch (packet.phase()) {
            // Terminal phases drop the entity's State; for the local player they also lift the
            // halt guard.
            case CANCELLED, COLLISION_STOP, SEQUENCE_COMPLETE, READY, LANDED -> {
                STATES.remove(packet.entityId());
                if (local) {
                    localHaltUntil = Long.MIN_VALUE;
                }
            }
            case REJECTED -> {
                State old = STATES.get(packet.entityId());
                // A rejected request undoes a non-airborne State, but an AIRBORNE State is kept.
                if (old != null && old.phase != YukongStatePacket.Phase.AIRBORNE) {
                    STATES.remove(packet.entityId());
                }
            }
            default -> {
                // Within the guard window after haltLocal, only AIRBORNE packets are applied for
                // the local player.
                if (local && packet.phase() != YukongStatePacket.Phase.AIRBORNE
                        && minecraft.f_91073_ != null
                        && minecraft.f_91073_.m_46467_() < localHaltUntil) {
                    return;
                }
                State old = STATES.get(packet.entityId());
                // Back-dating the start by elapsedTicks keeps age() in line with the server's
                // progress. For example, stateStartedAt 100 with 4 elapsed ticks gives started 96.
                State next = new State(packet.phase(), packet.stateStartedAt() - packet.elapsedTicks(),
                        packet.durationTicks(), packet.lockedYaw(), packet.attunementMask(),
                        packet.stepIndex(), packet.extraRemaining());
                // A locally queued extra survives only while the packet describes the same step
                // and phase; any other packet drops the flag.
                if (old != null && old.extraQueued && packet.stepIndex() == old.step
                        && packet.phase() == old.phase) {
                    next.extraQueued = true;
                }
                if (local && old != null && old.lockedStep >= next.lockedStep
                        && packet.phase() != YukongStatePacket.Phase.AIRBORNE) {
                    // Keep the locally locked direction unless the server state is for a later stride.
                    next.lockedStep = old.lockedStep;
                    next.yaw = old.yaw;
                }
                STATES.put(packet.entityId(), next);
            }
        }
    }

    /**
     * Cancels the local run at once, without waiting for the server, and opens the guard window
     * set by LOCAL_HALT_GUARD_TICKS.
     */
    public static void haltLocal() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        STATES.remove(minecraft.f_91074_.m_19879_());
        localHaltUntil = minecraft.f_91073_.m_46467_() + LOCAL_HALT_GUARD_TICKS;
    }

    public static void prune() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level nothing can be sampled, so everything is reset, including the renderer's
        // transient state.
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // Drops entries for entities that the level's m_6815_ no longer resolves, and non-airborne
        // entries more than 100 ticks old. AIRBORNE entries stay for as long as their entity
        // exists.
        STATES.entrySet().removeIf(entry ->
                minecraft.f_91073_.m_6815_(entry.getKey()) == null
                        || (entry.getValue().phase != YukongStatePacket.Phase.AIRBORNE
                        && minecraft.f_91073_.m_46467_() - entry.getValue().started > 100));
    }

    private static State local() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : STATES.get(player.m_19879_());
    }

    /**
     * Elapsed ticks since the State began, plus the frame fraction, never below 0; without a level
     * it reports 0.
     */
    private static float age(State state, float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0f
                : Math.max(0.0f, level.m_46467_() - state.started + partialTick);
    }

    /** True while the local player's charge has not yet run its full duration. */
    public static boolean isLocalCharging() {
        State state = local();
        return state != null && state.phase == YukongStatePacket.Phase.CHARGING
                && age(state, 0.0f) < state.duration;
    }

    /** Ticks spent charging so far, or -1 when the local player is not charging. */
    public static int localChargeElapsedTicks() {
        return isLocalCharging() ? (int) age(local(), 0.0f) : -1;
    }

    /**
     * True during the charge and while stride() still yields a stride; an AIRBORNE State never
     * counts as active.
     */
    public static boolean isLocalSequenceActive() {
        State state = local();
        return state != null && (isLocalCharging() || stride(state, age(state, 0.0f)) != null);
    }

    /**
     * Reserves are reported only from an AIRBORNE State; every other phase gives 0.
     */
    public static int localExtras() {
        State state = local();
        return state != null && state.phase == YukongStatePacket.Phase.AIRBORNE
                ? state.remaining : 0;
    }

    /**
     * True for any phase other than CHARGING, including AIRBORNE, and for a charge that has run
     * its full length.
     */
    public static boolean isLocalRunAwaitingLanding() {
        State state = local();
        if (state == null) {
            return false;
        }
        return state.phase != YukongStatePacket.Phase.CHARGING
                || age(state, 0.0f) >= state.duration;
    }

    /** Locally predicted stride motion; locks the current look direction when a new stride begins. */
    public static LocalMotion localMotion() {
        State state = local();
        if (state == null) {
            return null;
        }
        Stride sample = stride(state, age(state, 0.0f));
        if (sample == null) {
            return null;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        boolean newStride = false;
        // This runs once per stride: the first call that samples a higher index captures the
        // player's current yaw through YukongDirectionPolicy and records the index, so later calls
        // in the same stride reuse that yaw.
        if (sample.index > state.lockedStep && player != null) {
            state.yaw = YukongDirectionPolicy.capture(player.m_146908_());
            state.lockedStep = sample.index;
            newStride = true;
        }
        // The velocity is looked up by whole tick, so the fractional part of the tick is dropped.
        int tick = (int) sample.tick;
        return new LocalMotion(YukongMotionProfile.stepVelocity(
                sample.index, tick, state.yaw, state.mask), sample.index, tick, state.yaw,
                state.mask, newStride);
    }

    /** Local stride clock; null unless the sampled stride already has a locked direction. */
    public static LocalStride localStride(float partialTick) {
        State state = local();
        if (state == null) {
            return null;
        }
        Stride sample = stride(state, age(state, partialTick));
        // A stride is reported only after localMotion has locked it; until then, state.yaw still
        // holds the previous stride's direction.
        if (sample == null || sample.index != state.lockedStep) {
            return null;
        }
        // Strides 0 and 1 are always followed by another within the base three; stride 2 or later
        // is followed only when an extra is queued.
        boolean follows = sample.index < 2 || state.extraQueued;
        return new LocalStride(sample.index, sample.tick,
                YukongAttunements.duration(state.mask), state.yaw, state.mask, follows);
    }

    public static boolean isStriding(int entityId) {
        State state = STATES.get(entityId);
        return state != null && stride(state, age(state, 0.0f)) != null;
    }

    /**
     * Maps an age to a stride index and the ticks into it. For CHARGING, the charge length is
     * subtracted first. For example, charge 10, stride duration 6 and age 25 give 15, so index 2
     * and tick 3, which is inside the default limit of 3.
     */
    private static Stride stride(State state, float age) {
        if (state.phase == YukongStatePacket.Phase.AIRBORNE) {
            return null;
        }
        if (state.phase == YukongStatePacket.Phase.CHARGING) {
            age -= state.duration;
        }
        if (age < 0.0f) {
            return null;
        }
        int duration = YukongAttunements.duration(state.mask);
        int index = state.step + (int) (age / duration);
        // Past the limit, null is returned; pose() then treats this as the settle window.
        return index < strideLimit(state) ? new Stride(index, age % duration) : null;
    }

    private static int strideLimit(State state) {
        // A normal run allows indices 0 to 2, an EXTRA_STEP allows only its own step, and a queued
        // extra adds one more.
        int limit = state.phase == YukongStatePacket.Phase.EXTRA_STEP ? state.step + 1 : 3;
        return state.extraQueued ? limit + 1 : limit;
    }

    private static float strideEndAge(State state) {
        // Age at which the last allowed stride ends. For example, CHARGING at step 0 with limit 3,
        // stride 6 and charge 10 gives 3*6+10 = 28.
        float end = (strideLimit(state) - state.step) * YukongAttunements.duration(state.mask);
        return state.phase == YukongStatePacket.Phase.CHARGING ? end + state.duration : end;
    }

    /**
     * Chooses the pose in this order: the charge while it runs, then a stride, then an 8-tick
     * recovery after the last stride (for AIRBORNE, 8 ticks from the State's start). Outside those
     * windows it returns null.
     */
    public static PoseSample pose(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        if (state == null) {
            return null;
        }
        float age = age(state, partialTick);
        if (state.phase == YukongStatePacket.Phase.CHARGING && age < state.duration) {
            return new PoseSample(YukongPoseProfile.Phase.CHARGE, 0, true, false,
                    age / state.duration, state.yaw);
        }
        Stride stride = stride(state, age);
        if (stride != null) {
            return new PoseSample(YukongPoseProfile.Phase.STEP, stride.index,
                    YukongAttunements.isLeftStride(stride.index),
                    YukongAttunements.isFinalStride(stride.index, state.mask),
                    stride.tick / YukongAttunements.duration(state.mask), state.yaw);
        }
        float settleAge = state.phase == YukongStatePacket.Phase.AIRBORNE
                ? age : age - strideEndAge(state);
        int lastIndex = state.phase == YukongStatePacket.Phase.AIRBORNE
                ? state.step : strideLimit(state) - 1;
        if (settleAge >= 0.0f && settleAge < 8.0f) {
            return new PoseSample(YukongPoseProfile.Phase.RECOVERY, lastIndex,
                    YukongAttunements.isLeftStride(lastIndex), true, settleAge / 8.0f,
                    state.yaw);
        }
        return null;
    }

    /** HUD sample for the local player only. */
    public static HudSample localHudSample(float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        State state = local();
        if (player == null || state == null) {
            return null;
        }
        int total = YukongAttunements.totalStrides(state.mask);
        PoseSample pose = pose(player.m_19879_(), partialTick);
        if (pose != null) {
            HudPhase phase = switch (pose.phase) {
                case CHARGE -> HudPhase.CHARGE;
                case STEP -> HudPhase.STRIDE;
                case RECOVERY -> HudPhase.SETTLE;
            };
            // Counts strides started, including the current one; for example, stride index 1
            // reports 2 used.
            int used = phase == HudPhase.CHARGE ? 0 : pose.stepIndex + 1;
            return new HudSample(phase, pose.stepIndex, pose.progress,
                    pose.leftStride, pose.finalStride, used, total);
        }
        // Between strides, an AIRBORNE State with reserves still shows a RESERVE entry, counting
        // used strides as total minus remaining.
        if (state.phase == YukongStatePacket.Phase.AIRBORNE && state.remaining > 0) {
            return new HudSample(HudPhase.RESERVE, state.step, 0.0f,
                    YukongAttunements.isLeftStride(state.step), false,
                    total - state.remaining, total);
        }
        return null;
    }

    public static void clear() {
        STATES.clear();
        localHaltUntil = Long.MIN_VALUE;
        YukongVisualRenderer.clearTransientState();
    }

    /**
     * Phase, timing and counts are fixed per packet or prediction. yaw, lockedStep and extraQueued
     * change in place through localMotion, predictExtra and accept.
     */
    private static final class State {
        final YukongStatePacket.Phase phase;
        final long started;
        final int duration;
        final int mask;
        final int step;
        final int remaining;
        float yaw;
        int lockedStep;
        boolean extraQueued;

        /**
         * lockedStep starts just below the first stride that still needs a direction. It is -1 for
         * a charge, so stride 0 locks; step - 1 for an extra step, so its own stride locks; and
         * step otherwise, so the server's yaw is kept.
         */
        State(YukongStatePacket.Phase phase, long started, int duration, float yaw,
              int mask, int step, int remaining) {
            this.phase = phase;
            this.started = started;
            this.duration = duration;
            this.yaw = yaw;
            this.mask = mask;
            this.step = step;
            this.remaining = remaining;
            // Index of the last stride whose direction is already locked.
            this.lockedStep = phase == YukongStatePacket.Phase.CHARGING ? -1
                    : phase == YukongStatePacket.Phase.EXTRA_STEP ? step - 1 : step;
        }
    }

    /**
     * A stride index and the ticks into that stride, which may be fractional.
     */
    private record Stride(int index, float tick) {
    }

    public record LocalMotion(Vec3 velocity, int index, int tick, float yaw, int mask,
                              boolean newStride) {
    }

    public record LocalStride(int index, float tick, int duration, float yaw, int mask,
                              boolean nextFollows) {
        /**
         * Fraction of the stride completed, limited to 0..1.
         */
        public float progress() {
            return Mth.m_14036_(tick / (float) duration, 0.0f, 1.0f);
        }
    }

    public record PoseSample(YukongPoseProfile.Phase phase, int stepIndex, boolean leftStride,
                             boolean finalStride, float progress, float lockedYaw) {
    }

    /**
     * CHARGE, STRIDE and SETTLE follow the pose phases; RESERVE appears only between strides while
     * reserves remain.
     */
    public enum HudPhase { CHARGE, STRIDE, SETTLE, RESERVE }

    public record HudSample(HudPhase phase, int stepIndex, float progress, boolean leftStride,
                            boolean finalStride, int usedStrides, int totalStrides) {
    }
}
