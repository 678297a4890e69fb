/*
 * Runs a per-player airborne stride sequence for wearers of the Yukong boots. A kickoff request
 * starts a charge hover, and the start-of-tick handler then drives three base strides plus any
 * extra strides the attunement mask allows. Afterwards the entry stays in SPENT_AIRBORNE until a
 * two-tick landing reset removes it. State lives in two static maps keyed by player UUID, and
 * phase changes are pushed to the player and trackers through sync. While the sequence is active
 * it holds a gravity hold, an action lock and a knockback modifier, which are released on finish,
 * reset, death, logout, respawn, dimension change and server stop.
 */
package com.example.mymod.yukong;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns the complete Yukong airborne sequence and its landing reset. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongAirStepManager {

    /**
     * One entry per player from kickoff until clearToReady or clearWithoutSync. An entry in
     * SPENT_AIRBORNE means the strides are over but the landing reset has not run, so a new
     * kickoff takes the existing-entry branch instead of starting over.
     */
    private static final Map<UUID, AirStepState> STATES = new HashMap<>();
    /**
     * Consecutive ticks in which none of m_20096_, m_20072_ or m_6147_ held, capped at 200.
     * canKickoff reads it through YukongKickoffPolicy.hasAirborneTime.
     */
    private static final Map<UUID, Integer> AIRBORNE_TICKS = new HashMap<>();
    /**
     * Fixed id so the modifier can be found and removed by id, and is never added twice.
     */
    private static final UUID KNOCKBACK_RESISTANCE_ID =
            UUID.fromString("4c93653d-cceb-4de8-843a-261eea45b74d");
    /**
     * Fixed id for the gravity multiplier, checked before adding so it does not stack across
     * ticks.
     */
    private static final UUID SLOW_FALL_ID =
            UUID.fromString("9626ce49-c27a-4b90-b050-6e8a1736a084");
    /**
     * One shared instance adds 0.90 to the attribute that updateKnockbackResistance targets,
     * whenever a stride is running.
     */
    private static final AttributeModifier KNOCKBACK_RESISTANCE = new AttributeModifier(
            KNOCKBACK_RESISTANCE_ID, "Yukong stride stability", 0.90D,
            AttributeModifier.Operation.ADDITION);
    /**
     * Holds every ActionType, so allows() returns true for any action passed to it.
     */
    private static final Set<ActionType> ALLOWED_DURING_SEQUENCE = EnumSet.allOf(ActionType.class);
    /**
     * Registered on kickoff and on an extra stride launched from SPENT_AIRBORNE. isStillValid
     * turns false once the phase is SPENT_AIRBORNE or the boots are removed.
     */
    private static final ActionLockSource SEQUENCE_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.YUKONG_AIR_STEP;
        }

        @Override
        public boolean allows(ActionType action) {
            return ALLOWED_DURING_SEQUENCE.contains(action);
        }

        @Override
        public boolean closesContainers() {
            return false;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isSequenceActive(player)
                    && YukongAirStepManager.isWearingYukong(player);
        }
    };

    private YukongAirStepManager() {
    }

    /**
     * Decides what a kickoff press means given any existing entry. From SPENT_AIRBORNE with base
     * strides done and extras left, it launches an extra stride at once. During a stride it may
     * queue one extra. Otherwise it only re-sends the current state. With no entry, it creates a
     * CHARGING entry if canKickoff passes.
     */
    public static void requestKickoff(ServerPlayer player) {
        AirStepState existing = STATES.get(player.m_20148_());
        if (existing != null) {
            if (existing.phase == Phase.SPENT_AIRBORNE && existing.baseComplete
                    && remainsValid(player) && !player.m_20096_()) {
                int currentMask = YukongAttunements.mask(player);
                if (existing.extrasUsed < YukongAttunements.extras(currentMask)) {
                    existing.extrasUsed++;
                    // Base strides use indices 0 to 2, so the first extra is 3. With four extras
                    // the last is 6, which is what sets seventhCompleted.
                    existing.stepIndex = 2 + existing.extrasUsed;
                    existing.mask = currentMask;
                    // finishActiveSequence released the gravity hold and cleared this flag, so it
                    // is set again here for restoreGravity to release later.
                    existing.gravityOwned = true;
                    GravityHoldManager.hold(player, "yukong.air_step",
                            YukongAirStepManager::isSequenceActive);
                    ActionLockManager.register(player, SEQUENCE_LOCK);
                    beginStridePhase(player, existing, Phase.EXTRA_STEP,
                            YukongStatePacket.Phase.EXTRA_STEP,
                            YukongAttunements.duration(currentMask));
                    return;
                }
            }
            if (existing.phase.isStep()) {
                // Remaining extras are counted against the current mask, but the stride length
                // comes from the mask stored when the stride began.
                if (remainsValid(player)
                        && YukongExtraInputPolicy.canQueue(existing.stepIndex,
                                existing.phaseTicks,
                                YukongAttunements.duration(existing.mask),
                                YukongAttunements.extras(YukongAttunements.mask(player))
                                        - existing.extrasUsed,
                                existing.extraQueued)) {
                    // Only the flag is set. The extra starts in tickSequenceMotion when the
                    // current third or extra stride runs out.
                    existing.extraQueued = true;
                }
                return;
            }
            if (existing.phase == Phase.SPENT_AIRBORNE) {
                // Refreshes the mask so the AIRBORNE packet reports the attunements now active.
                existing.mask = YukongAttunements.mask(player);
                sync(player, YukongStatePacket.Phase.AIRBORNE, 0, 1,
                        existing.lockedYaw);
                return;
            }
            if (existing.phase == Phase.CHARGING) {
                sync(player, YukongStatePacket.Phase.CHARGING,
                        existing.phaseTicks,
                        YukongAttunements.chargeTicks(existing.mask),
                        player.m_146908_());
            } else {
                sync(player, YukongStatePacket.Phase.REJECTED, 0, 1,
                        existing.lockedYaw);
            }
            return;
        }
        if (!canKickoff(player)) {
            sync(player, YukongStatePacket.Phase.REJECTED, 0, 1, player.m_146908_());
            return;
        }
        AirStepState state = new AirStepState();
        state.mask = YukongAttunements.mask(player);
        state.phase = Phase.CHARGING;
        state.lockedYaw = player.m_146908_();
        // Negative values clamp to 0. onFall later hands this to YukongFallProtection, since
        // f_19789_ is zeroed just below.
        state.preKickoffFallDistance = Math.max(0.0F, player.f_19789_);
        state.fallProtectionArmed = true;
        state.gravityOwned = true;
        STATES.put(player.m_20148_(), state);
        ActionLockManager.register(player, SEQUENCE_LOCK);
        GravityHoldManager.hold(player, "yukong.air_step",
                YukongAirStepManager::isSequenceActive);
        updateKnockbackResistance(player,
                YukongAttunements.has(state.mask, 2));
        Vec3 motion = player.m_20184_();
        // Horizontal motion is kept and the vertical component is raised to at least 0.58. A
        // larger upward speed stays as it is.
        player.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, 0.58D), motion.f_82481_);
        player.f_19789_ = 0.0F;
        sync(player, YukongStatePacket.Phase.CHARGING, 0,
                YukongAttunements.chargeTicks(state.mask), state.lockedYaw);
    }

    /**
     * Releasing only cancels during the charge. Once STEP_ONE has begun, a release does nothing.
     */
    public static void requestRelease(ServerPlayer player) {
        AirStepState state = STATES.get(player.m_20148_());
        if (state != null && state.phase == Phase.CHARGING) {
            finishActiveSequence(player, state, YukongStatePacket.Phase.CANCELLED, false);
        }
    }

    public static boolean isCharging(ServerPlayer player) {
        AirStepState state = STATES.get(player.m_20148_());
        return state != null && state.phase == Phase.CHARGING;
    }

    /**
     * True for CHARGING and every stride phase. The gravity hold predicate and the lock's
     * isStillValid both use it, so both lapse once the phase becomes SPENT_AIRBORNE.
     */
    public static boolean isSequenceActive(ServerPlayer player) {
        AirStepState state = STATES.get(player.m_20148_());
        return state != null && state.phase.isActive();
    }

    /**
     * Stricter than remainsValid: it also requires m_20096_ to be false, enough airborne ticks,
     * and ActionLockManager.canStart.
     */
    private static boolean canKickoff(ServerPlayer player) {
        return player.m_6084_() && !player.m_20096_() && isWearingYukong(player)
                && !player.m_5833_() && !player.m_20159_()
                && !player.m_5803_() && !player.m_6069_()
                && !player.m_20072_() && !player.m_6147_()
                && !player.m_21255_()
                && !player.m_150110_().f_35935_
                && YukongKickoffPolicy.hasAirborneTime(
                        AIRBORNE_TICKS.getOrDefault(player.m_20148_(), 0))
                && ActionLockManager.canStart(player, ActionLockIds.YUKONG_AIR_STEP);
    }

    /**
     * Checked every tick while the sequence is active, and before launching or queuing extras.
     * Failing it cancels the sequence.
     */
    private static boolean remainsValid(ServerPlayer player) {
        return player.m_6084_() && isWearingYukong(player)
                && !player.m_5833_() && !player.m_20159_()
                && !player.m_5803_() && !player.m_6069_()
                && !player.m_20072_() && !player.m_6147_()
                && !player.m_21255_()
                && !player.m_150110_().f_35935_;
    }

    private static boolean isWearingYukong(ServerPlayer player) {
        return player.m_6844_(EquipmentSlot.FEET).m_150930_(
                MyMod.YUKONG_BOOTS.get());
    }

    /**
     * Handles the START phase of server players only. Airborne ticks are counted before any state
     * is read, so a player with no entry still builds up kickoff eligibility.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        updateAirborneTicks(player);
        AirStepState state = STATES.get(player.m_20148_());
        if (state == null) {
            updateSlowFall(player, false);
            return;
        }
        if (state.phase == Phase.SPENT_AIRBORNE) {
            // Taking the boots off after the strides clears both flags, which blocks extra
            // launches from requestKickoff and turns off the slow fall.
            if (!isWearingYukong(player)) {
                state.baseComplete = false;
                state.seventhCompleted = false;
            }
            // Slow fall needs a completed stride of index 6 or more, attunement level 6 still
            // active, a negative vertical speed and none of the listed states. It is re-evaluated
            // every tick, so it drops as soon as one condition fails.
            updateSlowFall(player, state.seventhCompleted
                    && YukongAttunements.has(YukongAttunements.mask(player), 6)
                    && player.m_20184_().f_82480_ < 0.0D
                    && !player.m_20072_()
                    && !player.m_21255_() && !player.m_150110_().f_35935_
                    && !player.m_20096_());
            tickLandingReset(player, state);
            return;
        }
        if (!remainsValid(player)) {
            finishActiveSequence(player, state, YukongStatePacket.Phase.CANCELLED,
                    false);
            return;
        }
        // Re-asserted every tick with isSequenceActive as the predicate, so the hold ends by
        // itself once the phase is spent.
        GravityHoldManager.hold(player, "yukong.air_step",
                YukongAirStepManager::isSequenceActive);
        if (state.phase == Phase.CHARGING) {
            if (player.m_20096_()) {
                finishActiveSequence(player, state,
                        YukongStatePacket.Phase.CANCELLED, false);
                return;
            }
            // Hover uses the tick count before it is incremented. The yaw is re-captured each
            // charge tick, so the launch direction follows the player until STEP_ONE. For example,
            // with chargeTicks 10 the hover runs for ticks 0 to 9, and on the tenth tick STEP_ONE
            // begins without moving the player that tick.
            maintainChargeHover(player, state.phaseTicks);
            state.lockedYaw = YukongDirectionPolicy.capture(player.m_146908_());
            state.phaseTicks++;
            if (state.phaseTicks >= YukongAttunements.chargeTicks(state.mask)) {
                beginStridePhase(player, state, Phase.STEP_ONE,
                        YukongStatePacket.Phase.STEP_ONE,
                        YukongAttunements.duration(state.mask));
            }
            return;
        }
        // Any tick with m_20096_ true during a stride ends the sequence as SEQUENCE_COMPLETE and
        // stops horizontal motion.
        if (player.m_20096_() && state.phase.isStep()) {
            finishActiveSequence(player, state,
                    YukongStatePacket.Phase.SEQUENCE_COMPLETE, true);
            return;
        }
        tickSequenceMotion(player, state);
    }

    /**
     * Replaces only the vertical component with YukongTuning's value for this charge tick, and
     * zeroes f_19789_ every hover tick.
     */
    private static void maintainChargeHover(ServerPlayer player, int chargeTick) {
        Vec3 movement = player.m_20184_();
        double vertical = YukongTuning.controlledChargeVerticalSpeed(movement.f_82480_,
                chargeTick);
        player.m_20334_(movement.f_82479_, vertical, movement.f_82481_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Asks the motion profile for this tick's velocity and passes it through the solver. A stopped
     * result bounces the player back along the locked yaw and ends with COLLISION_STOP. Otherwise
     * the safe movement is applied, and the phase advances once phaseTicks reaches
     * duration(state.mask).
     */
    private static void tickSequenceMotion(ServerPlayer player, AirStepState state) {
        updateKnockbackResistance(player, true);
        Vec3 desired = YukongMotionProfile.stepVelocity(state.stepIndex, state.phaseTicks,
                state.lockedYaw, state.mask);
        YukongMotionSolver.Result motion =
                YukongMotionSolver.solve(player, desired);
        if (motion.stopped()) {
            Vec3 forward = YukongMotionProfile.forward(state.lockedYaw);
            // Backward 0.26 along the stride direction plus 0.12 upward, with f_19864_ set on the
            // next line.
            player.m_20256_(forward.m_82490_(-0.26D).m_82520_(0.0D, 0.12D, 0.0D));
            player.f_19864_ = true;
            finishActiveSequence(player, state,
                    YukongStatePacket.Phase.COLLISION_STOP, false);
            return;
        }
        player.f_20900_ = 0.0F;
        player.f_20902_ = 0.0F;
        player.m_20256_(motion.safeMovement());
        player.f_19789_ = 0.0F;
        state.phaseTicks++;
        // An extra stride's length comes from the mask saved when it started, because the mask was
        // replaced just before beginStridePhase.
        if (state.phaseTicks < YukongAttunements.duration(state.mask)) {
            return;
        }
        switch (state.phase) {
            case STEP_ONE -> beginStridePhase(player, state, Phase.STEP_TWO,
                    YukongStatePacket.Phase.STEP_TWO,
                    YukongAttunements.duration(state.mask));
            case STEP_TWO -> beginStridePhase(player, state, Phase.STEP_THREE,
                    YukongStatePacket.Phase.STEP_THREE,
                    YukongAttunements.duration(state.mask));
            // Ends the third base stride or any extra stride. For example, levels 1 and 6 give 3
            // extras, so the indices run 0 to 5 and seventhCompleted stays false. Index 6 needs
            // all of levels 1, 4 and 6.
            case STEP_THREE, EXTRA_STEP -> {
                state.baseComplete = true;
                state.seventhCompleted = state.stepIndex >= 6;
                int nextMask = YukongAttunements.mask(player);
                // A queued extra is dropped if the current mask no longer allows it. The sequence
                // then ends as AIRBORNE without stopping horizontal motion.
                if (state.extraQueued
                        && state.extrasUsed < YukongAttunements.extras(nextMask)) {
                    state.extraQueued = false;
                    state.extrasUsed++;
                    state.stepIndex = 2 + state.extrasUsed;
                    state.mask = nextMask;
                    beginStridePhase(player, state, Phase.EXTRA_STEP,
                            YukongStatePacket.Phase.EXTRA_STEP,
                            YukongAttunements.duration(nextMask));
                    return;
                }
                finishActiveSequence(player, state, YukongStatePacket.Phase.AIRBORNE,
                        false);
            }
            default -> throw new IllegalStateException(
                    "Unexpected Yukong phase " + state.phase);
        }
    }

    /**
     * Base strides take their index from the phase. EXTRA_STEP keeps the index the caller already
     * set, because Phase.stepIndex throws for it. strode marks that a stride began, which later
     * picks LANDED over READY. The visual packet follows the state sync.
     */
    private static void beginPhase(ServerPlayer player, AirStepState state,
            Phase phase, YukongStatePacket.Phase networkPhase, int duration) {
        state.phase = phase;
        state.strode = true;
        if (phase != Phase.EXTRA_STEP && phase.isStep()) {
            state.stepIndex = phase.stepIndex();
        }
        state.phaseTicks = 0;
        updateKnockbackResistance(player, phase.isStep());
        sync(player, networkPhase, 0, duration, state.lockedYaw);
        if (phase.isStep()) {
            sendStepVisual(player, state);
        }
    }

    /**
     * Guards the stride-only path and re-captures the yaw, so each stride heads the way the player
     * faces at its start.
     */
    private static void beginStridePhase(ServerPlayer player, AirStepState state,
            Phase phase, YukongStatePacket.Phase networkPhase, int duration) {
        if (!phase.isStep()) {
            throw new IllegalArgumentException("Stride phase required, got " + phase);
        }
        state.lockedYaw = YukongDirectionPolicy.capture(player.m_146908_());
        beginPhase(player, state, phase, networkPhase, duration);
    }

    /**
     * The origin is predicted one tick ahead as position plus current motion. startedAt is
     * m_46467_ plus one. The seed mixes the UUID halves, startedAt and the step index, so every
     * receiver gets the same seed for a given player, step and start tick.
     */
    private static void sendStepVisual(ServerPlayer player, AirStepState state) {
        int stepIndex = state.stepIndex;
        Vec3 predictedOrigin = player.m_20182_().m_82549_(player.m_20184_());
        long startedAt = player.m_9236_().m_46467_() + 1L;
        long seed = player.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 19)
                ^ startedAt * -7046029254386353131L
                ^ stepIndex * 7146057691288625177L;
        ModMessages.sendToTrackingAndSelf(new YukongVisualPacket(player.m_19879_(),
                player.m_20148_(), stepIndex, predictedOrigin.f_82479_, predictedOrigin.f_82480_,
                predictedOrigin.f_82481_, state.lockedYaw, startedAt, seed, state.mask),
                player);
    }

    /**
     * The entry is kept as SPENT_AIRBORNE rather than removed, so extra launches and the landing
     * reset can still read it. The queue flag and both tick counters are reset so stale values do
     * not carry into that phase.
     */
    private static void finishActiveSequence(ServerPlayer player,
            AirStepState state, YukongStatePacket.Phase result,
            boolean stopHorizontal) {
        state.phase = Phase.SPENT_AIRBORNE;
        state.extraQueued = false;
        state.phaseTicks = 0;
        state.groundedTicks = 0;
        updateKnockbackResistance(player, false);
        restoreGravity(player, state);
        if (stopHorizontal) {
            Vec3 movement = player.m_20184_();
            // Zeroes horizontal motion and keeps the vertical speed only if it is zero or
            // downward.
            player.m_20334_(0.0D, Math.min(0.0D, movement.f_82480_), 0.0D);
            player.f_19864_ = true;
        }
        ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
        // Sent after the phase changes, so sync reads a state with current baseComplete and
        // extrasUsed.
        sync(player, result, 0, 1, state.lockedYaw);
    }

    /**
     * Stable means m_20096_, or m_20072_ with a vertical speed magnitude below 0.08. It must hold
     * for two ticks in a row, and any unstable tick restarts the count. LANDED needs a stride to
     * have begun and m_20096_, so a cancelled charge that touches down reports READY.
     */
    private static void tickLandingReset(ServerPlayer player, AirStepState state) {
        boolean stable = player.m_20096_()
                || (player.m_20072_()
                && Math.abs(player.m_20184_().f_82480_) < 0.08D);
        if (!stable) {
            state.groundedTicks = 0;
            return;
        }
        state.groundedTicks++;
        if (state.groundedTicks >= 2) {
            clearToReady(player, state.strode && player.m_20096_()
                    ? YukongStatePacket.Phase.LANDED
                    : YukongStatePacket.Phase.READY);
        }
    }

    private static void clearToReady(ServerPlayer player) {
        clearToReady(player, YukongStatePacket.Phase.READY);
    }

    /**
     * The entry is removed before sync, so the packet carries mask, stepIndex and remaining extras
     * of 0. The yaw falls back to the current value when there was no entry.
     */
    private static void clearToReady(ServerPlayer player,
            YukongStatePacket.Phase result) {
        updateSlowFall(player, false);
        AirStepState removed = STATES.remove(player.m_20148_());
        restoreGravity(player, removed);
        updateKnockbackResistance(player, false);
        ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
        sync(player, result, 0, 1,
                removed == null ? player.m_146908_() : removed.lockedYaw);
    }

    /**
     * Same teardown as clearToReady without any packet; death and logout use it.
     */
    private static void clearWithoutSync(ServerPlayer player) {
        updateSlowFall(player, false);
        AirStepState removed = STATES.remove(player.m_20148_());
        restoreGravity(player, removed);
        updateKnockbackResistance(player, false);
        ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
    }

    /**
     * Does nothing if the player lacks the gravity attribute. On the first enable it adds a -0.5
     * total multiplier and halves the current vertical speed once. Later enabled ticks see the id
     * already present and change nothing. Disabling removes it by id each call.
     */
    private static void updateSlowFall(ServerPlayer player, boolean enabled) {
        AttributeInstance gravity = player.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        if (gravity == null) {
            return;
        }
        if (enabled && gravity.m_22111_(SLOW_FALL_ID) == null) {
            gravity.m_22118_(new AttributeModifier(SLOW_FALL_ID,
                    "Yukong seventh-step descent",
                    -0.5D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            Vec3 motion = player.m_20184_();
            player.m_20334_(motion.f_82479_, motion.f_82480_ * 0.50D, motion.f_82481_);
            player.f_19864_ = true;
        } else if (!enabled) {
            gravity.m_22120_(SLOW_FALL_ID);
        }
    }

    /**
     * Adds or removes only when the current presence differs, so repeated calls with the same flag
     * are harmless.
     */
    private static void updateKnockbackResistance(ServerPlayer player,
            boolean enabled) {
        AttributeInstance attribute = player.m_21051_(
                Attributes.f_22278_);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.m_22111_(KNOCKBACK_RESISTANCE_ID);
        if (enabled && existing == null) {
            attribute.m_22118_(KNOCKBACK_RESISTANCE);
        } else if (!enabled && existing != null) {
            attribute.m_22120_(KNOCKBACK_RESISTANCE_ID);
        }
    }

    private static void updateAirborneTicks(ServerPlayer player) {
        if (player.m_20096_() || player.m_20072_()
                || player.m_6147_()) {
            AIRBORNE_TICKS.put(player.m_20148_(), 0);
        } else {
            // A missing entry starts at 1, and the count stops at 200.
            AIRBORNE_TICKS.compute(player.m_20148_(),
                    (ignored, ticks) -> Math.min(200, ticks == null ? 1 : ticks + 1));
        }
    }

    /**
     * Releases only a hold this entry owns and then clears the flag, so a second call, or a null
     * state, does nothing.
     */
    private static void restoreGravity(ServerPlayer player,
            AirStepState state) {
        if (state != null && state.gravityOwned) {
            GravityHoldManager.release(player, "yukong.air_step");
            state.gravityOwned = false;
        }
    }

    /**
     * Reads whatever entry is in the map at call time. Remaining extras are reported only after
     * the base strides, floored at 0 because the mask can shrink. For example, with 2 extras used
     * and the current mask allowing 1, it reports max(0, -1) = 0.
     */
    private static void sync(ServerPlayer player, YukongStatePacket.Phase phase,
            int elapsedTicks, int durationTicks, float lockedYaw) {
        AirStepState state = STATES.get(player.m_20148_());
        ModMessages.sendToTrackingAndSelf(new YukongStatePacket(player.m_19879_(),
                player.m_20148_(), phase, elapsedTicks, durationTicks,
                player.m_9236_().m_46467_(), lockedYaw,
                state == null ? 0 : state.mask,
                state == null ? 0 : state.stepIndex,
                state == null || !state.baseComplete ? 0
                        : Math.max(0, YukongAttunements.extras(state.mask)
                                - state.extrasUsed)), player);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearWithoutSync(player);
            AIRBORNE_TICKS.remove(player.m_20148_());
        }
    }

    /**
     * Runs at highest priority, so later handlers see the capped distance. Once an entry exists
     * and is armed, the permitted distance replaces both the event distance and f_19789_. Later
     * falls in the same entry pass preKickoffFallApplied as true.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AirStepState state = STATES.get(player.m_20148_());
            if (state == null || !state.fallProtectionArmed) {
                return;
            }
            float permitted = YukongFallProtection.permittedDistance(
                    state.preKickoffFallDistance, state.preKickoffFallApplied);
            event.setDistance(permitted);
            player.f_19789_ = permitted;
            state.preKickoffFallApplied = true;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearWithoutSync(player);
            AIRBORNE_TICKS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearToReady(player);
            AIRBORNE_TICKS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimensionChanged(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearToReady(player);
            AIRBORNE_TICKS.remove(player.m_20148_());
        }
    }

    /**
     * For each player in m_11314_, strips both modifiers and any owned gravity hold, then empties
     * both maps.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        event.getServer().m_6846_().m_11314_().forEach(player -> {
            updateSlowFall(player, false);
            updateKnockbackResistance(player, false);
            restoreGravity(player, STATES.get(player.m_20148_()));
        });
        STATES.clear();
        AIRBORNE_TICKS.clear();
    }

    /**
     * Order: CHARGING, then STEP_ONE through STEP_THREE, then any number of EXTRA_STEP, then
     * SPENT_AIRBORNE.
     */
    private enum Phase {
        CHARGING, STEP_ONE, STEP_TWO, STEP_THREE, EXTRA_STEP, SPENT_AIRBORNE;

        private boolean isActive() {
            return this != SPENT_AIRBORNE;
        }

        private boolean isStep() {
            return this == STEP_ONE || this == STEP_TWO
                    || this == STEP_THREE || this == EXTRA_STEP;
        }

        /**
         * Defined for base strides only; EXTRA_STEP and the non-stride phases throw.
         */
        private int stepIndex() {
            return switch (this) {
                case STEP_ONE -> 0;
                case STEP_TWO -> 1;
                case STEP_THREE -> 2;
                default -> throw new IllegalStateException(
                        "Not a stride phase: " + this);
            };
        }
    }

    /**
     * Per-player record. mask is the attunement snapshot used for durations and packets.
     * phaseTicks counts ticks in the current phase, and groundedTicks counts stable ticks in
     * SPENT_AIRBORNE. The preKickoff fields feed onFall.
     */
    private static final class AirStepState {
        private int mask;
        private int stepIndex;
        private int extrasUsed;
        private boolean extraQueued;
        private boolean baseComplete;
        private boolean seventhCompleted;
        private boolean strode;
        private Phase phase;
        private int phaseTicks;
        private int groundedTicks;
        private float lockedYaw;
        private float preKickoffFallDistance;
        private boolean preKickoffFallApplied;
        private boolean fallProtectionArmed;
        private boolean gravityOwned;
    }
}
