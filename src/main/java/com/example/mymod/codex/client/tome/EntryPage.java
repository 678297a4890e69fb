/*
 * Draws one archive entry as an open two-page spread and handles its paging, scrolling, keys and
 * clicks. The constructor resolves the entry and picks one spread from the route index, and
 * drawLeft and drawRight then render that spread: drawLeft switches on its layout and drawRight
 * always shows a text leaf and the pager. Clickable areas are registered with tome.hits during
 * drawing, so a button exists only while its part is drawn each frame. The tome's reveal progress
 * for the entry drives both the line-by-line text reveal and the growing spokes of the set plate.
 * Navigation runs through step and gotoEntry, which move between spreads first and then to
 * neighbouring entries.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * An archive entry page: an artifact plate, a set constellation or a text leaf on the left, a text
 * leaf on the right, with spread paging and links to the neighbouring entries.
 *
 * <p>Unread entries reveal their text line by line; a click on the book finishes the reveal.
 */
final class EntryPage extends TomePage {
    /**
     * Height of one body line; it sets the body layout, the scroll extent and the culling band in
     * drawBody.
     */
    private static final float LINE_H = 11f;
    /**
     * Null when the archive has no entry for the route id; every draw and input method then
     * returns early.
     */
    @Nullable
    private final CodexArchive.Entry entry;
    private final CodexEntryDefinition.SpreadDefinition spread;
    /** Number of spreads in this entry (always ≥1). */
    private final int spreadCount;
    /**
     * Each leaf keeps its own scroll state, so the wheel or the reveal can move one side without
     * the other.
     */
    private final Scroll leftScroll = new Scroll();
    private final Scroll rightScroll = new Scroll();

    EntryPage(Tome tome, Route route) {
        super(tome, route);
        this.entry = tome.archive.get(route.entryId());
        // With no entry there are no spreads, so the page count still comes out as 1 below.
        List<CodexEntryDefinition.SpreadDefinition> spreads =
                entry == null ? List.of() : entry.definition().spreads();
        // Without spreads the entry still shows one page, taken from the fallback definition.
        this.spreadCount = Math.max(1, spreads.size());
        // The route index picks the spread, bounded through Mth.m_14045_ by 0 and the last index;
        // an entry with no spreads gets the first spread of a fallback definition built from its
        // id.
        this.spread = spreads.isEmpty()
                ? CodexEntryDefinition.fallback(route.entryId(), route.entryId()).spreads().get(0)
                : spreads.get(Mth.m_14045_(route.index(), 0, spreads.size() - 1));
    }

    /**
     * Starts the text reveal when the page is shown; the reveal progress later read by drawBody
     * and drawSetPlate comes from this.
     */
    @Override void shown() { if (entry != null) tome.beginReveal(entry); }

    @Override Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                tome.chapterName(route.tab()),
                entry == null ? Component.m_237119_() : entry.name());
    }

    @Override Component headRight() {
        // Shown one-based, so the first of three spreads reads as 1 of 3.
        return Component.m_237110_("codex.fantasyweapons.entry_pages", route.index() + 1, spreadCount);
    }

    @Override Component footLeft() { return Component.m_237119_(); }
    @Override Component footRight() { return Component.m_237119_(); }

    @Override void drawLeft(GuiGraphics graphics) {
        if (entry == null) return;
        switch (spread.layout()) {
            case ARTIFACT -> drawArtifactPlate(graphics);
            case TEXT -> drawTextLeaf(graphics, spread.leftTitleKey(), spread.leftBodyKeys(),
                    62, 302, leftScroll);
            case SET_CONSTELLATION -> drawSetPlate(graphics);
        }
        // Drawn after the layout so the divider and the previous-entry link sit on top of the left
        // page.
        drawPreviousEntryLink(graphics);
    }

    @Override void drawRight(GuiGraphics graphics) {
        if (entry == null) return;
        // An artifact spread with a blank right title falls back to the chronicle heading; other
        // layouts pass their own key, and a blank key there becomes the entry name inside
        // drawTextLeaf.
        String titleKey = spread.layout() == CodexEntryDefinition.Layout.ARTIFACT && spread.rightTitleKey().isBlank()
                ? "codex.fantasyweapons.tome.entry.chronicle"
                : spread.rightTitleKey();
        drawTextLeaf(graphics, titleKey, spread.rightBodyKeys(), 338, 578, rightScroll);
        drawSpreadPager(graphics);
    }

    // ==== A weapon dossier ===========================================================

    private void drawArtifactPlate(GuiGraphics graphics) {
        // The centre of the plate on the left page; the rings, diamond, lodestones and item are
        // all placed around it.
        float cx = 182, cy = 110;
        int ink = rarityInk();
        watermark(graphics, cx, cy, 62, ink);

        // A soft glow behind the item.
        HudPainter bloom = light(graphics);
        // Two layered glows: a wide faint one and a tighter one shifted 2 down, both tinted by
        // rarity.
        bloom.glow(cx, cy, 58, ink, 0.18f);
        bloom.glow(cx, cy + 2, 30, ink, 0.16f);
        end(bloom);

        // The item, ringed by a circle, a turning dashed ring, counter-turning ticks and a slow diamond.
        HudPainter p = paint(graphics);
        // One spin value drives every ring: the dashed ring turns at 1x, the ticks at -1.5x (the
        // other way) and the diamond at 0.5x.
        double spin = time() * 0.006;
        p.circle(cx, cy, 40, 0.6f, ink, 0.45f);
        TomeDraw.dashedRing(p, cx, cy, 46, 0.7f, 40, 0.40f, spin, ink, 0.40f);
        TomeDraw.ticks(p, cx, cy, 33, 35.5f, 24, -spin * 1.5, 0.5f, ink, 0.40f);
        p.diamondOutline(cx, cy, 52, spin * 0.5, 0.5f, ink, 0.18f);
        // Four lodestones on the diamond's vertices.
        for (int i = 0; i < 4; i++) {
            // Same radius 52 and phase spin*0.5 as the diamond outline, so the four marks keep to
            // its vertices as it turns.
            double a = spin * 0.5 + Math.PI / 2 * i;
            float mx = cx + 52 * (float) Math.cos(a), my = cy + 52 * (float) Math.sin(a);
            p.diamond(mx, my, 1.8f, ink, 0.7f);
        }
        end(p);

        // The item's vertical offset comes from time()*0.07 passed through Mth.m_14031_ and scaled
        // by 1.3.
        float bob = Mth.m_14031_(time() * 0.07f) * 1.3f;
        TomeDraw.item(graphics, entry.icon(), cx, cy + bob, 46f);

        // The name fitted to the plate, then the classification line flanked by two small diamonds.
        Component title = fit(entry.name(), 232f, 1.25f);
        // Mythic entries get a red title, and all others gold.
        centeredBold(graphics, title, cx, 164, 1.25f, entry.mythic() ? 0xE5697E : 0xF6DDA0, 1);
        Component seal = classification();
        // The seal's width places the flanking diamonds 7 beyond each end; an 80-wide line puts
        // them at cx-47 and cx+47.
        float sw = width(seal, TomeDraw.small);
        HudPainter caps = paint(graphics);
        caps.diamond(cx - sw * 0.5f - 7, 183.5f, 1.8f, ink, 0.9f);
        caps.diamond(cx + sw * 0.5f + 7, 183.5f, 1.8f, ink, 0.9f);
        end(caps);
        centered(graphics, seal, cx, 180, TomeDraw.small, TomeDraw.mix(ink, 0xECE5D4, 0.35f), 1);

        drawRecord(graphics, 198);
        drawCrossLinks(graphics, 268);
    }

    /**
     * Draws four label and value rows from the discovery record, starting at y and 15 apart;
     * nothing is drawn when the entry has no discovery.
     */
    private void drawRecord(GuiGraphics graphics, float y) {
        var discovery = entry.discovery();
        if (discovery == null) return;
        List<Component[]> rows = List.of(
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.day"),
                        Component.m_237110_("codex.fantasyweapons.day", discovery.day())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.dimension"),
                        dimensionName(discovery.dimensionId())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.biome"),
                        location("biome", discovery.biomeId())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.source"),
                        Component.m_237115_("codex.fantasyweapons.source."
                                + discovery.source().name().toLowerCase(Locale.ROOT))});
        float x0 = 74, x1 = 290;
        // A faint hairline under every row but the last.
        HudPainter rules = paint(graphics);
        // Hairlines are painted in a first pass and the text in a second pass; the last row's rule
        // is drawn with alpha 0, so it stays invisible.
        for (int i = 0; i < rows.size(); i++) {
            float ry = y + i * 15;
            rules.line(x0, ry + 12.5f, x1, ry + 12.5f, 0.5f, 0x4A4453,
                    i == rows.size() - 1 ? 0f : 0.6f);
        }
        end(rules);
        for (int i = 0; i < rows.size(); i++) {
            float ry = y + i * 15;
            text(graphics, rows.get(i)[0], x0, ry + 3, TomeDraw.small, 0x928B7D, 1);
            // The value is right-aligned and fitted into the room left beside its label.
            float label = width(rows.get(i)[0], TomeDraw.small);
            // The value gets the 216-wide row less the label and a 10 gap, so a 40-wide label
            // leaves 166 for the value.
            Component value = fit(rows.get(i)[1], (x1 - x0) - label - 10f, TomeDraw.small);
            right(graphics, value, x1, ry + 3, TomeDraw.small, 0xC5BDAC, 1);
        }
    }

    /** A centred row of cross-link buttons: concept, appearance and entry-specific actions. */
    private void drawCrossLinks(GuiGraphics graphics, float y) {
        // Links are gathered by condition first, so the layout below knows how many buttons share
        // the row.
        List<Link> links = new ArrayList<>();
        ConceptDeconstructionDefinition concept =
                ConceptDeconstructionRegistry.get(entry.id()).orElse(null);
        if (concept != null) {
            links.add(new Link("link:concept", TomeInk.Chapter.CONCEPT, Route.Tab.CONCEPT,
                    Component.m_237110_("codex.fantasyweapons.concept.attunement",
                            tome.host.conceptLevel(entry.id()), concept.maxAttunement()),
                    () -> tome.push(Route.concept(entry.id()))));
        }
        if (WeaponAppearanceRegistry.supports(entry.id())) {
            links.add(new Link("link:appearance", TomeInk.Chapter.APPEARANCE, Route.Tab.APPEARANCE,
                    Component.m_237115_("codex.fantasyweapons.tome.tab.appearance"),
                    () -> tome.push(Route.appearance(entry.id()))));
        }
        // This toggle appears only for that one set entry and only once the host reports the aura
        // unlocked; its label shows the current state.
        if ("fantasyweapons:kings_set".equals(entry.id()) && tome.host.loneKingAuraUnlocked()) {
            boolean on = tome.host.loneKingAuraShown();
            links.add(new Link("link:lone_king", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(on
                            ? "codex.fantasyweapons.tome.entry.lone_king.on"
                            : "codex.fantasyweapons.tome.entry.lone_king.off"),
                    () -> tome.host.toggleLoneKingAura()));
        }
        if ("fantasyweapons:dorias_consecration".equals(entry.id()) && tome.host.doriaSanctuary()) {
            links.add(new Link("link:doria", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_("codex.fantasyweapons.tome.entry.doria"),
                    () -> tome.host.openDoriaResonance()));
        }
        // With no links nothing is drawn and no hit areas are registered.
        if (links.isEmpty()) return;

        float gap = 6f;
        // Buttons share a 224-wide row with 6 gaps, capped at 96 each: two buttons get 96 and a
        // 198 total starting at x=83, three get about 70.7 and fill 224 starting at x=70.
        float w = Math.min(96f, (224f - gap * (links.size() - 1)) / links.size());
        float total = w * links.size() + gap * (links.size() - 1);
        float x = 182 - total * 0.5f;
        for (Link link : links) {
            linkButton(graphics, link, x, y, x + w, y + 20);
            x += w + gap;
        }
    }

    /**
     * Id keys both the hover lookup and the hit area; a null tab makes the button show a halo
     * glyph instead of a tab glyph.
     */
    private record Link(String id, TomeInk.Chapter ink, @Nullable Route.Tab tab, Component label,
                        Runnable action) {}

    /** One chapter-inked cross-link button: glyph, label and chevron. */
    private void linkButton(GuiGraphics graphics, Link link, float x0, float y0, float x1, float y1) {
        // Hover amount h blends the fill, outline, chevron offset and label colour from rest
        // toward the chapter colours.
        float h = tome.hits.hover(link.id());
        TomeInk.Chapter ink = link.ink();
        HudPainter plate = paint(graphics);
        TomeDraw.roundedRect(plate, x0, y0, x1, y1, 4, TomeDraw.mix(0x17161D, ink.wash, 0.6f + 0.4f * h), 0.95f);
        TomeDraw.roundedOutline(plate, x0, y0, x1, y1, 4, 0.6f, TomeDraw.mix(TomeDraw.mix(0x4A4453, ink.ink, 0.5f), ink.ink, h), 1);
        float icon = x0 + 10;
        float cy = (y0 + y1) * 0.5f;
        // A link to a tab carries that tab's glyph; a link without a tab gets a halo.
        if (link.tab() != null) TomeFrame.glyph(plate, link.tab(), icon, cy, 4.5f, ink.ink, 1);
        else TomeGlyphs.halo(plate, icon, cy, 4.8f, ink.ink, 1);
        TomeGlyphs.chevron(plate, x1 - 7f + h * 1.2f, cy, 2.6f, true, ink.ink, 0.5f + 0.5f * h);
        end(plate);
        // The label gets the button width less 30 for the glyph and chevron, starting 19 in from
        // the left edge.
        float room = (x1 - x0) - 30f;
        text(graphics, fit(link.label(), room, TomeDraw.small), x0 + 19, cy - 3, TomeDraw.small,
                TomeDraw.mix(0xC5BDAC, ink.glow, h), 1);
        // The click sound plays before the link's action runs.
        tome.hits.add(link.id(), x0, y0, x1, y1, () -> { tome.click(); link.action().run(); });
    }

    /** Up to four set pieces on the points of a diamond, joined to the centre as the entry is revealed. */
    private void drawSetPlate(GuiGraphics graphics) {
        // Centre of the crest; the four points sit 62 above, right, below and left of it.
        float cx = 182, cy = 170;
        int ink = rarityInk();
        centeredBold(graphics, fit(entry.name(), 232f, 1.25f), cx, 58, 1.25f, 0xF6DDA0, 1);
        centered(graphics, classification(), cx, 76, TomeDraw.small, TomeDraw.mix(ink, 0xECE5D4, 0.35f), 1);
        watermark(graphics, cx, cy, 80, ink);

        // Reveal progress is scaled by 1.4 before easing, so the argument reaches 1 at about 0.71
        // progress.
        float locked = TomeDraw.easeOut(tome.revealProgress(entry) * 1.4f);
        // Four diamond points; the spokes grow from the centre out to them.
        float r = 62;
        float[][] points = {{cx, cy - r}, {cx + r, cy}, {cx, cy + r}, {cx - r, cy}};
        List<ItemStack> pieces = entry.pieces();

        HudPainter star = light(graphics);
        star.glow(cx, cy, 30, ink, 0.25f * locked + 0.05f);
        end(star);

        HudPainter lines = paint(graphics);
        for (int i = 0; i < 4; i++) {
            // Spoke ends are taken from locked between the centre and each point through
            // Mth.m_14179_, and the rim edges fade in with alpha 0.25*locked, so both are hidden
            // at the start.
            float px = Mth.m_14179_(locked, cx, points[i][0]);
            float py = Mth.m_14179_(locked, cy, points[i][1]);
            lines.line(cx, cy, px, py, 0.7f, ink, 0.20f, ink, 0.7f);
            int next = (i + 1) % 4;
            lines.line(points[i][0], points[i][1], points[next][0], points[next][1], 0.5f, ink, 0.25f * locked);
        }
        // Each piece sits on its own dark disc.
        for (int i = 0; i < Math.min(4, pieces.size()); i++) {
            lines.disc(points[i][0], points[i][1], 14, 0x121117, 0.95f);
            lines.circle(points[i][0], points[i][1], 14, 0.6f, ink, 0.4f + 0.5f * locked);
        }
        TomeDraw.sparkle(lines, cx, cy, 6 + locked * 4, time() * 0.010, 0xF6DDA0, 0.95f);
        end(lines);

        // Items are drawn after the painter ends so they sit on top of their discs.
        for (int i = 0; i < Math.min(4, pieces.size()); i++) {
            TomeDraw.item(graphics, pieces.get(i), points[i][0], points[i][1], 18f);
        }

        // The discovery record, under the crest.
        CodexDiscovery discovery = entry.discovery();
        // A one-line record of day and source, fitted to 240; a set entry with no discovery shows
        // no record.
        if (discovery != null) {
            Component record = Component.m_237110_("codex.fantasyweapons.tome.record.line",
                    Component.m_237110_("codex.fantasyweapons.day", discovery.day()),
                    Component.m_237115_("codex.fantasyweapons.source."
                            + discovery.source().name().toLowerCase(Locale.ROOT)));
            centered(graphics, fit(record, 240f, TomeDraw.small), cx, 252, TomeDraw.small, 0x928B7D, 1);
        }
        drawCrossLinks(graphics, 268);
    }

    // ==== A text leaf ===============================================================

    /**
     * A text leaf: a heading, then the scrollable translated body, revealed line by line. When the
     * text leaves enough room below, a watermark fills it.
     */
    private void drawTextLeaf(GuiGraphics graphics, String titleKey, List<String> bodyKeys,
                              float x0, float x1, Scroll scroll) {
        // A blank key, or one that I18n.m_118936_ rejects, falls back to the entry name as the
        // heading.
        Component title = titleKey.isBlank() || !I18n.m_118936_(titleKey)
                ? entry.name() : Component.m_237115_(titleKey);
        // The chapter's mark starts the heading line, with a rule beneath it.
        HudPainter head = paint(graphics);
        // The mark uses the chapter ink, while the later watermark uses the rarity ink.
        head.diamondOutline(x0 + 3, 62, 3, 0, 0.6f, chapter().ink, 0.9f);
        head.diamond(x0 + 3, 62, 1.1f, chapter().ink, 1);
        TomeDraw.leadRule(head, x0, x1, 72.5f, 0xD9B66F, 0.35f);
        end(head);
        bold(graphics, fit(title, x1 - x0 - 12f, 1f), x0 + 11, 58, 1, 0xF6DDA0, 1);

        float bodyTop = 80;
        // drawBody returns where the text stopped, and that measures the free space below.
        float textEnd = drawBody(graphics, bodyKeys, x0, x1, bodyTop, scroll);

        // Enough free space below the text gets a watermark.
        float free = 304f - textEnd;
        // With text ending at 150, free is 154, so the watermark goes at about y=234.7 with size
        // min(56, 67) = 56.
        if (free > 110f) {
            watermark(graphics, (x0 + x1) * 0.5f, textEnd + free * 0.55f,
                    Math.min(56f, free * 0.5f - 10f), rarityInk());
        }
    }

    /** Lays out and scrolls the body; returns the y where the text ended. */
    private float drawBody(GuiGraphics graphics, List<String> keys, float x0, float x1, float top,
                           Scroll scroll) {
        // Each body key becomes one paragraph, with unknown keys replaced by generic text in
        // translatedBody.
        List<Component> paragraphs = new ArrayList<>();
        for (String key : keys) paragraphs.add(translatedBody(key));
        float width = x1 - x0;
        List<FormattedCharSequence> lines =
                paragraphs(paragraphs, width, 1f);
        float viewTop = top;
        float viewBottom = 310;
        float progress = tome.revealProgress(entry);
        // The reveal front runs 1.5 lines past the end, so the last line finishes writing and
        // cools before progress reaches 1; with 10 lines and progress 0.5 it is at 5.75.
        float revealLine = progress * (lines.size() + 1.5f);
        // The scroll target is set only while revealing; after that the reader's own scrolling is
        // left alone.
        if (progress < 1f) {
            // Follow the line being written, keeping it about 60% down the view.
            float want = Math.max(0, revealLine - 1) * LINE_H;
            // Keeps the written line about 60% down the 230-high view, with the overflow of the
            // text beyond the view passed to clampScroll as the limit.
            scroll.target = Tome.clampScroll(want - (viewBottom - viewTop) * 0.6f,
                    lines.size() * LINE_H - (viewBottom - viewTop));
        }
        scroll.begin(graphics, x0, viewTop, x1, viewBottom, lines.size() * LINE_H);

        // Illuminated reveal: each line writes itself, a quill heading the unwritten front.
        float offset = scroll.offset;
        List<float[]> quills = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            float ly = top + i * LINE_H - offset;
            // Lines fully outside the view, allowing one line of slack above, are skipped.
            if (ly < viewTop - LINE_H || ly > viewBottom) continue;
            float written = TomeDraw.clamp01(revealLine - i);
            if (written <= 0f) continue;
            float cool = TomeDraw.clamp01(revealLine - i - 1f);
            int ink = TomeDraw.mix(0xF6DDA0, 0xECE5D4, cool); // fresh ink dries
            if (written < 1f) {
                // The front advances by an eased fraction of the width, and the scissor hides
                // everything to its right.
                float front = x0 + width * TomeDraw.ease(written);
                tome.canvas.scissor(graphics, x0 - 1, ly - 1, front, ly + LINE_H);
                TomeDraw.text(graphics, font, lines.get(i), x0, ly, 1,
                        TomeDraw.argb(ink, 1), false);
                tome.canvas.unscissor(graphics);
                // Records the nib position (front, line middle) and the line's progress so the
                // glow pass can draw after all text.
                quills.add(new float[]{front, ly + 4, written});
            } else {
                TomeDraw.text(graphics, font, lines.get(i), x0, ly, 1,
                        TomeDraw.argb(ink, 1), false);
            }
        }
        if (!quills.isEmpty()) {
            // A glowing nib at each writing front.
            HudPainter nibs = light(graphics);
            for (float[] quill : quills) {
                // The pulse peaks at 1 halfway through a line and falls to 0 at its start and end.
                float pulse = 1 - Math.abs(quill[2] * 2 - 1);
                nibs.glow(quill[0], quill[1], 9, 0xD9B66F, 0.35f + 0.3f * pulse);
                TomeDraw.sparkle(nibs, quill[0], quill[1], 3, time() * 0.2, 0xF6DDA0, 0.9f);
            }
            end(nibs);
        }
        scroll.end(graphics);
        // The end of the text on screen, capped at the view bottom, so a long or scrolled body
        // reports 310.
        return Math.min(viewBottom, top + lines.size() * LINE_H - offset);
    }

    /**
     * A missing key becomes generic lore text for keys ending in .lore, and generic mechanics text
     * for any other key.
     */
    private Component translatedBody(String key) {
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        return Component.m_237115_(key.endsWith(".lore")
                ? "codex.fantasyweapons.generic.lore"
                : "codex.fantasyweapons.generic.mechanics");
    }


    private void drawPreviousEntryLink(GuiGraphics graphics) {
        // The divider is drawn even when there is no previous entry; only the link depends on one.
        CodexArchive.Entry previous = tome.archive.neighbour(entry, -1);
        HudPainter divider = paint(graphics);
        TomeDraw.rule(divider, 162, 202, 327, 0x4A4453, 0.9f, true);
        end(divider);
        if (previous == null) return;
        float h = tome.hits.hover("entry:prev");
        Component label = fit(previous.name(), 78f, TomeDraw.small);
        HudPainter glyph = paint(graphics);
        TomeGlyphs.chevron(glyph, 64 - h, 327, 3, false, TomeDraw.mix(0x928B7D, 0xD9B66F, h), 1);
        end(glyph);
        text(graphics, label, 70, 324, TomeDraw.small, TomeDraw.mix(0x928B7D, 0xF6DDA0, h), 1);
        // The hit area covers the chevron and the fitted label, from 58 to 12 past the label's
        // end, and carries its own tooltip.
        tome.hits.add("entry:prev", 58, 320, 72 + width(label, TomeDraw.small), 334,
                () -> gotoEntry(previous, -1, false),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.entry.previous")));
    }

    /**
     * Draws one pip per spread, centred at 458 and 7 apart, with chevrons beyond them and the
     * next-entry link at the right edge.
     */
    private void drawSpreadPager(GuiGraphics graphics) {
        float cx = 458, y = 327;
        float gap = 7;
        // With three spreads startX is 451, giving pips at 451, 458 and 465.
        float startX = cx - gap * (spreadCount - 1) * 0.5f;
        HudPainter pips = paint(graphics);
        for (int i = 0; i < spreadCount; i++) {
            float px = startX + gap * i;
            boolean current = i == route.index();
            String id = "spread:" + i;
            float h = current ? 0 : tome.hits.hover(id);
            if (current) pips.diamond(px, y, 2.6f, chapter().ink, 1);
            else pips.diamondOutline(px, y, 2.2f, 0, 0.6f, TomeDraw.mix(0x928B7D, chapter().ink, h), 1);
            // A per-iteration copy for the lambda; it hides the spread field inside the loop.
            int spread = i;
            // The current pip has no hit area; the direction handed to replace follows whether the
            // target lies after or before the current spread.
            if (!current) tome.hits.add(id, px - 3.5f, y - 5, px + 3.5f, y + 5,
                    () -> tome.replace(Route.entry(entry.id(), entry.category(), spread),
                            spread > route.index() ? 1 : -1));
        }

        // The chevrons stay live at the first or last spread when a neighbouring entry exists,
        // since step then moves to that entry.
        boolean before = route.index() > 0 || tome.archive.neighbour(entry, -1) != null;
        boolean after = route.index() < spreadCount - 1
                || tome.archive.neighbour(entry, 1) != null;
        // The chevrons sit 12 beyond the outer pips, at 439 and 477 for three spreads.
        float span = gap * (spreadCount - 1) * 0.5f + 12;
        float bh = before ? tome.hits.hover("spread:prev") : 0;
        float nh = after ? tome.hits.hover("spread:next") : 0;
        // A chevron with nowhere to go is drawn greyed and gets no hit area.
        TomeGlyphs.chevron(pips, cx - span - bh, y, 3.4f, false,
                before ? TomeDraw.mix(0x928B7D, chapter().ink, bh) : 0x4A4453, 1);
        TomeGlyphs.chevron(pips, cx + span + nh, y, 3.4f, true,
                after ? TomeDraw.mix(0x928B7D, chapter().ink, nh) : 0x4A4453, 1);
        end(pips);
        if (before) tome.hits.add("spread:prev", cx - span - 7, y - 7, cx - span + 6, y + 7,
                () -> step(-1));
        if (after) tome.hits.add("spread:next", cx + span - 6, y - 7, cx + span + 7, y + 7,
                () -> step(1));

        CodexArchive.Entry neighbour = tome.archive.neighbour(entry, 1);
        if (neighbour == null) return;
        float h = tome.hits.hover("entry:next");
        Component label = fit(neighbour.name(), 78f, TomeDraw.small);
        float w = width(label, TomeDraw.small);
        HudPainter glyph = paint(graphics);
        TomeGlyphs.chevron(glyph, 576 + h, y, 3, true, TomeDraw.mix(0x928B7D, 0xD9B66F, h), 1);
        end(glyph);
        // The label is right-aligned to end at 570, to the left of the chevron.
        text(graphics, label, 570 - w, 324, TomeDraw.small, TomeDraw.mix(0x928B7D, 0xF6DDA0, h), 1);
        tome.hits.add("entry:next", 568 - w, 320, 582, 334, () -> gotoEntry(neighbour, 1, false),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.entry.next")));
    }

    /**
     * Moves one spread; past either end it moves to the neighbouring entry instead, and it does
     * nothing when there is none.
     */
    private void step(int direction) {
        int next = route.index() + direction;
        if (next >= 0 && next < spreadCount) {
            tome.replace(Route.entry(entry.id(), entry.category(), next), direction);
            return;
        }
        CodexArchive.Entry neighbour = tome.archive.neighbour(entry, direction);
        // Stepping back lands on the previous entry's last spread, so the two entries read as one
        // continuous book.
        if (neighbour != null) gotoEntry(neighbour, direction, direction < 0);
    }

    private void gotoEntry(CodexArchive.Entry target, int direction, boolean atEnd) {
        // Max guards entries with no spreads, giving index 0 rather than -1.
        int index = atEnd ? Math.max(0, target.definition().spreads().size() - 1) : 0;
        Route next = Route.entry(target.id(), target.category(), index);
        // Within the same category the route is replaced in place with a turning direction.
        if (target.category() == entry.category()) {
            tome.replace(next, direction);
            return;
        }
        // An entry in another category is reached through a jump via home and its shelf.
        tome.jump(next, direction, Route.home(), Route.shelf(target.category()));
    }

    // ==== Interactions ===============================================================

    @Override boolean keyPressed(int key) {
        // Keys 263 and 262 step one spread; the other pairs skip whole entries and open them at
        // their first spread.
        if (entry == null) return false;
        switch (key) {
            case 263 -> step(-1);
            case 262 -> step(1);
            case 264, 267 -> { // Down / PageDown — skip to the next entry
                CodexArchive.Entry n = tome.archive.neighbour(entry, 1);
                if (n != null) gotoEntry(n, 1, false);
            }
            case 265, 266 -> { // Up / PageUp
                CodexArchive.Entry n = tome.archive.neighbour(entry, -1);
                if (n != null) gotoEntry(n, -1, false);
            }
            default -> { return false; }
        }
        // Handled keys report true even when there was no neighbour to go to.
        return true;
    }

    @Override boolean scrolled(float mx, float my, double delta) {
        if (entry == null) return false;
        // A scrollable leaf takes the wheel; otherwise the wheel turns the spread.
        if (leftScroll.scrolled(mx, my, delta) || rightScroll.scrolled(mx, my, delta)) return true;
        // A negative delta steps forward and a positive delta steps back; the wheel is always
        // taken here.
        step(delta < 0 ? 1 : -1);
        return true;
    }

    @Override boolean clickedBeforeHits(float mx, float my) {
        // Only acts on an unread entry whose reveal is the one running in the tome.
        if (entry == null || !tome.archive.unread(entry) || !tome.revealing.equals(entry.id())) return false;
        // A click anywhere on the open book finishes the reveal.
        if (mx < 44 || mx > 596 || my < 24 || my > 338) return false;
        tome.finishReveal(entry);
        return true;
    }

    private int rarityInk() {
        return entry != null && entry.mythic() ? 0xE5697E : 0xD9B66F;
    }

    private Component classification() {
        return Component.m_237110_("codex.fantasyweapons.entry_classification",
                Component.m_237115_(entry.category().labelTranslationKey()),
                Component.m_237115_("codex.fantasyweapons.rarity."
                        + (entry.mythic() ? "mythic" : "legendary")));
    }

    /**
     * A parsed id looks up a mod-specific key built from its namespace and path; otherwise it uses
     * the generic location name.
     */
    private static Component dimensionName(String id) {
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        // An id that does not parse is shown as it stands.
        if (parsed == null) return Component.m_237113_(id);
        String key = "codex.fantasyweapons.tome.dimension." + parsed.m_135827_() + "." + parsed.m_135815_();
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        return location("dimension", id);
    }

    private static Component location(String type, String id) {
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        if (parsed == null) return Component.m_237113_(id);
        // The key for the type and id is built through Util.m_137492_, and I18n.m_118936_ decides
        // whether it is used.
        String key = Util.m_137492_(type, parsed);
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        // Without a translation the path is made readable, so dark_forest becomes "Dark forest";
        // the namespace is dropped.
        String path = parsed.m_135815_().replace('_', ' ');
        // An empty path leaves nothing to capitalise, so the raw id is shown.
        if (path.isEmpty()) return Component.m_237113_(id);
        return Component.m_237113_(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }
}
