package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Barding drawn over horses on a second HorseModel.
 *
 * A horse ridden by the King wears the king barding; a horse marked by SkillBarding wears the
 * sun barding. Each has a base pass and a full-bright glow pass.
 *
 * While either style is drawn, the horse's ordinary armor layer is hidden (see hidesArmor).
 */
public final class KingBardingLayer extends RenderLayer<Horse, HorseModel<Horse>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons",
                "textures/entity/new_king/king_barding.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons",
                "textures/entity/new_king/king_barding_glow.png");
    private static final ResourceLocation SUN =
            new ResourceLocation("fantasyweapons",
                "textures/entity/cavalry/sun_barding.png");
    private static final ResourceLocation SUN_GLOW =
            new ResourceLocation("fantasyweapons",
                "textures/entity/cavalry/sun_barding_glow.png");

    /** 0 = none, 1 = king barding (ridden by the King), 2 = sun barding (marked). */
    private static int style(Horse horse) {
        // A horse ridden by the King always wears the king barding, even if it is also marked.
        if (horse.m_146895_() instanceof NewKingBossEntity) return 1;
        return SkillBarding.marked(horse.m_30722_()) ? 2 : 0;
    }

    /** True while a barding style is drawn in place of the ordinary armor layer. */
    public static boolean hidesArmor(Horse horse) {
        // The ordinary armor layer checks this, so both cannot draw at once; it stays in step with
        // style() automatically.
        return style(horse) != 0;
    }

    private final HorseModel<Horse> model;

    private KingBardingLayer(RenderLayerParent<Horse, HorseModel<Horse>> parent, EntityModelSet models) {
        super(parent);
        // This is a separate model instance built from the horse armor layer, so posing it does
        // not disturb the parent model.
        this.model = new HorseModel<>(models.m_171103_(ModelLayers.f_171187_));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource source, int light,
                        Horse horse, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        int style = style(horse);
        // Invisible horses draw no barding.
        if (style == 0 || horse.m_20145_()) return;
        // Copy the parent's pose onto our own model, animate it, then draw the base and glow passes.
        m_117386_().m_102624_(model);
        model.m_6839_(horse, limbSwing, limbSwingAmount, partialTick);
        model.m_6973_(horse, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        model.m_7695_(pose, source.m_6299_(RenderType.m_110458_(
                style == 1 ? TEXTURE : SUN)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        // 15728880 is full block and sky light packed, so the glow pass draws full-bright whatever
        // the ambient light.
        model.m_7695_(pose, source.m_6299_(RenderType.m_110488_(
                style == 1 ? GLOW : SUN_GLOW)),
            15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }

    static void addTo(EntityRenderersEvent.AddLayers event) {
        LivingEntityRenderer<Horse, HorseModel<Horse>> renderer =
            event.getRenderer(EntityType.f_20457_);
        // getRenderer can return null when no horse renderer is present; the layer is skipped in
        // that case.
        if (renderer != null) {
            renderer.m_115326_(new KingBardingLayer(renderer, event.getEntityModels()));
        }
    }
}
