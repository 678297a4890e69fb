package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.victory.VictoryResourceHelper;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The triumphal instrument: a progress gauge for the Victory weapon, drawn
 * below the crosshair as vector art in one of several styles.
 *
 * Any unrecognised style falls back to the military emblem. Client-only; draws
 * only while the Victory item is held in the main hand.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryHudRenderer {

    private VictoryHudRenderer() {}

    private static final int GOLD = 0xFFC25A;
    private static final int PALE = 0xFFF1C8;
    private static final int DARK = 0x16110D;
    private static final int GROOVE = 0x2C241D;

    /** Smoothed progress 0..1 shown by the gauge (-1 = not yet initialised). */
    private static float shown = -1f;
    private static int lastHalfPoints = -1;
    /** When the gauge last rose, and when it last became full (-1L = not full). */
    private static long gainAt = 0L;
    private static long fullAt = -1L;
    /** 0L until the first rendered frame. */
    private static long lastFrame = 0L;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "victory_triumph", VictoryHudRenderer::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        long now = Util.m_137550_();
        // dt is in seconds and capped at 0.25 s, so a long pause (menu, alt-tab) cannot jump the
        // smoothing in one frame. The first frame uses 0 because there is no previous time yet.
        float dt = lastFrame == 0L ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
        // This is updated before the early returns below, so dt stays small even after frames
        // where the gauge was hidden.
        lastFrame = now;

        if (player == null || mc.f_91066_.f_92062_ || player.m_5833_()) return;
        ItemStack stack = player.m_21205_();
        // Switching away resets the smoothing, the gain detection and the full timer. When the
        // item is held again, the gauge snaps to its value instead of animating up from a stale
        // one.
        if (!stack.m_150930_(MyMod.VICTORY.get())) { shown = -1f; lastHalfPoints = -1; fullAt = -1L; return; }

        int halfPoints = VictoryResourceHelper.getHalfPoints(stack);
        // Maps half points to 0..1 on a 200 scale; for example, 100 half points gives 0.5.
        float target = halfPoints / 200f;
        // First frame after a reset: start at the target so the gauge does not sweep up from zero.
        if (shown < 0f) { shown = target; }
        // Only a rise counts as a gain, and never on the first frame after a reset (lastHalfPoints
        // is -1 then). This stops picking up the item from flashing the gain glow.
        if (lastHalfPoints >= 0 && halfPoints > lastHalfPoints) gainAt = now;
        lastHalfPoints = halfPoints;

        // Exp decay toward target: rises fast, drains slower.
        float rate = target > shown ? 7f : 3.5f;
        // Frame-rate-independent approach. Example: rate 7 and dt 0.05 s move the gauge 1 -
        // e^-0.35, about 30% of the remaining gap.
        shown += (target - shown) * (1f - (float) Math.exp(-rate * dt));
        // Snap once within 0.001 so the value actually lands on the target. Otherwise exact
        // comparisons like the quarter and full checks would never settle.
        if (Math.abs(target - shown) < 0.001f) shown = target;

        boolean full = VictoryResourceHelper.isFull(stack);
        // fullAt records only the first frame of being full. Leaving the full state clears it, so
        // the next fill replays the ignition.
        if (full && fullAt < 0L) fullAt = now;
        if (!full) fullAt = -1L;

        // Tick-based time with partialTick, in seconds at 20 ticks per second. It drives the sways
        // and pulses, so animation follows game time.
        float time = (player.f_19797_ + partialTick) / 20f;
        // gain fades from 1 to 0 over 450 ms after the last rise.
        float gain = 1f - Mth.m_14036_((now - gainAt) / 450f, 0f, 1f);
        // ignite ramps from 0 to 1 over 700 ms after becoming full. It stays 0 while not full.
        float ignite = fullAt < 0L ? 0f : Mth.m_14036_((now - fullAt) / 700f, 0f, 1f);

        float cx = screenWidth / 2f;
        // The gauge sits 22 px below the screen centre, under the crosshair.
        float y = screenHeight / 2f + 22f;
        Meter meter = new Meter(cx, y, shown, full, ignite, gain, time);

        // Each style returns the y below which the readout is drawn.
        float ey = switch (VictoryAppearanceResolver.triumphalInstrument(stack)) {
            case "war_tally" -> drawWarTally(graphics, meter);
            case "campaign_line" -> drawCampaignLine(graphics, meter);
            case "laurel" -> drawLaurel(graphics, meter);
            case "royal_banner" -> drawRoyalBanner(graphics, meter);
            case "holy_fire" -> drawHolyFire(graphics, meter);
            case "victory_stele" -> drawVictoryStele(graphics, meter);
            default -> drawMilitaryEmblem(graphics, meter);
        };
        // The readout position depends on the style, because each style returns its own bottom
        // edge.
        drawReadout(graphics, mc.f_91062_, meter, ey, stack);
    }

    /** Per-frame shared state for the tracks. */
    private record Meter(float cx, float y, float value, boolean full, float ignite, float gain, float time) {
        /**
         * Returns 0..1, oscillating with time; speed is in radians per second of time.
         */
        float pulse(float speed) { return 0.5f + 0.5f * Mth.m_14031_(time * speed); }
    }

    /** Small scaled "value / max" readout; pulses between pale and gold once full. */
    private static void drawReadout(GuiGraphics graphics, Font font,
                                    Meter m, float ey, ItemStack stack) {
        String points = VictoryResourceHelper.getDisplayValue(stack);
        // The maximum shown is always 100, while the value string comes from the helper.
        Component text = Component.m_237110_("hud.fantasyweapons.victory", new Object[]{points, 100});
        float sc = 0.72f;
        // Once full, the colour shifts at most 40% from pale toward gold, following the pulse.
        int color = m.full ? HudPainter.blend(0xFFF1C8, 0xFFC25A, m.pulse(3f) * 0.4f) : 0xE8C890;
        // Push and pop keep the translate and scale from leaking into later HUD drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(m.cx, ey + 2, 0);
        graphics.m_280168_().m_85841_(sc, sc, 1f);
        // Centres the text on cx. The width is measured unscaled because the scale is already
        // applied to the pose.
        graphics.m_280614_(font, text, -font.m_92852_(text) / 2, 0,
                HudPainter.argb(color, m.full ? 0.95f : 0.78f),
                true);
        graphics.m_280168_().m_85849_();
    }

    // =====================================================================
    // 1. Military emblem: a medal that fills from the bottom, beside a chevron rail
    // =====================================================================

    private static float drawMilitaryEmblem(GuiGraphics graphics, Meter m) {
        float medalX = m.cx - 50f;
        float medalY = m.y;
        float leftX = m.cx - 38f;
        float rightX = m.cx + 54f;
        float rowY = m.y + 9f;
        // The rail spans cx-38 to cx+54, so railW is 92 px.
        float railW = rightX - leftX;

        float fillRight = leftX + railW * m.value;
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(m.cx - 58f, m.y + 2f, m.cx + 60f, m.y + 16f, 3f, DARK, 0.55f, 0.35f);

        // Medal body: a pentagon pointing down.
        float mw = 7.5f, mh = 17.5f;
        float[] px = {medalX - mw, medalX + mw, medalX + mw, medalX, medalX - mw};
        float[] py = {medalY, medalY, medalY + 9f, medalY + mh, medalY + 9f};
        p.polygon(px, py, 5, 0x241A12, 0.95f);
        // Fill rises from the medal's bottom via a clip of the body.
        float fillY = medalY + mh - mh * m.value;
        float[][] clip = clipBelow(px, py, fillY);
        // At low values the clip can hold fewer than 3 points, which is not a polygon, so it is
        // skipped.
        if (clip[0].length >= 3) p.polygon(clip[0], clip[1], clip[0].length, 0xB8782C, 0.95f);
        strokeClosed(p, px, py, 1f, m.full ? PALE : GOLD, 0.95f);
        // Face: a V mark and a small star.
        p.line(medalX - 4f, medalY + 6f, medalX, medalY + 10f, 1.4f, PALE, 0.9f);
        p.line(medalX, medalY + 10f, medalX + 4f, medalY + 6f, 1.4f, PALE, 0.9f);
        p.star(medalX, medalY + 3.6f, 4, 2f, 0.7f, -Math.PI / 2, PALE, 0.85f);

        p.rect(leftX, rowY - 1.5f, rightX, rowY + 1.5f, GROOVE, 0.95f);
        p.rectH(leftX, rowY - 1.5f, fillRight, rowY + 1.5f,
                0x9A5E22, 0.95f, m.full ? PALE : GOLD, 1f);
        // Chevron ticks at each quarter; lit once the rail reaches them.
        for (int i = 1; i <= 4; i++) {
            float ex = leftX + railW * i / 4f;
            // The 0.001 slack lights a chevron when the smoothed value lands on a quarter with
            // float error.
            boolean on = m.value >= i / 4f - 0.001f;
            chevron(p, ex, rowY, 3.5f, on ? (m.full ? PALE : GOLD) : 0x5A4A3A, on ? 1f : 0.85f);
        }
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        fx.glow(fillRight, rowY, 6 + 5 * m.gain, GOLD, 0.35f + 0.5f * m.gain);
        if (m.full) {
            // Full: medal pulse, a glint sweeping the rail, and a fading ignition flash.
            fx.glow(medalX, medalY + 8f, 16f, GOLD, 0.25f + 0.2f * m.pulse(3f));
            // The glint crosses the rail once every 1/0.6 s, about 1.67 s, wrapping through the
            // modulo.
            float sweep = leftX + railW * (m.time * 0.6f % 1f);
            fx.glow(sweep, rowY, 8f, PALE, 0.35f);
            // The flash starts 31 px wide and fully opaque, then shrinks to 1 px and becomes
            // invisible as ignite reaches 1.
            fx.glow(medalX, medalY + 8f, 30f * (1f - m.ignite) + 1f, PALE, 0.6f * (1f - m.ignite));
        }
        fx.end();
        return m.y + 19f;
    }

    private static void chevron(HudPainter p, float cx, float cy, float s, int color, float alpha) {
        p.line(cx - s * 0.6f, cy - s, cx + s * 0.4f, cy, 1.3f, color, alpha);
        p.line(cx + s * 0.4f, cy, cx - s * 0.6f, cy + s, 1.3f, color, alpha);
    }

    // =====================================================================
    // 2. War tally: scratched four-groups; the fifth stroke is a diagonal cancel
    // =====================================================================

    private static float drawWarTally(GuiGraphics graphics, Meter m) {
        float groupW = 20f;
        float gap = 9f;
        // Four groups of width 20 with three gaps of 9 make 107 px, centred on cx.
        float x0 = m.cx - (groupW * 4 + gap * 3) / 2f;
        float top = m.y + 2f;
        float bot = m.y + 15f;
        float totalW = groupW * 4 + gap * 3;

        // Twenty strokes, each filling from its base toward its tip.
        float strokes = m.value * 20f;
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(x0 - 8f, m.y + 1f, x0 + totalW + 8f, m.y + 17f, 3f, DARK, 0.5f, 0.5f);
        int litInk = m.full ? PALE : GOLD;
        // This is the index of the stroke currently being drawn, clamped to 0..19. With 10.0
        // strokes it is 9, the last lit one.
        int currentIdx = Mth.m_14045_((int) Math.ceil(strokes) - 1, 0, 19);
        float[] tipX = new float[20];
        float[] tipY = new float[20];
        for (int i = 0; i < 20; i++) {
            int group = i / 5;
            int idx = i % 5;
            float gx = x0 + group * (groupW + gap);
            float sx0, sy0, sx1, sy1;
            if (idx < 4) {
                float ox = gx + 3f + idx * 4.6f;          // slight organic slant
                // i*7%3 cycles the tilt between -0.35, 0 and +0.35 so neighbouring strokes differ.
                float tilt = ((i * 7 % 3) - 1) * 0.35f;
                sx0 = ox - tilt; sy0 = bot; sx1 = ox + tilt; sy1 = top;
            } else {
                // The fifth stroke of each group is the diagonal that crosses the four before it.
                sx0 = gx - 1f; sy0 = bot - 2.5f; sx1 = gx + groupW + 1f; sy1 = top + 2.5f;
            }
            // Unlit scratch track, then the lit part of the stroke up to its fill.
            p.line(sx0, sy0, sx1, sy1, 2f, GROOVE, 0.95f);
            p.line(sx0 + 0.5f, sy0 + 0.6f, sx1 + 0.5f, sy1 + 0.6f, 0.8f, 0x4A3E32, 0.5f);
            // Each stroke takes one unit of the stroke budget, so only one stroke is ever partly
            // lit.
            float frac = Mth.m_14036_(strokes - i, 0f, 1f);
            if (frac > 0f) {
                float cxh = Mth.m_14179_(frac, sx0, sx1);
                float cyh = Mth.m_14179_(frac, sy0, sy1);
                // Burnt body shading into the ink colour toward the tip.
                p.line(sx0, sy0, cxh, cyh, 1.6f, 0xB07A30, 1f, litInk, 1f);
                // Tips are recorded only for lit strokes. An unlit entry stays at 0,0.
                tipX[i] = cxh; tipY[i] = cyh;
            }
        }
        if (m.full) {
            float seal = VictoryBrush.easeOut(m.ignite);
            p.line(x0 - 2f, bot + 2.5f, x0 - 2f + (totalW + 4f) * seal, bot + 2f,
                    1.4f, PALE, 0.95f, GOLD, 0.6f);
        }
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        // The strokes > 0 guard keeps the glow off the unrecorded 0,0 tip at zero value.
        if (strokes > 0f) fx.glow(tipX[currentIdx], tipY[currentIdx], 3 + 6 * m.gain, PALE, 0.3f + 0.6f * m.gain);
        if (m.full) {
            // Cycles through all 20 tips, eight per second.
            int g = (int) ((m.time * 8f) % 20);
            // When full, every stroke is lit, so every tipX is set.
            fx.glow(tipX[g], (top + bot) / 2f, 6f, GOLD, 0.35f);
            // The full-width ignition bloom shrinks from 71 px to 1 px.
            fx.glow(m.cx, (top + bot) / 2f, 70f * (1f - m.ignite) + 1f, PALE, 0.35f * (1f - m.ignite));
        }
        fx.end();
        return m.y + 20f;
    }

    // =====================================================================
    // 3. Campaign line: a wandering route with flag stations and a keep at the end
    // =====================================================================

    private static float drawCampaignLine(GuiGraphics graphics, Meter m) {
        float x0 = m.cx - 56f;
        float x1 = m.cx + 50f;
        float baseY = m.y + 10f;
        int pts = 48;
        // There are pts+1 samples, so the route has pts segments; the last sample is the keep's
        // end.
        float[] route = new float[pts + 1];
        float[] route2 = new float[pts + 1];
        for (int i = 0; i <= pts; i++) {
            float u = i / (float) pts;
            route[i] = Mth.m_14179_(u, x0, x1);
            // Two sines read as a hand-drawn wandering route.
            route2[i] = baseY + Mth.m_14031_(u * 9f) * 2.2f + Mth.m_14031_(u * 23f) * 0.6f;
        }
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(x0 - 8f, m.y + 2f, x1 + 14f, m.y + 18f, 3f, DARK, 0.5f, 0.5f);

        // Solid up to the reached point, a faint dashed trail beyond it.
        int reached = Math.round(m.value * pts);
        for (int i = 0; i < pts; i++) {
            if (i < reached) {
                p.line(route[i], route2[i], route[i + 1], route2[i + 1], 1.6f,
                        m.full ? PALE : GOLD, 1f);
            } else if ((i & 1) == 0) {
                p.line(route[i], route2[i], route[i + 1], route2[i + 1], 1f, 0x6A5A48, 0.8f);
            }
        }
        // Stations at each quarter: flags that light up once reached.
        for (int s = 1; s < 4; s++) {
            // Stations sit at samples 12, 24 and 36. The fourth quarter is the keep.
            int idx = pts * s / 4;
            boolean on = m.value >= s / 4f - 0.001f;
            flag(p, route[idx], route2[idx], on ? (m.full ? PALE : GOLD) : 0x6A5A48,
                    on ? 0xA8202A : 0x3A2E26);
        }
        // Objective: keep silhouette (body, battlements, gate).
        float castleX = x1 + 6f;
        // The keep sits on the route's last sample, so it follows the wander.
        float castleY = route2[pts] + 1f;
        int stone = m.full ? PALE : 0x6A5A48;
        int stoneDk = m.full ? 0x6A4A20 : 0x2A221C;
        p.rect(castleX - 4f, castleY - 7f, castleX + 4f, castleY + 1f, stoneDk, 0.95f);
        for (int b = 0; b < 3; b++) {
            p.rect(castleX - 4f + b * 3f, castleY - 9f, castleX - 2.5f + b * 3f, castleY - 7f, stone, 0.95f);
        }
        p.rect(castleX - 1f, castleY - 3.5f, castleX + 1f, castleY + 1f, m.full ? 0xFFE8A0 : 0x14100C, 0.95f);

        // The marker: a bobbing diamond at the reached point.
        int markIdx = Mth.m_14045_(reached, 0, pts);
        float bob = Mth.m_14031_(m.time * 9f) * 0.6f;
        float mx = route[markIdx], my = route2[markIdx] + bob;
        p.diamond(mx, my, 3.2f, m.full ? PALE : GOLD, 1f);
        chevron(p, mx + 4.5f, my, 2.6f, m.full ? PALE : GOLD, 0.9f);

        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        fx.glow(mx, my, 6 + 6 * m.gain, GOLD, 0.35f + 0.5f * m.gain);
        if (m.full) {
            // Warm bloom over the keep and a star rising above it.
            fx.glow(castleX, castleY - 4f, 12f + 4f * m.pulse(3f), PALE, 0.45f);
            // The star grows from nothing as ignite rises.
            fx.star(castleX, castleY - 13f, 4, 5f * m.ignite, 1.2f, -Math.PI / 2, PALE, 0.9f);
        }
        fx.end();
        return m.y + 20f;
    }

    /** Pennant on a short pole: a cloth polygon with a notched tail. */
    private static void flag(HudPainter p, float poleX, float poleY, int pole, int cloth) {
        p.line(poleX, poleY, poleX, poleY - 9f, 1f, pole, 0.95f);
        p.polygon(new float[]{poleX + 0.5f, poleX + 6f, poleX + 4f, poleX + 6f, poleX + 0.5f},
                new float[]{poleY - 9f, poleY - 9f, poleY - 7f, poleY - 5f, poleY - 5f},
                5, cloth, 0.95f);
    }

    // =====================================================================
    // 4. Laurel: leaves along two arched branches meeting at a knot
    // =====================================================================

    private static float drawLaurel(GuiGraphics graphics, Meter m) {
        float cx = m.cx;
        float sy = m.y + 17f;
        int leaves = 10;                       // per side
        // Twenty leaves in total, one unit of budget each.
        float grown = m.value * leaves * 2f;

        HudPainter p = HudPainter.begin(graphics, false);
        // Soft dark backdrop behind the wreath.
        p.glow(cx, m.y + 10f, 60f, 11f, DARK, 0.5f, 0f);
        // Each side: an arched branch stroke, then leaves placed along it.
        float[][] tips = new float[leaves * 2][];
        for (int side = -1; side <= 1; side += 2) {
            int sn = 16;
            float[] spX = new float[sn + 1], spY = new float[sn + 1];
            for (int i = 0; i <= sn; i++) {
                float u = i / (float) sn;
                // Branches start 4 px either side of centre and reach 54 px out.
                spX[i] = cx + side * (4 + 50f * u);
                // The branch curves upward quadratically. At u=1 it is 15.5 px above the knot.
                spY[i] = sy - 14f * u * u - 1.5f * u;
            }
            p.stroke(spX, spY, HudPainter.fill(sn + 1, 0.55f),
                    HudPainter.fill(sn + 1, 0x6A6230), HudPainter.fill(sn + 1, 0.9f), sn + 1);
            for (int i = 0; i < leaves; i++) {
                // Leaves interleave by side: left leaves use even k and right leaves odd k. The
                // wreath therefore grows symmetrically from both sides.
                int k = i * 2 + (side < 0 ? 0 : 1);
                // Leaves sit between u of about 0.06 and 0.92, so none lands on the knot or past
                // the branch end.
                float u = (i + 0.6f) / (leaves + 0.4f);
                float lx = cx + side * (4 + 50f * u);
                float ly = sy - 14f * u * u - 1.5f * u;
                // The tangent is the derivative of the branch curve above, which is 50*side for x
                // and -(28u+1.5) for y.
                float tx = side * 50f, ty = -(28f * u) - 1.5f;
                float ol = Mth.m_14116_(tx * tx + ty * ty);
                // The tangent is normalised so the 4.2 px length and 2.4 px offset are in pixels.
                float ux = tx / ol, uy = ty / ol;
                // Leaves alternate sides of the branch.
                float flip = (i & 1) == 0 ? 1f : -1f;
                float cxS = lx + ux * 4.2f - uy * flip * 2.4f;
                float cyS = ly + uy * 4.2f + ux * flip * 2.4f;
                float w = 2f;
                float lit = Mth.m_14036_(grown - k, 0f, 1f);
                // Unlit leaves are dark with an outline; lit ones blend toward gold.
                int shadow = lit <= 0f ? 0x2C2A18 : HudPainter.blend(0x8AA040, m.full ? 0xFFE08A : 0xD8C060, lit);
                leaf(p, lx, ly, cxS, cyS, w, shadow, lit <= 0f ? 0.9f : 1f);
                if (lit <= 0f) leafOutline(p, lx, ly, cxS, cyS, w, 0x5A5634, 0.9f);
                tips[k] = new float[]{cxS, cyS};
            }
        }
        // Knot: a diamond plus two ribbon ends.
        p.diamond(cx, sy, 3.0f, 2.2f, 0.0, 0xA8202A, 1f);
        p.line(cx - 2f, sy + 1f, cx - 4f, sy + 4.5f, 1.2f, 0xA8202A, 0.95f);
        p.line(cx + 2f, sy + 1f, cx + 4f, sy + 4.5f, 1.2f, 0xA8202A, 0.95f);
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        // Newest lit leaf blooms; the full state runs a glow along both branches
        // and raises a star above the wreath.
        int latest = Mth.m_14045_((int) Math.ceil(grown) - 1, 0, leaves * 2 - 1);
        // The null check guards tips; every slot is filled by the loop above, but the check keeps
        // indexing safe.
        if (grown > 0f && tips[latest] != null) fx.glow(tips[latest][0], tips[latest][1], 3 + 6 * m.gain, PALE, 0.3f + 0.6f * m.gain);
        if (m.full) {
            // The glow walks from knot to branch end once every 1/1.2 s, lighting the left and
            // right leaf of the same pair.
            float sweep = (m.time * 1.2f) % 1f;
            int g = (int) (sweep * leaves);
            for (int s = 0; s < 2; s++) {
                float[] t = tips[Mth.m_14045_(g * 2 + s, 0, leaves * 2 - 1)];
                if (t != null) fx.glow(t[0], t[1], 5f, PALE, 0.4f);
            }
            float seal = VictoryBrush.easeOut(m.ignite);
            fx.star(cx, m.y + 1f, 5, 5f * seal, 2f * seal, -Math.PI / 2, PALE, 0.95f);
            fx.glow(cx, m.y + 1f, 9f * seal, GOLD, 0.4f);
        }
        fx.end();
        return m.y + 22f;
    }

    /** A leaf from the stem point to the tip, widest at 45% along, drawn as one convex quad. */
    private static void leaf(HudPainter p, float fx, float fy, float tx, float ty,
                             float width, int color, float alpha) {
        float dx = tx - fx, dy = ty - fy;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // A near-zero stem-to-tip length would divide by almost nothing, so the leaf is skipped.
        if (len < 0.01f) return;
        float nx = -dy / len * width, ny = dx / len * width;
        float mx = fx + dx * 0.45f, my = fy + dy * 0.45f;
        p.polygon(new float[]{fx, mx + nx, tx, mx - nx}, new float[]{fy, my + ny, ty, my - ny},
                4, color, alpha);
    }

    /** Outline of the same leaf shape, used for unlit leaves. */
    private static void leafOutline(HudPainter p, float fx, float fy, float tx, float ty,
                                    float width, int color, float alpha) {
        float dx = tx - fx, dy = ty - fy;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 0.01f) return;
        float nx = -dy / len * width, ny = dx / len * width;
        float mx = fx + dx * 0.45f, my = fy + dy * 0.45f;
        strokeClosed(p, new float[]{fx, mx + nx, tx, mx - nx},
                new float[]{fy, my + ny, ty, my - ny}, 0.6f, color, alpha);
    }

    // =====================================================================
    // 5. Royal banner: hoist pole and waving swallow-tail cloth with a crown emblem
    // =====================================================================

    private static float drawRoyalBanner(GuiGraphics graphics, Meter m) {
        float poleX = m.cx - 54f;
        float clothL = poleX + 2f;
        float clothR = m.cx + 56f;
        float clothT = m.y + 3f;
        float clothH = 11f;
        int n = 40;
        float wind = m.full ? 6.5f : 4f;
        float ampl = m.full ? 2.0f : 1.3f;
        float[] bottom = new float[n + 1];
        float[] top = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float u = i / (float) n;
            bottom[i] = Mth.m_14179_(u, clothL, clothR);
            // Travelling ripple, growing toward the loose end.
            top[i] = clothT + Mth.m_14031_(u * 7f - m.time * wind) * ampl * u;
        }
        float front = m.value;
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(poleX - 8f, m.y + 1f, clothR + 6f, m.y + 18f, 3f, DARK, 0.4f, 0.3f);
        // Cloth strips; the last 12% is notched into a swallow tail.
        // Lit strips are crimson with gold hems, unlit ones dark.
        for (int i = 0; i < n; i++) {
            float u0 = i / (float) n, u1 = (i + 1) / (float) n;
            // n0 and n1 rise from 0 to 1 over the last 12% of the cloth. They pull the inner edges
            // to the middle, which cuts the swallow-tail notch.
            float n0 = u0 > 0.88f ? (u0 - 0.88f) / 0.12f : 0f;
            float n1 = u1 > 0.88f ? (u1 - 0.88f) / 0.12f : 0f;
            float bot0 = top[i] + clothH, bot1 = top[i + 1] + clothH;
            float shade = 0.85f + 0.15f * Mth.m_14031_(u0 * 7f - m.time * wind + 1.2f);
            // A strip lights only when its far edge is within the fill (with 0.001 slack), so the
            // lit cloth fills strip by strip.
            boolean lit = u1 <= front + 0.001f;
            int body = lit ? HudPainter.blend(0x7A1418, 0xB82830, shade) : HudPainter.blend(0x1E1412, 0x2E201C, shade);
            float m0 = top[i] + clothH * 0.5f, m1 = top[i + 1] + clothH * 0.5f;
            // The upper half of the strip. Its lower edge closes toward 1 px above the midline
            // inside the notch.
            p.quad(bottom[i], top[i], body, 0.95f,
                    bottom[i + 1], top[i + 1], body, 0.95f,
                    bottom[i + 1], Mth.m_14179_(n1, bot1, m1 - 1f), body, 0.95f,
                    bottom[i], Mth.m_14179_(n0, bot0, m0 - 1f), body, 0.95f);
            // The lower half mirrors the upper, leaving a 2 px gap at the midline in the tail.
            p.quad(bottom[i], Mth.m_14179_(n0, bot0, m0 + 1f), body, 0.95f,
                    bottom[i + 1], Mth.m_14179_(n1, bot1, m1 + 1f), body, 0.95f,
                    bottom[i + 1], bot1, body, 0.95f,
                    bottom[i], bot0, body, 0.95f);
            if (lit) {
                int hem = m.full ? PALE : GOLD;
                p.line(bottom[i], top[i] + 1.2f, bottom[i + 1], top[i + 1] + 1.2f, 0.9f, hem, 0.95f);
                p.line(bottom[i], bot0 - 1.2f, bottom[i + 1], bot1 - 1.2f, 0.9f, hem, 0.95f);
            }
        }
        // Crown emblem near the hoist, lit once the fill passes it.
        float knotX = Mth.m_14179_(0.18f, clothL, clothR);
        // The crown follows the cloth height at sample 7 of 40, near the 18% mark.
        float knotY = top[Math.round(0.18f * n)] + clothH * 0.5f;
        boolean onCloth = front >= 0.18f;
        int gold = onCloth ? (m.full ? PALE : GOLD) : 0x4A3A30;
        p.polygon(new float[]{knotX - 3.5f, knotX - 3.5f, knotX - 1.8f, knotX,
                        knotX + 1.8f, knotX + 3.5f, knotX + 3.5f},
                new float[]{knotY + 2.5f, knotY - 2f, knotY - 0.5f, knotY - 3f,
                        knotY - 0.5f, knotY - 2f, knotY + 2.5f}, 7, gold, 0.95f);
        // Hoist with a diamond finial on top.
        p.line(poleX, m.y - 1f, poleX, m.y + 19f, 1.6f, 0xC8984A, 1f);
        p.diamond(poleX, m.y - 2.5f, 2.0f, m.full ? PALE : GOLD, 1f);
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        // The cloth's current front edge glows at the fill boundary.
        int frontIdx = Mth.m_14045_(Math.round(front * n), 0, n);
        fx.glow(bottom[frontIdx], top[frontIdx] + clothH * 0.5f, 5 + 6 * m.gain, GOLD, 0.25f + 0.55f * m.gain);
        if (m.full) {
            fx.glow(knotX, knotY, 8f, PALE, 0.35f + 0.2f * m.pulse(3f));
            // Finial flare that shrinks as the ignition settles.
            fx.glow(poleX, m.y - 2.5f, 6f + 10f * (1f - m.ignite), PALE, 0.5f);
        }
        fx.end();
        return m.y + 20f;
    }

    // =====================================================================
    // 6. Holy fire: a central brazier flame flanked by ten wick cups
    // =====================================================================

    private static float drawHolyFire(GuiGraphics graphics, Meter m) {
        float cx = m.cx;
        float by = m.y + 17f;
        int cups = 10;
        float spacing = 10.5f;
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(cx - 66f, m.y + 9f, cx + 66f, m.y + 21f, 3f, DARK, 0.55f, 0.55f);
        p.rect(cx - 62f, by + 2f, cx + 62f, by + 3f, 0x6A4A28, 0.9f);
        // Cups alternate left and right of the brazier, moving outward.
        float[] cupX = new float[cups], litAlpha = new float[cups];
        for (int i = 0; i < cups; i++) {
            // Cup order: 0 is left inner, 1 is right inner, and so on outward. Filling therefore
            // spreads evenly from the brazier.
            int ring = i / 2;
            int side = (i & 1) == 0 ? -1 : 1;
            // The inner cups are 18 px from centre and each ring adds 10.5 px, so the outer pair
            // is at 60 px.
            cupX[i] = cx + side * (18f + ring * spacing);
            // Each cup takes one tenth of the value; only one cup can be partly lit.
            litAlpha[i] = Mth.m_14036_(m.value * cups - i, 0f, 1f);
            float x = cupX[i];
            p.polygon(new float[]{x - 3.2f, x + 3.2f, x + 2f, x - 2f},
                    new float[]{by - 2.5f, by - 2.5f, by + 0.5f, by + 0.5f},
                    4, 0x3A2616, 1f);
            p.line(x - 3.4f, by - 2.6f, x + 3.4f, by - 2.6f, 0.9f,
                    litAlpha[i] >= 1f ? GOLD : 0x7A5A34, 0.95f);
            // Short stem under the cup.
            p.line(x, by + 0.5f, x, by + 2.2f, 1f, 0x7A5A34, 0.95f);
        }
        // Central brazier bowl.
        float bowlW = 8f, bowlH = 5f;
        p.polygon(new float[]{cx - bowlW, cx + bowlW, cx + 5f, cx - 5f},
                new float[]{by - bowlH, by - bowlH, by, by}, 4, 0x3A2616, 1f);
        // Stem and foot.
        p.rect(cx - 2f, by, cx + 2f, by + 2.5f, 0x5A3C20, 1f);
        p.rect(cx - 5f, by + 2f, cx + 5f, by + 3.2f, 0x8A6030, 1f);      // foot
        p.line(cx - bowlW - 0.4f, by - bowlH - 0.2f, cx + bowlW + 0.4f, by - bowlH - 0.2f,
                1.2f, m.full ? PALE : GOLD, 1f);                         // bowl rim
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        // The flame grows with the fill and briefly swells on becoming full.
        float swell = m.full ? 1f + 0.35f * (1f - m.ignite) : 1f;
        float flameH = (5f + 15f * m.value) * swell;
        float flameW = 6f;
        // Heat runs from 0.35 when empty to 1, and is always 1 when full.
        float heat = m.full ? 1f : 0.35f + 0.65f * m.value;
        flame(fx, cx, by - bowlH, flameH, flameW, m.time, heat, 0);
        fx.glow(cx, by - bowlH - flameH * 0.35f, 9f + flameH * 0.5f, 0xFF8A2A, 0.18f + 0.2f * heat);
        // Partially filled cups show only an ember glow; full ones carry a small flame.
        for (int i = 0; i < cups; i++) {
            float lit = litAlpha[i];
            if (lit <= 0f) continue;
            float x = cupX[i];
            if (lit < 1f) {
                fx.glow(x, by - 2.5f, 3f, 0xFF6A1A, 0.5f * lit);
            } else {
                flame(fx, x, by - 2.6f, 5f + (m.full ? 2f : 0f), 2.2f, m.time,
                        m.full ? 1f : 0.7f, i + 1);
            }
        }
        // Sparks rising off the flame and fading as they climb.
        int sparks = 5;
        for (int s = 0; s < sparks; s++) {
            // Each spark has its own rate and phase. rise wraps from 0 to 1, climbing and fading
            // out as it nears 1.
            float rise = (m.time * (0.6f + 0.13f * s) + 0.37f * s) % 1f;
            float sx = cx + Mth.m_14031_(rise * 6f + s * 2f) * (2f + s) * 0.8f;
            float sy = by - bowlH - flameH * (0.4f + rise * 0.9f);
            fx.disc(sx, sy, 0.6f, 0xFFD27A, (1f - rise) * heat * 0.9f);
        }
        // The gain glow sits on the newest lit cup, clamped to 0..9.
        fx.glow(cupX[Mth.m_14045_((int) Math.ceil(m.value * cups) - 1, 0, cups - 1)], by - 4f,
                3 + 7 * m.gain, PALE, 0.7f * m.gain);
        if (m.full) {
            // Ignition: an expanding shockwave ring plus a fan of rays above the flame.
            float flash = m.ignite;
            fx.ring(cx, by - 8f, 6f + 60f * VictoryBrush.easeOut(flash), 2f, 0, 6.346017160251382,
                    PALE, 0.8f * (1f - flash));
            int sparksN = 7;
            for (int r = 0; r < sparksN; r++) {
                // Seven rays spread from -3 to +3 steps of 0.32 rad around straight up.
                double ang = -Math.PI / 2 + (r - 3) * 0.32;
                fx.radial(cx, by - 6f, ang, flameH + 2f, flameH + 5f + 2f * m.pulse(4f + r),
                        1f, PALE, 0.55f * flash);
            }
        }
        fx.end();
        return m.y + 22f;
    }

    /** A three-layer flame: outer body, bright core, pale tip. */
    private static void flame(HudPainter p, float cx, float baseY, float height, float width,
                              float time, float heat, int seed) {
        for (int layer = 0; layer < 3; layer++) {
            // Each inner layer is 22% shorter and 30% narrower, stacking core inside body.
            float h = height * (1f - layer * 0.22f);
            float w = width * (1f - layer * 0.3f);
            int color = layer == 0 ? 0xFF7A1C : layer == 1 ? 0xFFB83A : 0xFFF3C8;
            float alpha = (layer == 0 ? 0.55f : layer == 1 ? 0.65f : 0.8f) * (0.5f + 0.5f * heat);
            // Phase-offset sway per layer.
            int sn = 9;
            float[] fxs = new float[sn * 2], fys = new float[sn * 2];
            for (int i = 0; i < sn; i++) {
                // u runs 0..1 from base to tip over 9 samples.
                float u = i / (float) (sn - 1);
                // The envelope narrows to zero at the tip (u=1) so the flame comes to a point.
                float env = w * (float) Math.pow(1f - u, 0.85f) * (0.65f + 0.35f * Mth.m_14031_((float) Math.PI * Math.min(1f, u * 1.8f + 0.2f)));
                // Sway grows with u, so the base stays anchored while the tip moves.
                float sway = Mth.m_14031_(time * (7f + layer) + u * 4f + seed * 1.7f) * w * 0.45f * u
                        + Mth.m_14031_(time * 13f + seed) * w * 0.12f * u;
                float fy = baseY - h * u * (0.92f + 0.08f * Mth.m_14031_(time * 11f + seed * 2.3f + layer));
                fxs[i] = cx + sway - env;                 // left silhouette, rising
                fys[i] = fy;
                // The right edge is written in reverse, so the array walks around the outline as
                // one polygon.
                fxs[sn * 2 - 1 - i] = cx + sway + env;    // right silhouette, descending
                fys[sn * 2 - 1 - i] = fy;
            }
            p.polygon(fxs, fys, sn * 2, color, alpha);
        }
    }

    // =====================================================================
    // 7. Victory stele: chamfered stone slab with etched glyphs that burn in;
    //    a crown rises above it at full
    // =====================================================================

    private static float drawVictoryStele(GuiGraphics graphics, Meter m) {
        float sx0 = m.cx - 58f;
        float sx1 = m.cx + 58f;
        float sy0 = m.y + 2f;
        float sy1 = m.y + 19f;

        HudPainter p = HudPainter.begin(graphics, false);
        // Soft backdrop behind the stele.
        p.glow(m.cx, (sy0 + sy1) / 2f, 66f, 13f, 0, 0.45f, 0f);
        // Slab outline with chamfered corners.
        float chamfer = 3f;
        float[] pxOut = {sx0 + chamfer, sx1 - chamfer, sx1, sx1, sx1 - chamfer,
                        sx0 + chamfer, sx0, sx0};
        float[] pyOut = {sy0, sy0, sy0 + chamfer, sy1 - chamfer, sy1,
                        sy1, sy1 - chamfer, sy0 + chamfer};
        p.polygon(pxOut, pyOut, 8, 0x26221E, 0.97f);
        // Top highlight and bottom shadow edges.
        p.rectH(sx0 + chamfer, sy0 + 0.5f, sx1 - chamfer, sy0 + 1.3f, 0x6A6056, 0.8f, 0x4A423A, 0.8f);
        p.rect(sx0 + chamfer, sy1 - 1.2f, sx1 - chamfer, sy1 - 0.4f, 0x0E0C0A, 0.9f);
        strokeClosed(p, pxOut, pyOut, 0.9f, m.full ? GOLD : 0x5A4E42, 0.95f);

        // Ten glyphs; each burns in stroke by stroke as the value rises.
        float glyphBudget = m.value * 10f;
        // Ten equal cells across the slab, less 5 px of padding on each side.
        float stampX = (sx1 - sx0 - 10) / 10f;
        float[] fresh = null;
        for (int g = 0; g < 10; g++) {
            float gx = sx0 + 5f + stampX * (g + 0.5f);
            float gy = (sy0 + sy1) / 2f;
            float fc = Mth.m_14036_(glyphBudget - g, 0f, 1f);
            float[][] strokes = glyph(g);
            float total = 0f;
            for (float[] s : strokes) total += Mth.m_14116_((s[2] - s[0]) * (s[2] - s[0]) + (s[3] - s[1]) * (s[3] - s[1]));
            // burn is the length of line still to light in this glyph, spent on its strokes in
            // order.
            float burn = total * fc;
            for (float[] s : strokes) {
                float ux0 = gx + s[0] * stampX * 0.36f, uy0 = gy + s[1] * 5.5f;
                float ux1 = gx + s[2] * stampX * 0.36f, uy1 = gy + s[3] * 5.5f;
                p.line(ux0, uy0, ux1, uy1, 1.5f, 0x0C0A08, 0.95f);
                p.line(ux0 + 0.4f, uy0 + 0.6f, ux1 + 0.4f, uy1 + 0.6f, 0.6f, 0x5A5046, 0.55f);
                float elen = Mth.m_14116_((s[2] - s[0]) * (s[2] - s[0]) + (s[3] - s[1]) * (s[3] - s[1]));
                if (burn <= 0f) continue;
                // f is the lit share of this stroke. Leftover budget passes on to the next stroke.
                float f = Math.min(1f, burn / elen);
                burn -= elen;
                float bx = Mth.m_14179_(f, ux0, ux1), by = Mth.m_14179_(f, uy0, uy1);
                // Glyphs still burning glow bright; finished ones cool to amber, or turn pale once
                // full.
                int molten = fc >= 1f ? (m.full ? PALE : 0xE0A040) : 0xFFE8A0;
                p.line(ux0, uy0, bx, by, 1.2f, molten, 1f);
                // The last partly burned stroke becomes the glowing point; it stays null when
                // nothing is mid-burn.
                if (f < 1f) { fresh = new float[]{bx, by}; }
            }
        }
        p.end();
        HudPainter fx = HudPainter.begin(graphics, true);
        if (fresh != null) fx.glow(fresh[0], fresh[1], 3 + 5 * m.gain, 0xFFD27A, 0.55f + 0.4f * m.gain);
        if (m.full) {
            // A glint sweeps across the slab's face.
            float sweep = sx0 + (sx1 - sx0) * (m.time * 0.45f % 1f);
            fx.glow(sweep, (sy0 + sy1) / 2f, 7f, 11f, PALE, 0.3f, 0f);
            fx.glow(m.cx, sy0 - 2f, 10f * VictoryBrush.easeOut(m.ignite), GOLD, 0.45f);
            // Crown above the stele, rising on ignite.
            float crown = VictoryBrush.easeOut(m.ignite);
            // The crown's points rise from the slab's top edge as ignite eases in, reaching 6.5 px
            // high.
            fx.polygon(new float[]{m.cx - 5f, m.cx - 5f, m.cx - 2.5f, m.cx, m.cx + 2.5f, m.cx + 5f, m.cx + 5f},
                    new float[]{sy0 - 0.5f, sy0 - 5f * crown, sy0 - 2.5f * crown,
                            sy0 - 6.5f * crown, sy0 - 2.5f * crown, sy0 - 5f * crown, sy0 - 0.5f},
                    7, PALE, 0.85f * crown);
            fx.glow(m.cx, (sy0 + sy1) / 2f, 90f * (1f - m.ignite) + 1f, 14f, PALE,
                    0.4f * (1f - m.ignite), 0f);
        }
        fx.end();
        return m.y + 21f;
    }

    /** A seeded runic glyph: 3..5 strokes on a local [-1,1] cell. */
    private static float[][] glyph(int seed) {
        // The same seed always gives the same glyph, so the runes do not change between frames.
        long s = 0x2545F4914F6CDD1DL * (seed + 7);
        int strokes = 3 + (int) (VictoryBrush.hash(s, 0) * 3);
        float[][] out = new float[strokes][];
        for (int i = 0; i < strokes; i++) {
            int kind = (int) (VictoryBrush.hash(s, i * 5 + 1) * 4);
            // The offsets keep stroke centres within ±0.8 of the cell.
            float ox = VictoryBrush.hash(s, i * 5 + 2) * 1.6f - 0.8f;
            float oy = VictoryBrush.hash(s, i * 5 + 3) * 1.6f - 0.8f;
            float len = 0.6f + VictoryBrush.hash(s, i * 5 + 4) * 0.8f;
            float[] e = switch (kind) {
                case 0 -> new float[]{-len * 0.5f + ox * 0.3f, oy, len * 0.5f + ox * 0.3f, oy};
                case 1 -> new float[]{ox, -len * 0.5f, ox, len * 0.5f};
                case 2 -> new float[]{ox - 0.4f, oy - 0.4f, ox + 0.4f, oy + 0.4f};
                default -> new float[]{ox + 0.4f, oy - 0.4f, ox - 0.4f, oy + 0.4f};
            };
            out[i] = e;
            // Clamping keeps every endpoint inside the -1..1 cell, whatever the offset and length.
            for (int k = 0; k < 4; k++) out[i][k] = Mth.m_14036_(out[i][k], -1f, 1f);
        }
        return out;
    }

    /** Outline around a polygon ring. */
    private static void strokeClosed(HudPainter p, float[] xs, float[] ys,
                                     float width, int color, float alpha) {
        // The point count is taken from xs, so ys must be at least as long.
        int n = xs.length;
        // Start and end at the midpoint of the closing edge so the stroke wraps around.
        float[] px = new float[n + 2], py = new float[n + 2];
        float ax = (xs[n - 1] + xs[0]) * 0.5f, ay = (ys[n - 1] + ys[0]) * 0.5f;
        px[0] = ax;
        py[0] = ay;
        for (int i = 0; i < n; i++) {
            px[i + 1] = xs[i];
            py[i + 1] = ys[i];
        }
        px[n + 1] = ax;
        py[n + 1] = ay;
        p.stroke(px, py, HudPainter.fill(n + 2, width * 0.5f), HudPainter.fill(n + 2, color),
                HudPainter.fill(n + 2, alpha), n + 2);
    }

    /** Keep the part of a convex polygon below the level line. Y-down coords,
     * so below = y >= level. */
    private static float[][] clipBelow(float[] xs, float[] ys, float level) {
        // Each edge adds at most one kept vertex and one crossing, so 2n slots suffice.
        float[] ox = new float[xs.length * 2], oy = new float[xs.length * 2];
        int n = 0;
        for (int i = 0; i < xs.length; i++) {
            int j = (i + 1) % xs.length;
            // Y grows downward, so "below the level" means y >= level.
            boolean ai = ys[i] >= level, aj = ys[j] >= level;
            if (ai) { ox[n] = xs[i]; oy[n++] = ys[i]; }
            // An edge that crosses the level gets an interpolated point on the level line. The two
            // sides differ here, so ys[j] - ys[i] is never zero.
            if (ai != aj) {
                float t = (level - ys[i]) / (ys[j] - ys[i]);
                ox[n] = Mth.m_14179_(t, xs[i], xs[j]);
                oy[n++] = level;
            }
        }
        // The result is trimmed to the points actually written. It may hold fewer than three.
        return new float[][]{Arrays.copyOf(ox, n), Arrays.copyOf(oy, n)};
    }
}
