/*
 * Draws the tome's small icons from HudPainter and TomeDraw primitives; each static method scales
 * every offset, radius and stroke by r around the centre cx, cy, so one glyph renders at any size.
 * Stroke widths are floored with Math.max so tiny glyphs keep visible lines. Secondary strokes
 * often multiply alpha by 0.6 to 0.8 so they sit behind the main shape. The class holds no state,
 * and each call paints one complete glyph.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

/**
 * Small icon glyphs for the tome, each built from {@link HudPainter} primitives and drawn
 * around a centre point at radius {@code r}.
 */
final class TomeGlyphs {

    private TomeGlyphs() {
    }

    /** An astrolabe: a ring set with two four-pointed stars. */
    static void astrolabe(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // The ring's stroke scales with r but never drops below 0.6; at r = 4, 4 × 0.11 = 0.44 is
        // raised to 0.6.
        painter.circle(cx, cy, r * 0.82f, Math.max(0.6f, r * 0.11f), rgb, alpha);
        painter.star(cx, cy, 4, r, r * 0.20f, -Math.PI / 2.0, rgb, alpha);
        // Smaller and fainter, and turned a further eighth of a turn so its points fall between
        // those of the first star.
        painter.star(cx, cy, 4, r * 0.55f, r * 0.14f, -Math.PI / 4.0, rgb, alpha * 0.8f);
    }

    /** A diagonal blade with its crossguard and pommel. */
    static void sword(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // The base stroke from which the blade, guard and pommel widths are derived; at r = 10 it
        // is 2.0.
        float weight = Math.max(0.7f, r * 0.20f);
        painter.line(cx - r * 0.55f, cy + r * 0.55f, cx + r * 0.85f, cy - r * 0.85f, weight * 1.3f, rgb, alpha);
        // The guard's midpoint (-0.42r, +0.42r) lies on the blade's diagonal y = -x, so the guard
        // crosses the blade at right angles near its lower end.
        painter.line(cx - r * 0.72f, cy + r * 0.12f, cx - r * 0.12f, cy + r * 0.72f, weight, rgb, alpha);
        // The pommel continues the blade's diagonal past the guard, from 0.62r to 0.9r, with the
        // thickest stroke.
        painter.line(cx - r * 0.62f, cy + r * 0.62f, cx - r * 0.9f, cy + r * 0.9f, weight * 1.4f, rgb, alpha);
    }

    static void shield(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // Flat top edge at -0.82r; the sides narrow to ±0.70r at 0.12r and meet in a point at
        // 0.95r.
        float[] xs = {cx - r * 0.78f, cx + r * 0.78f, cx + r * 0.70f, cx, cx - r * 0.70f};
        float[] ys = {cy - r * 0.82f, cy - r * 0.82f, cy + r * 0.12f, cy + r * 0.95f, cy + r * 0.12f};
        TomeDraw.closedStroke(painter, xs, ys, 5, Math.max(0.7f, r * 0.17f), rgb, alpha);
        painter.line(cx, cy - r * 0.6f, cx, cy + r * 0.62f, Math.max(0.6f, r * 0.12f), rgb, alpha * 0.8f);
    }

    static void gem(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // The top corners sit narrower (±0.45r) than the girdle corners (±0.9r), which tapers the
        // crown.
        float[] xs = {cx - r * 0.9f, cx - r * 0.45f, cx + r * 0.45f, cx + r * 0.9f, cx};
        float[] ys = {cy - r * 0.25f, cy - r * 0.8f, cy - r * 0.8f, cy - r * 0.25f, cy + r * 0.9f};
        float weight = Math.max(0.7f, r * 0.15f);
        TomeDraw.closedStroke(painter, xs, ys, 5, weight, rgb, alpha);
        painter.line(cx - r * 0.9f, cy - r * 0.25f, cx + r * 0.9f, cy - r * 0.25f, weight * 0.8f, rgb, alpha * 0.8f);
        // The two facet lines run from near the centre of the girdle to the bottom point and are
        // drawn fainter than the outline.
        painter.line(cx - r * 0.20f, cy - r * 0.25f, cx, cy + r * 0.9f, weight * 0.7f, rgb, alpha * 0.6f);
        painter.line(cx + r * 0.20f, cy - r * 0.25f, cx, cy + r * 0.9f, weight * 0.7f, rgb, alpha * 0.6f);
    }

    static void hexastar(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        float[] xs = new float[6];
        float[] ys = new float[6];
        for (int i = 0; i < 6; i++) {
            // Corners are 60° apart, starting straight up; i = 1 gives -30°, placing that corner
            // at (cx + 0.736r, cy - 0.425r).
            double angle = -Math.PI / 2.0 + (Math.PI / 3.0) * i;
            xs[i] = cx + r * 0.85f * (float) Math.cos(angle);
            ys[i] = cy + r * 0.85f * (float) Math.sin(angle);
        }
        TomeDraw.closedStroke(painter, xs, ys, 6, Math.max(0.5f, r * 0.09f), rgb, alpha * 0.7f);
        // The outline is drawn first, so these corner discs, which reuse the same coordinates,
        // paint over its joints.
        for (int i = 0; i < 6; i++) {
            painter.disc(xs[i], ys[i], Math.max(0.9f, r * 0.20f), rgb, alpha);
        }
        painter.diamond(cx, cy, r * 0.28f, rgb, alpha);
    }

    /** A pentagon with a diamond at each corner and an outlined diamond at the heart. */
    static void pentacle(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // The outline starts at the same angle and radius as the loop below, so each corner
        // diamond lands on a vertex.
        TomeDraw.polygonOutline(painter, cx, cy, r * 0.85f, 5, -Math.PI / 2, Math.max(0.5f, r * 0.10f), rgb, alpha * 0.7f);
        for (int i = 0; i < 5; i++) {
            double angle = -Math.PI / 2 + (2.0 * Math.PI / 5.0) * i;
            painter.diamond(cx + r * 0.85f * (float) Math.cos(angle), cy + r * 0.85f * (float) Math.sin(angle),
                    Math.max(1.0f, r * 0.24f), rgb, alpha);
        }
        painter.diamondOutline(cx, cy, r * 0.32f, 0.0, Math.max(0.5f, r * 0.10f), rgb, alpha);
    }

    static void banner(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        float weight = Math.max(0.7f, r * 0.16f);
        // The bottom edge is cut into a swallowtail: both corners reach 0.95r and the notch rises
        // to 0.5r at the centre.
        float[] xs = {cx - r * 0.6f, cx + r * 0.6f, cx + r * 0.6f, cx, cx - r * 0.6f};
        float[] ys = {cy - r * 0.8f, cy - r * 0.8f, cy + r * 0.95f, cy + r * 0.5f, cy + r * 0.95f};
        TomeDraw.closedStroke(painter, xs, ys, 5, weight, rgb, alpha);
        // The crossbar reaches ±0.9r, wider than the cloth's ±0.6r, so it reads as the pole the
        // banner hangs from.
        painter.line(cx - r * 0.9f, cy - r * 0.8f, cx + r * 0.9f, cy - r * 0.8f, weight * 1.2f, rgb, alpha);
        painter.diamond(cx, cy - r * 0.08f, r * 0.26f, rgb, alpha);
    }

    /** A ring around a small cross. */
    static void halo(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        painter.circle(cx, cy, r * 0.85f, Math.max(0.5f, r * 0.1f), rgb, alpha * 0.8f);
        painter.line(cx, cy - r * 0.6f, cx, cy + r * 0.6f, Math.max(0.7f, r * 0.18f), rgb, alpha);
        // Set above centre at -0.12r, the crossbar makes an upright cross.
        painter.line(cx - r * 0.4f, cy - r * 0.12f, cx + r * 0.4f, cy - r * 0.12f, Math.max(0.7f, r * 0.18f), rgb, alpha);
    }

    /** A page turn: pointing right to turn forward, left to turn back. */
    static void chevron(HudPainter painter, float cx, float cy, float r, boolean right, int rgb, float alpha) {
        // dir mirrors every x offset; with right true the first stroke runs from (cx - 0.35r, cy -
        // 0.7r) to the tip at (cx + 0.35r, cy).
        float dir = right ? 1f : -1f;
        float w = Math.max(0.8f, r * 0.28f);
        painter.line(cx - dir * r * 0.35f, cy - r * 0.7f, cx + dir * r * 0.35f, cy, w, rgb, alpha);
        painter.line(cx + dir * r * 0.35f, cy, cx - dir * r * 0.35f, cy + r * 0.7f, w, rgb, alpha);
    }

    /** Two chevrons side by side, pointing the same way. */
    static void doubleChevron(HudPainter painter, float cx, float cy, float r, boolean right, int rgb, float alpha) {
        // Each chevron is scaled to 0.8r and shifted ±0.35r, so together they stay about as wide
        // as one full-size glyph.
        chevron(painter, cx - r * 0.35f, cy, r * 0.8f, right, rgb, alpha);
        chevron(painter, cx + r * 0.35f, cy, r * 0.8f, right, rgb, alpha);
    }

    static void close(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        float w = Math.max(0.8f, r * 0.24f);
        painter.line(cx - r * 0.6f, cy - r * 0.6f, cx + r * 0.6f, cy + r * 0.6f, w, rgb, alpha);
        painter.line(cx - r * 0.6f, cy + r * 0.6f, cx + r * 0.6f, cy - r * 0.6f, w, rgb, alpha);
    }

    /** A shackle and body; {@code locked} closes the arc into the body. */
    static void padlock(HudPainter painter, float cx, float cy, float r, boolean locked, int rgb, float alpha) {
        // The body spans from -0.1r to 0.85r; the shackle's legs end at its top edge, -0.1r.
        TomeDraw.roundedRect(painter, cx - r * 0.7f, cy - r * 0.1f, cx + r * 0.7f, cy + r * 0.85f, r * 0.18f, rgb, alpha);
        float stroke = Math.max(0.7f, r * 0.20f);
        if (locked) {
            painter.ring(cx, cy - r * 0.2f, r * 0.42f, stroke, Math.PI, 2.0 * Math.PI, rgb, alpha);
            // The two legs join the arc's ends at ±0.42r down to the body's top, closing the
            // shackle.
            painter.line(cx - r * 0.42f, cy - r * 0.2f, cx - r * 0.42f, cy - r * 0.1f, stroke, rgb, alpha);
            painter.line(cx + r * 0.42f, cy - r * 0.2f, cx + r * 0.42f, cy - r * 0.1f, stroke, rgb, alpha);
        } else {
            // When open, the shackle is raised by 0.6r and moved 0.3r right; only its right leg,
            // at x = 0.72r, reaches the body, so the left end hangs free.
            float lift = r * 0.6f;
            painter.ring(cx + r * 0.3f, cy - r * 0.2f - lift, r * 0.42f, stroke, Math.PI, 2.0 * Math.PI, rgb, alpha);
            painter.line(cx + r * 0.72f, cy - r * 0.2f - lift, cx + r * 0.72f, cy - r * 0.1f, stroke, rgb, alpha);
        }
    }

    /** An elongated diamond. */
    static void nib(HudPainter painter, float cx, float cy, float r, int rgb, float alpha) {
        // The two extents, 0.35r and r, give the diamond its elongated shape.
        painter.diamond(cx, cy, r * 0.35f, r, 0.0, rgb, alpha);
    }

}
