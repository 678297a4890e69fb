/*
 * Holds client state for combo swings: a capped list of effects created from server packets and
 * drawn through an appearance family, and per-entity pose timers. The pose timers bend the
 * third-person model, offset the first-person hand and widen the FOV. A pose can start locally
 * through playPredictedPose and is later confirmed by handle, which keeps the predicted start tick
 * when the step matches. Both collections belong to one level object, and ensureLevel wipes them
 * when that object changes. The END-phase tick prunes expired entries, and a missing level or a
 * logout clears everything. All times are level game-time ticks.
 */
package com.example.mymod.YingJie.client;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.client.YingJieInputHandler;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieComboVisualEffects {
    /**
     * Swing length in ticks for combo steps 0 to 3, indexed by step.
     */
    private static final int[] ANIMATION_TICKS = new int[] { 8, 9, 11, 15 };
    private static final int MAX_EFFECTS = 48;
    private static final double MAX_RENDER_DISTANCE_SQR = 112.0 * 112.0;
    private static final List<ComboEffect> EFFECTS = new ArrayList<>();
    /**
     * Keyed by entity id. A newer pose for the same entity replaces the older one.
     */
    private static final Map<Integer, PoseState> POSES = new HashMap<>();
    /**
     * The level the collections were filled in. Set to null by clearAll so that the next
     * ensureLevel call accepts any level.
     */
    private static ClientLevel lastLevel;
    /**
     * The hand pose stack pushed during the main-hand event, kept so the matching pop can happen
     * on the following hand event.
     */
    private static PoseStack pushedHandPose;

    private YingJieComboVisualEffects() {
    }

    /**
     * Steps outside 0 to 3 fall back to the step 0 length, so step 7 gives 8 ticks.
     */
    public static int animationDuration(int step) {
        return step >= 0 && step < ANIMATION_TICKS.length ? ANIMATION_TICKS[step] : ANIMATION_TICKS[0];
    }

    /**
     * Invalid ids and steps are ignored. The pose starts at the current game tick and is flagged
     * as predicted so that handle can match it.
     */
    public static void playPredictedPose(int entityId, int step, int durationTicks) {
        if (entityId < 0 || step < 0 || step >= 4) {
            return;
        }
        POSES.put(entityId, new PoseState(currentTick(), step, durationTicks, true));
    }

    public static void handle(YingJieComboVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        Vec3 direction = new Vec3(packet.directionX(), packet.directionY(), packet.directionZ());
        // A near-zero direction becomes +Z, so normalising never divides by zero.
        if (direction.m_82556_() < 1.0e-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.m_82541_();
        }
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        EFFECTS.add(new ComboEffect(packet.step(), origin, direction, packet.reach(), now,
                packet.durationTicks(), packet.seed(), packet.appearanceProfile()));
        // The oldest effects sit at the front of the list. With 50 entries, the sublist from 0 to
        // 2 is cleared, leaving 48.
        if (EFFECTS.size() > MAX_EFFECTS) {
            EFFECTS.subList(0, EFFECTS.size() - MAX_EFFECTS).clear();
        }
        PoseState predicted = POSES.get(packet.actorId());
        // A matching locally predicted pose keeps its start tick so the swing does not restart
        if (predicted != null && predicted.predicted && predicted.step == packet.step() && predicted.isActive(now)) {
            POSES.put(packet.actorId(), new PoseState(predicted.startTick, packet.step(), packet.durationTicks(),
                    false));
        } else {
            POSES.put(packet.actorId(), new PoseState(now, packet.step(), packet.durationTicks(), false));
        }
        // Only the local actor's confirmed step is passed to the input handler.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == packet.actorId()) {
            YingJieInputHandler.reconcileServerStep(packet.step());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at END, and both removals use the same game time.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        EFFECTS.removeIf(effect -> effect.isFinished(now));
        POSES.entrySet().removeIf(entry -> !entry.getValue().isActive(now));
    }

    public static void render(YingJieBrush brush, double now) {
        if (EFFECTS.isEmpty()) {
            return;
        }
        Vec3 camera = brush.camera();
        for (ComboEffect effect : EFFECTS) {
            if (effect.center().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // Age is fractional ticks since the effect started. A start of 100 with now 103.5
            // gives 3.5. A negative age means the effect has not started yet, so it is skipped.
            float age = (float) (now - effect.startTick());
            if (age < 0.0F) {
                continue;
            }
            // Each effect keeps its own appearance profile, so effects from different players can
            // draw in different styles.
            int style = YingJieAppearanceResolver.martialStyle(effect.appearanceProfile());
            YingJieFamilies.of(style).combo(brush, new YingJieFrames.Combo(effect.step(), effect.origin(),
                    YingJieBrush.horizontal(effect.direction()), effect.reach(), age, (float) effect.duration(),
                    effect.seed()));
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PoseState state = POSES.get(event.getEntity().m_19879_());
        if (state == null) {
            return;
        }
        // A pose that has run its full length is left alone even while it is still stored, since
        // removal waits for the tick handler's extra tick.
        float progress = state.progress(event.getPartialTick());
        if (progress >= 1.0F) {
            return;
        }
        float bodyYaw = Mth.m_14189_(event.getPartialTick(), event.getEntity().f_20884_, event.getEntity().f_20883_);
        // Rotating by 180 minus body yaw turns the stack into the body's own frame, so pitch and
        // roll follow the body. The final rotation reverses this after the pose is applied.
        event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        applyThirdPersonPose(event.getPoseStack(), event.getEntity().m_5737_(), state.step, progress);
        event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(bodyYaw - 180.0F));
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The pose pushed for the main hand is popped on the next hand event, but only if that
        // event is for the off hand and uses the same stack. In every case the reference is
        // cleared so it cannot carry over to a later frame.
        if (pushedHandPose != null) {
            if (event.getHand() == InteractionHand.OFF_HAND && pushedHandPose == event.getPoseStack()) {
                pushedHandPose.m_85849_();
            }
            pushedHandPose = null;
        }
        // Only the local player's main hand is changed, and only while the main hand holds the
        // YING_JIE item.
        if (minecraft.f_91074_ == null || event.getHand() != InteractionHand.MAIN_HAND
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get())) {
            return;
        }
        PoseState state = POSES.get(minecraft.f_91074_.m_19879_());
        if (state == null) {
            return;
        }
        float progress = state.progress(event.getPartialTick());
        if (progress >= 1.0F) {
            return;
        }
        // The push here pairs with the pop at the start of the next hand event.
        event.getPoseStack().m_85836_();
        pushedHandPose = event.getPoseStack();
        applyFirstPersonPose(event.getPoseStack(), minecraft.f_91074_.m_5737_(), state.step, progress);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        PoseState state = POSES.get(minecraft.f_91074_.m_19879_());
        // Only step 2 changes the FOV.
        if (state == null || state.step != 2) {
            return;
        }
        float progress = state.progress((float) event.getPartialTick());
        // The pulse is a half sine over the first 58% of the swing. At progress 0.29 it is
        // sin(π/2) = 1, adding 5.5°, and from 0.58 onward it is 0.
        float pulse = Mth.m_14031_(3.1415927F * Mth.m_14036_(progress / 0.58F, 0.0F, 1.0F));
        event.setFOV(event.getFOV() + pulse * 5.5);
    }

    private static void applyThirdPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float progress) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Lifting 0.9 before rotating and lowering after pivots the body around a point 0.9 blocks
        // above the feet.
        poseStack.m_85837_(0.0, 0.9, 0.0);
        // Each step splits progress into phases, each a clamped, smoothed 0 to 1 ramp. For step 0,
        // gather covers 0–0.16, release 0.16–0.40 and recover 0.40–1. Yaw reaches −9°·side when
        // gather completes, +18°·side when release completes, and returns to 0 as recover
        // completes. side is −1 for a left main arm, which mirrors every angle.
        if (step == 0) {
            float gather = smooth(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
            float release = smooth(Mth.m_14036_((progress - 0.16F) / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.40F) / 0.60F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(release, -side * 9.0F * gather, side * 18.0F), 0.0F);
            float roll = Mth.m_14179_(recover, Mth.m_14179_(release, side * 4.0F * gather, -side * 7.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        } else if (step == 1) {
            float gather = smooth(Mth.m_14036_(progress / 0.13F, 0.0F, 1.0F));
            float release = smooth(Mth.m_14036_((progress - 0.13F) / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.37F) / 0.63F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(release, side * 14.0F * gather, -side * 25.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 5.0F * release, 0.0F)));
        } else if (step == 2) {
            float thrust = smooth(Mth.m_14036_(progress / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.24F) / 0.76F, 0.0F, 1.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(recover, -10.0F * thrust, 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 5.0F * thrust, 0.0F)));
        } else {
            float gather = smooth(Mth.m_14036_(progress / 0.14F, 0.0F, 1.0F));
            float descend = smooth(Mth.m_14036_((progress - 0.14F) / 0.22F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.36F) / 0.64F, 0.0F, 1.0F));
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(descend, -12.0F * gather, 24.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -6.0F * gather, 0.0F)));
        }
        poseStack.m_85837_(0.0, -0.9, 0.0);
    }

    /**
     * Uses the same phase scheme as the third-person pose but with larger angles, and adds hand
     * translations in first-person view space.
     */
    private static void applyFirstPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float progress) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        if (step == 0) {
            float gather = smooth(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
            float release = smooth(Mth.m_14036_((progress - 0.16F) / 0.23F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.39F) / 0.61F, 0.0F, 1.0F));
            poseStack.m_252880_(
                    Mth.m_14179_(recover, side * (0.12F * gather - 0.24F * release), 0.0F),
                    Mth.m_14179_(recover, 0.12F * gather - 0.22F * release, 0.0F),
                    Mth.m_14179_(recover, -0.12F * gather - 0.34F * release, 0.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(release, -side * 24.0F * gather,
                    side * 58.0F), 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(release, side * 28.0F * gather,
                    -side * 42.0F), 0.0F)));
        } else if (step == 1) {
            float gather = smooth(Mth.m_14036_(progress / 0.13F, 0.0F, 1.0F));
            float release = smooth(Mth.m_14036_((progress - 0.13F) / 0.22F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.35F) / 0.65F, 0.0F, 1.0F));
            poseStack.m_252880_(
                    Mth.m_14179_(recover, -side * 0.16F * gather + side * 0.32F * release, 0.0F),
                    -0.04F * release,
                    Mth.m_14179_(recover, -0.42F * release, 0.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(release, side * 38.0F * gather,
                    -side * 86.0F), 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 24.0F * release, 0.0F)));
        } else if (step == 2) {
            float gather = smooth(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
            float thrust = smooth(Mth.m_14036_((progress - 0.16F) / 0.18F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.34F) / 0.66F, 0.0F, 1.0F));
            // Depth rises to 0.12 during gather, reaches −0.86 at full thrust (a push along −Z),
            // and returns to 0 on recovery.
            float depth = Mth.m_14179_(recover, Mth.m_14179_(thrust, 0.12F * gather, -0.86F), 0.0F);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.10F * gather, 0.0F), -0.06F * thrust, depth);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14179_(recover, 12.0F * gather, 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -9.0F * gather, 0.0F)));
        } else {
            float gather = smooth(Mth.m_14036_(progress / 0.14F, 0.0F, 1.0F));
            float descend = smooth(Mth.m_14036_((progress - 0.14F) / 0.20F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.34F) / 0.66F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(descend, -side * 24.0F * gather, side * 34.0F), 0.0F);
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(descend, -44.0F * gather, 72.0F), 0.0F);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.18F * gather + 0.22F * descend, 0.0F),
                    Mth.m_14179_(recover, 0.24F * gather - 0.18F * descend, 0.0F),
                    Mth.m_14179_(recover, -0.20F * gather - 0.34F * descend, 0.0F));
            // Pitch is applied before yaw, so the 72° downward chop happens before the sideways
            // twist.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -28.0F * gather, 0.0F)));
        }
    }

    /**
     * Smoothstep, 3v² − 2v³. It keeps 0, 0.5 and 1 fixed and has zero slope at both ends, so each
     * phase starts and stops gently.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Falls back to 0 when there is no level.
     */
    private static double currentTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0 : minecraft.f_91073_.m_46467_();
    }

    /**
     * Comparison is by object identity, so any new level object, even for the same world, clears
     * all state.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clearAll();
        lastLevel = level;
    }

    private static void clearAll() {
        EFFECTS.clear();
        POSES.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    private record ComboEffect(int step, Vec3 origin, Vec3 direction, float reach, double startTick,
            double duration, long seed, int appearanceProfile) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0F, 1.0F);
        }

        private boolean isFinished(double now) {
            // An effect lives one tick past its duration. With start 100 and duration 8 it is
            // finished once now exceeds 109.
            return now > startTick + duration + 1.0;
        }

        /**
         * The cull point is the midpoint of the reach, lifted 1 block, or 2 for step 3. Origin
         * (0,64,0), direction +Z and reach 4 give (0,65,2).
         */
        private Vec3 center() {
            return origin.m_82549_(direction.m_82490_(reach * 0.5)).m_82520_(0.0, step == 3 ? 2.0 : 1.0, 0.0);
        }
    }

    private record PoseState(double startTick, int step, int duration, boolean predicted) {
        private float progress(float partialTick) {
            // Uses the current game tick plus partialTick, so the pose advances smoothly between
            // ticks. The result is clamped to the range 0 to 1.
            return Mth.m_14036_((float) ((currentTick() + partialTick - startTick) / duration), 0.0F, 1.0F);
        }

        private boolean isActive(double now) {
            // Stays active for one tick past its duration, matching how effects expire.
            return now <= startTick + duration + 1.0;
        }
    }
}
