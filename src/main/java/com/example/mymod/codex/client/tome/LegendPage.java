/*
 * Renders one legend's dossier as a run of spreads chosen by route.index(): spread 0 is the
 * portrait with the life summary and arms, then the chronicle spreads, then the skill spreads.
 * section(), lifeIndex() and artsIndex() turn the route index into a section and a place within
 * it, and drawLeft and drawRight dispatch on that. pager(), step() and the key and wheel handlers
 * move between spreads with tome.replace, and past either end they move on to the nearest met
 * neighbouring legend. The model's turn is state shared by dragged(), turn() and currentYaw(): yaw
 * holds the player's turns, lastDrag stamps the last one, and spin eases toward an idle sway. When
 * no legend matches the entry id, drawing is empty and the input hooks return false.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * A legend's dossier: a portrait spread with the life summary and the arms,
 * then the chronicle of the life, then the skills, two to a page.
 *
 * The mouse wheel scrolls the life summary first; otherwise it turns the spread.
 */
final class LegendPage extends TomePage {

    /** The three sections of a dossier, in the order they are written. */
    enum Section { PORTRAIT, LIFE, ARTS }

    /** Spreads this legend comes to: the portrait, the life and the skills. */
    static int spreadCount(Font font, Legends.Legend legend) {
        // One portrait spread, plus the chronicle's spreads, plus the skill spreads. For example,
        // a chronicle of 3 spreads and 2 skill spreads gives 6, so valid route indices are 0 to 5.
        return 1 + LegendChronicle.spreads(font, legend) + legend.skillSpreads();
    }

    /** Spreads the life takes. */
    private int lifeSpreads() {
        // Recomputed from the font on every call, so section boundaries always follow whatever
        // LegendChronicle lays out now; a null legend counts as no life at all.
        return legend == null ? 0 : LegendChronicle.spreads(font, legend);
    }

    /**
     * Index 0 is the portrait, 1 to lifeSpreads() is the life, and anything beyond is the arts.
     * With 3 life spreads, index 3 is still LIFE and index 4 is ARTS; with no life spreads, index
     * 1 is already ARTS.
     */
    private Section section() {
        if (route.index() == 0) return Section.PORTRAIT;
        return route.index() <= lifeSpreads() ? Section.LIFE : Section.ARTS;
    }

    /** This spread's place among the life's, 0-based. */
    private int lifeIndex() { return route.index() - 1; }
    /** This spread's place among the arts', 0-based. */
    private int artsIndex() { return route.index() - 1 - lifeSpreads(); }

    /**
     * The inverse of section(): the first route index of each section, used by the pager as a jump
     * target. ARTS starts right after the last life spread, so with 3 life spreads it starts at 4.
     * lifeIndex() and artsIndex() subtract these same starts.
     */
    private int sectionStart(Section section) {
        return switch (section) {
            case PORTRAIT -> 0;
            case LIFE -> 1;
            case ARTS -> 1 + lifeSpreads();
        };
    }

    /** The mouth of the niche — the page's centre. */
    private static final float NICHE_X0 = 44 + 32, NICHE_X1 = 320 - 32;
    /**
     * The niche rectangle bounds the arch outline, the scissor clip for light and model, and the
     * drag hit area. It sits on the left page, which runs from x 44 to 320.
     */
    private static final float NICHE_Y0 = 50, NICHE_Y1 = 262;
    /**
     * Two skill plates of SKILL_H with a 6 gap fill a page: 56 + 124 + 6 + 124 = 310. LINE_H is
     * the line pitch of the life window and the height of a note's side bar.
     */
    private static final float SKILL_H = 124, LINE_H = 11;

    /**
     * The scrolling window for the life summary; life() opens and closes it each draw, and
     * scrolled() offers it the wheel before turning spreads.
     */
    private final Scroll life = new Scroll();

    /**
     * May be null, as marked; each overridden hook that reads it checks it first.
     */
    private @Nullable final Legends.Legend legend;
    /**
     * yaw accumulates the player's turns from drags and turn(); spin is the eased idle sway added
     * on top of it in currentYaw().
     */
    private float yaw, spin;
    /**
     * Set far in the past, so the gap time() - lastDrag starts 1000 above time() and the idle-sway
     * test (gap over 60) can pass before any drag.
     */
    private float lastDrag = -1000;
    /**
     * Becomes true on the first turn and never resets on this page, which drops the drag hint's
     * factor to 0.
     */
    private boolean dragged;

    LegendPage(Tome tome, Route route) {
        super(tome, route);
        // Resolved once from the route's entry id; all section arithmetic below reads this field.
        this.legend = Legends.get(route.entryId());
    }

    @Override Component headLeft() {
        // A breadcrumb of the Legends chapter name and the legend's name, with
        // Component.m_237119_() standing in for the name when there is no legend.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                tome.chapterName(Route.Tab.LEGENDS),
                legend == null ? Component.m_237119_() : legend.name());
    }

    @Override Component headRight() {
        // No right-hand header when the legend is missing.
        if (legend == null) return null;
        return switch (section()) {
            case PORTRAIT -> Component.m_237115_("codex.fantasyweapons.legend.portrait");
            // The chapter shown is that of the spread's right-hand leaf.
            case LIFE -> {
                var leaves = LegendChronicle.leaves(font, legend);
                // The right leaf of the spread is leaf lifeIndex()*2+1, clamped to the last leaf.
                // With 5 leaves, the last spread (lifeIndex 2) asks for leaf 5 and reads leaf 4,
                // so the header still names a chapter.
                int chapter = leaves.get(Math.min(leaves.size() - 1, lifeIndex() * 2 + 1)).chapter();
                yield Component.m_237115_(legend.key("chronicle." + chapter + ".number"))
                        .m_130946_("\u3000").m_7220_(Component.m_237115_(
                                legend.key("chronicle." + chapter + ".title")));
            }
            // The arts page shown 1-based against the total skill spreads; for example, artsIndex
            // 0 of 2 reads as page 1 of 2.
            case ARTS -> Component.m_237110_("codex.fantasyweapons.legend.skill_page",
                    artsIndex() + 1, legend.skillSpreads());
        };
    }

    @Override Component footLeft()  { return Component.m_237119_(); }
    @Override Component footRight() { return Component.m_237119_(); }

    private int spreads() { return legend == null ? 1 : spreadCount(font, legend); }

    // ------- renderers -------

    @Override void drawLeft(GuiGraphics graphics) {
        if (legend == null) return;
        switch (section()) {
            case PORTRAIT -> portrait(graphics);
            case LIFE -> chronicle(graphics, lifeIndex() * 2, 62, 302, true);
            // Four skills per spread: the left page starts at artsIndex()*4 and the right page at
            // +2. For example, artsIndex 1 draws skills 4 and 5 on the left and 6 and 7 on the
            // right.
            case ARTS -> skills(graphics, 62, 302, artsIndex() * 4);
        }
        // Links to the neighbouring met legends appear at the foot of the left page on every
        // section, not only the portrait.
        neighbourLink(graphics, -1);
        neighbourLink(graphics, 1);
    }

    @Override void drawRight(GuiGraphics graphics) {
        if (legend == null) return;
        switch (section()) {
            case PORTRAIT -> { life(graphics); arms(graphics); }
            case LIFE -> chronicle(graphics, lifeIndex() * 2 + 1, 338, 578, false);
            case ARTS -> skills(graphics, 338, 578, artsIndex() * 4 + 2);
        }
        // The pager is drawn only on the right page, after its content.
        pager(graphics);
    }

    // ------- the chronicle and the portrait -------

    /**
     * Render one page of the chronicle: the leaf at {@code index}. Past the
     * last leaf the page shows only a closing rule.
     */
    private void chronicle(GuiGraphics graphics, int index, float x0, float x1, boolean left) {
        // Leaves are fetched again here, from the same font and legend that lifeSpreads() uses, so
        // the page indices agree with the spread count.
        var leaves = LegendChronicle.leaves(font, legend);
        int ink = legend.ink();
        // Ashes drift over pages of the ASHES paper.
        if (legend.paper() == Legends.Paper.ASHES) {
            // The ash effect covers the whole page's width: 44 to 320 on the left page and 320 to
            // 596 on the right.
            LegendChronicle.ashes(graphics, tome.canvas, left ? 44 : 320,
                    left ? 320 : 596, left, time());
        }
        // This happens on the right page of the last life spread when the leaf count is odd. For
        // example, 5 leaves leave leaf index 5 empty, and the rule is drawn 60 wide at y 170
        // around the page centre.
        if (index >= leaves.size()) {
            // The closing rule after the last leaf.
            var p = paint(graphics);
            TomeDraw.rule(p, (x0 + x1) * 0.5f - 30, (x0 + x1) * 0.5f + 30, 170,
                    0x4A4453, 0.9f, true);
            end(p);
            return;
        }
        var leaf = leaves.get(index);
        float cx = (x0 + x1) * 0.5f;
        // On ROSE paper, a pressed rose marks the right page of a chapter opening.
        if (legend.paper() == Legends.Paper.ROSE && !left
                && (leaf.opening() || leaves.get(index - 1).opening())) {
            // This is reached only on a right page, whose leaf index is always odd and so at least
            // 1, which keeps the leaves.get(index - 1) in the condition in range.
            var bloom = paint(graphics);
            LegendChronicle.pressedRose(bloom,
                    TomeDraw.mix(legend.ink(), 0x9A7A62, 0.45f));
            end(bloom);
        }
        if (leaf.opening()) {
            Component number = Component.m_237115_(legend.key("chronicle." + leaf.chapter() + ".number"));
            Component title = Component.m_237115_(legend.key("chronicle." + leaf.chapter() + ".title"));
            centered(graphics, number, cx, NICHE_Y0 + 8, TomeDraw.small, ink, 1f);
            // The title scale is capped at 1.3 and otherwise fits the page width less 10. On the
            // left page (62 to 302) that leaves 230: a 200-wide title gets 1.15 and a 150-wide one
            // gets 1.3. Math.max(1f, …) keeps an empty title from dividing by zero.
            float tscale = Math.min(1.3f, (x1 - x0 - 10) / Math.max(1f, width(title, 1f)));
            centeredBold(graphics, title, cx, NICHE_Y0 + 21, tscale, TomeDraw.mix(ink, 0xF6DDA0, 0.35f), 1f);
            var fold = paint(graphics);
            TomeDraw.rule(fold, cx - 60, cx + 60, NICHE_Y0 + 40, ink, 0.6f, true);
            end(fold);
        }
        // Each line already carries its own y from LegendChronicle's layout; nothing here advances
        // a cursor.
        for (var line : leaf.lines()) {
            switch (line.kind()) {
                case TEXT -> LegendChronicle.drawLine(graphics, font, tome.canvas,
                        line.text(), x0 + 5, line.y(), 0xC5BDAC, time());
                // A note gets a vertical bar at x0+9 spanning one line's height, and its text is
                // indented a further 14 in a pale gold.
                case NOTE -> {
                    var rule = paint(graphics);
                    rule.line(x0 + 9, line.y() - 1.5f, x0 + 9, line.y() + LINE_H - 2.5f, 0.6f, 0xD4C198, 0.45f,
                            0xD4C198, 0.45f);
                    end(rule);
                    text(graphics, Component.m_237113_(line.text()), x0 + 5 + 14, line.y(), 1f, 0xD4C198, 0.92f);
                }
                // A section break: a small diamond at the centre with a line on each side, each
                // line's alpha 0 at its outer end and 0.6 near the diamond.
                case BREAK -> {
                    var glyph = paint(graphics);
                    glyph.diamond(cx, line.y() + 4, 1.8f, ink, 0.8f);
                    glyph.line(cx - 22, line.y() + 4, cx - 6, line.y() + 4,
                            0.5f, ink, 0, ink, 0.6f);
                    glyph.line(cx + 6, line.y() + 4, cx + 22, line.y() + 4,
                            0.5f, ink, 0.6f, ink, 0);
                    end(glyph);
                }
                // The other hand is centred in legend.hand() over a glow whose width follows the
                // text, with alpha 0.12 plus 0.05 times Mth.m_14031_ of time().
                case OTHER_HAND -> {
                    var hand = Component.m_237113_(line.text());
                    var other = light(graphics);
                    other.glow(cx, line.y() + 4, width(hand, 1f) * 0.7f + 10, 9,
                            legend.hand(), 0.12f + 0.05f * Mth.m_14031_(time() * 0.05f), 0);
                    end(other);
                    centered(graphics, hand, cx, line.y(), 1f, legend.hand(), 0.95f);
                }
            }
        }
    }

    /** Outline of a round-topped arch: a half circle over straight sides, closed along the bottom. */
    static float[][] arch(float x0, float y0, float x1, float y1) {
        // r is half the width. spring is where the curve meets the straight sides, r below the top
        // but never below y1, for boxes shorter than they are wide.
        float r = (x1 - x0) * 0.5f;
        float spring = Math.min(y0 + r, y1);
        // 24 segments give 27 points: the bottom-left corner, 25 points along the curve from angle
        // π to 2π, and the bottom-right corner.
        int segments = 24;
        float[] xs = new float[segments + 3], ys = new float[segments + 3];
        xs[0] = x0; ys[0] = y1;
        for (int i = 0; i <= segments; i++) {
            double a = Math.PI + Math.PI * i / segments;
            xs[i + 1] = (x0 + x1) * 0.5f + r * (float) Math.cos(a);
            // sin is negative between π and 2π, so the points rise above spring. The factor
            // (spring - y0)/r flattens the curve when spring was capped at y1. For the niche, r =
            // 106 and spring = 156, so the factor is 1 and the top lands exactly on y 50.
            ys[i + 1] = spring + r * (float) Math.sin(a) * Math.min(1f, (spring - y0) / r);
        }
        xs[segments + 2] = x1; ys[segments + 2] = y1;
        return new float[][] { xs, ys };
    }

    private void portrait(GuiGraphics graphics) {
        int ink = legend.ink();
        // The centre of the left page, 182.
        float cx = (44 + 320) * 0.5f;
        // The figure's standing line, 238, which is 24 above the niche's bottom.
        float foot = NICHE_Y1 - 24;
        float t = time();
        float[][] mouth = arch(NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1);
        // A second outline inset by 4 on every side, stroked thinner as an inner frame.
        float[][] riser = arch(NICHE_X0 + 4, NICHE_Y0 + 4, NICHE_X1 - 4, NICHE_Y1 - 4);
        // The niche's dark back wall.
        var wall = paint(graphics);
        TomeDraw.fillPath(wall, mouth[0], mouth[1], mouth[0].length, NICHE_Y0, NICHE_Y1,
                TomeDraw.mix(0x0A090E, ink, 0.2f), 1f,
                0x07060A, 1f);
        end(wall);

        var flame = light(graphics);
        // The clip is set before any light is drawn and lifted only after end(flame), so glows,
        // rays and motes stay inside the niche.
        tome.canvas.scissor(graphics, NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1);
        // The light is clipped to the niche.
        flame.glow(cx, 142, 78, 110, ink, 0.2f, 0);
        flame.glow(cx, foot, 70, 14, ink, 0.3f, 0);
        // Halo rings around the head.
        float headY = foot - legend.head() * scale();
        flame.circle(cx, headY, 30, 0.8f, ink, 0.28f);
        flame.circle(cx, headY, 36, 0.5f, ink, 0.14f);
        // Rays fanning up from the foot.
        for (int i = 0; i < 9; i++) {
            // Nine rays at offsets -4 to 4, 0.16 rad apart around straight up, each wobbling by at
            // most 0.02 rad. They are 200 long and fade to alpha 0 at the far end.
            double a = -Math.PI / 2 + (i - 4) * 0.16 + Math.sin(t * 0.01 + i) * 0.02;
            flame.line(cx, foot, cx + (float) Math.cos(a) * 200, foot + (float) Math.sin(a) * 200,
                    6, ink, 0.05f, ink, 0);
        }
        motes(flame, cx, foot, t);
        end(flame);
        tome.canvas.unscissor(graphics);

        // The plinth it stands on.
        var plinth = paint(graphics);
        plinth.glow(cx, foot + 1, 62, 8, 0x000000, 0.45f, 0);
        plinth.line(cx - 64, foot + 1, cx, foot + 1, 0.7f, ink, 0, ink, 0.7f);
        plinth.line(cx, foot + 1, cx + 64, foot + 1, 0.7f, ink, 0.7f, ink, 0);
        plinth.line(cx - 44, foot + 6, cx, foot + 6, 0.5f, ink, 0, ink, 0.35f);
        plinth.line(cx, foot + 6, cx + 44, foot + 6, 0.5f, ink, 0.35f, ink, 0);
        end(plinth);

        // The puppet is keyed by the legend id; arm cards use a different key so they don't share
        // it.
        LivingEntity model = LegendModel.puppet(legend.id(), legend.puppet());
        if (model != null) {
            tome.canvas.scissor(graphics, NICHE_X0 + 1, NICHE_Y0 + 1, NICHE_X1 - 1, NICHE_Y1 - 1);
            // currentYaw() is called only here and it moves spin, so the idle easing advances once
            // per portrait draw that has a model.
            LegendModel.draw(graphics, model, cx, foot, scale(), currentYaw(), 8f, t, false);
            tome.canvas.unscissor(graphics);
        } else {
            // Without a model, a dark silhouette stands in.
            var shadow = paint(graphics);
            shadow.glow(cx, foot - 70, 22, 70, 0x000000, 0.8f, 0);
            end(shadow);
        }

        // The frame: both arch outlines and their diamonds.
        var ring = paint(graphics);
        TomeDraw.closedStroke(ring, mouth[0], mouth[1], mouth[0].length, 1.0f, ink, 0.75f);
        TomeDraw.closedStroke(ring, riser[0], riser[1], riser[0].length, 0.5f, 0x4A4453, 0.9f);
        // Two nested diamonds mark the keystone just above the top of the arch.
        ring.diamond(cx, NICHE_Y0 - 1, 3.2f, 4, 0, ink, 1f);
        ring.diamond(cx, NICHE_Y0 - 1, 1.2f, 1.6f, 0, 0xFFFFFF, 0.6f);
        for (float side : new float[] { -1, 1 }) {
            float x = side < 0 ? NICHE_X0 : NICHE_X1;
            ring.diamond(x, NICHE_Y1, 2.4f, ink, 0.9f);
            ring.line(x, NICHE_Y1, x - side * 16, NICHE_Y1, 0.6f, ink, 0.8f, ink, 0);
        }
        end(ring);

        // The hint is full until the first drag and then gone for good.
        float hint = dragged ? 0 : 1;
        if (model != null && hint > 0.01f) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.legend.drag"),
                    cx, NICHE_Y1 - 13, TomeDraw.small * 0.9f, 0x5F5A53, 0.9f * hint);
        }

        // The name, then the divider out to diamonds, then the epithet beneath.
        Component name = legend.name();
        // The name is fitted to 210 wide and capped at 1.6; a 150-wide name gets 1.4.
        float nscale = Math.min(1.6f, 210f / Math.max(1f, width(name, 1f)));
        centeredBold(graphics, name, cx, NICHE_Y1 + 8, nscale, TomeDraw.mix(ink, 0xF6DDA0, 0.35f), 1f);
        // Capped at 200 to match the fit() width used for the epithet below, so the diamonds and
        // lines at y 298 frame the text as drawn.
        float ew = Math.min(200, width(legend.epithet(), TomeDraw.small));
        var order = paint(graphics);
        order.line(cx - ew * 0.5f - 30, 298, cx - ew * 0.5f - 6, 298, 0.6f, ink, 0, ink, 0.7f);
        order.line(cx + ew * 0.5f + 6, 298, cx + ew * 0.5f + 30, 298, 0.6f, ink, 0.7f, ink, 0);
        order.diamond(cx - ew * 0.5f - 4, 298, 1.5f, ink, 0.9f);
        order.diamond(cx + ew * 0.5f + 4, 298, 1.5f, ink, 0.9f);
        end(order);
        centered(graphics, fit(legend.epithet(), 200, TomeDraw.small), cx, NICHE_Y1 + 32.5f,
                TomeDraw.small, 0xC5BDAC, 1f);

        // A hover region with a no-op action that shows the drag tooltip; the turning itself
        // happens in dragged().
        tome.hits.add("legend:model", NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1, () -> {},
                List.of(Component.m_237115_("codex.fantasyweapons.legend.drag")));
    }

    private float scale() {
        // Maps the legend's height onto 152 of the niche's 212 pixels, leaving room above the head
        // and below the foot; a height of 2 gives 76 pixels per unit.
        return (NICHE_Y1 - NICHE_Y0 - 60) / legend.height();
    }

    /** The turn: the player's, plus an idle sway that yields to their hand. */
    private float currentYaw() {
        // While under 60 time units have passed since the last drag, the target is 0; after that
        // it becomes Mth.m_14031_ of the elapsed time times 0.018, scaled by 24.
        float idle = time() - lastDrag > 60 ? Mth.m_14031_((time() - lastDrag) * 0.018f) * 24 : 0;
        // spin covers 5% of the remaining distance per call, so the sway eases in and out instead
        // of jumping. With a target of 24 and spin at 0, the first call gives 1.2.
        spin += (idle - spin) * 0.05f;
        return yaw + spin;
    }

    private void motes(HudPainter p, float cx, float foot, float t) {
        // Only the GENTLEMAN legend gets falling diamonds; every other legend gets rising soft
        // embers.
        boolean rain = legend == Legends.GENTLEMAN;
        for (int i = 0; i < 26; i++) {
            // The hashes depend only on the mote's index, so each of the 26 motes keeps its lane,
            // speed and phase from frame to frame.
            float h1 = TomeDraw.hash(i * 13 + 7), h2 = TomeDraw.hash(i * 31 + 3);
            // The cycle length grows with h2; with h2 = 0.5 it is 130 time units.
            float period = 90 + h2 * 80;
            // A phase that repeats once per period, offset by h1 so the motes don't all start
            // together.
            float life = (t / period + h1) % 1f;
            float x = NICHE_X0 + 10 + (NICHE_X1 - NICHE_X0 - 20) * h2 + Mth.m_14031_(t * 0.03f + i) * 5;
            // Rain travels from 10 below the niche top down to the foot; embers travel the same
            // span upward from the foot.
            float y = rain ? NICHE_Y0 + 10 + (foot - NICHE_Y0 - 10) * life
                           : foot - (foot - NICHE_Y0 - 10) * life;
            // Alpha is Mth.m_14031_ of the phase times π, scaled by a per-mote strength between
            // 0.35 and 0.35 + 0.4·h1.
            float a = Mth.m_14031_(life * (float) Math.PI) * (0.35f + h1 * 0.4f);
            if (rain) {
                p.diamond(x, y, 1.6f + h1, 0.9f, t * 0.05 + i, legend.ember(), a);
                p.diamond(x, y, 2.4f + h1, 1.2f, t * 0.05 + i + 1, legend.ink(), a * 0.5f);
            } else {
                // Every fourth mote is pale gold; the rest take the legend's ember colour.
                p.softDisc(x, y, 0.3f, 1.2f + h1 * 1.2f, i % 4 == 0 ? 0xF6DDA0 : legend.ember(), a);
            }
        }
    }

    @Override boolean dragged(float x, float y, float dx) {
        // Turning works only on the portrait spread; elsewhere the drag is left to other handlers.
        if (legend == null || route.index() != 0) return false;
        // Only drags over the niche and its surround turn the model.
        if (x < NICHE_X0 - 30 || x > NICHE_X1 + 30 || y < NICHE_Y0 - 20 || y > NICHE_Y1 + 20) return false;
        // Each unit of dx turns the model by 1.4, so a 10-unit drag adds 14 to yaw.
        yaw += dx * 1.4f;
        // Restarting the 60-unit wait holds back the idle sway while the player is turning the
        // model.
        lastDrag = time();
        dragged = true;
        return true;
    }

    // ------- prose sections -------

    private void life(GuiGraphics graphics) {
        int ink = legend.ink();
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.legend.life"), 338, 578, 58, ink);
        // The biography, split at blank lines and scrolled inside a window.
        List<Component> blocks = new ArrayList<>();
        // The biography text is split at blank lines, and each block becomes its own paragraph,
        // wrapped to 230 wide.
        for (String block : Component.m_237115_(legend.key("bio")).getString().split("\n\n")) {
            blocks.add(Component.m_237113_(block));
        }
        var lines = paragraphs(blocks, 230, 1f);
        boolean more = lifeSpreads() > 0;
        // The window runs from 74 down to 150 when the read-on button needs the space below it,
        // and down to 168 otherwise.
        float top = 72 + 2, bottom = more ? 150 : 168;
        // The content height is lines times 11. Ten lines give 110, more than the 76-high window,
        // so the text scrolls.
        life.begin(graphics, 338 + 2, top, 576 - 4, bottom, lines.size() * LINE_H);
        for (int i = 0; i < lines.size(); i++) {
            // Lines shift up by the scroll offset; any line starting more than one line above the
            // top or below the bottom is skipped.
            float y = top + i * LINE_H - life.offset;
            if (y < top - LINE_H || y > bottom) continue;
            TomeDraw.text(graphics, font, lines.get(i), 342, y, 1f, TomeDraw.argb(0xC5BDAC, 1f), false);
        }
        life.end(graphics);
        if (more) {
            // The full life continues on the following spreads.
            float w = width(Component.m_237115_("codex.fantasyweapons.legend.read_life"), 1f) + 30;
            // Right-aligned to end at 578 and sized to its label plus 30; it replaces the route
            // with spread 1, the first chronicle spread, turning forward.
            button(graphics, "legend:read", 578 - w, 154, 578, 168,
                    Component.m_237115_("codex.fantasyweapons.legend.read_life"),
                    TomePage.ButtonStyle.OUTLINE, true, () -> tome.replace(Route.legend(legend.id(), 1), 1), List.of());
        }
        // The legend's quote beneath.
        quote(graphics, Component.m_237115_(legend.quote()), 342, 574, 180, ink, 1f);
    }

    /** A quotation: an opening mark and italic text, at most two lines. */
    private void quote(GuiGraphics graphics, Component line, float x0, float x1,
                       float y, int ink, float scale) {
        // A 24-wide rule fading to the right, an opening mark at scale 1.3, then the text indented
        // 12 and limited to two lines by the last argument.
        var rule = paint(graphics);
        rule.line(x0, y - 4, x0 + 24, y - 4, 0.5f, ink, 0.6f, ink, 0);
        end(rule);
        text(graphics, Component.m_237113_("\u300C"), x0, y, 1.3f,
                TomeDraw.mix(ink, 0xF6DDA0, 0.4f), 0.9f);
        Component italic = line.m_6881_().m_130938_(s -> s.m_131155_(true));
        TomeDraw.paragraph(graphics, font, italic, x0 + 12, y + 2, x1 - x0 - 14,
                TomeDraw.small * scale, 9.5f, TomeDraw.argb(TomeDraw.mix(ink, 0xC5BDAC, 0.55f), 1f), 2);
    }

    private void arms(GuiGraphics graphics) {
        int ink = legend.ink();
        // Up to two arms get wide cards; more share the width as small ones.
        boolean mount = legend.arms().stream().anyMatch(a -> a.kind() == Legends.ArmKind.MOUNT);
        sectionLabel(graphics, Component.m_237115_(mount
                ? "codex.fantasyweapons.legend.arms_mount" : "codex.fantasyweapons.legend.arms"),
                338, 578, 208, ink);
        var arms = legend.arms();
        if (arms.size() <= 2) {
            float gap = 8;
            // Wide cards split 240 with an 8 gap: two arms get 116 each, the second starting at
            // 462, and one arm gets all 240. Math.max keeps zero arms from dividing by zero, and
            // the loop then draws nothing.
            float w = (240 - gap * (arms.size() - 1)) / Math.max(1, arms.size());
            for (int i = 0; i < arms.size(); i++) {
                float x0 = 338 + i * (w + gap);
                wideArm(graphics, arms.get(i), x0, 224, x0 + w, 312);
            }
        } else {
            // Three or more arms share 240 equally with a 2 inset on each side; four arms get
            // 60-wide slices.
            float w = 240f / arms.size();
            for (int i = 0; i < arms.size(); i++) {
                float x0 = 338 + i * w;
                smallArm(graphics, arms.get(i), x0 + 2, 224, x0 + w - 2, 312);
            }
        }
    }

    /** A compact card: the arm's icon in a rounded frame, its name beneath. */
    private void smallArm(GuiGraphics graphics, Legends.Arm arm, float x0, float y0, float x1, float y1) {
        // The same id is passed to armHit, so the hover value read here belongs to this card's hit
        // region.
        String id = "arm:" + arm.key();
        float hover = tome.hits.hover(id);
        int ink = legend.ink();
        float cx = (x0 + x1) * 0.5f;
        float cy = y0 + 20;
        var frame = paint(graphics);
        TomeDraw.roundedRect(frame, cx - 18, y0 + 2, cx + 18, y0 + 38, 5,
                TomeDraw.mix(0x14131A, ink, 0.12f + 0.2f * hover), 0.95f, 0x0E0D12, 0.95f);
        TomeDraw.roundedOutline(frame, cx - 18, y0 + 2, cx + 18, y0 + 38, 5, 0.6f,
                TomeDraw.mix(0x4A4453, ink, 0.3f + 0.6f * hover), 1);
        end(frame);

        var light = light(graphics);
        light.glow(cx, cy, 16, ink, 0.16f + 0.14f * hover);
        end(light);
        // The icon grows by up to 2 as hover rises to full.
        drawArm(graphics, arm, cx, cy, 24 + hover * 2);

        Component name = TomeDraw.plain(legend.armName(arm));
        // The name is fitted to the card width less 2 and kept between 0.55 and TomeDraw.small.
        float scale = Math.max(0.55f, Math.min(TomeDraw.small, (x1 - x0 - 2) / Math.max(1, width(name, 1f))));
        centered(graphics, name, cx, y0 + 45, scale, TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover), 1f);
        armHit(arm, id, x0, y0, x1, y1);
    }

    /** A wide card: a larger picture of the arm, its role and its name. */
    private void wideArm(GuiGraphics graphics, Legends.Arm arm, float x0, float y0, float x1, float y1) {
        String id = "arm:" + arm.key();
        float hover = tome.hits.hover(id);
        int ink = legend.ink();
        float cx = (x0 + x1) * 0.5f;
        // The picture frame is 56 high, starting 2 below the card top; the role and name go
        // beneath it.
        float fy0 = y0 + 2, fy1 = y0 + 58;
        var frame = paint(graphics);
        TomeDraw.roundedRect(frame, x0, fy0, x1, fy1, 6,
                TomeDraw.mix(0x14131A, ink, 0.12f + 0.2f * hover), 0.95f, 0x0B0A0F, 0.95f);
        TomeDraw.roundedOutline(frame, x0, fy0, x1, fy1, 6, 0.6f,
                TomeDraw.mix(0x4A4453, ink, 0.3f + 0.6f * hover), 1);
        end(frame);
        var light = light(graphics);
        light.glow(cx, (fy0 + fy1) * 0.5f + 4, (x1 - x0) * 0.4f, 22, ink, 0.18f + 0.12f * hover, 0);
        end(light);
        // An arm with a model of its own stands as a slowly turning entity,
        // scaled to fit the card's height.
        if (arm.model() != null) {
            // Keyed by legend id and arm key, so each arm's puppet is kept apart from the legend's
            // own.
            LivingEntity model = LegendModel.puppet(legend.id() + ":" + arm.key(), arm.model());
            if (model != null) {
                tome.canvas.scissor(graphics, x0 + 1, fy0 + 1, x1 - 1, fy1 - 1);
                // The model is scaled to the frame height less 10 over its own height, and its yaw
                // sways around 60 by up to 30 either way.
                LegendModel.draw(graphics, model, cx, fy1 - 5,
                        (fy1 - fy0 - 10) / arm.modelHeight(),
                        60 + Mth.m_14031_(time() * 0.015f) * 30, 10, time(), false);
                tome.canvas.unscissor(graphics);
            }
        } else if (!drawPiece(graphics, arm, x0, fy0, x1, fy1)) {
            drawArm(graphics, arm, cx, (fy0 + fy1) * 0.5f, 36);
        }
        centered(graphics, legend.armRole(arm), cx, fy1 + 4, TomeDraw.small, 0x928B7D, 1f);
        Component name = TomeDraw.plain(legend.armName(arm));
        // Fitted to the card width less 4 and capped at 1.1.
        float scale = Math.min(1.1f, (x1 - x0 - 4) / Math.max(1, width(name, 1f)));
        centeredBold(graphics, name, cx, fy1 + 14, scale,
                TomeDraw.mix(ink, 0xF6DDA0, 0.4f + 0.3f * hover), 1f);
        armHit(arm, id, x0, y0, x1, y1);
    }

    /**
     * Draws the arm as a part of the legend's own model. {@code false} when
     * the arm names no part, there is no model, or the part was not drawn.
     */
    private boolean drawPiece(GuiGraphics graphics, Legends.Arm arm,
                              float x0, float y0, float x1, float y1) {
        if (arm.part() == null) return false;
        LivingEntity owner = LegendModel.puppet(legend.id(), legend.puppet());
        if (owner == null) return false;
        // The clip is lifted after drawPart whatever it returns, so a failed part leaves no
        // scissor behind for the fallback drawing.
        tome.canvas.scissor(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        float turning = Mth.m_14031_(time() * 0.02f) * 35;
        boolean drawn = LegendModel.drawPart(graphics, owner, arm.part(),
                (x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (x1 - x0) * 0.21f, 58, turning,
                -3.5f, -12, time());
        tome.canvas.unscissor(graphics);
        return drawn;
    }

    private void drawArm(GuiGraphics graphics, Legends.Arm arm, float cx, float cy, float size) {
        // The item takes precedence over the glyph; with neither, only the frame and glow show.
        if (arm.item() != null) TomeDraw.item(graphics, arm.stack(), cx, cy, size);
        else if (arm.glyph() != null) {
            var p = paint(graphics);
            Legends.glyph(p, arm.glyph(), cx, cy, size * 0.42f,
                    TomeDraw.mix(legend.ink(), 0xF6DDA0, 0.3f), 1f);
            end(p);
        }
    }

    private void armHit(Legends.Arm arm, String id, float x0, float y0, float x1, float y1) {
        ItemStack stack = arm.stack();
        // An item opens its codex entry once that entry is recorded; anything
        // else only shows its name and role.
        if (!stack.m_41619_()) {
            // String.valueOf turns a missing key into the text "null", which is then looked up
            // like any other id.
            String entryId = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            CodexArchive.Entry entry = tome.archive.get(entryId);
            // The action is a no-op until the entry exists and is recorded; after that, a click
            // pushes the item's entry page at spread 0.
            Runnable open = entry != null && entry.recorded()
                    ? () -> tome.push(Route.entry(entryId, entry.category(), 0)) : () -> {};
            tome.hits.add(id, x0, y0, x1, y1, open, List.of(), stack);
        } else {
            // Cards without an item carry a two-line tooltip: the arm's name, then its role in
            // gray.
            tome.hits.add(id, x0, y0, x1, y1, () -> {},
                    List.of(legend.armName(arm), legend.armRole(arm).m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
    }

    private void skills(GuiGraphics graphics, float x0, float x1, int first) {
        var skills = legend.skills();
        // At most two skills per page, stopping at the end of the list. With 5 skills, the right
        // page of arts spread 1 starts at index 6 and draws nothing.
        for (int i = 0; i < 2 && first + i < skills.size(); i++) {
            // The plates start at 56 and 186.
            float y0 = 56 + i * (SKILL_H + 6);
            skill(graphics, skills.get(first + i), x0, y0, x1, y0 + SKILL_H, first + i + 1);
            // The divider goes between the two plates only when a second skill actually follows.
            if (i == 0 && first + 1 < skills.size()) {
                var rule = paint(graphics);
                TomeDraw.rule(rule, x0 + 30, x1 - 30, y0 + SKILL_H + 3, 0x4A4453, 0.9f, true);
                end(rule);
            }
        }
    }

    private void skill(GuiGraphics graphics, Legends.Skill skill, float x0, float y0,
                       float x1, float y1, int number) {
        int ink = legend.ink();
        boolean great = skill.ultimate();
        // The icon's centre sits 17 in from the plate's top-left corner.
        float mx = x0 + 17, my = y0 + 17;
        float t = time();

        var plate = paint(graphics);
        TomeDraw.roundedRect(plate, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 6,
                TomeDraw.mix(0x15141B, ink, great ? 0.1f : 0.05f), 0.7f, 0x0F0E13, 0.5f);
        TomeDraw.roundedOutline(plate, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 6, 0.5f,
                great ? TomeDraw.mix(0x8C6A34, 0xD9B66F, 0.3f) : 0x4A4453, great ? 0.8f : 0.6f);
        if (great) TomeDraw.brackets(plate, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 7, 0.8f, 0xD9B66F, 0.8f);
        end(plate);

        if (great) {
            var flame = light(graphics);
            flame.glow(mx, my, 26, ink, 0.22f + 0.06f * Mth.m_14031_(t * 0.08f));
            end(flame);
        }
        var icon = paint(graphics);
        icon.disc(mx, my, 14, TomeDraw.mix(0x0C0B10, ink, 0.18f), 1);
        icon.circle(mx, my, 14, 0.9f, great ? 0xD9B66F : ink, great ? 1f : 0.75f);
        if (great) {
            TomeDraw.dashedRing(icon, mx, my, 17.5f, 0.6f, 24, 0.5f, t * 0.01, 0xD9B66F, 0.7f);
            for (int i = 0; i < 4; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 2.0;
                icon.diamond(mx + 17.5f * (float) Math.cos(a), my + 17.5f * (float) Math.sin(a), 1.6f, 0xF6DDA0, 1);
            }
        }
        Legends.glyph(icon, skill.glyph(), mx, my, 8.5f, great ? 0xF6DDA0 : TomeDraw.mix(ink, 0xFFFFFF, 0.2f), 1f);
        end(icon);

        float tx = x0 + 40;
        Component name = legend.skillName(skill);
        float scale = great ? 1.35f : 1.2f;
        // The name starts at scale 1.35 for an ultimate and 1.2 otherwise, then shrinks to fit the
        // width to the right of the icon.
        float fit = Math.min(scale, (x1 - tx - 4) / Math.max(1, width(name, 1f)));
        bold(graphics, name, tx, y0 + 6, fit, great ? 0xF6DDA0 : TomeDraw.mix(ink, 0xFFFFFF, 0.45f), 1f);

        float cx = tx;
        // chip returns its width, so the cursor moves past the tag chip plus 4 and the ultimate
        // chip follows it.
        cx += chip(graphics, legend.skillTag(skill), cx, y0 + 22, ink, false) + 4;
        if (great) chip(graphics, Component.m_237115_("codex.fantasyweapons.legend.ultimate"), cx, y0 + 22, 0xD9B66F, true);
        // The skill's 1-based number, zero-padded to two digits and right-aligned at the plate's
        // edge.
        right(graphics, Component.m_237113_(String.format("%02d", number)), x1, y0 + 6, TomeDraw.small, 0x5F5A53, 1f);

        // A skill with a quote gives up two lines of its text to it.
        boolean quotes = skill.quote() != null;
        // The skill text gets up to 7 lines, or 5 when a quote needs the space at y1 - 22.
        TomeDraw.paragraph(graphics, font, legend.skillText(skill),
                x0 + 2, y0 + 40, x1 - x0 - 4, 0.95f, 11, TomeDraw.argb(0xC5BDAC, 1f), quotes ? 5 : 7);
        if (quotes) {
            quote(graphics, Component.m_237115_(skill.quote()),
                    x0 + 2, x1 - 2, y1 - 22, ink, 1f);
        }
    }

    private void pager(GuiGraphics graphics) {
        // The row is centred on 458, the middle of the right page (338 to 578).
        float cx = 458, y = 327;
        int count = spreads();
        int ink = legend.ink();
        // The sections are named; the current one also shows its own page count.
        Section here = section();
        // Sections with no spreads are left out of the row; the portrait is always listed.
        List<Section> sections = new ArrayList<>();
        sections.add(Section.PORTRAIT);
        if (lifeSpreads() > 0) sections.add(Section.LIFE);
        if (legend.skillSpreads() > 0) sections.add(Section.ARTS);
        float gap = 12;
        float total = 0;
        // Each width carries a trailing gap, which the centring below subtracts once.
        for (Section s : sections) total += width(sectionName(s), TomeDraw.small) + gap;
        Component page = switch (here) {
            case PORTRAIT -> Component.m_237119_();
            case LIFE -> Component.m_237110_("codex.fantasyweapons.legend.page", lifeIndex() + 1, lifeSpreads());
            case ARTS -> Component.m_237110_("codex.fantasyweapons.legend.page", artsIndex() + 1, legend.skillSpreads());
        };
        // Only the current section's page count takes extra width, plus 8 of padding.
        float pageW = here == Section.PORTRAIT ? 0 : width(page, TomeDraw.small) + 8;
        // Names 40 and 50 wide give a total of 114; on the portrait, with pageW 0, the row is 102
        // wide and starts at 458 - 51.
        float x = cx - (total - gap + pageW) * 0.5f;
        for (Section s : sections) {
            Component name = sectionName(s);
            float w = width(name, TomeDraw.small);
            boolean current = s == here;
            String id = "legend-section:" + s.name();
            // The current section isn't clickable, so it never shows hover.
            float hover = current ? 0 : tome.hits.hover(id);
            if (current) {
                var rule = paint(graphics);
                rule.line(x, y + 5, x + w, y + 5, 0.7f, ink, 0.9f);
                end(rule);
            }
            text(graphics, name, x, y - 3, TomeDraw.small,
                    current ? TomeDraw.mix(ink, 0xFFFFFF, 0.3f) : TomeDraw.mix(0x928B7D, ink, hover), 1f);
            if (!current) {
                // Clicking jumps to the section's first spread and turns forward or back depending
                // on whether that lies beyond the current spread.
                int target = sectionStart(s);
                tome.hits.add(id, x - 2, y - 6, x + w + 2, y + 8,
                        () -> tome.replace(Route.legend(legend.id(), target), target > route.index() ? 1 : -1));
            }
            x += w + gap;
            // The page count fills the space just after the current name, starting 4 past it, and
            // then the cursor skips its width.
            if (current && here != Section.PORTRAIT) {
                text(graphics, page, x - gap + 4, y - 3, TomeDraw.small, 0x5F5A53, 1f);
                x += pageW;
            }
        }
        var chev = paint(graphics);
        // The chevrons sit 12 outside the row's half-width on each side.
        float span = (total - gap + pageW) * 0.5f + 12;
        boolean hasPrevious = route.index() > 0;
        // Measured within this legend only, so the next chevron greys out on the last spread even
        // when step() could move on to a neighbour through a key or the wheel.
        boolean hasNext = route.index() < count - 1;
        // Each chevron slides outward and takes the legend's ink on hover.
        float prevHover = hasPrevious ? tome.hits.hover("legend-spread:prev") : 0;
        float nextHover = hasNext ? tome.hits.hover("legend-spread:next") : 0;
        TomeGlyphs.chevron(chev, cx - span - prevHover, y, 3.4f, false,
                hasPrevious ? TomeDraw.mix(0x928B7D, legend.ink(), prevHover) : 0x4A4453, 1f);
        TomeGlyphs.chevron(chev, cx + span + nextHover, y, 3.4f, true,
                hasNext ? TomeDraw.mix(0x928B7D, legend.ink(), nextHover) : 0x4A4453, 1f);
        end(chev);
        if (hasPrevious) tome.hits.add("legend-spread:prev", cx - span - 7, y - 7, cx - span + 6, y + 7, () -> step(-1));
        if (hasNext) tome.hits.add("legend-spread:next", cx + span - 6, y - 7, cx + span + 7, y + 7, () -> step(1));
    }

    private Component sectionName(Section section) {
        // Lower-casing with Locale.ROOT keeps the key the same under every system locale.
        return Component.m_237115_("codex.fantasyweapons.legend."
                + "section." + section.name().toLowerCase(Locale.ROOT));
    }

    private void neighbourLink(GuiGraphics graphics, int direction) {
        Legends.Legend other = neighbour(direction);
        if (other == null) return;
        String id = "legend-neighbour:" + direction;
        float hover = tome.hits.hover(id);
        // The neighbour's name is fitted to 78 wide so the link stays within the page foot.
        Component label = fit(other.name(), 78, TomeDraw.small);
        float w = width(label, TomeDraw.small);
        var p = paint(graphics);
        // On hover the colour moves toward the neighbour's own ink.
        int rgb = TomeDraw.mix(0x928B7D, other.ink(), hover);
        // The previous legend goes at the left end of the foot with its chevron pointing left; the
        // next one is right-aligned ending near 306.
        if (direction < 0) {
            TomeGlyphs.chevron(p, 64 - hover, 327, 3, false, rgb, 1f);
            end(p);
            text(graphics, label, 70, 324, TomeDraw.small, rgb, 1f);
            tome.hits.add(id, 58, 320, 72 + w, 334, () -> gotoLegend(other, -1), List.of());
        } else {
            TomeGlyphs.chevron(p, 300 + hover, 327, 3, true, rgb, 1f);
            end(p);
            right(graphics, label, 294, 324, TomeDraw.small, rgb, 1f);
            tome.hits.add(id, 292 - w, 320, 306, 334, () -> gotoLegend(other, 1), List.of());
        }
    }

    /** The legend on that side in the shelf's order — or none, if nothing stands there yet. */
    private @Nullable Legends.Legend neighbour(int direction) {
        List<Legends.Legend> all = Legends.ALL;
        int at = all.indexOf(legend);
        // Legends the player has not met are skipped.
        for (int i = at + direction; i >= 0 && i < all.size(); i += direction) {
            if (LegendShelfPage.met(tome, all.get(i))) return all.get(i);
        }
        return null;
    }

    private void gotoLegend(Legends.Legend other, int direction) {
        // A jump between legends always lands on the other legend's portrait spread.
        tome.replace(Route.legend(other.id(), 0), direction);
    }

    /**
     * Step by spread, and past a section's edge into the next — so reading on
     * runs portrait → life → arts → the next legend, and turns it back.
     */
    private void step(int direction) {
        int target = route.index() + direction;
        // Within this legend, step to the adjacent spread in the same direction.
        if (target >= 0 && target < spreads()) {
            tome.replace(Route.legend(legend.id(), target), direction);
            return;
        }
        // Going back lands on the neighbour's last spread, so reading reverses through it; a
        // neighbour with 4 spreads opens at index 3. With no met neighbour, nothing happens.
        Legends.Legend other = neighbour(direction);
        if (other != null) {
            tome.replace(Route.legend(other.id(), direction > 0 ? 0 : spreadCount(font, other) - 1), direction);
        }
    }

    @Override boolean keyPressed(int keyCode) {
        if (legend == null) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_RIGHT -> step(1);
            case GLFW.GLFW_KEY_LEFT -> step(-1);
            // Down and Page Down skip to the next legend's portrait without walking through its
            // spreads; Up and Page Up do the same backward.
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                Legends.Legend other = neighbour(1);
                if (other != null) gotoLegend(other, 1);
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                Legends.Legend other = neighbour(-1);
                if (other != null) gotoLegend(other, -1);
            }
            // Unhandled keys return false so other handlers can take them.
            default -> { return false; }
        }
        // Handled keys count as consumed even when no neighbour was found.
        return true;
    }

    /**
     * The wheel scrolls the life text first; otherwise it turns the spread,
     * and past the last spread it turns to the neighbouring legend.
     */
    @Override boolean scrolled(float x, float y, double delta) {
        if (legend == null) return false;
        // The life window gets first claim on the wheel; only when it declines does the spread
        // turn.
        if (life.scrolled(x, y, delta)) return true;
        // A negative delta steps forward and a positive one steps back.
        step(delta < 0 ? 1 : -1);
        // The wheel is always consumed while a legend is shown, even when step() finds nowhere to
        // go.
        return true;
    }

    /** Turn the portrait by the given number of degrees. */
    void turn(float degrees) {
        // Same effect on the model as a drag, but without the spread or position checks.
        yaw += degrees;
        lastDrag = time();
        dragged = true;
    }
}
