package com.example.mymod.codex.client.tome;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renders legend figures with the vanilla entity models: whole puppet entities, or a single part
 * of a hierarchical model. Puppets are cached per key and dropped when the client level changes.
 */
final class LegendModel {

    private static final Map<String, LivingEntity> PUPPETS = new HashMap<>();
    @Nullable
    private static Level puppetLevel;

    private LegendModel() {
    }

    /** A cached puppet for the key, or null without a world or when the factory throws. */
    @Nullable
    static LivingEntity puppet(String key, Function<Level, LivingEntity> factory) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        // The cached entities belong to one level, so a level change clears them before any
        // lookup.
        if (puppetLevel != mc.f_91073_) {
            PUPPETS.clear();
            puppetLevel = mc.f_91073_;
        }
        // A factory that throws or returns null caches nothing, so it is tried again on the next
        // call.
        return PUPPETS.computeIfAbsent(key, k -> {
            try {
                return factory.apply(mc.f_91073_);
            } catch (RuntimeException e) {
                return null;
            }
        });
    }

    /**
     * Draws the model part at the end of {@code path}. The model is posed at {@code time}, the part's
     * own offset and rotation are zeroed for the draw and restored afterwards, and the part is drawn
     * around {@code (centreX, centreY)}. False when the renderer has no hierarchical model, the path
     * names no such part, or drawing throws.
     */
    static boolean drawPart(GuiGraphics graphics, LivingEntity entity, List<String> path,
                            float cx, float cy, float scale, float attitude, float swing,
                            float centreX, float centreY, float time) {
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderer renderer = mc.m_91290_().m_114382_(entity);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)
                || !(living.m_7200_() instanceof HierarchicalModel model)) {
            return false;
        }
        ModelPart part = model.m_142109_();
        for (String segment : path) {
            if (!part.m_233562_(segment)) {
                return false;
            }
            part = part.m_171324_(segment);
        }
        // The tick count is set from time so the model's animation is posed for that moment.
        entity.f_19797_ = (int) time;
        model.m_6973_(entity, 0f, 0f, time, 0f, 0f);
        PartPose saved = part.m_171308_();
        // Zeroing the part's offset and rotation draws it about its own pivot; the saved pose is
        // put back in finally so the live model is left unchanged.
        part.m_104227_(0f, 0f, 0f);
        part.m_171327_(0f, 0f, 0f);
        ResourceLocation texture = renderer.m_5478_(entity);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 150f);
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(attitude));   // roll
        pose.m_252781_(Axis.f_252436_.m_252977_(swing));       // turn
        // The centre is in model units, 16 per block.
        pose.m_252880_(-centreX / 16f, -centreY / 16f, 0f);
        Lighting.m_166384_();
        try {
            part.m_104301_(pose, graphics.m_280091_().m_6299_(RenderType.m_110458_(texture)),
                    15728880, OverlayTexture.f_118083_);
            graphics.m_280262_();
        } catch (RuntimeException e) {
            return false;
        } finally {
            part.m_171322_(saved);
            pose.m_85849_();
            Lighting.m_84931_();
        }
        return true;
    }

    /**
     * Draws an entity the way the inventory screen draws a player: feet at {@code (cx, footY)} in the
     * current GUI pose, figure yawed {@code yaw} degrees, tilted {@code pitch} degrees. With
     * {@code silhouette} the body draws in flat black.
     */
    static void draw(GuiGraphics graphics, LivingEntity entity, float cx, float footY,
                     float scale, float yaw, float pitch, float time, boolean silhouette) {
        Minecraft mc = Minecraft.m_91087_();
        // Every body, head and previous-tick yaw is set to the same value so the figure shows no
        // interpolated turn.
        float body = 180f + yaw;   // 180 faces the camera
        entity.f_19797_ = (int) time;
        entity.m_146922_(body);
        entity.f_19859_ = body;
        entity.f_20884_ = body;
        entity.f_20883_ = body;
        entity.f_20886_ = body;
        entity.f_20885_ = body;
        entity.m_146926_(0f);
        entity.f_19860_ = 0f;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, footY, 150f);
        // The negative z scale flips depth to match the GUI projection.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        Quaternionf spin = Axis.f_252403_.m_252977_(180f);  // entity models stand y-up, the GUI's y runs down
        Quaternionf keel = Axis.f_252529_.m_252977_(pitch);
        spin.mul(keel);
        pose.m_252781_(spin);
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // The camera orientation is the inverse of the pitch, so billboarded parts such as name
        // tags face the viewer.
        keel.conjugate();
        dispatcher.m_252923_(keel);
        dispatcher.m_114468_(false);        // no shadow in the book
        if (silhouette) {
            // The black shader colour must be reset in finally, or every later GUI draw would also
            // come out black.
            RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
        }
        try {
            RenderSystem.runAsFancy(() ->
                    dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0f, mc.m_91296_(), pose,
                            graphics.m_280091_(), 15728880));
            graphics.m_280262_();
        } catch (RuntimeException e) {
            // An entity that fails to render is skipped.
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Shadows are turned back on because the dispatcher is shared with world rendering.
            dispatcher.m_114468_(true);
            pose.m_85849_();
            Lighting.m_84931_();
        }
    }
}
