package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.InsigniaStyle;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.party.PartyInsignia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The Ember nameplate style. The body climbs from a rounded ring at rank 1 to a
 * chamfered gilt bar; the frame goes from bronze to gold, the inner rule and studs
 * appear from rank 3, wing tips flank the bar from rank 4, and rank 5 adds a deep
 * gold gradient rim, a crown on the top edge and a crowned sigil.
 *
 * <p>The light layer draws a warm bed, a row of flame tongues, a smoldering rim,
 * rising sparks and, from rank 3, a light sweeping around the rim.
 */
public final class EmberInsigniaStyle implements InsigniaStyle {

    /**
     * One shared instance; the private constructor keeps it the only one.
     */
    public static final EmberInsigniaStyle INSTANCE = new EmberInsigniaStyle();

    private EmberInsigniaStyle() {}

    // Palette
    static final int EMBER_DEEP  = 0x7A3526;
    static final int EMBER       = 0xB5532C;
    static final int EMBER_HOT   = 0xE07A45;
    static final int BRONZE      = 0x9A6E42;
    static final int BRONZE_LIGHT = 0xC0915E;
    static final int GOLD        = 0xC9A25E;
    static final int GOLD_DEEP   = 0x8C6A32;
    static final int GOLD_PALE   = 0xE9D5A6;
    static final int WHITE_HOT   = 0xFFF0D0;

    /**
     * Rank 1 stays round; higher ranks cap the cut at a fixed size so tall plates don't get deep
     * corners, e.g. a height of 30 at rank 4 gives min(4, 6) = 4.
     */
    @Override
    public float chamfer(int rank, float height) {
        switch (rank) {
            case 1: return 0f;                            // the ring stays round
            case 2: return Math.min(3f, height * 0.18f);
            case 3: return Math.min(3.5f, height * 0.18f);
            default: return Math.min(4f, height * 0.2f);  // rank 0 and ranks 4 and up
        }
    }

    /**
     * Zero below rank 4, so frame() skips the wing tips and the inner rule's point stays at zero.
     */
    @Override
    public float point(int rank, float height) {
        // only ranks 4 and up carry pointed wing tips
        return rank == 4 ? Math.min(3.5f, height * 0.1f)
             : rank >= 5 ? Math.min(4.5f, height * 0.12f) : 0f;
    }

    @Override
    public void body(HudPainter painter, int rank, float[][] r, float x0, float y0,
                     float x1, float y1, float hover) {
        // Any rank outside 1 to 4, rank 0 included, takes the darkest rank-5 gradient.
        int top, bottom;
        switch (rank) {
            case 1:  top = 0x2B201D; bottom = 0x1B1516; break;
            case 2:  top = 0x2E211C; bottom = 0x1A1413; break;
            case 3:  top = 0x33231C; bottom = 0x191312; break;
            case 4:  top = 0x36221A; bottom = 0x150F0E; break;
            default: top = 0x2A1E14; bottom = 0x080607; break;
        }
        // Hover lifts only the top colour, by at most a quarter of the way toward the warm tint.
        top = WarpDraw.mix(top, 0x5A3E30, hover * 0.25f);
        // Rank 1 draws its own rounded rectangle instead of the path in r, matching the round ring
        // frame() draws for it.
        if (rank == 1) {
            WarpDraw.roundedRect(painter, x0, y0, x1, y1, 2.5f, 2.5f, 2.5f, 2.5f, top, 0.96f, bottom, 0.96f);
        } else {
            WarpDraw.fillPath(painter, r[0], r[1], r[0].length, y0, y1, top, 0.97f, bottom, 0.97f);
        }
        // rank 5: faint diagonal scoring along the lower edge and a warm sheen under it
        if (rank >= 5) {
            float ph = y1 - y0;
            float lo = x0 + 8f, hi = x1 - 8f;
            // Starting one plate height to the left lets the first diagonals enter already
            // clipped, so the scoring covers the whole span from lo to hi; each segment falls one
            // unit per unit across and is clipped to that span.
            for (float bx = lo - ph; bx < hi; bx += 8f) {
                float ax = Math.max(bx, lo), ex = Math.min(bx + ph, hi);
                if (ex > ax) {
                    painter.line(ax, y1 - 1.5f - (ax - bx), ex, y1 - 1.5f - (ex - bx), 0.5f,
                            GOLD_DEEP, 0.07f);
                }
            }
            painter.ribbon(x0 + 8f, y1 - ph * 0.28f, x1 - 8f, y1 - 1.5f, 2f, 0x6A1C18, 0.14f, 0.14f);
        }
        // a faint highlight along the top edge
        painter.rectH(x0 + 6f, y0 + 1f, x1 - 6f, y0 + 1.5f, 0xFFFFFF, 0.00f, 0xFFFFFF, 0.06f);
    }

    @Override
    public void frame(HudPainter painter, int rank, float[][] r, float x0, float y0,
                      float x1, float y1, float chamfer, float point, float time, int seed) {
        // Rank 1 returns early, so it never gets the inner rule, studs, wing tips or crown.
        if (rank == 1) {
            // a fine rounded ring, no ornament
            WarpDraw.roundedOutline(painter, x0, y0, x1, y1, 2.5f, 0.9f, 0x8A3E2A, 1.0f);
            return;
        }
        int rim = rank <= 3 ? BRONZE : GOLD;
        float stroke = rank >= 4 ? 1.15f : 1.0f;
        if (rank >= 5) {
            // one gradient stroke around the rim: pale gold at the top, deep gold at the bottom
            int n = 72;
            // Resampling gives n + 1 points, so colours and widths are sized n + 1 to match.
            float[][] ring = PartyNameplate.resample(r[0], r[1], n);
            int[] colors = new int[n + 1];
            for (int i = 0; i <= n; i++) {
                // Height is normalised over the plate, with the divisor held at least 1 so a flat
                // plate cannot divide by zero.
                float h = Mth.m_14036_((ring[1][i] - y0) / Math.max(1f, y1 - y0), 0f, 1f);
                colors[i] = WarpDraw.mix(GOLD_PALE, GOLD_DEEP, h);
            }
            painter.stroke(ring[0], ring[1], HudPainter.fill(n + 1, 0.62f), colors,
                    HudPainter.fill(n + 1, 1.0f), n + 1);
        } else {
            WarpDraw.closedStroke(painter, r[0], r[1], r[0].length, stroke, rim, 1.0f);
        }
        // the inner rule, inset from the frame
        if (rank >= 3) {
            float inset = 2.2f;
            // The inner path shrinks chamfer and point with the inset, keeping the chamfer at
            // least 1 and the point never negative.
            float[][] inner = PartyNameplate.framePath(x0 + inset, y0 + inset,
                    x1 - inset, y1 - inset, Math.max(1f, chamfer - inset * 0.4f),
                    Math.max(0f, point - inset * 0.5f));
            WarpDraw.closedStroke(painter, inner[0], inner[1], inner[0].length, 0.45f,
                    rank == 3 ? EMBER : GOLD_DEEP, rank == 3 ? 0.5f : 0.75f);
            // corner studs
            int stud = rank == 3 ? BRONZE_LIGHT : rank == 4 ? GOLD : GOLD_PALE;
            // Studs sit inside the pointed ends, half a chamfer in from each corner.
            float bx0 = x0 + point, bx1 = x1 - point, c = chamfer * 0.5f;
            painter.diamond(bx0 + c, y0 + c, 1.2f, 1.2f, 0f, stud, 1.0f);
            painter.diamond(bx1 - c, y0 + c, 1.2f, 1.2f, 0f, stud, 1.0f);
            painter.diamond(bx0 + c, y1 - c, 1.2f, 1.2f, 0f, stud, 1.0f);
            painter.diamond(bx1 - c, y1 - c, 1.2f, 1.2f, 0f, stud, 1.0f);
        }
        // wing tips on the pointed ends
        if (rank >= 4 && point > 0f) {
            float my = (y0 + y1) * 0.5f;
            painter.diamond(x0 + 0.8f, my, 1.3f, 1.8f, 0f, rank >= 5 ? 0xA83A2E : GOLD, 1.0f);
            painter.diamond(x1 - 0.8f, my, 1.3f, 1.8f, 0f, rank >= 5 ? 0xA83A2E : GOLD, 1.0f);
        }
        // rank 5: a crown resting on the top edge
        if (rank >= 5) {
            crownNotch(painter, (x0 + x1) * 0.5f, y0);
        }
    }

    /**
     * A small crown on the plate's top edge, built from straight segments and filled
     * as a fan of triangles off its base, with an outline and a gem.
     */
    private static void crownNotch(HudPainter painter, float cx, float y0) {
        float w = 7f, ch = 4.6f;
        // the crown's skyline, left to right: foot, left point, dip, centre peak,
        // dip, right point, foot
        float[] px = {cx - w, cx - w, cx - w * 0.45f, cx, cx + w * 0.45f, cx + w, cx + w};
        // The feet sit slightly below the edge so the crown overlaps the frame line without a gap.
        float[] py = {y0 + 0.6f, y0 - ch * 0.55f, y0 - ch * 0.12f, y0 - ch, y0 - ch * 0.12f,
                y0 - ch * 0.55f, y0 + 0.6f};
        // fill the outline as triangles fanned off the base centre
        for (int i = 0; i < px.length - 1; i++) {
            painter.tri(cx, y0 + 0.6f, GOLD_DEEP, 1f,
                    px[i], py[i], GOLD, 1f, px[i + 1], py[i + 1], GOLD, 1f);
        }
        painter.stroke(px, py, HudPainter.fill(px.length, 0.35f),
                HudPainter.fill(px.length, GOLD_PALE), HudPainter.fill(px.length, 0.9f), px.length);
        // the gem
        painter.diamond(cx, y0 - ch * 0.4f, 0.9f, 1.2f, 0f, 0xA83A2E, 1f);
    }

    @Override
    public void light(HudPainter glow, int rank, float[][] r, float x0, float y0,
                      float x1, float y1, float time, int seed) {
        // rank 0 is unlit
        if (rank < 1) return;
        // a warm bed along the bottom edge, slowly breathing and stronger with rank
        float breath = 0.8f + 0.2f * Mth.m_14031_(time * 1.3f + seed);
        // At rank 5 the bed runs from 0.104 to 0.13 alpha as it breathes.
        float bed = (0.05f + 0.016f * rank) * breath;
        glow.ribbon(x0 + 8f, y1 - 4f, x1 - 8f, y1 - 1.5f, 3.5f,
                rank >= 5 ? GOLD : EMBER, bed, bed);
        baseFire(glow, rank, x0, y0, x1, y1, time, seed);
        smolder(glow, rank, r, y0, y1, time, seed);
        embers(glow, rank, x0, y0, x1, y1, time, seed);
        // Only ranks 3 and up get the sweeping light.
        if (rank >= 3) rimLight(glow, rank, r, time, seed);
    }

    /**
     * A row of flickering flame tongues standing along the bottom edge of the plate,
     * each with its own hashed position, size and rhythm.
     */
    private static void baseFire(HudPainter glow, int rank, float x0, float y0,
                                 float x1, float y1, float time, int seed) {
        float ph = y1 - y0;
        // Taller at higher rank but never over 12; a 30-high plate at rank 5 reaches min(12,
        // 11.25) = 11.25.
        float max = Math.min(12f, ph * (0.2f + rank * 0.035f));
        float lo = x0 + 7f, hi = x1 - 7f;
        // roughly one tongue every 8 units, never fewer than three
        int n = Math.max(3, (int) ((hi - lo) / 8f));
        float step = (hi - lo) / n;
        float by = y1 - 1.5f;
        float a0 = 0.20f + rank * 0.03f;
        // the colour the tips fade into: pale gold for rank 5, warm orange below
        int tip = rank >= 5 ? GOLD_PALE : 0xFFB070;
        for (int i = 0; i < n; i++) {
            // hashed per tongue, so each keeps its own character from frame to frame
            float r1 = WarpDraw.hash(seed + i * 31);
            float r2 = WarpDraw.hash(seed * 7 + i * 17 + 1);
            // a jittered slot, so the row is not evenly spaced
            float bx = lo + (i + 0.5f + (r2 - 0.5f) * 0.6f) * step;
            // each tongue flickers off two sines at its own rates
            float flick = 0.5f + 0.5f * Mth.m_14031_(time * (4.2f + r1 * 2.6f) + i * 2.3f)
                    * Mth.m_14031_(time * (2.1f + r2) + i * 1.1f);
            // shorter towards the ends of the row
            float edge = Math.min(bx - lo, hi - bx);
            // Tongues within 18 units of an end shrink, but keep at least a fifth of their height.
            float taper = Math.min(1f, edge / 18f + 0.2f);
            float height = max * (0.25f + 0.75f * flick) * (0.35f + 0.65f * r1) * taper;
            // Tongues below 0.8 units are skipped instead of drawn as specks.
            if (height < 0.8f) continue;
            float half = step * (0.7f + 0.3f * r2);
            float sway = Mth.m_14031_(time * 2.2f + i * 0.9f) * height * 0.2f;
            float ny = by - height * 0.38f;
            float shoulder = half * 0.5f;
            float nx = bx + sway * 0.35f;
            // soft glow at the foot of the tongue
            glow.glow(bx, by - 0.5f, half * 1.2f, height * 0.45f + 1f, EMBER,
                    a0 * 0.35f * (0.6f + 0.4f * flick), 0f);
            // body - from the base up to the shoulders
            glow.quad(bx - half, by, EMBER, a0 * 0.5f, bx + half, by, EMBER, a0 * 0.5f,
                    nx + shoulder, ny, EMBER_HOT, a0, nx - shoulder, ny, EMBER_HOT, a0);
            // crest - from the shoulders to a fading tip
            glow.tri(nx - shoulder, ny, EMBER_HOT, a0, nx + shoulder, ny, EMBER_HOT, a0,
                    bx + sway, by - height, tip, 0f);
            // the hot core, brightest at the root
            float ch = height * 0.5f;
            glow.tri(bx - shoulder * 0.7f, by, 0xFFC890, a0 * 0.8f, bx + shoulder * 0.7f, by, 0xFFC890,
                    a0 * 0.8f, bx + sway * 0.5f, by - ch, WHITE_HOT, 0f);
        }
    }

    /**
     * The smolder - a moving noise field riding the whole ring as a weighted stroke,
     * heavier toward the bottom of the plate.
     */
    private static void smolder(HudPainter glow, int rank, float[][] r, float y0, float y1,
                                float time, int seed) {
        int n = 96;
        float[][] s = PartyNameplate.resample(r[0], r[1], n);
        // The fourth resample row holds the total length in its first entry; the third row holds
        // fractions of it.
        float len = s[3][0];
        float amplitude = 0.45f + rank * 0.08f;            // stronger as the rank climbs
        // The low byte of seed shifts each plate's pattern, so neighbouring plates don't pulse
        // together.
        float phase = (seed & 0xFF) * 0.1f;
        float[] alpha = new float[n + 1];
        float[] glowA = new float[n + 1];
        int[] color = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            float t = s[2][i] * len;
            // stacked sines at different frequencies and speeds, crawling along the
            // arc length so the flow is even around the corners
            float v = 0.5f * Mth.m_14031_(t / 7f - time * 1.6f + phase)
                    + 0.3f * Mth.m_14031_(t / 13f + time * 1.1f + phase)
                    + 0.2f * Mth.m_14031_(t / 4.3f - time * 3.1f);
            // v lies in -1 to 1; only values over 0.1 burn, scaled to 0 to 1.
            float burn = Mth.m_14036_((v - 0.1f) / 0.9f, 0f, 1f);   // only the peaks burn
            // bottom-heavy: the smolder lives mostly along the lower edge
            float heavy = Mth.m_14036_((s[1][i] - y0) / Math.max(1f, y1 - y0), 0f, 1f);
            // The top edge keeps 30% and the bottom edge gets 100%.
            heavy = 0.3f + 0.7f * heavy * heavy;
            alpha[i] = burn * burn * heavy * amplitude;
            glowA[i] = alpha[i] * 0.35f;                   // a soft halo under the burn
            // hot ember, turning paler where it burns brightest
            color[i] = WarpDraw.mix(EMBER_HOT, rank >= 5 ? GOLD_PALE : 0xFFC080, burn * 0.6f);
        }
        // a wide halo under a tight core
        glow.stroke(s[0], s[1], HudPainter.fill(n + 1, 2.4f), color, glowA, n + 1);
        glow.stroke(s[0], s[1], HudPainter.fill(n + 1, 0.7f), color, alpha, n + 1);
    }

    /** How many rising sparks each rank carries. */
    private static final int[] EMBERS = {0, 4, 6, 8, 11, 14};

    /**
     * Sparks rising from the bottom edge - each on its own looping life, drifting
     * sideways a touch and fading in and out as it climbs. From rank 4 some of them
     * rise past the top of the bar.
     */
    private static void embers(HudPainter glow, int rank, float x0, float y0, float x1,
                               float y1, float time, int seed) {
        // Ranks past the table's end use the last entry; a negative rank would index out of range,
        // so light() returns early for ranks below 1.
        int count = EMBERS[Math.min(rank, EMBERS.length - 1)];
        float w = (x1 - x0) - 12f, ph = (y1 - y0) - 3f;
        float overshoot = rank >= 4 ? 5f : 0f;
        for (int i = 0; i < count; i++) {
            float u1 = WarpDraw.hash(seed * 131 + i * 7);
            float u2 = WarpDraw.hash(seed * 37 + i * 13 + 5);
            float u3 = WarpDraw.hash(seed * 11 + i * 29 + 3);
            float cycle = 2.4f + u2 * 2.6f;
            // Each spark loops over its own 2.4 to 5 s cycle, offset by u1 so they don't rise
            // together.
            float f = PartyNameplate.frac(time / cycle + u1);
            // how far this one climbs
            float lift = ph * (0.45f + 0.55f * u3) + (u3 > 0.6f ? overshoot : 0f);
            // drifts sideways a little, the longer it has been aloft
            float drift = Mth.m_14031_(time * (1.1f + u2) + i * 1.7f) * 2.2f * f;
            // spread across the bar, a fixed path each
            float px = x0 + 6f + w * PartyNameplate.frac(u3 * 3.1f + i * 0.618f) + drift;
            float py = y1 - 2f - f * lift;
            // The sine over half a turn fades the spark in at the start of its life and out at the
            // end.
            float fade = Mth.m_14031_(f * 3.1415927f);
            float alpha = fade * (0.6f + 0.3f * u2);
            // every fourth spark burns brighter and larger
            boolean hotSpark = (i % 4 == 0);
            int col = hotSpark ? GOLD_PALE : (rank >= 5 && i % 3 == 1) ? GOLD : EMBER_HOT;
            float size = 0.45f + u2 * 0.45f + (hotSpark ? 0.2f : 0f);
            // a short fading streak trailing below the spark
            float trail = Mth.m_14089_(time * (1.1f + u2) + i * 1.7f) * 0.8f;
            glow.line(px, py, px - trail, py + 1.8f + size, size * 0.9f,
                    col, alpha * 0.9f, col, 0f);
            glow.softDisc(px, py, size * 0.45f, size * 2f, col, alpha);
        }
    }

    /**
     * A light sweeping around the rim - a short bright arc with a fading tail,
     * moving faster and brighter as the rank climbs.
     */
    private static void rimLight(HudPainter glow, int rank, float[][] r, float time, int seed) {
        int color = rank >= 5 ? GOLD_PALE : EMBER_HOT;
        int n = 80;
        float[][] s = PartyNameplate.resample(r[0], r[1], n);
        float len = s[3][0];
        float period = rank >= 5 ? 5.5f : rank == 4 ? 6.5f : 8.5f;
        // The hashed offset starts each plate's sweep at a different place on the rim.
        float head = PartyNameplate.frac(time / period + WarpDraw.hash(seed) * 0.9f);
        float tail = rank >= 4 ? 22f : 16f;
        float amount = rank >= 5 ? 0.5f : rank == 4 ? 0.4f : 0.22f;
        float[] alpha = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // Distance from the head wraps around the closed ring, so the tail carries past the
            // start point.
            float behind = PartyNameplate.frac(head - s[2][i]) * len;
            float a = behind < tail ? 1f - behind / tail : 0f;
            alpha[i] = a * a * amount;
        }
        glow.stroke(s[0], s[1], HudPainter.fill(n + 1, 1f),
                HudPainter.fill(n + 1, color), alpha, n + 1);
    }

    @Override
    public float nameGlintPeriod(int rank) {
        // A period of zero means no glint.
        return rank >= 5 ? 4.8f : 0f;                 // only rank 5 names get the glint
    }

    @Override
    public int nameGlintColor(int rank) {
        return WHITE_HOT;
    }

    // ===== The sigil - a diamond with a tower, flames and, at rank 5, a crown.

    @Override
    public void sigil(HudPainter painter, HudPainter glow, int rank, float cx, float cy,
                      float r, float time, int seed, float lit) {
        if (rank <= 0) return;
        float w = r * 0.7f;
        // This shift happens before the diamond points are built, so every layer moves with it.
        if (rank >= 5) cy += r * 0.12f;               // rank 5 sits lower to leave room for the crown
        float[] ax = {cx, cx + w, cx, cx - w};
        float[] ay = {cy - r, cy, cy + r, cy};

        // ---- painter: the filled diamond and its ornaments
        if (painter != null) {
            int top = rank >= 5 ? 0x3A2414 : 0x33201A;
            int bottom = rank >= 5 ? 0x120A08 : 0x160E0C;
            WarpDraw.fillPath(painter, ax, ay, 4, cy - r, cy + r, top, lit, bottom, lit);
            WarpDraw.closedStroke(painter, ax, ay, 4, rank >= 4 ? 0.95f : 0.8f,
                    rank >= 5 ? GOLD_PALE : rank == 4 ? GOLD : rank == 1 ? EMBER : BRONZE_LIGHT, lit);
            if (rank >= 3) {
                // the inner rule echoing the diamond's shape
                float k = 0.7f;
                WarpDraw.closedStroke(painter,
                        new float[]{cx, cx + w * k, cx, cx - w * k},
                        new float[]{cy - r * k, cy, cy + r * k, cy}, 4, 0.4f,
                        rank >= 4 ? GOLD_DEEP : EMBER, 0.8f * lit);
            }
            if (rank >= 2) tower(painter, cx, cy, r, rank, lit);
            // The crown sits just above the diamond's top point.
            if (rank >= 5) sigilCrown(painter, cx, cy - r - r * 0.06f, r * 0.58f, lit);
        }

        // ---- additive glow layers
        if (glow == null) return;
        float flicker = 0.92f + 0.08f * Mth.m_14031_(time * 6f + seed) * Mth.m_14031_(time * 3.7f + seed * 0.5f);
        if (rank == 1) {
            // a small breathing pilot light
            float breath = 0.5f + 0.5f * Mth.m_14031_(time * 1.4f + seed);
            glow.softDisc(cx, cy, r * 0.1f, r * 0.45f, EMBER_HOT, (0.35f + 0.25f * breath) * lit);
            glow.disc(cx, cy, r * 0.11f, 0xFFC48A, 0.8f * lit);
        } else {
            // the main flame
            flame(glow, cx, cy - r * 0.08f, r * (rank >= 4 ? 0.52f : 0.44f) * flicker,
                    r * 0.15f, rank >= 5, lit);
        }
        if (rank >= 3) {
            // small flanking flames at the diamond's side points
            flame(glow, cx - w, cy + r * 0.04f, r * 0.22f * flicker, r * 0.08f, false, 0.7f * lit);
            flame(glow, cx + w, cy + r * 0.04f, r * 0.22f * flicker, r * 0.08f, false, 0.7f * lit);
        }
        if (rank >= 5) {
            // orbiting star points
            for (int i = 0; i < 4; i++) {
                double a = time * 0.6 + i * Math.PI * 0.5 + seed;
                float tw = 0.55f + 0.45f * Mth.m_14031_(time * 3f + i * 2.1f);
                glow.softDisc(cx + (float) Math.cos(a) * r * 1.3f, cy + (float) Math.sin(a) * r * 1.05f,
                        0.2f, Math.max(0.9f, r * 0.1f), i % 2 == 0 ? GOLD_PALE : EMBER_HOT,
                        0.55f * tw * lit);
            }
        }
        // a faint shared light under the sigil
        glow.softDisc(cx, cy, 0f, r * 1.2f, rank >= 5 ? GOLD : EMBER, 0.07f * lit);
    }

    /**
     * Taller box for ranks 3 and up.
     */
    @Override
    public float sigilAspect(int rank) {
        // ranks with flanking flames get a taller box
        return rank >= 3 ? 1.75f : 1.5f;
    }

    /** The tower in the lower half of the sigil - a tapered trapezoid under a flat cap. */
    private static void tower(HudPainter p, float cx, float cy, float r, int rank, float k) {
        // Screen y grows downward, so the base lies below the top.
        float base = cy + r * 0.55f, top = cy + r * 0.02f;
        float bw = r * 0.19f, tw = r * 0.28f;
        // narrow at the top, wider at the base
        float[] px = {cx - bw, cx + bw, cx + tw, cx - tw};
        float[] py = {top, top, base, base};
        // The drawing alpha k fades the tower with the sigil's lit value.
        WarpDraw.fillPath(p, px, py, 4, top, base, rank >= 5 ? 0x8A6E44 : 0x6A5038, k, 0x2A1E16, k);
        p.rect(cx - r * 0.26f, top - r * 0.08f, cx + r * 0.26f, top + r * 0.01f,
                rank >= 4 ? GOLD : 0x94704A, k);
    }

    /**
     * The rank-5 crown over the sigil, built from straight segments and filled as a
     * fan of triangles off its base.
     */
    private static void sigilCrown(HudPainter p, float cx, float base, float w, float k) {
        float hgt = w * 0.5f;
        // The crown's skyline, left to right: base foot, left point, dip, centre
        // point, dip, right point, base foot.
        float[] px = {cx - w * 0.5f, cx - w * 0.5f, cx - w * 0.22f, cx, cx + w * 0.22f, cx + w * 0.5f, cx + w * 0.5f};
        float[] py = {base, base - hgt * 0.7f, base - hgt * 0.3f, base - hgt, base - hgt * 0.3f, base - hgt * 0.7f, base};
        // Fan the closed outline off the base line into one solid (so it fills).
        for (int i = 0; i < px.length - 1; i++) {
            p.tri(cx, base, GOLD_DEEP, k, px[i], py[i], GOLD_PALE, k, px[i + 1], py[i + 1], GOLD_PALE, k);
        }
    }

    /**
     * One teardrop flame - an outer quad with a transparent tip, and a white-hot
     * inner quad over it.
     */
    private static void flame(HudPainter g, float cx, float cy, float h, float bw, boolean gold, float k) {
        int edge = gold ? GOLD : EMBER_HOT;
        int heart = gold ? WHITE_HOT : 0xFFD29A;
        // the outer teardrop: transparent apex, vivid body
        g.quad(cx, cy - h, heart, 0f,
                cx + bw, cy - h * 0.2f, edge, 0.75f * k,
                cx, cy + bw * 0.6f, edge, 0.8f * k,
                cx - bw, cy - h * 0.2f, edge, 0.75f * k);
        // the white-hot heart in its centre
        float ih = h * 0.5f, iw = bw * 0.45f;
        g.quad(cx, cy - ih, WHITE_HOT, 0f,
                cx + iw, cy - ih * 0.2f, WHITE_HOT, 0.6f * k,
                cx, cy + iw * 0.5f, WHITE_HOT, 0.7f * k,
                cx - iw, cy - ih * 0.2f, WHITE_HOT, 0.6f * k);
    }

    @Override
    public int accent(int rank) {
        switch (rank) {
            case 1: return 0x9A4A32;
            case 2: return BRONZE;
            case 3: return BRONZE;
            case 4: return GOLD;
            default: return GOLD_PALE;
        }
    }

    @Override
    public int nameColor(int rank) {
        switch (rank) {
            case 1: return 0xEEDCC6;
            case 2: return 0xF0D8B2;
            case 3: return 0xF0D09E;
            case 4: return 0xF0C98C;
            default: return 0xEBC77C;
        }
    }

    @Override
    public boolean boldName(int rank) {
        return rank >= 3;
    }

    @Override
    public Component rankName(int rank) {
        return Component.m_237115_(EmberNameplateTier.fromRank(rank).translationKey());
    }

    @Override
    public List<Component> describe(PartyInsignia emblem) {
        List<Component> out = new ArrayList<>();
        int rank = emblem.rank();
        // Colours the tier line by rank: gold from rank 4, red from rank 1, grey for unlit.
        out.add(Component.m_237110_("gui.fantasyweapons.ember_plate.tooltip.tier",
                        rankName(rank), emblem.clears())
                .m_130940_(rank >= 4 ? ChatFormatting.GOLD
                        : rank >= 1 ? ChatFormatting.RED : ChatFormatting.GRAY));
        // Malice shows only when a best difficulty above zero is recorded.
        if (emblem.bestDifficulty() > 0) {
            out.add(Component.m_237110_("gui.fantasyweapons.ember_plate.tooltip.malice", emblem.bestDifficulty())
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        if (emblem.solo()) {
            out.add(Component.m_237115_("gui.fantasyweapons.ember_plate.tooltip.solo")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (rank <= 0) {
            out.add(Component.m_237115_("gui.fantasyweapons.ember_plate.tooltip.unlit")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return out;
    }
}
