/*
 * Renders the titles chapter of the codex from the catalogue snapshot in tome.titles. shown() asks
 * the host for that snapshot with an OPEN action, and both pages redraw from whatever copy is
 * cached; until one exists, the left page shows a loading message and the right page an animated
 * skeleton. The focused title id is the state the two pages share: row clicks and the up/down keys
 * move it through focus(), which stamps focusAt so the nameplate glow and the author ink animation
 * restart, and resets the detail scroll. Buttons send EQUIP, ENABLE_AUTO and HIDE actions back
 * through tome.host.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.title.AuthorTitleStyle;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Codex page for titles: the left page shows a nameplate preview of the
 * focused title with its description, unlock condition and an equip button;
 * the right page lists the catalogue with collection progress and the
 * auto / hide actions. The author title writes itself in ink each time it
 * gains focus.
 */
final class TitlePage extends TomePage {

    /**
     * Row geometry shared by drawRight, drawSkeleton and keyPressed. Each row takes ROW_H +
     * ROW_GAP = 27 units of content height, so the 200-unit window between LIST_TOP and
     * LIST_BOTTOM shows about seven and a half rows.
     */
    private static final float ROW_H = 24f;
    private static final float ROW_GAP = 3f;
    private static final float LIST_TOP = 86f;
    private static final float LIST_BOTTOM = 286f;

    /**
     * Scrolls the catalogue on the right page; keyPressed moves its target so the focused row
     * stays visible.
     */
    private final Scroll listScroll = new Scroll();
    /**
     * Scrolls the description and unlock hint on the left page, and is reset whenever focus moves
     * to another title.
     */
    private final Scroll detailScroll = new Scroll();
    /** The title shown on the left page. */
    private String focused = "";
    /**
     * Time of the last catalogue request. drawLeft shows the loading text for 40 time units after
     * it while no snapshot exists, and the empty text after that.
     */
    private float requestedAt;
    /** When focus last moved — the nameplate inks itself open from here. */
    private float focusAt = -100f;

    TitlePage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    void shown() {
        // Request the catalogue; rendering uses the cached reply.
        this.requestedAt = tome.time;
        // The id is blank because OPEN is not about a single title.
        tome.host.titleAction(TitleScreenAction.OPEN, "");
    }

    private @Nullable TitleCatalogPacket snapshot() {
        return tome.titles;
    }

    /**
     * Linear search by id. It returns null when there is no snapshot, when the id is blank, or
     * when nothing matches, so a focused id that is missing from a newer catalogue falls through
     * to the defaults in focusedEntry.
     */
    private @Nullable TitleCatalogPacket.Entry entry(String id) {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null || id.isBlank()) {
            return null;
        }
        for (TitleCatalogPacket.Entry entry : snapshot.entries()) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private @Nullable TitleCatalogPacket.Entry focusedEntry() {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null) {
            return null;
        }
        TitleCatalogPacket.Entry focused = entry(this.focused);
        if (focused != null) {
            return focused;
        }
        // Open on the effective title, else the first unlocked one,
        // else whatever the catalogue leads with.
        String initial = !snapshot.effectiveTitleId().isBlank() ? snapshot.effectiveTitleId() : "";
        TitleCatalogPacket.Entry pick = entry(initial);
        if (pick == null) {
            pick = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::unlocked).findFirst()
                    .orElse(snapshot.entries().isEmpty() ? null : snapshot.entries().get(0));
        }
        // The default pick is stored without touching focusAt, so opening on it does not restart
        // the focus animations.
        if (pick != null) {
            this.focused = pick.id();
        }
        return pick;
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.TITLES));
    }

    @Override
    Component headRight() {
        return Component.m_237115_("gui.fantasyweapons.title_catalog.title");
    }

    // -- left: nameplate + description + equip --------------------------------

    @Override
    void drawLeft(GuiGraphics graphics) {
        TitleCatalogPacket.Entry entry = focusedEntry();
        if (entry == null) {
            // Distinguishes a reply still in flight from a catalogue that arrived empty or without
            // a usable entry.
            boolean listening = snapshot() == null && time() - requestedAt < 40f;
            centered(graphics,
                    Component.m_237115_(listening ? "codex.fantasyweapons.tome.titles.loading"
                            : "gui.fantasyweapons.title_catalog.empty"),
                    182f, 170f, TomeDraw.small, 0x928B7D, 1f);
            return;
        }

        // The nameplate.
        drawNameplate(graphics, entry, 58f);

        // Description.
        float sy = 148f;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.description"), 62f, 302f, sy,
                chapter().ink);
        List<FormattedCharSequence> desc = TomeDraw.wrap(font, entry.description(), 232f, 1f);
        List<FormattedCharSequence> hint = TomeDraw.wrap(font, entry.unlockHint(), 232f, 1f);
        float lineH = 11f;
        // Content height for the detail scroll: 11 units per wrapped line, plus 26 for the 8-unit
        // gap and 14-unit label step between the blocks. Example: 3 description lines and 2 hint
        // lines give 33 + 26 + 22 = 81.
        float total = desc.size() * lineH + 26f + hint.size() * lineH;
        detailScroll.begin(graphics, 70f, sy + 14f, 302f, 280f, total);

        // Drawing is offset by the scroll amount, and every draw must sit between begin and end so
        // it is clipped to the detail area.
        float y = sy + 14f - detailScroll.offset;
        for (FormattedCharSequence line : desc) {
            TomeDraw.text(graphics, font, line, 70f, y, 1f,
                    TomeDraw.argb(entry.unlocked() ? 0xECE5D4 : 0x928B7D, 1f), false);
            y += lineH;
        }
        y += 8f;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.unlock_condition"),
                70f, 302f, y, 0x928B7D);
        y += 14f;
        for (FormattedCharSequence line : hint) {
            TomeDraw.text(graphics, font, line, 70f, y, 1f, TomeDraw.argb(0xC5BDAC, 1f), false);
            y += lineH;
        }
        detailScroll.end(graphics);

        // Equip footer.
        TitleCatalogPacket snapshot = snapshot();
        // The snapshot cannot be null here because focusedEntry only returns an entry when a
        // snapshot exists. A title counts as worn only in manual mode, so in auto mode the equip
        // button stays enabled even for the title in use.
        boolean worn = !snapshot.autoMode() && entry.id().equals(snapshot.selectedTitleId());
        boolean unlocked = entry.unlocked();
        Component label = Component.m_237115_(worn ? "codex.fantasyweapons.tome.titles.wearing"
                : unlocked ? "gui.fantasyweapons.title_catalog.equip"
                : "gui.fantasyweapons.title_catalog.locked");
        button(graphics, "title:equip", 62f, 290f, 302f, 308f, label,
                ButtonStyle.PRIMARY, unlocked && !worn,
                () -> tome.host.titleAction(TitleScreenAction.EQUIP, entry.id()), List.of());
    }

    private void drawNameplate(GuiGraphics graphics, TitleCatalogPacket.Entry entry, float top) {
        TomeInk.Chapter ink = chapter();
        float cx = 182f;
        float x0 = 62f;
        float x1 = 302f;
        float y1 = top + 80f;
        // The mask drops the alpha byte of the title colour; locked titles use the muted grey
        // instead.
        int colour = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;

        // A glow in the title's colour fades in under the plate after focus moves.
        float focus = TomeDraw.easeOut((time() - focusAt) / 8f);
        HudPainter light = light(graphics);
        light.glow(cx, top + 30f, 90f, 26f, colour, 0.16f * focus, 0f);
        end(light);

        // The plate: dark slate, a border, corner brackets.
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, x0, top, x1, y1, 6f, 0x131219, 0.95f, 0x0D0C11, 0.95f);
        TomeDraw.roundedOutline(p, x0, top, x1, y1, 6f, 0.6f,
                TomeDraw.mix(0x4A4453, ink.ink, 0.4f), 1f);
        TomeDraw.brackets(p, x0 + 5f, top + 5f, x1 - 5f, y1 - 5f, 7f, 0.6f, ink.ink, 0.6f);
        // A hairline above the status.
        p.line(x0 + 16f, y1 - 18f, x1 - 16f, y1 - 18f, 0.5f, 0x4A4453, 0.8f);

        // A dark backing behind the bearer's name.
        TomeDraw.roundedRect(p, cx - 26f, top + 43f, cx + 26f, top + 55f, 2f, 0x000000, 0.35f);

        // The seal in the plate's corner for unlocked titles, a padlock otherwise.
        if (entry.unlocked()) {
            p.disc(x1 - 20f, top + 20f, 9f, ink.wash, 1f);
            p.circle(x1 - 20f, top + 20f, 9f, 0.8f, ink.ink, 0.9f);
            p.circle(x1 - 20f, top + 20f, 6.5f, 0.5f, ink.ink, 0.6f);
            p.diamond(x1 - 20f, top + 20f, 2.5f, ink.glow, 1f);
        } else {
            TomeGlyphs.padlock(p, x1 - 20f, top + 19f, 5f, true, 0x5F5A53, 1f);
        }
        end(p);

        text(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.preview"), x0 + 10f, top + 8f,
                TomeDraw.small, 0x928B7D, 1f);

        // A locked author title falls back to the plain bracketed form, like any other title.
        boolean author = isAuthor(entry) && entry.unlocked();
        Component shown = author
                ? AuthorTitleStyle.decorateResolved(TomeDraw.plain(entry.name()).getString())
                : Component.m_237113_("【").m_7220_(TomeDraw.plain(entry.name())).m_130946_("】");

        // The 1.5 scale is kept only while the name fits in 220 units, inside the plate's 240-unit
        // width.
        float scale = width(shown, 1.5f) > 220f ? 1f : 1.5f;
        float ty = top + 28f - (1f - focus) * 3f;

        if (author) {
            drawAuthorInk(graphics, shown, cx, ty, scale, focus);
        } else if (entry.bold()) {
            centeredBold(graphics, shown, cx, ty, scale, colour, focus);
        } else {
            centered(graphics, shown, cx, ty, scale, colour, focus);
        }

        // The bearer's name under it.
        String player = tome.minecraft.m_91094_() == null ? "Player"
                : tome.minecraft.m_91094_().m_92546_();
        // The bearer's name sits on the dark backing drawn at top + 43 to top + 55.
        centered(graphics, Component.m_237113_(player), cx, top + 45.5f, 1f, 0xFFFFFF, 0.9f);

        // Status, beneath the plate's ruled line.
        Component status = Component.m_237115_(entry.unlocked()
                ? (entry.active() ? "gui.fantasyweapons.title_catalog.active"
                : "gui.fantasyweapons.title_catalog.unlocked")
                : "gui.fantasyweapons.title_catalog.locked");
        // The status colour matches the list rows: green when active, chapter ink when unlocked,
        // dim grey when locked.
        centered(graphics, status, cx, y1 - 13f, TomeDraw.small,
                entry.active() ? 0x8FD6A6 : (entry.unlocked() ? ink.ink : 0x5F5A53), 1f);
    }

    /** The author title gets its own ink-writing treatment. */
    private static boolean isAuthor(TitleCatalogPacket.Entry entry) {
        return "author".equals(entry.id());
    }

    /**
     * Draws the author title as if being written: an underline stroke travels
     * left to right with a glowing nib, then a blinking caret stays beyond the
     * finished name. The bold lettering is drawn over it in white. The drawing
     * is timed from {@link #focusAt}.
     */
    private void drawAuthorInk(GuiGraphics graphics, Component shown, float cx, float y, float scale,
            float alpha) {
        float w = width(shown, scale);
        float x0 = cx - w * 0.5f;
        // The stroke starts shortly after focus moves, then travels the name.
        float draw = TomeDraw.easeOut(Mth.m_14036_((time() - focusAt - 4f) / 22f, 0f, 1f));
        // The underline sits 10 units per unit of scale below the text top.
        float baseline = y + 10f * scale;
        float x1 = x0 + w * draw;

        // The stroke leaves a hairline underline behind it.
        HudPainter p = paint(graphics);
        p.line(x0, baseline, x1, baseline, 0.6f, 0xF1D59A, 0.55f * alpha);
        end(p);

        // A glowing nib while the line draws, a blinking caret once the name is written.
        HudPainter light = light(graphics);
        if (draw < 1f) {
            light.glow(x1, baseline, 6f, 0xF1D59A, 0.5f * alpha);
        } else {
            // The caret blinks on a 20-unit period: visible for 11 units, hidden for 9.
            float blink = (time() % 20f) < 11f ? 1f : 0f;
            light.line(x0 + w + 2f, y - 1f, x0 + w + 2f, baseline - 1f, 0.8f, 0xF1D59A,
                    0.85f * blink * alpha);
        }
        end(light);

        // The letters themselves fade in on the same beat.
        centeredBold(graphics, shown, cx, y, scale, 0xFFFFFF, alpha);
    }

    // -- right: the catalogue --------------------------------------------------

    @Override
    void drawRight(GuiGraphics graphics) {
        TitleCatalogPacket snapshot = snapshot();
        TomeInk.Chapter ink = chapter();

        if (snapshot == null) {
            drawSkeleton(graphics);
            return;
        }

        // Only entries flagged as counting toward the collection enter the fraction, so other
        // titles can be listed without affecting progress.
        long unlocked = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection)
                .filter(TitleCatalogPacket.Entry::unlocked).count();
        long total = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection).count();

        // Progress: a ring that fills with the share of collection titles unlocked.
        HudPainter p = paint(graphics);
        float ringX = 352f;
        float ringY = 69f;
        p.circle(ringX, ringY, 12f, 1.6f, 0x2A2832, 1f);
        // Skipping the arc when total is 0 avoids dividing by zero. The arc starts at the top
        // (-π/2) and sweeps 2π · unlocked / total; for example, 3 of 12 gives a quarter circle.
        if (total > 0) {
            p.ring(ringX, ringY, 12f, 1.8f, -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 2 * unlocked / total, ink.ink, 1f);
        }
        TomeGlyphs.banner(p, ringX, ringY, 5.5f, ink.glow, 1f);
        end(p);
        bold(graphics,
                Component.m_237110_("gui.fantasyweapons.title_catalog.progress", unlocked, total),
                370f, 60f, 1f, 0xECE5D4, 1f);

        // Mode chip.
        Component mode = Component.m_237115_(snapshot.autoMode()
                ? "gui.fantasyweapons.title_catalog.mode.auto"
                : (snapshot.effectiveTitleId().isBlank()
                ? "gui.fantasyweapons.title_catalog.mode.hidden"
                : "gui.fantasyweapons.title_catalog.mode.manual"));
        // Manual mode with a blank effective title is reported as hidden.
        chip(graphics, mode, 370f, 71f, snapshot.autoMode() ? 0x8FD6A6 : ink.ink, snapshot.autoMode());

        // The catalogue list.
        List<TitleCatalogPacket.Entry> entries = snapshot.entries();
        // The scroll is given the full content height, 27 units per entry.
        listScroll.begin(graphics, 338f, LIST_TOP, 574f, LIST_BOTTOM,
                entries.size() * (ROW_H + ROW_GAP));
        for (int i = 0; i < entries.size(); i++) {
            float y = LIST_TOP + i * (ROW_H + ROW_GAP) - listScroll.offset;
            // Rows more than 2 units outside the window are skipped entirely.
            if (y + ROW_H < LIST_TOP - 2f || y > LIST_BOTTOM + 2f) {
                continue;
            }
            // A row is live only when it lies within 4 units of the window, so rows that are drawn
            // but clipped cannot be hovered or clicked. Example: a row at y = 80 is drawn but not
            // live, because live needs y ≥ 82.
            boolean live = y >= LIST_TOP - 4f && y + ROW_H <= LIST_BOTTOM + 4f;
            row(graphics, snapshot, entries.get(i), 338f, y, 574f, y + ROW_H,
                    live);
        }
        listScroll.end(graphics);

        // Auto / hide — quiet outline actions under the list.
        float by = 292f;
        float half = 117f;
        // Auto is enabled only when auto mode is off. Hide is enabled while in auto mode or while
        // a manual title is selected. The two buttons split 338..578 with a 6-unit gap.
        button(graphics, "title:auto", 338f, by, 338f + half, by + 16f,
                Component.m_237115_("gui.fantasyweapons.title_catalog.auto"), ButtonStyle.OUTLINE,
                !snapshot.autoMode(), () -> tome.host.titleAction(TitleScreenAction.ENABLE_AUTO, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.auto.tooltip")));
        button(graphics, "title:hide", 338f + half + 6f, by, 578f, by + 16f,
                Component.m_237115_("gui.fantasyweapons.title_catalog.hide"), ButtonStyle.OUTLINE,
                snapshot.autoMode() || !snapshot.selectedTitleId().isBlank(),
                () -> tome.host.titleAction(TitleScreenAction.HIDE, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.hide.tooltip")));
    }

    private void row(GuiGraphics graphics, TitleCatalogPacket snapshot, TitleCatalogPacket.Entry entry,
            float x0, float y0, float x1, float y1, boolean live) {
        TomeInk.Chapter ink = chapter();
        // The same key is used for the hover lookup and the click target registered below.
        String key = "title:" + entry.id();
        float hover = live ? tome.hits.hover(key) : 0f;
        boolean focused = entry.id().equals(this.focused);
        // In the list, worn follows the effective title, whereas the equip footer checks the
        // selected title in manual mode.
        boolean worn = entry.id().equals(snapshot.effectiveTitleId());
        int colour = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;

        // Row background, tinted by focus or hover.
        HudPainter p = paint(graphics);
        // A focused row gets a strong wash; other rows blend toward the wash by half their hover
        // amount.
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 4f,
                focused ? TomeDraw.mix(0x1C1A22, ink.wash, 0.9f) : TomeDraw.mix(0x17161C, ink.wash, 0.5f * hover), 0.95f);
        if (focused) {
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 4f, 0.6f, ink.ink, 0.8f);
            p.line(x0 + 1f, y0 + 4f, x0 + 1f, y1 - 4f, 1.6f, ink.ink, 1f);
        }

        // A colour-coded stub on the left edge — each title's colour.
        if (entry.unlocked()) {
            p.diamond(x0 + 9f, (y0 + y1) * 0.5f, 2.4f, colour, 1f);
        } else {
            TomeGlyphs.padlock(p, x0 + 9f, (y0 + y1) * 0.5f - 0.5f, 3f, true, 0x5F5A53, 1f);
        }
        if (worn) {
            // The effective title keeps a slow pulse at the right end.
            float breathe = 0.6f + 0.4f * Mth.m_14031_(time() * 0.12f);
            p.disc(x1 - 9f, (y0 + y1) * 0.5f, 2.4f, 0x8FD6A6, breathe);
        }
        end(p);

        Component name = TomeDraw.plain(entry.name());
        if (isAuthor(entry) && entry.unlocked()) {
            // In the list the author title is shown as a static gradient.
            text(graphics, AuthorTitleStyle.gradient(name.getString()), x0 + 17f, y0 + 4f, 1f, 0xFFFFFF, 1f);
        } else if (entry.bold() && entry.unlocked()) {
            // Names are fitted to the row width minus 80 units; the author gradient is drawn
            // unfitted.
            bold(graphics, fit(name, x1 - x0 - 80f, 1f), x0 + 17f, y0 + 4f, 1f, colour, 1f);
        } else {
            text(graphics, fit(name, x1 - x0 - 80f, 1f), x0 + 17f, y0 + 4f, 1f, colour, 1f);
        }

        Component status = Component.m_237115_(entry.unlocked()
                ? (entry.active() ? "gui.fantasyweapons.title_catalog.active"
                : "gui.fantasyweapons.title_catalog.unlocked")
                : "gui.fantasyweapons.title_catalog.locked");
        text(graphics, status, x0 + 17f, y0 + 14.5f, TomeDraw.small,
                entry.active() ? 0x8FD6A6 : (entry.unlocked() ? 0x928B7D : 0x5F5A53), 1f);

        // Only live rows register a click, and the click focuses that title.
        if (live) {
            tome.hits.add(key, x0, y0, x1, y1, () -> focus(entry.id()));
        }
    }

    private void drawSkeleton(GuiGraphics graphics) {
        HudPainter p = paint(graphics);
        // Seven placeholder rows. Each carries a 40-unit highlight band sweeping across a 36-unit
        // period, with each row offset by 3 units so the bands stagger. Example: at sweep 0.5, s0
        // = 458 and the band covers 418..458, clipped to 338..574.
        for (int i = 0; i < 7; i++) {
            float y = LIST_TOP + i * (ROW_H + ROW_GAP);
            TomeDraw.roundedRect(p, 338f, y, 574f, y + ROW_H, 4f, 0x15141A, 0.9f);
            float sweep = ((time() + i * 3f) % 36f) / 36f;
            float s0 = 338f + 240f * sweep;
            p.rectH(Math.max(338f, s0 - 40f), y + 1f, Math.min(574f, s0),
                    y + ROW_H - 1f, chapter().ink, 0f, chapter().ink, 0.06f);
        }
        end(p);
    }

    private void focus(String id) {
        // Refocusing the same title is ignored, so repeated clicks neither replay the click sound
        // nor restart the animations.
        if (id.equals(this.focused)) {
            return;
        }
        tome.click();
        this.focused = id;
        this.focusAt = time();
        detailScroll.reset();
    }

    @Override
    boolean scrolled(float mx, float my, double delta) {
        // The list gets the scroll first; the detail area sees it only if the list did not consume
        // it.
        return listScroll.scrolled(mx, my, delta) || detailScroll.scrolled(mx, my, delta);
    }

    @Override
    boolean keyPressed(int key) {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null || snapshot.entries().isEmpty()) {
            return false;
        }
        int step = key == GLFW.GLFW_KEY_UP ? -1 : (key == GLFW.GLFW_KEY_DOWN ? 1 : 0);
        if (step == 0) {
            return false;
        }
        List<TitleCatalogPacket.Entry> entries = snapshot.entries();
        // If the focused id is not in the list, the step starts from index 0.
        int at = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id().equals(focused)) {
                at = i;
            }
        }
        // The target index is bounded to the list, so stepping past either end stays on the first
        // or last entry.
        int next = Mth.m_14045_(at + step, 0, entries.size() - 1);
        focus(entries.get(next).id());
        // Keep the focused row on screen.
        float rowTop = next * (ROW_H + ROW_GAP);
        float view = LIST_BOTTOM - LIST_TOP;
        if (rowTop < listScroll.target) {
            listScroll.target = rowTop;
        }
        if (rowTop + ROW_H > listScroll.target + view) {
            listScroll.target = rowTop + ROW_H - view;
        }
        return true;
    }
}
