/*
 * Draws a gentleman mob from a rig file chosen by its moniker, scales it evenly, and adds a second
 * pass that redraws the posed model with a glow texture. The constructor loads the rig and hands
 * its baked root and named clips to Model, then registers Glow. Each frame, Model resets every
 * part, applies the loop clip, and then applies either an action clip or the idle and walk clips.
 * Clip timing and glow strength come from the entity's helpers, so the renderer keeps no
 * per-entity state.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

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
 * Renders a gentleman mob from its rig model, plus a glow layer whose
 * strength follows the entity's glow helper. The rig's animation tracks are
 * loaded as named {@link AnimationDefinition}s and sampled every frame.
 */
public final class GentlemanRigMobRenderer<T extends GentlemanRigMob>
        extends MobRenderer<T, GentlemanRigMobRenderer.Model<T>> {
    private final ResourceLocation texture;
    private final float scale;

    public GentlemanRigMobRenderer(EntityRendererProvider.Context context, String moniker,
                                   float modelScale, float shadowRadius) {
        // The shadow radius is multiplied by the model scale so the shadow matches the body; for
        // example, a radius of 0.5 at scale 2 gives 1.0.
        super(context, new Model<>(RigLoader.load(
                        "/assets/fantasyweapons/models/entity/gentleman_" + moniker + ".json")),
                shadowRadius * modelScale);
        this.texture = new ResourceLocation("fantasyweapons",
                "textures/entity/gentleman/" + moniker + ".png");
        this.scale = modelScale;
        this.m_115326_(new Glow<>(this, new ResourceLocation("fantasyweapons",
                "textures/entity/gentleman/" + moniker + "_glow.png")));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }

    @Override
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
        pose.m_85841_(scale, scale, scale);
    }

    public static final class Model<T extends GentlemanRigMob> extends HierarchicalModel<T> {
        /**
         * This scratch vector is shared by every instance and handed to each keyframe call, so no
         * vector is allocated per frame.
         */
        private static final Vector3f CACHE = new Vector3f();
        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // Every part is reset before any clip runs, because the keyframe sampler adds onto the
            // current pose; without the reset, offsets from earlier frames would pile up.
            root.m_171331_().forEach(ModelPart::m_233569_);
            // ageInTicks carries the partial tick, so subtracting the whole tick count leaves only
            // the fraction; for example, 105.4 minus 105 gives 0.4.
            float partial = ageInTicks - entity.f_19797_;

            // Loop: always applied first.
            AnimationDefinition loop = animations.get("loop");
            if (loop != null) {
                // Seconds are turned into the milliseconds the sampler expects, so 1.25 s becomes
                // 1250.
                KeyframeAnimations.m_232319_(this, loop, (long) (entity.loopSeconds(partial) * 1000f), 1f, CACHE);
            }

            // Action: semantic action -> clip, played over the loop when present.
            String action = entity.animation(entity.action());
            // A null name and a name with no matching clip both fall through to idle and walk.
            AnimationDefinition main = action == null ? null : animations.get(action);
            if (main != null) {
                KeyframeAnimations.m_232319_(this, main, (long) (entity.actionSeconds(partial) * 1000f), 1f, CACHE);
                // Returning here keeps idle and walk off an action clip, while the loop clip stays
                // underneath it.
                return;
            }

            // Idle / walk fallback when no action clip plays.
            AnimationDefinition idle = animations.get("idle");
            if (idle != null) {
                // At 50 ms per tick, 40 ticks sample the clip at 2000 ms.
                KeyframeAnimations.m_232319_(this, idle, (long) (ageInTicks * 50f), 1f, CACHE);
            }
            AnimationDefinition walk = animations.get("walk");
            if (walk != null) {
                // Walk is driven by limb swing rather than time, so its pace follows movement, and
                // it stacks on top of idle.
                this.m_267799_(walk, limbSwing, limbSwingAmount, 2.0f, 2.5f);
            }
        }
    }

    /** Draws the same model again at full brightness, tinted by the entity's glow strength. */
    private static final class Glow<T extends GentlemanRigMob> extends RenderLayer<T, Model<T>> {
        private final ResourceLocation texture;

        Glow(RenderLayerParent<T, Model<T>> parent, ResourceLocation texture) {
            super(parent);
            this.texture = texture;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            float glow = entity.glow(partialTick);
            // Any glow at or below 0.01 is skipped, as is any entity for which m_20145_ is true.
            if (glow <= 0.01f || entity.m_20145_()) {
                return;
            }
            // 0xF000F0 packs the highest block and sky light, so world light has no effect here;
            // glow fills all three colour channels, so a value of 0.5 draws the texture at half
            // strength.
            this.m_117386_().m_7695_(pose,
                    buffers.m_6299_(RenderType.m_110488_(texture)),
                    0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1f);
        }
    }
}
