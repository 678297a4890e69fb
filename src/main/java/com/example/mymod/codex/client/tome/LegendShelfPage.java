/*
 * Draws the Legends tab across both leaves of a spread. The left leaf carries a glowing helm
 * glyph, title, intro text and a progress bar of how many legends in Legends.ALL the player has
 * met, counted by asking the tome's host about each legend's advancement. The right leaf shows the
 * legends as cards, two per leaf, with route.index() picking the leaf. Each card also registers a
 * hit region: a met legend's card pushes that legend's route, while an unmet one gets a do-nothing
 * action and a hint tooltip. Pager dots replace the route with another leaf.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Legends tab: a summary of how many legends have been recorded on the left leaf, and the legends
 * themselves as cards on the right leaf, two per leaf, with a pager when there are more.
 */
final class LegendShelfPage extends TomePage {

    /**
     * Cards per right leaf; leaf n shows legends 2n and 2n+1.
     */
    private static final int PER_LEAF = 2;
    /**
     * Card height and gap stack the two cards at y 58 and 188, the second ending at 310.
     */
    private static final float CARD_H = 122f;
    private static final float CARD_GAP = 8f;

    LegendShelfPage(Tome tome, Route route) {
        super(tome, route);
    }

    /** Whether the player has earned the advancement that records this legend. */
    static boolean met(Tome tome, Legends.Legend legend) {
        return tome.host.legendMet(legend.advancement());
    }

    /**
     * Walks every legend and asks the host each time it is called, so both the right-hand head and
     * the left leaf recount on every call.
     */
    static int metCount(Tome tome) {
        int met = 0;
        for (Legends.Legend legend : Legends.ALL) {
            if (met(tome, legend)) {
                met++;
            }
        }
        return met;
    }

    @Override
    Component headLeft() {
        return tome.chapterName(Route.Tab.LEGENDS);
    }

    @Override
    Component headRight() {
        // The head reads as met over total, using the same count as the left leaf's bar.
        return Component.m_237110_("codex.fantasyweapons.legend.count_head", metCount(tome), Legends.ALL.size());
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        TomeInk.Chapter ink = chapter();
        float cx = 182f;

        // Watermark and the chapter's helm glyph in a soft glow.
        watermark(graphics, cx, 150f, 88f, ink.ink);
        HudPainter glow = light(graphics);
        glow.glow(cx, 74f, 26f, ink.ink, 0.22F);
        end(glow);
        HudPainter hp = paint(graphics);
        Legends.glyph(hp, Legends.Glyph.HELM_TAB, cx, 74f, 11f, chapter().glow, 1f);
        end(hp);

        centeredBold(graphics, Component.m_237115_("codex.fantasyweapons.legend.title"),
                cx, 94f, 2.2f, TomeDraw.mix(ink.ink, 0xffffff, 0.35f), 1f);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.legend.subtitle"),
                cx, 118f, TomeDraw.small, 0x928b7d, 1f);

        HudPainter rules = paint(graphics);
        TomeDraw.rule(rules, cx - 70f, cx + 70f, 132f, ink.ink, 0.6f, true);
        end(rules);

        TomeDraw.paragraph(graphics, font,
                Component.m_237115_("codex.fantasyweapons.legend.intro"),
                80f, 144f, 204f, 1f, 12f, TomeDraw.argb(0xc5bdac, 1f), 6);

        int met = metCount(tome);
        float barY = 258f;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.legend.recorded"),
                80f, 284f, barY, ink.ink);
        HudPainter bp = paint(graphics);
        // Math.max(1, ...) keeps an empty legend list from dividing by zero, leaving the bar
        // empty. With 3 of 8 met, the fill is 0.375.
        TomeDraw.bar(bp, 80f, barY + 18f, 242f, 3f,
                (float) met / Math.max(1, Legends.ALL.size()), 0x4a4453, 0.9f, ink.ink, 1f);
        end(bp);
        right(graphics, Component.m_237110_("codex.fantasyweapons.legend.count", met, Legends.ALL.size()),
                284f, barY + 14f, 1f, 0xece5d4, 1f);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.legend.hint"),
                cx, 296f, TomeDraw.small, 0x5f5a53, 1f);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        List<Legends.Legend> legends = Legends.ALL;
        // The leaf index times two gives the first card, so leaf 2 shows legends 4 and 5. The loop
        // stops at the end of the list, so the last leaf may hold a single card.
        int first = route.index() * PER_LEAF;
        for (int i = 0; i < PER_LEAF; i++) {
            int index = first + i;
            if (index >= legends.size()) {
                break;
            }
            float y0 = 58f + i * (CARD_H + CARD_GAP);
            card(graphics, legends.get(index), 338f, y0, 578f, y0 + CARD_H);
        }
        // Ceiling division: 5 legends give (5 + 1) / 2 = 3 leaves. A single leaf shows no pager.
        int pages = (legends.size() + PER_LEAF - 1) / PER_LEAF;
        if (pages > 1) {
            pager(graphics, pages);
        }
    }

    /** One entry: a portrait stage, the name and epithet, and the marks of the legend's arms. */
    private void card(GuiGraphics graphics, Legends.Legend legend, float x0, float y0, float x1, float y1) {
        boolean met = met(tome, legend);
        String key = "legend:" + legend.id();
        // Hover is read only for met cards. Unmet cards stay at 0, so they get no shadow, no hover
        // tint and no moving arrow.
        float hover = met ? tome.hits.hover(key) : 0f;
        int hue = legend.ink();

        // The card's body, tinted with the legend's colour once it has been met.
        HudPainter p = paint(graphics);
        // Skips the shadow while hover is effectively zero.
        if (hover > 0.01f) {
            TomeDraw.shadow(p, x0, y0, x1, y1, 6f, 4f * hover, 0.5f * hover);
        }
        // A met card's fill blends further toward the legend-tinted colour as hover rises: 40%
        // with no hover, 80% at full hover.
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 6f,
                met ? TomeDraw.mix(0x1a1920, TomeDraw.mix(0x14131a, hue, 0.18f), 0.4f + 0.4f * hover) : 0x131218,
                0.94f, 0x0f0e13, 0.94f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 6f, 0.6f,
                met ? TomeDraw.mix(0x4a4453, hue, 0.25f + 0.6f * hover) : 0x2a2731, 1f);
        if (met) {
            p.line(x0 + 8f, y0 + 0.8f, x1 - 8f, y0 + 0.8f, 0.5f, hue, 0.3f + 0.4f * hover);
        }

        // The portrait stage down the left side of the card, greyed out until the legend is met.
        float px0 = x0 + 8f;
        float px1 = x0 + 86f;
        float py0 = y0 + 8f;
        float py1 = y1 - 8f;
        // The arch returns x and y coordinate arrays. The length of the x array is used as the
        // point count for both the fill and the outline.
        float[][] stage = LegendPage.arch(px0, py0, px1, py1);
        TomeDraw.fillPath(p, stage[0], stage[1], stage[0].length, py0, py1,
                TomeDraw.mix(0x0b0a0f, hue, met ? 0.16f : 0.04f), 1f, 0x08070b, 1f);
        TomeDraw.closedStroke(p, stage[0], stage[1], stage[0].length, 0.7f,
                met ? hue : 0x3a3642, met ? 0.6f : 1f);
        end(p);
        float pcx = (px0 + px1) * 0.5f;
        HudPainter halo = light(graphics);
        halo.glow(pcx, py0 + 44f, 34f, 50f, met ? hue : 0x7a76a0, met ? 0.22f + 0.1f * hover : 0.4f, 0f);
        halo.glow(pcx, py1 - 8f, 28f, 5f, met ? hue : 0x7a76a0, 0.25f, 0f);
        end(halo);

        // With no puppet, nothing is scissored or drawn on the stage beyond its fill, outline and
        // glows.
        LivingEntity puppet = LegendModel.puppet(legend.id(), legend.puppet());
        if (puppet != null) {
            // The scissor keeps the model inside the stage and must be paired with the unscissor
            // below.
            tome.canvas.scissor(graphics, px0, py0, px1, py1);
            // A slow sway over time, turned a little further while hovered.
            float pitch = Mth.m_14031_(time() * 0.02f + legend.id().hashCode()) * 22f + hover * 12f;
            // Divides the stage height less 18 by the legend's height to scale the model into the
            // stage. The last argument tells the draw whether the legend is still unmet.
            LegendModel.draw(graphics, puppet, pcx, py1 - 8f, (py1 - py0 - 18f) / legend.height(),
                    pitch, 6f, time(), !met);
            tome.canvas.unscissor(graphics);
        }

        float tx = px1 + 10f;
        // Unmet legends hide their real name behind a generic one.
        Component name = met ? legend.name() : Component.m_237115_("codex.fantasyweapons.legend.unknown");
        // The name is fitted to the text column's width minus an 8-unit margin, at the same 1.35
        // scale it is drawn at.
        bold(graphics, fit(name, (x1 - tx) - 8f, 1.35f), tx, y0 + 12f, 1.35f,
                met ? TomeDraw.mix(hue, 0xffffff, 0.3f) : 0x5f5a53, 1f);
        if (met) {
            TomeDraw.paragraph(graphics, font, legend.epithet(), tx, y0 + 29f,
                    (x1 - tx) - 8f, TomeDraw.small, 9f, TomeDraw.argb(0x928b7d, 1f), 2);
        }

        HudPainter rules = paint(graphics);
        TomeDraw.leadRule(rules, tx, x1 - 8f, y0 + 52f, met ? hue : 0x4a4453, 0.35f);
        end(rules);

        // Counts of the legend's skills and arms.
        float cy = y0 + 60f;
        if (met) {
            float cx0 = tx;
            // chip returns its width, so the second chip starts 4 units after the first.
            cx0 += chip(graphics,
                    Component.m_237110_("codex.fantasyweapons.legend.skill_count", legend.skills().size()),
                    cx0, cy, hue, false) + 4f;
            chip(graphics,
                    Component.m_237110_("codex.fantasyweapons.legend.arm_count", legend.arms().size()),
                    cx0, cy, hue, false);

            // Glyphs for arms without a model part, plus a horseshoe for mounts.
            float ax = tx + 6f;
            HudPainter marks = paint(graphics);
            // The slot advances 20 per arm even when nothing is drawn, keeping these slots aligned
            // with the item and part loop below.
            for (Legends.Arm arm : legend.arms()) {
                // A glyph is drawn here only for arms without a model part. Part arms use their
                // glyph only as a fallback below.
                if (arm.glyph() != null && arm.part() == null) {
                    Legends.glyph(marks, arm.glyph(), ax, y0 + 88f, 6f, hue, 0.9f);
                }
                if (arm.kind() == Legends.ArmKind.MOUNT) {
                    Legends.glyph(marks, Legends.Glyph.HORSESHOE, ax, y0 + 88f, 6f, hue, 0.9f);
                }
                ax += 20f;
            }
            end(marks);

            // Item icons and model parts, drawn in the same slots as the glyphs.
            ax = tx + 6f;
            for (Legends.Arm arm : legend.arms()) {
                if (arm.item() != null) {
                    TomeDraw.item(graphics, arm.stack(), ax, y0 + 88f, 14f);
                }
                if (arm.part() != null) {
                    LivingEntity wearer = LegendModel.puppet(legend.id(), legend.puppet());
                    // When no wearer exists, drawPart is not called and fitted is false, so the
                    // glyph fallback is used.
                    boolean fitted = wearer != null && LegendModel.drawPart(graphics, wearer, arm.part(),
                            ax, y0 + 88f, 4.6f, 45f, 20f, -7f, -12f, time());
                    // Falls back to the arm's glyph when the part could not be drawn.
                    if (!fitted && arm.glyph() != null) {
                        HudPainter glyph = paint(graphics);
                        Legends.glyph(glyph, arm.glyph(), ax, y0 + 88f, 6f, hue, 0.9f);
                        end(glyph);
                    }
                }
                ax += 20f;
            }

            HudPainter arrow = paint(graphics);
            // The arrow shifts right by up to 1.5 and shades toward the legend's hue as the card
            // is hovered.
            TomeGlyphs.chevron(arrow, x1 - 12f + hover * 1.5f, y1 - 12f, 3.4f, true,
                    TomeDraw.mix(0x928b7d, hue, hover), 1f);
            end(arrow);
            right(graphics, Component.m_237115_("codex.fantasyweapons.legend.read"),
                    x1 - 19f, y1 - 15.5f, TomeDraw.small, TomeDraw.mix(0x928b7d, hue, hover), 1f);
        } else {
            chip(graphics, Component.m_237115_("codex.fantasyweapons.legend.unmet"), tx, cy, 0x5f5a53, false);
            TomeDraw.paragraph(graphics, font,
                    Component.m_237115_("codex.fantasyweapons.legend.unmet_hint"),
                    tx, cy + 18f, (x1 - tx) - 8f, TomeDraw.small, 9f, TomeDraw.argb(0x5f5a53, 1f), 3);
        }

        if (met) {
            // The hit region covers the whole card. For a met legend, clicking pushes its route at
            // spread 0, and the tooltip shows the name and a grey copy of the epithet.
            tome.hits.add(key, x0, y0, x1, y1,
                    () -> tome.push(Route.legend(legend.id(), 0)),
                    List.of(legend.name(), legend.epithet().m_6881_().m_130940_(ChatFormatting.GRAY)));
        } else {
            // Unmet cards still register a region under the same key, so they show the hint
            // tooltip, but clicking does nothing.
            tome.hits.add(key, x0, y0, x1, y1, () -> {},
                    List.of(Component.m_237115_("codex.fantasyweapons.legend.unmet_hint")));
        }
    }

    private void pager(GuiGraphics graphics, int pages) {
        float cx = 458f;
        float y = 327f;
        HudPainter p = paint(graphics);
        for (int i = 0; i < pages; i++) {
            // Dots are centred on cx, 7 apart. For 3 pages, the offsets are -7, 0 and 7.
            float dotX = cx + (i - (pages - 1) * 0.5f) * 7f;
            if (i == route.index()) {
                p.diamond(dotX, y, 2.6f, chapter().ink, 1f);
            } else {
                p.diamondOutline(dotX, y, 2.2f, 0.0, 0.6f, 0x928b7d, 1f);
            }
            // The loop index is copied into a final local so the click lambda can capture it.
            final int target = i;
            // The current leaf's dot gets no hit region. Other dots replace the route with
            // direction 1 or -1, depending on whether they lie after or before it.
            if (i != route.index()) {
                tome.hits.add("legends:" + i, dotX - 3.5f, y - 5f, dotX + 3.5f, y + 5f,
                        () -> tome.replace(Route.legends(target), target > route.index() ? 1 : -1));
            }
        }
        end(p);
    }
}
