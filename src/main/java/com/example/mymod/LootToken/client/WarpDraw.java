package com.example.mymod.LootToken.client;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** The shared rendering primitives behind the warp interface, and its color and timing helpers.
 *
 *  <p>Shapes are drawn through {@link HudPainter}; the text, sprite, and item methods go through the pose
 *  stack, so a translate/scale set up by the caller applies to them too. */
public final class WarpDraw {
    private WarpDraw() {
    }

    /** Z offset added to every text draw. */
    public static final float TEXT_Z = 400;
    /** Global size multiplier for {@link #item}. */
    public static float itemScale = 1f;

    // Color and easing helpers
    public static int mix(int a, int b, float t) {
        return HudPainter.blend(a, b, t);
    }

    public static int argb(int rgb, float a) {
        return HudPainter.argb(rgb, a);
    }

    /** Smoothstep over 0..1. */
    public static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static float easeOut(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        float s = 1f - t;
        return 1f - s * s * s;
    }

    /** Eases past the target before settling back. */
    public static float easeOutBack(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        float c1 = 1.70158f, c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /** Deterministic 0..1 hash so particles stay put between frames instead of jiggling. */
    public static float hash(int n) {
        // Integer overflow is intended; multiply and xor-shift rounds mix the bits so nearby n
        // give unrelated results.
        n *= 668265261;
        n ^= n >>> 15;
        n *= 739982445;
        n ^= n >>> 13;
        // The low 24 bits fit a float exactly, giving a value in [0, 1).
        return (n & 0xFFFFFF) / 16777216f;
    }

    /** Begin a {@link HudPainter} at the canvas scale with depth testing off. Pair with {@link #end}. */
    public static HudPainter paint(GuiGraphics g, WarpCanvas canvas, boolean additive) {
        RenderSystem.disableDepthTest();
        return HudPainter.begin(g, additive, canvas.scale);
    }

    public static void end(HudPainter hp) {
        hp.end();
        RenderSystem.enableDepthTest();
    }

    // Path-based rounded shapes. The (tl, tr, br, bl) order of corner radii recurs throughout.

    /** A closed polygon tracing a rounded rect. Radii run top-left, top-right, bottom-right, bottom-left,
     *  each capped at half the shorter side; segment count adapts to radius. */
    public static float[][] roundedPath(float x0, float y0, float x1, float y1,
                                        float rtl, float rtr, float rbr, float rbl) {
        // Caps each radius so opposite corners cannot overlap, e.g. a 20x10 rect allows radii up
        // to 5.
        float max = Math.min(x1 - x0, y1 - y0) * 0.5f;
        float[] r = {Math.min(rtl, max), Math.min(rtr, max), Math.min(rbr, max), Math.min(rbl, max)};
        float[] ccx = {x0 + r[0], x1 - r[1], x1 - r[2], x0 + r[3]};
        float[] ccy = {y0 + r[0], y0 + r[1], y1 - r[2], y1 - r[3]};
        // Quadrant sweeps starting at 9 o'clock, walked clockwise in screen space (y is down).
        double[] a0 = {Math.PI, Math.PI * 1.5, 0, Math.PI / 2};

        int total = 0;
        int[] seg = new int[4];
        for (int i = 0; i < 4; i++) {
            // About one segment per 1.5 px of radius, clamped to 2..10; radii near zero collapse
            // the corner to one point.
            seg[i] = r[i] <= 0.01f ? 0 : Mth.m_14045_(Mth.m_14167_(r[i] / 1.5f), 2, 10);
            // Each corner contributes seg+1 points, both ends of its arc included.
            total += seg[i] + 1;
        }
        float[] xs = new float[total], ys = new float[total];
        int k = 0;
        for (int i = 0; i < 4; i++) {
            for (int s = 0; s <= seg[i]; s++) {
                // Each corner sweeps a quarter turn from a0; with seg 0 the corner is just its
                // center point, i.e. the sharp corner.
                double ang = a0[i] + (seg[i] == 0 ? 0 : (Math.PI / 2) * s / seg[i]);
                xs[k] = ccx[i] + r[i] * (float) Math.cos(ang);
                ys[k] = ccy[i] + r[i] * (float) Math.sin(ang);
                k++;
            }
        }
        return new float[][]{xs, ys};
    }

    /** Solid rounded rect, drawn as a triangle fan from the shape's center with antialiased edges. */
    public static void roundedRect(HudPainter hp, float x0, float y0, float x1, float y1, float radius,
                                   int rgb, float alpha) {
        roundedRect(hp, x0, y0, x1, y1, radius, radius, radius, radius, rgb, alpha, rgb, alpha);
    }

    /** Rounded rect with a vertical gradient. tl/tr/br/bl are the corner radii. */
    public static void roundedRect(HudPainter hp, float x0, float y0, float x1, float y1,
                                   float tl, float tr, float br, float bl,
                                   int topRgb, float topA, int botRgb, float botA) {
        // Skips empty or inverted rects and ones where both ends are almost fully transparent.
        if (x1 <= x0 || y1 <= y0 || topA <= 0.003f && botA <= 0.003f) return;
        float[][] path = roundedPath(x0, y0, x1, y1, tl, tr, br, bl);
        fillPath(hp, path[0], path[1], path[0].length, y0, y1, topRgb, topA, botRgb, botA);
    }

    /** Triangle fan from the centroid over an outline, with a one-pixel fading rim, colored by {@code y}
     *  between {@code y0} and {@code y1}. Expects a convex outline. */
    public static void fillPath(HudPainter hp, float[] xs, float[] ys, int n,
                                float y0, float y1, int topRgb, float topA, int botRgb, float botA) {
        // Fewer than three points enclose no area.
        if (n < 3) return;
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) { cx += xs[i]; cy += ys[i]; }
        // Fan center is the average of the vertices, which lies inside only for convex outlines.
        cx /= n;
        cy /= n;
        // Guards against dividing by zero for a zero-height gradient span.
        float span = Math.max(0.001f, y1 - y0);
        float ct = Mth.m_14036_((cy - y0) / span, 0, 1);
        int cc = mix(topRgb, botRgb, ct);
        float ca = Mth.m_14179_(ct, topA, botA);

        for (int i = 0; i < n; i++) {
            // Wraps to the first vertex so the last edge closes the outline.
            int j = (i + 1) % n;
            float ti = Mth.m_14036_((ys[i] - y0) / span, 0, 1);
            float tj = Mth.m_14036_((ys[j] - y0) / span, 0, 1);
            int ci = mix(topRgb, botRgb, ti), cj = mix(topRgb, botRgb, tj);
            float ai = Mth.m_14179_(ti, topA, botA), aj = Mth.m_14179_(tj, topA, botA);
            // A solid fan slice, then a band pushed outward by one pixel that fades to transparent.
            hp.tri(cx, cy, cc, ca, xs[i], ys[i], ci, ai, xs[j], ys[j], cj, aj);
            float oix = xs[i] - cx, oiy = ys[i] - cy, ojx = xs[j] - cx, ojy = ys[j] - cy;
            float di = Mth.m_14116_(oix * oix + oiy * oiy);
            float dj = Mth.m_14116_(ojx * ojx + ojy * ojy);
            // Skips the rim where a vertex sits on the center, where no outward direction can be
            // formed.
            if (di < 0.0001f || dj < 0.0001f) continue;
            // The outer edge moves each vertex one hp.px radially from the center, with alpha 0
            // for the antialiased falloff.
            hp.quad(xs[i], ys[i], ci, ai, xs[j], ys[j], cj, aj,
                    xs[j] + ojx / dj * hp.px, ys[j] + ojy / dj * hp.px, cj, 0,
                    xs[i] + oix / di * hp.px, ys[i] + oiy / di * hp.px, ci, 0);
        }
    }

    /** Uniform-width rounded outline with one radius for all corners. */
    public static void roundedOutline(HudPainter hp, float x0, float y0, float x1, float y1,
                                      float radius, float width, int rgb, float alpha) {
        roundedOutline(hp, x0, y0, x1, y1, radius, radius, radius, radius, width, rgb, alpha);
    }

    /** Rounded outline stroked along the rounded path. */
    public static void roundedOutline(HudPainter hp, float x0, float y0, float x1, float y1,
                                      float tl, float tr, float br, float bl,
                                      float width, int rgb, float alpha) {
        if (alpha <= 0.003f || x1 <= x0 || y1 <= y0) return;
        float[][] path = roundedPath(x0, y0, x1, y1, tl, tr, br, bl);
        closedStroke(hp, path[0], path[1], path[0].length, width, rgb, alpha);
    }

    /** Stroke a closed path by starting and ending at the midpoint of its closing edge. */
    public static void closedStroke(HudPainter hp, float[] xs, float[] ys, int n,
                                    float width, int rgb, float alpha) {
        if (n < 2) return;
        // Two extra points so the stroke starts and ends at the closing edge's midpoint, avoiding
        // a seam at a corner.
        float[] sx = new float[n + 2], sy = new float[n + 2];
        float mx = (xs[n - 1] + xs[0]) * 0.5f, my = (ys[n - 1] + ys[0]) * 0.5f;
        sx[0] = mx; sy[0] = my;
        for (int i = 0; i < n; i++) { sx[i + 1] = xs[i]; sy[i + 1] = ys[i]; }
        sx[n + 1] = mx; sy[n + 1] = my;
        // HudPainter.fill receives half the width, used as the stroke's half-thickness along every
        // point.
        hp.stroke(sx, sy, HudPainter.fill(n + 2, width * 0.5f), HudPainter.fill(n + 2, rgb),
                HudPainter.fill(n + 2, alpha), n + 2);
    }

    /** Vertices of a parallelogram whose top edge is shifted right by {@code skew} px. */
    public static float[][] slantPath(float x0, float y0, float x1, float y1, float skew) {
        return new float[][]{{x0 + skew, x1 + skew, x1, x0}, {y0, y0, y1, y1}};
    }

    /** Layered black shadow: five growing rounded rects, each carrying a fifth of {@code alpha}. */
    public static void shadow(HudPainter hp, float x0, float y0, float x1, float y1,
                              float radius, float spread, float alpha) {
        int layers = 5;
        for (int i = layers; i >= 1; i--) {
            // Drawn outermost first; each layer grows more downward (1.2x) than upward (0.6x),
            // offsetting the shadow below the shape.
            float grow = spread * i / layers;
            roundedRect(hp, x0 - grow, y0 - grow * 0.6f, x1 + grow, y1 + grow * 1.2f,
                    radius + grow, 0x000000, alpha / layers);
        }
    }

    // Shared shapes

    /** Row of five-point stars centered at ({@code cx}, {@code cy}). */
    public static void starRow(HudPainter hp, int count, float cx, float cy,
                               float size, float gap, int rgb, float alpha) {
        float pitch = size * 2f + gap;
        // Centers the row: with count 3 and pitch 10 the stars sit at cx-10, cx, cx+10.
        float start = cx - pitch * (count - 1) * 0.5f;
        for (int i = 0; i < count; i++) {
            hp.star(start + pitch * i, cy, 5, size, size * 0.47f, -Math.PI / 2, rgb, alpha);
        }
    }

    /** Four-point sparkle of {@code radius} around ({@code cx}, {@code cy}). */
    public static void sparkle(HudPainter hp, float cx, float cy, float radius,
                               double phase, int rgb, float alpha) {
        hp.star(cx, cy, 4, radius, radius * 0.24f, phase, rgb, alpha);
    }

    /** X made of two lines. */
    public static void cross(HudPainter hp, float cx, float cy, float size,
                             float thickness, int rgb, float alpha) {
        hp.line(cx - size, cy - size, cx + size, cy + size, thickness, rgb, alpha);
        hp.line(cx - size, cy + size, cx + size, cy - size, thickness, rgb, alpha);
    }

    public static void plus(HudPainter hp, float cx, float cy, float size,
                            float thickness, int rgb, float alpha) {
        hp.line(cx - size, cy, cx + size, cy, thickness, rgb, alpha);
        hp.line(cx, cy - size, cx, cy + size, thickness, rgb, alpha);
    }

    /** Clock glyph: a ring with two hands. */
    public static void clock(HudPainter hp, float cx, float cy, float r, int rgb, float alpha) {
        hp.circle(cx, cy, r, r * 0.28f, rgb, alpha);
        hp.line(cx, cy + 0.2f, cx, cy - r * 0.58f, r * 0.24f, rgb, alpha);
        hp.line(cx - 0.1f, cy, cx + r * 0.46f, cy, r * 0.24f, rgb, alpha);
    }

    /** Magnifier glyph: a ring plus a handle toward the bottom right. */
    public static void magnifier(HudPainter hp, float cx, float cy, float r, int rgb, float alpha) {
        float rr = r * 0.52f;
        float ox = cx - r * 0.16f;
        float oy = cy - r * 0.16f;
        hp.circle(ox, oy, rr, r * 0.2f, rgb, alpha);
        hp.line(ox + rr * 0.72f, oy + rr * 0.72f, cx + r * 0.62f, cy + r * 0.62f, r * 0.26f, rgb, alpha);
    }

    /** Two right-pointing filled triangles side by side, centered around ({@code cx}, {@code cy}). */
    public static void chevrons(HudPainter hp, float cx, float cy, float size, int rgb, float alpha) {
        for (int i = 0; i < 2; i++) {
            float ox = cx - size * 0.55f + i * size * 0.7f;
            hp.tri(ox, cy - size * 0.5f, rgb, alpha, ox + size * 0.55f, cy, rgb, alpha, ox, cy + size * 0.5f, rgb, alpha);
        }
    }

    // Text

    /** Draw one text run; nearly transparent colors are skipped. */
    public static void text(GuiGraphics g, Font font, Component text, float x, float y,
                            float scale, int color, boolean shadow, float z) {
        // Skips colors whose alpha byte is under 5; an alpha of 0 would also be skipped entirely.
        if (color >>> 24 < 5) return;
        g.m_280168_().m_85836_();
        // TEXT_Z lifts text above shapes drawn at the same z.
        g.m_280168_().m_252880_(x, y, z + TEXT_Z);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, text, 0, 0, color, shadow);
        g.m_280168_().m_85849_();
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y,
                            float scale, int color, boolean shadow, float z) {
        if (color >>> 24 < 5) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, z + TEXT_Z);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280649_(font, text, 0, 0, color, shadow);
        g.m_280168_().m_85849_();
    }

    /** Synthetic bolding by drawing the text again half a pixel to the right. */
    public static void bold(GuiGraphics g, Font font, Component text, float x, float y,
                            float scale, int color, boolean shadow, float z) {
        text(g, font, text, x, y, scale, color, shadow, z);
        // The second pass has no shadow and slightly higher z so the first pass's shadow is not
        // doubled.
        text(g, font, text, x + 0.5f * scale, y, scale, color, false, z + 0.1f);
    }

    public static void centered(GuiGraphics g, Font font, Component text, float cx, float y,
                                float scale, int color, boolean shadow, float z) {
        text(g, font, text, cx - width(font, text, scale) * 0.5f, y, scale, color, shadow, z);
    }

    public static void right(GuiGraphics g, Font font, Component text, float xRight, float y,
                             float scale, int color, boolean shadow, float z) {
        text(g, font, text, xRight - width(font, text, scale), y, scale, color, shadow, z);
    }

    public static float width(Font font, Component text, float scale) {
        return font.m_92852_(text) * scale;
    }

    /** Scaled text block wrapped to {@code maxWidth}. Returns the block height so the caller can flow
     *  below it. */
    public static float paragraph(GuiGraphics g, Font font, Component text, float x, float y,
                                  float maxWidth, float scale, float lineHeight, int color,
                                  int maxLines, boolean shadow, float z) {
        // Wraps in unscaled font units with a floor of 8, e.g. maxWidth 100 at scale 0.5 wraps at
        // 200.
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(8, (int) (maxWidth / scale)));
        // Always draws at least one line, even when maxLines is 0 or negative.
        int count = Math.min(lines.size(), Math.max(1, maxLines));
        for (int i = 0; i < count; i++) {
            text(g, font, lines.get(i), x, y + i * lineHeight, scale, color, shadow, z);
        }
        // Height is for drawn lines only, not all wrapped lines.
        return count * lineHeight;
    }

    public static int lineCount(Font font, Component text, float maxWidth, float scale) {
        return font.m_92923_(text, Math.max(8, (int) (maxWidth / scale))).size();
    }

    /** Unstyled copy of the text with formatting codes stripped. */
    public static Component plain(Component text) {
        String stripped = ChatFormatting.m_126649_(text.getString());
        // Empty text rather than null if stripping gives nothing back.
        return Component.m_237113_(stripped == null ? "" : stripped);
    }

    /** Cut at the end to fit {@code maxWidth}, with an ellipsis appended and the original style kept. */
    public static Component fit(Font font, Component text, float maxWidth, float scale) {
        int cap = Math.max(8, (int) (maxWidth / scale));
        if (font.m_92852_(text) <= cap) return text;
        String raw = text.getString();
        // Leaves room for the ellipsis inside the cap width; the result keeps only the top-level
        // style.
        String cut = font.m_92834_(raw, cap - font.m_92895_("\u2026"));
        return Component.m_237113_(cut + "\u2026").m_130948_(text.m_7383_());
    }

    /** GUI item centered at ({@code cx}, {@code cy}) with its native 16px rendered at {@code size}, scaled
     *  by {@link #itemScale}. */
    public static void item(GuiGraphics g, ItemStack stack, float cx, float cy, float size, float z) {
        item(g, stack, cx, cy, size, 1f, z);
    }

    /** The same with an extra horizontal scale; a negative {@code mirror} flips the item, and values
     *  closer to zero than 0.02 draw nothing. */
    public static void item(GuiGraphics g, ItemStack stack, float cx, float cy, float size,
                            float mirror, float z) {
        // itemScale applies before the size check, so a small global scale can hide items.
        size *= itemScale;
        if (stack.m_41619_() || size <= 0.1f || Math.abs(mirror) < 0.02f) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, z);
        // The native item is 16 px, so size/16 maps it to size; a negative mirror flips
        // horizontally.
        g.m_280168_().m_85841_(size / 16f * mirror, size / 16f, 1f);
        // Offset by half of 16 so the item is centered on (cx, cy).
        g.m_280480_(stack, -8, -8);
        g.m_280168_().m_85849_();
    }

    /** Blit a 64x64 texture into ({@code x}, {@code y}, {@code w}, {@code h}), tinted by {@code rgb} and
     *  faded by {@code alpha}, optionally with additive blending. */
    public static void texture(GuiGraphics g, ResourceLocation texture, float x, float y,
                               float w, float h, int rgb, float alpha, boolean additive) {
        if (alpha <= 0.003f) return;
        g.m_280262_();
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, alpha);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(w / 64f, h / 64f, 1f);
        // Draws the whole 64x64 texture; the scale above maps it onto w x h.
        g.m_280411_(texture, 0, 0, 64, 64, 0f, 0f, 64, 64, 64, 64);
        g.m_280168_().m_85849_();
        // Restores the shader color, blend and depth state so later draws are not tinted or
        // blended.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }
}
