/*
 * Canvas-space drawing helpers for the tome screens: easing and colour maths, rounded and
 * ornamental shapes, scaled text, cached word wrapping and item glyphs. Shape helpers draw through
 * a HudPainter, which paint() opens with the depth test off and end() closes, restoring the depth
 * test, so the two calls must be paired around shape drawing. Rounded shapes are built as point
 * lists by roundedPath, then either filled as a centroid triangle fan with a feathered rim or
 * stroked as a closed loop. Text helpers push a pose, scale and pop around each draw. Wrapped
 * lines are kept in one static map keyed by text, style hash and width, shared by paragraph and
 * lineCount.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Canvas-space drawing primitives for the tome screens. */
final class TomeDraw {
    /** Z depth at which text is drawn. */
    static final float TEXT_Z = 400.0f;

    /** Shared scale for small text. */
    static float small = 0.8f;

    /**
     * Never instantiated; every member is static.
     */
    private TomeDraw() {}

    /**
     * t is clamped first, so values outside 0..1 simply give a or b.
     */
    static int mix(int a, int b, float t) { return HudPainter.blend(a, b, Mth.m_14036_(t, 0.0f, 1.0f)); }
    static int argb(int rgb, float alpha) { return HudPainter.argb(rgb, Mth.m_14036_(alpha, 0.0f, 1.0f)); }

    static float clamp01(float v) { return Mth.m_14036_(v, 0.0f, 1.0f); }
    /**
     * Smoothstep 3t²−2t³ on the clamped input, e.g. t=0.25 gives 0.15625.
     */
    static float ease(float t) { t = clamp01(t); return t * t * (3.0f - 2.0f * t); }
    /**
     * Cubic ease-out: t=0.5 gives a=0.5 and 1−0.125=0.875.
     */
    static float easeOut(float t) { t = clamp01(t); float a = 1.0f - t; return 1.0f - a * a * a; }
    /**
     * Cubic in the first half (4t³) and mirrored in the second; both branches give 0.5 at t=0.5,
     * and t=0.25 gives 0.0625.
     */
    static float easeInOut(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
    }

    /**
     * Deterministic per n, mixing with multiplies and xor-shifts; the low 24 bits divided by 2^24
     * give a value in [0,1) that a float holds exactly.
     */
    static float hash(int n) {
        int x = n * 0x27d4eb2d; x ^= x >>> 15; x *= 0x2c1b3c6d; x ^= x >>> 13;
        return (x & 0xffffff) / (float) 0x1000000;
    }

    // ---- surface bracketing -------------------------------------------------------------------

    /** Opens a canvas-space HUD frame with depth testing disabled and returns its painter. */
    static HudPainter paint(GuiGraphics graphics, TomeCanvas canvas, boolean additive) {
        // Stays disabled until end() is called with the returned painter.
        RenderSystem.disableDepthTest();
        return HudPainter.begin(graphics, additive, canvas.scale);
    }

    /**
     * Closes the painter before turning depth testing back on, undoing paint().
     */
    static void end(HudPainter painter) {
        painter.end();
        RenderSystem.enableDepthTest();
    }

    // ---- rounded geometry ---------------------------------------------------------------------

    /** Perimeter of a circular-arc rounded rectangle as x[] / y[], clockwise on screen. */
    static float[][] roundedPath(float x0, float y0, float x1, float y1, float r) {
        // Radius is capped at half the shorter side so opposite arcs meet without crossing, e.g. a
        // 20×10 box with r=8 uses r=5.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) * 0.5f);
        final float[] cx = {x0 + r, x1 - r, x1 - r, x0 + r};
        final float[] cy = {y0 + r, y0 + r, y1 - r, y1 - r};
        // Corners in order top-left, top-right, bottom-right, bottom-left; each arc sweeps +π/2
        // from its start, which with y pointing down runs clockwise on screen.
        final double[] start = {Math.PI, Math.PI * 1.5, 0.0, Math.PI * 0.5};
        // Arc resolution grows with radius, one step per 1.5 units rounded up, held to 2..8: r=6
        // gives 4 steps, 5 points per corner, 20 in all. A near-zero radius gives 0 steps, one
        // point per corner, i.e. a sharp rectangle.
        final int steps = r <= 0.01f ? 0 : Mth.m_14045_(Mth.m_14167_(r / 1.5f), 2, 8);
        final float[] xs = new float[4 * (steps + 1)];
        final float[] ys = new float[4 * (steps + 1)];
        int n = 0;
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i <= steps; i++) {
                // The steps==0 branch avoids dividing by zero.
                double a = start[c] + (steps == 0 ? 0.0 : (Math.PI * 0.5) * i / steps);
                xs[n] = cx[c] + r * (float) Math.cos(a);
                ys[n] = cy[c] + r * (float) Math.sin(a);
                n++;
            }
        }
        return new float[][] {xs, ys};
    }

    /**
     * Solid fill: the same colour and alpha at top and bottom.
     */
    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float r, int rgb, float a) {
        roundedRect(p, x0, y0, x1, y1, r, rgb, a, rgb, a);
    }

    /** Rounded rectangle with a vertical colour and alpha gradient from top to bottom. */
    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float r,
                            int topRgb, float topA, int botRgb, float botA) {
        // Nothing is drawn for an empty or inverted box, or when both alphas are at most 0.003.
        if (x1 <= x0 || y1 <= y0 || topA <= 0.003f && botA <= 0.003f) return;
        var path = roundedPath(x0, y0, x1, y1, r);
        fillPath(p, path[0], path[1], path[0].length, y0, y1, topRgb, topA, botRgb, botA);
    }

    /** Triangle fan from the centroid plus a one-pixel feathered rim. */
    static void fillPath(HudPainter p, float[] xs, float[] ys, int n,
                         float y0, float y1, int topRgb, float topA, int botRgb, float botA) {
        // Fewer than three points enclose no area.
        if (n < 3) return;
        float cx = 0.0f, cy = 0.0f;
        for (int i = 0; i < n; i++) { cx += xs[i]; cy += ys[i]; }
        // The hub is the average of the points, which lies inside convex outlines such as
        // roundedPath's, so every fan triangle stays inside the shape.
        cx /= n; cy /= n;
        // The floor keeps zero-height input from dividing by zero.
        float span = Math.max(0.001f, y1 - y0);
        // The hub's colour and alpha are taken at its own height, so the gradient stays purely
        // vertical across the fan.
        float tc = clamp01((cy - y0) / span);
        int cc = mix(topRgb, botRgb, tc);
        float ca = Mth.m_14179_(tc, topA, botA);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each vertex is weighted by its y: a point at y0 gets the top colour, one at y1 the
            // bottom colour.
            float ti = clamp01((ys[i] - y0) / span);
            float tj = clamp01((ys[j] - y0) / span);
            int ci = mix(topRgb, botRgb, ti);
            int cj = mix(topRgb, botRgb, tj);
            float ai = Mth.m_14179_(ti, topA, botA);
            float aj = Mth.m_14179_(tj, topA, botA);
            // j wraps to 0 on the last point, closing the fan.
            p.tri(cx, cy, cc, ca, xs[i], ys[i], ci, ai, xs[j], ys[j], cj, aj);
            float oix = xs[i] - cx, oiy = ys[i] - cy;
            float ojx = xs[j] - cx, ojy = ys[j] - cy;
            float li = Mth.m_14116_(oix * oix + oiy * oiy);
            float lj = Mth.m_14116_(ojx * ojx + ojy * ojy);
            // A point on the centroid has no outward direction; normalising it would divide by
            // about zero.
            if (li < 0.0001f || lj < 0.0001f) continue;
            // The rim pushes the edge out by p.px along each point's direction from the centroid,
            // fading alpha to 0 to soften the edge.
            p.quad(xs[i], ys[i], ci, ai,
                    xs[j], ys[j], cj, aj,
                    xs[j] + ojx / lj * p.px, ys[j] + ojy / lj * p.px, cj, 0.0f,
                    xs[i] + oix / li * p.px, ys[i] + oiy / li * p.px, ci, 0.0f);
        }
    }

    static void roundedOutline(HudPainter p, float x0, float y0, float x1, float y1, float r,
                               float width, int rgb, float a) {
        // Skips near-invisible strokes and empty or inverted boxes.
        if (a <= 0.003f || x1 <= x0 || y1 <= y0) return;
        var path = roundedPath(x0, y0, x1, y1, r);
        closedStroke(p, path[0], path[1], path[0].length, width, rgb, a);
    }

    static void closedStroke(HudPainter p, float[] xs, float[] ys, int n,
                             float width, int rgb, float a) {
        // A loop needs at least two points.
        if (n < 2) return;
        float[] x = new float[n + 2];
        float[] y = new float[n + 2];
        // The loop starts and ends at the midpoint of the closing edge, so the stroke's two open
        // ends meet in the middle of a segment rather than at a vertex; the arrays therefore hold
        // n+2 points.
        float midX = (xs[n - 1] + xs[0]) * 0.5f;
        float midY = (ys[n - 1] + ys[0]) * 0.5f;
        x[0] = midX; y[0] = midY;
        for (int i = 0; i < n; i++) { x[i + 1] = xs[i]; y[i + 1] = ys[i]; }
        x[n + 1] = midX; y[n + 1] = midY;
        // Width is halved before being passed; width, colour and alpha are uniform over all n+2
        // points.
        p.stroke(x, y, HudPainter.fill(x.length, width * 0.5f),
                HudPainter.fill(x.length, rgb), HudPainter.fill(x.length, a), x.length);
    }

    /** Soft drop shadow: nested feathered rounds. Canvas-space, slightly tall. */
    static void shadow(HudPainter p, float x0, float y0, float x1, float y1, float r,
                       float spread, float strength) {
        // Five layers are drawn from widest to narrowest, each at strength/5, so alpha builds up
        // towards the box. Growth is uneven: spread=10 makes the outer layer reach 10 sideways, 5
        // up and 13 down.
        final int layers = 5;
        for (int i = layers; i >= 1; i--) {
            float grow = spread * i / layers;
            roundedRect(p, x0 - grow, y0 - grow * 0.5f, x1 + grow, y1 + grow * 1.3f, r + grow,
                    0x000000, strength / layers);
        }
    }

    // ---- sigils & ornaments -------------------------------------------------------------------

    static void polygonOutline(HudPainter p, float cx, float cy, float r, int sides, double rot,
                               float width, int rgb, float a) {
        // Vertices are evenly spaced starting at angle rot; fewer than two sides draw nothing,
        // because closedStroke returns.
        float[] xs = new float[sides], ys = new float[sides];
        for (int i = 0; i < sides; i++) {
            double ang = rot + Math.PI * 2.0 * i / sides;
            xs[i] = cx + r * (float) Math.cos(ang);
            ys[i] = cy + r * (float) Math.sin(ang);
        }
        closedStroke(p, xs, ys, sides, width, rgb, a);
    }

    /** Filled regular polygon. */
    static void polygonFill(HudPainter p, float cx, float cy, float r, int sides, double rot,
                            int rgb, float a) {
        // Same vertex layout as polygonOutline, filled instead of stroked.
        float[] xs = new float[sides], ys = new float[sides];
        for (int i = 0; i < sides; i++) {
            double ang = rot + Math.PI * 2.0 * i / sides;
            xs[i] = cx + r * (float) Math.cos(ang);
            ys[i] = cy + r * (float) Math.sin(ang);
        }
        p.polygon(xs, ys, sides, rgb, a);
    }

    /** A broken ring: discrete arcs, like engraved graduation scales. */
    static void dashedRing(HudPainter p, float cx, float cy, float r, float width, int segments,
                           float coverage, double rot, int rgb, float a) {
        // Each arc covers coverage of its slot: 12 segments at 0.5 give 12 arcs of 15° with 15°
        // gaps.
        double step = Math.PI * 2.0 / segments;
        for (int i = 0; i < segments; i++) {
            double from = rot + step * i;
            p.ring(cx, cy, r, width, from, from + step * coverage, rgb, a);
        }
    }

    /** Radial tick marks {@code from..to} measured along the radius. */
    static void ticks(HudPainter p, float cx, float cy, float from, float to, int count, double rot,
                      float width, int rgb, float a) {
        // count marks spaced evenly around the circle from rot, each running radially from 'from'
        // to 'to'.
        for (int i = 0; i < count; i++) {
            p.radial(cx, cy, rot + Math.PI * 2.0 * i / count, from, to, width, rgb, a);
        }
    }

    /** Hairline rule fading out at both ends, with an optional diamond in the middle. */
    static void rule(HudPainter p, float x0, float x1, float y, int rgb, float a, boolean diamond) {
        // With a diamond, each half stops 5 units short of the middle; the left half fades in from
        // x0 and the right half fades out towards x1.
        float mid = (x0 + x1) * 0.5f;
        p.line(x0, y, mid - (diamond ? 5.0f : 0.0f), y, 0.6f, rgb, 0.0f, rgb, a);
        p.line(mid + (diamond ? 5.0f : 0.0f), y, x1, y, 0.6f, rgb, a, rgb, 0.0f);
        if (diamond) {
            // Outlined diamond with a small filled core.
            p.diamondOutline(mid, y, 2.6f, 0.0, 0.6f, rgb, a);
            p.diamond(mid, y, 1.0f, rgb, a);
        }
    }

    /** Hairline that fades out towards {@code x1}. */
    static void leadRule(HudPainter p, float x0, float x1, float y, int rgb, float a) {
        p.line(x0, y, x1, y, 0.6f, rgb, a, rgb, 0.0f);
    }

    /** Corner brackets ┏ ┓ ┗ ┛. */
    static void brackets(HudPainter p, float x0, float y0, float x1, float y1, float arm,
                         float width, int rgb, float a) {
        // Each corner gets two arms of length arm pointing into the box.
        p.line(x0, y0, x0 + arm, y0, width, rgb, a); p.line(x0, y0, x0, y0 + arm, width, rgb, a);
        p.line(x1, y0, x1 - arm, y0, width, rgb, a); p.line(x1, y0, x1, y0 + arm, width, rgb, a);
        p.line(x0, y1, x0 + arm, y1, width, rgb, a); p.line(x0, y1, x0, y1 - arm, width, rgb, a);
        p.line(x1, y1, x1 - arm, y1, width, rgb, a); p.line(x1, y1, x1, y1 - arm, width, rgb, a);
    }

    /** A four-point star. */
    static void sparkle(HudPainter p, float cx, float cy, float r, double rot, int rgb, float a) {
        // Inner radius at 0.22 of the outer gives slim points.
        p.star(cx, cy, 4, r, r * 0.22f, rot, rgb, a);
    }

    /** Progress bar: a rounded track plus a filled part at least one height wide when non-empty. */
    static void bar(HudPainter p, float x0, float y, float x1, float height, float fraction,
                    int track, float trackAlpha, int fillRgb, float fillAlpha) {
        // Corner radius of half the height makes the track pill-shaped.
        roundedRect(p, x0, y, x1, y + height, height * 0.5f, track, trackAlpha);
        float f = clamp01(fraction);
        if (f > 0.0f) {
            // The fill is at least one height wide, so a tiny fraction still shows full round
            // caps: width 100, height 4, fraction 0.02 gives 4 instead of 2.
            roundedRect(p, x0, y, x0 + Math.max(height, (x1 - x0) * f), y + height, height * 0.5f,
                    fillRgb, fillAlpha);
        }
    }

    // ---- text ---------------------------------------------------------------------------------

    /** Text at an arbitrary scale, drawn at {@link #TEXT_Z}; nearly transparent text is skipped. */
    static void text(GuiGraphics graphics, Font font, Component text, float x, float y,
                     float scale, int argb, boolean shadow) {
        // Alpha comes from the top byte; below 5 of 255 nothing is drawn.
        if (argb >>> 24 < 5) return;
        // The pose is pushed, moved to (x, y) at TEXT_Z and scaled, text is drawn at the origin,
        // and the pose is popped, leaving the caller's transform unchanged.
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, TEXT_Z);
        pose.m_85841_(scale, scale, 1.0f);
        graphics.m_280614_(font, text, 0, 0, argb, shadow);
        pose.m_85849_();
    }

    /**
     * Same as the Component version, for the pre-split lines that wrap returns.
     */
    static void text(GuiGraphics graphics, Font font, FormattedCharSequence text, float x, float y,
                     float scale, int argb, boolean shadow) {
        if (argb >>> 24 < 5) return;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, TEXT_Z);
        pose.m_85841_(scale, scale, 1.0f);
        graphics.m_280649_(font, text, 0, 0, argb, shadow);
        pose.m_85849_();
    }

    /** Synthetic bold: draws the text twice, half a scaled unit apart. */
    static void bold(GuiGraphics graphics, Font font, Component text, float x, float y,
                     float scale, int argb) {
        // Second pass shifted right by half a scaled unit.
        text(graphics, font, text, x, y, scale, argb, false);
        text(graphics, font, text, x + 0.5f * scale, y, scale, argb, false);
    }

    static void centered(GuiGraphics graphics, Font font, Component text, float cx, float y,
                         float scale, int argb) {
        // Shifted left by half the scaled width.
        text(graphics, font, text, cx - width(font, text, scale) * 0.5f, y, scale, argb, false);
    }

    static void centeredBold(GuiGraphics graphics, Font font, Component text, float cx, float y,
                             float scale, int argb) {
        // Centred on the width of the text without the extra bold offset.
        bold(graphics, font, text, cx - width(font, text, scale) * 0.5f, y, scale, argb);
    }

    static void right(GuiGraphics graphics, Font font, Component text, float rightX, float y,
                      float scale, int argb) {
        // The scaled width is subtracted so the text ends at rightX.
        text(graphics, font, text, rightX - width(font, text, scale), y, scale, argb, false);
    }

    static float width(Font font, Component text, float scale) {
        // The font measures in unscaled units; multiplying by scale gives canvas width.
        return font.m_92852_(text) * scale;
    }

    // ---- word-wrapped paragraphs (cached) -----------------------------------------------------

    /**
     * Wrapped lines for a paragraph, cached by text, style and width. The cache is cleared once it
     * holds more than 768 entries.
     */
    static List<FormattedCharSequence> wrap(Font font, Component text, float maxWidth, float scale) {
        // Wrap width is in unscaled font units, at least 8: maxWidth 120 at scale 0.8 wraps at
        // 150.
        int width = Math.max(8, (int) (maxWidth / scale));
        // The key uses the flattened string plus the root style's hash, so the same words in a
        // different style wrap separately.
        WrapKey key = new WrapKey(text.getString(), text.m_7383_().hashCode(), width);
        // When the map passes 768 entries it is emptied entirely; later calls recompute their
        // lines.
        if (WRAP_CACHE.size() > 768) WRAP_CACHE.clear();
        // Cached lists are unmodifiable copies shared by every caller.
        return WRAP_CACHE.computeIfAbsent(key, ignored -> List.copyOf(breakLines(font, text, width)));
    }

    private static List<FormattedCharSequence> breakLines(Font font, Component text, int width) {
        String raw = text.getString();
        // Text carrying formatting codes uses vanilla splitting; everything else goes through TomeLineBreaker.
        if (raw.indexOf('\u00a7') >= 0) return font.m_92923_(text, width);
        // Each produced line is given the root component's style only.
        Style style = text.m_7383_();
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The breaker measures candidate lines with the font's string width.
        for (String line : TomeLineBreaker.lines(raw, width, font::m_92895_)) {
            // Blank lines become the shared empty sequence, so they still count as a line and take
            // up height.
            lines.add(line.isEmpty() ? FormattedCharSequence.f_13691_
                    : Component.m_237113_(line).m_130948_(style).m_7532_());
        }
        return lines;
    }

    /**
     * Record equality compares all three fields, which is what the cache lookup relies on.
     */
    private record WrapKey(String text, int style, int width) {}
    private static final Map<WrapKey, List<FormattedCharSequence>> WRAP_CACHE = new HashMap<>();

    /** Draws at most {@code maxLines} (at least one); returns the height consumed. */
    static float paragraph(GuiGraphics graphics, Font font, Component text, float x, float y,
                           float maxWidth, float scale, float lineHeight, int argb, int maxLines) {
        var lines = wrap(font, text, maxWidth, scale);
        // maxLines below 1 counts as 1; five wrapped lines with maxLines 3 draw three and return
        // 3×lineHeight. Text that wraps to no lines draws nothing and returns 0.
        int drawn = Math.min(lines.size(), Math.max(1, maxLines));
        for (int i = 0; i < drawn; i++) {
            text(graphics, font, lines.get(i), x, y + i * lineHeight, scale, argb, false);
        }
        return drawn * lineHeight;
    }

    static int lineCount(Font font, Component text, float maxWidth, float scale) {
        // Uses the same cache as paragraph, so measuring and then drawing the same text wraps it
        // only once.
        return wrap(font, text, maxWidth, scale).size();
    }

    /** A plain copy of the text with every formatting code removed. */
    static Component plain(Component text) {
        // A null result falls back to an empty component.
        String unformatted = ChatFormatting.m_126649_(text.getString());
        return Component.m_237113_(unformatted == null ? "" : unformatted);
    }

    /** Truncates with an ellipsis to fit a fixed width, preserving the source style. */
    static Component fit(Font font, Component text, float maxWidth, float scale) {
        // Same unscaled width rule as wrap.
        int width = Math.max(8, (int) (maxWidth / scale));
        if (font.m_92852_(text) <= width) return text;
        // The plain string is clipped to leave room for the ellipsis; afterwards only the root
        // style is reapplied.
        String clipped = font.m_92834_(text.getString(), width - font.m_92895_("…"));
        return Component.m_237113_(clipped + "…").m_130948_(text.m_7383_());
    }

    // ---- item glyphs --------------------------------------------------------------------------

    /** Renders the item centred at ({@code cx}, {@code cy}), scaled to {@code size} units. */
    static void item(GuiGraphics graphics, ItemStack stack, float cx, float cy, float size) {
        // Skips empty stacks and sizes of 0.1 or less.
        if (stack.m_41619_() || size <= 0.1f) return;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The item is drawn 16 units square at (−8, −8), so it centres on (cx, cy); size 24 scales
        // by 1.5.
        pose.m_252880_(cx, cy, 0.0f);
        pose.m_85841_(size / 16.0f, size / 16.0f, 1.0f);
        graphics.m_280480_(stack, -8, -8);
        pose.m_85849_();
    }

    /** Renders the item tinted with the given colour and alpha, then resets the shader colour. */
    static void silhouette(GuiGraphics graphics, ItemStack stack, float cx, float cy, float size,
                           int rgb, float alpha) {
        if (stack.m_41619_() || size <= 0.1f) return;
        // Flushing before the tint keeps earlier batched draws untinted; flushing again before the
        // reset makes the item draw while the tint is still set.
        graphics.m_280262_();
        // Each 8-bit channel is mapped to 0..1 for the shader colour.
        RenderSystem.setShaderColor(((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f,
                (rgb & 255) / 255.0f, alpha);
        item(graphics, stack, cx, cy, size);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
