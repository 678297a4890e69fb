/*
 * Gives the Xuan Du spear entity a renderer that draws nothing: it is never reported visible and
 * casts no shadow.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Invisible entity renderer for the Xuan Du spear; YingJieEntityTracks draws the spears.
 */
public final class XuanDuSpearRenderer extends EntityRenderer<XuanDuSpearEntity> {
    public XuanDuSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so no shadow is drawn under the spear.
        this.f_114477_ = 0.0f;
    }

    @Override
    public boolean m_5523_(XuanDuSpearEntity spear, Frustum frustum, double x, double y, double z) {
        // Always false, so the render pass skips this entity.
        return false;
    }

    @Override
    public ResourceLocation m_5478_(XuanDuSpearEntity spear) {
        // A texture must be returned; nothing is ever drawn with it.
        return InventoryMenu.f_39692_;
    }
}
