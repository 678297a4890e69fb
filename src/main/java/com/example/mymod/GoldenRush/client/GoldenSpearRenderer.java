package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the thrown golden spear. It draws no model of its own; each frame it
 * queues the spear's position, direction and age for the Golden Rush visual effects.
 */
public final class GoldenSpearRenderer extends EntityRenderer<GoldenSpearEntity> {

    public GoldenSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f; // no shadow
    }

    @Override
    public boolean m_5523_(GoldenSpearEntity spear, Frustum frustum, double camX, double camY, double camZ) {
        // The bounds are widened by 5 in each direction so the spear's effects, which reach past
        // its small hitbox, are not culled while still on screen.
        return frustum.m_113029_(spear.m_20191_().m_82400_(5));
    }

    @Override
    public void m_7392_(GoldenSpearEntity spear, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Direction of flight, or the look vector when the spear is nearly still.
        Vec3 velocity = spear.m_20184_();
        double throw_ = velocity.m_82553_();
        // Velocity is normalised by its own length; below 1e-4 it gives no usable heading, so the
        // look vector is used instead.
        Vec3 dir = throw_ < 1e-4 ? spear.m_20154_() : velocity.m_82490_(1.0 / throw_);
        GoldenRushVisualEffects.queueSpear(spear.m_19879_(), new ConvictionRenderer.SpearFrame(
                spear.m_20318_(partialTick), dir, spear.f_19797_ + partialTick, Math.max(0.5, throw_)));
        super.m_7392_(spear, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(GoldenSpearEntity entity) {
        // The block atlas serves as the texture because no model is drawn with it.
        return InventoryMenu.f_39692_;
    }
}
