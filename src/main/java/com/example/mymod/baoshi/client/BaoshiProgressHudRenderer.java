/*
 * Draws a one-row progress bar in the right HUD column showing the client's bao count, hidden when
 * there is no count or the local body is active. The drawn fill eases toward the real count with
 * frame-rate-independent smoothing, and a rise in the count flashes a spark at the fill edge. At
 * 107 or more the bar turns gold and breathes. Static fields carry the animation between frames,
 * and reset and the hide path clear them so the next showing starts fresh.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class BaoshiProgressHudRenderer {
    private static final int COLUMN = 81;
    private static final int BODY = 0x05090d;
    private static final int GOLD = 0xb8965f;
    private static final int GOLD_HI = 0xe6cb92;
    private static final int JADE_TOP = 0x8fcdbf;
    private static final int JADE_BOTTOM = 0x2a605d;
    private static final int READY_TOP = 0xf2d69a;
    private static final int READY_BOTTOM = 0x8c6a37;

    /**
     * Smoothed value the fill is drawn from. It trails the real count.
     */
    private static float displayedBao;
    private static int lastBao = -1;
    private static long previousFrame;
    /**
     * Long.MIN_VALUE is the no-spark sentinel that pulse checks.
     */
    private static long sparkAt = Long.MIN_VALUE;
    private static boolean initialized;

    private BaoshiProgressHudRenderer() {
    }

    static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        int bao = BaoshiProgressPacket.clientBao();
        // Hidden while there is no count or the player's body is active.
        if (bao < 0 || BaoshiSyncPacket.clientActive(mc.f_91074_.m_20148_())) {
            // Clearing initialized makes the bar snap to the current count when it reappears,
            // instead of easing in from a stale value.
            initialized = false;
            return;
        }

        long now = System.nanoTime();
        if (!initialized) {
            displayedBao = bao;
            lastBao = bao;
            previousFrame = now;
            initialized = true;
        }
        // Only an increase sparks, because lastBao is compared before it is updated.
        if (bao > lastBao) {
            sparkAt = now;
        }
        lastBao = bao;

        // Frame time in seconds, clamped to 0..0.05 so a long gap cannot make the ease jump. At 60
        // fps dt is about 0.0167 and the step below closes about 12.5% of the gap; at the 0.05 cap
        // it closes about 33%.
        float dt = Mth.m_14036_((now - previousFrame) / 1_000_000_000.0F, 0.0F, 0.05F);
        previousFrame = now;
        displayedBao += (bao - displayedBao) * (1.0F - (float) Math.exp(-8.0F * dt));

        boolean ready = bao >= 107;
        int right = width / 2 + 91;
        int left = right - COLUMN;
        // Take one 10-pixel row of the right column.
        int top = height - gui.rightHeight;
        // Raising rightHeight makes later right-column overlays stack above this row.
        gui.rightHeight += 10;

        String number = String.valueOf(bao);
        int numberWidth = mc.f_91062_.m_92895_(number);
        int barLeft = left + 7;
        // The bar runs from 7 pixels inside the left edge to 3 pixels short of the number.
        int barRight = right - numberWidth - 3;
        int y = top + 2;
        // A 0..1 sine at 0.7 cycles per second, or zero when not ready.
        float breath = ready ? 0.5F + 0.5F * Mth.m_14031_(now / 1_000_000_000.0F * (float) Math.PI * 2.0F * 0.7F) : 0.0F;

        // Ready state: a slowly breathing gold halo around the bar itself.
        if (ready) {
            int glow = argb(0.18F + 0.30F * breath, GOLD_HI);
            g.m_280509_(barLeft - 1, y - 1, barRight + 1, y, glow);
            g.m_280509_(barLeft - 1, y + 5, barRight + 1, y + 6, glow);
        }

        g.m_280509_(barLeft, y, barRight, y + 5, argb(0.92F, BODY));
        g.m_280509_(barLeft, y, barRight, y + 1, argb(0.9F, ready ? GOLD_HI : GOLD));

        // Inner width inside a 1-pixel inset on each side. fill scales it by the clamped ratio, so
        // channel 50 at half of MAX_BAO gives 25.
        int channel = barRight - barLeft - 2;
        int fill = Math.round(channel * Mth.m_14036_(displayedBao / BaoshiBodyState.MAX_BAO, 0.0F, 1.0F));
        if (fill > 0) {
            g.m_280024_(barLeft + 1, y + 1, barLeft + 1 + fill, y + 4,
                    argb(1.0F, ready ? READY_TOP : JADE_TOP),
                    argb(1.0F, ready ? READY_BOTTOM : JADE_BOTTOM));
            g.m_280509_(barLeft + 1, y + 1, barLeft + 1 + fill, y + 2, argb(0.55F, 0xffffff));
        }

        // Quarter ticks divide the bar into four.
        for (int i = 1; i < 4; i++) {
            // With channel 40 the ticks sit 10, 20 and 30 pixels in.
            int x = barLeft + 1 + Math.round(channel * i / 4.0F);
            g.m_280509_(x, y + 1, x + 1, y + 4, argb(0.55F, 0x000000));
        }

        // A rising count flashes a spark at the fill edge that fades out.
        float spark = pulse(now, sparkAt, 450_000_000L);
        if (spark > 0.0F && fill > 0) {
            int sx = barLeft + fill;
            g.m_280509_(sx - 1, y, sx + 2, y + 5, argb(spark * 0.85F, 0xffffff));
            g.m_280509_(sx - 3, y + 2, sx + 4, y + 3, argb(spark * 0.55F, GOLD_HI));
        }

        // Diamond icon with a dark backing for contrast.
        int gx = left + 3;
        int gy = y + 2;
        diamond(g, gx, gy, 3, argb(0.95F, BODY));
        diamond(g, gx, gy, 2, argb(1.0F, ready ? GOLD_HI : GOLD));
        diamond(g, gx, gy, 0, argb(1.0F, ready ? 0xfff6e0 : 0xc8eee2));

        g.m_280056_(mc.f_91062_, number, right - numberWidth, top + 1,
                ready ? argb(1.0F, 0xffe3ae) : argb(1.0F, 0xe7e1d4), true);
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Builds a filled diamond from rows of width 2(radius-|r|)+1. Radius 2 gives widths 1, 3,
        // 5, 3, 1, and radius 0 gives a single pixel.
        for (int r = -radius; r <= radius; r++) {
            int w = radius - Math.abs(r);
            g.m_280509_(cx - w, cy + r, cx + w + 1, cy + r + 1, color);
        }
    }

    /** 1 at event start decaying to 0 over [at, at+duration]; 0 if never/expired. */
    private static float pulse(long now, long at, long duration) {
        // Checking the sentinel first also keeps now - at from overflowing.
        if (at == Long.MIN_VALUE) {
            return 0.0F;
        }
        float t = (float) (now - at) / duration;
        // For example, 225 ms into a 450 ms pulse gives 0.5.
        return (t < 0.0F || t > 1.0F) ? 0.0F : 1.0F - t;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255 and RGB is masked to 24 bits so neither spills into the
        // other. Alpha 0.5 gives 128 (0x80).
        return Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24 | (rgb & 0xffffff);
    }

    public static void reset() {
        // Restores the startup values, including the no-spark sentinel.
        initialized = false;
        displayedBao = 0.0F;
        lastBao = -1;
        previousFrame = 0L;
        sparkAt = Long.MIN_VALUE;
    }
}
