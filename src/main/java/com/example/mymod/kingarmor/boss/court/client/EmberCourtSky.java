/*
 * Draws a custom sky, fog colour and lightmap for the court area of the NewKingArena dimension,
 * and hands control back to the default End sky everywhere else. inCourt() is checked separately
 * by each override on every call, so the court look switches on and off as the camera crosses the
 * radius. renderSky sets GL state once, then draws in order: the gradient dome, the star field,
 * and a falling star. The dome, the stars and the falling star each fill and upload their own
 * QUADS buffer, and all three share the shader set beforehand. The star field is built once in a
 * static block and shared by every frame.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Ember Court's own sky. While the camera is inside the court it
 * replaces the default End sky: a vertical gradient dome (dark overhead to a
 * violet horizon, with a warm ember band toward the north), 1100 fixed stars,
 * and an occasional falling star. Outside the court radius the default sky
 * is left untouched.
 */
public final class EmberCourtSky extends DimensionSpecialEffects {
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "new_king_arena");

    /**
     * Compared squared against the horizontal camera offset, so camera height never matters.
     */
    private static final double COURT_RANGE = 190.0D;
    private static final int STARS = 1100;
    /** x y z size twinkle-phase warmth, per star */
    private static final float[] STAR = new float[STARS * 6];

    private static final float[] ZENITH = {0.018F, 0.024F, 0.062F};
    private static final float[] HORIZON = {0.075F, 0.062F, 0.120F};
    private static final float[] EMBER = {0.30F, 0.10F, 0.06F};

    static {
        // Fixed star field; every third star is pulled toward the plane
        // perpendicular to band, forming a denser strip across the sky.
        java.util.Random rand = new java.util.Random(49319L);
        org.joml.Vector3f band = new org.joml.Vector3f(0.35F, 0.25F, 0.90F).normalize();
        for (int i = 0; i < STARS; i++) {
            org.joml.Vector3f d;
            do {
                // Adding 0.02 to the absolute value of a Gaussian biases the y component upward,
                // so most draws already land above the horizon.
                d = new org.joml.Vector3f((float) rand.nextGaussian(), 0.02F + (float) Math.abs(rand.nextGaussian()), (float) rand.nextGaussian()).normalize();
                if (i % 3 == 0) {
                    float off = d.dot(band);
                    // Removes 85% of the component along band. A star lying exactly along band
                    // keeps only 15% of that offset before renormalising, which squeezes these
                    // stars toward the strip.
                    d.sub(new org.joml.Vector3f(band).mul(off * 0.85F)).normalize();
                }
            } while (d.y < 0.03F);
            STAR[i * 6] = d.x;
            STAR[i * 6 + 1] = d.y;
            STAR[i * 6 + 2] = d.z;
            float bright = rand.nextFloat();
            // Size ranges from 0.10 to 0.42. bright = 0.5 gives 0.10 + 0.125 × 0.32 = 0.14.
            STAR[i * 6 + 3] = 0.10F + bright * bright * bright * 0.32F; // mostly faint, a few bright
            STAR[i * 6 + 4] = rand.nextFloat() * 6.28F;
            STAR[i * 6 + 5] = rand.nextFloat();                          // warmth
        }
    }

    public EmberCourtSky() {
        // Declares the End sky type, which is the sky that renders whenever renderSky returns
        // false outside the court.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.END, true, false);
    }

    public static boolean inCourt() {
        Minecraft mc = Minecraft.m_91087_();
        // No level, or any other dimension, counts as outside.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            return false;
        }
        BlockPos c = NewKingArena.centerForSlot(-1);
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        double dx = cam.f_82479_ - c.m_123341_();
        double dz = cam.f_82481_ - c.m_123343_();
        // Example: a camera offset of 150 on x and 120 on z gives 22500 + 14400 = 36900, which is
        // not below 36100, so it counts as outside.
        return dx * dx + dz * dz < COURT_RANGE * COURT_RANGE;
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // Inside the court, the fog colour is the dome's horizon colour and the incoming colour
        // and brightness are ignored. Outside, the incoming colour is scaled by 0.15.
        return inCourt() ? new Vec3(HORIZON[0], HORIZON[1], HORIZON[2]) : fogColor.m_82490_(0.15F);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        return null;
    }

    /**
     * Inside the court the lightmap is replaced: with no block light the
     * color is a cool violet-grey floor, and as block light rises it blends
     * toward the incoming color, slightly warmed.
     */
    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                     float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        if (!inCourt()) {
            return;
        }
        // pixelX is read as the block-light level 0..15.
        float block = pixelX / 15.0F;
        // The square root lifts low light levels. pixelX 4 gives 0.267, then k of about 0.52, so
        // even dim blocks move halfway off the floor colour.
        float k = (float) Math.sqrt(block);
        float nr = 0.36F, ng = 0.38F, nb = 0.52F; // court ambient floor
        // Scales red up and blue down, which warms the incoming colour.
        float wr = colors.x() * 1.02F, wg = colors.y() * 0.92F, wb = colors.z() * 0.78F;
        colors.set(Mth.m_14179_(k, nr, wr), Mth.m_14179_(k, ng, wg), Mth.m_14179_(k, nb, wb));
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        if (!inCourt()) {
            // Returning false leaves the default sky to draw. Returning true means it was drawn
            // here.
            return false;
        }
        Matrix4f m = poseStack.m_85850_().m_252922_();
        float time = ticks + partialTick;
        FogRenderer.m_109017_();
        // The sky is drawn without writing depth, so it never hides world geometry drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);
        dome(m);
        RenderSystem.enableBlend();
        // Source alpha with ONE as the destination factor adds star colour onto the dome instead
        // of covering it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Stars and streaks are built with no consistent winding, so culling is turned off while
        // they draw and restored right after.
        RenderSystem.disableCull();
        stars(m, time);
        fallingStar(m, time);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        // Restores fog through the supplied callback after the fog call made before drawing.
        setupFog.run();
        return true;
    }

    private static void dome(Matrix4f m) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int rings = 12;
        int segments = 40;
        for (int i = 0; i < rings; i++) {
            // 12 rings of 10 degrees each span −30 to 90 degrees of elevation. Ring 0 covers −30
            // to −20, so the dome also wraps below the horizon.
            float e0 = -30.0F + 120.0F * i / rings;
            float e1 = -30.0F + 120.0F * (i + 1) / rings;
            for (int j = 0; j < segments; j++) {
                // 40 segments give 9-degree slices, for 480 quads in total.
                float a0 = 6.2831855F * j / segments;
                float a1 = 6.2831855F * (j + 1) / segments;
                domeVertex(b, m, e0, a0);
                domeVertex(b, m, e0, a1);
                domeVertex(b, m, e1, a1);
                domeVertex(b, m, e1, a0);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void domeVertex(BufferBuilder b, Matrix4f m, float elevation, float azimuth) {
        // Caps the top ring at 89.9 degrees so the top edge stops just short of the pole.
        float el = Math.min(elevation, 89.9F) * (float) (Math.PI / 180.0D);
        float x = Mth.m_14089_(el) * Mth.m_14089_(azimuth);
        float y = Mth.m_14031_(el);
        float z = Mth.m_14089_(el) * Mth.m_14031_(azimuth);
        // Below the horizon, the elevation is clamped to 0, so the colour stays at HORIZON. At
        // 22.5 degrees, k = sqrt(0.25) = 0.5.
        float k = (float) Math.pow(Mth.m_14036_(elevation / 90.0F, 0.0F, 1.0F), 0.5D);
        float r = Mth.m_14179_(k, HORIZON[0], ZENITH[0]);
        float g = Mth.m_14179_(k, HORIZON[1], ZENITH[1]);
        float bl = Mth.m_14179_(k, HORIZON[2], ZENITH[2]);
        // ember band: warmth toward the north side, thinning upward
        float north = Math.max(0.0F, -z) * (1.0F - Mth.m_14036_(elevation / 18.0F, 0.0F, 1.0F));
        r += EMBER[0] * north * 0.35F;
        g += EMBER[1] * north * 0.35F;
        bl += EMBER[2] * north * 0.35F;
        // Vertices sit at radius 100 around the camera.
        b.m_252986_(m, x * 100.0F, y * 100.0F, z * 100.0F).m_85950_(r, g, bl, 1.0F).m_5752_();
    }

    private static void stars(Matrix4f m, float time) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < STARS; i++) {
            org.joml.Vector3f d = new org.joml.Vector3f(STAR[i * 6], STAR[i * 6 + 1], STAR[i * 6 + 2]);
            float size = STAR[i * 6 + 3];
            // Each star's phase comes from the table. i % 7 picks one of seven speeds, from 0.05
            // to 0.122 per tick, so neighbouring stars drift out of step.
            float twinkle = 0.72F + 0.28F * Mth.m_14031_(time * (0.05F + (i % 7) * 0.012F) + STAR[i * 6 + 4]);
            // Stars fade near the horizon: full strength from y 0.2 upward, and a factor of 0.15
            // at the lowest allowed y of 0.03.
            float a = twinkle * Mth.m_14036_(d.y * 5.0F, 0.0F, 1.0F) * (0.55F + size * 1.4F);
            float warm = STAR[i * 6 + 5];
            float r = Mth.m_14179_(warm, 0.78F, 1.0F);
            float g = Mth.m_14179_(warm, 0.86F, 0.90F);
            float bl = Mth.m_14179_(warm, 1.0F, 0.78F);
            // Alpha can exceed 1, since size 0.42 gives a factor of 1.138, so it is capped here.
            quad(b, m, d, size, r, g, bl, Math.min(1.0F, a));
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** One streak every ~43s of client time: a short additive beam with a tail. */
    private static void fallingStar(Matrix4f m, float time) {
        float period = 860.0F;
        // The period is 860 ticks. At time 1730, n = 2 and the remainder is 10, so t ≈ 0.385 and
        // the streak is drawn. At 1750, t ≈ 1.15 and nothing is drawn.
        int n = (int) (time / period);
        float t = (time - n * period) / 26.0F; // 26-tick flight
        if (t > 1.0F) {
            return;
        }
        // Seeding from n keeps the same path on every frame of one period and picks a new one for
        // the next.
        java.util.Random rand = new java.util.Random(n * 7919L + 17L);
        float az = rand.nextFloat() * 6.2831855F;
        float el = 0.45F + rand.nextFloat() * 0.6F;
        org.joml.Vector3f start = new org.joml.Vector3f(Mth.m_14089_(el) * Mth.m_14089_(az), Mth.m_14031_(el), Mth.m_14089_(el) * Mth.m_14031_(az));
        org.joml.Vector3f dir = new org.joml.Vector3f(-Mth.m_14031_(az), -0.55F, Mth.m_14089_(az)).normalize();
        // The head advances up to 0.55 along dir, then is pushed back onto the unit sphere.
        org.joml.Vector3f head = new org.joml.Vector3f(start).add(new org.joml.Vector3f(dir).mul(0.55F * t)).normalize();
        // The tail trails 0.20 behind at t = 0, shrinking to 0.12 at t = 1.
        org.joml.Vector3f tail = new org.joml.Vector3f(head).sub(new org.joml.Vector3f(dir).mul(0.12F + 0.08F * (1.0F - t))).normalize();
        float fade = Mth.m_14031_(t * (float) Math.PI);
        org.joml.Vector3f side = new org.joml.Vector3f(head).cross(dir).normalize().mul(0.35F);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        org.joml.Vector3f h = new org.joml.Vector3f(head).mul(100.0F);
        org.joml.Vector3f tl = new org.joml.Vector3f(tail).mul(100.0F);
        b.m_252986_(m, h.x + side.x, h.y + side.y, h.z + side.z).m_85950_(1.0F, 0.95F, 0.85F, 0.9F * fade).m_5752_();
        b.m_252986_(m, h.x - side.x, h.y - side.y, h.z - side.z).m_85950_(1.0F, 0.95F, 0.85F, 0.9F * fade).m_5752_();
        // Both tail vertices share one point and have zero alpha, so the beam tapers to nothing
        // behind the head.
        b.m_252986_(m, tl.x, tl.y, tl.z).m_85950_(1.0F, 0.80F, 0.60F, 0.0F).m_5752_();
        b.m_252986_(m, tl.x, tl.y, tl.z).m_85950_(1.0F, 0.80F, 0.60F, 0.0F).m_5752_();
        // Adds a glow quad of size 0.5 at the head, on top of the beam.
        quad(b, m, head, 0.5F, 1.0F, 0.95F, 0.85F, 0.8F * fade);
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** A small camera-facing quad at sky distance along unit direction dir. */
    private static void quad(BufferBuilder b, Matrix4f m, org.joml.Vector3f dir, float size,
                             float r, float g, float bl, float a) {
        org.joml.Vector3f d = new org.joml.Vector3f(dir).normalize();
        org.joml.Vector3f u = new org.joml.Vector3f(0.0F, 1.0F, 0.0F).cross(d);
        // Looking straight up or down, the cross product with up is nearly zero, so the x axis is
        // used instead.
        if (u.lengthSquared() < 1.0E-4F) {
            u.set(1.0F, 0.0F, 0.0F);
        }
        u.normalize().mul(size);
        org.joml.Vector3f v = new org.joml.Vector3f(d).cross(u).normalize().mul(size);
        // d is a local copy, so scaling it leaves the caller's vector unchanged.
        org.joml.Vector3f c = d.mul(100.0F);
        b.m_252986_(m, c.x - u.x - v.x, c.y - u.y - v.y, c.z - u.z - v.z).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x + u.x - v.x, c.y + u.y - v.y, c.z + u.z - v.z).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x + u.x + v.x, c.y + u.y + v.y, c.z + u.z + v.z).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x - u.x + v.x, c.y - u.y + v.y, c.z - u.z + v.z).m_85950_(r, g, bl, a).m_5752_();
    }
}
