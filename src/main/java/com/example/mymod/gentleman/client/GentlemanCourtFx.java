/*
 * Draws client-side effects for the knight's court and its related entities, and spawns particles
 * for them on each client tick. On the AFTER_WEATHER render stage, render shifts the pose by the
 * camera and walks the level's entities. Statue tethers, steed landing marks, knight skills and
 * running court sweeps are written as quads into two translucent buffers, which are flushed only
 * when something was drawn. The camera position and axes and the cloth consumer are static state
 * set at the start of render and read by puff, rod and banner, so those helpers only work inside a
 * render call. Separately, tick spawns rose-mode petals and particles over the arc a sweep covered
 * in the last tick, using the same CourtSweep timing as draw.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects for the knight's court: warning rays and phantom banners for
 * each sweep, the steed's landing mark, skill effects, statue tethers and the
 * particles kicked up by a running sweep.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanCourtFx {

    private GentlemanCourtFx() {}

    // One buffer for the light, a separate one for the banner cloth.
    private static final RenderType GLOW = Glow.create();
    private static final RenderType CLOTH = Glow.cloth();
    /**
     * Each render type gets its own builder, sized to match the buffer size declared in its
     * factory below (131072 for the glow, 262144 for the cloth); the third, 256-byte builder is
     * passed separately from the map.
     */
    private static final net.minecraft.client.renderer.MultiBufferSource.BufferSource BUFFERS =
            net.minecraft.client.renderer.MultiBufferSource.m_109900_(
                    java.util.Map.of(
                            GLOW, new BufferBuilder(131072),
                            CLOTH, new BufferBuilder(262144)),
                    new BufferBuilder(256));

    /** Inner and outer radius of each ray. */
    private static final double INNER = 2.8;
    /**
     * Both radii are shared by ray, which spans its strip from INNER to OUTER, and winds, which
     * scatters particles over the same ring, so changing them moves the drawn court and its
     * particles together.
     */
    private static final double OUTER = 49.0;
    private static final Tint CORE = new Tint(1.0F, 0.97F, 0.86F);

    /**
     * The two factories differ only in name, buffer size and the transparency state passed to
     * m_110685_; both turn off depth writing and sort on upload.
     */
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode,
                     int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                     Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType create() {
            return RenderType.m_173215_(
                    "gentleman_court_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    131072, // 2048 quads
                    false,
                    true, // translucent content sorts when uploaded
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)           // no depth write
                            .m_110691_(false));
        }

        static RenderType cloth() {
            return RenderType.m_173215_(
                    "gentleman_court_cloth",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    262144, // 4096 quads
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)           // ordinary translucency
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)           // no depth write
                            .m_110691_(false));
        }
    }

    /**
     * Colour only: each vertex supplies its own alpha, so one tint serves both bright centres and
     * transparent rims.
     */
    private record Tint(float r, float g, float b) {}

    private static final Tint GOLD = new Tint(1.0F, 0.86F, 0.55F);
    private static final Tint EMBER = new Tint(1.0F, 0.5F, 0.3F);

    private static final Tint ROSE = new Tint(1.0F, 0.18F, 0.22F);
    /**
     * camera, camLeft and camUp are overwritten at the start of each render call; until the first
     * frame they hold the origin and the world x and y axes.
     */
    private static Vec3 camera = Vec3.f_82478_;
    private static net.minecraft.world.phys.Vec3 camLeft = new net.minecraft.world.phys.Vec3(1, 0, 0);
    private static net.minecraft.world.phys.Vec3 camUp = new net.minecraft.world.phys.Vec3(0, 1, 0);
    /** The cloth buffer for the current frame. */
    private static com.mojang.blaze3d.vertex.VertexConsumer cloth;

    /** Height above the floor of the puff at a ray's far end. */
    private static final double POLE = 3.8;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once for each stage of the frame, so filtering to one stage keeps every
        // effect from being drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // The camera position is kept for rod's facing, and the two axes span the plane that
        // puff's discs lie in.
        camera = mc.f_91063_.m_109153_().m_90583_();
        camLeft = new net.minecraft.world.phys.Vec3(mc.f_91063_.m_109153_().m_252775_());
        camUp = new net.minecraft.world.phys.Vec3(mc.f_91063_.m_109153_().m_253028_());
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        boolean drew = false;

        // Translating by minus the camera lets every helper pass plain world coordinates to
        // vertex; the matching pop sits in the finally block, so the pose stack stays balanced
        // even if drawing throws.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            // cloth must be fetched before any banner is drawn, because banner reads the static
            // field rather than taking the consumer as an argument.
            cloth = BUFFERS.m_6299_(CLOTH);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);

            // Statues tether to the last knight found.
            GentlemanKnightEntity duelist = null;
            // A full pass comes first so every statue in the second pass sees the same knight;
            // with several knights, the one found last in iteration order wins.
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof GentlemanKnightEntity k) duelist = k;
            }

            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof com.example.mymod.gentleman.entity.GentlemanStatueEntity statue
                        && duelist != null && statue.m_6084_()) {
                    tether(out, matrix, statue, duelist, partial);
                    drew = true;
                }
                // Mark where an aiming steed will land.
                if (entity instanceof com.example.mymod.gentleman.entity.GentlemanSteedEntity steed
                        && steed.aiming() && !(steed instanceof com.example.mymod.gentleman.lance.ChosenSteedEntity)) {
                    // ChosenSteedEntity is a steed subclass that is excluded here, so only other
                    // aiming steeds get a landing mark.
                    landing(out, matrix, steed, partial);
                    drew = true;
                }
                if (entity instanceof GentlemanKnightEntity knight) {
                    // Skill effects are drawn whether or not the court is running; only the sweep
                    // visuals below depend on courtRunning.
                    drew |= skills(out, matrix, knight, partial, mc);
                    if (!knight.courtRunning()) continue;
                    drew |= draw(out, matrix, knight, partial);
                }
            }
        } finally {
            pose.m_85849_();
            // Nothing is flushed on frames where no helper reported drawing. The cloth buffer is
            // flushed before the glow buffer, so the glow is drawn over the banner silk.
            if (drew) {

                BUFFERS.m_109912_(CLOTH);
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    /**
     * @return whether anything was drawn, which decides if the buffers are flushed
     */
    private static boolean draw(VertexConsumer out, Matrix4f matrix,
                                GentlemanKnightEntity knight, float partial) {
        // Nothing is drawn in the first 20 ticks of the court, and false is returned so render may
        // skip the flush.
        float t = knight.courtTicks(partial);
        if (t < 20.0F) return false;

        // A count of zero means no fixed number of sweeps: last becomes Integer.MAX_VALUE and only
        // the cap of 64 bounds the loop.
        int count = knight.courtCount();
        double cx = net.minecraft.util.Mth.m_14139_(partial, knight.f_19790_, knight.m_20185_());
        double cz = net.minecraft.util.Mth.m_14139_(partial, knight.f_19792_, knight.m_20189_());
        // The court floor is fixed at y = 4.0 rather than taken from the knight; winds and landing
        // use the same height.
        double floor = 4.0;
        double theta0 = knight.courtAngle();
        boolean any = false;

        int last = count > 0 ? count : Integer.MAX_VALUE;
        for (int k = 0; k < last && k < 64; k++) {
            int start = CourtSweep.sweepStart(k);
            // The loop stops at the first sweep whose warning window has not opened yet, so no
            // later sweep is considered on this frame.
            if (t < start - CourtSweep.TELEGRAPH) break;

            // Only a court with a known count has a final sweep, which is drawn in EMBER instead
            // of GOLD.
            boolean fin = count > 0 && k == count - 1;
            Tint tint = fin ? EMBER : GOLD;

            if (t < start) {
                // Telegraph: the ray brightens toward the strike.
                float warn = (t - (start - CourtSweep.TELEGRAPH)) / CourtSweep.TELEGRAPH;
                double ray = CourtSweep.startAngle(theta0, k);
                int dir = CourtSweep.direction(theta0, k);
                ray(out, matrix, cx, floor, cz, ray, warn, t, tint, dir);
                // The lead banner, faint until the sweep starts
                banner(out, matrix, cx, floor, cz, ray, 0.3F * warn * warn, t, false, dir);

                // A puff of light at the far end of the ray, growing in.
                double ra = Math.toRadians(ray);
                double tx = cx + Math.cos(ra) * OUTER;
                double tz = cz + Math.sin(ra) * OUTER;
                double ty = floor + POLE;
                // As warn goes from 0 to 1, the outer puff shrinks from radius 3.6 to 0.6 while
                // its alpha rises to 0.35, and the core puff grows from 0.6 to 1.4 with alpha 0.9
                // × warn².
                puff(out, matrix, tx, ty, tz, 3.0 * (1.2 - warn), tint, 0.35F * warn);
                puff(out, matrix, tx, ty, tz, 0.6 + 0.8 * warn, CORE, 0.9F * warn * warn);

                // In the last 15% of the warning, a puff over the knight's centre ramps from alpha
                // 0 at warn 0.85 up to 0.25 at warn 1.
                if (warn > 0.85F) {
                    puff(out, matrix, cx, floor + 2.0, cz, 4.0, CORE, 0.25F * (warn - 0.85F) / 0.15F);
                }
                any = true;
                continue;
            }

            // Sweeping: the banner swings along, then fades.
            float into = t - start;
            // continue rather than break: a finished sweep is skipped, but later sweeps may still
            // be in their warning or sweeping phase.
            if (into > 14.0F) continue;
            // fade stays at 1 for 8 ticks, then falls linearly to 0 at tick 14; for example, 11
            // ticks in gives 1 − 3/6 = 0.5.
            float fade = into <= 8.0F
                    ? 1.0F : 1.0F - (into - 8.0F) / 6.0F;
            double a = CourtSweep.angle(theta0, k, into);
            int dir = CourtSweep.direction(theta0, k);
            // Wake trailing the banner
            wake(out, matrix, cx, floor, cz, CourtSweep.angle(theta0, k, into - 3.0F), a,
                    0.12F * fade, tint);
            // Fainter echoes just behind the banner; more of them in rose mode
            double lead0 = CourtSweep.startAngle(theta0, k);
            // Echoes sit 0.22 ticks apart behind the banner and are drawn farthest first. Each has
            // alpha fade × 0.42 / (j + 0.5): 0.28 for j = 1 and 0.12 for j = 3 at full fade.
            for (int j = knight.rose() ? 5 : 3; j >= 1; j--) {
                double ghost = CourtSweep.angle(theta0, k, into - j * 0.22F);
                // Multiplying by dir makes both tests work for either turning direction. An echo
                // must lie more than half a degree past the start angle and strictly behind the
                // lead banner, so none appear stacked at the start or ahead of it.
                if ((ghost - lead0) * dir > 0.5 && (a - ghost) * dir > 0.0) {
                    banner(out, matrix, cx, floor, cz, ghost, fade * 0.42F / (j + 0.5F),
                            t - j * 0.22F, false, dir);
                }
            }
            banner(out, matrix, cx, floor, cz, a, fade, t, fin, dir);
            any = true;
        }

        return any;
    }

    /**
     * The warning ray along a sweep's starting angle: a ground strip and chevrons.
     *
     * @param dir the sweep's turning direction; the chevrons lean toward it
     */
    private static void ray(VertexConsumer out, Matrix4f matrix, double cx, double floor,
                            double cz, double angleDeg, float warn, float time, Tint tint, int dir) {
        // (dx, dz) points along the ray, and (px, pz) is the perpendicular turned toward dir. This
        // is why the chevron tips below lean toward the sweep's turning side.
        double a = Math.toRadians(angleDeg);
        double dx = Math.cos(a);
        double dz = Math.sin(a);
        double px = -dz * dir;
        double pz = dx * dir;
        // The strip sits slightly above the floor so it does not share the ground's plane.
        double y = floor + 0.06;

        float pulse = 0.75F + 0.25F * net.minecraft.util.Mth.m_14031_(time * 1.4F);
        float alpha = 0.8F * warn * pulse;

        // The beam: a thin strip across the whole reach
        double w = 0.22 + 0.25 * warn;
        double x0 = cx + dx * INNER + px * w, z0 = cz + dz * INNER + pz * w;
        double x1 = cx + dx * OUTER + px * w, z1 = cz + dz * OUTER + pz * w;
        double x2 = cx + dx * OUTER - px * w, z2 = cz + dz * OUTER - pz * w;
        double x3 = cx + dx * INNER - px * w, z3 = cz + dz * INNER - pz * w;
        quad(out, matrix, x0, y, z0, x1, y, z1, x2, y, z2, x3, y, z3, tint, alpha, alpha);

        // Chevrons along the strip
        for (double r = INNER + 4.0; r < OUTER; r += 5.0) {
            double bx = cx + dx * r, bz = cz + dz * r;
            // The tip offset scales with warn, so at warn 0 each chevron lies flat along the ray
            // and bends sideways as the warning builds.
            double tip = 1.4 * warn;
            double half = 0.7;
            quad(out, matrix, bx + dx * half, y, bz + dz * half,
                    bx + px * tip, y, bz + pz * tip,
                    bx + px * tip + dx * 0.35, y, bz + pz * tip + dz * 0.35,
                    bx + dx * (half + 0.35), y, bz + dz * (half + 0.35),
                    tint, alpha * 0.8F, alpha * 0.8F);
            quad(out, matrix, bx - dx * half, y, bz - dz * half,
                    bx + px * tip, y, bz + pz * tip,
                    bx + px * tip - dx * 0.35, y, bz + pz * tip - dz * 0.35,
                    bx - dx * (half + 0.35), y, bz - dz * (half + 0.35),
                    tint, alpha * 0.8F, alpha * 0.8F);
        }
    }

    /** Draws one phantom banner: light into the glow buffer, silk into the cloth buffer. */
    private static void banner(VertexConsumer glow, Matrix4f matrix, double cx, double floor,
                               double cz, double leadDeg, float alpha, float time, boolean fin,
                               int dir) {
        // Glow and cloth go to separate buffers, and a fresh view is built from this frame's
        // camera state for each banner.
        PhantomBanner.draw(glow, cloth, matrix, new PhantomBanner.View(camera, camLeft, camUp),
                PhantomBanner.KNIGHT, cx, floor, cz, leadDeg, alpha, time, fin, dir);
    }

    /** A camera-facing disc of light that fades out toward its rim. */
    private static void puff(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                             double radius, Tint tint, float alpha) {
        // Ten wedges, each sent as a quad whose first and last vertices are both the centre. The
        // centre carries the full alpha and the rim carries alpha 0.
        int n = 10;
        for (int i = 0; i < n; i++) {
            double a0 = 2.0 * Math.PI * i / n;
            double a1 = 2.0 * Math.PI * (i + 1) / n;
            double c0 = Math.cos(a0) * radius, s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius, s1 = Math.sin(a1) * radius;
            vertex(out, matrix, x, y, z, tint, alpha);
            // Rim points are offset along camLeft and camUp, so the disc lies in the camera's view
            // plane and always faces the viewer.
            vertex(out, matrix, x + camLeft.f_82479_ * c0 + camUp.f_82479_ * s0,
                    y + camLeft.f_82480_ * c0 + camUp.f_82480_ * s0,
                    z + camLeft.f_82481_ * c0 + camUp.f_82481_ * s0, tint, 0.0F);
            vertex(out, matrix, x + camLeft.f_82479_ * c1 + camUp.f_82479_ * s1,
                    y + camLeft.f_82480_ * c1 + camUp.f_82480_ * s1,
                    z + camLeft.f_82481_ * c1 + camUp.f_82481_ * s1, tint, 0.0F);
            vertex(out, matrix, x, y, z, tint, alpha);
        }
    }

    private static final DustParticleOptions PETAL = new DustParticleOptions(
            new org.joml.Vector3f(0.78F, 0.08F, 0.14F), 1.6F);
    private static final DustParticleOptions GILT = new DustParticleOptions(
            new org.joml.Vector3f(1.0F, 0.84F, 0.45F), 1.1F);

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Particles are spawned once per tick, at the END phase, and not at all while there is no
        // level or the m_91104_ check holds.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Knights in rose mode shed red petals
            if (entity instanceof GentlemanKnightEntity sworn && sworn.rose()) {
                petals(mc, sworn);
            }
            if (!(entity instanceof GentlemanKnightEntity knight) || !knight.courtRunning()) continue;
            // Particles use whole-tick time (partial 0), so one sweep phase is sampled per tick.
            float t = knight.courtTicks(0.0F);
            // A negative index means no sweep is in progress at this time, and nothing is spawned
            // for this knight.
            int k = CourtSweep.sweepAt(t, knight.courtCount());
            if (k < 0) continue;
            boolean fin = knight.courtCount() > 0 && k == knight.courtCount() - 1;
            float into = t - CourtSweep.sweepStart(k);
            // a0 is the angle one tick earlier and a1 the current one, so winds fills exactly the
            // arc the sweep covered since the last tick.
            double a0 = CourtSweep.angle(knight.courtAngle(), k, into - 1.0F);
            double a1 = CourtSweep.angle(knight.courtAngle(), k, into);
            winds(mc, knight, a0, a1, fin, CourtSweep.direction(knight.courtAngle(), k));
        }
    }

    /** Dust for the petals around a knight in rose mode. */
    private static final DustParticleOptions VOW_PETAL = new DustParticleOptions(
            new org.joml.Vector3f(0.80F, 0.06F, 0.14F), 1.3F);

    /** Red petals drifting down around a knight in rose mode. */
    private static void petals(Minecraft mc, GentlemanKnightEntity knight) {
        // Two petals per tick are spawned within ±0.6 blocks of the knight horizontally, 0.5 to
        // 2.5 blocks above its feet, falling at 0.02 per tick.
        RandomSource random = mc.f_91073_.f_46441_;
        for (int i = 0; i < 2; i++) {
            mc.f_91073_.m_7106_(VOW_PETAL,
                    knight.m_20185_() + (random.m_188500_() - 0.5) * 1.2,
                    knight.m_20186_() + 0.5 + random.m_188500_() * 2.0,
                    knight.m_20189_() + (random.m_188500_() - 0.5) * 1.2,
                    0.0, -0.02, 0.0);
        }
    }

    /**
     * Particles over the part of the court swept this tick: ground dust,
     * drifting particles, petals (another particle on the final sweep) and gilt
     * motes, plus one particle just outside the inner radius.
     *
     * @param dir the sweep's turning direction; particles are pushed along it
     */
    private static void winds(Minecraft mc, GentlemanKnightEntity knight,
                              double fromDeg, double toDeg, boolean fin, int dir) {
        ClientLevel level = mc.f_91073_;
        RandomSource random = level.f_46441_;
        double cx = knight.m_20185_(), cz = knight.m_20189_(), floor = 4.0;

        // 36 samples cycle through four kinds by i % 4, so each kind gets nine particles per tick.
        for (int i = 0; i < 36; i++) {
            double deg = fromDeg + (toDeg - fromDeg) * random.m_188500_();
            double a = Math.toRadians(deg);
            // The square root of a uniform sample pushes radii toward OUTER, where the swept arc
            // is longer, which keeps the particles from bunching near the knight.
            double r = INNER + (OUTER - INNER) * Math.sqrt(random.m_188500_());
            double x = cx + Math.cos(a) * r;
            double z = cz + Math.sin(a) * r;
            double tx = -Math.sin(a) * dir, tz = Math.cos(a) * dir; // tangent in the sweep direction
            // Push grows with distance: about 0.27 just outside INNER and 0.6 at OUTER, so outer
            // particles are flung harder along the sweep.
            double push = 0.25 + 0.35 * r / OUTER;
            switch (i % 4) {
                case 0 -> {
                    // Dust kicked off the ground block
                    BlockState ground = level.m_8055_(BlockPos.m_274561_(x, floor - 0.5, z));
                    if (!ground.m_60795_()) {
                        level.m_7107_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                                x, floor + 0.1, z, tx * push, 0.25, tz * push);
                    }
                }
                case 1 -> level.m_7107_(ParticleTypes.f_123810_, x,
                        floor + 0.4 + random.m_188500_() * 3.4, z,
                        tx * push * 0.5, 0.02, tz * push * 0.5);
                // The final sweep swaps the red PETAL dust for a different particle type, and
                // these particles drift at 0.4 of the push.
                case 2 -> level.m_7107_(fin ? ParticleTypes.f_123744_ : PETAL, x,
                        floor + 0.6 + random.m_188500_() * 3.0, z,
                        tx * push * 0.4, 0.04, tz * push * 0.4);
                // The gilt motes get no velocity and hang in place anywhere from the floor up to
                // 3.8 blocks above it.
                default -> level.m_7107_(GILT, x, floor + random.m_188500_() * 3.8, z,
                        0.0, 0.0, 0.0);
            }
        }

        // One particle just outside the inner radius.
        double a = Math.toRadians(toDeg);
        // The marker sits at radius 3.2, just past INNER, at the sweep's current angle and 1.5
        // above the knight's feet.
        level.m_7107_(ParticleTypes.f_123766_, cx + Math.cos(a) * 3.2,
                knight.m_20186_() + 1.5, cz + Math.sin(a) * 3.2, 0.0, 0.0, 0.0);
    }

    /**
     * A camera-facing bar from a to b, bright along its middle and fading out
     * at its edges, growing brighter toward b. Split into up to eight segments
     * so each one faces the camera.
     */
    private static void rod(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
                            double halfWidth, Tint tint, float alpha) {
        // There is one segment per 4 blocks of length, clamped to 1–8. A 10-block rod gets 2
        // segments, and any rod of 36 blocks or more gets 8.
        int n = Math.max(1, Math.min(8, (int) (a.m_82554_(b) / 4.0)));
        for (int i = 0; i < n; i++) {
            Vec3 p0 = a.m_165921_(b, i / (double) n);
            Vec3 p1 = a.m_165921_(b, (i + 1) / (double) n);
            Vec3 axis = p1.m_82546_(p0);
            // Each segment's side vector is the cross product of its axis with the direction to
            // the camera, so the bar's broad face turns toward the viewer.
            Vec3 toCam = camera.m_82546_(p0.m_165921_(p1, 0.5));
            Vec3 side = axis.m_82537_(toCam);
            // If the segment points almost straight at the camera, the cross product vanishes;
            // world up is used instead so normalising does not divide by zero.
            if (side.m_82556_() < 1.0E-8) side = new Vec3(0, 1, 0);
            side = side.m_82541_().m_82490_(halfWidth);
            // With n = 4, segment 0 gets 0.55 + 0.45 × 0.125 ≈ 0.61 of alpha and segment 3 gets ≈
            // 0.94, which makes the bar brighten toward b.
            float f = n == 1 ? alpha : alpha * (0.55F + 0.45F * (i + 0.5F) / n);
            // Two quads per segment, each running from a transparent edge to the bright centre
            // line, make the bar fade out at both sides.
            vertex(out, matrix, p0.f_82479_ + side.f_82479_, p0.f_82480_ + side.f_82480_,
                    p0.f_82481_ + side.f_82481_, tint, 0.0F);
            vertex(out, matrix, p1.f_82479_ + side.f_82479_, p1.f_82480_ + side.f_82480_,
                    p1.f_82481_ + side.f_82481_, tint, 0.0F);
            vertex(out, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, f);
            vertex(out, matrix, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, f);
            vertex(out, matrix, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, f);
            vertex(out, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, f);
            vertex(out, matrix, p1.f_82479_ - side.f_82479_, p1.f_82480_ - side.f_82480_,
                    p1.f_82481_ - side.f_82481_, tint, 0.0F);
            vertex(out, matrix, p0.f_82479_ - side.f_82479_, p0.f_82480_ - side.f_82480_,
                    p0.f_82481_ - side.f_82481_, tint, 0.0F);
        }
    }

    /** A flat disc on the ground plane, brighter at its center. */
    private static void groundDisc(VertexConsumer out, Matrix4f matrix, double x, double y,
                                   double z, double radius, Tint tint, float alpha) {
        // Fourteen wedges, each sent as a quad whose first and last vertices are both the centre;
        // the rim gets half of the centre's alpha, not zero.
        int n = 14;
        for (int i = 0; i < n; i++) {
            double a0 = 2.0 * Math.PI * i / n, a1 = 2.0 * Math.PI * (i + 1) / n;
            vertex(out, matrix, x, y, z, tint, alpha);
            vertex(out, matrix, x + Math.cos(a0) * radius, y, z + Math.sin(a0) * radius, tint, alpha * 0.5F);
            vertex(out, matrix, x + Math.cos(a1) * radius, y, z + Math.sin(a1) * radius, tint, alpha * 0.5F);
            vertex(out, matrix, x, y, z, tint, alpha);
        }
    }

    /**
     * The landing mark of an aiming steed: an outer ring, an inner ring that
     * closes onto the point as the aim runs out, and a faint disc.
     */
    private static void landing(VertexConsumer out, Matrix4f matrix,
                                com.example.mymod.gentleman.entity.GentlemanSteedEntity steed,
                                float partial) {
        net.minecraft.world.phys.Vec3 at = steed.aimPoint();
        float t = steed.aimTicks(partial);
        // The aim is treated as lasting 31 ticks; k is clamped, so it stays at 1 once aimTicks
        // passes that length.
        float total = 31.0F;
        float k = net.minecraft.util.Mth.m_14036_(t / total, 0.0F, 1.0F);
        // The mark sits 0.06 above the court's floor at 4.0, at the steed's aim point rather than
        // at the steed.
        double y = 4.06;
        double r = 3.5;
        Tint tint = new Tint(1.0F, 0.32F, 0.25F);
        // The inner ring closes onto the point.
        double inner = r * (1.0 - 0.9 * k);
        ringBand(out, matrix, at.f_82479_, y, at.f_82481_, r - 0.25, r, tint, 0.5F + 0.4F * k);
        ringBand(out, matrix, at.f_82479_, y, at.f_82481_, Math.max(0.0, inner - 0.2), inner,
                EMBER, 0.35F + 0.5F * k);
        // A faint full disc so the eye finds the mark before the ring reaches it
        groundDisc(out, matrix, at.f_82479_, y - 0.01, at.f_82481_, r, tint,
                0.12F + 0.2F * k);
    }

    /** A flat ring band on the ground plane. */
    private static void ringBand(VertexConsumer out, Matrix4f matrix, double x, double y,
                                 double z, double r0, double r1, Tint tint, float alpha) {
        // Thirty-two segments, each sent as a quad from inner edge to outer edge and back, with
        // one alpha across the whole band.
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a0 = 2.0 * Math.PI * i / n, a1 = 2.0 * Math.PI * (i + 1) / n;
            vertex(out, matrix, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, tint, alpha);
            vertex(out, matrix, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, tint, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, tint, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, tint, alpha);
        }
    }

    /**
     * Skill effects: the helm's rings and wards, and the line to the marked target.
     */
    private static boolean skills(VertexConsumer out, Matrix4f matrix,
                               GentlemanKnightEntity knight, float partial, Minecraft mc) {
        boolean drew = false;
        // Positions come from m_20318_ at the partial tick and time adds the partial tick, so the
        // effects move smoothly between ticks.
        net.minecraft.world.phys.Vec3 feet = knight.m_20318_(partial);
        float time = knight.f_19797_ + partial;
        com.example.mymod.gentleman.entity.KnightMove move = knight.move();

        if (move == com.example.mymod.gentleman.entity.KnightMove.HELM) {
            // Rings over the head and a soft disc, fading in and out
            float k = net.minecraft.util.Mth.m_14036_(knight.moveSeconds(partial)
                    / 0.4F, 0.0F, 1.0F)
                    * net.minecraft.util.Mth.m_14036_((4.0F
                    - knight.moveSeconds(partial)) / 0.3F, 0.0F, 1.0F);
            double top = feet.f_82480_ + 3.55;
            // Four 0.1-wide rings sit 3.55 above the feet, with radii 0.5, 0.83, 1.16 and 1.49,
            // each raised 0.08 above the last.
            for (int ring = 0; ring < 4; ring++) {
                double r = 0.5 + ring * 0.33;
                ringBand(out, matrix, feet.f_82479_, top + ring * 0.08, feet.f_82481_,
                        r - 0.1, r, GOLD, 0.5F * k);
            }
            groundDisc(out, matrix, feet.f_82479_, top + 0.02, feet.f_82481_, 1.5, GOLD,
                    0.25F * k);
            // Tilted ward rings around the body
            for (int i = 0; i < 3; i++) {
                // The three rings start 60° apart in tilt, and time slowly turns both their tilt
                // and their spin.
                double tilt = i * Math.PI / 3 + time * 0.05;
                wardRing(out, matrix, feet.m_82520_(0, 1.3, 0), 2.3,
                        tilt, time * 0.08 + i, GOLD, 0.28F * k);
            }
            drew = true;
        }

        // Line to the marked target, hidden while charging.
        int markedId = knight.skillTarget();
        boolean charging = move == com.example.mymod.gentleman.entity.KnightMove.CHARGE_WINDUP
                || move == com.example.mymod.gentleman.entity.KnightMove.CHARGE_RUN;
        // A negative id means no marked target. The line is also skipped while charging, or when
        // the id does not resolve to a living entity in the client level.
        if (markedId >= 0 && !charging
                && mc.f_91073_.m_6815_(markedId) instanceof net.minecraft.world.entity.LivingEntity named) {
            net.minecraft.world.phys.Vec3 a = feet.m_82520_(0, 1.6, 0);
            net.minecraft.world.phys.Vec3 b = named.m_20318_(partial).m_82520_(0, 1.0, 0);
            float pulse = 0.6F + 0.3F * net.minecraft.util.Mth.m_14031_(time * 0.2F);
            // Wide faint band, bright core, and a gem along the line for each challenge stack.
            rod(out, matrix, a, b, 0.18, ROSE, 0.2F * pulse);
            rod(out, matrix, a, b, 0.05, ROSE, 0.8F * pulse);
            for (int i = 0; i < knight.challengeStacks(); i++) {
                // Gems sit at fractions 0.3, 0.5, 0.7 and so on of the way from the knight's chest
                // to the target.
                net.minecraft.world.phys.Vec3 p = a.m_165921_(b, 0.3 + 0.2 * i);
                puff(out, matrix, p.f_82479_, p.f_82480_, p.f_82481_, 0.35, ROSE, 0.9F);
                puff(out, matrix, p.f_82479_, p.f_82480_, p.f_82481_, 0.12, GOLD, 0.9F);
            }
            drew = true;
        }
        return drew;
    }

    /** A ward line wrapping the body on a tilted great circle. */
    private static void wardRing(VertexConsumer out, Matrix4f matrix,
                                 net.minecraft.world.phys.Vec3 c, double radius,
                                 double tilt, double spin, Tint tint, float alpha) {
        // There are 37 points for 36 rods, the last point closing the loop. Each rod is about 0.4
        // long at radius 2.3, so rod draws it as one segment.
        int n = 36;
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        net.minecraft.world.phys.Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double a = spin + 2.0 * Math.PI * i / n;
            double x = Math.cos(a) * radius;
            double y = Math.sin(a) * radius;
            // The circle's second axis is turned about the x axis by tilt: tilt 0 lays the ring
            // flat in the x-z plane, and tilt π/2 stands it upright in the x-y plane.
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(
                    c.f_82479_ + x, c.f_82480_ + y * st, c.f_82481_ + y * ct);
            if (prev != null) rod(out, matrix, prev, p, 0.05, tint, alpha);
            prev = p;
        }
    }

    /** A pulsing gold line from a statue to the knight. */
    private static void tether(VertexConsumer out, Matrix4f matrix,
                               com.example.mymod.gentleman.entity.GentlemanStatueEntity statue,
                               GentlemanKnightEntity knight, float partial) {
        // The line runs from 1.5 above the statue to 1.4 above the knight. The pulse is driven by
        // the statue's own tick counter, so each statue's tether pulses on its own timing.
        net.minecraft.world.phys.Vec3 from = statue.m_20318_(partial).m_82520_(0, 1.5, 0);
        net.minecraft.world.phys.Vec3 to = knight.m_20318_(partial).m_82520_(0, 1.4, 0);
        float pulse = 0.55F + 0.3F * net.minecraft.util.Mth.m_14031_(
                (statue.f_19797_ + partial) * 0.15F);
        // A wide faint rod and a narrow bright one are layered on the same line, so the tether
        // reads as a glowing core with a soft halo.
        rod(out, matrix, from, to, 0.35, GOLD, 0.18F * pulse);
        rod(out, matrix, from, to, 0.07, GOLD, 0.7F * pulse);
    }

    private static void wake(VertexConsumer out, Matrix4f matrix, double cx, double floor, double cz,
                             double fromDeg, double toDeg, float alpha, Tint tint) {
        // The local Tint is copied into PhantomBanner's own colour type before the call.
        PhantomBanner.wake(out, matrix,
                PhantomBanner.KNIGHT,
                cx, floor, cz, fromDeg, toDeg, alpha,
                new PhantomBanner.Tint(
                        tint.r(), tint.g(), tint.b()));
    }

    private static void quad(VertexConsumer out, Matrix4f matrix,
                             double x0, double y0, double z0,
                             double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             double x3, double y3, double z3,
                             Tint tint, float low, float high) {
        // The first two corners take the low alpha and the last two the high one, which lets a
        // caller fade a quad from one edge to the opposite edge.
        vertex(out, matrix, x0, y0, z0, tint, low);
        vertex(out, matrix, x1, y1, z1, tint, low);
        vertex(out, matrix, x2, y2, z2, tint, high);
        vertex(out, matrix, x3, y3, z3, tint, high);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix,
                               double x, double y, double z, Tint tint, float alpha) {
        // The alpha is clamped to [0, 1] here, so callers may pass fade and pulse products without
        // bounding them.
        out.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(tint.r(), tint.g(), tint.b(), net.minecraft.util.Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }
}
