package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A giant, tinted silhouette of the King drawn in the sky behind the arena, with a backlight
 * halo and glowing eyes.
 *
 * <p>Render-only: the King is a client-side puppet entity that is posed and drawn, but never
 * added to the level.</p>
 */
final class GentlemanKingShadow {

    /** How far behind the arena centre the King stands. */
    private static final double DISTANCE = 280.0;
    /** How far below the arena centre the King stands. */
    private static final double SUNK = 191.0 + 20.0;

    /** Distance and depth while the King looms closer. */
    private static final double LOOM_DISTANCE = 255.0;
    private static final double LOOM_SUNK = 183.0 + 20.0;
    /** Forward lean in degrees at full loom. */
    private static final float LOOM_LEAN = 8.0F;
    /** Backward lean in degrees at full dispel. */
    private static final float RECOIL = 16.0F;

    private static final float SCALE = 163.0F;

    /** Ring radii of the overlapping passes: a centre pass plus six around each further ring. */
    private static final float[] RINGS = {0.0F, 1.6F, 3.2F};
    private static final int RING_STEPS = 6;

    /** Eye positions in model units, before scaling. */
    private static final Vec3[] EYES = {new Vec3(0.13, 1.88, 0.36), new Vec3(-0.13, 1.88, 0.36)};

    private GentlemanKingShadow() {}

    static void render(PoseStack pose, Camera camera, GentlemanSkyTimeline.Sky sky, float partial,
            float time) {
        if (sky.shadow() <= 0.01f) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        NewKingBossEntity king = puppet(mc);
        if (king == null) {
            return;
        }

        Vec3 cam = camera.m_90583_();
        Vec3 centre = arenaCentre(mc, cam);
        float loom = sky.loom();

        // Position relative to the camera.
        Vec3 at = centre.m_82520_(0.0,
                -Mth.m_14139_(loom, SUNK, LOOM_SUNK),
                -Mth.m_14139_(loom, DISTANCE, LOOM_DISTANCE))
                .m_82546_(cam);
        // Lean may go negative once the dispel outweighs the loom.
        float lean = LOOM_LEAN * loom - RECOIL * sky.dispel();

        // A slow swell of the scale: 0.4% at rest, up to 1% at full loom, and also faster while
        // looming.
        float breath = 1.0f + (0.004f + 0.006f * loom) * Mth.m_14031_(time * (0.02f + 0.03f * loom));

        // Drive the puppet's clock from the sky time and face it straight ahead.
        king.f_19797_ = (int) time;
        king.m_146922_(0.0f);
        king.f_19859_ = 0.0f;
        king.f_20884_ = 0.0f;
        king.f_20883_ = 0.0f;
        king.f_20886_ = 0.0f;
        king.f_20885_ = 0.0f;
        king.m_146926_(0.0f);
        king.f_19860_ = 0.0f;

        EntityRenderer<? super NewKingBossEntity> renderer =
                mc.m_91290_().m_114382_(king);

        backlight(pose, at, sky);

        // Tint the silhouette towards the horizon colour.
        float[] h = sky.horizon();
        // The lerp keeps 30% of the way from a near-black tint towards the horizon colour; a red
        // of 1.0 gives 0.321.
        float r = Mth.m_14179_(0.3f, 0.030f, h[0]);
        float g = Mth.m_14179_(0.3f, 0.015f, h[1]);
        float b = Mth.m_14179_(0.3f, 0.030f, h[2]);

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Haze haze = new Haze(builder, r, g, b);
        // Every render type the renderer asks for gets the same Haze, so the whole model lands in
        // one colour-only quad batch.
        MultiBufferSource sink = type -> haze;

        // One centre pass plus RING_STEPS for every non-zero ring; this must match the loop below
        // or the summed alpha drifts.
        int passes = 0;
        for (float ring : RINGS) {
            passes += ring == 0.0f ? 1 : RING_STEPS;
        }
        // Per-pass alpha chosen so that all overlapping passes together reach 0.82 * shadow.
        float each = 1.0f - (float) Math.pow(1.0f - 0.82f * sky.shadow(), 1.0 / passes);
        haze.alpha = each;

        for (int ir = 0; ir < RINGS.length; ir++) {
            float ring = RINGS[ir];
            int steps = ring == 0.0f ? 1 : RING_STEPS;
            for (int i = 0; i < steps; i++) {
                // Adding the ring radius to the angle staggers each ring so its offsets do not
                // line up with the ring inside it.
                double a = Math.PI * 2.0 * i / steps + ring;
                pose.m_85836_();
                pose.m_85837_(
                        at.f_82479_ + Math.cos(a) * ring,
                        at.f_82480_ + Math.sin(a) * ring,
                        at.f_82481_);
                // Forward lean and the backward dispel recoil both rotate the model, matching the
                // eyes below.
                if (lean != 0.0f) {
                    pose.m_252781_(Axis.f_252529_.m_252977_(lean));
                }
                pose.m_85841_(SCALE * breath, SCALE * breath, SCALE * breath);
                try {
                    // Full-bright light level.
                    renderer.m_7392_(king, 0.0f, partial, pose, sink, 15728880);
                    regalia(haze, pose.m_85850_().m_252922_());
                } catch (RuntimeException e) {
                    // Give up on this frame, but close the builder so the draws that follow can
                    // begin their own.
                    pose.m_85849_();
                    // The builder was begun above and must be ended even when nothing is uploaded,
                    // or the next begin on the shared Tesselator builder fails.
                    builder.m_231175_();
                    return;
                }
                pose.m_85849_();
            }
        }

        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Upload once, after all passes, with the position-colour shader and default alpha
        // blending that the Haze vertices expect.
        BufferUploader.m_231202_(builder.m_231175_());

        // Eyes are drawn after the silhouette so they sit on top of it.
        eyes(pose, at, sky, time, lean);
    }

    /**
     * Crown, pauldrons and cape, drawn as boxes on top of the model in its own pose space.
     */
    private static void regalia(Haze haze, org.joml.Matrix4f m) {
        float top = 2.16f;
        float[][] spikes = {{-0.36f, 0.3f}, {-0.18f, 0.44f}, {0.0f, 0.58f}, {0.18f, 0.44f}, {0.36f, 0.3f}};
        // Crown band and its spikes, each with a wider base.
        haze.box(m, -0.4f, top - 0.1f, -0.32f, 0.4f, top + 0.03f, 0.32f);
        for (float[] spike : spikes) {
            haze.box(m, spike[0] - 0.035f, top, -0.035f, spike[0] + 0.035f, top + spike[1], 0.035f);
            haze.box(m, spike[0] - 0.06f, top, -0.06f, spike[0] + 0.06f, top + spike[1] * 0.5f, 0.06f);
        }
        // Pauldrons.
        for (float side : new float[] {-1.0f, 1.0f}) {
            float x0 = side * 0.26f;
            float x1 = side * 0.72f;
            haze.box(m, Math.min(x0, x1), 1.42f, -0.24f, Math.max(x0, x1), 1.66f, 0.24f);
        }
        // Cape, widening towards the hem.
        for (int i = 0; i < 6; i++) {
            float y1 = 1.6f - i * 0.26f;
            float y0 = y1 - 0.26f;
            float half = 0.55f + i * 0.13f;
            haze.box(m, -half, Math.max(0.0f, y0), -0.34f - i * 0.02f, half, y1, -0.14f);
        }
    }

    /**
     * Additive halo behind the King's chest and head, stronger at night and while looming, and
     * burning brighter while the shadow is dispelled.
     */
    private static void backlight(PoseStack pose, Vec3 at, GentlemanSkyTimeline.Sky sky) {
        // Night is 0 once daylight reaches 0.4, and 1 in full dark.
        float night = 1.0f - Math.min(1.0f, sky.daylight() / 0.4f);
        float strength = sky.shadow() * (0.25f + 0.75f * night)
                * (1.0f + 0.9f * sky.loom() + 0.5f * sky.loom() * GentlemanDread.beat());
        if (strength <= 0.01f) {
            return;
        }
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        // Additive colour; the destination alpha is left untouched.
        RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Vector3f head = new Vector3f((float) at.f_82479_,
                (float) (at.f_82480_ + 285.25), (float) (at.f_82481_ - 40.0));
        Vector3f chest = new Vector3f((float) at.f_82479_,
                (float) (at.f_82480_ + 211.9), (float) (at.f_82481_ - 40.0));

        // The burn rises and falls once as the dispel goes from 0 to 1, peaking at 0.5, and is
        // clamped so it never goes negative past 1.
        float burn = Mth.m_14031_((float) Math.PI * Math.min(1.0f, sky.dispel()));
        strength *= 1.0f + 2.5f * burn;

        disc(m, chest, 210.0f, Mth.m_14179_(burn, 0.5f, 1.00f),
                Mth.m_14179_(burn, 0.08f, 0.78f), Mth.m_14179_(burn, 0.06f, 0.42f), 0.45f * strength);
        disc(m, head, 120.0f, Mth.m_14179_(burn, 0.65f, 1.00f),
                Mth.m_14179_(burn, 0.14f, 0.85f), Mth.m_14179_(burn, 0.09f, 0.55f), 0.55f * strength);

        // Restored so later draws are not left additive.
        RenderSystem.defaultBlendFunc();
    }

    private static void eyes(PoseStack pose, Vec3 at, GentlemanSkyTimeline.Sky sky, float time,
            float lean) {
        if (sky.eyes() <= 0.01f) {
            return;
        }
        float beat = (0.78f + 0.22f * Mth.m_14031_(time * 0.05f))
                * (1.0f + 0.50f * sky.loom())
                + 0.6f * sky.loom() * GentlemanDread.beat();
        double l = Math.toRadians(lean);

        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (Vec3 base : EYES) {
            // Apply the lean about the feet, as the puppet itself is rotated.
            double y = base.f_82480_ * Math.cos(l) - base.f_82481_ * Math.sin(l);
            double z = base.f_82480_ * Math.sin(l) + base.f_82481_ * Math.cos(l);
            Vector3f c = new Vector3f(
                    (float) (at.f_82479_ + base.f_82479_ * SCALE),
                    (float) (at.f_82480_ + y * SCALE),
                    (float) (at.f_82481_ + z * SCALE));
            disc(m, c, 30.0f, 1.00f, 0.08f, 0.05f, 0.22f * sky.eyes() * beat);
            disc(m, c, 11.0f, 1.00f, 0.16f, 0.08f, 0.55f * sky.eyes() * beat);
            disc(m, c, 3.6f, 1.00f, 0.55f, 0.35f, 0.95f * sky.eyes() * beat);
        }

        RenderSystem.defaultBlendFunc();
    }

    /** A camera-facing disc that fades from the given alpha at its centre to nothing at the rim. */
    private static void disc(org.joml.Matrix4f m, Vector3f c, float radius,
            float r, float g, float b, float alpha) {
        // Camera-relative coordinates, so the vector from the centre to the camera is simply -c.
        Vector3f toCam = new Vector3f(c).negate().normalize();
        Vector3f u = new Vector3f(0.0f, 1.0f, 0.0f).cross(toCam);
        // When looking straight up or down the cross product vanishes, so any horizontal axis will
        // do.
        if (u.lengthSquared() < 1.0e-4f) {
            u.set(1.0f, 0.0f, 0.0f);
        }
        u.normalize();
        Vector3f v = new Vector3f(toCam).cross(u).normalize();

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        builder.m_252986_(m, c.x(), c.y(), c.z()).m_85950_(r, g, b, alpha).m_5752_();
        int seg = 20;
        // Running i up to seg inclusive repeats the first rim vertex and closes the fan.
        for (int i = 0; i <= seg; i++) {
            float a = (float) Math.PI * 2.0f * i / seg;
            float cs = Mth.m_14089_(a);
            float sn = Mth.m_14031_(a);
            builder.m_252986_(m,
                    c.x() + (u.x() * cs + v.x() * sn) * radius,
                    c.y() + (u.y() * cs + v.y() * sn) * radius,
                    c.z() + (u.z() * cs + v.z() * sn) * radius)
                    .m_85950_(r, g, b, 0.0f).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * The knight's position at arena height while a fight is active, otherwise the camera's.
     */
    private static Vec3 arenaCentre(Minecraft mc, Vec3 camera) {
        GentlemanStatePacket state = GentlemanHud.state();
        // A stale or despawned id returns null, and the centre then falls back to the camera.
        Entity knight = state.active() ? mc.f_91073_.m_6815_(state.knightId()) : null;
        return knight != null
                ? new Vec3(knight.m_20185_(), 4.0, knight.m_20189_())
                : new Vec3(camera.f_82479_, 4.0, camera.f_82481_);
    }

    // =====================================================================
    // The puppet. A client-only instance: it is rendered, never added.
    // =====================================================================

    private static NewKingBossEntity puppet;
    private static net.minecraft.client.multiplayer.ClientLevel puppetLevel;

    private static NewKingBossEntity puppet(Minecraft mc) {
        if (mc.f_91073_ == null) {
            return null;
        }
        // A new client level means a new world; the old puppet belongs to the previous level and
        // is rebuilt.
        if (puppet == null || puppetLevel != mc.f_91073_) {
            puppet = new NewKingBossEntity(
                    ModEntityTypes.NEW_KING_BOSS.get(), mc.f_91073_);
            // The whole equipped set.
            puppet.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new net.minecraft.world.item.ItemStack(
                            com.example.mymod.MyMod.KINGS_CROWN.get()));
            puppet.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST,
                    new net.minecraft.world.item.ItemStack(
                            com.example.mymod.MyMod.KINGS_CHESTPLATE.get()));
            puppet.m_8061_(net.minecraft.world.entity.EquipmentSlot.LEGS,
                    new net.minecraft.world.item.ItemStack(
                            com.example.mymod.MyMod.KINGS_LEGGINGS.get()));
            puppet.m_8061_(net.minecraft.world.entity.EquipmentSlot.FEET,
                    new net.minecraft.world.item.ItemStack(
                            com.example.mymod.MyMod.KINGS_BOOTS.get()));
            puppet.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(
                            com.example.mymod.MyMod.Ochokochi.get()));
            puppetLevel = mc.f_91073_;
        }
        return puppet;
    }

    /**
     * Flattens every vertex the renderer emits into one tinted colour, shaded only by how far
     * its normal faces up. Incoming colour, texture and light data are discarded.
     */
    private static final class Haze implements VertexConsumer {
        private final BufferBuilder out;
        private final float r;
        private final float g;
        private final float b;
        float alpha;
        private double x;
        private double y;
        private double z;
        private float ny;

        Haze(BufferBuilder out, float r, float g, float b) {
            this.out = out;
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Resets the normal so a vertex without a normal shades as a side face.
            ny = 0.0f;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            this.ny = ny;
            return this;
        }

        @Override
        public void m_5752_() {
            // Shade runs from 0.85 for side and downward faces to 1.10 for faces pointing up,
            // capped at full channel value.
            float shade = 0.85f + 0.25f * Math.max(0.0f, ny);
            out.m_5483_(x, y, z)
                    .m_85950_(Math.min(1.0f, r * shade), Math.min(1.0f, g * shade), Math.min(1.0f, b * shade), alpha)
                    .m_5752_();
        }

        /** Emits an axis-aligned box, transformed by the given matrix, as six quads. */
        void box(org.joml.Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1) {
            // Four corners per face, then the face normal's y component.
            float[][] faces = {{x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, 1.0f},
                    {x0, y0, z1, x1, y0, z1, x1, y0, z0, x0, y0, z0, -1.0f},
                    {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0.0f},
                    {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0.0f},
                    {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0.0f},
                    {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0.0f}};
            for (float[] f : faces) {
                for (int v = 0; v < 4; v++) {
                    Vector4f p = new Vector4f(f[v * 3], f[v * 3 + 1], f[v * 3 + 2], 1.0f).mul(m);
                    m_5483_(p.x(), p.y(), p.z());
                    m_5601_(0.0f, f[12], 0.0f);
                    m_5752_();
                }
            }
        }

        public void m_7404_(int red, int green, int blue, int alpha) {}

        public void m_141991_() {}
    }
}
