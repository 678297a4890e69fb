package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The lance mesh: loaded once from its rig file and drawn with its banner
 * parts turned and an optional glow layer.
 */
public final class LanceRig {
    public static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/gentleman/lance.png");
    public static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons",
            "textures/entity/gentleman/lance_glow.png");
    public static final ResourceLocation ICON = new ResourceLocation("fantasyweapons",
            "textures/item/we_can_change_everything.png");

    private static ModelPart root;
    private static ModelPart banner;
    private static ModelPart outer;

    private LanceRig() {
    }

    private static void ensure() {
        // Built lazily on the first draw and kept afterwards; the banner parts are looked up by
        // name from the rig file.
        if (root == null) {
            root = RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_lance.json")
                    .layer().m_171564_();
            ModelPart lance = root.m_171324_("lance");
            banner = lance.m_171324_("banner");
            outer = banner.m_171324_("banner_outer");
        }
    }

    /** Resets the pose, turns the banner parts by the given degrees, and draws the body plus its glow. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
            float bannerDeg, float outerDeg, float glow) {
        ensure();
        // Every part is reset to its initial pose each draw, so nothing carries over from one call
        // into the next.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Degrees turned to radians, which the model part expects.
        banner.f_104204_ = bannerDeg * ((float) Math.PI / 180F);
        outer.f_104204_ = outerDeg * ((float) Math.PI / 180F);
        root.m_104301_(pose,
                buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110452_(TEXTURE)),
                light, OverlayTexture.f_118083_);
        // A glow of 0.01 or less skips the extra layer pass entirely.
        if (glow > 0.01F) {
            // Glow layer at full brightness, tinted by the glow strength.
            root.m_104306_(pose,
                    buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
        }
    }

    /**
     * Moves the stack to the butt position, given in model pixels, and applies
     * the orientation basis.
     */
    public static void place(PoseStack pose, Vector3f butt, Matrix3f basis, float pixelsPerUnit) {
        // Butt is in model pixels; divided by pixelsPerUnit, so 16 pixels at 16 per unit moves one
        // unit.
        pose.m_252880_(butt.x / pixelsPerUnit, butt.y / pixelsPerUnit, butt.z / pixelsPerUnit);
        // Applied after the translation, so the basis turns the lance about its butt.
        pose.m_252931_(new Matrix4f(basis));
    }
}
