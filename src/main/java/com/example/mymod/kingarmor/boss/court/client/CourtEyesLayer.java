/*
 * Draws an extra eye texture over the king's humanoid model for epilogue NPCs with nothing on
 * their head, with a brightness that pulses over time.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Full-bright, slowly pulsing eyes for epilogue NPCs that have nothing in their head slot.
 */
public final class CourtEyesLayer extends RenderLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {

    private static final ResourceLocation EYES = new ResourceLocation("fantasyweapons", "textures/entity/new_king/court_eyes.png");

    public CourtEyesLayer(RenderLayerParent<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, NewKingBossEntity boss, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Skips non-epilogue figures and any whose head-slot stack fails m_41619_, so anything
        // worn there hides the eyes.
        if (!boss.isEpilogueNpc() || !boss.m_6844_(EquipmentSlot.HEAD).m_41619_()) {
            return;
        }
        // A 0.62 base plus a slow wave (rate 0.045, weight 0.2) and a faster flicker (rate 0.23,
        // weight 0.06); with both m_14031_ terms in -1..1 the level stays between 0.36 and 0.88.
        float level = 0.62F + 0.2F * Mth.m_14031_(ageInTicks * 0.045F) + 0.06F * Mth.m_14031_(ageInTicks * 0.23F);
        // Level feeds all three colour channels with 1.0 last, and the constant light 15728880
        // replaces the incoming light, so only the pulse changes how bright the eyes look.
        this.m_117386_().m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(EYES)), 15728880, OverlayTexture.f_118083_, level, level, level, 1.0F);
    }
}
