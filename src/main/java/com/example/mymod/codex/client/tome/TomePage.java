package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * One page of the tome: what a chapter paints inside a spread.
 *
 * <p>A page draws its left and right sides, registers hit targets through
 * {@link #button}/{@link #tile}, and receives scroll, drag and key input. Book state,
 * the canvas and the host are reached through {@link #tome}. The shared drawing
 * helpers live here.
 */
abstract class TomePage {

    /** The button visual styles. */
    enum ButtonStyle {
        /** Filled with the chapter's ink. */
        PRIMARY,
        /** Outlined only. */
        OUTLINE,
        /** Filled with the warning ink. */
        WARNING
    }

    /** The running book. Pages reach book state, the canvas, and the host through it. */
    final Tome tome;
    /** This page's route; the chapter is read from it. */
    final Route route;
    /** The tome's font. */
    final Font font;

    TomePage(Tome tome, Route route) {
        this.tome = tome;
        this.route = route;
        this.font = tome.font;
    }

    /** The chapter this page answers to — ink and page washes follow it. */
    TomeInk.Chapter chapter() {
        return route.chapter();
    }

    /** The head of the left page. Required — every page has one. */
    abstract Component headLeft();

    /** The head of the right page. {@code null} when there is none. */
    @Nullable
    Component headRight() {
        return null;
    }

    /** The left foot. {@code null} when there is none. */
    @Nullable
    Component footLeft() {
        return null;
    }

    /** The right foot. {@code null} when there is none. */
    @Nullable
    Component footRight() {
        return null;
    }

    /** Draws the left page. */
    abstract void drawLeft(GuiGraphics graphics);

    /** Draws the right page. */
    abstract void drawRight(GuiGraphics graphics);

    /** Draws above both pages. Empty unless a page overrides it. */
    void drawOverlay(GuiGraphics graphics) {
    }

    /** Scroll wheel. {@code true} when the page took it. */
    boolean scrolled(float mouseX, float mouseY, double amount) {
        return false;
    }

    /** Mouse drag. {@code true} when the page took it. */
    boolean dragged(float mouseX, float mouseY, float deltaX) {
        return false;
    }

    /** A key press. {@code true} when the page used it. */
    boolean keyPressed(int keyCode) {
        return false;
    }

    /** ESC. {@code true} when the page handled it. */
    boolean escape() {
        return false;
    }

    /**
     * Offered a click before target hit-testing.
     *
     * @return {@code true} when the page consumed the click outright
     */
    boolean clickedBeforeHits(float mouseX, float mouseY) {
        return false;
    }

    /** Called on each tick. */
    void tick() {
    }

    /** The page became the current one. */
    void shown() {
    }

    /** The visuals' clock; animation offsets are taken from this, not from wall time. */
    float time() {
        return tome.time;
    }

    /** A painter for the canvas layer; {@link #end} submits it. */
    HudPainter paint(GuiGraphics graphics) {
        return TomeDraw.paint(graphics, tome.canvas, false);
    }

    /** A painter for the light layer; {@link #end} submits it. */
    HudPainter light(GuiGraphics graphics) {
        return TomeDraw.paint(graphics, tome.canvas, true);
    }

    /** Submits a painter opened with {@link #paint} or {@link #light}. */
    static void end(HudPainter painter) {
        TomeDraw.end(painter);
    }

    /** Unshadowed text drawn at {@code size}. */
    void text(GuiGraphics graphics, Component line, float x, float y, float size, int ink, float alpha) {
        TomeDraw.text(graphics, font, line, x, y, size, TomeDraw.argb(ink, alpha), false);
    }

    /** Horizontally centered text at {@code cx}. */
    void centered(GuiGraphics graphics, Component line, float cx, float y, float size, int ink, float alpha) {
        TomeDraw.centered(graphics, font, line, cx, y, size, TomeDraw.argb(ink, alpha));
    }

    /** Right-aligned text ending at {@code ex}. */
    void right(GuiGraphics graphics, Component line, float ex, float y, float size, int ink, float alpha) {
        TomeDraw.right(graphics, font, line, ex, y, size, TomeDraw.argb(ink, alpha));
    }

    /** Bold text. */
    void bold(GuiGraphics graphics, Component line, float x, float y, float size, int ink, float alpha) {
        TomeDraw.bold(graphics, font, line, x, y, size, TomeDraw.argb(ink, alpha));
    }

    /** {@link #bold} centered. */
    void centeredBold(GuiGraphics graphics, Component line, float cx, float y, float size, int ink, float alpha) {
        TomeDraw.centeredBold(graphics, font, line, cx, y, size, TomeDraw.argb(ink, alpha));
    }

    /** Trims a line to fit {@code maxWidth} when drawn at {@code size}. */
    Component fit(Component line, float maxWidth, float size) {
        return TomeDraw.fit(font, line, maxWidth, size);
    }

    /** The pixel width of a line drawn at {@code size}. */
    float width(Component line, float size) {
        return TomeDraw.width(font, line, size);
    }

    /**
     * A rounded button with a glow that swells on hover. Registers its hit target and
     * returns the hover factor.
     *
     * @return the hover factor — {@code 0F} when disabled
     */
    float button(GuiGraphics graphics, String baseId, float left, float top, float right, float bottom,
                 Component label, ButtonStyle style, boolean active, Runnable onPress, List<Component> tip) {
        // A disabled button reports no hover, so its glow, tint and lift all stay at rest and the
        // caller sees 0.
        float hover = active ? tome.hits.hover(baseId) : 0F;
        TomeInk.Chapter chapter = chapter();
        int wash = style == ButtonStyle.WARNING ? 0xE58C6E : chapter.ink;
        // Rounding is capped at half the height so a short button stays a pill instead of folding
        // its corners over each other; a 6-pixel-high button rounds at 3.
        float rounding = Math.min(5F, (bottom - top) * 0.5F);
        HudPainter paint = paint(graphics);
        if (!active) {
            TomeDraw.roundedRect(paint, left, top, right, bottom, rounding, 0x16151B, 0.9F);
            TomeDraw.roundedOutline(paint, left, top, right, bottom, rounding, 0.6F, 0x4A4453, 0.8F);
        } else if (style == ButtonStyle.OUTLINE) {
            TomeDraw.roundedRect(paint, left, top, right, bottom, rounding,
                TomeDraw.mix(0x17161D, chapter.wash, hover), 0.95F);
            TomeDraw.roundedOutline(paint, left, top, right, bottom, rounding, 0.7F,
                TomeDraw.mix(0x4A4453, wash, 0.35F + 0.65F * hover), 1F);
        } else {
            // The fill is the chapter wash blended 55% toward the button ink, then pushed a
            // further quarter of the way to the ink at full hover.
            int fill = TomeDraw.mix(TomeDraw.mix(chapter.wash, wash, 0.55F), wash, 0.25F * hover);
            // The lower gradient stop stays nearer the wash (20% at rest, 40% at full hover), so
            // the fill darkens toward the bottom.
            int fillLow = TomeDraw.mix(chapter.wash, wash, 0.2F + 0.2F * hover);
            TomeDraw.shadow(paint, left, top, right, bottom, rounding, 3F, 0.35F);
            TomeDraw.roundedRect(paint, left, top, right, bottom, rounding, fill, 1F, fillLow, 1F);
            TomeDraw.roundedOutline(paint, left, top, right, bottom, rounding, 0.7F,
                TomeDraw.mix(wash, 0xFFFFFF, 0.3F * hover), 1F);
            // The highlight stops short of the corners by the rounding so it stays inside the
            // curved edge.
            paint.line(left + rounding, top + 0.9F, right - rounding, top + 0.9F, 0.5F, 0xFFFFFF, 0.18F + 0.12F * hover);
        }
        // The canvas painter is submitted before the light layer opens, so the glow lands over the
        // finished body.
        end(paint);
        // Outline buttons never glow; the 0.01 cutoff skips opening a light painter for a glow too
        // faint to see.
        if (active && style != ButtonStyle.OUTLINE && hover > 0.01F) {
            HudPainter light = light(graphics);
            light.glow((left + right) * 0.5F, (top + bottom) * 0.5F, (right - left) * 0.6F, (bottom - top) * 1.2F,
                wash, 0.18F * hover, 0F);
            end(light);
        }
        int textInk = !active ? 0x5F5A53
                : style == ButtonStyle.OUTLINE ? TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover)
                : 0xFFFFFF;
        // Eight pixels are kept back for a 4-pixel margin on each side of the label.
        Component shown = fit(label, (right - left) - 8F, 1F);
        // Minus 4 centres text roughly 8 pixels tall at size 1 on the button's middle.
        float textY = (top + bottom) * 0.5F - 4F;
        if (style != ButtonStyle.OUTLINE && active) {
            centeredBold(graphics, shown, (left + right) * 0.5F, textY, 1F, textInk, 1F);
        } else {
            centered(graphics, shown, (left + right) * 0.5F, textY, 1F, textInk, 1F);
        }
        // A disabled button still registers its target, so its tooltip shows, but its action does
        // nothing and plays no click.
        tome.hits.add(baseId, left, top, right, bottom,
            active ? () -> {
                tome.click();
                onPress.run();
            } : () -> { }, tip);
        return hover;
    }

    /** A section label: a diamond, the label, then a rule out to {@code right}. */
    void sectionLabel(GuiGraphics graphics, Component title, float left, float right, float y, int ink) {
        float textWidth = width(title, TomeDraw.small);
        HudPainter paint = paint(graphics);
        paint.diamond(left + 2F, y + 3F, 1.8F, ink, 0.9F);
        // The rule starts 5 pixels past the label's end, after the 10-pixel diamond gutter, so it
        // never runs through the text.
        TomeDraw.leadRule(paint, left + 10F + textWidth + 5F, right, y + 3F, ink, 0.3F);
        end(paint);
        text(graphics, title, left + 8F, y, TomeDraw.small, ink, 1F);
    }

    /** An ink chip; returns its width. {@code filled} tints its background with the ink. */
    float chip(GuiGraphics graphics, Component label, float left, float top, int ink, boolean filled) {
        // Five pixels of padding on each side of the label, matching the text inset and the
        // 5-pixel corner radius of a 10-pixel-tall chip.
        float chipWidth = width(label, TomeDraw.small) + 10F;
        HudPainter paint = paint(graphics);
        TomeDraw.roundedRect(paint, left, top, left + chipWidth, top + 10F, 5F,
            filled ? TomeDraw.mix(0x111016, ink, 0.25F) : 0x111016, 0.95F);
        TomeDraw.roundedOutline(paint, left, top, left + chipWidth, top + 10F, 5F, 0.6F, ink, 0.7F);
        end(paint);
        text(graphics, label, left + 5F, top + 2F, TomeDraw.small,
            filled ? TomeDraw.mix(ink, 0xFFFFFF, 0.5F) : ink, 1F);
        return chipWidth;
    }

    /** A faint, slowly turning seal drawn on the {@linkplain #light light layer}. */
    void watermark(GuiGraphics graphics, float cx, float cy, float radius, int ink) {
        HudPainter paint = light(graphics);
        // Spin follows the page clock; the ticks turn the opposite way from the dashed ring.
        double spin = time() * 0.003D;
        paint.circle(cx, cy, radius, 0.6F, ink, 0.05F);
        TomeDraw.dashedRing(paint, cx, cy, radius * 0.86F, 0.8F, 36, 0.5F, spin, ink, 0.045F);
        TomeDraw.ticks(paint, cx, cy, radius * 0.62F, radius * 0.68F, 12, -spin, 0.6F, ink, 0.05F);
        // The start angle is minus a quarter turn, so the four-point star has a point straight up.
        paint.star(cx, cy, 4, radius * 0.5F, radius * 0.06F, -1.5707963267948966D, ink, 0.03F);
        end(paint);
    }

    /**
     * One scrollable region. begin and end bracket its content each frame; bounds and max are
     * refreshed in begin, so scrolled reads the previous frame's bounds.
     */
    final class Scroll {

        float target;
        float offset;
        float max;

        float x0;
        float y0;
        float x1;
        float y1;

        /** The wheel: only while the pointer is over this region's bounds is it taken. */
        boolean scrolled(float mouseX, float mouseY, double amount) {
            // Bounds are half-open, and a region whose content fits has nothing to scroll and lets
            // the wheel pass on.
            if (max <= 0F || mouseX < x0 || mouseX >= x1 || mouseY < y0 || mouseY >= y1) {
                return false;
            }
            // Each wheel notch moves 22 pixels; a positive amount (wheel up) scrolls toward the
            // top.
            target = Tome.clampScroll(target - (float) amount * 22F, max);
            return true;
        }

        /** Jumps back to the top. */
        void reset() {
            target = 0F;
            offset = 0F;
        }

        /** Opens the regional scissor and eases toward the target; pair with {@link #end}. */
        void begin(GuiGraphics graphics, float left, float top, float right, float bottom, float contentHeight) {
            x0 = left;
            y0 = top;
            x1 = right;
            y1 = bottom;
            // Max is how far the content overflows the viewport, never negative; 500 of content in
            // a 260 viewport gives 240.
            max = Math.max(0F, contentHeight - (bottom - top));
            // Clamping again here keeps the target valid when the content shrinks between frames.
            target = Tome.clampScroll(target, max);
            // Easing covers 35% of the remaining gap each frame; within 0.05 it snaps so the
            // offset settles exactly.
            offset += (target - offset) * 0.35F;
            if (Math.abs(target - offset) < 0.05F) {
                offset = target;
            }
            // The scissor reaches 4 pixels left, 1 up and 6 right of the region, leaving room for
            // glyph overhang and the track drawn at right + 4.
            tome.canvas.scissor(graphics, left - 4F, top - 1F, right + 6F, bottom);
        }

        /** Closes the scissor and paints the track and grip. */
        void end(GuiGraphics graphics) {
            // The track is drawn after the scissor is released, since it sits outside the clipped
            // area.
            tome.canvas.unscissor(graphics);
            if (max <= 0F) {
                return;
            }
            HudPainter paint = TomePage.this.paint(graphics);
            float span = y1 - y0;
            // Grip height is the visible share of the track, never below 14; a 260 span with max
            // 240 gives 260*260/500 = 135.2.
            float gripHeight = Math.max(14F, span * span / (span + max));
            // Offset over max places the grip from the top of the track at 0 down to the bottom at
            // max.
            float gripY = y0 + (span - gripHeight) * (offset / max);
            paint.line(x1 + 4F, y0, x1 + 4F, y1, 0.5F, 0x4A4453, 0.8F);
            TomeDraw.roundedRect(paint, x1 + 3F, gripY, x1 + 5F, gripY + gripHeight, 1F, chapter().ink, 0.8F);
            TomeDraw.end(paint);
        }
    }

    /** Wraps the blocks in order with a blank line between them. */
    List<FormattedCharSequence> paragraphs(List<Component> blocks, float width, float size) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component block : blocks) {
            // The spacer goes only between blocks, never before the first or after the last; an
            // empty list stays empty.
            if (!out.isEmpty()) {
                out.add(FormattedCharSequence.f_13691_);
            }
            out.addAll(TomeDraw.wrap(font, block, width, size));
        }
        return out;
    }

    /** What a tile shows at its foot: concept tiles show their pips, plain tiles nothing. */
    enum TileBadge {
        NONE,
        CONCEPT
    }

    /**
     * One entry tile: a card holding the entry's item over a glow, with its name below.
     * Unrecorded entries show the item as a silhouette, read as unrecorded, and register
     * no target.
     */
    void tile(GuiGraphics graphics, CodexArchive.Entry entry, float left, float top, float right, float bottom,
              TileBadge badge, boolean pressable, Runnable onPress) {
        String target = "tile:" + entry.id();
        boolean recorded = entry.recorded();
        // Only a recorded tile that can be pressed reacts to hover.
        float hover = pressable && recorded ? tome.hits.hover(target) : 0F;
        TomeInk.Chapter chapter = chapter();
        int rarityInk = entry.mythic() ? 0xE5697E : 0xD9B66F;
        float iconX = (left + right) * 0.5F;
        // The icon rises up to 1.5 pixels as hover grows.
        float iconY = top + 19F - hover * 1.5F;
        HudPainter paint = paint(graphics);
        if (hover > 0.01F) {
            TomeDraw.shadow(paint, left, top, right, bottom, 5F, 4F * hover, 0.5F * hover);
        }
        TomeDraw.roundedRect(paint, left, top, right, bottom, 5F,
            recorded ? TomeDraw.mix(0x1B1A22, chapter.wash, 0.25F + 0.35F * hover) : 0x131218, 0.92F,
            recorded ? 0x121117 : 0x0F0E13, 0.92F);
        if (recorded) {
            TomeDraw.roundedOutline(paint, left, top, right, bottom, 5F, 0.6F,
                TomeDraw.mix(entry.mythic() ? 0x5A3440 : 0x4A4453, chapter.ink, hover), 1F);
            paint.line(left + 6F, top + 0.8F, right - 6F, top + 0.8F, 0.5F, rarityInk, 0.25F + 0.35F * hover);
        } else {
            // Unrecorded tiles get a slowly turning dashed ring in place of the glow and
            // underline.
            TomeDraw.dashedRing(paint, iconX, iconY, 15F, 0.5F, 16, 0.5F, time() * 0.01D, 0x4A4453, 0.9F);
            TomeDraw.roundedOutline(paint, left, top, right, bottom, 5F, 0.5F, 0x2A2731, 1F);
        }
        if (recorded) {
            paint.glow(iconX, iconY + 1F, 15F, 11F,
                TomeDraw.mix(chapter.wash, rarityInk, 0.3F), 0.55F, 0F);
            paint.line(iconX - 13F, iconY + 15F, iconX, iconY + 15F, 0.6F, rarityInk, 0F, rarityInk, 0.5F);
            paint.line(iconX, iconY + 15F, iconX + 13F, iconY + 15F, 0.6F, rarityInk, 0.5F, rarityInk, 0F);
        }
        if (tome.archive.unread(entry)) {
            // The unread marker pulses between 0.2 and 1.0 opacity on the page clock.
            float pulse = 0.6F + 0.4F * Mth.m_14031_(time() * 0.2F);
            paint.diamond(right - 6F, top + 6F, 2.2F, 0xE5697E, pulse);
        }
        if (badge == TileBadge.CONCEPT && recorded) {
            int unlocked = tome.host.conceptLevel(entry.id());
            conceptPips(paint, iconX, bottom - 7F, unlocked, entry.id());
        }
        end(paint);
        // An unrecorded tile always takes its fixed pale glow; a recorded one only while hovered.
        if (hover > 0.01F || !recorded) {
            HudPainter light = light(graphics);
            if (recorded) {
                light.glow(iconX, iconY, 20F, chapter.ink, 0.16F * hover);
            } else {
                light.glow(iconX, iconY, 17F, 0x7A76A0, 0.42F);
            }
            end(light);
        }
        if (recorded) {
            TomeDraw.item(graphics, entry.icon(), iconX, iconY, 26F);
        } else {
            TomeDraw.silhouette(graphics, entry.icon(), iconX, iconY, 26F, 0, 1F);
        }
        Component name = recorded ? entry.name() : Component.m_237115_("codex.fantasyweapons.tome.unrecorded");
        List<FormattedCharSequence> nameLines = TomeDraw.wrap(font, name, (right - left) - 6F, TomeDraw.small);
        // Names show at most two lines; a concept tile keeps one so its pips have room at the
        // foot.
        int shown = Math.min(2, nameLines.size());
        float nameY = top + 38F;
        if (badge == TileBadge.CONCEPT) {
            shown = 1;
        }
        for (int i = 0; i < shown; i++) {
            FormattedCharSequence line = nameLines.get(i);
            // With three or more lines, the second line carries all the remainder trimmed to
            // width.
            if (i == 1 && nameLines.size() > 2) {
                // Fold the remaining lines into the second one, trimmed to the tile width.
                line = fit(Component.m_237113_(joinRest(nameLines, 1)), (right - left) - 6F, TomeDraw.small).m_7532_();
            }
            // On a concept tile with a wrapped name, the single line is the whole name trimmed
            // instead of its first wrap.
            if (badge == TileBadge.CONCEPT && nameLines.size() > 1) {
                line = fit(name, (right - left) - 6F, TomeDraw.small).m_7532_();
            }
            // Width is measured per line at the small size so each line centres on the icon on its
            // own.
            float lineWidth = font.m_92724_(line) * TomeDraw.small;
            TomeDraw.text(graphics, font, line, iconX - lineWidth * 0.5F, nameY + i * 8.5F, TomeDraw.small,
                TomeDraw.argb(recorded ? TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover) : 0x5F5A53, 1F), false);
        }
        // Unrecorded or non-pressable tiles register no target, so they give neither click nor
        // tooltip.
        if (recorded && pressable) {
            Component rarity = Component.m_237115_("codex.fantasyweapons.rarity."
                + (entry.mythic() ? "mythic" : "legendary"));
            Component classification = Component.m_237110_("codex.fantasyweapons.entry_classification",
                Component.m_237115_(entry.category().labelTranslationKey()), rarity);
            tome.hits.add(target, left, top, right, bottom, onPress, List.of(entry.name(),
                classification.m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
    }

    /**
     * Rebuilds plain text from wrapped lines starting at from, joining them with no separator;
     * styles are dropped.
     */
    private String joinRest(List<FormattedCharSequence> lines, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < lines.size(); i++) {
            lines.get(i).m_13731_((index, style, codePoint) -> {
                out.appendCodePoint(codePoint);
                return true;
            });
        }
        return out.toString();
    }

    /**
     * The concept track: six pips, one per level. Locked pips are dim, unlocked pips wear
     * the concept ink, and an unlocked pip whose line is disabled turns to the warning ink.
     */
    void conceptPips(HudPainter paint, float centerX, float y, int unlocked, String entryId) {
        float pitch = 5.5F;
        // Starting 2.5 pitches left of centre spreads the six pips evenly around centerX.
        float startX = centerX - pitch * 2.5F;
        for (int rung = 0; rung < 6; rung++) {
            // Pips below unlocked are filled; an unlocked value of 0 leaves all dim, and 6 or more
            // fills all.
            boolean filled = rung < unlocked;
            // Concept levels run 1 to 6, so rung 0 is asked about as level 1.
            boolean lineOn = filled && tome.host.conceptEnabled(entryId, rung + 1);
            int runeInk = !filled ? 0x4A4453
                : lineOn ? TomeInk.Chapter.CONCEPT.ink : 0xE58C6E;
            paint.diamond(startX + pitch * rung, y, filled ? 1.9F : 1.4F, runeInk, filled ? 1F : 0.9F);
        }
    }

    /** The top of the page body. */
    static float bodyTop() {
        return 54F;
    }

    /** The bottom of the page body. */
    static float bodyBottom() {
        return 314F;
    }
}
