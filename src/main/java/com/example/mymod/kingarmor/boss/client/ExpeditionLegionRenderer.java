/*
 * Renders legion entities with the skeleton model and vanilla skeleton texture, stacking armor,
 * held-item and head layers in the constructor. Each frame the scale hook enlarges captains and
 * grows any legion through its entrance.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** The expedition's legion: a skeleton model with the vanilla skeleton texture, armor, held items and head layers. */
public final class ExpeditionLegionRenderer
        extends MobRenderer<ExpeditionLegionEntity, SkeletonModel<ExpeditionLegionEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png");

    public ExpeditionLegionRenderer(EntityRendererProvider.Context ctx) {
        // The last argument is the shadow radius.
        super(ctx, new SkeletonModel<>(ctx.m_174023_(ModelLayers.f_171236_)), 0.42F);
        // The armor layer gets its own two skeleton models, so armor is posed apart from the body
        // model.
        m_115326_(new HumanoidArmorLayer<>(this,
            new SkeletonModel<>(ctx.m_174023_(ModelLayers.f_171238_)),
            new SkeletonModel<>(ctx.m_174023_(ModelLayers.f_171239_)),
            ctx.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
        m_115326_(new CustomHeadLayer<>(this, ctx.m_174027_(), ctx.m_234598_()));
    }

    @Override
    protected void m_7546_(ExpeditionLegionEntity entity, PoseStack pose, float ticks) {
        // Captains are drawn 8% larger, and the entrance factor multiplies that.
        float scale = entity.isCaptain() ? 1.08F : 1.0F;
        // The entrance: grow from 30% to full size over the last 20 entrance ticks.
        float t = 1.0F - Mth.m_14036_((entity.getEntranceTicks() - ticks) / 20.0F, 0.0F, 1.0F);
        // Smoothstep eases the growth in and out while keeping t within 0 to 1.
        t = t * t * (3.0F - 2.0F * t);
        // With 10 entrance ticks left, t is 0.5 and stays 0.5, so scale is 0.65, or 0.702 for a
        // captain.
        scale *= 0.3F + t * 0.7F;
        pose.m_85841_(scale, scale, scale);
    }

    @Override
    public ResourceLocation m_5478_(ExpeditionLegionEntity entity) {
        // Captains share this texture and differ only by size.
        return TEXTURE;
    }
}
