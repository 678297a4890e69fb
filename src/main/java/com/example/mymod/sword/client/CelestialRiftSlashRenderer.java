/*
 * Keeps a client-side list of short-lived slash effects and draws them each frame. add turns a
 * facing angle, step and range into three axes (tangent, up, normal) plus a start time. tick drops
 * slashes whose age passes CelestialRiftSlashGeometry.duration. render asks
 * CelestialRiftSlashGeometry.emit for triangles and places them around the camera. The list and
 * the remembered level are static state shared by every handler, and each entry point clears the
 * list when the client level differs, so effects never carry over between worlds.
 */
package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftSlashRenderer {
    /**
     * Cap on live slashes; add drops the oldest entry before appending, so the list never holds
     * more than 64.
     */
    private static final int MAX_SLASHES = 64;
    /**
     * Stored as 96 squared, so the culling checks in render and renderPass compare against the
     * squared value directly.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<Slash> SLASHES = new ArrayList<>();
    /**
     * Built once when the class loads and shared by surfaceType and the surface pass.
     */
    private static final RenderType SURFACE = Surface.createSurface();
    /**
     * The level the current slashes belong to; null after logout or before the first slash is
     * added.
     */
    private static ClientLevel level;

    static RenderType surfaceType() {
        return SURFACE;
    }

    /**
     * tangent, up and normal are the axes that vertex projects geometry onto, and only the tangent
     * component is scaled by halfLength. start is game time plus partial tick, so ages include
     * fractions of a tick.
     */
    private record Slash(Vec3 center, Vec3 tangent, Vec3 up, Vec3 normal,
                         double halfLength, int style, int step, long seed, double start) {
    }

    private CelestialRiftSlashRenderer() {
    }

    public static void add(Vec3 origin, float range, float facing, int step, int style, long seed) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current == null) {
            return;
        }
        // A changed level means the stored slashes belong to another world, so they are discarded
        // before adding.
        if (level != current) {
            SLASHES.clear();
            level = current;
        }
        if (SLASHES.size() >= MAX_SLASHES) {
            SLASHES.remove(0);
        }
        // Out-of-range steps move to the nearest end. For example, step 7 becomes 3, which gives
        // zero tilt and the 1.5 length factor.
        step = Math.max(0, Math.min(3, step));
        double tilt = switch (step) {
            case 0 -> -0.62;
            case 1 -> 0.70;
            case 2 -> -0.34;
            default -> 0.0;
        };
        // A quarter turn from facing, so the tangent runs across the facing direction
        // horizontally; tilt is then added as its vertical component.
        double enginesAngle = facing + Math.PI / 2.0;
        Vec3 tangent = new Vec3(Math.cos(enginesAngle), tilt, Math.sin(enginesAngle)).m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0).m_82546_(tangent.m_82490_(tangent.f_82480_)).m_82541_();
        Vec3 normal = tangent.m_82537_(up).m_82541_();
        // For range 4, step 2 gives 4 × (1.3 + 0.07) = 5.48, a halfLength of 2.74; step 3 gives
        // 6.0.
        double length = switch (step) {
            case 3 -> range * 1.5;
            default -> range * (1.3 + step * 0.035);
        };
        // style is clamped to 0..4 here, so the geometry lookups only ever see those values.
        SLASHES.add(new Slash(origin, tangent, up, normal, length * 0.5,
                Math.max(0, Math.min(4, style)), step, seed, current.m_46467_() + Minecraft.m_91087_().m_91296_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            SLASHES.clear();
            level = current;
        }
        if (current != null) {
            // Age is measured in ticks. A slash started at 100.4 with duration 10 survives at time
            // 110 (age 9.6) and is removed at 111 (age 10.6).
            SLASHES.removeIf(s -> current.m_46467_() - s.start > CelestialRiftSlashGeometry.duration(s.style, s.step));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SLASHES.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage, so each slash is drawn once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SLASHES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // When the level is absent or has changed, the list is dropped and nothing is drawn this
        // frame.
        if (mc.f_91073_ == null || mc.f_91073_ != level) {
            SLASHES.clear();
            level = mc.f_91073_;
            return;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick makes now move smoothly between ticks, matching the fractional
        // start stored by add.
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The portal pass is skipped when no in-range slash uses a portal style.
        boolean portals = SLASHES.stream().anyMatch(s ->
                CelestialRiftSlashGeometry.usesPortal(s.style) && s.center.m_82557_(camera) < MAX_DISTANCE_SQR);
        if (portals) {
            // The portal batch is ended before the surface pass starts, so portal geometry is
            // drawn first.
            renderPass(event.getPoseStack(), camera, now, buffers.m_6299_(RenderType.m_173239_()), true);
            buffers.m_109912_(RenderType.m_173239_());
        }
        renderPass(event.getPoseStack(), camera, now, buffers.m_6299_(SURFACE), false);
        buffers.m_109912_(SURFACE);
    }

    /**
     * Each slash is translated relative to the camera and fed to emit. The callback keeps only
     * triangles whose portal flag matches this pass, so running once per pass splits a slash's
     * geometry between the two render types.
     */
    private static void renderPass(PoseStack pose, Vec3 camera, double now, VertexConsumer consumer, boolean portalPass) {
        for (Slash slash : SLASHES) {
            if (slash.center.m_82557_(camera) > MAX_DISTANCE_SQR
                    || (portalPass && !CelestialRiftSlashGeometry.usesPortal(slash.style))) {
                continue;
            }
            // Push and pop are paired in try/finally, so a failure inside emit cannot leave the
            // pose stack one level too deep.
            pose.m_85836_();
            try {
                pose.m_85837_(slash.center.f_82479_ - camera.f_82479_, slash.center.f_82480_ - camera.f_82480_,
                        slash.center.f_82481_ - camera.f_82481_);
                // Read after the translation, so every vertex is offset by the slash center minus
                // the camera position.
                Matrix4f matrix = pose.m_85850_().m_252922_();
                CelestialRiftSlashGeometry.emit(slash.style, slash.step, now - slash.start, slash.seed,
                        (a, b, c, rgb, alpha, portal) -> {
                            if (portal != portalPass) {
                                return;
                            }
                            triangle(consumer, matrix, slash, a, b, c, rgb, alpha, portal);
                            // Portal triangles are drawn with both windings so they show from either side
                            if (portal) {
                                triangle(consumer, matrix, slash, c, b, a, rgb, alpha, true);
                            }
                        });
            } finally {
                pose.m_85849_();
            }
        }
    }

    // The buffers are in quad mode, so the last vertex is repeated to form a triangle
    private static void triangle(VertexConsumer v, Matrix4f m, Slash s,
                                 CelestialRiftSlashGeometry.Point a, CelestialRiftSlashGeometry.Point b,
                                 CelestialRiftSlashGeometry.Point c, int rgb, double alpha, boolean portal) {
        vertex(v, m, s, a, rgb, alpha, portal);
        vertex(v, m, s, b, rgb, alpha, portal);
        vertex(v, m, s, c, rgb, alpha, portal);
        vertex(v, m, s, c, rgb, alpha, portal);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Slash s,
                               CelestialRiftSlashGeometry.Point p, int rgb, double alpha, boolean portal) {
        // Point x is measured in half-lengths along the tangent, so x = 1 lands at one end of the
        // slash and x = -1 at the other; y and z are used unscaled along up and normal.
        double x = s.tangent.f_82479_ * p.x() * s.halfLength + s.up.f_82479_ * p.y() + s.normal.f_82479_ * p.z();
        double y = s.tangent.f_82480_ * p.x() * s.halfLength + s.up.f_82480_ * p.y() + s.normal.f_82480_ * p.z();
        double z = s.tangent.f_82481_ * p.x() * s.halfLength + s.up.f_82481_ * p.y() + s.normal.f_82481_ * p.z();
        v.m_252986_(m, (float) x, (float) y, (float) z);
        // Portal vertices get no colour. Surface vertices unpack rgb as 0xRRGGBB, so 0xF4C84A with
        // alpha 0.5 becomes 244, 200, 74, 127.
        if (!portal) {
            v.m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (255.0 * alpha));
        }
        v.m_5752_();
    }

    private static final class Surface extends RenderType {
        private Surface(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType createSurface() {
            // Quad mode with buffer size 4096 and sorting on upload; triangle fills each quad by
            // repeating its last vertex.
            return m_173215_("celestial_rift_cut_surfaces", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096,
                    false, true, CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
