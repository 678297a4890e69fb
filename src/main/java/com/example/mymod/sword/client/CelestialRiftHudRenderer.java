/*
 * Draws a rift-energy gauge under the screen centre while the player holds a CustomSword. The
 * Forge event handler runs after the hotbar overlay and reads the stack's energy and the player's
 * maximum. It turns them into a progress fraction plus a pulse that is nonzero only when the gauge
 * is full, then hands both to one of five style painters picked by
 * CelestialRiftAppearanceResolver. Each painter builds its shapes from the shared primitives
 * (brackets, shards, diamonds, stepped rails, jagged and plain lines) and the colour helpers at
 * the bottom.
 */
package com.example.mymod.sword.client;

import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handler on the Forge event bus for the client distribution only, so nothing
 * here is loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftHudRenderer {

    /**
     * Width of the whole gauge strip in GUI pixels; every style insets from x and x + WIDTH by 7
     * or 8 pixels.
     */
    private static final int WIDTH = 104;

    private CelestialRiftHudRenderer() {
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // The Post event fires once per overlay, so filtering to the hotbar draws the gauge
        // exactly once per frame, after the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        ItemStack held = player.m_21205_();
        if (!(held.m_41720_() instanceof CustomSword)) {
            return;
        }

        int current = CustomSword.getRiftEnergy(held);
        int max = CustomSword.getMaxRiftEnergy(player);
        // A max of zero or less gives progress 0 instead of dividing by it; for example, 30 of 60
        // energy gives 0.5.
        float progress = max <= 0 ? 0.0F : Mth.m_14036_((float) current / max, 0.0F, 1.0F);
        boolean full = current >= max;
        // Subtracts WIDTH from the first window measure and halves it, which centres the strip: a
        // measure of 480 gives x = 188, and y sits 24 below the vertical midpoint.
        int x = (minecraft.m_91268_().m_85445_() - WIDTH) / 2;
        int y = minecraft.m_91268_().m_85446_() / 2 + 24;
        // pulse stays 0 unless the gauge is full, and every style uses pulse > 0 as its signal to
        // draw the full-charge effect.
        float pulse = full ? 0.5F + 0.5F * Mth.m_14031_((player.f_19797_ + event.getPartialTick()) * 0.22F) : 0.0F;

        // All colours carry an alpha byte, so blending is on while the gauge paints and is
        // switched off afterwards for the overlays that follow.
        RenderSystem.enableBlend();
        // Styles 1 to 4 have their own painters; any other value falls back to the clear boundary
        // look.
        switch (CelestialRiftAppearanceResolver.hudStyle(held)) {
            case 1 -> drawRivenSilk(event.getGuiGraphics(), x, y, progress, pulse);
            case 2 -> drawPrismaticFault(event.getGuiGraphics(), x, y, progress, pulse);
            case 3 -> drawAstralVein(event.getGuiGraphics(), x, y, progress, pulse);
            case 4 -> drawHeavenlyDisjunction(event.getGuiGraphics(), x, y, progress, pulse);
            default -> drawClearBoundary(event.getGuiGraphics(), x, y, progress, pulse);
        }
        RenderSystem.disableBlend();
    }

    private static void drawClearBoundary(GuiGraphics g, int x, int y, float progress, float pulse) {
        final int left = x + 8;
        final int right = x + WIDTH - 8;
        // With the 8-pixel insets the bar spans 88 pixels, so progress 0.5 puts fill 44 pixels in
        // from left.
        final int fill = left + Math.round((right - left) * progress);

        g.m_280509_(left, y + 3, right, y + 5, 0xA30A0D16);
        g.m_280509_(left, y + 3, fill, y + 5, 0xDB5599E8);
        g.m_280509_(left, y + 2, fill, y + 3, 0xA8C3E9FF);
        drawBracket(g, left - 4, y + 4, false, 0xC37FAFEA);
        drawBracket(g, right + 3, y + 4, true, 0xC37FAFEA);
        for (int index = 0; index < 5; index++) {
            // Five markers at 0, 22, 44, 66 and 88 pixels in; at half progress the first three are
            // active and drawn larger.
            int tick = left + index * (right - left) / 4;
            boolean active = tick <= fill;
            drawDiamond(g, tick, y + 4, active ? 2 : 1, active ? 0xE7D7F2FF : 0x99526578);
        }
        if (pulse > 0.0F) {
            g.m_280509_(left - 2, y, right + 2, y + 1, alpha(0xA5DFFF, Math.round(54 * pulse)));
        }
    }

    private static void drawRivenSilk(GuiGraphics g, int x, int y, float progress, float pulse) {
        final int center = x + WIDTH / 2;
        // The lit lines grow outward from the centre: progress 0.5 gives radius 21, against the
        // 43-pixel half-width of the dark background lines.
        final int radius = Math.round(42 * progress);
        int[] rows = {-4, 0, 4};
        int[] slopes = {3, -4, 2};
        for (int index = 0; index < rows.length; index++) {
            drawJaggedLine(g, center - 43, y + rows[index], center + 43, y + rows[index] + slopes[index], 0x79131524, 1);
            if (radius > 0) {
                // The middle row of the three gets its own colour and a thickness of 2.
                drawJaggedLine(g, center - radius, y + rows[index], center + radius, y + rows[index] + slopes[index],
                        index == 1 ? 0xD9E3A34E : 0xD779A7E6, index == 1 ? 2 : 1);
            }
        }
        if (pulse > 0.0F) {
            drawDiamond(g, center, y, 3, alpha(0xFFE5A2, Math.round(115 + pulse * 100)));
        }
    }

    private static void drawPrismaticFault(GuiGraphics g, int x, int y, float progress, float pulse) {
        final int left = x + 7;
        final int right = x + WIDTH - 7;
        final int fill = left + Math.round((right - left) * progress);
        drawSteppedRail(g, left, right, y + 2, 0x6C13213A);
        drawSteppedRail(g, left, fill, y + 1, 0xC429D9FF);
        drawSteppedRail(g, left, fill, y + 5, 0xBEEA3A9B);
        for (int index = 0; index < 5; index++) {
            // The multiplication happens before the integer division, so the 90-pixel span places
            // ticks at 0, 22, 45, 67 and 90.
            int tick = left + index * (right - left) / 4;
            boolean active = tick <= fill;
            drawDiamond(g, tick - 1, y + 1, active ? 2 : 1, active ? 0xDC71E8FF : 0x74446A76);
            drawDiamond(g, tick + 1, y + 5, active ? 2 : 1, active ? 0xDDEB5AAA : 0x744F3D59);
        }
        if (pulse > 0.0F) {
            // At full charge a one-pixel vertical sweep slides across the rail as pulse rises and
            // falls.
            int sweep = left + Math.round((right - left) * pulse);
            g.m_280509_(sweep, y - 2, sweep + 1, y + 9, 0x8CFFFFFF);
        }
    }

    private static void drawAstralVein(GuiGraphics g, int x, int y, float progress, float pulse) {
        int[] xs = {x + 7, x + 25, x + 43, x + 61, x + 79, x + 97};
        int[] ys = {y + 4, y - 2, y + 5, y + 0, y + 6, y + 2};
        // Number of lit segments out of five; Math.round rounds halves up, so progress 0.5 gives 3
        // and lights segments 0 to 2.
        int active = Math.round((xs.length - 1) * progress);
        for (int index = 0; index < xs.length - 1; index++) {
            boolean lit = index < active;
            drawLine(g, xs[index], ys[index], xs[index + 1], ys[index + 1], lit ? 0xCA765CFF : 0x65403A66, 1);
            drawDiamond(g, xs[index], ys[index], lit ? 2 : 1, lit ? 0xE8C4EFFF : 0x854D4B72);
        }
        // The final node has no segment of its own and only enlarges when progress reaches 1.
        drawDiamond(g, xs[xs.length - 1], ys[ys.length - 1], progress >= 1.0F ? 3 : 1, progress >= 1.0F ? 0xF2D9F5FF : 0x854D4B72);
        // A short branch off node 2 lights once at least two segments are lit, and its tip gets a
        // diamond while pulsing.
        drawLine(g, xs[2], ys[2], xs[2] + 5, ys[2] - 6, active >= 2 ? 0x907EAFFF : 0x4D403A66, 1);
        if (pulse > 0.0F) {
            drawDiamond(g, xs[2] + 5, ys[2] - 6, pulse > 0.45F ? 2 : 1, 0xD4AEEAFF);
        }
    }

    private static void drawHeavenlyDisjunction(GuiGraphics g, int x, int y, float progress, float pulse) {
        final int center = x + WIDTH / 2;
        g.m_280509_(center - 30, y + 3, center + 30, y + 5, 0xA0030208);
        for (int index = 0; index < 5; index++) {
            int nx = center - 28 + index * 14;
            // Shard index is lit once progress covers index + 1 fifths: progress 0.5 gives 2.5,
            // which lights shards 0 and 1.
            boolean lit = progress * 5.0F >= index + 1;
            int color = lit ? 0xE7E8EFFF : 0x93403C50;
            // Shards sit at -28, -14, 0, 14 and 28 from the centre; even indices are mirrored so
            // their rows step upward.
            drawGateShard(g, nx, y + 4, index % 2 == 0, color);
        }
        // At full charge the core colour moves between the two values as pulse changes, and the
        // crossed lines fade with it.
        int core = progress >= 1.0F ? blend(0xFFE7F3, 0xFFFFFF, pulse) : 0xB1785EA0;
        drawDiamond(g, center, y + 4, progress >= 1.0F ? 4 : 2, core);
        if (progress >= 1.0F) {
            drawLine(g, center - 10, y - 5, center + 10, y + 12, alpha(0xD6C5FF, Math.round(80 + pulse * 105)), 1);
            drawLine(g, center + 10, y - 5, center - 10, y + 12, alpha(0xFFFFFF, Math.round(65 + pulse * 90)), 1);
        }
    }

    private static void drawBracket(GuiGraphics g, int x, int y, boolean mirrored, int color) {
        int direction = mirrored ? -1 : 1;
        g.m_280509_(x, y - 5, x + 1, y + 6, color);
        // Math.min and Math.max keep the arm's left edge before its right edge, so the 4-pixel
        // arms point right normally and left when mirrored.
        g.m_280509_(Math.min(x, x + direction * 4), y - 5, Math.max(x, x + direction * 4) + 1, y - 4, color);
        g.m_280509_(Math.min(x, x + direction * 4), y + 5, Math.max(x, x + direction * 4) + 1, y + 6, color);
    }

    private static void drawGateShard(GuiGraphics g, int x, int y, boolean mirrored, int color) {
        int direction = mirrored ? -1 : 1;
        // Three rows 7, 5 and 3 pixels wide, each offset one row further in direction, form a
        // small wedge.
        g.m_280509_(x - 3, y, x + 4, y + 1, color);
        g.m_280509_(x - 2, y + direction, x + 3, y + direction + 1, color);
        g.m_280509_(x - 1, y + direction * 2, x + 2, y + direction * 2 + 1, color);
    }

    private static void drawDiamond(GuiGraphics g, int x, int y, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            // Each row is 2 * span + 1 wide, so radius 2 gives rows of 1, 3, 5, 3 and 1 pixels.
            int span = radius - Math.abs(row);
            g.m_280509_(x - span, y + row, x + span + 1, y + row + 1, color);
        }
    }

    private static void drawSteppedRail(GuiGraphics g, int start, int end, int y, int color) {
        // Returns at zero progress, when fill equals start, so nothing is drawn.
        if (end <= start) {
            return;
        }
        // Splits the span into thirds with the middle third one pixel lower; the Math.min calls
        // keep segments within end when a short span makes step round up to 1.
        int step = Math.max(1, (end - start) / 3);
        g.m_280509_(start, y, start + step, y + 1, color);
        g.m_280509_(start + step, y + 1, Math.min(end, start + step * 2), y + 2, color);
        g.m_280509_(Math.min(end, start + step * 2), y, end, y + 1, color);
    }

    private static void drawJaggedLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int thickness) {
        int middle = (x1 + x2) / 2;
        // Replaces the straight path with three segments that dip 2 pixels just left of the
        // midpoint and rise 2 pixels just right of it.
        drawLine(g, x1, y1, middle - 4, (y1 + y2) / 2 + 2, color, thickness);
        drawLine(g, middle - 4, (y1 + y2) / 2 + 2, middle + 3, (y1 + y2) / 2 - 2, color, thickness);
        drawLine(g, middle + 3, (y1 + y2) / 2 - 2, x2, y2, color, thickness);
    }

    // Bresenham line, plotted as thickness-sized squares
    private static void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int thickness) {
        int dx = Math.abs(x2 - x1);
        int sx = x1 < x2 ? 1 : -1;
        int dy = -Math.abs(y2 - y1);
        int sy = y1 < y2 ? 1 : -1;
        // dy is negative, so err tracks the signed distance from the ideal line and each step
        // moves along x, y or both; the loop stops only on landing exactly on the end point.
        int err = dx + dy;
        while (true) {
            g.m_280509_(x1, y1, x1 + thickness, y1 + thickness, color);
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int step = err * 2;
            if (step >= dy) {
                err += dy;
                x1 += sx;
            }
            if (step <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    private static int alpha(int rgb, int alpha) {
        // The rgb argument's own top byte is masked away, so the result's alpha comes only from
        // the Mth value.
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static int blend(int from, int to, float delta) {
        float clamped = Mth.m_14036_(delta, 0.0F, 1.0F);
        // Each channel is interpolated linearly, so a delta of 0.5 between 0xE7 and 0xFF gives
        // 243; the result is always fully opaque.
        int red = Math.round((from >> 16 & 0xFF) * (1.0F - clamped) + (to >> 16 & 0xFF) * clamped);
        int green = Math.round((from >> 8 & 0xFF) * (1.0F - clamped) + (to >> 8 & 0xFF) * clamped);
        int blue = Math.round((from & 0xFF) * (1.0F - clamped) + (to & 0xFF) * clamped);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
