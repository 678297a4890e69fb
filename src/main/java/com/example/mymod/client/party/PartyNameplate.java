/*
 * Builds a party member's nameplate in three passes: an opaque HudPainter layer (plate, portrait
 * ground, clears chip, accolades, sigils), an additive layer (hover ribbon, style light, sigil
 * glow), then the skin face and text drawn straight to GuiGraphics. The displayed insignia's
 * InsigniaStyle, looked up by source, supplies the plate shape, colours and sigil; with no style
 * or a rank of zero the slate plate is used instead. framePath and resample give styles a shared
 * outline, and time, frac and the UUID hash drive animation. tooltip builds the hover lines from
 * the same insignia list.
 */
package com.example.mymod.client.party;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a party member's nameplate: portrait, name, the displayed insignia's
 * frame and sigil, the run accolades and the other insignias' sigils.
 */
public final class PartyNameplate {

    /** Plate colours used when no insignia style applies. */
    public static final int SLATE_TOP = 0x282224;
    public static final int SLATE_BOTTOM = 0x1B1718;
    public static final int SLATE_RIM = 0x4A4042;

    /** Name colour on a plain plate. */
    public static final int TEXT = 0xE6DDD0;
    /**
     * Name colour for an offline member.
     */
    public static final int MUTED = 0x9C9284;
    /**
     * Fill colour of the difficulty drops drawn by accolades.
     */
    public static final int DIFFICULTY = 0xC0453A;
    /**
     * Colour of the solo sword drawn by accolades.
     */
    public static final int SILVER = 0xBFC6D2;

    /** Everything one plate needs to know about its occupant. */
    public record Spec(UUID id, String name, Component title, PartyPlate plate, boolean online) {
    }

    private PartyNameplate() {
    }

    /** Render clock in seconds, wrapping every hour. */
    public static float time() {
        // The remainder is taken in milliseconds before the float conversion, so the value stays
        // below 3600 and keeps sub-second precision; animations jump back to zero once an hour.
        return (Util.m_137550_() % 3_600_000L) / 1000.0F;
    }

    public static void draw(GuiGraphics gfx, Font font, WarpCanvas warp, Spec spec,
                            float x0, float y0, float x1, float y1, float hover) {
        // Offline members get no badge, so they always fall through to the plain plate.
        PartyInsignia badge = spec.online() ? spec.plate().displayed() : null;
        InsigniaStyle carried = badge == null ? null : InsigniaStyles.get(badge.source());
        int rank = carried == null ? 0 : badge.rank();
        // A known style with a rank of zero or less is dropped too, so every style call below sees
        // a positive rank.
        if (rank <= 0) {
            carried = null;
        }
        float t = time();
        // Hashing the UUID gives each player a stable seed, so per-player effects stay the same
        // from frame to frame.
        int seed = spec.id().hashCode();
        float h = y1 - y0;
        // At 42 px or taller the plate uses two rows, with name and title above and the chip strip
        // along the bottom; shorter plates put everything in one row.
        boolean wide = h >= 42.0F;

        float cut = carried == null ? 0.0F : carried.chamfer(rank, h);
        float point = carried == null ? 0.0F : carried.point(rank, h);
        // left and right are the inner edges once the pointed ends are excluded; the portrait and
        // sigil are placed from them.
        float left = x0 + point;
        float right = x1 - point;

        // For example h = 48 (wide) gives min(32, 30) = 30 px, and h = 30 (narrow) gives 22 px; fy
        // centres the face vertically.
        float face = Math.min(32.0F, wide ? h - 18.0F : h - 8.0F);
        float fx = left + (wide ? 8.0F : 5.0F);
        float fy = y0 + (h - face) * 0.5F;

        // Example: wide h = 48 gives min(12, 11.52) = 11.52; with the default aspect of 1.6, sigW
        // is about 18.4, and the sigil sits 12 px in from right.
        float sigSize = carried == null ? 0.0F : wide ? Math.min(12.0F, h * 0.24F) : h * 0.32F;
        float sigW = carried == null ? 0.0F : sigSize * carried.sigilAspect(rank);
        float sigCx = right - (wide ? 12.0F : 6.0F) - sigW * 0.5F;
        float sigCy = (y0 + y1) * 0.5F;

        float textX = fx + face + (wide ? 8.0F : 6.0F);
        // The name stops 5 px before the sigil's left edge, or 6 px from the inner right edge on a
        // plain plate.
        float nameRight = carried == null ? right - 6.0F : sigCx - sigW * 0.5F - 5.0F;
        float scale = wide ? 1.1F : 1.0F;
        float nameY = wide ? y0 + 8.0F : (y0 + y1) * 0.5F - 4.0F;

        PartyInsignia chipBadge = spec.online() ? spec.plate().displayed() : null;
        // The chip depends only on the displayed insignia having clears, so it also appears when
        // that insignia's source has no style.
        boolean chip = chipBadge != null && chipBadge.clears() > 0;
        Component clearLabel = chip
                ? Component.m_237110_("gui.fantasyweapons.party_plate.clears", chipBadge.clears())
                : Component.m_237119_();
        // The label is drawn at 0.75 scale, and the 7 px adds 3.5 px padding on each side, which
        // matches the text offset at the end of draw.
        float chipW = chip ? font.m_92852_(clearLabel) * 0.75F + 7.0F : 0.0F;
        float chipH = 8.5F;

        // The remaining insignias with a known style are shown as small sigils
        // in the row after the clears chip and accolades.
        List<PartyInsignia> honours = new ArrayList<>();
        if (spec.online()) {
            // Starting at index 1 means the first list entry is never shown here; only entries
            // with a positive rank and a known style are kept.
            for (int i = 1; i < spec.plate().insignias().size(); i++) {
                PartyInsignia in = spec.plate().insignias().get(i);
                if (in.rank() > 0 && InsigniaStyles.get(in.source()) != null) {
                    honours.add(in);
                }
            }
        }
        // Example: best difficulty 3 with solo gives 3 * 3.4 + 2 + 6 = 18.2, plus a 3 px gap, so
        // accoW = 21.2; each honour then adds 9 px.
        float accoW = chip ? accoladeWidth(chipBadge) + 3.0F : 0.0F;
        float stripW = chipW + accoW + honours.size() * 9.0F;
        // In the narrow layout the strip is right-aligned to end where the name would, and the
        // name is then pulled back to 4 px before the strip.
        float stripX = wide ? textX : nameRight - stripW;
        float stripCy = wide ? y1 - 10.0F : (y0 + y1) * 0.5F;
        if (!wide && stripW > 0.0F) {
            nameRight = stripX - 4.0F;
        }

        // One path is computed and passed to body, frame and light, so all three trace the same
        // outline.
        float[][] frame = framePath(x0, y0, x1, y1, cut, point);

        // Base layer: plate, portrait ground, chip, accolades and sigils.
        HudPainter under = WarpDraw.paint(gfx, warp, false);
        if (carried == null) {
            int top = spec.online() ? SLATE_TOP : 0x201C1D;
            // Hover blends the top colour up to 30% toward a warmer tone.
            WarpDraw.roundedRect(under, x0, y0, x1, y1, 2.5F, 2.5F, 2.5F, 2.5F,
                    WarpDraw.mix(top, 0x4A3E3A, hover * 0.3F), 0.96F, SLATE_BOTTOM, 0.96F);
            WarpDraw.roundedOutline(under, x0, y0, x1, y1, 2.5F, 0.8F, SLATE_RIM, 1.0F);
        } else {
            carried.body(under, rank, frame, x0, y0, x1, y1, hover);
            carried.frame(under, rank, frame, x0, y0, x1, y1, cut, point, t, seed);
        }

        int accent = carried == null ? SLATE_RIM : carried.accent(rank);

        // A dark square under the portrait, outlined in the accent (dim grey when offline); face
        // later draws 1 px inside it.
        under.rect(fx, fy, fx + face, fy + face, 0x0C0909, 1.0F);
        WarpDraw.closedStroke(under, new float[]{fx, fx + face, fx + face, fx},
                new float[]{fy, fy, fy + face, fy + face},
                4, 0.8F, spec.online() ? accent : 0x3A3334, 1.0F);

        float cx = stripX;
        if (chip) {
            float cy0 = stripCy - chipH * 0.5F;
            WarpDraw.roundedRect(under, cx, cy0, cx + chipW, cy0 + chipH, 1.5F,
                    WarpDraw.mix(0x221B1C, accent, 0.18F), 0.95F);
            WarpDraw.roundedOutline(under, cx, cy0, cx + chipW, cy0 + chipH, 1.5F, 0.6F, accent, 0.8F);
            // Accolades start 3 px after the chip; that gap is why accoW includes the extra 3.
            accolades(under, chipBadge, cx + chipW + 3.0F, stripCy);
            cx += chipW + accoW;
        }
        if (carried != null) {
            // Each sigil is drawn twice: fill here with no glow painter, glow in the additive pass
            // with no fill painter.
            carried.sigil(under, null, rank, sigCx, sigCy, sigSize, t, seed, 1.0F);
        }
        for (PartyInsignia in : honours) {
            // get cannot return null here because honours was filtered on the same lookup.
            InsigniaStyles.get(in.source())
                    .sigil(under, null, in.rank(), cx + 4.5F, stripCy, 3.8F, t, seed, 1.0F);
            cx += 9.0F;
        }
        // The base layer must end before the additive painter opens, so the glow is added over
        // finished fills.
        WarpDraw.end(under);

        // Additive layer: hover ribbon, plate light and sigil glow.
        HudPainter warm = WarpDraw.paint(gfx, warp, true);
        if (hover > 0.0F) {
            // The ribbon's strength scales with hover, reaching 0.10 at full hover.
            warm.ribbon(left + 4.0F, y1 - 2.5F, right - 4.0F, y1 - 1.2F, 2.5F, carried == null ? 0x8C7A70 : accent,
                    0.10F * hover, 0.10F * hover);
        }
        if (carried != null) {
            carried.light(warm, rank, frame, x0, y0, x1, y1, t, seed);
            carried.sigil(null, warm, rank, sigCx, sigCy, sigSize, t, seed, 1.0F);
        }
        // The cursor is reset to where the honours began in the base pass, so the glow lands on
        // the same slots.
        cx = stripX + (chip ? chipW + accoW : 0.0F);
        for (PartyInsignia in : honours) {
            InsigniaStyles.get(in.source())
                    .sigil(null, warm, in.rank(), cx + 4.5F, stripCy, 3.8F, t, seed, 0.6F);
            cx += 9.0F;
        }
        WarpDraw.end(warm);

        // Drawn after both painters end so the skin texture lands on top of the portrait ground;
        // offline faces are dimmed to 40%.
        face(gfx, spec.id(), fx + 1.0F, fy + 1.0F, face - 2.0F, spec.online() ? 1.0F : 0.4F);

        // Text last, over everything.
        Component title = WarpDraw.fit(font, Component.m_237113_(spec.name()),
                nameRight - textX, scale);
        // Colour precedence: offline is muted, a plain plate uses TEXT, and otherwise the style
        // decides.
        int nameColor = !spec.online() ? MUTED : carried == null ? TEXT : carried.nameColor(rank);
        float glint = carried != null && spec.online() ? carried.nameGlintPeriod(rank) : 0.0F;
        if (glint > 0.0F) {
            // glintName handles boldness itself, so the bold-only branch below is reached only
            // when there is no glint.
            glintName(gfx, font, title.getString(), textX, nameY, scale, nameColor,
                    carried.nameGlintColor(rank), carried.boldName(rank), t, glint, seed);
        } else if (carried != null && carried.boldName(rank)) {
            WarpDraw.bold(gfx, font, title, textX, nameY, scale, WarpDraw.argb(nameColor, 1.0F),
                    false, 0.0F);
        } else {
            WarpDraw.text(gfx, font, title, textX, nameY, scale, WarpDraw.argb(nameColor, 1.0F),
                    false, 0.0F);
        }
        // The title appears only in the wide layout, as a second line at 0.75 scale trimmed to the
        // same width as the name.
        if (wide && !spec.title().getString().isBlank()) {
            WarpDraw.text(gfx, font, WarpDraw.fit(font, spec.title(), nameRight - textX, 0.75F),
                    textX, y0 + 21.0F, 0.75F, 0xFFFFFFFF, false, 0.0F);
        }
        if (chip) {
            WarpDraw.text(gfx, font, clearLabel, stripX + 3.5F, stripCy - chipH * 0.5F + 1.8F,
                    0.75F, WarpDraw.argb(WarpDraw.mix(TEXT, accent, 0.25F), 1.0F), false, 0.0F);
        }
    }

    /**
     * Draws the name one character at a time, lightening the characters near
     * a highlight that sweeps across once per {@code period}.
     */
    private static void glintName(GuiGraphics gfx, Font font, String text, float x, float y,
                                  float scale, int base, int glint, boolean bold,
                                  float t, float period, int seed) {
        // The sweep starts 12 px before the text and ends 12 px after it, so the highlight enters
        // and leaves fully.
        float width = font.m_92895_(text) * scale;
        // The seed adds a per-player offset, so plates do not sweep in step.
        float phase = frac(t / period + WarpDraw.hash(seed * 5) * 0.8F);
        float span = width + 24.0F;
        // The head crosses the whole span during the first 40% of each period; for the remaining
        // 60% nothing is lit.
        float head = x - 12.0F + phase / 0.40F * span;
        float cx = x;
        // Steps by code point, so a surrogate pair is measured and drawn as one character.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            float cw = font.m_92895_(ch) * scale;
            // Distance is in units of 9 px: a character centred 4.5 px from the head gives d = 0.5
            // and lit = 0.75 * 0.75 = 0.5625, and from 9 px onward it gets nothing.
            float d = (cx + cw * 0.5F - head) / 9.0F;
            float lit = phase < 0.40F ? Math.max(0.0F, 1.0F - d * d) * 0.75F : 0.0F;
            int col = WarpDraw.argb(WarpDraw.mix(base, glint, lit), 1.0F);
            if (bold) {
                WarpDraw.bold(gfx, font, Component.m_237113_(ch), cx, y, scale, col, false, 0.0F);
            } else {
                WarpDraw.text(gfx, font, Component.m_237113_(ch), cx, y, scale, col, false, 0.0F);
            }
            // Each character advances by its own measured width, so the pieces line up without
            // measuring the whole string again.
            cx += cw;
        }
    }

    /**
     * The hover tooltip: the name, then each insignia's own lines. An offline
     * member gets the name and an offline line only.
     */
    public static List<Component> tooltip(Spec spec) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(spec.name()).m_130940_(ChatFormatting.WHITE));
        if (!spec.online()) {
            lines.add(Component.m_237115_("gui.fantasyweapons.party_plate.offline")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            // An offline member shows no insignia lines.
            return lines;
        }
        // Lines follow the insignia list order; entries whose source has no style add nothing.
        for (PartyInsignia in : spec.plate().insignias()) {
            InsigniaStyle style = InsigniaStyles.get(in.source());
            if (style != null) {
                lines.addAll(style.describe(in));
            }
        }
        return lines;
    }

    /**
     * Must stay in step with accolades: 3.4 px per drop, capped at three, plus a 2 px gap, then 6
     * px for the sword. Difficulty 5 gives 3 * 3.4 + 2 = 12.2.
     */
    public static float accoladeWidth(PartyInsignia badge) {
        float w = 0.0F;
        if (badge.bestDifficulty() > 0) {
            w += Math.min(3, badge.bestDifficulty()) * 3.4F + 2.0F;
        }
        if (badge.solo()) {
            w += 6.0F;
        }
        return w;
    }

    /** One drop per difficulty level, up to three, then the solo sword. */
    public static void accolades(HudPainter paint, PartyInsignia badge, float x, float cy) {
        int drops = Math.min(3, badge.bestDifficulty());
        for (int i = 0; i < drops; i++) {
            float dx = x + 1.4F + i * 3.4F;
            // Each drop is an upward triangle with a lighter tip, sitting on a disc that rounds
            // its base.
            paint.tri(dx, cy - 2.4F, 0xD8826E, 1.0F,
                    dx + 1.2F, cy + 0.3F, DIFFICULTY, 1.0F,
                    dx - 1.2F, cy + 0.3F, DIFFICULTY, 1.0F);
            paint.disc(dx, cy + 0.5F, 1.2F, DIFFICULTY, 1.0F);
        }
        if (badge.solo()) {
            // The sword is placed after the drops and their 2 px gap, then 2.5 px in: a blade, a
            // crossguard and a pommel disc.
            float sx = x + (drops > 0 ? drops * 3.4F + 2.0F : 0.0F) + 2.5F;
            paint.line(sx, cy - 3.0F, sx, cy + 2.2F, 0.7F, SILVER, 1.0F);
            paint.line(sx - 1.5F, cy + 0.9F, sx + 1.5F, cy + 0.9F, 0.6F, SILVER, 1.0F);
            paint.disc(sx, cy + 2.8F, 0.55F, SILVER, 1.0F);
        }
    }

    /** The player's face from their skin, dimmed by {@code bright}. */
    public static void face(GuiGraphics gfx, UUID id, float x, float y, float size, float bright) {
        ResourceLocation skin = skin(id);
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0.0F);
        // Scaling by size / 8 lets the face be drawn at its 8 px size and come out size pixels
        // wide.
        gfx.m_280168_().m_85841_(size / 8.0F, size / 8.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(bright, bright, bright, 1.0F);
        PlayerFaceRenderer.m_280354_(gfx, skin, 0, 0, 8);
        // The shader colour is reset so the dimming does not tint later draws; the pose pop then
        // undoes the translate and scale.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        gfx.m_280168_().m_85849_();
    }

    private static ResourceLocation skin(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                return info.m_105337_();
            }
        }
        // Falls back to the default skin for that UUID when there is no connection or no player
        // info for the id.
        return DefaultPlayerSkin.m_118627_(id);
    }

    /**
     * Outer perimeter as {x...} then {y...}, starting at the bottom middle:
     * chamfered rectangle at {@code point == 0}, otherwise with a point
     * reaching out to {@code x0} and {@code x1} at mid height on both ends.
     */
    public static float[][] framePath(float x0, float y0, float x1, float y1,
                                      float cut, float point) {
        float left = x0 + point;
        float right = x1 - point;
        float midX = (x0 + x1) * 0.5F;
        float midY = (y0 + y1) * 0.5F;
        // The cut is clamped to 45% of the smaller inner dimension so opposite chamfers never
        // meet; for example a width of 100 and a height of 30 allow at most 13.5.
        cut = Math.min(cut, Math.min(right - left, y1 - y0) * 0.45F);
        if (point > 0.0F) {
            // 11 vertices, going left along the bottom, up the left side through the left tip at
            // x0, across the top and down through the right tip; the last edge back to midX is
            // closed implicitly.
            return new float[][]{
                    {midX, left + cut, left, x0, left, left + cut, right - cut, right, x1, right, right - cut},
                    {y1, y1, y1 - cut, midY, y0 + cut, y0, y0, y0 + cut, midY, y1 - cut, y1}};
        }
        // Same order with 9 vertices and flat ends.
        return new float[][]{
                {midX, left + cut, left, left, left + cut, right - cut, right, right, right - cut},
                {y1, y1, y1 - cut, y0 + cut, y0, y0, y0 + cut, y1 - cut, y1}};
    }

    /**
     * Resample a closed polyline into {@code n + 1} points separated by equal
     * arc length. Returns {x[], y[], t[], {total}} where t is each point's
     * position along the loop from 0 to 1 and total is the loop's length.
     */
    public static float[][] resample(float[] px, float[] py, int n) {
        int m = px.length;
        // acc[i] is the loop length up to vertex i; the last edge wraps to vertex 0, so acc[m] is
        // the whole closed length.
        float[] acc = new float[m + 1];
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            float dx = px[j] - px[i];
            float dy = py[j] - py[i];
            acc[i + 1] = acc[i] + Mth.m_14116_(dx * dx + dy * dy);
        }
        // The floor of 0.001 keeps a degenerate loop from giving zero-length division below; n
        // must be at least 1.
        float total = Math.max(0.001F, acc[m]);
        float[] outX = new float[n + 1];
        float[] outY = new float[n + 1];
        float[] outP = new float[n + 1];
        int seg = 0;
        for (int i = 0; i <= n; i++) {
            float target = total * i / n;
            // Targets only increase, so seg moves forward once overall; capping it at m - 1 leaves
            // the closing edge for the last targets.
            while (seg < m - 1 && acc[seg + 1] < target) {
                seg++;
            }
            float len = acc[seg + 1] - acc[seg];
            // Zero-length segments, such as repeated vertices, resolve to their start point.
            float f = len < 0.0001F ? 0.0F : (target - acc[seg]) / len;
            int j = (seg + 1) % m;
            outX[i] = Mth.m_14179_(f, px[seg], px[j]);
            outY[i] = Mth.m_14179_(f, py[seg], py[j]);
            // Point n has target total and lands back on vertex 0, so the output closes; for
            // example a 10x10 square with n = 8 gives a point every 5 px.
            outP[i] = (float) i / n;
        }
        return new float[][]{outX, outY, outP, {total}};
    }

    public static float frac(float v) {
        // Always in [0, 1), including for negatives: -0.25 gives 0.75.
        return v - Mth.m_14143_(v);
    }
}
