/*
 * Renders the arena dimension's sky and tunes its fog and lightmap, all from one memoized
 * GentlemanSkyTimeline.Sky value per frame. sky(partial) builds that value from the HUD's latest
 * state packet, and the fog-colour override, the lightmap hook, both fog events and renderSky all
 * read it, so every layer agrees within a frame. renderSky draws in a fixed order on a radius-100
 * sphere around the camera: the opaque dome, then additive sun, stars, halo and rose, then the
 * king shadow, host panorama and veil with normal blending, and finally it rebuilds fog state.
 * Each geometry helper starts the shared Tesselator buffer, emits vertices transformed by the pose
 * matrix and uploads them at once, so helpers never interleave in one buffer except inside rose().
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Sky of the Gentleman arena dimension: a gradient dome with sun, stars,
 * halo, rose, host panorama and a horizon veil, all driven by
 * GentlemanSkyTimeline. In the arena it also replaces the fog colour with the
 * sky's horizon and pulls terrain fog in to a linear haze. Clouds, rain and
 * snow are suppressed. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanSkyEffects extends DimensionSpecialEffects {
    /**
     * Identifier in the fantasyweapons namespace, the same namespace environment() uses for its
     * texture paths.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("fantasyweapons", "gentleman_arena");

    /**
     * Builds a texture path under textures/environment; for example "gentleman_host" becomes
     * fantasyweapons:textures/environment/gentleman_host.png.
     */
    private static ResourceLocation environment(String name) {
        return new ResourceLocation("fantasyweapons", "textures/environment/" + name + ".png");
    }

    /** Panorama textures of the host band and its additive fire layer. */
    private static final ResourceLocation HOST = environment("gentleman_host");
    /**
     * host() tiles both textures identically, so each fire texel lands over the same spot of the
     * host texture.
     */
    private static final ResourceLocation HOST_FIRES = environment("gentleman_host_fires");

    /** Seeded star field, uniform over the sky above the horizon.
     * Each record: direction x,y,z, size, twinkle phase. */
    private static final int STARS = 700;
    /**
     * Flat array with five floats per star: star i occupies indices 5i to 5i+4, so 700 stars take
     * 3500 floats.
     */
    private static final float[] STAR_DATA = new float[STARS * 5];

    static {
        // A fixed seed yields the same star field on every run and every client.
        Random random = new Random(7240222L);
        for (int i = 0; i < STARS; i++) {
            double az = random.nextDouble() * Math.PI * 2.0;
            // sine of the elevation uniform in [0.05, 1]: uniform over the upper cap, no horizon clumping
            double el = Math.asin(0.05 + random.nextDouble() * 0.95);
            // Unit direction: the horizontal part is scaled by the elevation's cosine, so the
            // length is 1; the lowest star has y 0.05, just under 3 degrees up.
            STAR_DATA[i * 5] = (float) (Math.cos(el) * Math.cos(az));
            STAR_DATA[i * 5 + 1] = (float) Math.sin(el);
            STAR_DATA[i * 5 + 2] = (float) (Math.cos(el) * Math.sin(az));
            // The product of two uniforms skews sizes small: the range is 0.12 to 0.42, but the
            // mean is only 0.12 + 0.3/4 = 0.195.
            STAR_DATA[i * 5 + 3] = 0.12f + random.nextFloat() * random.nextFloat() * 0.3f;
            // The phase spans about one full sine period, so neighbouring stars twinkle out of
            // step.
            STAR_DATA[i * 5 + 4] = random.nextFloat() * 6.28f;
        }
    }

    public GentlemanSkyEffects() {
        // NaN cloud height, ground present, no vanilla sky type, lightmap not forced bright and
        // ambient light not constant; the visible sky comes entirely from renderSky.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /**
     * Key of the cached frame; Long.MIN_VALUE lies below any key a non-negative game time can
     * produce, so the first call computes.
     */
    private static long cachedFrame = Long.MIN_VALUE;
    /**
     * Idle until the first computation, so callers never see null.
     */
    private static GentlemanSkyTimeline.Sky cached = GentlemanSkyTimeline.idle();

    /** The sky for this render frame; memoized per game tick and partial tick
     * because several hooks ask for it within one frame. */
    static GentlemanSkyTimeline.Sky sky(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no game time to key on, so the idle sky is returned and the
        // cache is left alone.
        if (mc.f_91073_ == null) {
            return GentlemanSkyTimeline.idle();
        }
        // The key packs game time and partial tick: time 500 at partial 0.5 gives 500 * 1000 + 499
        // = 500499. Because partial is below 1, the fraction part stays under 999, so keys from
        // different ticks never collide.
        long frame = mc.f_91073_.m_46467_() * 1000L + (long) (partial * 999f);
        if (frame != cachedFrame) {
            GentlemanStatePacket s = GentlemanHud.state();
            // During a fight the timeline is sampled at the ticks elapsed in the current phase
            // plus the partial tick; a phase that started at 1000, read at 1040 with partial 0.25,
            // gives 40.25.
            cached = s.active()
                    ? GentlemanSkyTimeline.at(s.phaseValue(), mc.f_91073_.m_46467_() - s.phaseStart() + partial)
                    : GentlemanSkyTimeline.idle();
            // Stored only after the sky is rebuilt, so every other hook in the same frame reuses
            // it.
            cachedFrame = frame;
        }
        return cached;
    }

    // --- DimensionSpecialEffects overrides (light, clouds, snow) ---

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // Ignores the incoming fog colour and brightness and returns the timeline's horizon
        // colour, the colour of the dome's lowest rings.
        float[] h = sky(Minecraft.m_91087_().m_91296_()).horizon();
        return new Vec3(h[0], h[1], h[2]);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false; // no thick fog at any position
    }

    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        return null; // no vanilla sunrise colours; the dome draws its own sun glow
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick,
                                PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        return true; // no clouds
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick,
                                     LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true; // no rain or snow
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks,
                            Camera camera) {
        return true; // no rain particles or sounds
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks,
                                     float skyDarken, float blockLightRedFlicker, float skyLight,
                                     int pixelX, int pixelY, Vector3f colors) {
        // Raise the lightmap to a floor of the timeline's tinted daylight.
        GentlemanSkyTimeline.Sky sky = sky(partialTicks);
        float daylight = sky.daylight();
        // With zero or negative daylight, vanilla's lightmap colours pass through untouched.
        if (daylight <= 0f) {
            return;
        }
        float[] tint = sky.tint();
        // A per-channel max acts as a floor: daylight 0.5 with tint {1, 0.8, 0.6} lifts a dark
        // texel to (0.5, 0.4, 0.3) but leaves a brighter block-lit one as it is.
        colors.set(Math.max(colors.x(), daylight * tint[0]),
                Math.max(colors.y(), daylight * tint[1]),
                Math.max(colors.z(), daylight * tint[2]));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only in the arena and only when the camera is not inside a fluid or powder snow, so
        // those cases keep vanilla's colours.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)
                || event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        // Reads the same memoized sky as renderSky, so the fog colour matches the dome's horizon
        // within the frame.
        float[] h = sky((float) event.getPartialTick()).horizon();
        event.setRed(h[0]);
        event.setGreen(h[1]);
        event.setBlue(h[2]);
    }

    /** Linear terrain haze distances used in the arena when the camera is not
     * inside a fluid. */
    public static final float HAZE_NEAR = 72f;
    public static final float HAZE_FAR = 210f;

    @SubscribeEvent
    public static void haze(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only terrain fog is replaced; sky-mode fog and fluid fog keep vanilla's distances.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        // Blindness and darkness keep vanilla's fog.
        if (event.getCamera().m_90592_() instanceof LivingEntity viewer
                && (viewer.m_21023_(MobEffects.f_19610_) || viewer.m_21023_(MobEffects.f_216964_))) {
            return;
        }
        // Never farther than vanilla would have drawn.
        float far = Math.min(event.getFarPlaneDistance(), HAZE_FAR);
        // Near stays at most 45% of far. A vanilla far of 256 becomes 210, and near becomes
        // min(vanilla near, 72, 94.5). A vanilla far of 96 stays 96, and near is capped at 43.2.
        float near = Math.min(event.getNearPlaneDistance(), Math.min(HAZE_NEAR, far * 0.45f));
        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);
        // Forge applies the new distances only when the event is cancelled; left uncancelled,
        // vanilla's distances would stand.
        event.setCanceled(true);
    }

    // --- the sky itself ---

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             PoseStack poseStack, Camera camera, Matrix4f projectionMatrix,
                             boolean isFoggy, Runnable setupFog) {
        GentlemanSkyTimeline.Sky sky = sky(partialTick);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Tick time with its fraction, shared by the twinkle, rose spin, fire flicker and the king
        // shadow.
        float time = ticks + partialTick;

        FogRenderer.m_109017_();
        // Depth writes are off, so sky geometry at radius 100 never hides terrain drawn later;
        // they are turned back on at the end.
        RenderSystem.depthMask(false);
        // Resets any leftover shader tint that would otherwise darken the dome.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        // The dome goes first and is opaque; every later layer blends over it.
        dome(m, sky);

        RenderSystem.enableBlend();
        // The source is scaled by its alpha and added to the destination colour, so the sun,
        // stars, halo and rose only brighten; destination alpha becomes the source alpha.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        sun(m, sky);
        stars(m, sky, time);
        if (sky.halo() > 0.01f) {
            // A wide warm disc straight overhead, radius 55 at distance 100, reaching 35% alpha
            // when halo is 1.
            glow(m, new Vector3f(0f, 1f, 0f), 55f, new float[] {1f, 0.86f, 0.55f}, 0.35f * sky.halo());
        }
        rose(m, sky, time);
        // Normal alpha blending from here on, so the shadow, host and veil cover what lies behind
        // them instead of adding light.
        RenderSystem.defaultBlendFunc();
        GentlemanKingShadow.render(poseStack, camera, sky, partialTick, time);
        if (sky.host() > 0.01f) {
            host(m, sky, time);
        }
        // Drawn last, so it covers the host band's lower edge (the host starts at -2.2 degrees and
        // the veil spans -5 to 1.6).
        veil(m, sky);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        // Restore vanilla's fog state.
        setupFog.run();
        // Returning true tells the renderer the sky is handled, so vanilla skips its own.
        return true;
    }

    /** Opaque gradient dome from 25 degrees below the horizon up to the zenith,
     * blending horizon to zenith colour and brightened toward the sun. */
    private static void dome(Matrix4f m, GentlemanSkyTimeline.Sky sky) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Vector3f sun = sunDirection(sky);
        // Fourteen rings of 115/14, about 8.2 degrees each, cover -25 to +90; each of the 36
        // segments spans 10 degrees.
        int rings = 14;
        int segments = 36;
        // rings start below the horizon, in the horizon colour
        for (int i = 0; i < rings; i++) {
            // The last ring's top edge is exactly 90, which domeVertex clamps.
            float e0 = -25f + 115f * i / rings;
            float e1 = -25f + 115f * (i + 1) / rings;
            for (int j = 0; j < segments; j++) {
                float a0 = 6.2831855f * j / segments;
                float a1 = 6.2831855f * (j + 1) / segments;
                // Corners are emitted in one consistent winding around each cell, as QUADS mode
                // needs.
                domeVertex(b, m, sky, sun, e0, a0);
                domeVertex(b, m, sky, sun, e0, a1);
                domeVertex(b, m, sky, sun, e1, a1);
                domeVertex(b, m, sky, sun, e1, a0);
            }
        }
        // Uploaded at once, so the buffer is free for the next helper.
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void domeVertex(BufferBuilder b, Matrix4f m, GentlemanSkyTimeline.Sky sky,
                                   Vector3f sun, float elevation, float azimuth) {
        // Elevations above 89.9 are clamped; the colour factor k below still uses the unclamped
        // value.
        float el = Math.min(elevation, 89.9f) * 0.017453292f;
        // Direction convention differs from bandVertex and veilVertex, which negate z; it matches
        // sunDirection, which the dot product below needs.
        float x = Mth.m_14089_(el) * Mth.m_14089_(azimuth);
        float y = Mth.m_14031_(el);
        float z = Mth.m_14089_(el) * Mth.m_14031_(azimuth);
        // eased blend: the colour leaves the horizon quickly on the way to the zenith
        float k = (float) Math.pow(Mth.m_14036_(elevation / 90f, 0f, 1f), 0.45f);
        float[] zen = sky.zenith();
        float[] hor = sky.horizon();
        float r = hor[0] + (zen[0] - hor[0]) * k;
        float g = hor[1] + (zen[1] - hor[1]) * k;
        float bl = hor[2] + (zen[2] - hor[2]) * k;
        // Cosine between this vertex and the sun, with negatives clamped to 0. The fifth power
        // narrows it fast: 0.9 gives 0.59, and 0.7 gives 0.17.
        float facing = Math.max(0f, x * sun.x() + y * sun.y() + z * sun.z());
        // The factor (1 - 0.7k) keeps the sun's brightening strongest low in the sky and only 30%
        // as strong at the zenith.
        float glow = sky.sunGlow() * (float) Math.pow(facing, 5.0) * (1f - 0.7f * k);
        float[] sc = sky.sunColor();
        // The vertex lies on a radius-100 sphere; the glow adds 60% of the sun colour, and each
        // channel is capped at 1.
        b.m_252986_(m, x * 100f, y * 100f, z * 100f)
                .m_85950_(Math.min(1f, r + sc[0] * glow * 0.6f), Math.min(1f, g + sc[1] * glow * 0.6f), Math.min(1f, bl + sc[2] * glow * 0.6f), 1f)
                .m_5752_();
    }

    private static Vector3f sunDirection(GentlemanSkyTimeline.Sky sky) {
        // The sun moves on a fixed vertical arc: elevation 0 puts it on the horizon at -x, and the
        // constant -0.18 tilts the arc slightly toward -z; normalize restores unit length.
        float el = sky.sunElevation() * 0.017453292f;
        return new Vector3f(-Mth.m_14089_(el), Mth.m_14031_(el), -0.18f).normalize();
    }

    private static void sun(Matrix4f m, GentlemanSkyTimeline.Sky sky) {
        // Below -6 degrees nothing is drawn.
        if (sky.sunElevation() < -6f) {
            return;
        }
        // Linear fade-in between -6 and 0 degrees; at -3 the fade is 0.5.
        float fade = Mth.m_14036_((sky.sunElevation() + 6f) / 6f, 0f, 1f);
        Vector3f dir = sunDirection(sky);
        // A wide coloured glow whose alpha is floored at 30% of its peak through max(0.3,
        // sunGlow), then a small near-white core on top.
        glow(m, dir, 22f, sky.sunColor(), 0.35f * fade * Math.max(0.3f, sky.sunGlow()));
        glow(m, dir, 6.5f, new float[] {1f, 0.97f, 0.9f}, 0.95f * fade);
    }

    /** The seeded star field, twinkling and faded out toward the horizon. */
    private static void stars(Matrix4f m, GentlemanSkyTimeline.Sky sky, float time) {
        if (sky.stars() <= 0.01f) {
            return;
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < STARS; i++) {
            float x = STAR_DATA[i * 5];
            float y = STAR_DATA[i * 5 + 1];
            float z = STAR_DATA[i * 5 + 2];
            float size = STAR_DATA[i * 5 + 3];
            // Twinkle swings between 0.4 and 1.0 with a period of about 2π/0.07 ≈ 90 ticks.
            float twinkle = 0.7f + 0.3f * Mth.m_14031_(time * 0.07f + STAR_DATA[i * 5 + 4]);
            // y * 4 fades stars within about 14 degrees of the horizon: y 0.05 gives 0.2, and y of
            // 0.25 or more gives full alpha.
            float a = sky.stars() * twinkle * Mth.m_14036_(y * 4f, 0f, 1f);
            Vector3f d = new Vector3f(x, y, z);
            // Up × d and d × u give two axes perpendicular to the star's direction for its square
            // billboard; the cross product is near zero only for a star almost straight overhead,
            // where x is used instead.
            Vector3f u = new Vector3f(0f, 1f, 0f).cross(d);
            if (u.lengthSquared() < 1e-4f) {
                u.set(1f, 0f, 0f);
            }
            u.normalize().mul(size);
            Vector3f v = new Vector3f(d).cross(u).normalize().mul(size);
            // d.mul scales d in place to the radius-100 centre; quad then spans ±size along u and
            // v, a bluish-white square of side 2 * size.
            quad(b, m, d.mul(100f), u, v, 0.86f, 0.9f, 1f, a);
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** A soft radial glow disc at distance 100 along a direction, fading to
     * transparent at its rim. */
    private static void glow(Matrix4f m, Vector3f direction, float radius, float[] color, float alpha) {
        // Discs this faint are skipped without touching the buffer.
        if (alpha <= 0.003f) {
            return;
        }
        Vector3f c = new Vector3f(direction).normalize().mul(100f);
        Vector3f u = new Vector3f(0f, 1f, 0f).cross(direction);
        if (u.lengthSquared() < 1e-4f) {
            u.set(1f, 0f, 0f);
        }
        u.normalize();
        Vector3f v = new Vector3f(direction).cross(u).normalize();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // The centre vertex is at full alpha and 25 rim vertices are at alpha 0, the last
        // repeating the first to close the fan, so alpha falls linearly from centre to rim.
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        b.m_252986_(m, c.x(), c.y(), c.z()).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        for (int i = 0; i <= 24; i++) {
            float a = 6.2831855f * i / 24f;
            // Rim point at angle a in the plane spanned by u and v, radius units from the centre.
            float px = c.x() + (u.x() * Mth.m_14089_(a) + v.x() * Mth.m_14031_(a)) * radius;
            float py = c.y() + (u.y() * Mth.m_14089_(a) + v.y() * Mth.m_14031_(a)) * radius;
            float pz = c.z() + (u.z() * Mth.m_14089_(a) + v.z() * Mth.m_14031_(a)) * radius;
            b.m_252986_(m, px, py, pz).m_85950_(color[0], color[1], color[2], 0f).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** A rose drawn flat on the sky ceiling at height 100: two rings, a circle
     * of small discs, three petal tiers turning at different rates and a bright
     * core, all opening with the timeline's rose value. */
    private static void rose(Matrix4f m, GentlemanSkyTimeline.Sky sky, float time) {
        float k = sky.rose();
        if (k <= 0.005f) {
            return;
        }
        // open reaches 1 once rose is about 0.77 (1/1.3) and is then eased by smooth; sizes follow
        // open, while alphas follow k directly.
        float open = GentlemanSkyTimeline.smooth(Math.min(1f, k * 1.3f));
        // 0.0015 radians per tick, so a full turn of the outer tier takes about 4190 ticks.
        float spin = time * 0.0015f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // TRIANGLES, because the rings, discs and petals all emit independent triangles into this
        // one buffer.
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // rim, its halo, and a circle of beads turning with the spin
        flatRing(b, m, 34f * open, 0.7f, 0.45f * k);
        flatRing(b, m, 30.5f * open, 0.4f, 0.3f * k);
        // Sixteen beads 22.5 degrees apart, sitting between the two rings at radius 32.3 (the
        // rings are at 34 and 30.5).
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0 + spin;
            flatDisc(b, m, (float) Math.cos(a) * 32.3f * open, (float) Math.sin(a) * 32.3f * open,
                    1.6f * open, 0.35f * k);
        }
        // outer tier
        petals(b, m, 10, 6f * open, 30f * open, 10f * open, spin, 0.32f * k);
        // middle tier turns the opposite way, inner tier faster
        petals(b, m, 7, 3f * open, 19f * open, 9f * open, -spin * 1.3f + 0.22f, 0.4f * k);
        petals(b, m, 5, 1f * open, 10.5f * open, 6.4f * open, spin * 2f + 0.5f, 0.5f * k);
        // The +1 keeps the core at least radius 1 even when open is near 0.
        flatDisc(b, m, 0f, 0f, 5f * open + 1f, 0.95f * k);

        // Culling is off only for this upload, so each triangle shows whichever way its winding
        // faces the camera; it is then turned back on.
        RenderSystem.disableCull();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /** One tier of petals fanned around the centre: each a triangle fan from a
     * bright base at r0 to an elliptical outline spanning r0..r1. */
    private static void petals(BufferBuilder b, Matrix4f m, int count, float r0, float r1,
                               float width, float spin, float alpha) {
        // Number of outline steps, and of triangles, per petal.
        final int n = 14;
        // rc and half give the petal's extent along its own axis, and w its half-width; the outer
        // tier (r0 6, r1 30, width 10) gives rc 18, half 12 and w 5.
        float rc = 0.5f * (r0 + r1);
        float half = 0.5f * (r1 - r0);
        float w = 0.5f * width;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2.0 / count + spin;
            float dx = (float) Math.cos(a);
            float dz = (float) Math.sin(a);
            // (px, pz) is the direction (dx, dz) turned a quarter turn, the petal's sideways axis.
            float px = -dz;
            float pz = dx;
            // Base point on the petal's axis at r0, shared by all of its triangles.
            float bx = dx * r0;
            float bz = dz * r0;
            float[] ox = new float[n + 1];
            float[] oz = new float[n + 1];
            float[] oa = new float[n + 1];
            for (int k = 0; k <= n; k++) {
                // sweeps the ellipse short of a full turn, leaving a small gap at the base
                double phi = -3.021592653589793 + 6.043185307179586 * k / n;
                // At phi of ±π, along would equal rc - half = r0, the base; at phi 0 it reaches
                // r1, the tip.
                float along = rc + half * (float) Math.cos(phi);
                float across = w * (float) Math.sin(phi);
                ox[k] = dx * along + px * across;
                oz[k] = dz * along + pz * across;
                // Outline alpha is 30% where the outline meets the petal's axis and 60% at its
                // widest sides.
                oa[k] = alpha * (0.3f + 0.3f * (float) Math.abs(Math.sin(phi)));
            }
            for (int k = 0; k < n; k++) {
                // Each triangle joins the bright base to two consecutive outline points; outline
                // points 0 and n are never joined, which leaves the gap.
                b.m_252986_(m, bx, 100f, bz).m_85950_(1f, 0.95f, 0.84f, alpha).m_5752_();
                b.m_252986_(m, ox[k], 100f, oz[k]).m_85950_(1f, 0.6f, 0.66f, oa[k]).m_5752_();
                b.m_252986_(m, ox[k + 1], 100f, oz[k + 1]).m_85950_(1f, 0.6f, 0.66f, oa[k + 1]).m_5752_();
            }
        }
    }

    /**
     * Eighteen triangles on the y = 100 ceiling: a warm-white centre at the given alpha and a
     * fully transparent rim.
     */
    private static void flatDisc(BufferBuilder b, Matrix4f m, float x, float z, float radius, float alpha) {
        int segments = 18;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            b.m_252986_(m, x, 100f, z).m_85950_(1f, 0.97f, 0.9f, alpha).m_5752_();
            b.m_252986_(m, x + (float) Math.cos(a0) * radius, 100f, z + (float) Math.sin(a0) * radius)
                    .m_85950_(1f, 0.8f, 0.7f, 0f).m_5752_();
            b.m_252986_(m, x + (float) Math.cos(a1) * radius, 100f, z + (float) Math.sin(a1) * radius)
                    .m_85950_(1f, 0.8f, 0.7f, 0f).m_5752_();
        }
    }

    /** A flat radial ring: brightest at its own radius, feathering to nothing on
     * either side. */
    private static void flatRing(BufferBuilder b, Matrix4f m, float radius, float width, float alpha) {
        // Each of 64 segments emits two quads as triangles, one outward to radius + width and one
        // inward to radius - width, each fading to alpha 0 at its far edge; radius 34 with width
        // 0.7 spans 33.3 to 34.7.
        int segments = 64;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            for (int side = -1; side <= 1; side += 2) {
                float edge = radius + side * width;
                // Triangles (ring c0, edge c0, edge c1) and (ring c0, edge c1, ring c1) together
                // fill one segment of one side.
                b.m_252986_(m, c0 * radius, 100f, s0 * radius).m_85950_(1f, 0.9f, 0.72f, alpha).m_5752_();
                b.m_252986_(m, c0 * edge, 100f, s0 * edge).m_85950_(1f, 0.9f, 0.72f, 0f).m_5752_();
                b.m_252986_(m, c1 * edge, 100f, s1 * edge).m_85950_(1f, 0.9f, 0.72f, 0f).m_5752_();
                b.m_252986_(m, c0 * radius, 100f, s0 * radius).m_85950_(1f, 0.9f, 0.72f, alpha).m_5752_();
                b.m_252986_(m, c1 * edge, 100f, s1 * edge).m_85950_(1f, 0.9f, 0.72f, 0f).m_5752_();
                b.m_252986_(m, c1 * radius, 100f, s1 * radius).m_85950_(1f, 0.9f, 0.72f, alpha).m_5752_();
            }
        }
    }

    // --- textured panorama bands on the sky sphere ---

    /** A textured band on the sky sphere between azFrom..azTo and
     * elBottom..elTop (degrees), mapped to uFrom..uTo horizontally and the full
     * texture height vertically, tessellated into small quads. */
    private static void band(Matrix4f m, ResourceLocation texture, float azFrom, float azTo,
                             float elBottom, float elTop, float uFrom, float uTo, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // Switches to a textured shader; veil() later rebinds the untextured shader the dome used.
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Columns are about 4 degrees wide and rows about 6; a 45-degree tile from -2.2 to 6 gives
        // ceil(11.25) = 12 columns and ceil(1.37) = 2 rows. The minimum of 2 columns keeps even
        // narrow bands curved.
        int columns = Math.max(2, (int) Math.ceil((azTo - azFrom) / 4f));
        int rows = Math.max(1, (int) Math.ceil((elTop - elBottom) / 6f));
        for (int i = 0; i < columns; i++) {
            float a0 = azFrom + (azTo - azFrom) * i / columns;
            float a1 = azFrom + (azTo - azFrom) * (i + 1) / columns;
            float u0 = uFrom + (uTo - uFrom) * i / columns;
            float u1 = uFrom + (uTo - uFrom) * (i + 1) / columns;
            for (int j = 0; j < rows; j++) {
                // Rows run from the top down, so v 0, the texture's top edge, sits at elTop.
                float e0 = elTop - (elTop - elBottom) * j / rows;
                float e1 = elTop - (elTop - elBottom) * (j + 1) / rows;
                float v0 = (float) j / rows;
                float v1 = (float) (j + 1) / rows;
                // Four corners around the cell, each with its matching texture coordinate.
                bandVertex(b, m, a0, e0, u0, v0, alpha);
                bandVertex(b, m, a0, e1, u0, v1, alpha);
                bandVertex(b, m, a1, e1, u1, v1, alpha);
                bandVertex(b, m, a1, e0, u1, v0, alpha);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void bandVertex(BufferBuilder b, Matrix4f m, float azimuth, float elevation,
                                   float u, float v, float alpha) {
        float az = azimuth * 0.017453292f;
        float el = elevation * 0.017453292f;
        // Azimuth 0 points to -z and 90 to +x; veilVertex uses the same convention, so the veil
        // lines up with the host tiles.
        float x = Mth.m_14089_(el) * Mth.m_14031_(az);
        float y = Mth.m_14031_(el);
        float z = -Mth.m_14089_(el) * Mth.m_14089_(az);
        // White vertex colour leaves the texture's colours unchanged and applies only the band's
        // alpha.
        b.m_252986_(m, x * 100f, y * 100f, z * 100f)
                .m_7421_(u, v).m_85950_(1f, 1f, 1f, alpha).m_5752_();
    }

    /** The host panorama all around the horizon, with its fire layer added on
     * top with a slow flicker. */
    private static void host(Matrix4f m, GentlemanSkyTimeline.Sky sky, float time) {
        // Eight 45-degree tiles cover the full 360, each showing the whole texture width, so the
        // image repeats eight times around the horizon.
        float step = 45f;
        for (int i = 0; i < HOST_TILES; i++) {
            band(m, HOST, i * step, (i + 1) * step, HOST_BOTTOM, HOST_TOP, 0f, 1f, sky.host());
        }
        if (sky.fires() <= 0.01f) {
            return;
        }
        // additive fire layer
        float flicker = 0.85f + 0.15f * Mth.m_14031_(time * 0.31f) * Mth.m_14031_(time * 0.13f);
        // The same additive blend renderSky uses for the sun, so the fires only brighten the host
        // below them.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        for (int i = 0; i < HOST_TILES; i++) {
            band(m, HOST_FIRES, i * step, (i + 1) * step, HOST_BOTTOM, HOST_TOP, 0f, 1f, sky.fires() * flicker);
        }
        // Restores normal blending before veil() draws.
        RenderSystem.defaultBlendFunc();
    }

    /** Number of panorama tiles around the horizon, and the elevation spans
     * (degrees) of the host band and the horizon veil. */
    private static final int HOST_TILES = 8;
    /**
     * The host band runs from just below the horizon to 6 degrees up.
     */
    private static final float HOST_BOTTOM = -2.2f;
    private static final float HOST_TOP = 6f;
    private static final float VEIL_BOTTOM = -5f;
    private static final float VEIL_TOP = 1.6f;

    /** A horizon-coloured band around the horizon, vertex-coloured only,
     * fading out upward. */
    private static void veil(Matrix4f m, GentlemanSkyTimeline.Sky sky) {
        float[] h = sky.horizon();
        // Rebinds the untextured shader, since band() leaves its textured one bound.
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Eight rows of 0.825 degrees each and 48 segments of 7.5 degrees each.
        int rows = 8;
        int segments = 48;
        for (int i = 0; i < rows; i++) {
            float e0 = VEIL_BOTTOM + (VEIL_TOP - VEIL_BOTTOM) * i / rows;
            float e1 = VEIL_BOTTOM + (VEIL_TOP - VEIL_BOTTOM) * (i + 1) / rows;
            // Alpha is computed at each row edge and interpolated across the quad, so the fade has
            // no visible steps.
            float a0 = veilAlpha(e0);
            float a1 = veilAlpha(e1);
            for (int j = 0; j < segments; j++) {
                float z0 = 360f * j / segments;
                float z1 = 360f * (j + 1) / segments;
                veilVertex(b, m, z0, e0, h, a0);
                veilVertex(b, m, z1, e0, h, a0);
                veilVertex(b, m, z1, e1, h, a1);
                veilVertex(b, m, z0, e1, h, a1);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** Nearly opaque at the veil's floor, fading to nothing at its top. */
    private static float veilAlpha(float elevation) {
        // t runs from 0 at -5 degrees to 1 at 1.6; at the horizon t = 5/6.6 ≈ 0.76, so alpha =
        // 0.95 * 0.24^1.3 ≈ 0.15.
        float t = Mth.m_14036_((elevation - VEIL_BOTTOM) / (VEIL_TOP - VEIL_BOTTOM), 0f, 1f);
        return 0.95f * (float) Math.pow(1f - t, 1.3f);
    }

    private static void veilVertex(BufferBuilder b, Matrix4f m, float azimuth, float elevation,
                                   float[] h, float alpha) {
        float az = azimuth * 0.017453292f;
        float el = elevation * 0.017453292f;
        // Same sphere mapping as bandVertex at radius 100, in the horizon colour.
        b.m_252986_(m, Mth.m_14089_(el) * Mth.m_14031_(az) * 100f, Mth.m_14031_(el) * 100f,
                -Mth.m_14089_(el) * Mth.m_14089_(az) * 100f)
                .m_85950_(h[0], h[1], h[2], alpha).m_5752_();
    }

    private static void quad(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f u, Vector3f v,
                             float r, float g, float bl, float a) {
        // Corners c-u-v, c+u-v, c+u+v and c-u+v go around the square in order; u and v are
        // half-extents, not full sides.
        b.m_252986_(m, c.x() - u.x() - v.x(), c.y() - u.y() - v.y(), c.z() - u.z() - v.z()).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x() + u.x() - v.x(), c.y() + u.y() - v.y(), c.z() + u.z() - v.z()).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x() + u.x() + v.x(), c.y() + u.y() + v.y(), c.z() + u.z() + v.z()).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, c.x() - u.x() + v.x(), c.y() - u.y() + v.y(), c.z() - u.z() + v.z()).m_85950_(r, g, bl, a).m_5752_();
    }

}
