/*
 * Lays out and draws the chronicle leaves of legend pages. leaves() builds a legend's leaves once
 * and caches them, wrapping each chapter's localized body into rows that carry y positions and
 * start a new leaf when the bottom margin is reached. spreads() and spreadOf() turn leaf indices
 * into spread indices, two leaves per spread. drawLine() splits a row into burnt and plain runs,
 * drawing the plain runs as text and the burnt runs as scorched bands, while pressedRose() and
 * ashes() add fixed decorations built from painter primitives.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The chronicle leaves of the legend pages: wrapping chapter text into leaves, and the drawn
 * accessories (scorched runs, the pressed rose, ash motes). Everything here is presentation only.
 */
final class LegendChronicle {

    /**
     * Wrap widths are divided by this value and measured widths are multiplied by it, so at 1 the
     * layout and the drawing use the same units.
     */
    static final float SCALE = 1f;
    static final float LINE = 11f;
    static final float PARAGRAPH = 4f;
    static final float TOP = 56f;
    static final float BOTTOM = 312f;
    static final float OPENING = 50f;   // extra top margin on a chapter's opening leaf
    static final float WIDTH = 230f;
    static final char BURNT = '▇';      // marks scorched stretches inside a chronicle body
    static final float NOTE_INDENT = 14f;
    static final int NOTE = 0xD4C198;

    /**
     * BREAK rows carry empty text and OTHER_HAND rows can trigger centring when a leaf is built.
     */
    enum Kind { TEXT, BREAK, NOTE, OTHER_HAND }

    /** A single drawn row at layout position {@code y}. */
    record Line(String text, Kind kind, float y) { }

    /** One page leaf of a chapter; the chapter's first leaf is its opening. */
    record Leaf(int chapter, boolean opening, List<Line> lines) { }

    /**
     * Keyed by legend id plus a client value, so each combination is laid out once and later calls
     * reuse that layout.
     */
    private static final Map<String, List<Leaf>> CACHE = new HashMap<>();

    private LegendChronicle() { }

    static List<Leaf> leaves(Font font, Legends.Legend legend) {
        // No leaves are built or cached here, so spreads() gives 0 and spreadOf() gives 0.
        if (legend.chapters() <= 0) {
            return List.of();
        }
        String key = legend.id() + "|" + Minecraft.m_91087_().m_91102_().m_264236_();
        // The font passed on the first call for a key is the one used for wrapping; later calls
        // reuse that layout.
        return CACHE.computeIfAbsent(key, k -> build(font, legend));
    }

    static int spreads(Font font, Legends.Legend legend) {
        // Rounds up, so 5 leaves give (5+1)/2 = 3 spreads and the last spread shows one leaf.
        return (leaves(font, legend).size() + 1) / 2;
    }

    static int spreadOf(Font font, Legends.Legend legend, int chapter) {
        List<Leaf> leaves = leaves(font, legend);
        for (int i = 0; i < leaves.size(); i++) {
            if (leaves.get(i).chapter() == chapter && leaves.get(i).opening()) {
                // Leaves pair into spreads in order, so an opening at leaf index 3 lies on spread
                // 1. A chapter that is not found falls back to spread 0.
                return i / 2;
            }
        }
        return 0;
    }

    private static List<Leaf> build(Font font, Legends.Legend legend) {
        List<Leaf> out = new ArrayList<>();
        // Plain text wraps at 230 units; notes use a narrower width below.
        int textWidth = Math.round(WIDTH / SCALE);
        for (int n = 1; n <= legend.chapters(); n++) {
            String body = I18n.m_118938_(legend.key("chronicle." + n + ".body"));
            List<Line> lines = new ArrayList<>();
            boolean first = true;
            // Only the opening leaf starts lower, at 56 + 50 = 106. Later leaves restart at TOP.
            float y = TOP + OPENING;
            // Paragraphs are separated by blank lines; stripped empty ones are skipped.
            for (String raw : body.split("\n\n")) {
                String p = raw.strip();
                if (p.isEmpty()) {
                    continue;
                }
                // A lone ◆ forces a new leaf. It is ignored when the current leaf has no rows, so
                // it never emits an empty leaf.
                if (p.equals("◆")) {
                    if (!lines.isEmpty()) {
                        out.add(leaf(n, first, lines));
                        lines = new ArrayList<>();
                        first = false;
                        y = TOP;
                    }
                    continue;
                }
                if (p.equals("◇")) {
                    // A ◇ break row is only placed if a following line still fits below it.
                    // Otherwise it starts a new leaf and the break itself is dropped.
                    if (y + LINE * 2 <= BOTTOM) {
                        lines.add(new Line("", Kind.BREAK, y));
                        y += LINE + PARAGRAPH;
                    } else if (!lines.isEmpty()) {
                        out.add(leaf(n, first, lines));
                        lines = new ArrayList<>();
                        first = false;
                        y = TOP;
                    }
                    continue;
                }
                // The two-character prefix is removed for notes and other-hand paragraphs, along
                // with surrounding whitespace.
                Kind kind = p.startsWith("@@") ? Kind.OTHER_HAND
                        : p.startsWith("##") ? Kind.NOTE : Kind.TEXT;
                String text = kind == Kind.TEXT ? p : p.substring(2).strip();
                // Notes wrap at 230 - 14 = 216 so their indented rows end at the same right edge.
                int width = kind == Kind.NOTE
                        ? Math.round((WIDTH - NOTE_INDENT) / SCALE) : textWidth;
                for (String row : TomeLineBreaker.lines(text, width, font::m_92895_)) {
                    // A row fits while its bottom stays within BOTTOM. Without paragraph gaps, the
                    // opening leaf holds 18 rows (y 106..293) and a later leaf holds 23 rows (y
                    // 56..298).
                    if (y + LINE > BOTTOM) {
                        out.add(leaf(n, first, lines));
                        lines = new ArrayList<>();
                        first = false;
                        y = TOP;
                    }
                    lines.add(new Line(row, kind, y));
                    y += LINE;
                }
                // The gap is added after every paragraph, even when the next row will start a new
                // leaf and reset y.
                y += PARAGRAPH;
            }
            // A chapter's last leaf is always added, so an empty body still yields one empty
            // opening leaf.
            out.add(leaf(n, first, lines));
        }
        return List.copyOf(out);
    }

    private static Leaf leaf(int chapter, boolean opening, List<Line> lines) {
        // A later leaf written only in the other hand is centred between TOP and BOTTOM.
        if (!opening && !lines.isEmpty()
                && lines.stream().allMatch(line -> line.kind() == Kind.OTHER_HAND)) {
            // Example: three rows starting at TOP give fit = (56 + 312 - 33) / 2 = 167.5 and a
            // shift of 111.5, moving every row down by the same amount.
            float fit = (TOP + BOTTOM - lines.size() * LINE) * 0.5f;
            float shift = fit - lines.get(0).y();
            lines = lines.stream()
                    .map(line -> new Line(line.text(), line.kind(), line.y() + shift))
                    .toList();
        }
        return new Leaf(chapter, opening, lines);
    }

    /** Draws a wrapped line, scorching the {@link #BURNT}-marked stretches. */
    static void drawLine(GuiGraphics graphics, Font font, TomeCanvas canvas,
                         String text, float x, float y, int rgb, float time) {
        // Rows without the burnt mark draw as one text call.
        if (text.indexOf(BURNT) < 0) {
            TomeDraw.text(graphics, font, Component.m_237113_(text), x, y, SCALE,
                    TomeDraw.argb(rgb, 1f), false);
            return;
        }
        float cursor = x;
        int i = 0;
        while (i < text.length()) {
            boolean burnt = text.charAt(i) == BURNT;
            int j = i;
            // Each run extends while characters keep the same burnt state, so "ab▇▇c" splits into
            // "ab", "▇▇" and "c".
            while (j < text.length() && (text.charAt(j) == BURNT) == burnt) {
                j++;
            }
            String run = text.substring(i, j);
            float width = font.m_92895_(run) * SCALE;
            if (burnt) {
                // The run's start index seeds the specks, so each band keeps the same speck
                // pattern from frame to frame.
                scorch(graphics, canvas, cursor, y, width, time, i);
            } else {
                TomeDraw.text(graphics, font, Component.m_237113_(run), cursor, y, SCALE,
                        TomeDraw.argb(rgb, 1f), false);
            }
            // Both kinds of run advance by their measured width, so text after a burnt band stays
            // aligned.
            cursor += width;
            i = j;
        }
    }

    /** Scorched band: a dark rounded plate with a char glow, an ember line and pulsing specks. */
    private static void scorch(GuiGraphics graphics, TomeCanvas canvas,
                               float x, float y, float width, float time, int seed) {
        float left = x - 0.5f;
        float right = x + width + 0.5f;
        float top = y - 1.2f;
        // The band spans from y - 1.2 to y + 8.6, staying inside one 11-unit row.
        float bottom = y + LINE - 2.4f;
        HudPainter p = TomeDraw.paint(graphics, canvas, false);
        TomeDraw.roundedRect(p, left, top, right, bottom, 2.5f, 0x1B0F0B, 0.96f);
        p.glow(x + width * 0.5f, y + 3.7f, width * 0.62f, 7f,
                0x0A0605, 0.6f, 0f);
        // The plate and glow are finished before the ember painter begins, so the ember line and
        // specks draw over them.
        TomeDraw.end(p);
        HudPainter ember = TomeDraw.paint(graphics, canvas, true);
        ember.line(x + 0.5f, bottom - 0.2f, x + width - 0.5f, bottom - 0.2f,
                0.6f, 0xE0643C, 0f, 0xE0643C, 0.35f);
        // About one speck per 7 units, at least one: a 20-unit band gets 2 and a 5-unit band gets
        // 1.
        int specks = Math.max(1, (int) (width / 7f));
        for (int k = 0; k < specks; k++) {
            float h = TomeDraw.hash(seed * 31 + k * 7);
            // Pulse swings between 0 and 0.7, with the phase offset by the hash so specks do not
            // pulse together.
            float pulse = 0.35f + 0.35f * (float) Math.sin(time * 0.08f + h * 6f);
            ember.softDisc(x + width * (0.15f + 0.7f * h),
                    y + (k % 2 == 0 ? LINE - 2.8f : -0.8f),
                    0.2f, 0.9f, 0xF08A48, pulse);
        }
        TomeDraw.end(ember);
    }

    /** Draws the pressed rose at its fixed place on the spread. */
    static void pressedRose(HudPainter p, int rgb) {
        // Absolute spread coordinates; the rose does not follow any leaf layout.
        float x = 583f;
        float y = 323f;
        p.line(x, y, x - 17f, y - 11f, 0.7f, 0x7E8C6A, 0.35f, 0x7E8C6A, 0.12f);
        petal(p, x - 11f, y - 5f, 4.2f, 1.8f, 0.35, 0x7E8C6A, 0.22f);
        // Six outer petals at 60° steps, offset by 0.2 rad, on a slightly flattened ring.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0 + 0.2;
            petal(p, x + (float) Math.cos(angle) * 3.6f, y + (float) Math.sin(angle) * 3.0f,
                    3.8f, 2.6f, angle, rgb, 0.2f);
        }
        // Five inner petals at 72° steps on a smaller ring, layered over the outer ones.
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 0.4 + 0.9;
            petal(p, x + (float) Math.cos(angle) * 1.6f, y + (float) Math.sin(angle) * 1.4f,
                    2.4f, 1.6f, angle, rgb, 0.26f);
        }
        p.softDisc(x, y, 0.3f, 1.6f, TomeDraw.mix(rgb, 0x3A1E24, 0.45f), 0.4f);
    }

    private static void petal(HudPainter p, float x, float y, float rx, float ry, double angle,
                              int rgb, float alpha) {
        // Each petal is a 12-vertex ellipse with radii rx and ry, rotated by angle around (x, y).
        int vertices = 12;
        float[] px = new float[vertices];
        float[] py = new float[vertices];
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < vertices; i++) {
            double theta = i * Math.PI * 2.0 / vertices;
            double ex = Math.cos(theta) * rx;
            double ey = Math.sin(theta) * ry;
            px[i] = x + (float) (ex * cos - ey * sin);
            py[i] = y + (float) (ex * sin + ey * cos);
        }
        p.polygon(px, py, vertices, rgb, alpha);
    }

    /** Ash shadows and pulsing ember motes at the leaf corners. */
    static void ashes(GuiGraphics graphics, TomeCanvas canvas,
                      float x0, float x1, boolean left, float time) {
        // The heaviest shadows sit at the chosen corner, top and bottom, and a smaller one sits at
        // the opposite bottom corner.
        float cornerX = left ? x0 : x1;
        HudPainter glow = TomeDraw.paint(graphics, canvas, false);
        glow.glow(cornerX, 338f, 70f, 46f, 0x0C0705, 0.7f, 0f);
        glow.glow(cornerX, 24f, 48f, 30f, 0x0C0705, 0.55f, 0f);
        glow.glow(left ? x1 : x0, 338f, 34f, 18f, 0x0C0705, 0.35f, 0f);
        TomeDraw.end(glow);
        HudPainter ember = TomeDraw.paint(graphics, canvas, true);
        for (int k = 0; k < 7; k++) {
            float h1 = TomeDraw.hash(k * 13 + (left ? 3 : 11));
            float h2 = TomeDraw.hash(k * 29 + 5);
            float pulse = 0.25f + 0.3f * (float) Math.sin(time * 0.05f + h1 * 6f);
            // The seven motes scatter up to 29 units inward from the corner and between y 313 and
            // 335; they use the same positions every frame and only their pulse changes.
            float px = left ? cornerX + 3f + h1 * 26f : cornerX - 3f - h1 * 26f;
            float py = 335f - h2 * 22f;
            ember.softDisc(px, py, 0.2f, 1f + h2, 0xE0643C, pulse);
        }
        TomeDraw.end(ember);
    }
}
