/*
 * Draws first-person attack streaks as flat screen-space geometry: azure thrusts for the L1 and L2
 * visuals and gold slashes for every other visual, each shaped by a single progress value. draw
 * sets render state, builds an instance holding the screen centre, the smaller screen dimension as
 * scale and a horizontal side multiplier, then hands off to thrust or slash. Those lay out
 * quadratic Bézier paths and stack ribbon, star, ellipse and ray layers on them. Each primitive
 * opens its own quad buffer with its own blend mode and uploads it before returning, and draw
 * resets blending, depth test and culling at the end.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuVisualPacket;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

final class TianshuFirstPersonInk {
    private static final int AZURE_GLOW = 0x2A8CFF;
    private static final int AZURE_BODY = 0x5CCBFF;
    private static final int AZURE_CORE = 0xEAFBFF;
    private static final int AZURE_THREAD = 0xB6F0FF;
    private static final int GOLD_GLOW = 0xFF6A00;
    private static final int GOLD_BODY = 0xFFB02A;
    private static final int GOLD_CORE = 0xFFF4C0;
    private static final int GOLD_ECHO = 0xFFD86A;
    private static final int SEGMENTS = 48;

    /**
     * Copied once from graphics at construction; every vertex is transformed by this copy, so all
     * layers of one draw share the same transform.
     */
    private final Matrix4f matrix;
    private final float cx;
    private final float cy;
    /**
     * The smaller screen dimension, used as the unit for all offsets and widths so shapes keep
     * their proportions at any aspect ratio, e.g. 800×600 gives 600.
     */
    private final float scale;
    /**
     * Multiplies only x offsets in curve, so a negative value mirrors every path across the
     * vertical centre line.
     */
    private final float side;

    private TianshuFirstPersonInk(GuiGraphics graphics, int width, int height, float side) {
        this.matrix = new Matrix4f(graphics.m_280168_().m_85850_().m_252922_());
        this.cx = width * 0.5F;
        this.cy = height * 0.5F;
        this.scale = Math.min(width, height);
        this.side = side;
    }

    static void draw(GuiGraphics graphics, int width, int height, float side,
                     TianshuVisualPacket.Visual visual, float progress) {
        graphics.m_280262_();
        TianshuFirstPersonInk draw = new TianshuFirstPersonInk(graphics, width, height, side);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        // Any visual other than L1 or L2 becomes a slash whose style is its ordinal distance from
        // R1; style 3 and above fall into the finisher path of slash.
        if (visual == TianshuVisualPacket.Visual.L1 || visual == TianshuVisualPacket.Visual.L2) {
            draw.thrust(visual == TianshuVisualPacket.Visual.L2, progress);
        } else {
            draw.slash(visual.ordinal() - TianshuVisualPacket.Visual.R1.ordinal(), progress);
        }
        // Blend function, depth test and culling are put back after drawing because begin switches
        // blend modes per primitive.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private void thrust(boolean heavy, float progress) {
        float thrustBegin = heavy ? 0.16F : 0.10F;
        float thrustSpan = heavy ? 0.16F : 0.18F;
        // The first term moves the head along the path over [thrustBegin, thrustBegin +
        // thrustSpan]; the second, weighted 0.7 and starting 0.06 later, pushes point past 1 so
        // the tail catches up. At point 1.7, tailBegin and headEnd both equal 1 and ribbon skips
        // the empty span.
        float point = smooth((progress - thrustBegin) / thrustSpan)
            + smooth((progress - thrustBegin - thrustSpan - 0.06F) / 0.46F) * 0.7F;
        // Fading starts at progress 0.50 and spans 0.40.
        float visibility = 1.0F - smooth((progress - 0.50F) / 0.40F);
        if (point <= 0.001F || visibility <= 0.001F) {
            return;
        }
        float headEnd = Math.min(1.0F, point);
        float tailBegin = Math.max(0.0F, point - 0.7F);

        Curve path = heavy
            ? curve(0.40F, 0.30F, 0.14F, 0.06F, -0.010F, -0.020F)
            : curve(0.36F, 0.26F, 0.12F, 0.05F, -0.020F, -0.030F);
        float width = scale * (heavy ? 0.0160F : 0.0100F);

        // Layers go widest and faintest first: a wide additive glow, a normally blended body, then
        // a thin additive core.
        ribbon(path, tailBegin, headEnd, width * 3.4F, visibility * 0.30F, AZURE_GLOW, true,
            0.72F, 0.0F, 0.0F, 0.0F);
        ribbon(path, tailBegin, headEnd, width * 1.5F, visibility * 0.85F, AZURE_BODY, false,
            0.72F, 0.0F, 0.0F, 0.0F);
        ribbon(path, tailBegin, headEnd, width * 0.42F, visibility, AZURE_CORE, true,
            0.70F, 0.0F, 0.0F, 0.0F);
        if (heavy) {
            // Two threads winding around the stroke in opposite phase.
            ribbon(path, tailBegin, headEnd, width * 0.30F, visibility * 0.72F, AZURE_THREAD, true,
                0.60F, 0.0F, width * 2.2F, 0.0F);
            ribbon(path, tailBegin, headEnd, width * 0.30F, visibility * 0.72F, AZURE_THREAD, true,
                0.60F, 0.0F, width * 2.2F, (float) Math.PI);
        } else {
            // The light thread stops 0.08 short of the head and sits offset 1.6 widths to one side
            // of the stroke.
            float threadHead = Math.max(tailBegin, headEnd - 0.08F);
            ribbon(path, tailBegin, threadHead, width * 0.30F, visibility * 0.45F, AZURE_THREAD, true,
                0.66F, width * 1.6F, 0.0F, 0.0F);
        }

        // Flares only once the head is past 0.85 of the path, then fades out starting 0.10 after
        // the thrust span ends.
        float arrive = smooth((point - 0.85F) / 0.15F)
            * (1.0F - smooth((progress - thrustBegin - thrustSpan - 0.10F) / 0.26F));
        float ex = path.x(1.0F);
        float ey = path.y(1.0F);
        if (arrive > 0.01F) {
            // The flare grows from 55% to 100% of its base size as arrive rises.
            float size = scale * (heavy ? 0.075F : 0.045F) * (0.55F + 0.45F * arrive);
            star(ex, ey, size, arrive * 0.95F, AZURE_CORE);
            star(ex, ey, size * 0.55F, arrive * 0.60F, AZURE_BODY);
        }

        if (heavy) {
            // Expanding rings at the thrust's end point.
            float ring = smooth((progress - thrustBegin - thrustSpan + 0.02F) / 0.30F);
            // The rings are skipped while ring is exactly 0 or 1, so they appear only during the
            // expansion.
            if (ring > 0.0F && ring < 1.0F) {
                // Radius grows from 0.02 to 0.13 of scale; the vertical radius is 0.55 of it,
                // giving a flattened ring.
                float radius = scale * (0.020F + 0.110F * ring);
                ellipse(ex, ey, radius, radius * 0.55F, 1.4F, (1.0F - ring) * 0.75F, AZURE_BODY);
                ellipse(ex, ey, radius * 0.62F, radius * 0.34F, 1.0F, (1.0F - ring) * 0.55F, AZURE_CORE);
            }
            float impact = smooth((progress - thrustBegin + 0.04F) / 0.22F);
            float impactVisibility = 1.0F - smooth((progress - thrustBegin - 0.12F) / 0.18F);
            if (impact > 0.0F && impactVisibility > 0.0F) {
                // Rays converging on the screen centre.
                for (int spoke = 0; spoke < 6; ++spoke) {
                    // Six spokes 60 degrees apart, turned 0.35 radians off the axes.
                    double angle = 0.35D + spoke * ((float) Math.PI / 3.0D);
                    // The spoke moves inward from 0.60 to 0.40 of scale as impact grows; outer
                    // lies 0.11 of scale closer to the centre than inner.
                    float inner = scale * (0.60F - 0.20F * impact);
                    float outer = inner - scale * 0.11F;
                    float dx = (float) Math.cos(angle);
                    float dy = (float) Math.sin(angle);
                    // Vertical offsets are scaled by 0.80 to flatten the pattern; startWidth 0 and
                    // endWidth 1.1 make ray opaque at the end nearest the centre.
                    ray(cx + dx * inner, cy + dy * inner * 0.80F, cx + dx * outer, cy + dy * outer * 0.80F,
                        0.0F, 1.1F, impact * impactVisibility * 0.30F, AZURE_THREAD);
                }
            }
        }
    }

    private void slash(int style, float progress) {
        // Style 3, the finisher, stays on screen longer, starts later and fades later than styles
        // 0 to 2.
        float visible = style == 3 ? 0.22F : 0.18F;
        float begin = style == 2 ? 0.08F : style == 3 ? 0.12F : 0.06F;
        float point = smooth((progress - begin) / visible)
            + smooth((progress - begin - visible - 0.06F) / 0.48F) * 0.68F;
        float visibility = 1.0F - smooth((progress - (style == 3 ? 0.56F : 0.48F)) / 0.40F);
        if (point <= 0.001F || visibility <= 0.001F) {
            return;
        }
        float headEnd = Math.min(1.0F, point);
        float tailBegin = Math.max(0.0F, point - 0.68F);
        Curve path = switch (style) {
            case 0 -> curve(0.46F, -0.29F, 0.04F, -0.11F, -0.44F, 0.23F);
            case 1 -> curve(-0.47F, 0.18F, -0.03F, 0.02F, 0.46F, -0.25F);
            case 2 -> curve(-0.10F, -0.44F, 0.04F, -0.02F, 0.12F, 0.42F);
            default -> curve(0.50F, 0.30F, 0.00F, -0.19F, -0.51F, -0.27F);
        };
        boolean finisher = style == 3;
        float width = scale * (finisher ? 0.0240F : 0.0160F);
        ribbon(path, tailBegin, headEnd, width * 3.2F, visibility * 0.24F, GOLD_GLOW, true,
            0.66F, 0.0F, 0.0F, 0.0F);
        ribbon(path, tailBegin, headEnd, width * 1.55F, visibility * 0.82F, GOLD_BODY, false,
            0.66F, 0.0F, 0.0F, 0.0F);
        ribbon(path, tailBegin, headEnd, width * 0.40F, visibility, GOLD_CORE, true,
            0.64F, 0.0F, 0.0F, 0.0F);
        // Trailing echo strokes, offset to either side of the main stroke.
        ribbon(path, tailBegin, Math.max(tailBegin, headEnd - 0.10F), width * 0.32F, visibility * 0.50F,
            GOLD_ECHO, true, 0.60F, -width * 1.9F, 0.0F, 0.0F);
        if (style >= 2) {
            ribbon(path, tailBegin, Math.max(tailBegin, headEnd - 0.18F), width * 0.24F, visibility * 0.34F,
                GOLD_ECHO, true, 0.58F, width * 1.5F, 0.0F, 0.0F);
        }
        if (headEnd < 1.0F) {
            // A spark rides the head until it reaches the path end; the fourth root keeps it
            // bright until near the end, e.g. headEnd 0.9 gives 0.1^0.25 ≈ 0.56 of visibility.
            float spark = visibility * (float) Math.pow(1.0F - headEnd, 0.25F);
            star(path.x(headEnd), path.y(headEnd), width * 2.8F, spark, GOLD_CORE);
        }
        if (finisher) {
            seal(progress, width);
        }
    }

    /**
     * Draws a second, shorter stroke across the screen centre plus a burst of rays and a star, all
     * timed off progress alone.
     */
    private void seal(float progress, float thickness) {
        Curve path = curve(-0.30F, 0.24F, 0.02F, 0.02F, 0.32F, -0.22F);
        float point = smooth((progress - 0.30F) / 0.14F) + smooth((progress - 0.50F) / 0.40F) * 0.68F;
        float visibility = 1.0F - smooth((progress - 0.60F) / 0.34F);
        // The stroke and the burst are gated separately, so the burst can still show while the
        // stroke is hidden.
        if (point > 0.001F && visibility > 0.001F) {
            float headEnd = Math.min(1.0F, point);
            float tailBegin = Math.max(0.0F, point - 0.68F);
            ribbon(path, tailBegin, headEnd, thickness * 1.9F, visibility * 0.20F, GOLD_GLOW, true,
                0.62F, 0.0F, 0.0F, 0.0F);
            ribbon(path, tailBegin, headEnd, thickness * 0.85F, visibility * 0.78F, GOLD_BODY, false,
                0.62F, 0.0F, 0.0F, 0.0F);
            ribbon(path, tailBegin, headEnd, thickness * 0.24F, visibility, GOLD_CORE, true,
                0.60F, 0.0F, 0.0F, 0.0F);
        }
        float impact = smooth((progress - 0.34F) / 0.30F);
        if (impact > 0.0F && impact < 1.0F) {
            for (int spoke = 0; spoke < 12; ++spoke) {
                // Twelve spokes 30 degrees apart, offset 0.13 radians; even spokes are longer,
                // 0.070 versus 0.045 of scale, and both shrink by up to half as impact grows.
                double angle = spoke * ((float) Math.PI / 6.0D) + 0.13D;
                float inner = scale * (0.030F + 0.120F * impact);
                float outer = inner + scale * (spoke % 2 == 0 ? 0.070F : 0.045F) * (1.0F - impact * 0.5F);
                float dx = (float) Math.cos(angle);
                float dy = (float) Math.sin(angle);
                // startWidth 1.3 and endWidth 0 make each ray opaque at its inner end and
                // transparent at its outer end.
                ray(cx + dx * inner, cy + dy * inner, cx + dx * outer, cy + dy * outer,
                    1.3F, 0.0F, (1.0F - impact) * 0.55F, GOLD_CORE);
            }
            star(cx, cy, scale * 0.060F * (1.0F - impact * 0.6F), (1.0F - impact) * 0.8F, GOLD_CORE);
        }
    }

    /**
     * Coordinates are fractions of scale around the screen centre, e.g. on 800×600 with side 1,
     * startX 0.40 maps to 400 + 0.40·600 = 640.
     */
    private Curve curve(float startX, float startY, float controlX, float controlY, float endX, float endY) {
        return new Curve(cx + startX * scale * side, cy + startY * scale, cx + controlX * scale * side,
            cy + controlY * scale, cx + endX * scale * side, cy + endY * scale);
    }

    // Draws the part of the curve between start and end as a tapered stroke, widest at peak.
    private void ribbon(Curve path, float start, float end, float maxWidth, float maxAlpha, int color,
                        boolean additive, float peak, float bodyOffset, float sineAmplitude,
                        float phaseOffset) {
        // Very short spans, near-transparent strokes and sub-pixel widths are dropped before any
        // buffer is opened.
        if (end - start < 0.002F || maxAlpha <= 0.003F || maxWidth <= 0.05F) {
            return;
        }
        // The exponent sends u = peak to 0.5, the midpoint of the profile's π argument in
        // ribbonVertex, which makes the stroke widest there; e.g. peak 0.72 gives ln 0.5 / ln 0.72
        // ≈ 2.11, and 0.72^2.11 ≈ 0.5.
        float caretExponent = (float) (Math.log(0.5D) / Math.log(Mth.m_14036_(peak, 0.2F, 0.9F)));
        BufferBuilder buffer = begin(additive);
        for (int segment = 0; segment < SEGMENTS; ++segment) {
            float u0 = segment / (float) SEGMENTS;
            float u1 = (segment + 1) / (float) SEGMENTS;
            for (int edge = -1; edge <= 0; ++edge) {
                ribbonVertex(buffer, path, start, end, u0, edge, maxWidth, maxAlpha, color,
                    caretExponent, bodyOffset, sineAmplitude, phaseOffset);
                ribbonVertex(buffer, path, start, end, u1, edge, maxWidth, maxAlpha, color,
                    caretExponent, bodyOffset, sineAmplitude, phaseOffset);
                ribbonVertex(buffer, path, start, end, u1, edge + 1, maxWidth, maxAlpha, color,
                    caretExponent, bodyOffset, sineAmplitude, phaseOffset);
                ribbonVertex(buffer, path, start, end, u0, edge + 1, maxWidth, maxAlpha, color,
                    caretExponent, bodyOffset, sineAmplitude, phaseOffset);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private void ribbonVertex(BufferBuilder buffer, Curve path, float start, float end, float u, int edge,
                              float maxWidth, float baseAlpha, int color, float caretExponent,
                              float bodyOffset, float sineAmplitude, float phaseOffset) {
        float t = Mth.m_14179_(u, start, end);
        float tx = path.dx(t);
        float ty = path.dy(t);
        // The length floor avoids dividing by zero where the tangent vanishes, as when control and
        // end points coincide.
        float length = Math.max(0.001F, Mth.m_14116_(tx * tx + ty * ty));
        float normalX = -ty / length;
        float normalY = tx / length;
        // profile is 0 at u = 0, rises to 1 where u^caretExponent is 0.5, then falls back toward 0
        // at u = 1; the 0.75 power fattens the middle.
        float profile = (float) Math.pow(Math.max(0.0F,
            Mth.m_14031_((float) Math.PI * (float) Math.pow(u, caretExponent))), 0.75D);
        float offset = bodyOffset;
        if (sineAmplitude != 0.0F) {
            // The thread completes 2.5 sine periods over t from 0 to 1 and its amplitude shrinks
            // to 15% at t = 1; a phaseOffset of π puts a second thread in opposite phase.
            offset += sineAmplitude * Mth.m_14031_(t * (float) Math.PI * 2.0F * 2.5F + phaseOffset) * (1.0F - t * 0.85F);
        }
        float halfWidth = maxWidth * profile;
        float localX = path.x(t) + normalX * (offset + halfWidth * edge);
        float localY = path.y(t) + normalY * (offset + halfWidth * edge);
        // Only centre-line vertices carry alpha and both outer edges are transparent, so each
        // stroke fades across its width as well as toward its tapered ends.
        float alpha = edge == 0 ? baseAlpha * (float) Math.pow(profile, 0.6D) : 0.0F;
        vertex(buffer, localX, localY, color, alpha);
    }

    private void star(float x, float y, float radius, float alpha, int color) {
        if (alpha <= 0.003F || radius <= 0.2F) {
            return;
        }
        BufferBuilder buffer = begin(true);
        // The thin dimension is floored at 0.6 so small stars still cover a pixel, e.g. radius 4
        // gives 0.52, raised to 0.6.
        float side = Math.max(0.6F, radius * 0.13F);
        // One long horizontal diamond, one tall vertical diamond at 0.82 of the radius, and a
        // small square-ish centre diamond at 80% alpha.
        diamond(buffer, x, y, radius, side, alpha, color);
        diamond(buffer, x, y, side, radius * 0.82F, alpha, color);
        diamond(buffer, x, y, radius * 0.34F, radius * 0.34F, alpha * 0.80F, color);
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private void diamond(BufferBuilder buffer, float x, float y, float hx, float hy,
                         float alpha, int color) {
        // Top and bottom points carry alpha while left and right points are transparent.
        vertex(buffer, x, y - hy, color, alpha);
        vertex(buffer, x + hx, y, color, 0.0F);
        vertex(buffer, x, y + hy, color, alpha);
        vertex(buffer, x - hx, y, color, 0.0F);
    }

    private void ellipse(float x, float y, float radiusX, float radiusY, float width,
                         float alpha, int color) {
        if (alpha <= 0.003F || radiusX <= 0.2F) {
            return;
        }
        BufferBuilder buffer = begin(true);
        int rim = 40;
        for (int i = 0; i < rim; ++i) {
            // Forty steps around the full circle; each step emits an outer and an inner quad like
            // ribbon, giving a soft band about the rim.
            double a0 = i * ((float) Math.PI * 2.0F) / rim;
            double a1 = (i + 1) * ((float) Math.PI * 2.0F) / rim;
            for (int edge = -1; edge <= 0; ++edge) {
                ellipseVertex(buffer, x, y, radiusX, radiusY, a0, edge, width, alpha, color);
                ellipseVertex(buffer, x, y, radiusX, radiusY, a1, edge, width, alpha, color);
                ellipseVertex(buffer, x, y, radiusX, radiusY, a1, edge + 1, width, alpha, color);
                ellipseVertex(buffer, x, y, radiusX, radiusY, a0, edge + 1, width, alpha, color);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private void ellipseVertex(BufferBuilder buffer, float x, float y, float radiusX, float radiusY,
                               double angle, int edge, float width, float alpha, int color) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The band's half-thickness is added equally to both radii, and only the rim line itself
        // (edge 0) carries alpha.
        vertex(buffer, x + cos * (radiusX + width * edge), y + sin * (radiusY + width * edge),
            color, edge == 0 ? alpha : 0.0F);
    }

    private void ray(float startX, float startY, float endX, float endY,
                     float startWidth, float endWidth, float alpha, int color) {
        float dx = endX - startX;
        float dy = endY - startY;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // Rays shorter than 0.3 are skipped before the normal division, which also avoids dividing
        // by a zero length.
        if (length < 0.3F || alpha <= 0.003F) {
            return;
        }
        float normalX = -dy / length;
        float normalY = dx / length;
        // Each end's half-width is floored at 0.35 so the quad never collapses to a line.
        float a = Math.max(0.35F, startWidth);
        float b = Math.max(0.35F, endWidth);
        BufferBuilder buffer = begin(true);
        // Alpha sits only on the wider end, with the start winning ties, so the ray fades toward
        // its narrow end.
        vertex(buffer, startX + normalX * a, startY + normalY * a, color,
            alpha * (startWidth >= endWidth ? 1.0F : 0.0F));
        vertex(buffer, endX + normalX * b, endY + normalY * b, color,
            alpha * (endWidth > startWidth ? 1.0F : 0.0F));
        vertex(buffer, endX - normalX * b, endY - normalY * b, color,
            alpha * (endWidth > startWidth ? 1.0F : 0.0F));
        vertex(buffer, startX - normalX * a, startY - normalY * a, color,
            alpha * (startWidth >= endWidth ? 1.0F : 0.0F));
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static BufferBuilder begin(boolean additive) {
        if (additive) {
            // Additive mode adds source colour scaled by alpha onto the screen, so overlapping
            // layers brighten; otherwise default blending is used.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // The buffer is taken from the shared Tesselator, so each caller uploads it before the
        // next begin call.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // Quads of position and colour; every caller emits vertices in groups of four.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return buffer;
    }

    private void vertex(BufferBuilder buffer, float x, float y, int color, float alpha) {
        buffer.m_252986_(matrix, x, y, 0.0F)
            .m_85950_(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F, Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_5752_();
    }

    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        // Cubic 3v² − 2v³, flat at both ends; e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A quadratic Bézier with start, control and end points already in screen coordinates.
     */
    private record Curve(float sx, float sy, float kx, float ky, float ex, float ey) {
        private float x(float t) {
            float r = 1.0F - t;
            // Bernstein form; at t = 0.5 this is (sx + 2kx + ex) / 4.
            return sx * r * r + kx * 2.0F * r * t + ex * t * t;
        }

        private float y(float t) {
            float r = 1.0F - t;
            return sy * r * r + ky * 2.0F * r * t + ey * t * t;
        }

        private float dx(float t) {
            // Derivative of x(t), used by ribbonVertex for the stroke normal.
            return 2.0F * ((1.0F - t) * (kx - sx) + t * (ex - kx));
        }

        private float dy(float t) {
            return 2.0F * ((1.0F - t) * (ky - sy) + t * (ey - ky));
        }
    }
}
