package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * First-person rendering of the lance: replaces vanilla's hands with the lance rig and draws
 * the player's own arms posed onto the grips.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceHands {

    // Right shoulder in first-person hand space; K_FIST and K_DIR are the fist position and
    // arm direction of the vanilla first-person arm.
    private static final Vector3d SHOULDER = new Vector3d(0.62, -1.10, 0.05);
    /**
     * Computed once in the static block below from the vanilla arm display chain.
     */
    private static final Vector3d K_FIST;
    private static final Vector3d K_DIR;
    static {
        // Display chain applied to the rest arm: the transforms renderArm applies, followed
        // by the arm model's pivot and roll.
        Matrix4d chain = new Matrix4d()
                .translate(-1, 3.6, 3.5)
                .rotateZ(Math.toRadians(120))
                .rotateX(Math.toRadians(200))
                .rotateY(Math.toRadians(-135))
                .translate(5.6, 0, 0)
                .translate(-5f / 16f, 2f / 16f, 0)
                .rotateZ(0.1);
        // Fist and shoulder points in arm-model pixels, divided by 16 into model units, before the
        // chain is applied.
        Vector3d fist = chain.transformPosition(new Vector3d(-1f / 16f, 9.5f / 16f, 0));
        Vector3d shoulder = chain.transformPosition(new Vector3d(-1f / 16f, -2f / 16f, 0));
        K_FIST = fist;
        // The unit vector from shoulder to fist gives the direction the vanilla arm points at
        // rest.
        K_DIR = new Vector3d(fist).sub(shoulder).normalize();
    }

    // Resting yaw of the vanilla first-person arm.
    private static final Quaterniond VANILLA_ARM = new Quaterniond().rotateY(Math.toRadians(45));

    /**
     * Cloth key for the first-person lance, separate from entity ids, which are not negative.
     */
    private static final int CLOTH_KEY = -1000000;

    private LanceHands() {
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || !player.m_6084_()
                || !(player.m_21205_().m_41720_() instanceof ChangeEverythingItem)) {
            return;
        }
        double now = LancePresentation.now(event.getPartialTick());
        LanceChoreo.Pose pose = LancePresentation.fpPose(player.m_19879_(), now);

        // The off-hand event is only cancelled while pose.off() is non-negative, meaning it grips
        // the pole; otherwise vanilla draws it.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // Suppress the off-hand only while it grips the pole.
            if (pose.off() >= 0f) {
                event.setCanceled(true);
            }
            return;
        }

        // The main hand is always replaced while the lance is held.
        event.setCanceled(true);
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float mirror = right ? 1f : -1f;
        PoseStack stack = event.getPoseStack();

        // Pole and banner side in view space, mirrored for a left main arm.
        Vector3f pole = LanceChoreo.pole(pose);
        Vector3f side = LanceChoreo.bannerSide(pose, pole);
        pole.x *= mirror;
        side.x *= mirror;
        // Grip z is negated into camera space, where forward is negative z; x flips for a left
        // main arm.
        Vector3f grip = new Vector3f(pose.x() * mirror, pose.y(), -pose.z());
        Vector3f poleCam = new Vector3f(pole.x, pole.y, -pole.z);
        // The butt sits slide units back along the pole from the grip.
        Vector3f butt = new Vector3f(grip).sub(new Vector3f(poleCam).mul(pose.slide()));

        // The cloth is simulated from world-space pole and side directions.
        float yaw = player.m_5675_(event.getPartialTick());
        float pitch = player.m_5686_(event.getPartialTick());
        Vector3f poleWorld = LanceChoreo.viewToWorld(pole, yaw, pitch);
        Vector3f sideWorld = LanceChoreo.viewToWorld(side, yaw, pitch);
        Vec3 motion = player.m_20184_();
        float[] cloth = LancePresentation.cloth(CLOTH_KEY, poleWorld, sideWorld, motion, now);

        stack.m_85836_();
        LanceRig.place(stack, butt, LanceChoreo.basis(pole, side, 1.0f, 1f, -1f),
                16.0f);
        LanceRig.draw(stack, event.getMultiBufferSource(), event.getPackedLight(),
                cloth[0], cloth[1], 0.55f);
        stack.m_85849_();

        // Draw the player's own arms onto the grips.
        if (player.m_20145_() || !(mc.m_91290_()
                .m_114382_(player) instanceof PlayerRenderer playerRenderer)) {
            return;
        }
        // Grips are in pixels; dividing by 16 converts to blocks, the unit SHOULDER uses.
        Vector3d gripBlocks = new Vector3d(grip.x / 16.0, grip.y / 16.0, grip.z / 16.0);
        renderArm(stack, event, playerRenderer, player, gripBlocks, right);
        if (pose.off() >= 0f) {
            Vector3f hiredGrip = new Vector3f(butt).add(new Vector3f(poleCam).mul(pose.off()));
            renderArm(stack, event, playerRenderer, player,
                    new Vector3d(hiredGrip.x / 16.0, hiredGrip.y / 16.0, hiredGrip.z / 16.0),
                    !right);
        }
    }

    private static void renderArm(PoseStack stack, RenderHandEvent event, PlayerRenderer playerRenderer,
                                  AbstractClientPlayer player, Vector3d grip, boolean right) {
        Vector3d shoulder = new Vector3d(right ? SHOULDER.x : -SHOULDER.x, SHOULDER.y, SHOULDER.z);
        // The arm is solved on the right side; a left grip is mirrored into it.
        Vector3d effectiveGrip = right ? grip : new Vector3d(-grip.x, grip.y, grip.z);
        // SHOULDER is the right-side shoulder, which matches the right-side solve after mirroring.
        Vector3d direction = new Vector3d(effectiveGrip).sub(SHOULDER).normalize();

        Vector3d vanillaDirection = VANILLA_ARM.transform(new Vector3d(K_DIR));
        // Turns the rested vanilla arm direction onto the shoulder-to-grip direction, keeping the
        // vanilla yaw as the base.
        Quaterniond arm = new Quaterniond().rotationTo(vanillaDirection, direction).mul(VANILLA_ARM);

        Vector3d fist = arm.transform(new Vector3d(K_FIST));
        // Shifts the arm so its fist lands on the grip.
        Vector3d origin = new Vector3d(effectiveGrip).sub(fist);
        if (!right) {
            // Mirror the right-side solution back to the left side.
            origin.x = -origin.x;
            // Mirroring across x negates the y and z parts of the rotation.
            arm = new Quaterniond(arm.x, -arm.y, -arm.z, arm.w);
        }
        float mirror = right ? 1f : -1f;

        stack.m_85836_();
        stack.m_85837_(origin.x, origin.y, origin.z);
        stack.m_252781_(new Quaternionf(arm));
        // Replays the vanilla first-person arm transforms that K_FIST and K_DIR were built from,
        // mirrored for the left side.
        stack.m_85837_(mirror * -1.0f, 3.6, 3.5);
        stack.m_252781_(Axis.f_252403_.m_252977_(mirror * 120.0f));
        stack.m_252781_(Axis.f_252529_.m_252977_(200.0f));
        stack.m_252781_(Axis.f_252436_.m_252977_(mirror * -135.0f));
        stack.m_85837_(mirror * 5.6, 0.0, 0.0);
        RenderSystem.setShaderTexture(0, player.m_108560_());

        // Flag read by LanceArmPoses while the first-person arm is drawn.
        LanceArmPoses.firstPersonArm = true;
        // The finally block clears the flag even if drawing throws, so other arm rendering is not
        // affected.
        try {
            if (right) {
                playerRenderer.m_117770_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
            } else {
                playerRenderer.m_117813_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
            }
        } finally {
            LanceArmPoses.firstPersonArm = false;
        }
        stack.m_85849_();
    }
}
