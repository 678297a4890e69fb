package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * The Gentleman's steed, rendered from a data-driven rig loaded through {@link RigLoader}.
 *
 * Every bone, texture UV and animation comes from {@code gentleman_steed.json}. Bones tagged with a
 * look are only drawn while the steed shows that look.
 */
public final class GentlemanSteedRenderer extends MobRenderer<GentlemanSteedEntity, GentlemanSteedRenderer.Model> {

    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_steed.json";

    private static final ResourceLocation WANDERER = texture("steed_wanderer");
    private static final ResourceLocation BLESSED = texture("steed_blessed");
    private static final ResourceLocation GLOW = texture("steed_blessed_glow");

    public GentlemanSteedRenderer(EntityRendererProvider.Context context) {
        // The rig is loaded once per renderer; 0.95 is the shadow radius passed to the mob
        // renderer.
        super(context, new Model(RigLoader.load(RIG)), 0.95f);
        m_115326_(new GlowLayer(this));
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/gentleman/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GentlemanSteedEntity steed) {
        return steed.look() == GentlemanSteedEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    @Override
    protected float m_6441_(GentlemanSteedEntity steed) {
        return 0f;
    }

    /**
     * Model built from the rig. Idle and carriage clips are chosen per look; the action clips are
     * shared by all looks.
     */
    public static final class Model extends HierarchicalModel<GentlemanSteedEntity> {

        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;
        private final List<LookPart> lookParts = new ArrayList<>();

        private record LookPart(ModelPart part, GentlemanSteedEntity.Look look) {
        }

        /** Built from a rig loaded by {@link RigLoader} rather than a layer definition. */
        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
            // Each look tag must name a Look constant in any case, or valueOf throws while the
            // model is built; tagged bones missing from the tree are skipped.
            rig.looks().forEach((bone, look) -> child(bone)
                    .ifPresent(part -> lookParts.add(new LookPart(part,
                            GentlemanSteedEntity.Look.valueOf(look.toUpperCase(Locale.ROOT))))));
        }

        private Optional<ModelPart> child(String name) {
            // Searches every part in the tree for a direct child with this name and returns the
            // first match, so a duplicated bone name binds only one part.
            return root.m_171331_().filter(part -> part.m_233562_(name))
                    .findFirst().map(part -> part.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(GentlemanSteedEntity steed, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Reset first, or a part posed by one animation keeps that pose into the next.
            root.m_171331_().forEach(ModelPart::m_233569_);

            GentlemanSteedEntity.Look look = steed.look();
            for (LookPart lookPart : lookParts) {
                // Tagged bones are shown only for their own look; untagged bones are never hidden
                // here.
                lookPart.part().f_104207_ = lookPart.look() == look;
            }

            String suffix = look.name().toLowerCase(Locale.ROOT);
            // Partial tick recovered from the age, so action clips advance smoothly between ticks.
            float partial = ageInTicks - steed.f_19797_;
            // Action clips run on the steed's own action clock, scaled to milliseconds for the
            // keyframe sampler.
            long actionMillis = (long) (steed.actionSeconds(partial) * 1000f);

            // 1 walk, 2 gallop, 3 rear, 4 leap; anything else idles.
            switch (steed.action()) {
                // Looping clips use age in ticks times 50, since one tick is 50 ms; at age 40 the
                // clip sits at 2000 ms.
                case GentlemanSteedEntity.WALK -> {
                    // Carriage pose plus the walk cycle driven by limb swing.
                    play("carriage_" + suffix, (long) (ageInTicks * 50f));
                    AnimationDefinition walk = animations.get("walk");
                    if (walk != null) {
                        // Walk is sampled from limb swing rather than time, so it speeds up and
                        // slows with movement.
                        m_267799_(walk, limbSwing, limbSwingAmount, 1.6f, 1.7f);
                    }
                }
                case GentlemanSteedEntity.GALLOP -> {
                    play("carriage_" + suffix, (long) (ageInTicks * 50f));
                    // Gallop is layered after the carriage pose, so where both animate a bone the
                    // gallop is applied on top.
                    play("gallop", actionMillis);
                }
                case GentlemanSteedEntity.REAR -> play("rear", actionMillis);
                case GentlemanSteedEntity.LEAP -> play("leap", actionMillis);
                default -> play("idle_" + suffix, (long) (ageInTicks * 50f));
            }
        }

        private void play(String name, long millis) {
            AnimationDefinition definition = animations.get(name);
            if (definition != null) {
                // A clip name absent from the rig is skipped quietly, leaving the reset pose.
                KeyframeAnimations.m_232319_(this, definition, millis, 1f, CACHE);
            }
        }

        /**
         * One shared scratch vector; it assumes models are animated on a single thread, one at a
         * time.
         */
        private static final Vector3f CACHE = new Vector3f();
    }

    /**
     * Full-bright emissive overlay for the blessed look, skipped while the steed is invisible.
     */
    private static final class GlowLayer extends RenderLayer<GentlemanSteedEntity, Model> {

        GlowLayer(RenderLayerParent<GentlemanSteedEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                           GentlemanSteedEntity steed, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Only the blessed look glows, and never while invisible, so the glow cannot betray a
            // hidden steed.
            if (steed.look() != GentlemanSteedEntity.Look.BLESSED || steed.m_20145_()) {
                return;
            }
            // A slow pulse in brightness.
            float breath = 0.7f + 0.3f * (float) Math.sin(ageInTicks * 0.08f);
            // The emissive type ignores scene lighting; with the pulse, brightness swings between
            // 0.4 and 1.0.
            VertexConsumer out = buffers.m_6299_(RenderType.m_110488_(GLOW));
            // 15728880 is full-bright packed light.
            m_117386_().m_7695_(poseStack, out, 15728880,
                    OverlayTexture.f_118083_, breath, breath, breath, 1f);
        }
    }
}
