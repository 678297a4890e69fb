/*
 * Draws the lance item by display context: GUI, item-frame and ground contexts get a flat textured
 * card, and hand contexts pose the stack and pass it to LanceRig.draw. Third-person hands draw
 * only while LanceLayer.drawing is false, because the layer draws the lance for those players
 * itself. EXTENSIONS is the object Forge asks for the renderer and the arm pose; it builds the
 * renderer on first request and returns that same instance afterwards.
 */
package com.example.mymod.gentleman.lance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The lance as an item: a flat icon card in the GUI, in item frames and on the ground, and
 * the full rig in hand. Third-person hands are skipped while {@link LanceLayer} is drawing.
 */
public final class LanceItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private LanceItemRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            // The instance is cached in this field, so every later call reuses the first renderer
            // built from the running Minecraft instance.
            if (renderer == null) {
                Minecraft mc = Minecraft.m_91087_();
                renderer = new LanceItemRenderer(mc);
            }
            return renderer;
        }

        // A null return applies no custom pose, so off-hand holders and non-player entities keep
        // their default arm pose.
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity,
                                                InteractionHand hand, ItemStack stack) {
            // Players holding it in the main hand take the lance's arm pose.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player
                    ? LanceArmPoses.pose() : null;
        }
    };

    private LanceItemRenderer(Minecraft mc) {
        super(mc.m_167982_(), mc.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // The switch covers every display context: the default branch sends any context not
        // listed, such as HEAD, to the held rig.
        switch (context) {
            case GUI, FIXED, GROUND -> icon(pose, buffers, light, context == ItemDisplayContext.GROUND);
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                // Handled by LanceLayer; drawing here too would put two blades in one hand.
                if (!LanceLayer.drawing) held(pose, buffers, light);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> held(pose, buffers, light);
            default -> held(pose, buffers, light);
        }
    }

    // --------------------------------------------------------------- icon

    /** A flat, translucent card over the unit square, textured with the icon. */
    private static void icon(PoseStack pose, MultiBufferSource buffers, int light, boolean ground) {
        VertexConsumer v = buffers.m_6299_(RenderType.m_110458_(LanceRig.ICON));
        // The push and pop keep the caller's pose unchanged, and the card sits at z = 0.5, halfway
        // through the item's unit cube.
        pose.m_85836_();
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float z = 0.5f;
        // The corners run counter-clockwise as seen from +z, matching the +z normal. The v
        // coordinate is flipped, so the icon's top row lands at y = 1.
        vertex(v, m, n, 0, 0, z, 0, 1, light);
        vertex(v, m, n, 1, 0, z, 1, 1, light);
        vertex(v, m, n, 1, 1, z, 1, 0, light);
        vertex(v, m, n, 0, 1, z, 0, 0, light);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float w, int light) {
        // Opaque white vertex colour leaves the texture's own colours unchanged.
        v.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, w)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
    }

    // --------------------------------------------------------------- hand

    private static void held(PoseStack pose, MultiBufferSource buffers, int light) {
        // The pose moves to the centre of the unit cube, rotates 90 degrees, then shifts 0.71875
        // and 0.06 in the rotated frame before drawing.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        pose.m_85837_(0.0, 0.71875, 0.06);
        pose.m_85841_(1.0f, 1.0f, 1.0f);
        // The fixed 20 and 10 take the place of the motion-driven cloth values that LanceLayer
        // passes, so the cloth in these contexts never reacts to movement.
        LanceRig.draw(pose, buffers, light, 20f, 10f, 0.5f);
        pose.m_85849_();
    }
}
