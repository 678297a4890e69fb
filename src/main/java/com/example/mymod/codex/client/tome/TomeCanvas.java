package com.example.mymod.codex.client.tome;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The virtual canvas every page draws on: {@code 640x360}, centred in the screen and scaled to fit
 * the window, with whatever is left shown as desk.
 *
 * <p>The fit is measured in window pixels; from two pixels per unit upward the factor is snapped
 * down to half-pixel steps.
 */
final class TomeCanvas {
    static final float WIDTH = 640.0F;
    static final float HEIGHT = 360.0F;

    /** GUI pixels per canvas unit. */
    float scale = 1.0F;

    /** Centering offset in guiscaled pixels. */
    float originX;

    float originY;

    /* The screen's edges in canvas units, for things drawn over the whole screen. */
    float screenLeft;
    float screenTop;
    float screenRight;
    float screenBottom;

    void layout(Window window, int guiWidth, int guiHeight) {
        // The 0.001 floor prevents a division by zero if the window reports a GUI scale of 0.
        double guiScale = Math.max(0.001, window.m_85449_());
        double raw = Math.min(window.m_85441_() / WIDTH, window.m_85442_() / HEIGHT);
        // Window-pixel fit snapped down to half steps from 2 upward. A 1920x1080 window gives 3.0
        // exactly; 2560x1000 gives min(4.0, 2.78) = 2.78, which snaps to 2.5.
        double physical = raw >= 2.0 ? Math.floor(raw * 2.0) / 2.0 : raw;
        this.scale = (float) (physical / guiScale);

        this.originX = (guiWidth - WIDTH * this.scale) * 0.5F;
        this.originY = (guiHeight - HEIGHT * this.scale) * 0.5F;

        // When the canvas is narrower than the screen, originX is positive and screenLeft goes
        // negative, so full-screen draws reach past 0..640.
        this.screenLeft = -this.originX / this.scale;
        this.screenTop = -this.originY / this.scale;
        this.screenRight = WIDTH + this.originX / this.scale;
        this.screenBottom = HEIGHT + this.originY / this.scale;
    }

    float x(double guiX) {
        return (float) ((guiX - this.originX) / this.scale);
    }

    float y(double guiY) {
        return (float) ((guiY - this.originY) / this.scale);
    }

    double guiX(float x) {
        return this.originX + x * this.scale;
    }

    double guiY(float y) {
        return this.originY + y * this.scale;
    }

    void push(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(this.originX, this.originY, 0.0F);
        graphics.m_280168_().m_85841_(this.scale, this.scale, 1.0F);
    }

    void pop(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }

    /** A scissor rectangle in canvas units, rounded outward to whole GUI pixels. */
    void scissor(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        // Left and top are floored and right and bottom are ceiled. The max stops an inverted
        // rectangle when x1 < x0.
        graphics.m_280588_(
                Mth.m_14143_(this.originX + x0 * this.scale),
                Mth.m_14143_(this.originY + y0 * this.scale),
                Math.max(Mth.m_14143_(this.originX + x0 * this.scale), Mth.m_14167_(this.originX + x1 * this.scale)),
                Math.max(Mth.m_14143_(this.originY + y0 * this.scale), Mth.m_14167_(this.originY + y1 * this.scale)));
    }

    void unscissor(GuiGraphics graphics) {
        graphics.m_280618_();
    }
}
