/*
 * Draws one archive category's index as tiles in three columns. The constructor takes the category
 * from the route and loads its entry list once. Each spread holds 21 tiles: the first 9 sit on the
 * left leaf under a plate showing progress and unread counts, and the next 12 fill the right leaf.
 * The pager arrows, key presses and scrolling all go through turn, which keeps the spread in range
 * and replaces the route. Clicking a tile pushes that entry's route.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A category index: the entries of one archive category as a grid of tiles, three columns wide, across
 * both leaves of each spread, with a plate heading the left leaf and a pager when there is more than
 * one spread.
 */
final class ShelfPage extends TomePage {

    /** Tile metrics. */
    static final float TILE_GAP = 6f;
    static final float TILE_H = 58f;
    static final int COLUMNS = 3;
    /** Rows of tiles on each leaf. */
    static final int LEFT_ROWS = 3;
    static final int RIGHT_ROWS = 4;
    /**
     * 3 × (3 + 4) = 21 tiles per spread.
     */
    static final int PER_SPREAD = COLUMNS * (LEFT_ROWS + RIGHT_ROWS);

    private final CodexCategory category;
    private final List<CodexArchive.Entry> entries;

    ShelfPage(Tome tome, Route route) {
        super(tome, route);
        this.category = route.category();
        this.entries = tome.archive.chapter(category);
    }

    private int spreads() {
        // Ceiling division with a floor of one: an empty category still has 1 spread, and 22
        // entries give (22 + 20) / 21 = 2.
        return Math.max(1, (entries.size() + PER_SPREAD - 1) / PER_SPREAD);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(route.tab()));
    }

    @Override
    Component headRight() {
        // Shown one-based, so spread index 0 reads as 1.
        return Component.m_237110_("codex.fantasyweapons.tome.shelf.head", route.index() + 1, spreads());
    }

    @Override
    Component footRight() {
        // Returns an empty component when there are several spreads and null otherwise.
        return spreads() > 1 ? Component.m_237119_() : null;
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        drawPlate(graphics);
        int first = route.index() * PER_SPREAD;
        layoutTiles(graphics, first, 62f, 124f, LEFT_ROWS);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        // The right leaf continues after the left leaf's 9 tiles, so spread 1 starts at 21 + 9 =
        // 30.
        int first = route.index() * PER_SPREAD + LEFT_ROWS * COLUMNS;
        // Clamped to 0..12. With 25 entries, spread 0 gets min(12, 16) = 12 tiles, and spread 1's
        // right leaf gets 0.
        int onLeaf = Math.max(0, Math.min(RIGHT_ROWS * COLUMNS, entries.size() - first));
        // With at most two rows on this leaf, a watermark fills the empty space below the grid.
        if (onLeaf <= COLUMNS * 2) {
            // With 4 tiles: ceil(4/3) = 2 rows, so gridEnd = 56 + 2 × 64 = 184 and the watermark
            // centres at 249.
            float rows = (float) Math.ceil(onLeaf / (double) COLUMNS);
            float gridEnd = 56f + rows * (TILE_H + TILE_GAP);
            watermark(graphics, 458f, gridEnd + (314f - gridEnd) * 0.5F, 58f, chapter().ink);
        }
        layoutTiles(graphics, first, 338f, 56f, RIGHT_ROWS);
        if (spreads() > 1) drawPager(graphics);
    }

    /** The plate head: the chapter's sigil, name, recorded count, unread chip and flavour line. */
    private void drawPlate(GuiGraphics graphics) {
        TomeInk.Chapter chapter = chapter();
        int found = tome.archive.recordedCount(category);
        int sum = entries.size();
        int unread = tome.archive.unreadCount(category);
        float cx = 82f;
        float cy = 82f;

        HudPainter warm = light(graphics);
        warm.glow(cx, cy, 26f, chapter.ink, 0.2f);
        end(warm);
        HudPainter p = paint(graphics);
        p.circle(cx, cy, 18f, 0.7f, chapter.ink, 0.8f);
        TomeDraw.dashedRing(p, cx, cy, 22f, 0.5f, 24, 0.45f, time() * 0.01, chapter.ink, 0.5f);
        TomeFrame.glyph(p, route.tab(), cx, cy, 10f, chapter.glow, 1f);
        TomeDraw.bar(p, 110f, 111f, 302f, 2.2f,
                sum == 0 ? 0f : (float) found / sum, 0x2a2832, 1f, chapter.ink, 0.95f);
        end(p);

        bold(graphics, tome.chapterName(route.tab()), 110f, 62f, 1.5f, chapter.glow, 1f);
        Component plan = Component.m_237110_("codex.fantasyweapons.tome.recorded_count", found, sum);
        text(graphics, plan, 110f, 81f, TomeDraw.small, 0xc5bdac, 1f);
        if (unread > 0) {
            // The chip starts 6 past the end of the count text, which begins at 110.
            float x = 116f + width(plan, TomeDraw.small);
            chip(graphics, Component.m_237110_("codex.fantasyweapons.tome.unread", unread), x, 79.5f, 0xe5697e, true);
        }
        Component flavor = Component.m_237115_("codex.fantasyweapons.tome.shelf."
                + category.name().toLowerCase(Locale.ROOT) + ".flavor");
        text(graphics, fit(flavor, 192f, TomeDraw.small),
                110f, 95f, TomeDraw.small, 0x928b7d, 1f);
    }

    /** Tiles flow left to right, then down, stopping at the end of the category's entries. */
    private void layoutTiles(GuiGraphics graphics, int first, float originX, float originY, int rows) {
        float tileW = 76f;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                int index = first + row * COLUMNS + col;
                // Returning ends both loops at the first index past the last entry.
                if (index >= entries.size()) return;
                CodexArchive.Entry entry = entries.get(index);
                float x0 = originX + col * (tileW + TILE_GAP);
                float y0 = originY + row * (TILE_H + TILE_GAP);
                // The click first calls tome.click, then pushes the entry's route at spread 0,
                // carrying this category.
                tile(graphics, entry, x0, y0, x0 + tileW, y0 + TILE_H, TileBadge.NONE, true, () -> {
                    tome.click();
                    tome.push(Route.entry(entry.id(), category, 0));
                });
            }
        }
    }

    private void drawPager(GuiGraphics graphics) {
        float cx = 458f;
        float y = 327f;
        int page = route.index();
        int spreads = spreads();
        boolean back = page > 0;
        boolean forward = page < spreads - 1;
        // Hover is read only for an arrow that can be used. A disabled arrow stays flat grey and
        // registers no hit region below.
        float hoverBack = back ? tome.hits.hover("shelf:prev") : 0f;
        float hoverForward = forward ? tome.hits.hover("shelf:next") : 0f;

        HudPainter p = paint(graphics);
        TomeGlyphs.chevron(p, cx - 26f, y, 3.5f, false, back ? TomeDraw.mix(0x928b7d, chapter().ink, hoverBack) : 0x4a4453, 1f);
        TomeGlyphs.chevron(p, cx + 26f, y, 3.5f, true, forward ? TomeDraw.mix(0x928b7d, chapter().ink, hoverForward) : 0x4a4453, 1f);
        end(p);
        centered(graphics, Component.m_237113_((page + 1) + " / " + spreads), cx, y - 3f, TomeDraw.small, 0x928b7d, 1f);

        if (back) tome.hits.add("shelf:prev", cx - 34f, y - 7f, cx - 18f, y + 7f, () -> turn(-1));
        if (forward) tome.hits.add("shelf:next", cx + 18f, y - 7f, cx + 34f, y + 7f, () -> turn(1));
    }

    private void turn(int direction) {
        int target = route.index() + direction;
        // Out-of-range turns do nothing, so keys and scrolling at either end leave the page as it
        // is.
        if (target < 0 || target >= spreads()) return;
        tome.replace(new Route(Route.Kind.SHELF, "", target, category), direction);
    }

    @Override
    boolean keyPressed(int keyCode) {
        // Reports the key as handled even when turn does nothing, for example on the first or last
        // spread.
        if (keyCode == 263 || keyCode == 266) { turn(-1); return true; }
        if (keyCode == 262 || keyCode == 267) { turn(1); return true; }
        return false;
    }

    @Override
    boolean scrolled(float mouseX, float mouseY, double delta) {
        // With one spread, scrolling is left unhandled. Otherwise, scrolling down (negative delta)
        // moves forward.
        if (spreads() <= 1) return false;
        turn(delta < 0 ? 1 : -1);
        return true;
    }
}
