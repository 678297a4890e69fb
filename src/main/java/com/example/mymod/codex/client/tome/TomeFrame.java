package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Everything physical about the book, painted straight with {@link HudPainter}: the backdrop behind
 * the covers, the covers with their corner ornaments, the spine and its seam, the leaves as quads
 * whose free edge lifts, the shadows the paper casts, the margin tabs and the small chrome.
 */
final class TomeFrame {

    private TomeFrame() {
    }

    // ----------------------------------------------------------------------------------- backdrop

    /** The backdrop behind the covers: a wash of night over the screen, a soft halo of book-light, and motes. */
    static void backdrop(Tome tome, GuiGraphics graphics) {
        TomeCanvas c = tome.canvas;
        float t = tome.time;

        // The false flag here and true below pick two painters; the halo, sigil and motes all go
        // through the second so they read as light rather than ink.
        HudPainter p = TomeDraw.paint(graphics, c, false);
        p.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, 0x05060A, 0.90F);
        // A soft pool of dark just around the book, so the covers read as lifted off the world
        // rather than printed onto it.
        p.glow(320, 186, 420, 260, 0x1A1B2A, 0.9F, 0.0F);
        TomeDraw.end(p);

        // A brass glow of very low alpha behind the book.
        HudPainter light = TomeDraw.paint(graphics, c, true);

        light.glow(320, 190, 360, 210, 0x8C6A34, 0.12F, 0.0F);

        // A sigil seated behind the covers: the great ring, the turning dashed ring, the
        // counter-turning tick circle, and a thin outer line — drawn at low alpha so they read as
        // light under the paper rather than ink on it.
        double a = t * 0.0022D;

        light.circle(320, 181, 262, 0.6F, 0xD9B66F, 0.07F);

        TomeDraw.dashedRing(light, 320, 181, 282, 0.8F, 72, 0.35F, a, 0xD9B66F, 0.07F);

        TomeDraw.ticks(light, 320, 181, 294, 300, 24, -a * 0.6D, 0.6F, 0xD9B66F, 0.08F);

        light.circle(320, 181, 330, 0.5F, 0x6F86B8, 0.05F);

        for (int i = 0; i < 46; i++) {
            // Each mote's speed, start, size and twinkle come from fixed hashes of its index, so
            // the field looks random but is the same on every frame and only time moves it.
            float speed = 0.08F + TomeDraw.hash(i * 7 + 1) * 0.12F;
            float spanY = c.screenBottom - c.screenTop + 20;
            float x = c.screenLeft + TomeDraw.hash(i * 13 + 5) * (c.screenRight - c.screenLeft)
                    + (float) Math.sin(t * 0.02F + i) * 6F;
            // Motes drift upward and wrap: the modulo keeps the offset in [0, spanY), so y runs
            // from 10 below the bottom edge to 10 above the top and then jumps back down; the
            // per-index hash phase spreads them so they never wrap together.
            float y = c.screenBottom + 10 - ((t * speed + TomeDraw.hash(i * 3 + 2) * spanY) % spanY);
            float twinkle = 0.5F + 0.5F * (float) Math.sin(t * (0.05F + TomeDraw.hash(i) * 0.08F) + i * 1.7F);
            float radius = 0.5F + TomeDraw.hash(i * 31) * 0.9F;
            // One mote in five is cool blue, the rest warm gold.
            int speck = i % 5 == 0 ? 0x9FB6E8 : 0xF6DDA0;
            light.disc(x, y, radius, speck, 0.08F + twinkle * 0.22F);
        }
        TomeDraw.end(light);
    }

    // --------------------------------------------------------------------------------------- book

    /**
     * The open book as one body: the cover with its bevel, gilt inner rule and corner marks, the
     * bound edge at the spine with its head and tail bands, the stepped page block and the two
     * flat leaves.
     */
    static void book(Tome tome, GuiGraphics graphics) {
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);

        // The drop shadow the book casts on the desk.
        TomeDraw.shadow(p, 38, 24, 602, 348, 10, 16, 0.75F);

        // The cover, with a hairline outline so it bevels into the leather.
        TomeDraw.roundedRect(p, 34, 16, 606, 346, 7, 0x1B1722, 1.0F, 0x0E0C12, 1.0F);
        TomeDraw.roundedOutline(p, 34.5F, 16.5F, 605.5F, 345.5F, 6.5F, 0.8F, 0x2E2733, 1.0F);

        // The gilt inner rule and its corner marks.
        TomeDraw.roundedOutline(p, 37, 19, 603, 343, 5, 0.6F, 0x8C6A34, 0.55F);
        cornerOrnament(p, 37, 19, +1, +1);
        cornerOrnament(p, 603, 19, -1, +1);
        cornerOrnament(p, 37, 343, +1, -1);
        cornerOrnament(p, 603, 343, -1, -1);

        // The bound edge: a dark fold either side of the spine, with a band at head and tail.
        p.rectH(311, 16, 320, 346, 0x0E0C12, 0.0F, 0x050407, 0.8F);
        p.rectH(320, 16, 329, 346, 0x050407, 0.8F, 0x0E0C12, 0.0F);
        TomeDraw.roundedRect(p, 314, 19, 326, 25, 2, 0x5A2A2A, 1.0F, 0x2A1414, 1.0F);
        TomeDraw.roundedRect(p, 314, 337, 326, 343, 2, 0x2A1414, 1.0F, 0x5A2A2A, 1.0F);

        // The ridges across the head and tail bands.
        for (int i = -2; i <= 2; i++) {
            p.line(320 + i * 2.2F, 19.5F, 320 + i * 2.2F, 24.5F, 0.5F, 0x8C6A34, 0.6F);
            p.line(320 + i * 2.2F, 337.5F, 320 + i * 2.2F, 342.5F, 0.5F, 0x8C6A34, 0.6F);
        }

        // The page block edge visible behind the leaves, stepped three tones.
        for (int i = 3; i >= 1; i--) {
            // The three steps go from widest and darkest to narrowest and lightest, each drawn
            // over the last, so the edges show as rising stripes.
            float inset = i * 1.3F;
            int tone = TomeDraw.mix(0x2A2833, 0x0C0B10, i / 4.0F);
            p.rect(44 - inset, 24 + inset * 0.6F, 320, 338 + inset, tone, 1.0F);
            p.rect(320, 24 + inset * 0.6F, 596 + inset, 338 + inset, tone, 1.0F);
        }

        // The two leaves, lighter toward the spine.
        p.rectH(44, 24, 320, 338, 0x14141B, 1.0F, 0x1D1C25, 1.0F);
        p.rectH(320, 24, 596, 338, 0x1D1C25, 1.0F, 0x14141B, 1.0F);

        // A faint sheen of white over the top half of the leaves, strongest at the outer corners.
        p.quad(44, 24,
                0xFFFFFF, 0.025F, 320, 24,
                0xFFFFFF, 0.01F, 320, 180,
                0xFFFFFF, 0.0F, 44, 180,
                0xFFFFFF, 0.0F);
        p.quad(320, 24,
                0xFFFFFF, 0.01F, 596, 24,
                0xFFFFFF, 0.025F, 596, 180,
                0xFFFFFF, 0.0F, 320, 180,
                0xFFFFFF, 0.0F);

        // The two outer leaf edges as threads of paper.
        p.line(44.4F, 24, 44.4F, 338, 0.6F, 0x33303C, 1.0F);
        p.line(595.6F, 24, 595.6F, 338, 0.6F, 0x33303C, 1.0F);
        TomeDraw.end(p);
    }

    private static void cornerOrnament(HudPainter p, float x, float y, int signX, int signY) {
        float reach = 16;
        p.line(x, y + signY * 3F, x + signX * reach, y + signY * 3F, 0.7F, 0xD9B66F, 0.55F, 0xD9B66F, 0.0F);
        p.line(x + signX * 3F, y, x + signX * 3F, y + signY * reach, 0.7F, 0xD9B66F, 0.55F, 0xD9B66F, 0.0F);
        p.diamond(x + signX * 3F, y + signY * 3F, 1.6F, 0xD9B66F, 0.8F);
    }

    /**
     * The gutter: a well of shadow running both ways from the spine, topped with a thin seam line
     * between the two pages.
     */
    static void gutter(Tome tome, GuiGraphics graphics) {
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        float top = 24;
        float bot = 338;
        float wide = 20;
        float near = 4;
        // The wide shadow, deepest right at the spine.
        p.rectH(320 - wide, top, 320, bot, 0x07070B, 0.0F, 0x07070B, 0.6F);
        p.rectH(320, top, 320 + wide, bot, 0x07070B, 0.6F, 0x07070B, 0.0F);
        // The thin inner-gutter shadow, snugging the leaves against the bound edge.
        p.rectH(320 - near, top, 320, bot, 0x07070B, 0.0F, 0x07070B, 0.5F);
        p.rectH(320, top, 320 + near, bot, 0x07070B, 0.5F, 0x07070B, 0.0F);
        // The seam line between the pages.
        p.line(320, top + 2, 320, bot - 2, 0.5F, 0x8C6A34, 0.35F);
        TomeDraw.end(p);
    }

    // ----------------------------------------------------------------------------------- leaves

    /**
     * One leaf: a quad from {@code x0} to {@code x1} whose free edge rises above and below the
     * page by {@code curl}, and lightens as it lifts.
     */
    static void sheet(Tome tome, GuiGraphics graphics, float x0, float x1, float curl, boolean leaningLeft) {
        // A leaf narrower than 0.3 units draws nothing, which also covers an empty or inverted
        // span where x1 is at or below x0; the shade, cast shadow and board methods share this
        // cut-off.
        if (x1 - x0 < 0.3F) {
            return;
        }
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        float top = 24;
        float bot = 338;
        // The free edge rises by seven units per unit of curl, above the top and below the bottom,
        // so at curl 1 the free edge stands from 17 to 345 while the bound edge stays at 24 to
        // 338. sheetShade's highlight uses the same factor so it follows the edge.
        float lean = curl * 7F;
        int foldTo = 0x1D1C25;     // the bound edge keeps the flat page tone
        // The curl is also the mix amount, so at curl 0 both ends match the flat page tone and the
        // leaf shows no seam against the leaves beneath.
        int foldFrom = TomeDraw.mix(0x1D1C25, 0x2A2833, curl); // the free edge lightens as it turns up
        // Whichever edge leans is the free edge, which gets the lifted corners and the lighter
        // tone; the other edge stays flat and keeps the page tone.
        if (leaningLeft) {
            p.quad(x0, top - lean, foldFrom, 1.0F, x1, top, foldTo, 1.0F, x1, bot, foldTo, 1.0F, x0, bot + lean, foldFrom, 1.0F);
        } else {
            p.quad(x0, top, foldTo, 1.0F, x1, top - lean, foldFrom, 1.0F, x1, bot + lean, foldFrom, 1.0F, x0, bot, foldTo, 1.0F);
        }
        TomeDraw.end(p);
    }

    /**
     * Shading on a turning leaf: a dark band along one edge that grows with the curl, a faint
     * gradient across the rest, and a thin line of light along the free edge.
     */
    static void sheetShade(Tome tome, GuiGraphics graphics, float x0, float x1, float curl, boolean shadowAtLeft) {
        if (x1 - x0 < 0.3F) {
            return;
        }
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        float top = 24;
        float bot = 338;
        // The dark band is at most 30 units wide and shrinks with a narrow leaf so it never spills
        // past the quad.
        float band = Math.min(x1 - x0, 30);
        float a = 0.45F * curl;
        if (shadowAtLeft) {
            // The band darkens toward x1 and the faint wash toward x0, so the darkest shade sits
            // at the edge opposite the highlight.
            p.rectH(x1 - band, top, x1, bot, 0, 0.0F, 0, a);
            // A whisper across the rest of the turning quad so a flat angle still reads as lifting.
            p.rectH(x0, top, x1, bot, 0, 0.18F * curl, 0, 0.0F);
        } else {
            p.rectH(x0, top, x0 + band, bot, 0, a, 0, 0.0F);
            p.rectH(x0, top, x1, bot, 0, 0.0F, 0, 0.18F * curl);
        }
        TomeDraw.end(p);

        // The line of light a raised page edge catches.
        HudPainter light = TomeDraw.paint(graphics, tome.canvas, true);
        // The light sits on the edge across from the dark band and stretches with the same
        // seven-per-curl lift as the leaf.
        float edgeX = shadowAtLeft ? x0 : x1;
        light.line(edgeX, top - curl * 7F, edgeX, bot + curl * 7F, 0.8F, 0xD9B66F, 0.35F * curl);
        TomeDraw.end(light);
    }

    /**
     * The shadow a turning leaf casts on the page beneath: a soft band from one edge that widens
     * and darkens as {@code open} grows.
     */
    static void castShadow(Tome tome, GuiGraphics graphics, float x0, float x1, boolean cast, float open) {
        if (x1 - x0 < 0.3F) {
            return;
        }
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        float top = 24;
        float bot = 338;
        // At open 0 the band is 10 units wide at no alpha; at open 1 it is 32 units at alpha 0.5,
        // clamped to the leaf's width.
        float band = Math.min(x1 - x0, 10 + 22 * open);
        if (cast) {
            p.rectH(x0, top, x0 + band, bot, 0, 0.5F * open, 0, 0.0F);
        } else {
            p.rectH(x1 - band, top, x1, bot, 0, 0.0F, 0, 0.5F * open);
        }
        TomeDraw.end(p);
    }

    /**
     * A cover board: a quad whose free edge rises by {@code lift}, with its inside face when
     * {@code inside}. The outside face, once wide enough, bears a gold seal and rules squashed to
     * the board's current width.
     */
    static void board(HudPainter p, float x0, float x1, float lift, boolean inside, float a) {
        // A board under 0.01 alpha is skipped outright, so a fading cover does no work.
        if (x1 - x0 < 0.3F || a <= 0.01F) {
            return;
        }
        float top = 16;
        float bot = 346;
        // Boards lift ten units per unit of lift, more than the seven for leaves, since the cover
        // stands proud of the page block.
        float e = lift * 10F;
        int near = inside ? 0x15121A : 0x1B1722;
        int far = inside ? 0x0B0A0F : 0x0E0C12;
        // The inside face lifts on its left edge, the outside face on its right.
        boolean leans = inside;
        float wTop = top - e;
        float wBot = bot + e;
        if (leans) {
            p.quad(x0, wTop, near, a, x1, top, near, a, x1, bot, far, a, x0, wBot, far, a);
        } else {
            p.quad(x0, top, near, a, x1, wTop, near, a, x1, wBot, far, a, x0, bot, far, a);
        }

        float width = x1 - x0;
        // The seal and rules go only on the outside face once it is over 30 wide; narrower, a
        // squashed seal would be crowded.
        if (!inside && width > 30) {
            float cx = (x0 + x1) * 0.5F;
            // Only horizontal sizes are squashed by the board's width over its flat span, so the
            // seal foreshortens as the board turns.
            float cy = (top + bot) * 0.5F;
            // 286 is the board's flat span, 320 minus 34, so squash is 1 with the board lying flat
            // and falls toward 0 as it turns edge-on; at 143 wide the seal ring is 23 across its
            // half-width but still 46 tall.
            float squash = width / 286F;
            float ring = 46;
            int segs = 48;
            // The seal ring is 48 line segments rather than a circle call so its horizontal radius
            // alone can be scaled.
            for (int i = 0; i < segs; i++) {
                double ang0 = 2D * Math.PI * i / segs;
                double ang1 = 2D * Math.PI * (i + 1) / segs;
                p.line(cx + (float) Math.cos(ang0) * ring * squash, cy + (float) Math.sin(ang0) * ring,
                        cx + (float) Math.cos(ang1) * ring * squash, cy + (float) Math.sin(ang1) * ring,
                        0.8F, 0xD9B66F, 0.7F * a);
            }
            p.diamond(cx, cy, 18 * squash, 30, 0.0D, 0xD9B66F, 0.55F * a);
            p.diamond(cx, cy, 8 * squash, 14, 0.0D, 0x0E0C12, a);
            p.line(x0 + 8 * squash, top + 8, x1 - 8 * squash, top + 8, 0.6F, 0x8C6A34, 0.6F * a);
            p.line(x0 + 8 * squash, bot - 8, x1 - 8 * squash, bot - 8, 0.6F, 0x8C6A34, 0.6F * a);
        }

        float edge = leans ? x0 : x1;
        p.line(edge, wTop, edge, wBot, 1.0F, 0x8C6A34, 0.8F * a);
    }

    // ------------------------------------------------------------------------------------ pages

    /** A page's running head and folio: small text above the writing's top rule, in the chapter's ink. */
    static void runningHead(Tome tome, GuiGraphics graphics, TomePage page, boolean leftSheet) {
        TomeInk.Chapter chapter = page.chapter();
        float headY = 33;
        float ruleY = 44;
        float x0 = leftSheet ? 62 : 338;
        float x1 = leftSheet ? 302 : 578;

        Component head = leftSheet ? page.headLeft() : page.headRight();
        Component foot = leftSheet ? page.footLeft() : page.footRight();

        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        if (leftSheet) {
            p.diamond(x0 + 2.5F, headY + 2.5F, 2.2F, chapter.ink, 0.9F);
            TomeDraw.leadRule(p, x0, x1, ruleY, chapter.ink, 0.35F);
        } else {
            p.line(x0, ruleY, x1, ruleY, 0.6F, chapter.ink, 0.0F, chapter.ink, 0.35F);
        }
        float cx = (x0 + x1) * 0.5F;
        // A page with no folio gets a short centre rule instead, so the foot of the page is never
        // left bare.
        if (foot == null) {
            // A quiet centre rule for pages that carry no folio.
            TomeDraw.rule(p, cx - 26, cx + 26, 327, 0x4A4453, 0.9F, true);
        }
        TomeDraw.end(p);

        if (head != null) {
            if (leftSheet) {
                // The left head starts 8 units in, after the diamond mark, so it is fitted 10
                // narrower than the right head, which has no mark and is right-aligned.
                Component fitted = TomeDraw.fit(tome.font, head, x1 - x0 - 10, TomeDraw.small);
                TomeDraw.text(graphics, tome.font, fitted, x0 + 8, headY, TomeDraw.small,
                        TomeDraw.argb(chapter.ink, 0.95F), false);
            } else {
                Component fitted = TomeDraw.fit(tome.font, head, x1 - x0, TomeDraw.small);
                TomeDraw.right(graphics, tome.font, fitted, x1, headY, TomeDraw.small,
                        TomeDraw.argb(0x928B7D, 1.0F));
            }
        }
        if (foot != null) {
            TomeDraw.centered(graphics, tome.font, foot, cx, 324, TomeDraw.small,
                    TomeDraw.argb(0x928B7D, 1.0F));
        }
    }

    // ------------------------------------------------------------------------------- margin tabs

    /**
     * The register tabs, one per {@link Route.Tab}: lit in the chapter's colour and drawn longer
     * when open, leather when shut. Clicking one opens that tab.
     */
    static void tabs(Tome tome, GuiGraphics graphics) {
        Route.Tab active = tome.route().tab();
        float x = Tome.tabX();
        float h = Tome.tabHeight();

        for (Route.Tab tab : Route.Tab.values()) {
            float y = Tome.tabY(tab);
            String id = "tab:" + tab.name();
            float hot = tome.hits.hover(id);
            boolean current = tab == active;
            // The open tab is always 24 wide; a shut one grows from 17 to 21 with hover.
            float width = current ? 24 : 17 + 4 * hot;

            HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
            // Every tab starts 8 units left of tabX so only part of it shows past the page edge
            // and it reads as tucked under the leaves.
            TomeDraw.shadow(p, x - 8, y + 1, x + width, y + h - 1, 4, 3, 0.5F);
            int lit = current ? TomeDraw.mix(tab.chapter.wash, tab.chapter.ink, 0.35F) : 0x221E28;
            TomeDraw.roundedRect(p, x - 8, y, x + width, y + h, 4, lit, 1.0F,
                    current ? tab.chapter.wash : 0x18151C, 1.0F);
            TomeDraw.roundedOutline(p, x - 8, y, x + width, y + h, 4, 0.6F,
                    current ? tab.chapter.ink : 0x2E2733, current ? 0.8F : 1.0F);

            // The coloured band down the leading edge names the chapter.
            p.line(x + width - 1.2F, y + 4, x + width - 1.2F, y + h - 4, 1.0F, tab.chapter.ink, current ? 0.9F : (0.35F + 0.4F * hot));

            float gx = x + (width - 1) * 0.5F;
            float gy = y + h * 0.5F;
            int glyphColour = current ? tab.chapter.glow : TomeDraw.mix(0x928B7D, tab.chapter.ink, hot);
            glyph(p, tab, gx, gy, 5.2F, glyphColour, current ? 1.0F : 0.85F);

            // A small seal for shelves with unread entries.
            int fresh = tabUnread(tome, tab);
            // Only the weapon, equipment and item tabs can show the unread seal; tabUnread returns
            // zero for every other tab.
            if (fresh > 0) {
                p.disc(x + width - 4, y + 4.5F, 1.8F, 0xE5697E, 1.0F);
            }
            TomeDraw.end(p);

            // A soft glow behind the open tab's glyph.
            if (current) {
                HudPainter glow = TomeDraw.paint(graphics, tome.canvas, true);
                glow.glow(gx, gy, 12, tab.chapter.ink, 0.22F);
                TomeDraw.end(glow);
            }

            // The hit box tracks the drawn width, so the area of a shut tab grows with hover too.
            tome.hits.add(id, x, y, x + width, y + h, () -> {
                tome.click();
                tome.openTab(tab);
            }, tabTooltip(tome, tab));
        }
    }

    /** One register's glyph, centred on the given point. */
    static void glyph(HudPainter p, Route.Tab tab, float cx, float cy, float r, int rgb, float a) {
        // A tab with no case here gets no glyph, only its plain leather shape.
        switch (tab) {
            case HOME -> TomeGlyphs.astrolabe(p, cx, cy, r, rgb, a);
            case WEAPON -> TomeGlyphs.sword(p, cx, cy, r, rgb, a);
            case EQUIPMENT -> TomeGlyphs.shield(p, cx, cy, r, rgb, a);
            case ITEM -> TomeGlyphs.gem(p, cx, cy, r, rgb, a);
            case CONCEPT -> TomeGlyphs.hexastar(p, cx, cy, r, rgb, a);
            case APPEARANCE -> TomeGlyphs.pentacle(p, cx, cy, r, rgb, a);
            case TITLES -> TomeGlyphs.banner(p, cx, cy, r, rgb, a);
            case LEGENDS -> Legends.glyph(p, Legends.Glyph.HELM_TAB, cx, cy, r, rgb, a);
            default -> {
            }
        }
    }

    private static int tabUnread(Tome tome, Route.Tab tab) {
        return switch (tab) {
            case WEAPON -> tome.archive.unreadCount(CodexCategory.WEAPON);
            case EQUIPMENT -> tome.archive.unreadCount(CodexCategory.EQUIPMENT);
            case ITEM -> tome.archive.unreadCount(CodexCategory.ITEM);
            default -> 0;
        };
    }

    /**
     * Tabs backed by a codex category show recorded over total; Legends counts met legends over
     * all legends; the rest show only the chapter name.
     */
    private static List<Component> tabTooltip(Tome tome, Route.Tab tab) {
        Component heading = tome.chapterName(tab);
        return switch (tab) {
            case WEAPON, EQUIPMENT, ITEM -> {
                CodexCategory category = tab.route().category();
                int met = tome.archive.recordedCount(category);
                int total = tome.archive.chapter(category).size();
                yield List.of(heading,
                        Component.m_237110_("codex.fantasyweapons.tome.count", met, total).m_130940_(ChatFormatting.GRAY));
            }
            case LEGENDS -> List.of(heading,
                    Component.m_237110_("codex.fantasyweapons.tome.count", LegendShelfPage.metCount(tome), Legends.ALL.size())
                            .m_130940_(ChatFormatting.GRAY));
            default -> List.of(heading);
        };
    }

    // ---------------------------------------------------------------------------- book chrome

    /**
     * The small chrome that belongs to the book rather than to any one page: a close button, and a
     * back button that appears only when there is somewhere to go back to.
     */
    static void chrome(Tome tome, GuiGraphics graphics) {
        HudPainter p = TomeDraw.paint(graphics, tome.canvas, false);
        float cx = Tome.tabX() + 10;
        float cy = 26;
        float hot = tome.hits.hover("close");
        p.disc(cx, cy, 8, 0x1C1920, 1.0F);
        p.circle(cx, cy, 8, 0.6F, TomeDraw.mix(0x4A4453, 0xD9B66F, hot), 1.0F);
        TomeGlyphs.close(p, cx, cy, 4.2F, TomeDraw.mix(0x928B7D, 0xECE5D4, hot), 1.0F);

        // canGoBack is read once and used for both the drawing and the hit box, so the back button
        // can't be clickable while it is hidden.
        boolean canBack = tome.canGoBack();
        float bx = 18;
        float by = 42;
        float backHot = tome.hits.hover("back");
        if (canBack) {
            p.disc(bx, by, 10, 0x1C1920, 1.0F);
            p.circle(bx, by, 10, 0.7F, TomeDraw.mix(0x4A4453, 0xD9B66F, backHot), 1.0F);
            TomeGlyphs.chevron(p, bx - 0.6F, by, 5, false, TomeDraw.mix(0xC5BDAC, 0xF6DDA0, backHot), 1.0F);
        }
        TomeDraw.end(p);

        // The close hit box is 18 square, a touch wider than the disc's 16 so the outline edge
        // still takes the click.
        tome.hits.add("close", cx - 9, cy - 9, cx + 9, cy + 9, () -> {
            tome.click();
            tome.host.close();
        }, List.of(Component.m_237115_("codex.fantasyweapons.tome.close")));

        if (canBack) {
            // Hit areas are added after painting each frame, so the back button only takes clicks
            // on frames where it is drawn.
            tome.hits.add("back", bx - 11, by - 11, bx + 11, by + 11, () -> {
                tome.click();
                tome.back();
            }, List.of(Component.m_237115_("codex.fantasyweapons.tome.back")));
        }
    }
}
