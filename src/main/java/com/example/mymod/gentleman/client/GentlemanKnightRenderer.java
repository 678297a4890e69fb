package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Draws the gentleman knight from its rig.
 *
 *  <p>In the blessed look two extra layers ride the body: the starlight armor plates and a pulsing
 *  full-bright glow. While he winds up or runs a charge, a red mark is drawn at his lance tip, but only
 *  for the player the charge is aimed at. */
public final class GentlemanKnightRenderer extends MobRenderer<GentlemanKnightEntity, GentlemanKnightModel> {

    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_knight.json";
    private static final String ARMOR_RIG = "/assets/fantasyweapons/models/entity/gentleman_knight_armor.json";

    /**
     * Both looks share the body rig; only the texture changes, chosen in the texture override
     * below.
     */
    private static final ResourceLocation WANDERER = texture("knight_wanderer");
    private static final ResourceLocation BLESSED = texture("knight_blessed");
    private static final ResourceLocation GLOW = texture("knight_blessed_glow");

    // Starlight armor textures, outer and inner layer.
    private static final ResourceLocation STARLIGHT_OUTER = new ResourceLocation(
            "fantasyweapons", "textures/models/armor/starlight_layer_1.png");
    private static final ResourceLocation STARLIGHT_INNER = new ResourceLocation(
            "fantasyweapons", "textures/models/armor/starlight_layer_2.png");

    /** Uniform render scale of the body. */
    private static final float SCALE = 1.1f;

    public GentlemanKnightRenderer(EntityRendererProvider.Context context) {
        // 0.6 is the shadow radius; the body itself is enlarged by SCALE in the scale override.
        super(context, new GentlemanKnightModel(RigLoader.load(RIG)), 0.6f);

        // The armor rig, cut down to the parts whose names start with "inner".
        this.m_115326_(new PlateLayer(this,
                new Overlay(RigLoader.load(ARMOR_RIG, bone -> bone.startsWith("inner")).layer().m_171564_()),
                STARLIGHT_INNER));

        // The same rig, cut down to the parts whose names start with "outer".
        this.m_115326_(new PlateLayer(this,
                new Overlay(RigLoader.load(ARMOR_RIG, bone -> bone.startsWith("outer")).layer().m_171564_()),
                STARLIGHT_OUTER));

        // Layers draw in the order they are added, so the glow goes over both plate layers and the
        // mark comes last.
        this.m_115326_(new GlowLayer(this));
        this.m_115326_(new MarkLayer(this));
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation(
                "fantasyweapons", "textures/entity/gentleman/" + name + ".png");
    }

    /** A bare model over an armor rig part; it takes its pose from the body model. */
    private static final class Overlay extends HierarchicalModel<GentlemanKnightEntity> {

        private final ModelPart root;

        Overlay(ModelPart root) {
            super(RenderType::m_110431_);
            this.root = root;
        }

        @Override
        public ModelPart m_142109_() {
            return this.root;
        }

        @Override
        public void m_6973_(GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount,
                float age, float headYaw, float headPitch) {
            // Posed by the body model, never by itself.
        }
    }

    /** Starlight plate, drawn only for the blessed look while he is visible. */
    private static final class PlateLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        private final Overlay model;
        private final ResourceLocation texture;

        PlateLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent,
                Overlay model, ResourceLocation texture) {
            super(parent);
            this.model = model;
            this.texture = texture;
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount, float partialTick,
                float age, float headYaw, float headPitch) {
            // The plates are skipped while he is invisible, as the glow is, so the blessed look
            // does not reveal him.
            if (knight.look() != GentlemanKnightEntity.Look.BLESSED || knight.m_20145_()) {
                return;
            }
            // Copy this frame's body pose, so the armor moves with him.
            this.m_117386_().copyPoseTo(this.model);
            // The overlay value is computed with zero white flash, so the plates still tint red on
            // hurt like the body.
            this.model.m_7695_(poseStack,
                    buffers.m_6299_(RenderType.m_110431_(this.texture)), light,
                    LivingEntityRenderer.m_115338_(knight, 0.0f), 1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /** Marks the lance tip for the local player while a charge is aimed at them. */
    private static final class MarkLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        MarkLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount, float partialTick,
                float age, float headYaw, float headPitch) {
            LocalPlayer me = Minecraft.m_91087_().f_91074_;
            KnightMove move = knight.move();
            // Matching on entity id means every other client skips the mark; the player alone sees
            // the charge aimed at them.
            if (me == null || knight.skillTarget() != me.m_19879_()
                    || move != KnightMove.CHARGE_WINDUP && move != KnightMove.CHARGE_RUN) {
                return;
            }

            // Pushed so the lance tip offset stays local to this layer and does not move layers
            // drawn after it.
            poseStack.m_85836_();
            this.m_117386_().lanceTip(poseStack);
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());

            // The outer size pulses over time.
            float pulse = 0.75f + 0.25f * (float) Math.sin(age * 0.9f);
            // At its smallest pulse of 0.75 the outer size is 0.4125, still above the 0.3 cut
            // below, so the alpha test always tells the two apart.
            for (float s : new float[] { 0.55f * pulse, 0.25f }) {
                // A larger faint shape, then a smaller bright one.
                float a = s > 0.3f ? 0.35f : 0.95f;
                cross(out, pose, s, 1.0f, 0.12f, 0.10f, a);
            }
            // Must pair with the push above, or the pose stack leaks a level each frame.
            poseStack.m_85849_();
        }

        /** Draws a star in three axis planes: each quad runs from the centre, in full colour, out to an
         *  edge midpoint and a corner, where it fades to transparent. */
        private static void cross(VertexConsumer out, Matrix4f pose, float s,
                float r, float g, float b, float a) {
            // Each ring lists the corners of a square of half-width s in one plane: XY, YZ and XZ.
            float[][][] rings = {
                    { { -s, -s, 0f }, { s, -s, 0f }, { s, s, 0f }, { -s, s, 0f } },
                    { { 0f, -s, -s }, { 0f, -s, s }, { 0f, s, s }, { 0f, s, -s } },
                    { { -s, 0f, -s }, { s, 0f, -s }, { s, 0f, s }, { -s, 0f, s } },
            };
            for (var ring : rings) {
                for (int i = 0; i < 4; i++) {
                    float[] p0 = ring[i];
                    // Wraps so the fourth edge closes back to the first corner.
                    float[] p1 = ring[(i + 1) % 4];
                    // Brightest at the centre, fading towards the outside.
                    out.m_252986_(pose, 0f, 0f, 0f).m_85950_(r, g, b, a).m_5752_();
                    // The centre is emitted twice to make the quad a triangle fan from the centre,
                    // since the buffer takes four vertices per face.
                    out.m_252986_(pose, 0f, 0f, 0f).m_85950_(r, g, b, a).m_5752_();
                    out.m_252986_(pose, (p0[0] + p1[0]) * 0.5f, (p0[1] + p1[1]) * 0.5f, (p0[2] + p1[2]) * 0.5f)
                            .m_85950_(r, g, b, 0f).m_5752_();
                    out.m_252986_(pose, p0[0], p0[1], p0[2]).m_85950_(r, g, b, 0f).m_5752_();
                }
            }
        }
    }

    /** Full-bright glow over the body in the blessed look. */
    private static final class GlowLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        GlowLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount, float partialTick,
                float age, float headYaw, float headPitch) {
            // The same gate as the plates, so the glow and the armor always show and hide
            // together.
            if (knight.look() != GentlemanKnightEntity.Look.BLESSED || knight.m_20145_()) {
                return;
            }
            // One slow breath every few seconds, brightening the whole glow.
            float breath = 0.75f + 0.25f * (float) Math.sin(age * 0.08f);
            // Light 0xF000F0 is full block and sky light, so the glow ignores the world's
            // lighting.
            this.m_117386_().m_7695_(poseStack,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0,
                    OverlayTexture.f_118083_, breath, breath, breath, 1.0f);
        }
    }

    @Override
    public ResourceLocation m_5478_(GentlemanKnightEntity knight) {
        return knight.look() == GentlemanKnightEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    @Override
    protected void m_7546_(GentlemanKnightEntity knight, PoseStack poseStack, float partialTick) {
        // Scales the body and every layer, since layers render inside this pose.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
    }

    @Override
    protected void m_7523_(GentlemanKnightEntity knight, PoseStack poseStack,
            float bob, float bodyYaw, float partialTick) {
        if (knight.courtRunning()) {
            float t = knight.courtTicks(partialTick);
            int k = CourtSweep.sweepAt(t, knight.courtCount());
            if (k >= 0) {
                // During a sweep the whole body turns to the sweep's current angle.
                double angle = CourtSweep.angle(knight.courtAngle(), k, t - CourtSweep.sweepStart(k));
                // The 90 degree offset turns the sweep's angle into a body yaw.
                bodyYaw = (float) angle - 90f;
            } else {
                // Winding up for the next sweep: turn back against its direction, eased over 16 ticks.
                int w = CourtSweep.windupAt(t, knight.courtCount());
                if (w >= 0) {
                    // The windup starts 16 ticks before the sweep does; into runs 0 to 16 across
                    // it.
                    float into = t - (CourtSweep.sweepStart(w) - 16);
                    float k01 = Math.min(1f, into / 16f);
                    // Smoothstep: at k01 = 0.5 the ease is 0.5, but the turn starts and ends at
                    // rest.
                    float ease = k01 * k01 * (3f - 2f * k01);
                    // At full ease the body sits 50 degrees back from the sweep's start angle,
                    // against its direction.
                    bodyYaw = (float) CourtSweep.startAngle(knight.courtAngle(), w) - 90f
                            - CourtSweep.direction(knight.courtAngle(), w) * 50f * ease;
                }
            }
        }
        // The yaw passed on is the adjusted one only while the court runs; otherwise the game's
        // own body yaw goes through unchanged.
        super.m_7523_(knight, poseStack, bob, bodyYaw, partialTick);
    }

    /** No sideways flip on death. */
    @Override
    protected float m_6441_(GentlemanKnightEntity knight) {
        // Zero disables the flip angle applied while dying.
        return 0.0f;
    }
}
