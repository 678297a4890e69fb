/*
 * Draws 2D GUI shapes as colored triangles. begin flushes the GuiGraphics queue, copies its
 * current pose, and sets blend, cull and shader state. Every primitive then funnels through quad
 * and tri into vertex, which transforms each corner by the copied matrix and appends it to one
 * buffer. end uploads that buffer and restores the state, so calls must go begin, any number of
 * primitives, then end, because the buffer is opened in the constructor and only drawn at end.
 * Soft edges are extra strips whose outer vertices have alpha 0, letting interpolation across each
 * triangle produce the fade.
 */
package com.example.mymod.Ochokochi.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Immediate-mode 2D painter drawing with the current pose of a {@link GuiGraphics}. Geometry is
 * accumulated into a single POSITION_COLOR triangle batch that is flushed once in {@link #end()},
 * with feathering built from alpha ramps instead of true blur.
 */
final class OchokochiGuiPainter {
    /**
     * A copy of the pose taken at begin, so later changes to the GuiGraphics pose do not move
     * shapes queued by this painter.
     */
    private final Matrix4f matrix;
    private final BufferBuilder buffer;
    /**
     * Remembered so end knows whether the blend function must be put back to the default.
     */
    private final boolean additive;
    /** One physical screen pixel in GUI pixels, for feather widths. */
    final float px;

    private OchokochiGuiPainter(Matrix4f matrix, boolean additive) {
        this.matrix = new Matrix4f(matrix);
        this.additive = additive;
        // The divisor is floored at 1.0, so px never exceeds 1; with a value of 2 each feather is
        // half a GUI pixel wide.
        this.px = 1f / (float) Math.max(1.0, Minecraft.m_91087_().m_91268_().m_85449_());
        RenderSystem.enableBlend();
        if (additive) {
            // Adds the source color weighted by its alpha onto what is already drawn, so
            // overlapping shapes brighten instead of covering each other.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // Feather strips and corner fans are emitted in both windings, so culling is switched off
        // to keep every triangle.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        this.buffer = Tesselator.m_85913_().m_85915_();
        // The buffer stays open from here until end; every vertex call appends to it.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    }

    /** Flushes pending GuiGraphics draws and opens a painter on its current pose. */
    static OchokochiGuiPainter begin(GuiGraphics graphics, boolean additive) {
        // Drawing what GuiGraphics has queued first puts those earlier GUI draws beneath these
        // shapes.
        graphics.m_280262_();
        return new OchokochiGuiPainter(graphics.m_280168_().m_85850_().m_252922_(), additive);
    }

    void end() {
        // Draws every triangle appended since the constructor in one upload, then resets the state
        // the constructor changed.
        BufferUploader.m_231202_(buffer.m_231175_());
        if (additive) {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ── Primitives ────────────────────────────────────────────────────────────────────────

    /** Flat-alpha rectangle. */
    void rect(float x0, float y0, float x1, float y1, int rgb, float alpha) {
        rectV(x0, y0, x1, y1, rgb, alpha, rgb, alpha);
    }

    /** Vertical color and alpha ramp from the top edge to the bottom edge of the rectangle. */
    void rectV(float x0, float y0, float x1, float y1, int rgb, float topA, int rgb2, float bottomA) {
        // Skips empty or inverted rectangles and those whose two alphas are both at or below
        // 0.003, the same cutoff the other shapes use.
        if (x1 <= x0 || y1 <= y0 || (topA <= 0.003f && bottomA <= 0.003f)) {
            return;
        }
        // Corners go top-left, top-right, bottom-right, bottom-left so quad's split along the 0–2
        // diagonal covers the rectangle; the top pair carries rgb/topA and the bottom pair
        // rgb2/bottomA.
        quad(x0, y0, rgb, topA, x1, y0, rgb, topA, x1, y1, rgb2, bottomA, x0, y1, rgb2, bottomA);
    }

    /** Horizontal color and alpha ramp from the left edge to the right edge. */
    void rectH(float x0, float y0, float x1, float y1, int rgb, float leftA, int rgb2, float rightA) {
        if (x1 <= x0 || y1 <= y0 || (leftA <= 0.003f && rightA <= 0.003f)) {
            return;
        }
        // Same corner order as rectV, but the left pair carries rgb/leftA and the right pair
        // rgb2/rightA.
        quad(x0, y0, rgb, leftA, x1, y0, rgb2, rightA, x1, y1, rgb2, rightA, x0, y1, rgb, leftA);
    }

    /** Rectangle with a soft alpha feather of the given width around all sides. */
    void softRect(float x0, float y0, float x1, float y1, float radius, int rgb, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // Solid core first; the strips below lie outside it, each sharing its inner edge with a
        // core edge and fading from alpha there to zero.
        rect(x0, y0, x1, y1, rgb, alpha);
        // feather width, at least one pixel
        float f = Math.max(px, radius);
        // ramps along the four straight sides
        quad(x0, y0 - f, rgb, 0f, x1, y0 - f, rgb, 0f, x1, y0, rgb, alpha, x0, y0, rgb, alpha);
        // With radius 0.2 and px 0.5 the feather is 0.5 wide on every side.
        quad(x0, y1, rgb, alpha, x1, y1, rgb, alpha, x1, y1 + f, rgb, 0f, x0, y1 + f, rgb, 0f);
        quad(x0 - f, y0, rgb, 0f, x0, y0, rgb, alpha, x0, y1, rgb, alpha, x0 - f, y1, rgb, 0f);
        quad(x1, y0, rgb, alpha, x1 + f, y0, rgb, 0f, x1 + f, y1, rgb, 0f, x1, y1, rgb, alpha);
        // corner wedges
        corner(x0, y0, -f, -f, rgb, alpha);
        corner(x1, y0, f, -f, rgb, alpha);
        corner(x0, y1, -f, f, rgb, alpha);
        corner(x1, y1, f, f, rgb, alpha);
    }

    /**
     * Fills a quarter ellipse with radii |dx| and |dy| using four 22.5-degree triangles, opaque at
     * the corner point and transparent on the arc.
     */
    private void corner(float x, float y, float dx, float dy, int rgb, float alpha) {
        int n = 4;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 0.5 * i / n;
            double a1 = Math.PI * 0.5 * (i + 1) / n;
            tri(x, y, rgb, alpha, x + dx * (float) Math.cos(a0), y + dy * (float) Math.sin(a0), rgb, 0f,
                    x + dx * (float) Math.cos(a1), y + dy * (float) Math.sin(a1), rgb, 0f);
        }
    }

    /** Uniform-width anti-aliased line segment. */
    void line(float x0, float y0, float x1, float y1, float width, int rgb, float alpha) {
        line(x0, y0, x1, y1, width, rgb, alpha, rgb, alpha);
    }

    /**
     * Segment built from perpendicular quads with a one-pixel alpha feather on both edges. Color
     * interpolates along the segment; the two ends use independent alphas.
     */
    void line(float x0, float y0, float x1, float y1, float width, int rgbStart, float alphaStart,
              int rgbEnd, float alphaEnd) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // A zero-length segment has no direction to build a normal from, so it is dropped, as is a
        // fully transparent one.
        if (len < 1e-4f || (alphaStart <= 0.003f && alphaEnd <= 0.003f)) {
            return;
        }
        // (nx, ny) is the unit direction turned a quarter turn; offsets along it widen the segment
        // sideways.
        float nx = -dy / len;
        float ny = dx / len;
        // The core is shrunk by half a pixel so the ramp's midpoint lands on the requested edge:
        // width 3 with px 1 gives hw 1 and feather 2, half-transparent at 1.5 from the center,
        // which is 3 across. The px/2 floor keeps thin lines a full pixel wide in the core.
        float hw = Math.max(px * 0.5f, width * 0.5f - px * 0.5f);
        float feather = hw + px;
        // core
        quad(x0 - nx * hw, y0 - ny * hw, rgbStart, alphaStart, x1 - nx * hw, y1 - ny * hw, rgbEnd, alphaEnd,
                x1 + nx * hw, y1 + ny * hw, rgbEnd, alphaEnd, x0 + nx * hw, y0 + ny * hw, rgbStart, alphaStart);
        // feather wings on each side
        quad(x0 + nx * hw, y0 + ny * hw, rgbStart, alphaStart, x1 + nx * hw, y1 + ny * hw, rgbEnd, alphaEnd,
                x1 + nx * feather, y1 + ny * feather, rgbEnd, 0f, x0 + nx * feather, y0 + ny * feather, rgbStart, 0f);
        // Mirror wing on the negative-normal side; both wings keep the end colors, so the fade
        // runs across the width only.
        quad(x0 - nx * feather, y0 - ny * feather, rgbStart, 0f, x1 - nx * feather, y1 - ny * feather, rgbEnd, 0f,
                x1 - nx * hw, y1 - ny * hw, rgbEnd, alphaEnd, x0 - nx * hw, y0 - ny * hw, rgbStart, alphaStart);
    }

    /**
     * A variable-width polyline through the first {@code points} entries of the arrays; half width,
     * color and alpha are per point and interpolate along each segment.
     */
    void stroke(float[] xs, float[] ys, float[] halfWidths, int[] colors, float[] alphas, int points) {
        // One segment needs two points; xs, ys, halfWidths, colors and alphas must each hold at
        // least points entries.
        if (points < 2) {
            return;
        }
        // per-point normals from the neighbouring points, for smooth joins
        float[] nx = new float[points];
        float[] ny = new float[points];
        // Each normal comes from the chord between neighbours i-1 and i+1, clamped at the ends, so
        // interior joints use the averaged direction and adjacent segments share the same edge
        // vertices.
        for (int i = 0; i < points; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(points - 1, i + 1);
            float dx = xs[b] - xs[a];
            float dy = ys[b] - ys[a];
            float len = Mth.m_14116_(dx * dx + dy * dy);
            // Coincident neighbours give no direction: the previous normal is reused, or (0, 1)
            // for the first point, avoiding a divide by zero.
            if (len < 1e-5f) {
                nx[i] = i > 0 ? nx[i - 1] : 0f;
                ny[i] = i > 0 ? ny[i - 1] : 1f;
            } else {
                nx[i] = -dy / len;
                ny[i] = dx / len;
            }
        }
        for (int i = 0; i < points - 1; i++) {
            int j = i + 1;
            // A segment is skipped only when both ends are invisible; one visible end still draws
            // the fade toward it.
            if (alphas[i] <= 0.003f && alphas[j] <= 0.003f) {
                continue;
            }
            // Same half-pixel shrink as line, with a 0.35 px floor: halfWidth 2 with px 1 gives a
            // core of 1.5 and a feather edge at 2.5.
            float hwi = Math.max(px * 0.35f, halfWidths[i] - px * 0.5f);
            float hwj = Math.max(px * 0.35f, halfWidths[j] - px * 0.5f);
            float fi = hwi + px;
            float fj = hwj + px;
            // core
            quad(xs[i] - nx[i] * hwi, ys[i] - ny[i] * hwi, colors[i], alphas[i],
                    xs[j] - nx[j] * hwj, ys[j] - ny[j] * hwj, colors[j], alphas[j],
                    xs[j] + nx[j] * hwj, ys[j] + ny[j] * hwj, colors[j], alphas[j],
                    xs[i] + nx[i] * hwi, ys[i] + ny[i] * hwi, colors[i], alphas[i]);
            // feathers
            quad(xs[i] + nx[i] * hwi, ys[i] + ny[i] * hwi, colors[i], alphas[i],
                    xs[j] + nx[j] * hwj, ys[j] + ny[j] * hwj, colors[j], alphas[j],
                    xs[j] + nx[j] * fj, ys[j] + ny[j] * fj, colors[j], 0f,
                    xs[i] + nx[i] * fi, ys[i] + ny[i] * fi, colors[i], 0f);
            // Feather on the negative-normal side, mirroring the one above.
            quad(xs[i] - nx[i] * fi, ys[i] - ny[i] * fi, colors[i], 0f,
                    xs[j] - nx[j] * fj, ys[j] - ny[j] * fj, colors[j], 0f,
                    xs[j] - nx[j] * hwj, ys[j] - ny[j] * hwj, colors[j], alphas[j],
                    xs[i] - nx[i] * hwi, ys[i] - ny[i] * hwi, colors[i], alphas[i]);
        }
    }

    /** Radial glow sprite: opaque center, transparent rim. */
    void glow(float cx, float cy, float radius, int rgb, float alpha) {
        glow(cx, cy, radius, radius, rgb, alpha, 0f);
    }

    /**
     * Triangle fan around (cx, cy) with centerAlpha at the center and rimAlpha on the rim, so
     * alpha changes linearly outward; unequal radii give an ellipse.
     */
    void glow(float cx, float cy, float radiusX, float radiusY, int rgb, float centerAlpha, float rimAlpha) {
        if (centerAlpha <= 0.003f && rimAlpha <= 0.003f) {
            return;
        }
        // The segment count is 1.6 per unit of summed radii, with 12 and 48 as bounds: radii 5 and
        // 5 give 16.
        int n = Mth.m_14045_((int) ((radiusX + radiusY) * 1.6f), 12, 48);
        for (int i = 0; i < n; i++) {
            double a0 = (float) (Math.PI * 2) * i / n;
            double a1 = (float) (Math.PI * 2) * (i + 1) / n;
            tri(cx, cy, rgb, centerAlpha,
                    cx + radiusX * (float) Math.cos(a0), cy + radiusY * (float) Math.sin(a0), rgb, rimAlpha,
                    cx + radiusX * (float) Math.cos(a1), cy + radiusY * (float) Math.sin(a1), rgb, rimAlpha);
        }
    }

    /** Antialiased filled disc. */
    void disc(float cx, float cy, float radius, int rgb, float alpha) {
        if (alpha <= 0.003f || radius <= 0f) {
            return;
        }
        // radius 4 gives 20 segments here.
        int n = Mth.m_14045_((int) (radius * 5f), 10, 48);
        // inner sits half a pixel inside radius and outer half a pixel outside, centering the
        // one-pixel ramp on the true edge: radius 4, px 1 gives 3.5 and 4.5. The max keeps inner
        // at zero or above for tiny radii.
        float inner = Math.max(0f, radius - px * 0.5f);
        float outer = inner + px;
        for (int i = 0; i < n; i++) {
            double a0 = (float) (Math.PI * 2) * i / n;
            double a1 = (float) (Math.PI * 2) * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // An opaque wedge to the inner circle, then the rim quad on the same two angles fading
            // to zero.
            tri(cx, cy, rgb, alpha, cx + c0 * inner, cy + s0 * inner, rgb, alpha, cx + c1 * inner, cy + s1 * inner, rgb, alpha);
            quad(cx + c0 * inner, cy + s0 * inner, rgb, alpha, cx + c1 * inner, cy + s1 * inner, rgb, alpha,
                    cx + c1 * outer, cy + s1 * outer, rgb, 0f, cx + c0 * outer, cy + s0 * outer, rgb, 0f);
        }
    }

    /** Arc band between two angles. */
    void ring(float cx, float cy, float radius, float thickness, double a0, double a1, int rgb, float alpha) {
        // Angles must increase; a reversed range draws nothing.
        if (alpha <= 0.003f || a1 <= a0) {
            return;
        }
        // (a1 - a0) * radius is the arc length, giving one segment per 1.2 units with at least 4:
        // radius 10 over a quarter turn is about 15.7, so 14 segments and 15 points.
        int points = Math.max(4, (int) Math.ceil((a1 - a0) * radius / 1.2));
        float[] xs = new float[points + 1];
        float[] ys = new float[points + 1];
        for (int i = 0; i <= points; i++) {
            double a = Mth.m_14139_(i / (double) points, a0, a1);
            xs[i] = cx + radius * (float) Math.cos(a);
            ys[i] = cy + radius * (float) Math.sin(a);
        }
        // A constant half width of thickness/2 centers the band on radius; stroke's shared normals
        // keep the joints continuous.
        stroke(xs, ys, fill(points + 1, thickness * 0.5f), fill(points + 1, rgb), fill(points + 1, alpha), points + 1);
    }

    /**
     * Convex-ish polygon fill + 1px feather. xs/ys are the outline in order; colors ramp vertically
     * between rgbTop and rgbBottom spanning {@code [yTop .. yBottom]} (NaN yTop → flat fill).
     */
    void polygon(float[] xs, float[] ys, int count, int rgb, float alpha) {
        // A NaN gradientYTop selects polygonV's flat path, where only rgbTop and topA are used.
        polygonV(xs, ys, count, rgb, alpha, rgb, alpha, Float.NaN, Float.NaN);
    }

    void polygonV(float[] xs, float[] ys, int count, int rgbTop, float topA, int rgbBottom, float bottomA,
                  float gradientYTop, float gradientYBottom) {
        if (count < 3) {
            return;
        }
        // centroid fan
        float cx = 0, cy = 0;
        // The fan center is the average of the outline points; the fill is correct when every
        // outline point is visible from it, as in any convex outline.
        for (int i = 0; i < count; i++) {
            cx += xs[i];
            cy += ys[i];
        }
        cx /= count;
        cy /= count;
        boolean gradient = !Float.isNaN(gradientYTop);
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            float ax0 = xs[i], ay0 = ys[i], bx0 = xs[j], by0 = ys[j];
            // Color and alpha are sampled at both outline points and at the fan center, and
            // interpolated across each triangle.
            int ca = gradient ? blendAt(ay0, gradientYTop, gradientYBottom, rgbTop, rgbBottom) : rgbTop;
            int cb = gradient ? blendAt(by0, gradientYTop, gradientYBottom, rgbTop, rgbBottom) : rgbTop;
            int cc = gradient ? blendAt(cy, gradientYTop, gradientYBottom, rgbTop, rgbBottom) : rgbTop;
            float aa = gradient ? alphaAt(ay0, gradientYTop, gradientYBottom, topA, bottomA) : topA;
            float ab = gradient ? alphaAt(by0, gradientYTop, gradientYBottom, topA, bottomA) : topA;
            float ac = gradient ? alphaAt(cy, gradientYTop, gradientYBottom, topA, bottomA) : topA;
            tri(cx, cy, cc, ac, ax0, ay0, ca, aa, bx0, by0, cb, ab);
            // feather ring outward
            float ex = ax0 - cx, ey = ay0 - cy, fx = bx0 - cx, fy = by0 - cy;
            float lenA = Mth.m_14116_(ex * ex + ey * ey);
            float lenB = Mth.m_14116_(fx * fx + fy * fy);
            // Each vertex's outward direction runs from the fan center to that vertex, not along
            // the edge normal; a vertex on the center has no direction, so its edge gets no
            // feather.
            if (lenA < 1e-4f || lenB < 1e-4f) {
                continue;
            }
            // A strip pushed out by px along those directions, keeping the fill's edge colors and
            // fading to alpha 0.
            quad(ax0, ay0, ca, aa, bx0, by0, cb, ab,
                    bx0 + fx / lenB * px, by0 + fy / lenB * px, cb, 0f,
                    ax0 + ex / lenA * px, ay0 + ey / lenA * px, ca, 0f);
        }
    }

    /** Part of a circle below a horizontal surface, filled up from the bottom to "level" (0..1). */
    void circleBelow(float cx, float cy, float radius, float level, int rgb, float alpha) {
        if (alpha <= 0.003f || level <= 0f) {
            return;
        }
        // Screen y grows downward, so level 0 puts the surface at cy + radius, 0.5 at cy and 1 at
        // cy - radius.
        float surface = cy + radius - 2f * radius * Mth.m_14036_(level, 0f, 1f);
        int n = 28;
        float[] xs = new float[n + 2];
        float[] ys = new float[n + 2];
        int count = 0;
        // chord endpoints at the surface, arc from there around the bottom
        float half = Mth.m_14116_(Math.max(0f, radius * radius - (surface - cy) * (surface - cy)));
        xs[count] = cx + half;
        ys[count++] = surface;
        // a0 is the angle of the right chord end and a1 = PI - a0 the left; between them the arc
        // passes PI/2, the bottom in y-down coordinates. At level 0.5, a0 = 0 and a1 = PI, a half
        // disc.
        double a0 = Math.asin(Mth.m_14036_((surface - cy) / radius, -1f, 1f));
        double a1 = Math.PI - a0;
        // i runs 1..n-1 because both arc ends coincide with the chord points, filling 1 + 27 + 1 =
        // 29 of the 30 slots.
        for (int i = 1; i < n; i++) {
            double a = Mth.m_14139_(i / (double) n, a0, a1);
            xs[count] = cx + radius * (float) Math.cos(a);
            ys[count++] = cy + radius * (float) Math.sin(a);
        }
        xs[count] = cx - half;
        ys[count++] = surface;
        // The outline is convex, so polygon's fan from the averaged point fills it.
        polygon(xs, ys, count, rgb, alpha);
    }

    // ── Geometry kernel ───────────────────────────────────────────────────────────────────

    private void quad(float x0, float y0, int rgb0, float a0, float x1, float y1, int rgb1, float a1,
                      float x2, float y2, int rgb2, float a2, float x3, float y3, int rgb3, float a3) {
        // Splits along the 0–2 diagonal, so the four corners must go around the edge in order.
        tri(x0, y0, rgb0, a0, x1, y1, rgb1, a1, x2, y2, rgb2, a2);
        tri(x0, y0, rgb0, a0, x2, y2, rgb2, a2, x3, y3, rgb3, a3);
    }

    /**
     * Package-visible for raw triangles; like every primitive it only appends vertices and needs
     * an open painter.
     */
    void tri(float x0, float y0, int rgb0, float a0, float x1, float y1, int rgb1, float a1,
             float x2, float y2, int rgb2, float a2) {
        vertex(x0, y0, rgb0, a0);
        vertex(x1, y1, rgb1, a1);
        vertex(x2, y2, rgb2, a2);
    }

    private void vertex(float x, float y, int rgb, float alpha) {
        // Position goes through the copied pose with z 0; the top byte of rgb is ignored and alpha
        // is scaled to 0..255, so 0.5 becomes 128.
        buffer.m_252986_(matrix, x, y, 0f)
                .m_6122_((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff,
                        Mth.m_14045_(Math.round(alpha * 255f), 0, 255))
                .m_5752_();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────────────

    private static int blendAt(float y, float yTop, float yBottom, int rgbTop, int rgbBottom) {
        // t is left unclamped here because blend clamps it; the 1e-4 floor avoids dividing by zero
        // on an empty or inverted span.
        float t = (y - yTop) / Math.max(1e-4f, yBottom - yTop);
        return blend(rgbTop, rgbBottom, t);
    }

    private static float alphaAt(float y, float yTop, float yBottom, float aTop, float aBottom) {
        float t = Mth.m_14036_((y - yTop) / Math.max(1e-4f, yBottom - yTop), 0f, 1f);
        return Mth.m_14179_(t, aTop, aBottom);
    }

    /**
     * Constant per-point arrays for stroke, as ring builds.
     */
    static float[] fill(int n, float v) {
        float[] a = new float[n];
        Arrays.fill(a, v);
        return a;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    /**
     * Mixes each 8-bit channel with t held to 0..1 and returns 0xRRGGBB without an alpha byte:
     * 0xFF0000 and 0x0000FF at 0.5 give 0x800080.
     */
    static int blend(int a, int b, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Multi-stop gradient over t in 0..1 (stops spaced evenly). */
    static int ramp(float t, int... stops) {
        // Maps t onto the stop index range and needs at least two stops: with three stops, t 0.6
        // gives 1.2, so stops 1 and 2 blend at 0.2.
        float clamped = Mth.m_14036_(t, 0f, 1f) * (stops.length - 1);
        // The min keeps t = 1 on the last pair at fraction 1 instead of indexing past the end.
        int index = Math.min(stops.length - 2, (int) clamped);
        return blend(stops[index], stops[index + 1], clamped - index);
    }
}
