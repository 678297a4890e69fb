/*
 * Renders the king boss as a humanoid mob with armor, weapon and eye layers added in the
 * constructor. Each frame the base rendering runs first, then NewKingDuelVfx draws the duel
 * effects with the same stack and buffers. Rotation setup lets CourtPoses adjust the stack after
 * the standard rotation. The scale is 1.06 while the encounter phase protects combatants and 1.1
 * otherwise. While a duel move, victory echo or duel effect is active and the boss is near, the
 * visibility test uses a box grown around the body, the echo relic and each non-empty effect
 * origin, so effects far from the body stay visible.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.court.client.CourtEyesLayer;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NewKingBossRenderer extends MobRenderer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {
    /**
     * One court skin is shared by every instance and returned whatever the duel state.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/new_king/court_skin.png");

    public NewKingBossRenderer(EntityRendererProvider.Context context) {
        // The model is the custom duel model rather than a plain humanoid, and 0.58F is the shadow
        // radius passed to MobRenderer.
        super(context, new NewKingDuelModel(context.m_174023_(ModelLayers.f_171162_)), 0.58F);
        // Layers are added in order: armor first, then the weapon layer, then the eye layer.
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
        m_115326_(new KingWeaponLayer(this, context.m_234598_()));
        m_115326_(new CourtEyesLayer(this));
    }

    @Override
    protected void m_7523_(NewKingBossEntity king, PoseStack stack, float age, float rotationYaw,
                           float partialTick) {
        super.m_7523_(king, stack, age, rotationYaw, partialTick);
        // CourtPoses runs after the base rotation, so its turn is added on top of the standard
        // body rotation rather than replacing it.
        CourtPoses.rotate(king, stack);
    }

    @Override
    protected void m_7546_(NewKingBossEntity king, PoseStack stack, float partialTick) {
        // Slightly smaller while the encounter phase protects combatants
        float scale = king.getEncounterPhase().protectsCombatants() ? 1.06F : 1.1F;
        stack.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(NewKingBossEntity king, float yaw, float partialTick, PoseStack stack,
                        MultiBufferSource buffers, int light) {
        super.m_7392_(king, yaw, partialTick, stack, buffers, light);
        // Duel effects are drawn only after the body and its layers, using the same stack and
        // buffers.
        NewKingDuelVfx.render(king, stack, buffers, partialTick);
    }

    @Override public ResourceLocation m_5478_(NewKingBossEntity king) { return TEXTURE; }

    @Override
    public boolean m_5523_(NewKingBossEntity king, Frustum frustum, double x, double y, double z) {
        // Widen the culling box so far-reaching duel effects stay visible
        if ((king.duelMove() != RoyalDuelMove.NONE || king.hasVictoryEcho() || king.hasDuelEffects())
                && king.m_20275_(x, y, z) < 25600.0D) {
            // This branch runs only while something is active and the distance check passes
            // against 25600 (160 squared); otherwise the default test at the end applies. The body
            // box is first grown by 34, 30 and 34 on each side.
            AABB box = king.m_20191_().m_82377_(34.0D, 30.0D, 34.0D);
            if (king.hasVictoryEcho()) {
                CompoundTag echo = king.victoryEcho();
                Vec3 relic = new Vec3(echo.m_128459_("X"), echo.m_128459_("Y"), echo.m_128459_("Z"));
                // The relic box is flatter (4 vertically) and is merged into the body box, so the
                // result covers both even when they are far apart.
                box = box.m_82367_(new AABB(relic, relic).m_82377_(34.0D, 4.0D, 34.0D));
            }
            if (king.hasDuelEffects()) {
                // Impact, motion and every slash tag are gathered into one list so each gets the
                // same 10 by 5 by 10 padding.
                List<CompoundTag> effects = new ArrayList<>();
                effects.add(king.duelImpact());
                effects.add(king.duelMotion());
                ListTag slashes = king.duelSlashes();
                for (int index = 0; index < slashes.size(); index++) effects.add(slashes.m_128728_(index));
                for (CompoundTag effect : effects) {
                    // Empty tags are skipped; read as zeros, they would stretch the box toward the
                    // world origin.
                    if (effect.m_128456_()) continue;
                    Vec3 origin = new Vec3(effect.m_128459_("X"), effect.m_128459_("Y"), effect.m_128459_("Z"));
                    box = box.m_82367_(new AABB(origin, origin).m_82377_(10.0D, 5.0D, 10.0D));
                }
            }
            // One frustum test on the merged box decides visibility for the body and all tracked
            // effects together.
            return frustum.m_113029_(box);
        }
        return super.m_5523_(king, frustum, x, y, z);
    }
}
