package com.example.mymod.GoldenRush.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/**
 * Player poses for the Golden Rush lance: the couch during a rush, the throw and
 * lunge motions, and the guard and jabs while the choir is present. Applied to the
 * held item in first person, to the arms and body in third person, and as a lean of
 * the whole figure during a rush.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GoldenRushPoses {
    private GoldenRushPoses() {
    }

    /** Client item extensions that hook the arm pose and the first-person hand transform. */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity living, InteractionHand hand, ItemStack stack) {
            // Only the main hand takes the custom pose, and only once client setup has created it;
            // returning null leaves the vanilla arm pose in place.
            if (hand != InteractionHand.MAIN_HAND || pose == null) {
                return null;
            }
            // The pose is reported only while some rush, motion or choir frame applies to this
            // entity, so an idle lance holds like any item.
            return sample(living.m_19879_(), GoldenRushVisualEffects.now(Minecraft.m_91087_().m_91296_())) == null
                    ? null
                    : pose;
        }

        /** Offsets the main hand's item in first person; the vanilla transform still runs. */
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
                ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
            if (arm != player.m_5737_()) {
                return false; // the off hand is left untouched
            }
            firstPerson(poseStack, player, arm, partialTick);
            // Returning false lets the vanilla hand transform run after this offset instead of
            // replacing it.
            return false;
        }
    };

    private static HumanoidModel.ArmPose pose;
    private static final float PIVOT_X = 0.56F;
    private static final float PIVOT_Y = -0.52F;
    private static final float PIVOT_Z = -0.72F;

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // The check keeps a second setup event from registering the pose twice.
                if (pose == null) {
                    // The pose is created on the queued main-thread work, not during parallel mod
                    // setup.
                    pose = HumanoidModel.ArmPose.create("GOLDEN_RUSH_LANCE", false, GoldenRushPoses::apply);
                }
            });
        }
    }

    /**
     * One pose. {@code toward}/{@code lift}/{@code depth} and {@code pitch}/{@code yaw}/{@code roll}
     * move the held item in first person; {@code armX}/{@code armY} are the main arm's rotations,
     * {@code reach} pushes it forward and {@code twist} turns the body in third person;
     * {@code weight} is how strongly the pose applies.
     */
    record Frame(float toward, float lift, float depth, float pitch, float yaw, float roll,
                 float armX, float armY, float reach, float twist, float weight) {
        /**
         * REST keeps a slight arm pitch and zero weight, so mixing from it fades a pose in from
         * nothing.
         */
        static final Frame REST = new Frame(0, 0, 0, 0, 0, 0, -0.31f, 0, 0, 0, 0);

        /**
         * Every field, weight included, is blended linearly: t of 0 gives this frame, 1 gives the
         * other.
         */
        Frame mix(Frame other, float t) {
            return new Frame(
                    Mth.m_14179_(t, toward, other.toward),
                    Mth.m_14179_(t, lift, other.lift),
                    Mth.m_14179_(t, depth, other.depth),
                    Mth.m_14179_(t, pitch, other.pitch),
                    Mth.m_14179_(t, yaw, other.yaw),
                    Mth.m_14179_(t, roll, other.roll),
                    Mth.m_14179_(t, armX, other.armX),
                    Mth.m_14179_(t, armY, other.armY),
                    Mth.m_14179_(t, reach, other.reach),
                    Mth.m_14179_(t, twist, other.twist),
                    Mth.m_14179_(t, weight, other.weight));
        }
    }

    /** The guard held while the choir is present. */
    private static final Frame GUARD = new Frame(0.05f, 0.05f, 0, -34f, 12f, 5f, -0.55f, -0.12f, 0, 0, 1f);
    /** A choir strike at full extension. */
    private static final Frame JAB = new Frame(0.10f, 0.08f, -0.46f, -44f, 15f, 5f, -0.75f, -0.10f, -2.2f, -0.3f, 1f);
    /** The couched lance held during a rush. */
    private static final Frame COUCH = new Frame(0.12f, 0.02f, -0.16f, -56f, 10f, 0f, -0.30f, -0.14f, -1f, -0.35f, 1f);

    /** The throw wound back. */
    private static final Frame THROW_BACK = new Frame(-0.06f, 0.15f, 0.22f, 26f, -12f, -8f, -2.9f, 0.10f, 1f, 0.35f, 1f);
    /** The throw's release. */
    private static final Frame THROW_OUT = new Frame(0.12f, 0.02f, -0.42f, -54f, 14f, 4f, -1.1f, -0.12f, -2f, -0.4f, 1f);

    /** The lunge at full extension. */
    private static final Frame LUNGE = new Frame(0.14f, 0f, -0.55f, -58f, 16f, 0f, -0.9f, -0.12f, -2.6f, -0.45f, 1f);

    /** The pose of an actor at the given time, or null when none applies. */
    static Frame sample(int actorId, double now) {
        // Priority is fixed: a rush overrides a throw or lunge, and either overrides the choir.
        RushRenderer.Rush rush = GoldenRushVisualEffects.rush(actorId);
        if (rush != null) {
            float w = rush.poseWeight(now);
            if (w > 0f) {
                // A small sine bob of at most 0.012 keeps the couched lance from looking frozen.
                float settle = 0.012f * (float) Math.sin(now * 9.0);
                Frame couch = new Frame(COUCH.toward, COUCH.lift + settle, COUCH.depth, COUCH.pitch, COUCH.yaw, COUCH.roll,
                        COUCH.armX, COUCH.armY, COUCH.reach, COUCH.twist, 1f);
                return Frame.REST.mix(couch, w);
            }
        }
        GoldenRushVisualEffects.Motion motion = GoldenRushVisualEffects.motion(actorId);
        if (motion != null && !motion.finished(now)) {
            float k = motion.progress(now);
            if (motion.type() == GoldenRushVisualEffects.MotionType.THROW) {
                // The throw spends 36% winding back, 20% releasing with ease-out, and the last 44%
                // returning to rest; each span is rescaled to 0..1, e.g. k 0.46 gives (0.46 -
                // 0.36) / 0.2 = 0.5 of the release.
                if (k < 0.36f) {
                    return Frame.REST.mix(THROW_BACK, RadianceBrush.smooth(k / 0.36f));
                }
                if (k < 0.56f) {
                    return THROW_BACK.mix(THROW_OUT, RadianceBrush.easeOut((k - 0.36f) / 0.2f));
                }
                return THROW_OUT.mix(Frame.REST, RadianceBrush.smooth((k - 0.56f) / 0.44f));
            }
            // Any motion other than a throw is played as a lunge: a fast 22% strike and a 78%
            // recovery.
            if (k < 0.22f) {
                return Frame.REST.mix(LUNGE, RadianceBrush.easeOut(k / 0.22f));
            }
            return LUNGE.mix(Frame.REST, RadianceBrush.smooth((k - 0.22f) / 0.78f));
        }
        HymnRenderer.Choir choir = GoldenRushVisualEffects.choir(actorId);
        if (choir == null) {
            return null;
        }
        float weight = choir.presence(now);
        if (weight <= 0f) {
            return null;
        }
        Frame strike = GUARD;
        float k = choir.thrust(now);
        // A negative thrust value means no strike is under way, so the plain guard is held.
        if (k >= 0f) {
            float carry = RadianceBrush.smooth(k / 0.18f);
            float plant = RadianceBrush.easeOut((k - 0.18f) / 0.24f);
            float recover = RadianceBrush.smooth((k - 0.42f) / 0.58f);
            // During the first 18% the thrust runs from 0 to -0.12 as a windup; after that it
            // rises with the plant and falls with the recovery, e.g. at k 0.3 plant is
            // easeOut(0.5).
            float thrust = k < 0.18f ? -0.12f * carry : plant * (1f - recover);
            // alternate strikes lean to opposite sides
            float side = (choir.strikeIndex & 1) == 0 ? 1f : -1f;
            Frame jab = new Frame(JAB.toward + 0.05f * side, JAB.lift, JAB.depth, JAB.pitch,
                    JAB.yaw + 5f * side, JAB.roll, JAB.armX, JAB.armY + 0.08f * side, JAB.reach, JAB.twist, 1f);
            // a negative extension during the windup pulls the guard back instead
            strike = thrust >= 0f ? GUARD.mix(jab, thrust)
                    : new Frame(GUARD.toward, GUARD.lift, GUARD.depth - thrust * 0.5f, GUARD.pitch - thrust * 40f,
                    GUARD.yaw, GUARD.roll, GUARD.armX, GUARD.armY, -thrust * 6f, GUARD.twist, 1f);
        }
        // Choir presence scales the whole strike, so guard and jab fade together as the choir
        // appears or leaves.
        return Frame.REST.mix(strike, weight);
    }

    /** Offsets the held item in first person. */
    private static void firstPerson(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, float partialTick) {
        Frame f = sample(player.m_19879_(), GoldenRushVisualEffects.now(partialTick));
        if (f == null || f.weight <= 0) {
            return;
        }
        // Mirroring by arm keeps the sideways offset, yaw and roll pointing the same way for a
        // left-handed player.
        float sign = arm == HumanoidArm.RIGHT ? 1f : -1f;
        poseStack.m_252880_(-sign * f.toward, f.lift, f.depth);
        // rotate about the hand's place on screen
        float px = sign * PIVOT_X;
        float py = PIVOT_Y;
        float pz = PIVOT_Z;
        // Translating to the pivot, rotating and translating back turns the item about that point
        // instead of the camera origin.
        poseStack.m_252880_(px, py, pz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * f.yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(f.pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sign * f.roll));
        poseStack.m_252880_(-px, -py, -pz);
    }

    private static void apply(HumanoidModel<?> model, LivingEntity living, HumanoidArm arm) {
        Frame f = sample(living.m_19879_(), GoldenRushVisualEffects.now(Minecraft.m_91087_().m_91296_()));
        if (f == null) {
            return;
        }
        float w = f.weight;
        boolean right = arm == HumanoidArm.RIGHT;
        float sign = right ? 1f : -1f;

        ModelPart active = right ? model.f_102811_ : model.f_102812_;
        // Each arm angle is blended from the vanilla value by weight, so a fading pose hands back
        // to the animation smoothly.
        active.f_104203_ = Mth.m_14179_(w, active.f_104203_, f.armX);
        active.f_104204_ = Mth.m_14179_(w, active.f_104204_, sign * f.armY);
        active.f_104205_ = Mth.m_14179_(w, active.f_104205_, 0f);

        // Turning the body carries both arms around with it.
        float turn = sign * f.twist * w;
        // Below this threshold the body and shoulder positions keep their vanilla values.
        if (Math.abs(turn) > 1e-4f) {
            model.f_102810_.f_104204_ = turn;
            // Both shoulders are placed on a circle of radius 5 around the body, so e.g. a turn of
            // 0.35 moves the right shoulder about 1.7 forward and 4.7 sideways.
            model.f_102811_.f_104202_ = Mth.m_14031_(turn) * 5f;
            model.f_102811_.f_104200_ = -Mth.m_14089_(turn) * 5f;
            model.f_102812_.f_104202_ = -Mth.m_14031_(turn) * 5f;
            model.f_102812_.f_104200_ = Mth.m_14089_(turn) * 5f;
            model.f_102811_.f_104204_ += turn;
            model.f_102812_.f_104204_ += turn;
        }

        // Reach is added to the arm's position after the body turn has reset it, so the order of
        // these two steps matters.
        active.f_104202_ += f.reach * w;
    }

    @SubscribeEvent
    public static void lean(RenderPlayerEvent.Pre event) {
        RushRenderer.Rush rush = GoldenRushVisualEffects.rush(event.getEntity().m_19879_());
        if (rush == null) {
            return;
        }
        float w = rush.poseWeight(GoldenRushVisualEffects.now(event.getPartialTick()));
        Vec3 d = rush.direction;
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // A rush with no horizontal heading gives no axis to tilt about, so no lean is applied.
        if (w <= 0f || horizontal < 1e-3) {
            return;
        }
        // Tip the whole figure up to 24 degrees toward the rush, about the horizontal
        // axis perpendicular to its direction.
        float angle = (float) Math.toRadians(24) * w * (float) horizontal;
        Vec3 axis = RadianceBrush.UP.m_82537_(new Vec3(d.f_82479_ / horizontal, 0, d.f_82481_ / horizontal));
        PoseStack poseStack = event.getPoseStack();
        // The lean pivots 0.9 blocks above the feet, not at the ground.
        poseStack.m_85837_(0, 0.90, 0);
        poseStack.m_252781_(new Quaternionf().rotateAxis(angle, (float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_));
        poseStack.m_85837_(0, -0.90, 0);
    }
}
