/*
 * Keeps a client-side cache of sanctuary records and short-lived effect markers, fed by visual
 * packets, and draws them into the world each frame. accept applies upsert, remove and clear
 * actions to the record map, queues an effect and spawns a particle burst. The tick handler
 * expires effects. The render handler draws each nearby sanctuary's integrity ring, core beams and
 * dashed boundary, plus the expanding or shrinking effect rings. Every handler first calls
 * ensureLevel, so the shared static state is dropped whenever the client level object changes, and
 * the logout handler drops it too; presenceAt lets other client code ask which cached sanctuary
 * covers a horizontal position.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaBounds;
import com.example.mymod.doria.DoriaRules;
import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryRenderer {
    /**
     * Horizontal cut-off in blocks, used for the sanctuary bounds, the core ring and (squared, in
     * three dimensions) the transient effects.
     */
    private static final double RENDER_DISTANCE = 112.0;
    /**
     * Transient effects live this many game ticks; progress in renderTransient is age divided by
     * this value, running from 0 to 1.
     */
    private static final int EFFECT_LIFETIME_TICKS = 18;

    /**
     * Cached sanctuaries keyed by record id, so an upsert for an existing id replaces its visual
     * rather than adding a second one.
     */
    private static final Map<UUID, SanctuaryVisual> SANCTUARIES = new HashMap<>();
    private static final List<TransientEffect> EFFECTS = new ArrayList<>();
    /**
     * Level the cached state belongs to, compared by identity in ensureLevel; null after clear.
     */
    private static ClientLevel activeLevel;

    private DoriaSanctuaryRenderer() {}

    /**
     * Applies one server visual update: the action changes the sanctuary cache, then any non-NONE
     * effect is queued for rendering and a particle burst is spawned at its position.
     */
    public static void accept(DoriaSanctuaryVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a loaded level there is nothing to attach state to, so the whole packet, effect
        // included, is dropped.
        if (level == null) {
            return;
        }
        // Runs before the map is changed so that a level switch wipes old data first and does not
        // later erase this packet's record.
        ensureLevel(level);

        switch (packet.action()) {
            // The core block position is shifted by 0.5 on each axis to its block centre, and
            // integrity is clamped to 0..CORE_MAX_INTEGRITY before it is stored.
            case UPSERT -> SANCTUARIES.put(packet.recordId(), new SanctuaryVisual(
                    packet.recordId(),
                    packet.ownerId(),
                    packet.ownerName(),
                    packet.sanctuaryName(),
                    packet.inscription(),
                    packet.corePos().m_123341_() + 0.5,
                    packet.corePos().m_123342_() + 0.5,
                    packet.corePos().m_123343_() + 0.5,
                    packet.bounds(),
                    Mth.m_14045_(packet.integrity(), 0, DoriaRules.CORE_MAX_INTEGRITY),
                    packet.boundaryPreview()));
            // Removing an id that is not cached leaves the map unchanged.
            case REMOVE -> SANCTUARIES.remove(packet.recordId());
            // Drops every record and every running effect; an effect carried by this same packet
            // is still added below, after the clear.
            case CLEAR_ALL -> {
                SANCTUARIES.clear();
                EFFECTS.clear();
            }
            default -> {
            }
        }

        // The effect start time is the level's game time, which later drives both expiry and the
        // animation progress.
        if (packet.effect() != DoriaSanctuaryVisualPacket.Effect.NONE) {
            EFFECTS.add(new TransientEffect(packet.effect(), packet.effectPosition(), level.m_46467_()));
            spawnArrivalParticles(level, packet.effect(), packet.effectPosition());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase prunes, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No level means the client left the world, so cached records and effects are discarded.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        // Removes effects that have lived 18 or more ticks; the render loop does the same check
        // with a partial-tick age.
        EFFECTS.removeIf(effect -> now - effect.startedAt >= EFFECT_LIFETIME_TICKS);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame at the after-particles stage, and skips all buffer work when there
        // is nothing cached to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (SANCTUARIES.isEmpty() && EFFECTS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick to game time gives a fractional clock so rotations and pulses
        // move smoothly between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Every shape in this pass goes into this single consumer and render type, which is
        // flushed at the end of the method.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        poseStack.m_85836_();
        // Offsetting by the negated camera position lets every helper pass plain world coordinates
        // into the matrix.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (SanctuaryVisual sanctuary : SANCTUARIES.values()) {
            // Cheap first cut: sanctuaries whose bounds rectangle is more than 112 blocks away
            // horizontally are skipped entirely.
            if (horizontalDistanceToBounds(camera, sanctuary.bounds) > RENDER_DISTANCE) {
                continue;
            }
            double coreDx = camera.f_82479_ - sanctuary.coreX;
            double coreDz = camera.f_82481_ - sanctuary.coreZ;
            // The core ring is drawn only within 112 blocks horizontally of the core itself.
            if (coreDx * coreDx + coreDz * coreDz <= RENDER_DISTANCE * RENDER_DISTANCE) {
                renderCoreIntegrity(consumer, matrix, sanctuary, now);
            }
            double boundaryDistance = distanceToBoundary(camera, sanctuary.bounds);
            // The full outline preview applies only when the local player's UUID equals the
            // record's owner id and the record has its preview flag set.
            boolean ownerPreview = minecraft.f_91074_ != null
                    && minecraft.f_91074_.m_20148_().equals(sanctuary.ownerId)
                    && sanctuary.boundaryPreview;
            // A boundary is drawn when the camera is within 6 blocks of an edge, or when it is in
            // owner preview; nearby drawing uses alpha 0.48, and preview seen from farther away
            // uses 0.36.
            if (boundaryDistance <= 6.0 || ownerPreview) {
                renderNearbyBoundary(
                        level,
                        consumer,
                        matrix,
                        sanctuary,
                        camera,
                        boundaryDistance <= 6.0 ? 0.48F : 0.36F,
                        ownerPreview);
            }
        }

        // An explicit iterator is used so expired effects can be removed while looping; an effect
        // aged 17.6 ticks is still drawn, while one at 18.0 is removed.
        Iterator<TransientEffect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            TransientEffect effect = iterator.next();
            double age = now - effect.startedAt;
            if (age >= EFFECT_LIFETIME_TICKS) {
                iterator.remove();
                continue;
            }
            // Effects are culled by squared three-dimensional distance, so one 112 blocks directly
            // below the camera is still drawn.
            if (effect.position.m_82557_(camera) <= RENDER_DISTANCE * RENDER_DISTANCE) {
                renderTransient(consumer, matrix, effect, age);
            }
        }

        poseStack.m_85849_();
        // Ends the batch for this render type so the vertices are drawn during this stage.
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Draws a rotating ring of 20 segments above the core, with one lit segment per integrity
     * point, plus two crossed fading beams.
     */
    private static void renderCoreIntegrity(
            VertexConsumer consumer,
            Matrix4f matrix,
            SanctuaryVisual sanctuary,
            double now) {
        // The ring floats 0.58 above the core centre and bobs by up to 0.025 blocks following a
        // sine of the frame clock.
        double y = sanctuary.coreY + 0.58 + Math.sin(now * 0.09) * 0.025;
        // Caps lit segments at 20 even if the stored integrity is larger; for example integrity 7
        // lights segments 0 to 6 and leaves 13 dim.
        int litSegments = Mth.m_14045_(sanctuary.integrity, 0, 20);
        for (int index = 0; index < 20; index++) {
            // Each segment starts at its own twentieth of a full turn, and the whole ring drifts
            // 0.008 radians per tick.
            double start = Math.PI * 2.0 * index / 20.0 + now * 0.008;
            // Segment spans 68% of one twentieth of a full turn
            double end = start + 0.21362830044410594;
            boolean lit = index < litSegments;
            ringSegment(
                    consumer,
                    matrix,
                    sanctuary.coreX,
                    y,
                    sanctuary.coreZ,
                    0.82,
                    0.91,
                    start,
                    end,
                    lit ? 0.46F : 0.24F,
                    lit ? 0.96F : 0.18F,
                    lit ? 1.0F : 0.22F,
                    lit ? 0.82F : 0.32F);
        }

        // Pulses between 0.10 and 0.26; the second beam uses 70% of that value.
        float beamAlpha = 0.18F + 0.08F * (float) Math.sin(now * 0.12);
        verticalQuadX(
                consumer,
                matrix,
                sanctuary.coreX,
                sanctuary.coreZ - 0.22,
                sanctuary.coreZ + 0.22,
                sanctuary.coreY - 0.10,
                sanctuary.coreY + 1.55,
                0.58F,
                0.96F,
                1.0F,
                beamAlpha);
        verticalQuadZ(
                consumer,
                matrix,
                sanctuary.coreZ,
                sanctuary.coreX - 0.22,
                sanctuary.coreX + 0.22,
                sanctuary.coreY - 0.10,
                sanctuary.coreY + 1.55,
                0.92F,
                0.83F,
                0.52F,
                beamAlpha * 0.7F);
    }

    /**
     * Draws one effect as a flat ring whose radius and fade follow its age; for example ESTABLISH
     * at age 9 has progress 0.5, radius 0.45 + 1.8 = 2.25 and alpha 0.45.
     */
    private static void renderTransient(
            VertexConsumer consumer,
            Matrix4f matrix,
            TransientEffect effect,
            double age) {
        double progress = Mth.m_14008_(age / EFFECT_LIFETIME_TICKS, 0.0, 1.0);
        double radius = switch (effect.effect) {
            case ESTABLISH -> 0.45 + progress * 3.60;
            case COLLAPSE -> 0.40 + progress * 2.70;
            // RECALL is the only shrinking ring, going from 2.40 down to 0.60 over the effect's
            // lifetime.
            case RECALL -> 2.40 - progress * 1.80;
            case REJECT -> 0.22 + progress * 0.90;
            case CORE_HIT -> 0.30 + progress * 0.75;
            default -> 0.40 + progress;
        };
        // Fades linearly from 0.90 at the start to 0 at the end of the effect's lifetime.
        float alpha = (float) ((1.0 - progress) * 0.90);
        float red = effect.effect == DoriaSanctuaryVisualPacket.Effect.COLLAPSE ? 0.72F : 0.55F;
        float green = effect.effect == DoriaSanctuaryVisualPacket.Effect.COLLAPSE ? 0.42F : 0.96F;
        float blue = effect.effect == DoriaSanctuaryVisualPacket.Effect.COLLAPSE ? 0.56F : 1.0F;
        // REJECT uses 8 coarse pieces; each piece covers 72% of its angular slot, leaving gaps
        // between pieces.
        int pieces = effect.effect == DoriaSanctuaryVisualPacket.Effect.REJECT ? 8 : 20;
        for (int index = 0; index < pieces; index++) {
            double start = Math.PI * 2.0 * index / pieces;
            double end = Math.PI * 2.0 * (index + 0.72) / pieces;
            ringSegment(
                    consumer,
                    matrix,
                    effect.position.f_82479_,
                    effect.position.f_82480_ + 0.04,
                    effect.position.f_82481_,
                    Math.max(0.02, radius - 0.055),
                    radius,
                    start,
                    end,
                    red,
                    green,
                    blue,
                    alpha);
        }
    }

    /**
     * Spawns a one-off ring of particles at the effect position when the packet arrives; the count
     * depends on the effect kind, and unknown kinds spawn none.
     */
    private static void spawnArrivalParticles(
            ClientLevel level,
            DoriaSanctuaryVisualPacket.Effect effect,
            Vec3 position) {
        int count = switch (effect) {
            case ESTABLISH -> 18;
            case COLLAPSE -> 22;
            case RECALL -> 12;
            case REJECT -> 7;
            case CORE_HIT -> 6;
            default -> 0;
        };
        for (int index = 0; index < count; index++) {
            // Particles are spread evenly around a circle; max(1, count) keeps the division
            // defined even when count is 0.
            double angle = Math.PI * 2.0 * index / Math.max(1, count);
            double speed = effect == DoriaSanctuaryVisualPacket.Effect.COLLAPSE ? 0.09 : 0.035;
            // Every third particle uses the first particle type; upward speed cycles through
            // 0.020, 0.032, 0.044 and 0.056 with index modulo 4; COLLAPSE particles move outward
            // faster (0.09 against 0.035).
            level.m_7106_(
                    index % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175827_,
                    position.f_82479_,
                    position.f_82480_ + 0.15,
                    position.f_82481_,
                    Math.cos(angle) * speed,
                    0.02 + (index % 4) * 0.012,
                    Math.sin(angle) * speed);
        }
    }

    /**
     * Distance from a point to the nearest point of the bounds rectangle in the XZ plane, or 0
     * when the point lies inside it.
     */
    private static double horizontalDistanceToBounds(Vec3 point, DoriaBounds bounds) {
        // Block bounds are inclusive, so the far edge sits at max plus one; for example minX 0 and
        // maxX 9 give an edge at x = 10.
        double x = Mth.m_14008_(point.f_82479_, bounds.minX(), bounds.maxX() + 1.0);
        double z = Mth.m_14008_(point.f_82481_, bounds.minZ(), bounds.maxZ() + 1.0);
        double dx = point.f_82479_ - x;
        double dz = point.f_82481_ - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Draws a vertical quad in the plane of constant x that fades from full alpha at y1 to
     * transparent at y2; the four vertices are then sent again in reverse order so the face also
     * shows from behind.
     */
    private static void verticalQuadX(
            VertexConsumer consumer,
            Matrix4f matrix,
            double x,
            double z1,
            double z2,
            double y1,
            double y2,
            float red,
            float green,
            float blue,
            float alpha) {
        vertex(consumer, matrix, x, y1, z1, red, green, blue, alpha);
        vertex(consumer, matrix, x, y2, z1, red, green, blue, 0.0F);
        vertex(consumer, matrix, x, y2, z2, red, green, blue, 0.0F);
        vertex(consumer, matrix, x, y1, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x, y1, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x, y2, z2, red, green, blue, 0.0F);
        vertex(consumer, matrix, x, y2, z1, red, green, blue, 0.0F);
        vertex(consumer, matrix, x, y1, z1, red, green, blue, alpha);
    }

    /**
     * Same as verticalQuadX, but in the plane of constant z, spanning x1 to x2.
     */
    private static void verticalQuadZ(
            VertexConsumer consumer,
            Matrix4f matrix,
            double z,
            double x1,
            double x2,
            double y1,
            double y2,
            float red,
            float green,
            float blue,
            float alpha) {
        vertex(consumer, matrix, x1, y1, z, red, green, blue, alpha);
        vertex(consumer, matrix, x1, y2, z, red, green, blue, 0.0F);
        vertex(consumer, matrix, x2, y2, z, red, green, blue, 0.0F);
        vertex(consumer, matrix, x2, y1, z, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y1, z, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y2, z, red, green, blue, 0.0F);
        vertex(consumer, matrix, x1, y2, z, red, green, blue, 0.0F);
        vertex(consumer, matrix, x1, y1, z, red, green, blue, alpha);
    }

    /**
     * Draws the sanctuary edge as dashes sitting on the terrain surface, either around the whole
     * rectangle in preview mode or only within about 13 blocks of the camera on sides no more than
     * 6 blocks away.
     */
    private static void renderNearbyBoundary(
            ClientLevel level,
            VertexConsumer consumer,
            Matrix4f matrix,
            SanctuaryVisual sanctuary,
            Vec3 camera,
            float alpha,
            boolean fullPreview) {
        DoriaBounds bounds = sanctuary.bounds;
        double minX = bounds.minX();
        double maxX = bounds.maxX() + 1.0;
        double minZ = bounds.minZ();
        double maxZ = bounds.maxZ() + 1.0;
        // Outside preview, each loop range is clipped to a window of 13 blocks on either side of
        // the camera's block, which bounds the dash count to about 13 per side.
        int zStart = fullPreview ? bounds.minZ() : Math.max(bounds.minZ(), Mth.m_14107_(camera.f_82481_) - 13);
        int zEnd = fullPreview ? bounds.maxZ() + 1 : Math.min(bounds.maxZ() + 1, Mth.m_14107_(camera.f_82481_) + 13);
        int xStart = fullPreview ? bounds.minX() : Math.max(bounds.minX(), Mth.m_14107_(camera.f_82479_) - 13);
        int xEnd = fullPreview ? bounds.maxX() + 1 : Math.min(bounds.maxX() + 1, Mth.m_14107_(camera.f_82479_) + 13);
        // Each side's distance is measured to that edge segment alone, so standing near one corner
        // shows only the two edges meeting there.
        boolean showMinX = fullPreview
                || distanceToVerticalSide(camera, minX, minZ, maxZ) <= 6.0;
        boolean showMaxX = fullPreview
                || distanceToVerticalSide(camera, maxX, minZ, maxZ) <= 6.0;
        boolean showMinZ = fullPreview
                || distanceToHorizontalSide(camera, minZ, minX, maxX) <= 6.0;
        boolean showMaxZ = fullPreview
                || distanceToHorizontalSide(camera, maxZ, minX, maxX) <= 6.0;
        // Stepping by 2 draws a dash on every other block; each dash runs from 0.16 to 1.12 into
        // its block, 0.96 long, and is cut short at the far corner.
        for (int z = zStart; z < zEnd; z += 2) {
            if (showMinX) {
                boundaryDash(level, consumer, matrix, minX, z + 0.16, minX, Math.min(z + 1.12, maxZ), alpha, z);
            }
            if (showMaxX) {
                boundaryDash(level, consumer, matrix, maxX, z + 0.16, maxX, Math.min(z + 1.12, maxZ), alpha, z);
            }
        }
        for (int x = xStart; x < xEnd; x += 2) {
            if (showMinZ) {
                boundaryDash(level, consumer, matrix, x + 0.16, minZ, Math.min(x + 1.12, maxX), minZ, alpha, x);
            }
            if (showMaxZ) {
                boundaryDash(level, consumer, matrix, x + 0.16, maxZ, Math.min(x + 1.12, maxX), maxZ, alpha, x);
            }
        }
    }

    private static double distanceToVerticalSide(Vec3 point, double x, double minZ, double maxZ) {
        double z = Mth.m_14008_(point.f_82481_, minZ, maxZ);
        return Math.sqrt((point.f_82479_ - x) * (point.f_82479_ - x) + (point.f_82481_ - z) * (point.f_82481_ - z));
    }

    private static double distanceToHorizontalSide(Vec3 point, double z, double minX, double maxX) {
        double x = Mth.m_14008_(point.f_82479_, minX, maxX);
        return Math.sqrt((point.f_82481_ - z) * (point.f_82481_ - z) + (point.f_82479_ - x) * (point.f_82479_ - x));
    }

    /**
     * Draws one boundary dash as a flat strip on the ground, a short fading vertical ribbon, and
     * on some dashes a small diamond marker; seed decides the marker.
     */
    private static void boundaryDash(
            ClientLevel level,
            VertexConsumer consumer,
            Matrix4f matrix,
            double x1,
            double z1,
            double x2,
            double z2,
            float alpha,
            int seed) {
        int blockX = Mth.m_14107_((x1 + x2) * 0.5);
        int blockZ = Mth.m_14107_((z1 + z2) * 0.5);
        // Skips the dash when the chunk holding its midpoint is not loaded on the client, since
        // the surface height is only read for loaded chunks; block coordinates shift right by 4 to
        // give the chunk coordinate.
        if (!level.m_7232_(blockX >> 4, blockZ >> 4)) {
            return;
        }
        // The strip sits 0.055 above the heightmap surface at the dash midpoint so it does not
        // flicker against the ground.
        double y = surfaceY(level, blockX, blockZ) + 0.055;
        double dx = x2 - x1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dz * dz);
        // A dash this short would make the perpendicular below divide by a near-zero length, so it
        // is skipped.
        if (length < 0.05) {
            return;
        }
        // Unit perpendicular of the dash direction scaled by 0.055, giving a strip 0.11 wide
        // centred on the edge line.
        double nx = -dz / length * 0.055;
        double nz = dx / length * 0.055;
        horizontalQuad(
                consumer,
                matrix,
                x1 + nx,
                y,
                z1 + nz,
                x1 - nx,
                z1 - nz,
                x2 - nx,
                z2 - nz,
                x2 + nx,
                z2 + nz,
                0.95F,
                0.85F,
                0.54F,
                alpha);
        // The ribbon's ends take the surface height at each endpoint separately, so it follows
        // steps in the terrain.
        double startY = surfaceY(level, Mth.m_14107_(x1), Mth.m_14107_(z1)) + 0.04;
        double endY = surfaceY(level, Mth.m_14107_(x2), Mth.m_14107_(z2)) + 0.04;
        boundaryVerticalQuad(
                consumer,
                matrix,
                x1,
                startY,
                z1,
                x2,
                endY,
                z2,
                0.085,
                0.96F,
                0.82F,
                0.46F,
                alpha * 0.82F);
        // Seeds advance by 2, so when the start coordinate is even every second dash gets the
        // diamond.
        if ((seed & 3) == 0) {
            double cx = (x1 + x2) * 0.5;
            double cz = (z1 + z2) * 0.5;
            horizontalQuad(
                    consumer,
                    matrix,
                    cx,
                    y + 0.003,
                    cz - 0.16,
                    cx + 0.16,
                    cz,
                    cx,
                    cz + 0.16,
                    cx - 0.16,
                    cz,
                    0.72F,
                    0.98F,
                    0.95F,
                    alpha * 0.85F);
        }
    }

    /**
     * Uses the motion-blocking heightmap that ignores leaves, so dashes lie on the ground under
     * trees rather than on their canopy.
     */
    private static double surfaceY(ClientLevel level, int blockX, int blockZ) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
    }

    /**
     * Vertical ribbon from (x1, y1, z1) to (x2, y2, z2) that rises by height; the top fades to 18%
     * of the base alpha, and it is emitted in both windings so it shows from either side.
     */
    private static void boundaryVerticalQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            double height,
            float red,
            float green,
            float blue,
            float alpha) {
        vertex(consumer, matrix, x1, y1, z1, red, green, blue, alpha);
        vertex(consumer, matrix, x1, y1 + height, z1, red, green, blue, alpha * 0.18F);
        vertex(consumer, matrix, x2, y2 + height, z2, red, green, blue, alpha * 0.18F);
        vertex(consumer, matrix, x2, y2, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y2, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y2 + height, z2, red, green, blue, alpha * 0.18F);
        vertex(consumer, matrix, x1, y1 + height, z1, red, green, blue, alpha * 0.18F);
        vertex(consumer, matrix, x1, y1, z1, red, green, blue, alpha);
    }

    /**
     * Flat four-corner quad at one height, emitted in both windings so it shows from above and
     * below; corners must be given in order around the shape.
     */
    private static void horizontalQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            double x1,
            double y,
            double z1,
            double x2,
            double z2,
            double x3,
            double z3,
            double x4,
            double z4,
            float red,
            float green,
            float blue,
            float alpha) {
        vertex(consumer, matrix, x1, y, z1, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x3, y, z3, red, green, blue, alpha);
        vertex(consumer, matrix, x4, y, z4, red, green, blue, alpha);
        vertex(consumer, matrix, x4, y, z4, red, green, blue, alpha);
        vertex(consumer, matrix, x3, y, z3, red, green, blue, alpha);
        vertex(consumer, matrix, x2, y, z2, red, green, blue, alpha);
        vertex(consumer, matrix, x1, y, z1, red, green, blue, alpha);
    }

    /**
     * Unlike horizontalDistanceToBounds, this is not 0 inside: from inside it returns the distance
     * to the nearest edge; for example with edges 0..10 on both axes and the camera at (3, 5) it
     * returns min(3, 7, 5, 5) = 3.
     */
    private static double distanceToBoundary(Vec3 point, DoriaBounds bounds) {
        double minX = bounds.minX();
        double maxX = bounds.maxX() + 1.0;
        double minZ = bounds.minZ();
        double maxZ = bounds.maxZ() + 1.0;
        boolean inside = point.f_82479_ >= minX && point.f_82479_ <= maxX
                && point.f_82481_ >= minZ && point.f_82481_ <= maxZ;
        if (inside) {
            return Math.min(
                    Math.min(point.f_82479_ - minX, maxX - point.f_82479_),
                    Math.min(point.f_82481_ - minZ, maxZ - point.f_82481_));
        }
        double nearestX = Mth.m_14008_(point.f_82479_, minX, maxX);
        double nearestZ = Mth.m_14008_(point.f_82481_, minZ, maxZ);
        return Math.sqrt((point.f_82479_ - nearestX) * (point.f_82479_ - nearestX)
                + (point.f_82481_ - nearestZ) * (point.f_82481_ - nearestZ));
    }

    /**
     * Single quad approximating an arc of an annulus between inner and outer radius; only four
     * vertices are sent, one winding.
     */
    private static void ringSegment(
            VertexConsumer consumer,
            Matrix4f matrix,
            double centerX,
            double y,
            double centerZ,
            double inner,
            double outer,
            double start,
            double end,
            float red,
            float green,
            float blue,
            float alpha) {
        vertex(consumer, matrix, centerX + Math.cos(start) * inner, y, centerZ + Math.sin(start) * inner, red, green, blue, alpha);
        vertex(consumer, matrix, centerX + Math.cos(start) * outer, y, centerZ + Math.sin(start) * outer, red, green, blue, alpha);
        vertex(consumer, matrix, centerX + Math.cos(end) * outer, y, centerZ + Math.sin(end) * outer, red, green, blue, alpha);
        vertex(consumer, matrix, centerX + Math.cos(end) * inner, y, centerZ + Math.sin(end) * inner, red, green, blue, alpha);
    }

    /**
     * Emits one position-and-colour vertex transformed by the given matrix; every shape helper
     * routes through here.
     */
    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            double x,
            double y,
            double z,
            float red,
            float green,
            float blue,
            float alpha) {
        consumer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Identity check: a new level object, such as after a dimension change or reconnect, wipes all
     * cached records and effects before being adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }
        clear();
        activeLevel = level;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        SANCTUARIES.clear();
        EFFECTS.clear();
        activeLevel = null;
    }

    /**
     * Returns the cached sanctuary whose block area contains the given point,
     * or null if there is none.
     */
    public static SanctuaryPresence presenceAt(double x, double z) {
        // Bounds are treated as half-open, so x in [minX, maxX + 1) matches; if ranges overlap,
        // the first hit in the map's unordered iteration is returned.
        for (SanctuaryVisual sanctuary : SANCTUARIES.values()) {
            DoriaBounds bounds = sanctuary.bounds;
            if (x >= bounds.minX()
                    && x < bounds.maxX() + 1.0
                    && z >= bounds.minZ()
                    && z < bounds.maxZ() + 1.0) {
                // A null or blank owner name is reported as "?" so callers always get a non-empty
                // owner.
                String owner = sanctuary.ownerName == null || sanctuary.ownerName.isBlank()
                        ? "?"
                        : sanctuary.ownerName;
                return new SanctuaryPresence(
                        sanctuary.recordId,
                        owner,
                        sanctuary.sanctuaryName,
                        sanctuary.inscription,
                        sanctuary.integrity);
            }
        }
        return null;
    }

    /**
     * Read-only snapshot returned by presenceAt, exposing the record id, names, inscription and
     * integrity without the geometry.
     */
    public record SanctuaryPresence(
            UUID recordId,
            String ownerName,
            String sanctuaryName,
            String inscription,
            int integrity) {}

    /**
     * Cached render data for one sanctuary; the core coordinates are block centres, and integrity
     * is already clamped to the core maximum.
     */
    private record SanctuaryVisual(
            UUID recordId,
            UUID ownerId,
            String ownerName,
            String sanctuaryName,
            String inscription,
            double coreX,
            double coreY,
            double coreZ,
            DoriaBounds bounds,
            int integrity,
            boolean boundaryPreview) {}

    /**
     * One queued effect; startedAt is the game time when the packet arrived and is used for both
     * expiry and animation progress.
     */
    private record TransientEffect(
            DoriaSanctuaryVisualPacket.Effect effect,
            Vec3 position,
            long startedAt) {}
}
