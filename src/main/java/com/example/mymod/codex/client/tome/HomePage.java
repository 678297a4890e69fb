/*
 * Draws the codex home spread. The left page shows a title block, an animated sigil and the
 * observer text, wrapped until the page runs out. In the sigil, each archive entry is a star on
 * its category's orbit around a completion ring, with a recorded/total hub in the centre. The
 * right page stacks one card per category, three system tiles and up to two recent finds. The tile
 * subtitles are computed from the archive, the concept and appearance registries and the title
 * catalogue. Each clickable part registers a hit area in tome.hits under a string id, and the same
 * id reads back its hover amount when drawing.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.networking.TitleCatalogPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The home spread. The left page shows the title, a sigil with one star per entry and the
 *  observer epigraph; the right page carries the chapter cards, the system tiles and the
 *  most recent finds. */
final class HomePage extends TomePage {
    /** Centre of the sigil on the left page. */
    private static final float SIGIL_X = 182.0f;
    private static final float SIGIL_Y = 160.0f;

    HomePage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237115_("codex.fantasyweapons.tome.home.head");
    }

    @Override
    Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.tome.home.subtitle");
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        float cx = SIGIL_X;
        centeredBold(graphics, Component.m_237115_("item.fantasyweapons.codex"), cx, 58.0f,
                2.0f, 0xF6DDA0, 1.0f);
        HudPainter p = paint(graphics);
        // The two rules flank the subtitle, leaving a 72-unit gap centred on the sigil's x.
        TomeDraw.rule(p, cx - 92.0f, cx - 36.0f, 86.5f, 0xD9B66F, 0.7f, false);
        TomeDraw.rule(p, cx + 36.0f, cx + 92.0f, 86.5f, 0xD9B66F, 0.7f, false);
        end(p);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.subtitle"), cx, 83.0f,
                TomeDraw.small, 0xD9B66F, 0.9f);

        drawSigil(graphics);
        drawEpigraph(graphics);
    }

    private void drawSigil(GuiGraphics graphics) {
        float cx = SIGIL_X;
        float cy = SIGIL_Y;
        CodexArchive archive = tome.archive;
        // Share of all entries that are recorded; an empty archive gives 0 rather than dividing by
        // zero.
        float completion = archive.total() == 0 ? 0.0f : (float) archive.recordedCount() / archive.total();

        // One orbit per category, each turning at its own speed and direction.
        float[] radii = {53.0f, 42.0f, 31.0f};
        // Radii and speeds are indexed by category ordinal, so each category ordinal needs a slot
        // in both arrays; a negative speed turns that orbit the other way.
        double[] speeds = {0.0035d, -0.0050d, 0.0070d};

        HudPainter light = light(graphics);
        light.glow(cx, cy, 70.0f, 0x8C6A34, 0.22f);
        end(light);
        HudPainter p = paint(graphics);
        // One spin value drives the outer ticks at a quarter of its rate and the two star squares
        // at full rate.
        double spin = time() * 0.004d;
        p.circle(cx, cy, 64.0f, 0.6f, 0xD9B66F, 0.35f);
        TomeDraw.ticks(p, cx, cy, 64.0f, 67.5f, 72, spin * 0.25d, 0.5f, 0xD9B66F, 0.35f);
        TomeDraw.ticks(p, cx, cy, 64.0f, 70.0f, 12, spin * 0.25d, 0.7f, 0xD9B66F, 0.6f);
        // Completion arc over a full background ring.
        p.ring(cx, cy, 60.0f, 1.2f, -Math.PI / 2.0d, Math.PI * 1.5d,
                0x4A4453, 0.8f);
        // The arc runs from the top towards rising angles; completion 0.25 ends it at angle 0, a
        // quarter of the way round.
        if (completion > 0.0f) {
            p.ring(cx, cy, 60.0f, 1.6f, -Math.PI / 2.0d,
                    -Math.PI / 2.0d + Math.PI * 2.0d * completion, 0xD9B66F, 0.95f);
        }
        // Two squares offset by 45 degrees form an eight-point star.
        TomeDraw.polygonOutline(p, cx, cy, 46.0f, 4, spin, 0.5f, 0x8C6A34, 0.30f);
        TomeDraw.polygonOutline(p, cx, cy, 46.0f, 4, spin + Math.PI / 4.0d, 0.5f, 0x8C6A34, 0.30f);
        end(p);
        HudPainter outline = paint(graphics);
        for (float radius : radii) {
            outline.circle(cx, cy, radius, 0.5f, 0x4A4453, 0.90f);
        }
        end(outline);

        // One star per entry on its category's orbit; only recorded entries shine and are clickable.
        HudPainter stars = light(graphics);
        // Each category's stars are spaced evenly on its own orbit, so the spacing depends only on
        // how many entries that chapter holds.
        for (CodexCategory category : CodexCategory.values()) {
            List<CodexArchive.Entry> entries = archive.chapter(category);
            int count = entries.size();
            float radius = radii[category.ordinal()];
            for (int i = 0; i < count; i++) {
                CodexArchive.Entry entry = entries.get(i);
                // Stars start at the top, are evenly spaced, drift with time at the category's
                // speed and are offset by 0.4 rad per ordinal; with 4 entries and time 0, ordinal
                // 0 places them at -π/2, 0, π/2 and π.
                double angle = -Math.PI / 2.0d + (Math.PI * 2.0d * i) / Math.max(1, count)
                        + time() * speeds[category.ordinal()] + category.ordinal() * 0.4d;
                float sx = cx + radius * (float) Math.cos(angle);
                float sy = cy + radius * (float) Math.sin(angle);
                String id = "star:" + entry.id();
                // Hover is read only for recorded entries because only they register a hit area
                // below.
                float hover = entry.recorded() ? tome.hits.hover(id) : 0.0f;
                if (entry.recorded()) {
                    int ink = entry.mythic() ? 0xE5697E : 0xF6DDA0;
                    // Each star gets its own phase from its index and ordinal, so neighbours do
                    // not pulse together.
                    float twinkle = 0.75f + 0.25f * Mth.m_14031_(time() * 0.12f + i * 1.3f + category.ordinal());
                    stars.glow(sx, sy, 5.0f + 3.0f * hover, ink, 0.35f * twinkle + 0.30f * hover);
                    TomeDraw.sparkle(stars, sx, sy, 3.0f + 1.5f * hover, 0.0d, ink, 0.9f * twinkle + 0.1f);
                    // Unread recorded entries get an extra pulsing red ring.
                    if (tome.archive.unread(entry)) {
                        stars.circle(sx, sy, 4.5f + Mth.m_14031_(time() * 0.2f) * 0.8f, 0.5f, 0xE5697E, 0.9f);
                    }
                    // An 8-by-8 box around the star opens the entry, with the entry name and its
                    // grey category label as tooltip lines.
                    tome.hits.add(id, sx - 4.0f, sy - 4.0f, sx + 4.0f, sy + 4.0f, () -> openEntry(entry),
                            List.of(entry.name(),
                                    Component.m_237115_(category.labelTranslationKey())
                                            .m_130940_(ChatFormatting.GRAY)));
                } else {
                    // Unrecorded entries are only a dim dot, with no glow, tooltip or click area.
                    stars.disc(sx, sy, 1.0f, 0x5F5A53, 0.9f);
                }
            }
        }
        end(stars);

        // Centre hub: the recorded / total tally on a dark plate.
        Component count = Component.m_237113_(archive.recordedCount() + " / " + archive.total());
        HudPainter hub = paint(graphics);
        hub.disc(cx, cy, 21.0f, 0x121118, 0.96f);
        hub.circle(cx, cy, 21.0f, 0.6f, 0xD9B66F, 0.55f);
        end(hub);
        centeredBold(graphics, count, cx, cy - 7.0f, 1.0f, 0xECE5D4, 1.0f);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.recorded"),
                cx, cy + 4.0f, TomeDraw.small, 0x928B7D, 1.0f);
    }

    private void drawEpigraph(GuiGraphics graphics) {
        float y = 236.0f;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.observer.title"),
                62.0f, 302.0f, y, 0xD9B66F);
        // Blank lines collapse to single breaks; drawing stops once the text runs past the page.
        float lineY = y + 13.0f;
        // Double line breaks are collapsed before splitting, and any blank piece left over is
        // skipped, so paragraphs are separated only by the 2-unit gap added below.
        for (String paragraph : Component.m_237115_("codex.fantasyweapons.observer.body")
                .getString().replace("\n\n", "\n").split("\n")) {
            if (paragraph.isBlank()) {
                continue;
            }
            // TomeDraw.paragraph's return value is added to lineY, along with a 2-unit gap, to
            // place the next paragraph.
            lineY += TomeDraw.paragraph(graphics, font, Component.m_237113_(paragraph), 70.0f, lineY,
                    232.0f, TomeDraw.small, TomeDraw.small * 12.0f, TomeDraw.argb(0x928B7D, 1.0f), 4) + 2.0f;
            // The check runs after each paragraph is drawn, so the paragraph that crosses 312 is
            // still drawn and only later ones are dropped.
            if (lineY > 312.0f) {
                break;
            }
        }
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        float y = 56.0f;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.archive"),
                338.0f, 578.0f, y, 0xD9B66F);
        y += 13.0f;
        for (CodexCategory category : CodexCategory.values()) {
            // Cards are 33 high on a 38 step, leaving a 5-unit gap; the card count follows the
            // number of categories.
            chapterCard(graphics, category, 338.0f, y, 578.0f, y + 33.0f);
            y += 38.0f;
        }
        y += 2.0f;

        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.systems"),
                338.0f, 578.0f, y, 0xD9B66F);
        y += 13.0f;
        float gap = 6.0f;
        // Three tiles across the 240-wide column with two 6-unit gaps: (240 - 12) / 3 = 76 each,
        // at 338–414, 420–496 and 502–578.
        float w = (240.0f - gap * 2.0f) / 3.0f;
        systemTile(graphics, Route.Tab.CONCEPT, 338.0f, y, 338.0f + w, y + 50.0f, conceptSummary());
        systemTile(graphics, Route.Tab.APPEARANCE, 338.0f + w + gap, y, 338.0f + w * 2.0f + gap, y + 50.0f, appearanceSummary());
        // The last tile's right edge is fixed at 578 so the row ends flush with the column.
        systemTile(graphics, Route.Tab.TITLES, 338.0f + (w + gap) * 2.0f, y, 578.0f, y + 50.0f, titleSummary());
        y += 58.0f;
        drawRecent(graphics, y);
    }

    private void chapterCard(GuiGraphics graphics, CodexCategory category, float x0, float y0,
            float x1, float y1) {
        // The card opens whatever tab the category's shelf route names.
        Route.Tab tab = Route.shelf(category).tab();
        String id = "chapter:" + category.name();
        float hover = tome.hits.hover(id);
        int recorded = tome.archive.recordedCount(category);
        int total = tome.archive.chapter(category).size();
        int unread = tome.archive.unreadCount(category);
        // Every chapter card uses the archive ink, whatever its category.
        TomeInk.Chapter ink = TomeInk.Chapter.ARCHIVE;

        HudPainter p = paint(graphics);
        // The shadow is drawn only once hover passes 0.01, so fully idle cards skip it.
        if (hover > 0.01f) {
            TomeDraw.shadow(p, x0, y0, x1, y1, 5.0f, 4.0f * hover, 0.45f * hover);
        }
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 5.0f,
                TomeDraw.mix(0x1C1B23, ink.wash, 0.3f + 0.4f * hover), 0.95f, 0x131218, 0.95f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5.0f, 0.6f,
                TomeDraw.mix(0x4A4453, ink.ink, 0.2f + 0.8f * hover), 1.0f);
        float iconX = x0 + 17.0f;
        float iconY = (y0 + y1) * 0.5f;
        p.circle(iconX, iconY, 11.0f, 0.6f, ink.ink, 0.4f + 0.4f * hover);
        TomeFrame.glyph(p, tab, iconX, iconY, 6.5f, TomeDraw.mix(ink.ink, ink.glow, hover), 1.0f);
        float barX0 = x0 + 36.0f;
        float barX1 = x1 - 12.0f;
        // Progress bar: the share of this chapter's entries that are recorded.
        TomeDraw.bar(p, barX0, y1 - 9.0f, barX1, 2.2f,
                total == 0 ? 0.0f : (float) recorded / total, 0x2A2832, 1.0f, ink.ink, 0.9f);
        TomeGlyphs.chevron(p, x1 - 9.0f - hover * 2.0f, y0 + 11.0f, 3.4f, true, ink.ink,
                0.4f + 0.6f * hover);
        end(p);

        bold(graphics, tome.chapterName(tab), barX0, y0 + 7.0f, 1.0f,
                TomeDraw.mix(0xECE5D4, ink.glow, hover), 1.0f);
        Component count = Component.m_237113_(recorded + " / " + total);
        // The tally is placed 8 units after the chapter name, measured at the same scale the name
        // is drawn in.
        text(graphics, count, barX0 + width(tome.chapterName(tab), 1.0f) + 8.0f, y0 + 8.0f,
                TomeDraw.small, 0x928B7D, 1.0f);
        if (unread > 0) {
            Component badge = Component.m_237110_("codex.fantasyweapons.tome.unread", unread);
            // The unread chip is right-aligned so it ends 22 units inside the card's right edge,
            // clear of the chevron.
            chip(graphics, badge, x1 - 22.0f - width(badge, TomeDraw.small) - 10.0f, y0 + 6.0f,
                    0xE5697E, true);
        }
        tome.hits.add(id, x0, y0, x1, y1, () -> {
            tome.click();
            tome.openTab(tab);
        });
    }

    private void systemTile(GuiGraphics graphics, Route.Tab tab, float x0, float y0, float x1, float y1, Component stat) {
        String id = "system:" + tab.name();
        float hover = tome.hits.hover(id);
        TomeInk.Chapter ink = tab.chapter;
        float cx = (x0 + x1) * 0.5f;
        HudPainter p = paint(graphics);
        if (hover > 0.01f) {
            TomeDraw.shadow(p, x0, y0, x1, y1, 5.0f, 4.0f * hover, 0.45f * hover);
        }
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 5.0f,
                TomeDraw.mix(0x1A1920, ink.wash, 0.55f + 0.45f * hover), 0.95f, 0x121117, 0.95f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5.0f, 0.6f,
                TomeDraw.mix(TomeDraw.mix(0x4A4453, ink.ink, 0.3f), ink.ink, hover), 1.0f);
        p.line(x0 + 8.0f, y0 + 0.8f, x1 - 8.0f, y0 + 0.8f, 0.6f, ink.ink, 0.5f + 0.4f * hover);
        TomeFrame.glyph(p, tab, cx, y0 + 15.0f, 7.0f + hover * 0.6f,
                TomeDraw.mix(ink.ink, ink.glow, hover), 1.0f);
        end(p);
        HudPainter insig = light(graphics);
        insig.glow(cx, y0 + 15.0f, 16.0f, ink.ink, 0.12f + 0.18f * hover);
        end(insig);
        centeredBold(graphics, tome.chapterName(tab), cx, y0 + 27.0f, 1.0f,
                TomeDraw.mix(0xECE5D4, ink.glow, hover), 1.0f);
        // The stat line is fitted to the tile width minus 6 so longer summaries do not spill past
        // the tile.
        centered(graphics, fit(stat, x1 - x0 - 6.0f, TomeDraw.small), cx, y0 + 39.0f,
                TomeDraw.small, 0x928B7D, 1.0f);
        tome.hits.add(id, x0, y0, x1, y1, () -> { tome.click(); tome.openTab(tab); });
    }

    /**
     * Sums attunement the same way as the concept shelf plate, except that a supported entry with
     * no definition adds 6 to the maximum here.
     */
    private Component conceptSummary() {
        int sum = 0;
        int max = 0;
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (!ConceptDeconstructionRegistry.supports(entry.id())) {
                continue;
            }
            max += ConceptDeconstructionRegistry.get(entry.id())
                    .map(value -> value.maxAttunement()).orElse(6);
            if (entry.recorded()) {
                sum += tome.host.conceptLevel(entry.id());
            }
        }
        return Component.m_237110_("codex.fantasyweapons.tome.home.concept_stat", sum, max);
    }

    private Component appearanceSummary() {
        int count = 0;
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (entry.recorded() && WeaponAppearanceRegistry.supports(entry.id())) {
                count++;
            }
        }
        return Component.m_237110_("codex.fantasyweapons.tome.home.appearance_stat", count);
    }

    private Component titleSummary() {
        TitleCatalogPacket titles = tome.titles;
        // Without a title catalogue the tile shows a fixed translated text instead of a count.
        if (titles == null) {
            return Component.m_237115_("codex.fantasyweapons.tome.home.title_stat_unknown");
        }
        // Only titles that count toward the collection enter either number, so unlocked never
        // exceeds total.
        long unlocked = titles.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection)
                .filter(TitleCatalogPacket.Entry::unlocked).count();
        long total = titles.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection).count();
        return Component.m_237110_("codex.fantasyweapons.tome.count", unlocked, total);
    }

    private void drawRecent(GuiGraphics graphics, float y) {
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.recent"),
                338.0f, 578.0f, y, 0xD9B66F);
        y += 12.0f;
        List<CodexArchive.Entry> recent = tome.archive.recent();
        if (recent.isEmpty()) {
            text(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.recent_empty"),
                    346.0f, y + 4.0f, TomeDraw.small, 0x5F5A53, 1.0f);
            return;
        }
        // At most two finds are listed, taken from the front of the archive's recent list, on a
        // 16-unit step.
        for (int i = 0; i < Math.min(2, recent.size()); i++) {
            CodexArchive.Entry entry = recent.get(i);
            String id = "recent:" + entry.id();
            float hover = tome.hits.hover(id);
            float y0 = y + i * 16.0f;
            HudPainter stripe = paint(graphics);
            if (hover > 0.01f) {
                TomeDraw.roundedRect(stripe, 338.0f, y0, 578.0f, y0 + 14.0f, 3.0f,
                        TomeInk.Chapter.ARCHIVE.wash, 0.6f * hover);
            }
            if (tome.archive.unread(entry)) {
                stripe.diamond(341.0f, y0 + 7.0f, 1.8f, 0xE5697E, 1.0f);
            }
            end(stripe);
            TomeDraw.item(graphics, entry.icon(), 352.0f, y0 + 7.0f, 11.0f);
            Component day = Component.m_237110_("codex.fantasyweapons.day", entry.discovery().day());
            float dayW = width(day, TomeDraw.small);
            // The name is fitted to 208 units minus the day label's width, so it stops before the
            // right-aligned day at 576.
            text(graphics, fit(entry.name(), 208.0f - dayW, 1.0f), 362.0f, y0 + 3.0f, 1.0f,
                    TomeDraw.mix(0xC5BDAC, 0xF6DDA0, hover), 1.0f);
            right(graphics, day, 576.0f, y0 + 4.0f, TomeDraw.small, 0x928B7D, 1.0f);
            tome.hits.add(id, 338.0f, y0, 578.0f, y0 + 14.0f, () -> openEntry(entry));
        }
    }

    private void openEntry(CodexArchive.Entry entry) {
        // Jump to the entry with home and its chapter shelf as the back trail.
        tome.click();
        // The entry route starts at index 0, and home and the entry's chapter shelf become the
        // trail that back navigation returns through.
        tome.jump(Route.entry(entry.id(), entry.category(), 0), 1,
                Route.home(), Route.shelf(entry.category()));
    }
}
