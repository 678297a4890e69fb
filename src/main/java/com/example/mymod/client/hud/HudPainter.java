package com.example.mymod.client.hud;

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
 * A tiny immediate-mode vector painter for the HUD.
 *
 * <ul>
 *   <li>Every edge is feathered one device pixel ({@link #px}) to transparent, which
 *       avoids the aliasing a bare triangle fan has at HUD scale.</li>
 *   <li>Ring segments are density-matched to radius.</li>
 *   <li>Only floats/ints in, one transformed buffer out.</li>
 * </ul>
 *
 * <p>Usage: {@link #begin}, draw, {@link #end}. The painter sets its own blend state
 * for the duration and resets it to the default on {@code end}.
 */
public final class HudPainter
{
    private final Matrix4f matrix;
    private final BufferBuilder buffer;
    private final boolean additive;

    /** One device pixel in local units. Read this for hairlines. */
    public final float px;

    /**
     * Sets the blend, cull and shader state that stays in force until end. Example px: GUI scale 3
     * with uiScale 1 gives px = 1/3. The product is floored at 1, so px never exceeds 1, and
     * uiScale is floored at 0.001.
     */
    private HudPainter(Matrix4f matrix, boolean additive, float uiScale)
    {
        // The pose is copied, so later changes to the caller's pose stack do not move vertices
        // this painter emits.
        this.matrix = new Matrix4f(matrix);
        this.additive = additive;
        // Feather widths are screen-pixel sized, so they scale with the GUI scale
        // times the caller's unit scale.
        this.px = 1.0f / (float)Math.max(1.0,
            Minecraft.m_91087_().m_91268_().m_85449_() * Math.max(0.001f, uiScale));

        RenderSystem.enableBlend();
        if (additive)
        {
            // Additive mode adds the source colour, scaled by its alpha, onto what is already
            // drawn. Overlaps brighten instead of covering, and alpha 0 adds nothing.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        }
        else
        {
            RenderSystem.defaultBlendFunc();
        }
        // Culling is off because fans and quads are emitted in whatever winding their input points
        // give, and both windings must show.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        buffer = Tesselator.m_85913_().m_85915_();
        // The buffer is in triangle mode, so every primitive must emit whole vertex triples. quad
        // does this as two triangles sharing its first corner.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    }

    /** Begin drawing in the current pose. Balance with {@link #end()}. */
    public static HudPainter begin(GuiGraphics gfx, boolean additive)
    {
        return begin(gfx, additive, 1.0f);
    }

    public static HudPainter begin(GuiGraphics gfx, boolean additive, float uiScale)
    {
        gfx.m_280262_();
        return new HudPainter(gfx.m_280168_().m_85850_().m_252922_(), additive, uiScale);
    }

    /** Flush and restore the straight-alpha default blend state. */
    public void end()
    {
        BufferUploader.m_231202_(buffer.m_231175_());
        // Only additive mode changed the blend function, so only it needs the default restored.
        // Blending and culling are reset either way.
        if (additive)
        {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ===============================================================
    // Filled shapes
    // ===============================================================

    public void rect(float x0, float y0, float x1, float y1, int rgb, float alpha)
    {
        // Empty or inverted rectangles, and alpha at or below 0.003, draw nothing.
        if (x1 <= x0 || y1 <= y0 || alpha <= 0.003f)
        {
            return;
        }
        quad(x0, y0, rgb, alpha, x1, y0, rgb, alpha, x1, y1, rgb, alpha, x0, y1, rgb, alpha);
    }

    /** Horizontal rectangle with independently controlled left/right color and alpha. */
    public void rectH(float x0, float y0, float x1, float y1, int left, float leftAlpha, int right, float rightAlpha)
    {
        // Skipped only when both ends are negligible, so a fade from transparent to visible still
        // draws.
        if (x1 <= x0 || y1 <= y0 || leftAlpha <= 0.003f && rightAlpha <= 0.003f)
        {
            return;
        }
        quad(x0, y0, left, leftAlpha, x1, y0, right, rightAlpha, x1, y1, right, rightAlpha, x0, y1, left, leftAlpha);
    }

    /** Solid horizontal body with feathered edges (at least one pixel) top and bottom. */
    public void ribbon(float x0, float y0, float x1, float y1, float feather, int rgb, float leftAlpha, float rightAlpha)
    {
        if (x1 <= x0 || y1 <= y0 || leftAlpha <= 0.003f && rightAlpha <= 0.003f)
        {
            return;
        }
        rectH(x0, y0, x1, y1, rgb, leftAlpha, rgb, rightAlpha);
        // The feather bands lie outside [y0, y1] and are at least one device pixel tall even when
        // feather is smaller.
        float e = Math.max(px, feather);
        quad(x0, y0 - e, rgb, 0.0f, x1, y0 - e, rgb, 0.0f, x1, y0, rgb, rightAlpha, x0, y0, rgb, leftAlpha);
        quad(x0, y1, rgb, leftAlpha, x1, y1, rgb, rightAlpha, x1, y1 + e, rgb, 0.0f, x0, y1 + e, rgb, 0.0f);
    }

    /** Anti-aliased thick line. */
    public void line(float x0, float y0, float x1, float y1, float width, int rgb, float alpha)
    {
        line(x0, y0, x1, y1, width, rgb, alpha, rgb, alpha);
    }

    public void line(float x0, float y0, float x1, float y1, float width, int rgb0, float a0, int rgb1, float a1)
    {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 1.0e-4f || (a0 <= 0.003f && a1 <= 0.003f))
        {
            return;
        }
        float nx = -dy / len;
        float ny = dx / len;
        // Example: width 2 with px 0.5 gives core 0.75 and outer 1.25. That is a 1.5-wide solid
        // band plus a 0.5 fade on each side. The core never drops below half a pixel, so hairlines
        // stay visible.
        float core = Math.max(px * 0.5f, width * 0.5f - px * 0.5f);
        float outer = core + px;

        // Solid middle band first, then the fade on the +normal side, then the fade on the -normal
        // side.
        quad(x0 - nx * core, y0 - ny * core, rgb0, a0, x1 - nx * core, y1 - ny * core, rgb1, a1,
            x1 + nx * core, y1 + ny * core, rgb1, a1, x0 + nx * core, y0 + ny * core, rgb0, a0);
        quad(x0 + nx * core, y0 + ny * core, rgb0, a0, x1 + nx * core, y1 + ny * core, rgb1, a1,
            x1 + nx * outer, y1 + ny * outer, rgb1, 0.0f, x0 + nx * outer, y0 + ny * outer, rgb0, 0.0f);
        quad(x0 - nx * outer, y0 - ny * outer, rgb0, 0.0f, x1 - nx * outer, y1 - ny * outer, rgb1, 0.0f,
            x1 - nx * core, y1 - ny * core, rgb1, a1, x0 - nx * core, y0 - ny * core, rgb0, a0);
    }

    /** A radial line from the {@code inner} to the {@code outer} radius along {@code angle}. */
    public void radial(float cx, float cy, double angle, float inner, float outer, float width, int rgb, float alpha)
    {
        // Angle is in radians from +x. With y pointing down on screen, growing angles turn
        // clockwise.
        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        line(cx + c * inner, cy + s * inner,
            cx + c * outer, cy + s * outer, width, rgb, alpha);
    }

    /**
     * A centerline stroke with per-vertex half width, color, and opacity.
     */
    public void stroke(float[] x, float[] y, float[] radius, int[] rgb, float[] alpha, int count)
    {
        // x, y, radius, rgb and alpha must each hold at least count entries. Fewer than two points
        // draw nothing.
        if (count < 2)
        {
            return;
        }
        float[] nx = new float[count];
        float[] ny = new float[count];
        for (int i = 0; i < count; i++)
        {
            // Normals come from the neighbours on both sides, so adjacent segments share their
            // joint edges without gaps. The two end points use their single neighbour.
            int a = Math.max(0, i - 1);
            int b = Math.min(count - 1, i + 1);
            float dx = x[b] - x[a];
            float dy = y[b] - y[a];
            float len = Mth.m_14116_(dx * dx + dy * dy);
            // Coincident neighbours give no direction, so the previous normal is reused, or (0, 1)
            // for the first point.
            if (len < 1.0e-5f)
            {
                nx[i] = i > 0 ? nx[i - 1] : 0.0f;
                ny[i] = i > 0 ? ny[i - 1] : 1.0f;
            }
            else
            {
                nx[i] = -dy / len;
                ny[i] = dx / len;
            }
        }
        for (int i = 0; i < count - 1; i++)
        {
            int j = i + 1;
            // A segment negligible at both ends is skipped, but its points still shape the normals
            // of its neighbours.
            if (alpha[i] <= 0.003f && alpha[j] <= 0.003f)
            {
                continue;
            }
            // Same core and feather split as line: radius 3 with px 0.5 gives core 2.75 and outer
            // 3.25. The core never falls below 0.35 px.
            float cr0 = Math.max(px * 0.35f, radius[i] - px * 0.5f);
            float cr1 = Math.max(px * 0.35f, radius[j] - px * 0.5f);
            float or0 = cr0 + px;
            float or1 = cr1 + px;
            quad(x[i] - nx[i] * cr0, y[i] - ny[i] * cr0, rgb[i], alpha[i],
                x[j] - nx[j] * cr1, y[j] - ny[j] * cr1, rgb[j], alpha[j],
                x[j] + nx[j] * cr1, y[j] + ny[j] * cr1, rgb[j], alpha[j],
                x[i] + nx[i] * cr0, y[i] + ny[i] * cr0, rgb[i], alpha[i]);
            quad(x[i] + nx[i] * cr0, y[i] + ny[i] * cr0, rgb[i], alpha[i],
                x[j] + nx[j] * cr1, y[j] + ny[j] * cr1, rgb[j], alpha[j],
                x[j] + nx[j] * or1, y[j] + ny[j] * or1, rgb[j], 0.0f,
                x[i] + nx[i] * or0, y[i] + ny[i] * or0, rgb[i], 0.0f);
            quad(x[i] - nx[i] * or0, y[i] - ny[i] * or0, rgb[i], 0.0f,
                x[j] - nx[j] * or1, y[j] - ny[j] * or1, rgb[j], 0.0f,
                x[j] - nx[j] * cr1, y[j] - ny[j] * cr1, rgb[j], alpha[j],
                x[i] - nx[i] * cr0, y[i] - ny[i] * cr0, rgb[i], alpha[i]);
        }
    }

    // ===============================================================
    // Rings
    // ===============================================================

    /** Anti-aliased open ring arc. Segment count is density-matched to radius. */
    public void ring(float cx, float cy, float radius, float width, double from, double to, int rgb, float alpha)
    {
        if (alpha <= 0.003f || Math.abs(to - from) < 1.0e-4 || radius <= 0.0f)
        {
            return;
        }
        // Each segment spans about 1.2 units of arc. Example: a quarter turn (1.571 rad) at radius
        // 20 gives ceil(26.18) = 27 segments. There are never fewer than 4.
        int seg = Math.max(4, (int)Math.ceil(Math.abs(to - from) * radius / 1.2));
        float[] x = new float[seg + 1];
        float[] y = new float[seg + 1];
        for (int i = 0; i <= seg; i++)
        {
            double a = from + (to - from) * i / seg;
            x[i] = cx + radius * (float)Math.cos(a);
            y[i] = cy + radius * (float)Math.sin(a);
        }
        // Drawn as an open stroke, so both ends are cut square with no feather along the arc.
        stroke(x, y, fill(seg + 1, width * 0.5f), fill(seg + 1, rgb), fill(seg + 1, alpha), seg + 1);
    }

    /**
     * 6.3032 is 2π plus 0.02 rad.
     */
    public void circle(float cx, float cy, float radius, float width, int rgb, float alpha)
    {
        // Slightly past a full turn so the two ends overlap.
        ring(cx, cy, radius, width, 0.0, 6.303185307179586, rgb, alpha);
    }

    // ===============================================================
    // Glows
    // ===============================================================

    /** Soft radial falloff from {@code centerAlpha} at the middle to 0 at the rim. */
    public void glow(float cx, float cy, float radius, int rgb, float centerAlpha)
    {
        glow(cx, cy, radius, radius, rgb, centerAlpha, 0.0f);
    }

    /**
     * Elliptical glow fading from {@code centerAlpha} at the middle to
     * {@code edgeAlpha} at the rim.
     */
    public void glow(float cx, float cy, float rx, float ry, int rgb, float centerAlpha, float edgeAlpha)
    {
        // Skipped only when both alphas are negligible, so a glow transparent at the centre but
        // visible at the rim still draws.
        if ((centerAlpha <= 0.003f && edgeAlpha <= 0.003f) || rx <= 0.0f || ry <= 0.0f)
        {
            return;
        }
        // Example: rx + ry = 10 gives 16 segments, clamped to 12..48.
        int seg = Mth.m_14045_((int)((rx + ry) * 1.6f), 12, 48);
        for (int i = 0; i < seg; i++)
        {
            double a0 = 6.2831855f * i / seg;
            double a1 = 6.2831855f * (i + 1) / seg;
            tri(cx, cy, rgb, centerAlpha,
                cx + rx * (float)Math.cos(a0), cy + ry * (float)Math.sin(a0), rgb, edgeAlpha,
                cx + rx * (float)Math.cos(a1), cy + ry * (float)Math.sin(a1), rgb, edgeAlpha);
        }
    }

    /**
     * A disc with a uniform flat core and a smooth feathered rim that fades from
     * {@code core} out to {@code radius} down to 0.
     */
    public void softDisc(float cx, float cy, float core, float radius, int rgb, float alpha)
    {
        if (alpha <= 0.003f || radius <= 0.0f)
        {
            return;
        }
        // core is clamped into [0, radius]. With core 0 there is no flat centre, and the rim quads
        // start at the middle point.
        float c = Math.max(0.0f, Math.min(core, radius));
        // Example: radius 10 gives 22 segments, clamped to 16..64.
        int seg = Mth.m_14045_((int)(radius * 2.2f), 16, 64);
        for (int i = 0; i < seg; i++)
        {
            double a0 = 6.2831855f * i / seg;
            double a1 = 6.2831855f * (i + 1) / seg;
            float cos0 = (float)Math.cos(a0), sin0 = (float)Math.sin(a0);
            float cos1 = (float)Math.cos(a1), sin1 = (float)Math.sin(a1);
            if (c > 0.0f)
            {
                tri(cx, cy, rgb, alpha, cx + cos0 * c, cy + sin0 * c, rgb, alpha, cx + cos1 * c, cy + sin1 * c, rgb, alpha);
            }
            quad(cx + cos0 * c, cy + sin0 * c, rgb, alpha, cx + cos1 * c, cy + sin1 * c, rgb, alpha,
                cx + cos1 * radius, cy + sin1 * radius, rgb, 0.0f, cx + cos0 * radius, cy + sin0 * radius, rgb, 0.0f);
        }
    }

    /** A crisp-edged filled disc. */
    public void disc(float cx, float cy, float radius, int rgb, float alpha)
    {
        if (alpha <= 0.003f || radius <= 0.0f)
        {
            return;
        }
        // The rim runs from half a pixel inside radius to half a pixel outside it, so the fade is
        // centred on the requested edge.
        float core = Math.max(0.0f, radius - px * 0.5f);
        softDisc(cx, cy, core, core + px, rgb, alpha);
    }

    // ===============================================================
    // Filled polygons - stars, gems, arrows, glyph points.
    // ===============================================================

    /** A regular/rotated diamond centered at ({@code cx},{@code cy}). */
    public void diamond(float cx, float cy, float rx, float ry, double angle, int rgb, float alpha)
    {
        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        // This local array shadows the px field; polygon still reads the field.
        float[] px = {cx + c * rx, cx - s * ry, cx - c * rx, cx + s * ry};
        float[] py = {cy + s * rx, cy + c * ry, cy - s * rx, cy - c * ry};
        polygon(px, py, 4, rgb, alpha);
    }

    public void diamond(float cx, float cy, float radius, int rgb, float alpha)
    {
        diamond(cx, cy, radius, radius, 0.0, rgb, alpha);
    }

    /**
     * A diamond outline emitted as one closed {@link #stroke} that starts and ends
     * at the midpoint of the last edge, so every corner gets a proper joint.
     */
    public void diamondOutline(float cx, float cy, float radius, double angle, float width, int rgb, float alpha)
    {
        if (alpha <= 0.003f)
        {
            return;
        }
        // Slots 1 to 4 hold the corners. Slots 0 and 5 both hold the midpoint of the edge from
        // corner 4 back to corner 1, which closes the loop.
        float[] x = new float[6];
        float[] y = new float[6];
        for (int i = 1; i <= 4; i++)
        {
            double a = angle + (Math.PI * 0.5) * (i - 1);
            x[i] = cx + radius * (float)Math.cos(a);
            y[i] = cy + radius * (float)Math.sin(a);
        }
        x[5] = x[0] = (x[4] + x[1]) * 0.5f;
        y[5] = y[0] = (y[4] + y[1]) * 0.5f;
        stroke(x, y, fill(6, width * 0.5f), fill(6, rgb), fill(6, alpha), 6);
    }

    /** A star polygon, alternating between the two radii. */
    public void star(float cx, float cy, int points, float outer, float inner, double angle, int rgb, float alpha)
    {
        // A points value of 0 or 1 draws nothing, and a negative one fails on the array
        // allocation.
        int n = points * 2;
        float[] x = new float[n];
        float[] y = new float[n];
        for (int i = 0; i < n; i++)
        {
            // Vertices alternate every π/points radians, so even indices are the outer tips.
            double a = angle + Math.PI * i / points;
            float r = (i % 2 == 0) ? outer : inner;
            x[i] = cx + r * (float)Math.cos(a);
            y[i] = cy + r * (float)Math.sin(a);
        }
        // Fanned from the given centre rather than from the vertex mean.
        polygon(x, y, n, cx, cy, rgb, alpha);
    }

    /** A slim tapered hand pointer. */
    public void hand(float cx, float cy, double angle, float tail, float length, float halfWidth, int rgb, float alpha)
    {
        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        float nx = -s;
        float ny = c;
        // The shoulder sits 22% of the way out, capped at 2.6 units; length 10 puts it at 2.2.
        float shoulder = Math.min(length * 0.22f, 2.6f);
        // Points in order: tail behind the centre, one shoulder, tip, other shoulder. The fan runs
        // from the point between the shoulders.
        float[] x = {cx - c * tail, cx + c * shoulder + nx * halfWidth, cx + c * length, cx + c * shoulder - nx * halfWidth};
        float[] y = {cy - s * tail, cy + s * shoulder + ny * halfWidth, cy + s * length, cy + s * shoulder - ny * halfWidth};
        polygon(x, y, 4, cx + c * shoulder, cy + s * shoulder, rgb, alpha);
    }

    /** Filled polygon fanned from its centroid, with a one-pixel feathered rim. */
    public void polygon(float[] x, float[] y, int count, int rgb, float alpha)
    {
        if (count < 3)
        {
            return;
        }
        // The fan centre is the mean of the vertices, not the area centroid. Every edge must be
        // visible from that point (a convex shape qualifies) for the fan to fill without overlap.
        float cx = 0.0f, cy = 0.0f;
        for (int i = 0; i < count; i++)
        {
            cx += x[i];
            cy += y[i];
        }
        polygon(x, y, count, cx / count, cy / count, rgb, alpha);
    }

    private void polygon(float[] x, float[] y, int count, float cx, float cy, int rgb, float alpha)
    {
        if (count < 3 || alpha <= 0.003f)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            int j = (i + 1) % count;
            tri(cx, cy, rgb, alpha, x[i], y[i], rgb, alpha, x[j], y[j], rgb, alpha);
            // The feather runs outward from the center through each boundary vertex.
            float ox = x[i] - cx, oy = y[i] - cy;
            float px2 = x[j] - cx, py2 = y[j] - cy;
            float lo = Mth.m_14116_(ox * ox + oy * oy);
            float lp = Mth.m_14116_(px2 * px2 + py2 * py2);
            // A vertex on the centre has no outward direction, so that edge keeps its fill but
            // gets no feather.
            if (lo < 1.0e-4f || lp < 1.0e-4f)
            {
                continue;
            }
            // Each boundary vertex is pushed one px outward along its ray from the centre. The rim
            // is a pixel wide measured radially, and narrower across edges oblique to that ray.
            quad(x[i], y[i], rgb, alpha, x[j], y[j], rgb, alpha,
                x[j] + (px2 / lp) * px, y[j] + (py2 / lp) * px, rgb, 0.0f,
                x[i] + (ox / lo) * px, y[i] + (oy / lo) * px, rgb, 0.0f);
        }
    }

    // ===============================================================
    // Primitives (per-vertex color so gradients hang off the same calls).
    // ===============================================================

    public void quad(float x0, float y0, int c0, float a0,
        float x1, float y1, int c1, float a1,
        float x2, float y2, int c2, float a2,
        float x3, float y3, int c3, float a3)
    {
        tri(x0, y0, c0, a0, x1, y1, c1, a1, x2, y2, c2, a2);
        tri(x0, y0, c0, a0, x2, y2, c2, a2, x3, y3, c3, a3);
    }

    public void tri(float x0, float y0, int c0, float a0,
        float x1, float y1, int c1, float a1, float x2, float y2, int c2, float a2)
    {
        vertex(x0, y0, c0, a0);
        vertex(x1, y1, c1, a1);
        vertex(x2, y2, c2, a2);
    }

    private void vertex(float x, float y, int rgb, float alpha)
    {
        // Alpha 0.5 becomes 128, and out-of-range alpha is clamped to 0..255. Only the low 24 bits
        // of rgb are read.
        buffer.m_252986_(matrix, x, y, 0.0f)
            .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                Mth.m_14045_(Math.round(alpha * 255.0f), 0, 255))
            .m_5752_();
    }

    // ===============================================================
    // Helpers
    // ===============================================================

    /** A new array of {@code count} copies of {@code value}. */
    public static float[] fill(int count, float value)
    {
        float[] out = new float[count];
        Arrays.fill(out, value);
        return out;
    }

    public static int[] fill(int count, int value)
    {
        int[] out = new int[count];
        Arrays.fill(out, value);
        return out;
    }

    public static int blend(int a, int b, float t)
    {
        // t is clamped, so values outside 0..1 give the endpoint colours. Example: 0xFF0000 and
        // 0x0000FF at 0.5 give 0x800080. The result carries no alpha byte.
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Build an ARGB int from rgb + alpha; alpha never drops below 4. */
    public static int argb(int rgb, float alpha)
    {
        // Alpha 0 still yields 4, giving 0x04000000 | rgb; alpha 1.0 gives 255.
        int a = Mth.m_14045_(Math.round(alpha * 255.0f), 4, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
