/*
 * Draws a client-side stasis meter above the vanilla armour-level overlay, but only while the
 * local player is alive, the HUD is visible, survival elements are drawn, at least one stasis
 * piece is worn and ClientStasisData reports a positive maximum. Each frame render reads
 * ClientStasisData and compares it with the previous frame's values, kept in static fields, to
 * start shatter, reform and hit animations. It then eases the displayed fill toward the real value
 * and draws either the active glass bar or the broken bar, each with an hourglass. Pulse timings
 * use System.nanoTime; gleams, blinking and the countdown use level game time and partial ticks.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientStasisData;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the stasis meter as a slanted glass bar above the armour row,
 * with an hourglass beside it. Shows a cracked, dashed frame with a
 * countdown while broken, and short shatter, hit and reform effects on
 * state changes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StasisHudRenderer {
    private StasisHudRenderer() {
    }

    /**
     * The frame covers HEIGHT rows 0 to 10; the glass body fills the INNER_ROWS rows 1 to 9
     * between the top plate and the bottom bevel.
     */
    private static final int HEIGHT = 11;
    private static final int INNER_ROWS = 9;
    private static final int SLANT = 2;  // total slant of the bar over its height
    private static final int FACET = 11; // px per glass pane
    /**
     * Turns remaining broken ticks into the hourglass fraction and the reform filament; a
     * remaining value of 240 ticks reads 12.0 on the countdown.
     */
    private static final int BROKEN_TICKS = 240;

    private static final int EDGE_HI = 0xE3EEF8;
    private static final int EDGE = 0x9DB0C8;
    private static final int EDGE_LO = 0x46546E;
    private static final int GLASS_BODY = 0x080C16;
    private static final int GOLD = 0xE6CB92;

    /**
     * One three-colour gradient per tier, indexed by tier(): index 0 is used at or above the
     * rejection threshold and index 3 below 20 percent; each row blends from the first entry at
     * the top row to the last at the bottom.
     */
    private static final int[][] TIERS = {
            {0xE9FBFF, 0x8ED3EA, 0x3C82AD},
            {0xE6EAFF, 0xA2AFEA, 0x4E5EA8},
            {0xE3D5FF, 0x9E7EDC, 0x4A308C},
            {0xCDBAEA, 0x6C509F, 0x2A1B4A}
    };

    // Number of crack lines drawn for each tier.
    private static final int[] CRACKS_PER_TIER = {0, 1, 3, 5};

    /**
     * One string per pixel row, top first: '#' draws frame and 'S' or 'B' draw dark glass cells
     * that sand may cover. Nothing in this loop draws '.' or 'N'; the neck cell at column 3, row 4
     * is drawn separately.
     */
    private static final String[] HOURGLASS = {
            "#######",
            ".#SSS#.",
            ".#SSS#.",
            "..#S#..",
            "...N...",
            "..#B#..",
            ".#BBB#.",
            ".#BBB#.",
            "#######"
    };

    // Animation state.
    private static float displayed = -1f;
    /**
     * These hold the previous drawn frame's values, which render compares against to detect
     * shatter, reform and hit. Every early return sets displayed below zero, so the next drawn
     * frame reseeds all of them.
     */
    private static float lastCurrent = -1f;
    private static int lastBroken;
    /**
     * Event start times in System.nanoTime units; Long.MIN_VALUE means the event has never
     * happened, and pulse turns that into 0.
     */
    private static long hitAt = Long.MIN_VALUE;
    private static long shatterAt = Long.MIN_VALUE;
    private static long reformAt = Long.MIN_VALUE;
    private static long lastFrame;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registering above the armour level lets this overlay take its row from gui.leftHeight
        // after the armour row has been placed.
        event.registerAbove(VanillaGuiOverlay.ARMOR_LEVEL.id(), "stasis_glass", StasisHudRenderer::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                || !gui.shouldDrawSurvivalElements() || !mc.f_91074_.m_6084_()) {
            displayed = -1f;
            return;
        }
        if (StasisArmorHandler.getStasisArmorCount(mc.f_91074_) == 0) {
            displayed = -1f;
            return;
        }

        float max = ClientStasisData.getMaxStasis();
        if (max <= 0f) {
            displayed = -1f;
            return;
        }
        float current = Mth.m_14036_(ClientStasisData.getCurrentStasis(), 0f, max);
        int brokenTimer = ClientStasisData.getBrokenTimerTicks();
        long now = System.nanoTime();
        long gameTime = mc.f_91073_.m_46467_();

        // On the first drawn frame after being hidden, the eased value snaps to current and the
        // history is seeded, so nothing eases from stale data and no event fires on this frame.
        if (displayed < 0f) {
            displayed = current;
            lastCurrent = current;
            lastBroken = brokenTimer;
            lastFrame = now;
        }
        // Regime-change triggers -- state-only, data already on the client.
        if (brokenTimer > 0 && lastBroken <= 0) {
            shatterAt = now;
        } else if (brokenTimer <= 0 && lastBroken > 0) {
            reformAt = now;
        } else if (current < lastCurrent - 0.05f && brokenTimer <= 0) {
            hitAt = now;
        }
        lastBroken = brokenTimer;
        lastCurrent = current;

        // Frame-rate-independent exponential ease toward the current value.
        float dt = Mth.m_14036_((now - lastFrame) / 1_000_000_000f, 0f, 0.05f);
        lastFrame = now;
        displayed += (current - displayed) * (1f - (float) Math.exp(-16f * dt));

        // The row is 81 px wide; x0 skips the first 9 px, where the hourglass sits, which leaves w
        // = 81 - 9 - 2 = 70 and an inner body of 68 px.
        int left = width / 2 - 91;       // same x-range as the vanilla armour row
        int right = width / 2 - 10;
        // top is read before leftHeight grows; the bar then reserves 12 rows (HEIGHT plus a 1 px
        // gap) so that left-side overlays drawn later stack above it.
        int top = height - gui.leftHeight - 2;
        gui.leftHeight += HEIGHT + 1;

        boolean broken = brokenTimer > 0;
        float hit = pulse(now, hitAt, 240_000_000L);
        // For the first quarter of the 240 ms hit pulse (60 ms, while hit is above 0.75) the bar
        // jitters one pixel, flipping every 40 ms; w is derived from the shifted x0, so only the
        // left end moves and the right end stays at right - 2.
        int shake = hit > 0.75f ? (((now / 40_000_000L) & 1) == 0 ? 1 : -1) : 0;
        int x0 = left + 9 + shake;
        int w = (right - x0) - 2;

        if (broken) {
            float remaining = ClientStasisData.brokenTicksRemaining(gameTime, partialTick);
            drawBroken(g, mc.f_91062_, x0, top, w, remaining, gameTime);
            // While broken, the upper bulb shows remaining/240 of the sand, the neck always
            // blinks, and gold colours are used when isCocoonArmed is true.
            hourglass(g, left, top + 1, remaining / BROKEN_TICKS, true, gameTime, ClientStasisData.isCocoonArmed());
        } else {
            // The fill uses the eased value, while the tier and the printed number use the real
            // current, so colour changes at once while the fill glides.
            float ratio = displayed / max;
            int tier = tier(current / max, ClientStasisData.getRejectionThreshold());
            drawGlass(g, mc.f_91062_, x0, top, w, ratio, current, max, tier, hit,
                    ClientStasisData.getReshape(), gameTime, partialTick, now);
            hourglass(g, left, top + 1, ratio, ClientStasisData.getReshape() == 2, gameTime, false);
        }

        // Shatter shards across the whole bar; hit sparks fly off the fill tip.
        fragments(g, x0, top, w, now, shatterAt, 16, 700_000_000L, 1.0f);
        // Hit sparks start within the eased filled fraction of the bar, never less than 0.1 of it.
        fragments(g, x0, top, w, now, hitAt, 5, 420_000_000L, Math.max(0.1f, displayed / max));
        // reformSweep is given 1 - reform, so its progress runs from 0 to 1 over 380 ms.
        float reform = pulse(now, reformAt, 380_000_000L);
        if (reform > 0f) {
            reformSweep(g, x0, top, w, 1f - reform);
        }
    }

    // ---- active -------------------------------------------------------

    private static void drawGlass(GuiGraphics g, Font font, int x0, int top, int w, float ratio,
                                  float current, float max, int tier, float hit,
                                  int reshape, long gameTime, float partialTick, long now) {
        // The frame is drawn first, at full alpha with no gaps, and everything below is painted
        // inside it.
        shardFrame(g, x0, top, w, 1f, false);

        // Glass body.
        int inner = w - 2;
        // With the default 68 px body, a ratio of 0.5 gives a fill of 34 px.
        int fill = Math.round(inner * Mth.m_14036_(ratio, 0f, 1f));
        int[] palette = TIERS[tier];
        for (int r = 0; r < INNER_ROWS; r++) {
            // Each body row starts one pixel inside the frame row it occupies, shift(r + 1), so
            // the body follows the slant.
            int x = x0 + shift(r + 1) + 1;
            g.m_280509_(x, top + 1 + r, x + inner, top + 2 + r,
                    argb(0.92f, GLASS_BODY));
            if (fill > 0) {
                // t runs from 0 to 1 over the 9 rows; the top half blends palette[0] into
                // palette[1] and the bottom half palette[1] into palette[2]. Row 4 gives t = 0.5
                // and lands exactly on palette[1].
                float t = r / (float) (INNER_ROWS - 1);
                int c = t < 0.5f ? lerpColor(palette[0], palette[1], t * 2f)
                        : lerpColor(palette[1], palette[2], t * 2f - 1f);
                g.m_280509_(x, top + 1 + r, x + fill, top + 2 + r, argb(0.90f, c));
            }
        }

        if (fill > 0) {
            facets(g, x0, top, fill, gameTime, partialTick);
            cracks(g, x0, top, fill, CRACKS_PER_TIER[tier]);

            // Thin bright seam riding the slant at the fill tip.
            if (fill < inner) {
                // The seam appears only when the bar is not full, one pixel left of the tip on
                // each row.
                for (int r = 0; r < INNER_ROWS; r++) {
                    int x = x0 + shift(r + 1) + 1 + fill;
                    g.m_280509_(x - 1, top + 1 + r, x, top + 2 + r, argb(0.9f, 0xFFFFFF));
                }
            }

            // Reshape state 2: a pulsing glow just past the fill tip.
            if (reshape == 2) {
                // The glow is at most 3 px wide, cut off at the body's right edge, and its alpha
                // of 0.12 plus 0.22 times swell follows wall-clock time.
                float swell = 0.5f + 0.5f * Mth.m_14031_(((now / 1_000_000_000f) * (float) Math.PI * 2f) * 0.8f);
                for (int r = 0; r < INNER_ROWS; r++) {
                    int x = x0 + shift(r + 1) + 1 + fill;
                    g.m_280509_(x, top + 1 + r, Math.min(x + 3, x0 + shift(r + 1) + 1 + inner), top + 2 + r,
                            argb(0.12f + 0.22f * swell, EDGE_HI));
                }
            }
        }

        // Threshold ticks riding the slant.
        markers(g, x0, top, inner, ClientStasisData.getRejectionThreshold());

        // Shock: a brief bright wash across the surface.
        if (hit > 0f) {
            // The wash covers only the filled width and fades with hit, from 0.45 alpha at impact
            // down to 0.
            for (int r = 0; r < INNER_ROWS; r++) {
                int x = x0 + shift(r + 1) + 1;
                g.m_280509_(x, top + 1 + r, x + fill, top + 2 + r,
                        argb(0.45f * hit, 0xFFFFFF));
            }
        }

        // The stat is centred on the bar, and tiers 2 and 3 use the second ink colour.
        numbers(g, font, x0 + w / 2 + 1, top, "" + Mth.m_14167_(current), " / " + Math.round(max),
                tier >= 2 ? 0xF1E3FF : 0xF5FBFF);
    }

    private static void drawBroken(GuiGraphics g, Font font, int x0, int top, int w, float remaining, long gameTime) {
        // The dimmer frame, drawn with gaps, marks the broken state.
        shardFrame(g, x0, top, w, 0.55f, true);
        int inner = w - 2;
        for (int r = 0; r < INNER_ROWS; r++) {
            int x = x0 + shift(r + 1) + 1;
            g.m_280509_(x, top + 1 + r, x + inner, top + 2 + r,
                    argb(0.85f, 0x0B0F1A));
        }
        // Scattered specks across the broken bar.
        for (int i = 0; i < 9; i++) {
            // Multiples of 0.618 modulo 1 spread the nine specks across the width, and (i * 5) % 7
            // scatters their rows; for example, i = 3 lands at 0.854 of the usable width on frame
            // row 3.
            int px = x0 + 3 + (int) (((i * 0.618f) % 1f) * (inner - 4));
            int py = top + 2 + (i * 5) % (INNER_ROWS - 2);
            g.m_280509_(px + shift(py - top), py, px + shift(py - top) + (i % 3 == 0 ? 2 : 1), py + 1,
                    argb(0.35f, i % 2 == 0 ? 0x9E7EDC : EDGE));
        }
        // Reform progress: a filament growing along the bottom row.
        float elapsed = 1f - Mth.m_14036_(remaining / BROKEN_TICKS, 0f, 1f);
        // elapsed grows from 0 to 1 as remaining falls from 240 to 0; with 120 ticks left, grown
        // is 34 px of a 68 px body.
        int grown = Math.round(inner * elapsed);
        int x = x0 + shift(INNER_ROWS) + 1;
        g.m_280509_(x, top + INNER_ROWS, x + grown, top + INNER_ROWS + 1,
                argb(0.85f, 0xB9A6EE));
        // A taller bright head marks the growing end of the filament.
        if (grown > 0) {
            g.m_280509_(x + grown - 1, top + INNER_ROWS - 1, x + grown,
                    top + INNER_ROWS + 1, argb(0.9f, EDGE_HI));
        }
        // Ticks become seconds at 20 per second, and Locale.ROOT keeps the decimal point the same
        // in every locale; 120 ticks shows 6.0.
        String seconds = String.format(Locale.ROOT, "%.1f", remaining / 20f);
        numbers(g, font, x0 + w / 2 + 1, top, seconds, "", 0xC9B9F2);
    }

    // ---- the faceted shard frame ---------------------------------------

    /** Draws the slanted frame; when broken, the edges are drawn with gaps. */
    private static void shardFrame(GuiGraphics g, int x0, int top, int w, float alpha, boolean broken) {
        // Row r starts at shift(r), so the top row sits 2 px to the right of the bottom row.
        for (int r = 0; r < HEIGHT; r++) {
            int x = x0 + shift(r);
            if (r == 0 || r == HEIGHT - 1) {
                // Crown plate + bottom bevel.
                int color = r == 0 ? EDGE_HI : EDGE_LO;
                if (!broken) {
                    g.m_280509_(x, top + r, x + w, top + r + 1, argb(alpha, color));
                } else { // fracture dashes
                    // When broken, each plate becomes 6 px dashes with 3 px gaps, and the last
                    // dash is cut off at w.
                    for (int s = 0; s < w; s += 9) {
                        g.m_280509_(x + s, top + r, x + Math.min(w, s + 6), top + r + 1,
                                argb(alpha, color));
                    }
                }
                continue;
            }
            // Side edges: light on the left, dark on the right, with gaps when broken.
            if (!broken || r % 4 != 2) {
                // When broken, the left edge skips rows where r % 4 == 2 (2 and 6) and the right
                // edge skips rows where r % 3 == 1 (1, 4 and 7), so the gaps on the two sides
                // don't line up.
                g.m_280509_(x, top + r, x + 1, top + r + 1, argb(alpha, EDGE));
            }
            if (!broken || r % 3 != 1) {
                g.m_280509_(x + w - 1, top + r, x + w, top + r + 1, argb(alpha, EDGE_LO));
            }
        }
        // Faint shadow line above the frame.
        g.m_280509_(x0 + shift(0) - 1, top - 1,
                x0 + shift(0) + w + 1, top, argb(alpha * 0.18f, 0x000000));
    }

    /** 11px glass panes separated by faint light seams; a gleam steps across the panes. */
    private static void facets(GuiGraphics g, int x0, int top, int fill, long gameTime, float partialTick) {
        // panes is fill divided by 11, rounded up and at least 1; a fill of 34 gives 4 panes.
        int panes = Math.max(1, (fill + FACET - 1) / FACET);
        // Hard gleam steps (never a continuous slide): a flash
        // every 20 ticks that fades out.
        int lit = (int) ((gameTime / 20) % Math.max(1, panes));
        // lit moves on one pane every 20 ticks and wraps around; decay is 1 at the start of each
        // 20-tick cycle and reaches 0 after 8 ticks, so the gleam is dark for the remaining 12.
        float decay = 1f - Mth.m_14036_((gameTime % 20 + partialTick) / 8f, 0f, 1f);
        for (int r = 0; r < INNER_ROWS; r++) {
            int base = x0 + shift(r + 1) + 1;
            // Seams fall every 11 px, moved one more pixel left for every third row down.
            for (int p = FACET; p < fill; p += FACET) {
                g.m_280509_(base + p - (r / 3), top + 1 + r,
                        base + p - (r / 3) + 1, top + 2 + r, argb(0.30f, 0xFFFFFF));
            }
            if (decay > 0f) {
                int from = lit * FACET;
                // The last pane can be narrower than 11 px, so the gleam stops at fill.
                int to = Math.min(fill, from + FACET);
                g.m_280509_(base + from, top + 1 + r, base + to, top + 2 + r,
                        argb(0.22f * decay, 0xFFFFFF));
            }
            // Although it sits inside the row loop, the crown highlight is drawn only for row 0.
            if (r == 0) { // crown face caught by the same light
                g.m_280509_(base, top + 1, base + fill, top + 2, argb(0.35f, 0xFFFFFF));
            }
        }
    }

    // Jagged crack shape (x offsets per row).
    private static final int[] CRACK = {0, 1, 1, 0, -1, 0, 1, 2, 1};

    private static void cracks(GuiGraphics g, int x0, int top, int fill, int count) {
        // Crack positions are fractions of the filled width, used in order, so tier 1 uses only
        // 0.52 and tier 3 uses all five.
        float[] at = {0.52f, 0.24f, 0.78f, 0.37f, 0.90f};
        for (int c = 0; c < count; c++) {
            int local = Math.round(fill * at[c]);
            // Cracks too close to either end of the fill are skipped; with a fill of 3, 0.52 gives
            // local = 2, which equals fill - 1, so that crack is skipped.
            if (local < 2 || local >= fill - 1) {
                continue;
            }
            for (int r = 0; r < INNER_ROWS; r++) {
                // Each crack reads CRACK starting at index 2c, so each one has its own jag
                // pattern.
                int x = x0 + shift(r + 1) + 1 + local + CRACK[(r + c * 2) % CRACK.length];
                g.m_280509_(x, top + 1 + r, x + 1, top + 2 + r, argb(0.70f, 0x120A24));
                if (r % 3 == 0) {   // bright rim
                    g.m_280509_(x + 1, top + 1 + r, x + 2, top + 2 + r,
                            argb(0.55f, 0xFFFFFF));
                }
            }
        }
    }

    /** Threshold ticks: a dark line through the body plus a bright nub above. */
    private static void markers(GuiGraphics g, int x0, int top, int inner, float threshold) {
        // The ticks at 20 and 40 percent match the fixed cut-offs in tier(); the third, at the
        // rejection threshold, has a darker line and its own nub colour.
        float[] marks = {0.20f, 0.40f, threshold};
        for (int i = 0; i < marks.length; i++) {
            int local = Math.round(inner * marks[i]);
            boolean rejection = i == 2;
            for (int r = 0; r < INNER_ROWS; r++) {
                int x = x0 + shift(r + 1) + 1 + local;
                g.m_280509_(x, top + 1 + r, x + 1, top + 2 + r,
                        argb(rejection ? 0.5f : 0.35f, 0x05070E));
            }
            // The nub sits one row above the frame, at the top row's shift.
            int tx = x0 + shift(0) + 1 + local;
            g.m_280509_(tx, top - 1, tx + 1, top, argb(0.95f, rejection ? 0xBFF3FF : EDGE));
        }
    }

    // ---- numbers -------------------------------------------------------

    private static void numbers(GuiGraphics g, Font font, int cx, int top, String main, String rest, int ink) {
        int mw = font.m_92895_(main);
        int rw = font.m_92895_(rest);
        // The two strings are centred together on cx, with rest drawn directly after main.
        int x = cx - (mw + rw) / 2;
        // Soft translucent plate behind the stat.
        int plate = mw + rw + 14;
        // Four nested plates, each 3 px narrower on both sides, overlap at 0.13 alpha, so the
        // backing is darkest behind the middle of the text; each plate is 7 rows tall.
        for (int i = 0; i < 4; i++) {
            g.m_280509_(cx - plate / 2 + i * 3, top + 2,
                    cx + plate / 2 - i * 3, top + 2 + HEIGHT - 2 - 2, argb(0.13f, 0x000000));
        }
        g.m_280056_(font, main, x, top + 2, argb(1f, ink), true);
        if (!rest.isEmpty()) {
            g.m_280056_(font, rest, x + mw, top + 2, argb(1f, 0xAAB7CC), true);
        }
    }

    // ---- hourglass (grounded, never spins) -----------------------------

    // Sand cells of the upper and lower bulbs in fill order.
    private static final int[][] UPPER_CELLS = {
            {3, 3}, {2, 2}, {3, 2}, {4, 2}, {2, 1}, {3, 1}, {4, 1}
    };
    /**
     * Cells are (column, row) in the HOURGLASS grid. Both lists start at the bottom of their bulb,
     * so upper sand sits against the neck and empties from the top.
     */
    private static final int[][] LOWER_CELLS = {
            {2, 7}, {3, 7}, {4, 7}, {2, 6}, {3, 6}, {4, 6}, {3, 5}
    };

    private static void hourglass(GuiGraphics g, int x, int y, float upper, boolean flowing,
                                  long gameTime, boolean cocoon) {
        int frame = cocoon ? GOLD : EDGE_HI;
        int sand = cocoon ? 0xF3DDA6 : 0xBFE9F6;
        // upper is the fraction of the 7 upper cells to fill; 0.5 gives round(3.5) = 4 upper
        // grains and 3 lower, and the two bulbs always total 7.
        int upperGrains = Math.round(Mth.m_14036_(upper, 0f, 1f) * UPPER_CELLS.length);
        // The halo is a 9 by 11 px rectangle around the 7 by 9 px glass.
        if (cocoon) { // compact halo
            g.m_280509_(x - 1, y - 1, x + 8, y + 10, argb(0.18f, GOLD));
        }
        for (int row = 0; row < HOURGLASS.length; row++) {
            String line = HOURGLASS[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == '#') {
                    g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(0.95f, frame));
                } else if (c == 'S' || c == 'B') {
                    g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(0.5f, GLASS_BODY));
                }
            }
        }
        // Upper bulb sand, proportional to the given fraction.
        for (int i = 0; i < upperGrains; i++) {
            g.m_280509_(x + UPPER_CELLS[i][0], y + UPPER_CELLS[i][1],
                    x + UPPER_CELLS[i][0] + 1, y + UPPER_CELLS[i][1] + 1, argb(0.9f, sand));
        }
        // Lower bulb holds the remaining grains.
        for (int i = 0; i < LOWER_CELLS.length - upperGrains; i++) {
            g.m_280509_(x + LOWER_CELLS[i][0], y + LOWER_CELLS[i][1],
                    x + LOWER_CELLS[i][0] + 1, y + LOWER_CELLS[i][1] + 1, argb(0.9f, sand));
        }
        // Neck grain blinks every 4 ticks while the sand is flowing.
        boolean grain = !flowing || ((gameTime / 4) % 2 == 0);
        // The neck cell stays solid when not flowing; when flowing it switches between 0.95 and
        // 0.25 alpha every 4 ticks.
        g.m_280509_(x + 3, y + 4, x + 4, y + 5, argb(grain ? 0.95f : 0.25f, sand));
    }

    // ---- event cascades -------------------------------------------------

    private static void fragments(GuiGraphics g, int x0, int top, int w,
                                  long now, long at, int count, long duration, float span) {
        float t = pulse(now, at, duration);
        if (t <= 0f) {
            return;
        }
        float age = 1f - t;
        for (int i = 0; i < count; i++) {
            // Multiples of 0.618 offset by 0.13 give each particle a spread-out starting fraction
            // along w * span.
            float lane = ((i * 0.618f) + 0.13f) % 1f;
            int sx = x0 + Math.round(lane * w * span);
            // vx spans -11 to 11 (-5 to 5 times 2.2) and vy spans -6 to -15. Adding 38 * age²
            // makes particles rise and then fall as age goes from 0 to 1; for i = 1, the lane is
            // 0.748, vx is -2.2 and vy is -9.
            float vx = ((i * 37 % 11) - 5) * 2.2f;
            float vy = -6 - (i % 4) * 3;
            int px = sx + Math.round(vx * age);
            int py = top + (HEIGHT / 2) + Math.round(vy * age + 38f * age * age);
            int size = i % 3 == 0 ? 2 : 1;
            // Alpha is t, so particles fade as they fly, and a third of them are 2 px squares.
            g.m_280509_(px, py, px + size, py + size, argb(t, i % 2 == 0 ? EDGE_HI : 0xB9A6EE));
        }
    }

    /** A pale streak sweeping left to right across the bar. */
    private static void reformSweep(GuiGraphics g, int x0, int top, int w, float t) {
        // head moves from -4 to w + 4 as t goes from 0 to 1, so the 9 px band enters and leaves
        // fully; pixels outside the inner width are skipped. Brightness is 0.75 at the centre and
        // 0.15 at dx of plus or minus 4.
        int head = Math.round(t * (w + 8)) - 4;
        for (int r = 0; r < INNER_ROWS; r++) {
            int base = x0 + shift(r + 1) + 1;
            for (int dx = -4; dx <= 4; dx++) {
                int px = head + dx;
                if (px < 0 || px >= w - 2) {
                    continue;
                }
                g.m_280509_(base + px, top + 1 + r, base + px + 1, top + 2 + r,
                        argb(0.75f * (1f - Math.abs(dx) / 5f), 0xFFFFFF));
            }
        }
    }

    // ---- helpers -------------------------------------------------------

    /** Horizontal offset of a row: the top row sits SLANT px right of the bottom row. */
    private static int shift(int row) {
        // Integer division rounds down: with HEIGHT 11 and SLANT 2, row 0 gives 2, rows 1 to 5
        // give 1 and rows 6 to 10 give 0.
        return (((HEIGHT - 1 - row) * SLANT)) / (HEIGHT - 1);
    }

    private static int tier(float ratio, float threshold) {
        // The threshold is checked first, so a threshold below 0.40 or 0.20 overrides the lower
        // cut-offs; with a threshold of 0.3, a ratio of 0.35 is tier 0.
        if (ratio >= threshold) {
            return 0;
        }
        if (ratio >= 0.40f) {
            return 1;
        }
        if (ratio >= 0.20f) {
            return 2;
        }
        return 3;
    }

    private static float pulse(long now, long at, long duration) {
        if (at == Long.MIN_VALUE) {
            return 0f;
        }
        // A linear countdown from 1 at the event to 0 at duration; 120 ms into a 240 ms pulse
        // gives 0.5, and any time before the event or past duration gives 0.
        float t = (now - at) / (float) duration;
        return t < 0f || t > 1f ? 0f : 1f - t;
    }

    private static int lerpColor(int a, int b, float t) {
        // Each 8-bit channel is interpolated on its own and reassembled with no alpha byte.
        int r = Math.round(Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int gg = Math.round(Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bb = Math.round(Mth.m_14179_(t, a & 0xFF, b & 0xFF));
        return (r << 16) | (gg << 8) | bb;
    }

    private static int argb(float alpha, int rgb) {
        // An alpha of 0.5 gives round(127.5) = 128 in the top byte; any top byte already in rgb is
        // masked off.
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
