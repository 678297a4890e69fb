package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.guanlan.GuanlanItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Replaces the first-person hand rendering while a Guanlan performance is
 * running: draws the blade at the performance pose and, when present, the
 * player's arm reaching to it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanHands {

    /** Shoulder position in first-person hand space. */
    private static final Vector3d SHOULDER = new Vector3d(0.62, -1.10, 0.05);

    /** How far the arm is pulled back along its direction when it is absent. */
    private static final double ARM_TUCK = 0.55;

    // The fist position and shoulder-to-fist direction of the arm model after
    // the first-person arm transform, computed once from the same chain of
    // translations and rotations.
    private static final Vector3d K_FIST;
    /**
     * K_DIR is a unit vector; K_FIST is a point in the same hand space as SHOULDER.
     */
    private static final Vector3d K_DIR;
    static {
        Matrix4d chain = new Matrix4d()
                .translate(-1, 3.6, 3.5)
                .rotateZ(Math.toRadians(120))
                .rotateX(Math.toRadians(200))
                .rotateY(Math.toRadians(-135))
                .translate(5.6, 0, 0)
                .translate(-0.3125, 0.125, 0)
                .rotateZ(0.1);
        // The fist and socket are two points along the arm model's length; their difference gives
        // the arm's direction.
        Vector3d fist = chain.transformPosition(new Vector3d(-0.0625, 0.59375, 0));
        Vector3d socket = chain.transformPosition(new Vector3d(-0.0625, -0.125, 0));
        K_FIST = fist;
        K_DIR = new Vector3d(fist).sub(socket).normalize();
    }

    /** A 45° turn about Y applied to the arm. */
    private static final Quaterniond VANILLA_ARM = new Quaterniond().rotateY(Math.toRadians(45.0));

    private GuanlanHands() {
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || !player.m_6084_() || !(player.m_21205_().m_41720_() instanceof GuanlanItem)) {
            return;
        }
        double now = GuanlanPresentation.now(event.getPartialTick());
        var perf = GuanlanPresentation.local();
        if (perf == null || perf.finished(now)) {
            return;
        }
        // the offhand is hidden during these actions
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            GuanlanBlade.Action action = perf.action;
            if (action == GuanlanBlade.Action.STILL
                    || action == GuanlanBlade.Action.BLOCK_RING
                    || action == GuanlanBlade.Action.BLOCK_HEAVEN
                    || action.isRelease()) {
                event.setCanceled(true);
            }
            return;
        }
        // Main-hand rendering is always replaced while a performance runs.
        event.setCanceled(true);

        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        GuanlanBlade.Pose twin = GuanlanPresentation.pose(perf, now);
        double armAmount = GuanlanPresentation.armPresence(perf, now);
        PoseStack pose = event.getPoseStack();

        // the blade at the performance pose, mirrored for a left-handed player
        GuanlanBlade.Pose indicator = right ? twin : GuanlanBlade.mirrored(twin);
        pose.m_85836_();
        pose.m_85837_(indicator.x(), indicator.y(), indicator.z());
        pose.m_252781_(new Quaternionf(indicator.rotation()));
        float scale = (float) indicator.scale();
        pose.m_85841_(scale, scale, scale);
        // turn the item and shift it so the pose point sits at the grip
        pose.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        // Shifting by 0.31 on both item axes after the 45° turn moves the grip onto the pose
        // point.
        double hold = -0.31;
        pose.m_85837_(-hold, -hold, 0);
        minecraft.m_91291_().m_269128_(player.m_21205_(), ItemDisplayContext.NONE, event.getPackedLight(), OverlayTexture.f_118083_, pose,
                event.getMultiBufferSource(), minecraft.f_91073_, player.m_19879_());
        pose.m_85849_();

        // Invisible players and arm presence near zero skip the arm; the renderer must be a player
        // renderer to draw one.
        if (armAmount > 0.01 && !player.m_20145_() && minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer) {
            renderArm(pose, event, renderer, player, twin, armAmount, right);
        }
    }

    /**
     * Draws the player's arm from the shoulder to the blade's grip: the arm is
     * rotated so its shoulder-to-fist direction points at the grip, then
     * translated so the fist lands on it, pulled back by {@link #ARM_TUCK}
     * as the arm's presence fades.
     */
    private static void renderArm(PoseStack pose, RenderHandEvent event, PlayerRenderer renderer,
            AbstractClientPlayer player, GuanlanBlade.Pose grip, double armAmount, boolean right) {
        Vector3d target = grip.position();
        Vector3d wanted = new Vector3d(target).sub(SHOULDER).normalize();
        Vector3d current = VANILLA_ARM.transform(new Vector3d(K_DIR));
        // Rotation that turns the 45°-turned arm direction onto the shoulder-to-grip direction,
        // applied after the 45° turn.
        Quaterniond solved = new Quaterniond().rotationTo(current, wanted).mul(VANILLA_ARM);
        Vector3d fistAt = solved.transform(new Vector3d(K_FIST));
        Vector3d translation = new Vector3d(target).sub(fistAt)
                .sub(new Vector3d(wanted).mul(ARM_TUCK * (1 - armAmount)));
        float arm = right ? 1.0F : -1.0F;
        Quaterniond local = solved;
        if (!right) {
            translation.x = -translation.x;
            // Mirroring across the YZ plane negates X of the translation and the Y and Z parts of
            // the rotation.
            local = new Quaterniond(solved.x, -solved.y, -solved.z, solved.w);
        }
        pose.m_85836_();
        pose.m_85837_(translation.x, translation.y, translation.z);
        pose.m_252781_(new Quaternionf(local));
        // the first-person arm transform, mirrored for the left arm
        pose.m_85837_(arm * -1.0F, 3.6, 3.5);
        pose.m_252781_(Axis.f_252403_.m_252977_(arm * 120.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(arm * -135.0F));
        pose.m_85837_(arm * 5.6, 0, 0);
        RenderSystem.setShaderTexture(0, player.m_108560_());
        // set only while the arm is drawn
        GuanlanArmPoses.firstPersonArm = true;
        try {
            if (right) {
                renderer.m_117770_(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
            } else {
                renderer.m_117813_(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
            }
        } finally {
            GuanlanArmPoses.firstPersonArm = false;
        }
        pose.m_85849_();
    }
}
