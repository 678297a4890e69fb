/*
 * Draws a translucent textured barrier in front of each player who passes the two state checks and
 * whose use-item stack matches one of three shield items, once per frame at the particle stage.
 * onRenderLevel picks a BarrierStyle for each player with BarrierStyle.from. The time style goes
 * to renderTimeBarrier, which draws four animated texture layers, and the others go to
 * renderBarrier, which draws one texture as two quads. Both place the quad relative to the camera,
 * turn it to the player's yaw and emit vertices through drawTwoSidedQuad and vertex. Each style
 * drawn is recorded so that its buffers are flushed once after the player loop.
 */
package com.example.mymod.shield.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AbstractShieldBarrierRenderer {
    /**
     * The four time layers are separate render types, so each gets its own buffer and is flushed
     * by name at the end of the frame.
     */
    private static final RenderType TIME_OUTER = timeLayer("time_shield_barrier_outer.png");
    private static final RenderType TIME_DIAL = timeLayer("time_shield_barrier_dial.png");
    private static final RenderType TIME_CORE = timeLayer("time_shield_barrier_core.png");
    private static final RenderType TIME_TRAILS = timeLayer("time_shield_barrier_trails.png");

    private AbstractShieldBarrierRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this check the barrier would be
        // drawn once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Animation clock in ticks with the partial tick added, so the sine-driven motion stays
        // continuous between ticks.
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        // Records which styles were drawn so that only their buffers are flushed; an EnumSet holds
        // each style once however many players share it.
        EnumSet<BarrierStyle> renderedStyles = EnumSet.noneOf(BarrierStyle.class);

        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!player.m_6084_() || !player.m_6117_()) {
                continue;
            }

            BarrierStyle style = BarrierStyle.from(player.m_21211_());
            // The viewing player's own barrier is skipped when the camera check stored in
            // firstPerson holds.
            boolean firstPerson = player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_();
            if (style == null || firstPerson) {
                continue;
            }
            if (style == BarrierStyle.TIME) {
                renderTimeBarrier(poseStack, buffers, player, camera, partialTick, time);
            } else {
                VertexConsumer consumer = buffers.m_6299_(style.renderType());
                renderBarrier(poseStack, consumer, player, style, camera, partialTick, time);
            }
            renderedStyles.add(style);
        }

        // Flushing after the loop batches every player of one style into a single flush per render
        // type.
        for (BarrierStyle style : renderedStyles) {
            if (style == BarrierStyle.TIME) {
                buffers.m_109912_(TIME_OUTER);
                buffers.m_109912_(TIME_DIAL);
                buffers.m_109912_(TIME_CORE);
                buffers.m_109912_(TIME_TRAILS);
            } else {
                buffers.m_109912_(style.renderType());
            }
        }
    }

    private static RenderType timeLayer(String textureName) {
        // Builds a render type per texture from the same textures/effect folder that BarrierStyle
        // uses.
        return RenderType.m_234338_(new ResourceLocation("fantasyweapons", "textures/effect/" + textureName));
    }

    private static void renderTimeBarrier(
        PoseStack poseStack,
        MultiBufferSource.BufferSource buffers,
        Player player,
        Vec3 camera,
        float partialTick,
        float time
    ) {
        BarrierStyle style = BarrierStyle.TIME;
        // Yaw is blended between the previous and the current value by partialTick, then turned
        // into a horizontal unit vector: yaw 0 gives (0, 1) in x/z and yaw 90 gives (-1, 0).
        float facingYaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        double yawRadians = Math.toRadians(facingYaw);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);

        // The interpolated position is pushed ahead by forwardOffset and lifted by m_20206_()
        // times heightRatio, then the camera position is subtracted because the pose stack is
        // camera-relative. For TIME and a height of 1.8 this gives 0.76 blocks forward and 1.8 *
        // 0.53 = 0.954 up.
        double x = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) + forwardX * style.forwardOffset - camera.f_82479_;
        double y = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) + player.m_20206_() * style.heightRatio - camera.f_82480_;
        double z = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) + forwardZ * style.forwardOffset - camera.f_82481_;
        // A slow sine breath is offset by the player's m_19879_() so that nearby players don't
        // move in step. An amplitude of 0.018 keeps the scale between 0.982 and 1.018.
        float breath = 1.0F + Mth.m_14031_(time * 0.075F + player.m_19879_()) * 0.018F;

        // This outer push holds the translation and yaw shared by all layers and is balanced by
        // the final pop. The inner push/pop pairs keep the trail and dial spins from adding up.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-facingYaw));

        // A glow layer 5.5% larger sits slightly behind (z -0.018) at alpha 0.24, then the main
        // outer layer is drawn at the breath size with alpha 0.94.
        drawTwoSidedQuad(poseStack, buffers.m_6299_(TIME_OUTER),
                style.width * 1.055F * breath, style.height * 1.055F * breath, -0.018F,
                1.0F, 0.78F, 0.34F, 0.24F);
        drawTwoSidedQuad(poseStack, buffers.m_6299_(TIME_OUTER),
                style.width * breath, style.height * breath, 0.0F,
                1.0F, 0.94F, 0.74F, 0.94F);

        poseStack.m_85836_();
        // The trails spin about the quad's facing axis at 0.24 degrees per tick, one full turn
        // every 1500 ticks.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(time * 0.24F));
        drawTwoSidedQuad(poseStack, buffers.m_6299_(TIME_TRAILS),
                style.width * 1.075F, style.height * 1.075F, 0.004F,
                0.50F, 0.90F, 1.0F, 0.76F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The dial turns the other way at 0.18 degrees per tick, with a 5-degree sine wobble on
        // top.
        float dialRotation = -time * 0.18F + Mth.m_14031_(time * 0.045F) * 5.0F;
        poseStack.m_252781_(Axis.f_252403_.m_252977_(dialRotation));
        drawTwoSidedQuad(poseStack, buffers.m_6299_(TIME_DIAL),
                style.width * 0.985F, style.height * 0.985F, 0.010F,
                0.62F, 0.90F, 1.0F, 0.90F);
        poseStack.m_85849_();

        // The core pulses by ±6.5% and sits frontmost. From front to back the depths are core
        // 0.018, dial 0.010, trails 0.004, outer 0 and glow -0.018.
        float corePulse = 1.0F + Mth.m_14031_(time * 0.22F + player.m_19879_()) * 0.065F;
        drawTwoSidedQuad(poseStack, buffers.m_6299_(TIME_CORE),
                style.width * corePulse, style.height * corePulse, 0.018F,
                0.80F, 0.96F, 1.0F, 0.98F);

        poseStack.m_85849_();
    }

    private static void renderBarrier(
        PoseStack poseStack,
        VertexConsumer consumer,
        Player player,
        BarrierStyle style,
        Vec3 camera,
        float partialTick,
        float time
    ) {
        // Placement is the same as in renderTimeBarrier, but the pulse uses per-style values; for
        // IRON the scale is 1 ± 0.015 at 0.11 radians per tick.
        float facingYaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        double yawRadians = Math.toRadians(facingYaw);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);

        double x = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) + forwardX * style.forwardOffset - camera.f_82479_;
        double y = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) + player.m_20206_() * style.heightRatio - camera.f_82480_;
        double z = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) + forwardZ * style.forwardOffset - camera.f_82481_;
        float pulse = 1.0F + Mth.m_14031_(time * style.pulseSpeed + player.m_19879_()) * style.pulseScale;

        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-facingYaw));

        // Only the mirror style rocks, by ±2 degrees about its facing axis.
        if (style == BarrierStyle.MIRROR) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(time * 0.035F + player.m_19879_()) * 2.0F));
        }

        // The outer quad pulses slightly behind and the inner quad stays at 93% size slightly in
        // front with innerAlpha. Both go to the same consumer, so one flush covers both.
        drawTwoSidedQuad(poseStack, consumer, style.width * pulse, style.height * pulse, -0.006F,
                style.red, style.green, style.blue, style.outerAlpha);
        drawTwoSidedQuad(poseStack, consumer, style.width * 0.93F, style.height * 0.93F, 0.006F,
                style.red, style.green, style.blue, style.innerAlpha);

        poseStack.m_85849_();
    }

    /**
     * Emits two quads at the same depth. The first has normal +z; the second mirrors the corner
     * order and has normal -z, so the barrier shows from both sides. v = 1 sits at the bottom edge
     * and v = 0 at the top, so the texture stands upright.
     */
    private static void drawTwoSidedQuad(PoseStack poseStack, VertexConsumer consumer,
                                         float width, float height, float z,
                                         float red, float green, float blue, float alpha) {
        float halfWidth = width * 0.5F;
        float halfHeight = height * 0.5F;
        PoseStack.Pose pose = poseStack.m_85850_();

        vertex(consumer, pose, -halfWidth, -halfHeight, z, 0.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, halfWidth, -halfHeight, z, 1.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, halfWidth, halfHeight, z, 1.0F, 0.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, -halfWidth, halfHeight, z, 0.0F, 0.0F, red, green, blue, alpha, 1.0F);

        vertex(consumer, pose, halfWidth, -halfHeight, z, 1.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -halfWidth, -halfHeight, z, 0.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -halfWidth, halfHeight, z, 0.0F, 0.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, halfWidth, halfHeight, z, 1.0F, 0.0F, red, green, blue, alpha, -1.0F);
    }

    /**
     * Writes one vertex in the order position, color, uv, overlay, light and normal, then ends it.
     * Every vertex gets the same fixed light value and the default overlay.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v,
                               float red, float green, float blue, float alpha,
                               float normalZ) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, normalZ)
            .m_5752_();
    }

    /**
     * Per-style constants: size in blocks, forward offset, height ratio, RGB tint, outer and inner
     * alpha, and pulse speed and scale as read by renderBarrier.
     */
    private enum BarrierStyle {
        TIME("time_shield_barrier.png", 1.88F, 2.24F, 0.76, 0.53, 0.42F, 0.68F, 1.0F, 0.34F, 0.82F, 0.17F, 0.025F),
        IRON("iron_plate_barrier.png", 1.34F, 1.92F, 0.70, 0.51, 0.72F, 0.82F, 0.88F, 0.30F, 0.74F, 0.11F, 0.015F),
        MIRROR("mirror_shield_barrier.png", 1.48F, 1.48F, 0.68, 0.54, 0.64F, 1.0F, 0.80F, 0.30F, 0.78F, 0.13F, 0.02F);

        private final ResourceLocation texture;
        private final RenderType renderType;
        private final float width;
        private final float height;
        private final double forwardOffset;
        private final double heightRatio;
        private final float red;
        private final float green;
        private final float blue;
        private final float outerAlpha;
        private final float innerAlpha;
        private final float pulseSpeed;
        private final float pulseScale;

        BarrierStyle(String textureName, float width, float height, double forwardOffset, double heightRatio,
                     float red, float green, float blue, float outerAlpha, float innerAlpha,
                     float pulseSpeed, float pulseScale) {
            this.texture = new ResourceLocation("fantasyweapons", "textures/effect/" + textureName);
            this.renderType = RenderType.m_234338_(this.texture);
            this.width = width;
            this.height = height;
            this.forwardOffset = forwardOffset;
            this.heightRatio = heightRatio;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.outerAlpha = outerAlpha;
            this.innerAlpha = innerAlpha;
            this.pulseSpeed = pulseSpeed;
            this.pulseScale = pulseScale;
        }

        private RenderType renderType() {
            return this.renderType;
        }

        /**
         * Checks the three shield items in order and returns null when none matches, which the
         * caller treats as no barrier.
         */
        private static BarrierStyle from(ItemStack stack) {
            if (stack.m_150930_(MyMod.TIME_SHIELD.get())) {
                return TIME;
            }
            if (stack.m_150930_(MyMod.IRON_PLATE_SHIELD.get())) {
                return IRON;
            }
            if (stack.m_150930_(MyMod.MIRROR_SHIELD.get())) {
                return MIRROR;
            }
            return null;
        }
    }
}
