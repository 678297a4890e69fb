// Stand-in for Minecraft's WitherSkeletonRenderer: just what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/** The skeleton model, scaled up by 1.2 as the wither skeleton is. */
public class WitherSkeletonRenderer extends MobRenderer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/skeleton/wither_skeleton.png");

    /**
     * Minecraft's extends SkeletonRenderer and so gets armour and held-item layers; this stub adds
     * no render layers.
     */
    public WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonModel<>(context.m_174023_(ModelLayers.f_171236_)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(AbstractSkeleton entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(AbstractSkeleton entity, PoseStack pose, float partialTick) {
        pose.m_85841_(1.2F, 1.2F, 1.2F);
    }
}
