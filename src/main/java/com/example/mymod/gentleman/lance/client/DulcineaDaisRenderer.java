/*
 * Draws the dais as a 3-by-3 box with no bottom face: a top quad plus four walls, each in its own
 * texture's buffer. Its height grows with the entity's rise on a cubic ease-out, and its alpha
 * drops as it fades. All vertices are white apart from alpha and share one packed light value.
 * Once fully faded, nothing is drawn.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The dais, drawn as a textured box: a top quad and four walls. It grows
 * up to full height as it rises and fades out through its alpha.
 */
public final class DulcineaDaisRenderer extends EntityRenderer<DulcineaDaisEntity> {
    private static final ResourceLocation TOP = new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dais_top.png");
    private static final ResourceLocation SIDE = new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dais_side.png");
    private static final float HALF = 1.5F;
    private static final float HEIGHT = 2.0F;

    public DulcineaDaisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(DulcineaDaisEntity dais, float yaw, float partial, PoseStack pose, MultiBufferSource bufs, int light) {
        float fade = dais.faded(partial);
        // A fully faded dais returns before drawing any geometry and before the base renderer's
        // pass.
        if (fade >= 1.0F) return;
        float rise = dais.risen(partial);
        // Cubic ease-out of the rise: rise 0.5 gives 1 − 0.125 = 0.875 of HEIGHT, so 1.75 blocks;
        // rise 1 gives the full 2.0.
        float grownHeight = HEIGHT * (1.0F - (1.0F - rise) * (1.0F - rise) * (1.0F - rise));
        // Truncated to an int, so fade 0.25 gives 255 × 0.75 = 191.25, which becomes 191.
        int alpha = (int) (255.0F * (1.0F - fade));
        // Full block light and at least 12 sky light, so the dais never
        // draws dark.
        int packed = LightTexture.m_109885_(15, Math.max(LightTexture.m_109894_(light), 12));

        // Paired with the pop after the walls, so the pose stack is left as it was found before
        // the base renderer draws.
        pose.m_85836_();
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // Top face.
        VertexConsumer top = bufs.m_6299_(RenderType.m_110473_(TOP));
        vertex(top, m, n, -HALF, grownHeight, -HALF, 0f, 0f, alpha, packed, 0f, 1f, 0f);
        vertex(top, m, n, -HALF, grownHeight, HALF, 0f, 1f, alpha, packed, 0f, 1f, 0f);
        vertex(top, m, n, HALF, grownHeight, HALF, 1f, 1f, alpha, packed, 0f, 1f, 0f);
        vertex(top, m, n, HALF, grownHeight, -HALF, 1f, 0f, alpha, packed, 0f, 1f, 0f);
        // Four walls, u along each wall, v from the rim down to half the
        // current height.
        VertexConsumer side = bufs.m_6299_(RenderType.m_110473_(SIDE));
        // Each wall's texture runs from v 0 at the rim down to half the grown height, so a
        // full-height wall spans v 0 to 1. A shorter wall shows only the part of the texture
        // nearest the rim.
        float ring = 0f;
        float mid = grownHeight / 2f;
        // Each row holds a start corner x and z, an end corner x and z, and the outward normal's x
        // and z. The four rows face −z, +x, +z and −x.
        float[][] walls = {
                {-HALF, -HALF, HALF, -HALF, 0f, -1f},
                {HALF, -HALF, HALF, HALF, 1f, 0f},
                {HALF, HALF, -HALF, HALF, 0f, 1f},
                {-HALF, HALF, -HALF, -HALF, -1f, 0f},
        };
        for (float[] wall : walls) {
            vertex(side, m, n, wall[0], grownHeight, wall[1], 0f, ring, alpha, packed, wall[4], 0f, wall[5]);
            vertex(side, m, n, wall[2], grownHeight, wall[3], 1f, ring, alpha, packed, wall[4], 0f, wall[5]);
            vertex(side, m, n, wall[2], 0f, wall[3], 1f, mid, alpha, packed, wall[4], 0f, wall[5]);
            vertex(side, m, n, wall[0], 0f, wall[1], 0f, mid, alpha, packed, wall[4], 0f, wall[5]);
        }
        pose.m_85849_();
        super.m_7392_(dais, yaw, partial, pose, bufs, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float v, int alpha,
                               int packed, float nx, float ny, float nz) {
        // The calls follow the vertex format's order: position through the pose matrix, color,
        // texture coordinates, overlay, light, then the normal, and the chain ends by closing the
        // vertex.
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(packed).m_252939_(n, nx, ny, nz).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(DulcineaDaisEntity dais) {
        return TOP;
    }
}
