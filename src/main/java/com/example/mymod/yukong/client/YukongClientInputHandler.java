/*
 * Client-side predictor for the Yukong boots' jump input, run once per client tick in the END
 * phase. onClientTick reads the jump key, updates the airborne counters, and applies any locally
 * predicted stride motion and gravity override. It then turns press and release edges into PRESS
 * and RELEASE packets, mirroring their effect locally through ClientYukongState. All state sits in
 * static fields shared across ticks, so a level change or a missing player clears it together with
 * the gravity override. The gravity override is tracked through gravityOwner so it can be undone
 * on the same player it was set on.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YukongInputPacket;
import com.example.mymod.yukong.YukongKickoffPolicy;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongMotionSolver;
import com.example.mymod.yukong.YukongTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongClientInputHandler {
    /**
     * Compared by reference each tick, so any change of level object, including to or from null,
     * wipes the input and prediction state.
     */
    private static ClientLevel lastLevel;
    private static boolean initialized;
    private static boolean lastJumpDown;
    /**
     * True while this client treats the jump key as held for the kickoff; RELEASE is sent only
     * while it is true.
     */
    private static boolean inputOwned;
    /**
     * Set by the first kickoff of an airborne phase and cleared only after two consecutive stable
     * ticks or a reset; while it is set, further presses can only queue extra strides.
     */
    private static boolean usedThisAirborne;
    private static int groundedTicks;
    private static int airborneTicks;
    private static boolean jumpReleasedSinceTakeoff;
    private static LocalPlayer gravityOwner;
    private static boolean gravityOwnerPreviousState;

    private YukongClientInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != lastLevel) {
            restoreLocalGravity();
            reset(false);
            ClientYukongState.clear();
            lastLevel = minecraft.f_91073_;
        }
        ClientYukongState.prune();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            restoreLocalGravity();
            reset(false);
            return;
        }

        boolean jumpDown = minecraft.f_91066_.f_92089_.m_90857_();
        // These three steps run before the initialization and validity checks, so the counters,
        // stride motion and gravity stay current even on ticks whose input is ignored.
        updateAirborneCycle(minecraft, jumpDown);
        applyLocalSequenceMotion(minecraft);
        maintainLocalGravity(minecraft);

        // On the first tick after a reset only the key state is recorded, so a key already held
        // then is not read as a fresh press.
        if (!initialized) {
            initialized = true;
            lastJumpDown = jumpDown;
            return;
        }

        // Input counts only when minecraft.f_91080_ is null, canPredictKickoff holds, and the
        // kickoff policy accepts the current airborne tick count and release flag.
        boolean valid = minecraft.f_91080_ == null
                && canPredictKickoff(minecraft)
                && YukongKickoffPolicy.canUseSecondPress(airborneTicks, jumpReleasedSinceTakeoff);

        if (!valid) {
            // Losing validity while owning input ends the hold with one RELEASE, and lastJumpDown
            // keeps tracking so the next valid tick does not see a stale edge.
            if (inputOwned) {
                sendRelease();
            }
            inputOwned = false;
            lastJumpDown = jumpDown;
            return;
        }

        boolean pressed = jumpDown && !lastJumpDown;
        boolean released = !jumpDown && lastJumpDown;

        // A fresh press after the first kickoff queues an extra stride that is applied right away.
        if (pressed && usedThisAirborne && ClientYukongState.predictExtra()) {
            // Run again so the stride just queued by predictExtra moves the player on this same
            // tick rather than the next.
            applyLocalSequenceMotion(minecraft);
            maintainLocalGravity(minecraft);
            ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.PRESS));
        } else if (pressed && !inputOwned && !usedThisAirborne) {
            inputOwned = true;
            usedThisAirborne = true;
            ClientYukongState.predictLocalStart();
            applyPredictedKickoff(minecraft);
            maintainLocalGravity(minecraft);
            ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.PRESS));
        } else if (released && inputOwned) {
            sendRelease();
            inputOwned = false;
        }

        // While the local charge lasts, the hover speed is imposed every tick; once it ends,
        // ownership is dropped without sending RELEASE.
        if (ClientYukongState.isLocalCharging()) {
            applyPredictedHover(minecraft);
        } else if (inputOwned) {
            inputOwned = false;
        }

        lastJumpDown = jumpDown;
    }

    /**
     * Every condition must hold: a player exists, boots matching MyMod.YUKONG_BOOTS are in the
     * FEET slot, m_20096_ is false, the f_35935_ flag of m_150110_() is false, and each of the
     * other seven state checks is false.
     */
    private static boolean canPredictKickoff(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        return player != null
                && !player.m_20096_()
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.YUKONG_BOOTS.get())
                && !player.m_5833_()
                && !player.m_20159_()
                && !player.m_5803_()
                && !player.m_6069_()
                && !player.m_20072_()
                && !player.m_6147_()
                && !player.m_21255_()
                && !player.m_150110_().f_35935_;
    }

    /**
     * Raises vertical speed to at least 0.58 but keeps a faster upward speed and both horizontal
     * parts; for example vertical -0.3 becomes 0.58, while 0.7 stays 0.7.
     */
    private static void applyPredictedKickoff(Minecraft minecraft) {
        Vec3 movement = minecraft.f_91074_.m_20184_();
        minecraft.f_91074_.m_20334_(movement.f_82479_, Math.max(movement.f_82480_, 0.58D), movement.f_82481_);
    }

    /**
     * Charge ticks count from 1, so the tuning curve is indexed from 0 (tick 1 uses index 0); a
     * count of 0 or less leaves motion untouched.
     */
    private static void applyPredictedHover(Minecraft minecraft) {
        int chargeTick = ClientYukongState.localChargeElapsedTicks();
        if (chargeTick <= 0) {
            return;
        }
        Vec3 movement = minecraft.f_91074_.m_20184_();
        minecraft.f_91074_.m_20334_(movement.f_82479_,
                YukongTuning.controlledChargeVerticalSpeed(movement.f_82480_, chargeTick - 1),
                movement.f_82481_);
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    /**
     * On each tick with an active local motion, a new stride triggers its visual once, m_20096_
     * ends the sequence, a blocked path bounces the player back, and otherwise the solver's
     * movement replaces velocity.
     */
    private static void applyLocalSequenceMotion(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        ClientYukongState.LocalMotion motion = ClientYukongState.localMotion();
        if (motion == null) {
            return;
        }
        if (motion.newStride()) {
            YukongVisualRenderer.predictLocalStride(player, motion.index(), motion.yaw(), motion.mask());
        }
        // The sequence halts here, horizontal speed is zeroed and vertical speed is clamped to at
        // most 0, so 0.2 becomes 0 while -0.1 is kept.
        if (player.m_20096_()) {
            ClientYukongState.haltLocal();
            Vec3 movement = player.m_20184_();
            player.m_20334_(0.0D, Math.min(0.0D, movement.f_82480_), 0.0D);
            return;
        }
        YukongMotionSolver.Result solved = YukongMotionSolver.solve(player, motion.velocity());
        if (solved.stopped()) {
            // Bounce back slightly from whatever blocked the stride.
            ClientYukongState.haltLocal();
            // Velocity becomes forward scaled by -0.26 plus 0.12 upward; if forward is (0, 0, 1)
            // the result is (0, 0.12, -0.26).
            Vec3 forward = YukongMotionProfile.forward(motion.yaw());
            player.m_20256_(forward.m_82490_(-0.26D).m_82520_(0.0D, 0.12D, 0.0D));
            YukongVisualRenderer.predictLocalCollision(player, motion.yaw(), motion.index());
            return;
        }
        // Suppress the player's own movement input while the sequence drives motion.
        player.f_108618_.f_108566_ = 0.0F;
        player.f_108618_.f_108567_ = 0.0F;
        player.f_108618_.f_108572_ = false;
        player.m_20256_(solved.safeMovement());
        player.f_19789_ = 0.0F;
    }

    private static void sendRelease() {
        ModMessages.sendToServer(new YukongInputPacket(YukongInputPacket.Action.RELEASE));
    }

    /**
     * A tick is stable when m_20096_ is true, or when m_20072_ is true and vertical speed is under
     * 0.08 in size, because && binds tighter than ||.
     */
    private static void updateAirborneCycle(Minecraft minecraft, boolean jumpDown) {
        boolean stable = minecraft.f_91074_.m_20096_() || minecraft.f_91074_.m_20072_()
                && Math.abs(minecraft.f_91074_.m_20184_().f_82480_) < 0.08D;
        if (stable) {
            // The landing visual fires only on the first stable tick, only when m_20096_ is true,
            // and only if ClientYukongState reports a run awaiting landing.
            if (groundedTicks == 0 && minecraft.f_91074_.m_20096_() && ClientYukongState.isLocalRunAwaitingLanding()) {
                YukongVisualRenderer.predictLocalLanding(minecraft.f_91074_);
            }
            groundedTicks++;
            airborneTicks = 0;
            jumpReleasedSinceTakeoff = false;
            // Usage resets on the second consecutive stable tick, so a single stable tick in
            // mid-air does not give back the kickoff.
            if (groundedTicks >= 2) {
                usedThisAirborne = false;
            }
            return;
        }

        groundedTicks = 0;
        // The counter is capped at 200, so a long fall cannot overflow it, and any airborne tick
        // with the key up marks the key as released since takeoff.
        airborneTicks = Math.min(200, airborneTicks + 1);
        if (!jumpDown) {
            jumpReleasedSinceTakeoff = true;
        }
    }

    /**
     * Called after the motion step so it sees the sequence state that step left; a new player
     * object first has the previous owner restored before it takes over.
     */
    private static void maintainLocalGravity(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !ClientYukongState.isLocalSequenceActive()) {
            restoreLocalGravity();
            return;
        }
        if (gravityOwner != player) {
            restoreLocalGravity();
            gravityOwner = player;
            gravityOwnerPreviousState = player.m_20068_();
        }
        player.m_20242_(true);
    }

    /**
     * Does nothing when no override is held, so every reset path can call it without checking
     * first.
     */
    private static void restoreLocalGravity() {
        if (gravityOwner == null) {
            return;
        }
        gravityOwner.m_20242_(false);
        gravityOwner = null;
        gravityOwnerPreviousState = false;
    }

    /**
     * Clears the input counters but not the gravity override, which is why callers run
     * restoreLocalGravity first; RELEASE is sent only when notifyServer is true and input is
     * owned.
     */
    private static void reset(boolean notifyServer) {
        if (notifyServer && inputOwned) {
            sendRelease();
        }
        initialized = false;
        lastJumpDown = false;
        inputOwned = false;
        usedThisAirborne = false;
        groundedTicks = 0;
        airborneTicks = 0;
        jumpReleasedSinceTakeoff = false;
    }
}
