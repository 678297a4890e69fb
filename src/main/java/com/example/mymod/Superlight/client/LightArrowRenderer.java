/*
 * Renders a LightArrowEntity by handing it, with the partial tick, to SuperlightTraces on each
 * render call before the base render runs.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.LightArrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class LightArrowRenderer extends EntityRenderer<LightArrowEntity> {
    public LightArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        // This runs after super(context), so it replaces the value the base constructor assigned.
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(LightArrowEntity arrow, Frustum frustum, double x, double y, double z) {
        // The arrow's m_20191_ box is grown by 6.0 before the frustum test, so a box that is just
        // out of view can still pass.
        return frustum.m_113029_(arrow.m_20191_().m_82400_(6.0));
    }

    @Override
    public void m_7392_(LightArrowEntity arrow, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The arrow is queued first, so the trace is recorded before super runs.
        SuperlightTraces.queueArrow(arrow, partial);
        super.m_7392_(arrow, yaw, partial, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(LightArrowEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
