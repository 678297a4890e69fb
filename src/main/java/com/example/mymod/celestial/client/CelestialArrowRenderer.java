/*
 * Draws a flying arrow entity as a glowing, untextured three-layer arrow with a textured, pulsing
 * trail, all turned to follow the entity's current velocity. The render method derives a yaw and a
 * pitch from the velocity, applies both rotations to the pose stack, and then draws the trail and
 * the three arrow layers in that one rotated frame. Each arrow layer is built from two four-sided
 * tapering segments and four fletching blades, and small vertex helpers write every vertex
 * straight into the buffers. The trail texture is also the texture reported for the entity.
 */
package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialArrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CelestialArrowRenderer extends EntityRenderer<CelestialArrowEntity>
{
    /**
     * Sampled by both trail quads and also returned as the entity's texture.
     */
    private static final ResourceLocation TRAIL_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/effect/celestial_arrow_trail.png");

    public CelestialArrowRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(CelestialArrowEntity arrow, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight)
    {
        Vec3 velocity = arrow.m_20184_();
        // A vanishing velocity is replaced by the unit vector (0, 0, 1), which makes both angles
        // below come out as zero instead of depending on rounding noise.
        if (velocity.m_82556_() < 1.0E-7)
        {
            velocity = new Vec3(0.0, 0.0, 1.0);
        }

        // Length of the velocity's two non-vertical components, used as the adjacent side for the
        // pitch angle.
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        // Heading in degrees from the two horizontal components; for example velocity (1, 0, 1)
        // gives atan2(1, 1) = 45 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
        // Elevation in degrees above the horizontal; velocity (0, 1, 1) gives horizontal 1 and
        // pitch 45, and straight up gives 90.
        float pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal));
        // Adding the partial tick lets the trail's pulse change smoothly between game ticks.
        float age = arrow.f_19797_ + partialTick;

        poseStack.m_85836_();
        // The yaw rotation is applied first and the negated pitch second, so the pitch tilts the
        // frame that has already been turned.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

        // The trail is drawn before the arrow body, in the same rotated frame but through its own
        // textured buffer.
        renderTrail(poseStack, buffers, age);

        // The matrix is taken after both rotations and shared by all three layers.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());

        // Three layers: dark outline, gold body, pale core.
        drawArrow(glow, matrix, 0.180F, 0.220F, 0.100F, 0.140F, 0.230F, 0.950F);
        // The shaft radius shrinks from 0.18 to 0.075 to 0.025, so each later, brighter layer sits
        // inside the one before it.
        drawArrow(glow, matrix, 0.075F, 0.095F, 1.000F, 0.830F, 0.320F, 1.000F);
        drawArrow(glow, matrix, 0.025F, 0.040F, 1.000F, 0.980F, 0.820F, 1.000F);

        poseStack.m_85849_();
        super.m_7392_(arrow, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * The pulse is 0.70 + 0.12 * sin(0.48 * age), which swings between 0.58 and 0.82 about every
     * 13.1 ticks; the second quad is turned 90 degrees inside its own saved pose and is narrower
     * (0.28 against 0.38) and dimmer (72 percent).
     */
    private static void renderTrail(PoseStack poseStack, MultiBufferSource buffers, float age)
    {
        float pulse = 0.70F + (float) Math.sin(age * 0.48F) * 0.12F;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(TRAIL_TEXTURE));
        drawTrailQuad(poseStack, consumer, 0.380F, pulse);
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        drawTrailQuad(poseStack, consumer, 0.280F, pulse * 0.72F);
        poseStack.m_85849_();
    }

    /**
     * A flat quad in the y = 0 plane that runs from z = -4.1 behind the arrow to z = 0.25; alpha
     * is 0 at the far end and the given value at the near end, so the trail fades out. u runs
     * across the width and v along the length.
     */
    private static void drawTrailQuad(PoseStack poseStack, VertexConsumer consumer, float halfWidth, float alpha)
    {
        PoseStack.Pose pose = poseStack.m_85850_();
        texturedVertex(consumer, pose, -halfWidth, 0.0F, -4.100F, 0.0F, 0.0F, 0.0F);
        texturedVertex(consumer, pose, halfWidth, 0.0F, -4.100F, 0.0F, 1.0F, 0.0F);
        texturedVertex(consumer, pose, halfWidth, 0.0F, 0.250F, alpha, 1.0F, 1.0F);
        texturedVertex(consumer, pose, -halfWidth, 0.0F, 0.250F, alpha, 0.0F, 1.0F);
    }

    private static void texturedVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float alpha, float u, float v)
    {
        // Every trail vertex gets the same warm tint, full-brightness light and a constant normal
        // along y; only the position, alpha and uv change.
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_85950_(1.0F, 0.86F, 0.42F, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * The shaft runs from z -1.95 to 0.78 and narrows to 72 percent of its radius. The head runs
     * from 0.70 to 1.78 and closes to a point, so it overlaps the shaft by 0.08. The fletching
     * radius is 2.45 times the shaft radius, for example 0.18 * 2.45 = 0.441 on the outer layer.
     */
    private static void drawArrow(VertexConsumer consumer, Matrix4f matrix, float shaftRadius, float headRadius,
            float red, float green, float blue, float alpha)
    {
        drawDiamond(consumer, matrix, -1.950F, 0.780F, shaftRadius, shaftRadius * 0.72F, red, green, blue, alpha);
        drawDiamond(consumer, matrix, 0.700F, 1.780F, headRadius, 0.0F, red, green, blue, alpha);
        drawFletching(consumer, matrix, -1.980F, shaftRadius * 2.45F, red, green, blue, alpha);
    }

    private static void drawDiamond(VertexConsumer consumer, Matrix4f matrix, float startZ, float endZ,
            float startRadius, float endRadius, float red, float green, float blue, float alpha)
    {
        // The four corners lie on the two cross axes at the given radius. When the end radius is
        // 0, all four end corners meet at one point and the segment becomes a pyramid.
        float[][] start = { { 0.0F, startRadius }, { startRadius, 0.0F }, { 0.0F, -startRadius },
                { -startRadius, 0.0F } };
        float[][] end = { { 0.0F, endRadius }, { endRadius, 0.0F }, { 0.0F, -endRadius },
                { -endRadius, 0.0F } };
        for (int side = 0; side < 4; side++)
        {
            // The modulo closes the ring, so side 3 joins back to corner 0.
            int next = (side + 1) % 4;
            // Each side sends one quad: two adjacent corners at startZ, then the same two corners
            // at endZ in reverse order, which keeps the winding consistent around the ring.
            vertex(consumer, matrix, start[side][0], start[side][1], startZ, red, green, blue, alpha);
            vertex(consumer, matrix, start[next][0], start[next][1], startZ, red, green, blue, alpha);
            vertex(consumer, matrix, end[next][0], end[next][1], endZ, red, green, blue, alpha);
            vertex(consumer, matrix, end[side][0], end[side][1], endZ, red, green, blue, alpha);
        }
    }

    private static void drawFletching(VertexConsumer consumer, Matrix4f matrix, float z, float radius,
            float red, float green, float blue, float alpha)
    {
        for (int side = 0; side < 4; side++)
        {
            // The four blades sit at 0, 90, 180 and 270 degrees.
            float angle = (float) (Math.PI * 0.5D * side);
            float x = (float) Math.cos(angle) * radius;
            float y = (float) Math.sin(angle) * radius;
            // Each blade is a quad whose last two vertices are the same point, so it draws as a
            // triangle. The triangle runs from the centre at z + 0.44 out to the rim at z + 0.10,
            // then back to a fully transparent centre point at z - 0.28.
            vertex(consumer, matrix, 0.0F, 0.0F, z + 0.44F, red, green, blue, alpha * 0.65F);
            vertex(consumer, matrix, x, y, z + 0.10F, red, green, blue, alpha);
            vertex(consumer, matrix, 0.0F, 0.0F, z - 0.28F, red, green, blue, 0.0F);
            vertex(consumer, matrix, 0.0F, 0.0F, z - 0.28F, red, green, blue, 0.0F);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
            float red, float green, float blue, float alpha)
    {
        // Writes only position and colour; unlike the trail vertices there is no uv, light or
        // normal.
        consumer.m_252986_(matrix, x, y, z).m_85950_(red, green, blue, alpha).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(CelestialArrowEntity entity)
    {
        return TRAIL_TEXTURE;
    }
}
