/*
 * Keeps a bounded client-side list of timed rift effects and draws them as colored triangles after
 * particles each frame. add stores an effect stamped with the current level time, and precomputes
 * a layout unless type is 0. tick drops effects whose age exceeds the geometry's duration, and
 * render replays the rest through the geometry emitter. The static list is tied to one level; add,
 * tick, render and logout each clear it when the client's level changes or the player logs out.
 */
package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
public final class CelestialRiftSeverRenderer {
    /**
     * When the list is full, add evicts the oldest entry.
     */
    private static final int MAX_EVENTS = 64;
    /**
     * Squared so it can be compared with a squared distance without a square root; the range is 96
     * blocks.
     */
    private static final double MAX_DISTANCE_SQR = 96 * 96;
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * The level the stored effects belong to; any mismatch with the client's level empties the
     * list.
     */
    private static ClientLevel level;

    private CelestialRiftSeverRenderer() {
    }

    /**
     * Ignores calls with no level or a non-finite scale or angle. sequence is clamped into
     * 0..total-1, with total at least 1: sequence 5 of 3 slashes becomes index 2, and totalSlashes
     * 0 makes total 1 and index 0.
     */
    public static void add(Vec3 center, int style, int type, float scale, float angle,
                           int sequence, int totalSlashes, boolean empowered, long seed) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !Float.isFinite(scale) || !Float.isFinite(angle)) return;
        if (level != minecraft.f_91073_) {
            EFFECTS.clear();
            level = minecraft.f_91073_;
        }
        // Entries are appended at the end, so removing index 0 discards the oldest.
        if (EFFECTS.size() >= MAX_EVENTS) EFFECTS.remove(0);
        int total = Math.max(1, totalSlashes);
        int index = Math.max(0, Math.min(total - 1, sequence));
        // start adds the partial tick, so ages measured in render are fractional; type 0 stores an
        // empty layout instead of calling the geometry.
        EFFECTS.add(new Effect(center, style, type, scale, angle, index, total, empowered,
                seed, minecraft.f_91073_.m_46467_() + minecraft.m_91296_(),
                type == 0 ? java.util.List.of()
                        : CelestialRiftSeverGeometry.layout(type, scale, index, empowered, seed)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Expiry runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (level != current) {
            EFFECTS.clear();
            level = current;
        }
        // An effect survives until its age strictly exceeds the duration for its type, sequence
        // and count.
        if (current != null) EFFECTS.removeIf(effect ->
                current.m_46467_() - effect.start
                        > CelestialRiftSeverGeometry.duration(effect.type, effect.sequence, effect.count));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // If the level is gone or has changed, the list is cleared and nothing is drawn this
        // frame.
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != level) {
            EFFECTS.clear();
            level = minecraft.f_91073_;
            return;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        RenderType type = CelestialRiftSlashRenderer.surfaceType();
        VertexConsumer vertices = buffer.m_6299_(type);
        for (Effect effect : EFFECTS) {
            // Effects farther than 96 blocks from the camera are skipped but still kept.
            if (effect.center.m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            try {
                // Translating by center minus camera keeps vertex coordinates camera-relative.
                pose.m_85837_(effect.center.f_82479_ - camera.f_82479_, effect.center.f_82480_ - camera.f_82480_,
                        effect.center.f_82481_ - camera.f_82481_);
                Matrix4f matrix = pose.m_85850_().m_252922_();
                // The angle is fixed per effect, so its sine and cosine are computed once and
                // reused for every vertex.
                double cos = Math.cos(effect.angle);
                double sin = Math.sin(effect.angle);
                CelestialRiftSeverGeometry.emit(effect.style, effect.type, now - effect.start,
                        effect.scale, effect.sequence, effect.count, effect.empowered, effect.seed, effect.layout,
                        (a, b, c, rgb, alpha, portal) -> {
                            // Each triangle is submitted as a quad with the last corner repeated.
                            vertex(vertices, matrix, a, cos, sin, rgb, alpha);
                            vertex(vertices, matrix, b, cos, sin, rgb, alpha);
                            vertex(vertices, matrix, c, cos, sin, rgb, alpha);
                            vertex(vertices, matrix, c, cos, sin, rgb, alpha);
                        });
            } finally {
                // Runs even if emit throws, so each pose entry opened above is closed and the
                // stack stays balanced.
                pose.m_85849_();
            }
        }
        // Ends the batch for this render type so the collected vertices are drawn now.
        buffer.m_109912_(type);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix,
                               CelestialRiftSlashGeometry.Point point, double cos, double sin,
                               int rgb, double alpha) {
        // Rotates around the vertical axis; with angle π/2, point (1, y, 0) becomes (0, y, 1).
        double rotatedX = point.x() * cos - point.z() * sin;
        double rotatedZ = point.x() * sin + point.z() * cos;
        // rgb is packed as 0xRRGGBB, so red comes from bits 16–23; alpha in 0..1 is scaled to
        // 0..255.
        vertices.m_252986_(matrix, (float) rotatedX, (float) point.y(), (float) rotatedZ)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, (int) (255 * alpha))
                .m_5752_();
    }

    /**
     * The sequence and count fields hold the clamped index and total computed in add.
     */
    private record Effect(Vec3 center, int style, int type, float scale, float angle,
                          int sequence, int count, boolean empowered, long seed, double start,
                          java.util.List<CelestialRiftSeverGeometry.Rip> layout) {}
}
