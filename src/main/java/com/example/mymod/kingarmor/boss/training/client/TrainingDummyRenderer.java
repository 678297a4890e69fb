/*
 * Renders the training dummy as six block models stretched into boxes, and draws its name tag with
 * the default name stacked above a custom one. The render method rotates the pose once for the
 * entity's facing, then each renderPart call wraps its own translate and scale in a push and pop
 * so the parts do not affect one another.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TrainingDummyRenderer extends EntityRenderer<TrainingDummyEntity> {
    private final BlockRenderDispatcher blocks;

    public TrainingDummyRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Block dispatcher from the context, used to draw each part's block model.
        this.blocks = context.m_234597_();
        this.f_114477_ = 0.55F;
    }

    @Override
    public void m_7392_(TrainingDummyEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Turns every part with the entity's yaw; it is popped before the base call so that call
        // sees the unrotated pose.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));

        // In order: a wide low base, a tall post, a body, a crossbar 1.65 wide, a head cube 0.46
        // on a side, and a thin strip offset 0.19 toward negative z; the first three numbers are
        // centres and the next three sizes, in blocks.
        renderPart(pose, buffers, light, 0.0F, 0.12F, 0.0F, 0.50F, 0.22F, 0.50F, Blocks.f_50735_.m_49966_());
        renderPart(pose, buffers, light, 0.0F, 0.72F, 0.0F, 0.20F, 1.15F, 0.20F, Blocks.f_50009_.m_49966_());
        renderPart(pose, buffers, light, 0.0F, 1.38F, 0.0F, 0.70F, 0.72F, 0.34F, Blocks.f_50044_.m_49966_());
        renderPart(pose, buffers, light, 0.0F, 1.52F, 0.0F, 1.65F, 0.16F, 0.18F, Blocks.f_50009_.m_49966_());
        renderPart(pose, buffers, light, 0.0F, 1.96F, 0.0F, 0.46F, 0.46F, 0.46F, Blocks.f_50716_.m_49966_());
        renderPart(pose, buffers, light, 0.0F, 1.10F, -0.19F, 0.76F, 0.11F, 0.08F, Blocks.f_50074_.m_49966_());

        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    // Draws a block scaled to a box of size sx/sy/sz, centred on x/y/z
    private void renderPart(PoseStack pose, MultiBufferSource buffers, int light, float x, float y, float z,
            float sx, float sy, float sz, BlockState state) {
        pose.m_85836_();
        // Block models span 0..1 from their corner, so shifting by half the size centres the part
        // on x/y/z.
        pose.m_252880_(x - sx * 0.5F, y - sy * 0.5F, z - sz * 0.5F);
        // Translating before scaling keeps the offset unscaled: the head, sized 0.46 at y 1.96,
        // starts at 1.73 and reaches 2.19.
        pose.m_85841_(sx, sy, sz);
        blocks.m_110912_(state, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    protected void m_7649_(TrainingDummyEntity entity, Component name, PoseStack pose,
            MultiBufferSource buffers, int light) {
        Component defaultName = Component.m_237115_("entity.fantasyweapons.training_dummy");
        // Compared as strings so a custom name equal to the default text is drawn once; otherwise
        // the default name goes 0.30 above it.
        if (!defaultName.getString().equals(name.getString())) {
            pose.m_85836_();
            pose.m_85837_(0.0D, 0.30D, 0.0D);
            super.m_7649_(entity, defaultName, pose, buffers, light);
            pose.m_85849_();
        }
        super.m_7649_(entity, name, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(TrainingDummyEntity entity) {
        // Returns the atlas location held by InventoryMenu; the parts are block models with no
        // entity texture of their own.
        return InventoryMenu.f_39692_;
    }
}
