/*
 * Renders the concept chapter as a paged shelf. The constructor filters the archive down to the
 * entries the concept registry supports. The left page shows a plate of attunement totals and the
 * first tiles of the current spread. The right page shows the rest of that spread's tiles and,
 * when there is more than one spread, a pager. The current spread is the route's index, and the
 * pager chevrons, arrow keys and scroll wheel all move between spreads through turn, which swaps
 * in a route for the neighbouring spread.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Shelf of every entry that supports concept deconstruction: an attunement summary plate,
 *  then the entry tiles, 21 per spread (9 on the left page, 12 on the right). */
final class ConceptShelfPage extends TomePage {
    private static final int PER_PAGE = 3 * 7;

    /**
     * Filled once in the constructor, in archive order; every tile index and spread count is a
     * position in this list.
     */
    private final List<CodexArchive.Entry> entries = new ArrayList<>();

    ConceptShelfPage(Tome tome, Route route) {
        super(tome, route);
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (ConceptDeconstructionRegistry.supports(entry.id())) {
                entries.add(entry);
            }
        }
    }

    private int spreads() {
        // Ceiling division with a floor of one, so an empty shelf still has a single spread: 0
        // entries gives 1, 21 gives 1, 22 gives (22 + 20) / 21 = 2.
        return Math.max(1, (entries.size() + PER_PAGE - 1) / PER_PAGE);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.CONCEPT));
    }

    @Override
    Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.concept.title");
    }

    @Override
    Component footRight() {
        // A footer component is supplied only when there are several spreads; with a single spread
        // this returns null.
        return spreads() > 1 ? Component.m_237119_() : null;
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        drawPlate(graphics);
        // The route index counts spreads, so spread 1 starts its left page at entry 21 and its
        // right page at entry 30.
        layout(graphics, route.index() * PER_PAGE, 62.0f, 124.0f, 3);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        // The left page holds the first 3 rows of 3 tiles.
        layout(graphics, route.index() * PER_PAGE + 9, 338.0f, 56.0f, 4);
        // The pager both draws the chevrons and registers their click areas, so with a single
        // spread there is nothing to click.
        if (spreads() > 1) {
            drawPager(graphics);
        }
    }

    private void drawPlate(GuiGraphics graphics) {
        TomeInk.Chapter ink = chapter();
        int sum = 0;
        int max = 0;
        int complete = 0;
        // max counts every supported entry with a definition, recorded or not, while sum and
        // complete count only recorded entries.
        for (CodexArchive.Entry entry : entries) {
            ConceptDeconstructionDefinition definition =
                    ConceptDeconstructionRegistry.get(entry.id()).orElse(null);
            if (definition == null) {
                continue;
            }
            max += definition.maxAttunement();
            // Unrecorded entries still raise max, so they pull the bar down: two entries of max 6
            // with one recorded at level 3 give 3 / 12, a quarter-full bar.
            if (!entry.recorded()) {
                continue;
            }
            int level = tome.host.conceptLevel(entry.id());
            sum += level;
            // An entry counts as complete once its level reaches the definition's max attunement.
            if (level >= definition.maxAttunement()) {
                complete++;
            }
        }

        float gx = 82.0f;
        float gy = 82.0f;
        HudPainter glow = light(graphics);
        glow.glow(gx, gy, 26.0f, ink.ink, 0.22f);
        end(glow);
        HudPainter p = paint(graphics);
        p.circle(gx, gy, 18.0f, 0.7f, ink.ink, 0.8f);
        TomeDraw.dashedRing(p, gx, gy, 22.0f, 0.5f, 24, 0.45f, time() * 0.01d, ink.ink, 0.5f);
        TomeGlyphs.hexastar(p, gx, gy, 11.0f, ink.glow, 1.0f);
        // The max == 0 guard keeps the bar at zero when no supported entry has a definition,
        // instead of dividing by zero.
        TomeDraw.bar(p, 110.0f, 111.0f, 302.0f, 2.2f, max == 0 ? 0.0f : (float) sum / max,
                0x1E2A2C, 1.0f, ink.ink, 0.95f);
        end(p);

        bold(graphics, tome.chapterName(Route.Tab.CONCEPT), 110.0f, 62.0f, 1.5f, ink.glow, 1.0f);
        Component stat = Component.m_237110_("codex.fantasyweapons.tome.concept.total",
                sum, max, complete);
        text(graphics, fit(stat, 192.0f, TomeDraw.small), 110.0f, 81.0f, TomeDraw.small, 0xC5BDAC, 1.0f);
        text(graphics, fit(Component.m_237115_("codex.fantasyweapons.tome.concept.flavor"), 192.0f,
                TomeDraw.small), 110.0f, 95.0f, TomeDraw.small, 0x928B7D, 1.0f);
    }

    private void layout(GuiGraphics graphics, int first, float x0, float y0, int rows) {
        float w = 76.0f;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 3; column++) {
                // Tiles fill row by row in three columns; the early return stops the whole page at
                // the first index past the list, so a short final spread simply leaves the
                // remaining slots empty.
                int index = first + row * 3 + column;
                if (index >= entries.size()) {
                    return;
                }
                CodexArchive.Entry entry = entries.get(index);
                // Columns sit 82 units apart (76-wide tile plus a 6 gap) and rows sit 64 apart,
                // leaving 6 below each 58-high tile.
                float tx = x0 + column * (w + 6.0f);
                float ty = y0 + row * 64.0f;
                tile(graphics, entry, tx, ty, tx + w, ty + 58.0f, TomePage.TileBadge.CONCEPT, true,
                        () -> {
                            // A tile click plays the tome's click before pushing the entry's
                            // concept route onto the tome.
                            tome.click();
                            tome.push(Route.concept(entry.id()));
                        });
            }
        }
    }

    private void drawPager(GuiGraphics graphics) {
        float cx = 458.0f;
        float y = 327.0f;
        int page = route.index();
        int total = spreads();
        HudPainter p = paint(graphics);
        // Each chevron dims to grey when there is no spread in its direction; for example, on the
        // first spread the left one is greyed.
        TomeGlyphs.chevron(p, cx - 26.0f, y, 3.5f, false,
                page > 0 ? chapter().ink : 0x4A4453, 1.0f);
        TomeGlyphs.chevron(p, cx + 26.0f, y, 3.5f, true,
                page < total - 1 ? chapter().ink : 0x4A4453, 1.0f);
        end(p);
        centered(graphics, Component.m_237113_((page + 1) + " / " + total), cx, y - 3.0f,
                TomeDraw.small, 0x928B7D, 1.0f);
        // Hit areas are registered only for chevrons that can move, so a greyed chevron cannot be
        // clicked.
        if (page > 0) {
            tome.hits.add("concept:prev", cx - 34.0f, y - 7.0f, cx - 18.0f, y + 7.0f, () -> turn(-1));
        }
        if (page < total - 1) {
            tome.hits.add("concept:next", cx + 18.0f, y - 7.0f, cx + 34.0f, y + 7.0f, () -> turn(1));
        }
    }

    private void turn(int direction) {
        int target = route.index() + direction;
        // Out-of-range targets are dropped here, so keys and scrolling at either end do nothing.
        if (target < 0 || target >= spreads()) {
            return;
        }
        // The new route keeps the current category with an empty id, and the direction is passed
        // on to replace.
        tome.replace(new Route(Route.Kind.CONCEPT_SHELF, "", target, route.category()), direction);
    }

    @Override
    boolean keyPressed(int keyCode) {
        // Left and right arrows are reported as handled even at an end spread where turn changes
        // nothing.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            turn(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            turn(1);
            return true;
        }
        return false;
    }

    @Override
    boolean scrolled(float x, float y, double delta) {
        // With a single spread the scroll is not consumed and returns false.
        if (spreads() <= 1) {
            return false;
        }
        // A negative delta moves to the next spread; any other delta, including zero, moves back.
        turn(delta < 0.0d ? 1 : -1);
        return true;
    }
}
