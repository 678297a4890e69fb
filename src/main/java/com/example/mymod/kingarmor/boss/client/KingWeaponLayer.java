package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the held weapon at the grip solved by {@link KingChoreo#solve} when the duel model has a
 * solve and the king holds an item; otherwise falls back to vanilla's item-in-hand layer.
 */
final class KingWeaponLayer extends RenderLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {
    private final ItemInHandLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> vanilla;

    KingWeaponLayer(RenderLayerParent<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> parent,
                    ItemInHandRenderer items) {
        super(parent);
        this.vanilla = new ItemInHandLayer<>(parent, items);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, NewKingBossEntity king,
                        float limb, float amount, float partial, float age, float headYaw, float headPitch) {
        // The solve comes from the duel model; any other model always takes the vanilla path.
        var model = m_117386_();
        KingChoreo.Solve s = model instanceof NewKingDuelModel duelModel ? duelModel.solved : null;
        // With no solve or an empty hand there is no grip to place, so vanilla draws the item in
        // its usual spot.
        if (s == null || king.m_21205_().m_41619_()) {
            vanilla.m_6494_(pose, buffers, light, king, limb, amount, partial, age, headYaw, headPitch);
            return;
        }
        KingChoreo.Weapon w = s.weapon();
        // Every transform below is scoped to this push and undone by the pop after the item draws.
        pose.m_85836_();
        // Solved hand position, from model pixels to blocks.
        pose.m_252880_(-s.hand().x / 16f, -s.hand().y / 16f, -s.hand().z / 16f);
        // Rotate into the solved weapon basis, for both positions and normals.
        Matrix3f r = KingChoreo.weaponBasis(s);
        // The basis is applied to the position matrix and the normal matrix together so lighting
        // turns with the blade.
        pose.m_85850_().m_252922_().mul(new Matrix4f(r));
        pose.m_85850_().m_252943_().mul(r);
        float scale = w.scale;
        // Scale is applied after rotation, so the grip offset below is in scaled item units.
        pose.m_85841_(scale, scale, scale);
        // Bring the item's grip point, at the solved slide, onto the hand.
        Vector3f grip = w.itemPoint(s.slide());
        // Translating by the negative grip point pins that point of the item onto the hand.
        pose.m_252880_(-grip.x, -grip.y, -grip.z);
        Minecraft.m_91087_().m_91291_().m_269491_(king, king.m_21205_(), ItemDisplayContext.NONE, false,
                pose, buffers, king.m_9236_(), light, OverlayTexture.f_118083_, king.m_19879_());
        pose.m_85849_();
    }
}
