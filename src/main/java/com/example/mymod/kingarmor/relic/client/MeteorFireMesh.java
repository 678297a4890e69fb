/*
 * Queues fire sheets, each stretched from a root to a tip point, and draws them together in one
 * batch per flush. queue keeps at most 224 sheets, the ones nearest the camera, in a heap whose
 * head is the farthest sheet. flush copies the sheets and sorts them nearest first. It draws each
 * one as a six-quad ribbon and clears the queue even when drawing fails. Sheets therefore live for
 * exactly one queue-then-flush cycle, and clear drops them without drawing.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Fire sheets built directly in world space.
 *
 * <p>Every sheet spans the source-to-spear segment and derives its second
 * direction from the cross product of that segment with the line of sight.
 * Sheets seen nearly edge-on fade out.</p>
 */
final class MeteorFireMesh {
    private static final int MAX_SHEETS = 224;
    /**
     * The reversed comparator puts the farthest sheet at the head, so peek and poll reach the
     * first sheet to give up when the queue is full.
     */
    private static final PriorityQueue<Sheet> SHEETS = new PriorityQueue<>(
            Comparator.comparingDouble(Sheet::distance).reversed());
    private MeteorFireMesh() {}

    static void clear() { SHEETS.clear(); }

    static void queue(Matrix4f matrix, Vec3 root, Vec3 tip, Vec3 camera,
            double width, double alpha, double seed) {
        // Drops nearly invisible, hairline, or degenerate sheets; the root-to-tip check uses
        // squared length, so 0.002 is about 0.045 blocks.
        if (alpha < 0.012 || width < 0.005 || root.m_82557_(tip) < 0.002) return;
        // Squared distance, compared against 96 squared to avoid a square root for culled sheets.
        double distance = root.m_82557_(camera);
        if (distance > 96.0 * 96.0) return;
        // When full, a sheet no nearer than the current farthest is discarded; otherwise the
        // farthest is evicted to make room.
        if (SHEETS.size() >= MAX_SHEETS) {
            if (distance >= SHEETS.peek().distance) return;
            SHEETS.poll();
        }

        // Fades linearly between 72 and 96 blocks; for example, a sheet at 84 blocks gets 1 -
        // 12/24 = 0.5.
        double farFade = 1.0 - Math.max(0.0, (Math.sqrt(distance) - 72.0) / 24.0);
        // The matrix is copied, so later changes to the caller's matrix before flush leave this
        // sheet unchanged; alpha is capped at 0.92 before the fade.
        SHEETS.add(new Sheet(new Matrix4f(matrix), root, tip, camera, width,
                Math.min(0.92, alpha) * farFade, seed, distance));
    }

    static void flush(MultiBufferSource buffers, double ticks) {
        try {
            // The finally block still clears the queue when the material refuses to prepare.
            if (SHEETS.isEmpty() || !MeteorFireMaterial.prepare(ticks)) return;
            var ordered = new ArrayList<Sheet>(SHEETS);
            ordered.sort(Comparator.comparingDouble(Sheet::distance));
            var consumer = buffers.m_6299_(MeteorFireMaterial.FIRE);
            for (Sheet sheet : ordered) draw(consumer, sheet, ticks);
            // Only a BufferSource can be ended here; any other source keeps the batch open for its
            // owner.
            if (buffers instanceof MultiBufferSource.BufferSource bufferSource) {
                bufferSource.m_109912_(MeteorFireMaterial.FIRE);
            }
        } finally {
            SHEETS.clear();
        }
    }

    private static void draw(com.mojang.blaze3d.vertex.VertexConsumer c, Sheet s, double ticks) {
        Vec3 axis = s.tip.m_82546_(s.root);
        Vec3 view = s.camera.m_82546_(s.root);
        // The cross product's length over the product of both lengths is the sine of the angle
        // between axis and view, which is zero when the sheet is seen edge-on.
        Vec3 side = axis.m_82537_(view);
        double sine = side.m_82553_() / Math.max(
                1.0e-8, axis.m_82553_() * view.m_82553_());
        double visibility = MeteorVfxMotion.billboardVisibility(sine);
        if (visibility < 0.005) return;
        // Fallbacks keep normalisation from dividing by zero: first world up crossed with the
        // axis, then plain X when the axis is vertical too.
        if (side.m_82556_() < 1.0e-8) side = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-8) side = new Vec3(1.0, 0.0, 0.0);
        side = side.m_82541_();

        final int segments = 6;
        for (int j = 0; j < segments; j++) {
            double a = (double) j / segments;
            double b = (double) (j + 1) / segments;
            Vec3 p = center(s, side, a, ticks);
            Vec3 q = center(s, side, b, ticks);
            // Width tapers linearly from full at the root to 72 percent at the tip.
            double wa = s.width * (1.0 - a * 0.28);
            double wb = s.width * (1.0 - b * 0.28);
            // The seed becomes an even integer U from 0 to 192, and the right edge uses U plus
            // one; V is the fraction along the sheet.
            float seed = (float) (Math.floor(Math.abs(s.seed) % 97.0) * 2.0);
            // Corners go root-left, root-right, tip-right, tip-left, forming one quad per segment.
            vertex(c, s, p.m_82546_(side.m_82490_(wa)), seed, (float) a, visibility);
            vertex(c, s, p.m_82549_(side.m_82490_(wa)), seed + 1.0f, (float) a, visibility);
            vertex(c, s, q.m_82549_(side.m_82490_(wb)), seed + 1.0f, (float) b, visibility);
            vertex(c, s, q.m_82546_(side.m_82490_(wb)), seed, (float) b, visibility);
        }
    }

    private static Vec3 center(Sheet s, Vec3 side, double t, double ticks) {
        // The sin(t·π) envelope is zero at both ends, so root and tip stay pinned while a wave
        // driven by ticks bends the middle by up to 0.4 widths.
        double bend = Math.sin(t * Math.PI)
                * Math.sin(t * 4.2 - ticks * 0.09 + s.seed)
                * s.width * 0.4;
        return s.root.m_165921_(s.tip, t).m_82549_(side.m_82490_(bend));
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer c, Sheet s,
            Vec3 p, float u, float v, double visibility) {
        // Each vertex is white, with alpha equal to the sheet alpha times visibility, clamped to
        // 0..1 and scaled to 0..255.
        c.m_252986_(s.matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, (int)(255
                        * Mth.m_14008_(s.alpha * visibility, 0.0, 1.0)))
                .m_7421_(u, v).m_5752_();
    }

    private record Sheet(Matrix4f matrix, Vec3 root, Vec3 tip, Vec3 camera,
            double width, double alpha, double seed, double distance) {}
}
