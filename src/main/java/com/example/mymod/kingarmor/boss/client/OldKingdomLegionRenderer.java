/*
 * Renders the legion mob as a wither-skeleton model that is posed by CourtPoses and scaled as it
 * enters and dissolves. The constructor builds a CourtSkeletonModel and stacks armour, held-item
 * and head layers on it. Each frame the nested model resets the court pose, runs the inherited
 * skeleton animation, then applies the court pose. The renderer adds a CourtPoses rotation to the
 * inherited one and a uniform scale computed from the entity's champion flag, entrance ticks and
 * dissolve progress.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Wither-skeleton legionnaire with court poses, an eased entrance growth
 * and a shrinking dissolve.
 */
public final class OldKingdomLegionRenderer
        extends MobRenderer<OldKingdomLegionEntity, SkeletonModel<OldKingdomLegionEntity>> {

    /**
     * One fixed texture is returned for every legion entity, whatever its state.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "minecraft", "textures/entity/skeleton/wither_skeleton.png");

    public OldKingdomLegionRenderer(EntityRendererProvider.Context context) {
        // The third argument, 0.46F, is the shadow radius that MobRenderer takes.
        super(context, new CourtSkeletonModel(
                context.m_174023_(ModelLayers.f_171236_)), 0.46F);

        // The armour layer gets two separate SkeletonModel instances, built from two different
        // model layers.
        m_115326_(new HumanoidArmorLayer<>(
                this,
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171238_)),
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171239_)),
                context.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new CustomHeadLayer<>(this,
                context.m_174027_(), context.m_234598_()));
    }

    @Override
    protected void m_7523_(OldKingdomLegionEntity entity, PoseStack pose,
                           float ageInTicks, float rotationYaw,
                           float partialTick) {
        // The inherited rotation runs first, so CourtPoses.rotate turns the pose stack on top of
        // it.
        super.m_7523_(entity, pose, ageInTicks, rotationYaw, partialTick);
        CourtPoses.rotate(entity, pose);
    }

    /**
     * Skeleton model whose animation pass wraps the inherited animation between a CourtPoses reset
     * and apply.
     */
    private static final class CourtSkeletonModel
            extends SkeletonModel<OldKingdomLegionEntity> {
        CourtSkeletonModel(ModelPart root) {
            super(root);
        }

        @Override
        public void m_6973_(OldKingdomLegionEntity entity,
                            float limbSwing, float limbSwingAmount,
                            float ageInTicks,
                            float netHeadYaw, float headPitch) {
            // Reset runs before the inherited animation and apply runs after it, so the court pose
            // is laid over whatever angles the skeleton animation set this frame.
            CourtPoses.reset(this);
            super.m_6973_(entity, limbSwing, limbSwingAmount,
                    ageInTicks, netHeadYaw, headPitch);
            CourtPoses.apply(this, entity, ageInTicks);
        }
    }

    @Override
    protected void m_7546_(OldKingdomLegionEntity entity, PoseStack pose,
                           float partialTick) {
        // Champions draw 10% larger at every stage.
        float base = entity.isChampion() ? 1.10F : 1.0F;
        // Entrance runs from 0 to 1 as the entrance ticks count down over 20 ticks. For example,
        // 10 ticks left at partialTick 0 gives 1 - 0.5 = 0.5. At 20 or more ticks it is 0, and at
        // 0 or fewer it is 1.
        float entrance = 1.0F - Mth.m_14036_(
                (entity.getEntranceTicks() - partialTick) / 20.0F, 0.0F, 1.0F);
        // Smoothstep easing: 0.5 stays 0.5, while values near either end change slowly.
        entrance = entrance * entrance * (3.0F - 2.0F * entrance);
        float dissolving = entity.getDissolveProgress(partialTick);
        // When Mth.m_14197_ returns 1 the dissolve factor bottoms out at 0.16.
        float dissolveScale = (float)(1.0 - Mth.m_14197_(dissolving) * 0.84);
        // Size grows from 28% to 100% over the entrance. For example, a champion at entrance 0.5
        // with no dissolve gets 1.10 × 0.64 = 0.704.
        float scale = base * (0.28F + entrance * 0.72F) * dissolveScale;
        pose.m_85841_(scale, scale, scale);
    }

    @Override
    public ResourceLocation m_5478_(OldKingdomLegionEntity entity) {
        return TEXTURE;
    }
}
