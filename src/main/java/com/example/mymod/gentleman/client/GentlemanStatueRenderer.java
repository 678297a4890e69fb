/*
 * Draws the statue from one fixed rig, scaled by 1.4 and lit at block level 15, with a glow layer
 * that brightens and dims over time. At construction, Model finds each bone named in the rig's
 * looks and stores it with its look name. Each frame, it resets all parts, shows only the bones
 * whose look name equals the statue's lowercased virtue, and applies the idle clip if the rig has
 * one. Glow then redraws the posed model with the glow texture.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Renders the statue from its rig model. Emblem bones named by the rig's looks
 * are shown only when they match the statue's virtue, and a pulsing glow layer
 * is drawn over the model.
 */
public final class GentlemanStatueRenderer
        extends MobRenderer<GentlemanStatueEntity, GentlemanStatueRenderer.Model> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");
    private static final float SCALE = 1.4f;

    public GentlemanStatueRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(RigLoader.load(
                "/assets/fantasyweapons/models/entity/gentleman_statue.json")), 0f);
        this.m_115326_(new Glow(this));
    }

    @Override
    public ResourceLocation m_5478_(GentlemanStatueEntity statue) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(GentlemanStatueEntity statue, PoseStack pose, float partialTick) {
        pose.m_85841_(SCALE, SCALE, SCALE);
    }

    /** Always full block light. */
    @Override
    protected int m_6086_(GentlemanStatueEntity statue, BlockPos pos) {
        return 15;
    }

    @Override
    protected float m_6441_(GentlemanStatueEntity statue) {
        return 0f;
    }

    /** The statue model: the idle clip plus the emblems' visibility for this statue's virtue. */
    public static final class Model extends HierarchicalModel<GentlemanStatueEntity> {
        private static final Vector3f CACHE = new Vector3f();
        private final ModelPart root;
        private final AnimationDefinition idle;
        /**
         * These are parallel lists: index i in emblems and in emblemNames refers to the same bone,
         * and each array holds exactly one part.
         */
        private final List<ModelPart[]> emblems = new ArrayList<>();
        private final List<String> emblemNames = new ArrayList<>();

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            Map<String, AnimationDefinition> animations = rig.animations();
            this.idle = animations.get("idle");
            // A look whose bone is not found in the baked tree is dropped, so both lists hold only
            // parts that exist.
            rig.looks().forEach((bone, look) ->
                    child(bone).ifPresent(part -> {
                        emblems.add(new ModelPart[]{part});
                        emblemNames.add(look);
                    }));
        }

        private Optional<ModelPart> child(String name) {
            // Scans every part for one with a direct child of this name and returns that child; if
            // several parts have such a child, only the first found is used.
            return root.m_171331_().filter(part -> part.m_233562_(name))
                    .findFirst()
                    .map(part -> part.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(GentlemanStatueEntity statue, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Resetting first makes the idle clip start from the rest pose each frame instead of
            // adding to the last frame's offsets.
            root.m_171331_().forEach(ModelPart::m_233569_);
            // Lowercasing with the root locale keeps the match independent of the user's language
            // settings.
            String virtue = statue.virtue().name().toLowerCase(Locale.ROOT);
            for (int i = 0; i < emblems.size(); i++) {
                // Visibility is set both on and off every frame, because one model serves every
                // statue; otherwise an emblem shown for one virtue would stay visible on statues
                // of other virtues.
                emblems.get(i)[0].f_104207_ = emblemNames.get(i).equals(virtue);
            }
            if (idle != null) {
                // At 50 ms per tick, 20 ticks sample the clip at 1000 ms.
                KeyframeAnimations.m_232319_(this, idle, (long) (ageInTicks * 50f), 1f, CACHE);
            }
        }
    }

    /** Full-bright glow layer that slowly pulses. */
    private static final class Glow extends RenderLayer<GentlemanStatueEntity, Model> {
        Glow(RenderLayerParent<GentlemanStatueEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                           GentlemanStatueEntity statue, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Brightness swings between 0.4 and 1.0 around 0.7; at 0.1 radians per tick, one cycle
            // takes about 63 ticks, roughly three seconds.
            float breathe = 0.7f + 0.3f * (float) Math.sin(ageInTicks * 0.1f);
            // The pulse value fills all three colour channels with alpha 1, and full packed light
            // keeps the pass independent of the light around the statue.
            this.m_117386_().m_7695_(pose,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    0xF000F0, OverlayTexture.f_118083_, breathe, breathe, breathe, 1f);
        }
    }
}
