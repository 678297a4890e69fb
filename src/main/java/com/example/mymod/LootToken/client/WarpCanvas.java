package com.example.mymod.LootToken.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** The warp GUI's design canvas: a logical 640x360 area drawn centred in the window.
 *
 *  <p>After {@link #push} the pose origin is the canvas' top-left and one unit is one logical pixel.
 *  {@link #x}/{@link #y} convert the GUI-scaled mouse into that space. */
public final class WarpCanvas {
    /** Logical 16:9 canvas the interface is authored in. */
    public static final float BASE_WIDTH = 640, BASE_HEIGHT = 360;
    /** Maximum logical canvas; beyond this the outer bands are left outside the canvas. */
    private static final float MAX_WIDTH = 800, MAX_HEIGHT = 420;

    public float scale = 1, originX, originY;
    public float width = BASE_WIDTH, height = BASE_HEIGHT;
    /** Logical coordinates of the visible screen edges, which extend past the centred canvas. */
    public float screenLeft, screenTop, screenRight, screenBottom;

    /** Recompute the fit for {@code window}. */
    public void layout(Window window, int guiWidth, int guiHeight) {
        // GuiGraphics multiplies by the GUI scale again, so pre-divide.
        final double guiFactor = Math.max(0.001D, window.m_85449_());

        // Physical pixels per logical pixel that fit the 640x360 canvas inside the window, e.g.
        // 1920x1080 gives 3.0.
        double fit = Math.min(window.m_85441_() / BASE_WIDTH, window.m_85442_() / BASE_HEIGHT);
        // From 2x upward, snap the physical scale down to half steps.
        if (fit >= 2.0D) fit = Math.floor(fit * 2.0D) / 2.0D;

        // Divided by the GUI scale because the pose already works in GUI units; e.g. fit 3.0 at
        // GUI scale 3 gives scale 1.
        scale = (float) (fit / guiFactor);
        // The canvas widens to the window's aspect ratio up to 800x420; beyond that the rest shows
        // as margin.
        width = Math.min(MAX_WIDTH, guiWidth / scale);
        height = Math.min(MAX_HEIGHT, guiHeight / scale);
        // Centers the canvas; the origin is in GUI units and can be 0 when width or height is not
        // clamped.
        originX = (guiWidth - width * scale) * 0.5f;
        originY = (guiHeight - height * scale) * 0.5f;
        // Visible edges in logical units; equal to 0 and width/height when the canvas fills that
        // axis.
        screenLeft = -originX / scale;
        screenTop = -originY / scale;
        screenRight = width + originX / scale;
        screenBottom = height + originY / scale;
    }

    public float x(double guiX) {
        return (float) ((guiX - originX) / scale);
    }

    public float y(double guiY) {
        return (float) ((guiY - originY) / scale);
    }

    /** Enter the canvas: subsequent coordinates and sizes are logical pixels from its top-left. Pair with
     *  {@link #pop}. */
    public void push(GuiGraphics graphics) {
        // Order is translate then scale, so logical (0,0) maps to (originX, originY) in GUI units.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
    }

    public void pop(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }

    /** Clip to a logical-space rect, converted to GUI coordinates and rounded outward. */
    public void scissor(GuiGraphics graphics, float lx0, float ly0, float lx1, float ly1) {
        // Floor on the near edge and ceil on the far edge so the clip never cuts off a partially
        // covered pixel.
        graphics.m_280588_(Mth.m_14143_(originX + lx0 * scale), Mth.m_14143_(originY + ly0 * scale),
                Mth.m_14167_(originX + lx1 * scale), Mth.m_14167_(originY + ly1 * scale));
    }
}
