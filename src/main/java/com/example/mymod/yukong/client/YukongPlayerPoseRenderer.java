/*
 * Changes how players are drawn while ClientYukongState has a pose sample for them. Before a
 * player render, the sampled YukongPoseProfile frame overrides three walk-animation floats through
 * reflection and tilts the body on the pose stack, and after the render the saved floats are put
 * back. First-person hands get a small inertia offset, pushed for the main hand and popped before
 * the off hand. If any walk field cannot be found or accessed, leg overriding turns off with one
 * warning while the body and hand effects continue.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.yukong.YukongPoseProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongPlayerPoseRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Field WALK_SPEED_OLD = resolve("f_267406_");
    private static final Field WALK_SPEED = resolve("f_267371_");
    private static final Field WALK_POSITION = resolve("f_267358_");
    // Walk-animation values saved before a render so they can be put back afterwards.
    private static final Map<Integer, ArrayDeque<WalkSnapshot>> ACTIVE_SNAPSHOTS = new HashMap<>();
    /**
     * False if any of the three fields failed to resolve; disableWalkRig also clears it after a
     * failed access, and nothing sets it back to true.
     */
    private static boolean walkRigAvailable = WALK_SPEED_OLD != null && WALK_SPEED != null && WALK_POSITION != null;
    private static boolean warned;
    /**
     * The stack pushed for the main hand, kept so the off-hand event can pop it when it receives
     * that same stack.
     */
    private static PoseStack pushedHandPose;

    private YukongPlayerPoseRenderer() {
    }

    /**
     * Lowest priority puts the override after other Pre listeners, and the Post handler's highest
     * priority restores the values before other Post listeners run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        ClientYukongState.PoseSample sample = ClientYukongState.pose(player.m_19879_(), event.getPartialTick());
        if (sample == null) {
            return;
        }
        YukongPoseProfile.Frame frame = YukongPoseProfile.sample(sample.phase(), sample.leftStride(),
                sample.finalStride(), sample.progress());
        if (walkRigAvailable) {
            WalkSnapshot snapshot = snapshot(player.f_267362_);
            if (snapshot != null) {
                // Snapshots form a stack per entity id, so nested Pre/Post pairs for the same
                // entity restore in last-in-first-out order.
                ACTIVE_SNAPSHOTS.computeIfAbsent(player.m_19879_(), ignored -> new ArrayDeque<>()).addLast(snapshot);
                forceWalkFrame(player.f_267362_, frame, event.getPartialTick());
            }
        }
        applyBodyTransform(event.getPoseStack(), player, sample, frame, event.getPartialTick());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        restoreLatest(event.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both hands share one pose stack: the main hand's inertia is popped before the off hand.
        if (pushedHandPose == event.getPoseStack() && event.getHand() == InteractionHand.OFF_HAND) {
            pushedHandPose.m_85849_();
        }
        // Cleared on every hand event, so a push is paired only with the off-hand event that comes
        // right after it.
        pushedHandPose = null;
        if (minecraft.f_91074_ == null) {
            return;
        }
        ClientYukongState.PoseSample sample = ClientYukongState.pose(minecraft.f_91074_.m_19879_(),
                event.getPartialTick());
        if (sample == null) {
            return;
        }
        YukongPoseProfile.Frame frame = YukongPoseProfile.sample(sample.phase(), sample.leftStride(),
                sample.finalStride(), sample.progress());
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? minecraft.f_91074_.m_5737_()
                : minecraft.f_91074_.m_5737_().m_20828_();
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            event.getPoseStack().m_85836_();
            pushedHandPose = event.getPoseStack();
        }
        applyFirstPersonInertia(event.getPoseStack(), arm, sample, frame);
    }

    private static void applyBodyTransform(
            PoseStack poseStack,
            AbstractClientPlayer player,
            ClientYukongState.PoseSample sample,
            YukongPoseProfile.Frame frame,
            float partialTick) {
        // The lift is applied before the pivot move, so it shifts the whole body rather than only
        // the rotation center.
        poseStack.m_85837_(0.0D, frame.bodyLift(), 0.0D);
        // Rotate around a pivot at roughly the body's center.
        poseStack.m_85837_(0.0D, 0.9D, 0.0D);
        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        // Together with the renderer's later turn by 180 minus bodyYaw, this extra turn makes the
        // body face by lockedYaw instead; for example bodyYaw 30 and lockedYaw 10 add a 20 degree
        // turn, while during CHARGE the body keeps its own yaw.
        if (sample.phase() != YukongPoseProfile.Phase.CHARGE) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14177_(bodyYaw - sample.lockedYaw())));
        }
        // Pitch and roll are taken about the body's own axes: the renderer's body-yaw turn comes
        // after this event, so it is applied here around them and undone.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-frame.bodyPitchDegrees()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(frame.bodyRollDegrees()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(bodyYaw - 180.0F));
        poseStack.m_85837_(0.0D, -0.9D, 0.0D);
    }

    private static void applyFirstPersonInertia(
            PoseStack poseStack,
            HumanoidArm arm,
            ClientYukongState.PoseSample sample,
            YukongPoseProfile.Frame frame) {
        // With the right arm, a right stride (leftStride false), pulse 1 and a non-CHARGE phase,
        // lateral is 0.022 + 0.00616 = 0.02816, dip 0.045, depth -0.0279 and roll 1.24 × 2.8 =
        // 3.472 degrees; a left stride gives 0.01584 and 2.128 degrees, and CHARGE scales every
        // value by 0.72.
        float armSide = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float strideSide = sample.leftStride() ? -1.0F : 1.0F;
        float pulse = frame.firstPersonPulse();
        float phaseStrength = sample.phase() == YukongPoseProfile.Phase.CHARGE ? 0.72F : 1.0F;
        float lateral = (armSide * 0.022F + strideSide * 0.022F * 0.28F) * pulse * phaseStrength;
        float dip = 0.045F * pulse * phaseStrength;
        poseStack.m_252880_(lateral, dip, -dip * 0.62F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_((armSide + strideSide * 0.24F) * 2.8F * pulse * phaseStrength));
    }

    /**
     * Returns null after a failed read, which has already disabled the rig, so the caller skips
     * forcing the frame.
     */
    private static WalkSnapshot snapshot(WalkAnimationState state) {
        try {
            return new WalkSnapshot(
                    state,
                    WALK_SPEED_OLD.getFloat(state),
                    WALK_SPEED.getFloat(state),
                    WALK_POSITION.getFloat(state));
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
            return null;
        }
    }

    /**
     * Old and current speed get the same value, so blending between them gives walkSpeed at any
     * partial tick. The position is advanced by speed times the fraction of the tick still to
     * come: with walkPosition 2.0, speed 0.5 and partialTick 0.25 it stores 2.375, so a reading
     * that subtracts speed × (1 − partialTick) lands on 2.0.
     */
    private static void forceWalkFrame(WalkAnimationState state, YukongPoseProfile.Frame frame, float partialTick) {
        try {
            WALK_SPEED_OLD.setFloat(state, frame.walkSpeed());
            WALK_SPEED.setFloat(state, frame.walkSpeed());
            WALK_POSITION.setFloat(state, frame.walkPosition()
                    + frame.walkSpeed() * (1.0F - Mth.m_14036_(partialTick, 0.0F, 1.0F)));
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
        }
    }

    /**
     * Restores only the most recent snapshot for the entity and removes the map entry once its
     * stack is empty.
     */
    private static void restoreLatest(int entityId) {
        ArrayDeque<WalkSnapshot> snapshots = ACTIVE_SNAPSHOTS.get(entityId);
        if (snapshots == null || snapshots.isEmpty()) {
            return;
        }
        restore(snapshots.removeLast());
        if (snapshots.isEmpty()) {
            ACTIVE_SNAPSHOTS.remove(entityId);
        }
    }

    private static void restoreAll() {
        for (ArrayDeque<WalkSnapshot> snapshots : ACTIVE_SNAPSHOTS.values()) {
            while (!snapshots.isEmpty()) {
                restore(snapshots.removeLast());
            }
        }
        ACTIVE_SNAPSHOTS.clear();
    }

    private static void restore(WalkSnapshot snapshot) {
        try {
            WALK_SPEED_OLD.setFloat(snapshot.state, snapshot.speedOld);
            WALK_SPEED.setFloat(snapshot.state, snapshot.speed);
            WALK_POSITION.setFloat(snapshot.state, snapshot.position);
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // A snapshot still held at the start of a tick never got its matching Post, so all of them
        // are restored before further renders can stack more on top.
        if (event.phase == TickEvent.Phase.START && !ACTIVE_SNAPSHOTS.isEmpty()) {
            restoreAll();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        restoreAll();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a level whose m_5776_ returns true triggers the restore.
        if (event.getLevel().m_5776_()) {
            restoreAll();
        }
    }

    /**
     * Returns null instead of throwing, so a missing field only disables the walk rig.
     */
    private static Field resolve(String srgName) {
        try {
            return ObfuscationReflectionHelper.findField(WalkAnimationState.class, srgName);
        } catch (RuntimeException exception) {
            LOGGER.warn("Yukong player walk-rig field {} is unavailable", srgName, exception);
            return null;
        }
    }

    /**
     * Nothing turns the flag back on, and the warning is logged at most once.
     */
    private static void disableWalkRig(Exception exception) {
        walkRigAvailable = false;
        if (!warned) {
            warned = true;
            LOGGER.warn("Yukong leg animation disabled; body and hand presentation remain active", exception);
        }
    }

    /**
     * Holds the state object itself, so restore writes the values back to the same instance that
     * was changed.
     */
    private record WalkSnapshot(
            WalkAnimationState state,
            float speedOld,
            float speed,
            float position) {
    }
}
