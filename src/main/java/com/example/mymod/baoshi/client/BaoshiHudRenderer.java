/*
 * Draws a client HUD bar that stands in for the health, food and armour rows while
 * BaoshiSyncPacket reports the sealed body active for the local player, and draws timed
 * screen-edge vignettes tied to the entry and exit cues from BaoshiBodyVisuals. The Pre-overlay
 * listener cancels the three vanilla rows, while renderBody and renderVignette are draw callbacks
 * with the ForgeGui overlay signature. All animation state lives in static fields that renderBody
 * advances once per frame from System.nanoTime: a smoothed fill, a lagging trail, intro and outro
 * start times, and hit, heal and armour-change timestamps. renderBody picks the live or outro view
 * and hands drawing to drawBar or drawOutro, which build everything from rectangles, gradients and
 * small diamonds; reset clears the state so the next session opens with a fresh intro.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD for the Seal Body.  While the local player is sealed it replaces the health / food /
 * armour overlays with a single durability bar at the old health position, and it also draws
 * the screen-edge vignettes for entering and leaving the body.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiHudRenderer {
    /**
     * Outer frame height in pixels; the channel spans rows top+3 to top+12 and the armour plates
     * sit at row top+13, all inside the frame.
     */
    private static final int HEIGHT = 18;
    private static final int MAX_WIDTH = 246;
    private static final int LIFT = 16;
    private static final int ARMOR_PLATES = 10;
    /**
     * An absolute amount of health points, not a fraction: at or below it the fill turns
     * ember-coloured and cracked, and the readout changes tint.
     */
    private static final float QUARTER = 27.0F;
    /**
     * Intro timing from introStart: the frame opens over 420 ms, and the fill starts at 60% of
     * that (252 ms) and sweeps up over 650 ms, so a fresh bar is complete at about 902 ms.
     */
    private static final long INTRO_FRAME_NANOS = 420_000_000L;
    private static final long INTRO_FILL_NANOS = 650_000_000L;
    private static final long OUTRO_NANOS = 520_000_000L;
    /**
     * After a hit, the trail segment stays still this long before it starts shrinking toward the
     * fill.
     */
    private static final long DAMAGE_HOLD_NANOS = 220_000_000L;

    private static final int BODY = 0x05090D;
    private static final int GOLD_HI = 0xE6CB92;
    private static final int GOLD = 0xB8965F;
    private static final int GOLD_LO = 0x6E5637;
    private static final int CHANNEL_TOP = 0x0D1C22;
    private static final int CHANNEL_BOTTOM = 0x060D11;
    private static final int JADE_TOP = 0x7CC0B3;
    private static final int JADE_BOTTOM = 0x1E4D4E;
    private static final int JADE_HI = 0xC8EEE2;
    private static final int EMBER_TOP = 0xDB9160;
    private static final int EMBER_BOTTOM = 0x5B2520;
    private static final int EMBER_HI = 0xF6C9A0;
    private static final int TRAIL = 0xE3A56C;
    private static final int INK = 0xF8F2E2;
    private static final int MUTED = 0xAFA999;
    // Armour plate colours.
    private static final int STEEL_HI = 0xE7EDF1;
    private static final int STEEL = 0xA9B4BD;
    private static final int STEEL_LO = 0x6E7A84;
    private static final int STEEL_EMPTY = 0x28313A;

    /**
     * UUID the animation was set up for; a different UUID, or null after reset, makes renderBody
     * run intro setup.
     */
    private static UUID owner;
    /**
     * Smoothed health value that the fill is drawn from, kept between 0 and the maximum.
     */
    private static float displayed;
    /**
     * Lagging value kept at or above displayed; the gap between the two is drawn as the trail
     * showing recent loss.
     */
    private static float trailing;
    /**
     * Previous frame's target; a negative value means there is nothing to compare yet, so the
     * first frame never counts as a hit or a heal.
     */
    private static float lastTarget = -1.0F;
    private static long lastFrameNanos;
    private static long introStart;
    private static long holdUntil;
    /**
     * Long.MIN_VALUE marks a pulse that has never fired, and pulse returns 0 for it.
     */
    private static long hitAt = Long.MIN_VALUE;
    private static long healAt = Long.MIN_VALUE;
    /**
     * Start of the outro in nanoseconds, or -1 while none is running.
     */
    private static long outroStart = -1L;
    /**
     * Latest sync state drawn; a non-null value is what lets the outro play once the state
     * disappears.
     */
    private static BaoshiSyncPacket last;
    /**
     * Armour value of the previous frame, -1 until the first bar frame so that the first reading
     * doesn't start the glint.
     */
    private static int lastArmor = -1;
    private static long armorChangedAt = Long.MIN_VALUE;

    private BaoshiHudRenderer() {
    }

    /**
     * While the Seal Body is active, cancels the vanilla health, food and armour overlays and
     * posts their Post events so listeners still see them complete.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void replaceSurvivalRows(RenderGuiOverlayEvent.Pre event) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // With no local player, or with the body inactive for its UUID, nothing is cancelled and
        // the vanilla rows draw normally.
        if (local == null || !BaoshiSyncPacket.clientActive(local.m_20148_())) {
            return;
        }
        NamedGuiOverlay overlay = event.getOverlay();
        if (overlay != VanillaGuiOverlay.PLAYER_HEALTH.type()
                && overlay != VanillaGuiOverlay.FOOD_LEVEL.type()
                && overlay != VanillaGuiOverlay.ARMOR_LEVEL.type()) {
            return;
        }
        event.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(
                event.getWindow(), event.getGuiGraphics(), event.getPartialTick(),
                event.getOverlay()));
    }

    /**
     * Screen-edge bloom shown briefly once the entry or exit cue passes 48 ticks.
     */
    static void renderVignette(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped under the same option flag that hides the body bar.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        BaoshiBodyVisuals.Cue cue = BaoshiBodyVisuals.cue(mc.f_91074_.m_20148_());
        if (cue == null) {
            return;
        }
        // Entry ages 48 to 61 give phases 0 to 13. At phase 0 with partialTick 0.5 the fade is 1 -
        // 0.5/14 ≈ 0.96, so the alpha is about 0.33; at phase 13 it nears 0.
        int phase = cue.entryAge - 48;
        if (cue.entryAge >= 0 && phase >= 0 && phase < 14) {
            float fade = 1.0F - ((phase + partialTick) / 14.0F);
            vignette(g, width, height, 0xE9C98C, 0.34F * fade);
        }
        // The exit bloom is shorter (10 ticks) and stronger (0.4) than the entry bloom, and both
        // draw in the same frame if both ages are in range.
        int exit = cue.exitAge - 48;
        if (cue.exitAge >= 0 && exit >= 0 && exit < 10) {
            float fade = 1.0F - ((exit + partialTick) / 10.0F);
            vignette(g, width, height, 0xE4F3EC, 0.4F * fade);
        }
    }

    /** The single-line replacement for the health, food and armour overlays. */
    static void renderBody(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player all animation state is dropped, so the next player starts with an
        // intro.
        if (mc.f_91074_ == null) {
            reset();
            return;
        }
        // Wall-clock nanoseconds drive every animation here, so timing does not depend on ticks or
        // partialTick.
        long now = System.nanoTime();
        BaoshiSyncPacket state = BaoshiSyncPacket.clientState(mc.f_91074_.m_20148_());
        // When this is false, animation state still advances and only the drawing is skipped.
        boolean selectedHud = !mc.f_91066_.f_92062_ && gui.shouldDrawSurvivalElements();
        if (state == null) {
            // The first frame without a state after a shown session starts the outro; outroStart
            // then stays fixed until reset or until a state returns.
            if (last != null && outroStart < 0L) {
                outroStart = now;
            }
            if (last != null && now - outroStart <= OUTRO_NANOS) {
                if (!selectedHud) {
                    return;
                }
                // t runs from 0 to 1 over the 520 ms outro, e.g. 260 ms in gives 0.5. The outro
                // sits a fixed 39 + LIFT pixels above the bottom instead of using the gui row
                // heights.
                float t = (now - outroStart) / (float) OUTRO_NANOS;
                drawOutro(g, mc.f_91062_, width / 2, height - 39 - LIFT, barWidth(width),
                        t, now);
                return;
            }
            // After the outro ends, or if no session was ever shown, the state is cleared on every
            // frame until a state arrives.
            reset();
            return;
        }
        // A live state cancels a running outro; owner is unchanged, so a session that returns
        // mid-outro goes on without a new intro.
        outroStart = -1L;
        // A floor of 1 keeps the fill ratios in drawBar from dividing by zero.
        float maximum = Math.max(1.0F, state.maximum());
        boolean destructionVisual = state.phase() == BaoshiBodyState.Phase.COLLAPSING.ordinal()
                || state.phase() == BaoshiBodyState.Phase.RETURNING.ordinal();
        // In the collapsing and returning phases the bar aims at 0 whatever health is reported;
        // otherwise health is clamped into 0..maximum.
        float target = destructionVisual ? 0.0F : Mth.m_14036_(state.health(), 0.0F, maximum);
        if (!mc.f_91074_.m_20148_().equals(owner)) {
            owner = mc.f_91074_.m_20148_();
            boolean entering = state.phase() == BaoshiBodyState.Phase.ENTERING.ordinal();
            // If the entry cue is already running, delay the intro until its 48th tick.
            BaoshiBodyVisuals.Cue cue = BaoshiBodyVisuals.cue(owner);
            // Cue ages count ticks at 50 ms each. With entryAge 30 the delay is (48 - 30) × 50 ms
            // = 900 ms, so the frame opens just as the vignette starts; an age at or past 48 gives
            // no delay.
            long delayNanos = cue != null && cue.entryAge >= 0
                    ? Math.max(0, 48 - cue.entryAge)
                            * (1_000_000_000L / 20L)
                    : 0L;
            // Outside the entering phase, introStart is pushed back by the whole intro length, so
            // intro and fill are already 1 and the bar appears complete.
            introStart = entering ? now + delayNanos : now - INTRO_FILL_NANOS - INTRO_FRAME_NANOS;
            displayed = trailing = entering ? 0.0F : target;
            lastTarget = target;
            holdUntil = now;
            lastFrameNanos = now;
        }
        last = state;
        // Frame time in seconds, capped at 0.05 so a stall counts as at most 50 ms and the
        // smoothing can't jump in one step.
        float dt = Mth.m_14036_((now - lastFrameNanos) / 1_000_000_000.0F, 0.0F, 0.05F);
        lastFrameNanos = now;
        // A drop of more than 0.01 counts as a hit: it starts the hit pulse and holds the trail
        // for 220 ms.
        if (lastTarget >= 0.0F && target < lastTarget - 0.01F) {
            hitAt = now;
            holdUntil = now + DAMAGE_HOLD_NANOS;
        } else if (lastTarget >= 0.0F && target > lastTarget + 0.01F && now - introStart > INTRO_FILL_NANOS) {
            healAt = now;
        }
        lastTarget = target;
        // Frame reveal from 0 to 1 over the first 420 ms; while an intro is still delayed the
        // value is negative and is clamped to 0.
        float intro = Mth.m_14036_((now - introStart) / (float) INTRO_FRAME_NANOS, 0.0F, 1.0F);
        // The fill sweeps up to the maximum while the frame is opening, capping what is shown.
        float fill = Mth.m_14036_((now - introStart - INTRO_FRAME_NANOS * 0.6F) / (float) INTRO_FILL_NANOS,
                0.0F, 1.0F);
        // The shown value can't exceed this cap, so during the sweep the bar rises along the ease
        // curve instead of jumping to target; once the sweep is done the cap equals maximum.
        float entranceDisplayed = maximum * easeOutCubic(fill);
        float visibleTarget = Math.min(target, entranceDisplayed);
        // Exponential approach toward visibleTarget that doesn't depend on frame rate: at the 0.05
        // s cap it closes 1 - e^-0.7 ≈ 50% of the gap each frame.
        displayed += (visibleTarget - displayed) * (1.0F - (float) Math.exp(-14.0F * dt));
        // On a rise the trail is dragged up with the fill, so no trail shows while gaining. On a
        // fall it waits for holdUntil, then follows more slowly, about 15% of the gap per 50 ms
        // frame.
        if (visibleTarget > trailing) {
            trailing = displayed;
        } else if (now >= holdUntil) {
            trailing += (displayed - trailing) * (1.0F - (float) Math.exp(-3.2F * dt));
        }
        displayed = Mth.m_14036_(displayed, 0.0F, maximum);
        // Keeps displayed <= trailing <= maximum, which drawBar's trail test relies on.
        trailing = Mth.m_14036_(Math.max(displayed, trailing), 0.0F, maximum);
        if (!selectedHud) {
            return;
        }
        // Sits LIFT pixels above whichever side's stacked rows are taller.
        int top = height - Math.max(gui.leftHeight, gui.rightHeight) - LIFT;
        int w = barWidth(width);
        float hit = pulse(now, hitAt, 260_000_000L);
        float heal = pulse(now, healAt, 420_000_000L);
        // One-pixel shake that switches side every 40 ms, only while the hit pulse is above 0.72,
        // which is roughly the first 138 ms of its 260 ms.
        int shake = hit > 0.72F ? ((now / 40_000_000L) & 1L) == 0L ? 1 : -1 : 0;
        int armor = mc.f_91074_.m_21230_();
        // A change after the first reading restarts the 500 ms armour glint.
        if (lastArmor >= 0 && armor != lastArmor) {
            armorChangedAt = now;
        }
        lastArmor = armor;
        // easeOutBack overshoots past 1 before it settles, so the clip briefly opens a little
        // wider than its final size.
        drawBar(g, mc.f_91062_, width / 2 + shake, top, w, easeOutBack(intro), maximum, target,
                mc.f_91074_.m_6103_(), armor, destructionVisual, hit, heal, now);
        // Raises both row heights so that overlays drawn afterwards stack above the bar. With both
        // heights at 39, top is height - 55 and both heights become 66.
        int claimed = height - top + 11;
        gui.leftHeight = Math.max(gui.leftHeight, claimed);
        gui.rightHeight = Math.max(gui.rightHeight, claimed);
    }

    private static void drawBar(GuiGraphics g, Font font, int cx, int top, int w, float reveal,
            float maximum, float target, float absorption, int armor, boolean disintegrating,
            float hit, float heal, long now) {
        // Uses the smoothed displayed value, so the ember look switches as the fill passes the
        // threshold rather than the moment health changes.
        boolean low = disintegrating || displayed <= QUARTER + 0.01F;
        int x0 = cx - w / 2;
        int x1 = x0 + w;
        // A reveal of up to 1.08 lets the overshoot push the half-width past w/2, but left and
        // right are capped at the bar edges; at reveal 0 a 16-pixel centre strip still shows.
        int half = Math.max(8, Math.round(w / 2.0F * Mth.m_14036_(reveal, 0.0F, 1.08F)));
        // Opacity reaches 1 at reveal 0.625, well before the frame is fully open.
        float alpha = Mth.m_14036_(reveal * 1.6F, 0.0F, 1.0F);
        int left = cx - Math.min(half, w / 2);
        int right = cx + Math.min(half, w / 2);
        // Clips from 6 pixels above to 3 below the frame, until the matching call after numbers;
        // the crest, terminals and outlines come after that call and are not clipped.
        g.m_280588_(left, top - 6, right, top + HEIGHT + 3);
        frame(g, x0, x1, top, w, alpha, low);
        int cx0 = x0 + 3;
        int cw = w - 6;
        // Pixel lengths inside the channel, which is 6 pixels narrower than the bar: w 246 gives
        // cw 240, and displayed 30 of maximum 60 gives fill 120.
        int fill = Math.round(cw * displayed / maximum);
        int trail = Math.round(cw * trailing / maximum);
        g.m_280024_(cx0, top + 3, cx0 + cw, top + 12,
                argb(alpha, CHANNEL_TOP), argb(alpha, CHANNEL_BOTTOM));
        if (trail > fill) {
            g.m_280509_(cx0 + fill, top + 3, cx0 + trail, top + 12, argb(alpha * 0.78F, TRAIL));
            g.m_280509_(cx0 + fill, top + 3, cx0 + trail, top + 4, argb(alpha * 0.8F, 0xFFE2C0));
        }
        if (fill > 0) {
            g.m_280024_(cx0, top + 3, cx0 + fill, top + 12,
                    argb(alpha, low ? EMBER_TOP : JADE_TOP),
                    argb(alpha, low ? EMBER_BOTTOM : JADE_BOTTOM));
            g.m_280509_(cx0, top + 3, cx0 + fill, top + 4,
                    argb(alpha * 0.85F, low ? EMBER_HI : JADE_HI));
            g.m_280509_(cx0, top + 4, cx0 + fill, top + 5, argb(alpha * 0.18F, 0xFFFFFFFF));
            g.m_280509_(cx0, top + 11, cx0 + fill, top + 12, argb(alpha * 0.55F, 0x00000000));
            sheen(g, cx0, fill, top, alpha * (low ? 0.6F : 1.0F), now);
            if (low) {
                cracks(g, cx0, fill, top, alpha);
            }
            // Bright edge at the fill's leading end, left out when the fill is full.
            if (fill < cw) {
                g.m_280509_(cx0 + fill - 1, top + 3, cx0 + fill, top + 12,
                        argb(alpha * 0.95F, 0xFFF4FFF9));
                g.m_280509_(cx0 + fill, top + 3, cx0 + fill + 1, top + 12,
                        argb(alpha * 0.3F, 0xFFF4FFF9));
            }
        }
        if (heal > 0.0F) {
            g.m_280509_(cx0, top + 3, cx0 + fill, top + 12, argb(alpha * 0.35F * heal, JADE_HI));
        }
        // Eleven ticks split the channel into twelfths. Every third tick marks a quarter and gets
        // a full-height shadow plus gold notches above and below the frame; the others get only a
        // short shadow at the channel's foot.
        for (int i = 1; i < 12; i++) {
            int x = cx0 + Math.round(cw * i / 12.0F);
            if (i % 3 == 0) {
                g.m_280509_(x, top + 3, x + 1, top + 12, argb(alpha * 0.55F, 0x00000000));
                g.m_280509_(x, top - 1, x + 1, top + 1, argb(alpha, GOLD));
                g.m_280509_(x, top + HEIGHT - 1, x + 1, top + HEIGHT + 1, argb(alpha, GOLD_LO));
            } else {
                g.m_280509_(x, top + 9, x + 1, top + 12, argb(alpha * 0.4F, 0x00000000));
            }
        }
        // Plates fade in between reveal 0.4 and 0.9, numbers between 0.5 and 1, and the crest
        // between about 0.67 and 1, so the parts appear in turn.
        armorPlates(g, cx0, cw, top + 13, armor, alpha * Mth.m_14036_(reveal * 2.0F - 0.8F, 0.0F, 1.0F), now);
        numbers(g, font, cx, top, target, maximum, absorption, disintegrating,
                alpha * Mth.m_14036_(reveal * 2.0F - 1.0F, 0.0F, 1.0F));
        g.m_280618_();
        crest(g, cx, top, alpha * Mth.m_14036_(reveal * 3.0F - 2.0F, 0.0F, 1.0F), low);
        // Terminals sit on the clip edges, so they move outward as the frame opens; their gem dims
        // when the bar is low or empty.
        terminal(g, left - 1, top + 8, -1, alpha, low || fill <= 0);
        terminal(g, right, top + 8, 1, alpha, low || fill <= 0);
        if (hit > 0.0F) {
            outline(g, x0 - 1, top - 1, w + 2, HEIGHT + 2, argb(hit * 0.85F, 0xFFE6C8));
        }
        if (heal > 0.0F) {
            outline(g, x0 - 1, top - 1, w + 2, HEIGHT + 2, argb(heal * 0.7F, JADE_HI));
        }
    }

    /**
     * Ten two-point armour plates under the bar.  Points beyond 20 gild the plates, and a glint
     * sweeps across whenever the armour value changes.
     */
    private static void armorPlates(GuiGraphics g, int x, int w, int y, int armor, float alpha,
            long now) {
        if (alpha <= 0.02F) {
            return;
        }
        float shimmer = pulse(now, armorChangedAt, 500_000_000L);
        // Uses w + 2 so that, after each plate drops a 2-pixel gap at its right end, the last
        // plate ends exactly at x + w.
        int span = w + 2;
        for (int i = 0; i < ARMOR_PLATES; i++) {
            int px0 = x + Math.round(i * span / (float) ARMOR_PLATES);
            int px1 = x + Math.round((i + 1) * span / (float) ARMOR_PLATES) - 2;
            // Two points per plate: with armor 7, plates 0 to 2 are full, plate 3 holds 1 point
            // and is drawn half, and the rest are empty.
            int points = Mth.m_14045_(armor - i * 2, 0, 2);
            // Points above 20 repaint the same plates in gold: armor 25 gilds plates 0 and 1 fully
            // and plate 2 by one point.
            int gilded = Mth.m_14045_(armor - 20 - i * 2, 0, 2);
            g.m_280509_(px0, y, px1, y + 1, argb(alpha * 0.9F, STEEL_EMPTY));
            g.m_280509_(px0, y + 1, px1, y + 2, argb(alpha * 0.9F, 0x1A2027));
            if (points == 0) {
                continue;
            }
            int end = points == 2 ? px1 : px0 + (px1 - px0) / 2;
            g.m_280509_(px0, y, end, y + 1, argb(alpha, gilded > 0 ? GOLD_HI : STEEL_HI));
            g.m_280509_(px0, y + 1, end, y + 2, argb(alpha, gilded > 0 ? GOLD : STEEL_LO));
            g.m_280509_(px0, y, px0 + 1, y + 2, argb(alpha, 0xFFFFFFFF));
            if (end > px0 + 2) {
                g.m_280509_(end - 1, y, end, y + 2, argb(alpha, gilded > 0 ? GOLD_LO : STEEL));
            }
            // A plate with one gilded point keeps its left half gold and repaints its right half
            // steel.
            if (gilded == 1) {
                int mid = px0 + (px1 - px0) / 2;
                g.m_280509_(mid, y, end, y + 1, argb(alpha, STEEL_HI));
                g.m_280509_(mid, y + 1, end, y + 2, argb(alpha, STEEL_LO));
            }
        }
        if (shimmer > 0.0F) {
            // As shimmer falls from 1 to 0, the 13-pixel glint moves from the left edge to the
            // right edge, brightest at its centre.
            int sweep = x + Math.round((1.0F - shimmer) * w);
            for (int dx = -6; dx <= 6; dx++) {
                int px = sweep + dx;
                if (px >= x && px < x + w) {
                    g.m_280509_(px, y, px + 1, y + 2,
                            argb(alpha * shimmer * 0.5F * (1.0F - Math.abs(dx) / 7.0F), 0xFFFFFFFF));
                }
            }
        }
    }

    /**
     * The bar's frame: a dark body with a gold border, a lit top edge, a shadowed foot and a
     * brighter highlight at the centre of the top edge.
     */
    private static void frame(GuiGraphics g, int x0, int x1, int top, int w, float alpha, boolean low) {
        // Drop shadow one pixel wider on each side and one pixel lower than the body.
        g.m_280509_(x0 - 1, top + 1, x1 + 1, top + HEIGHT + 1, argb(alpha * 0.4F, 0x00000000));
        g.m_280509_(x0, top, x1, top + HEIGHT, argb(alpha * 0.95F, BODY));
        int hi = low ? 0xC99A74 : GOLD_HI;
        int mid = low ? 0x9A7250 : GOLD;
        g.m_280509_(x0 + 1, top + 1, x1 - 1, top + 2, argb(alpha, hi));
        g.m_280509_(x0 + 1, top + HEIGHT - 2, x1 - 1, top + HEIGHT - 1, argb(alpha, GOLD_LO));
        g.m_280509_(x0 + 1, top + 2, x0 + 2, top + HEIGHT - 2, argb(alpha, mid));
        g.m_280509_(x1 - 2, top + 2, x1 - 1, top + HEIGHT - 2, argb(alpha, mid));
        int cx = (x0 + x1) / 2;
        g.m_280509_(cx - w / 5, top + 1, cx + w / 5, top + 2, argb(alpha * 0.55F, 0xFFF1CF));
        g.m_280509_(cx - w / 10, top + 1, cx + w / 10, top + 2, argb(alpha * 0.45F, 0xFFFFFFFF));
    }

    /** A glint sweeping across the bar, only ever inside the current fill's extent. */
    private static void sheen(GuiGraphics g, int x, int fill, int top, float alpha, long now) {
        float period = 3.6F;
        // Position within a 3.6 s cycle. The centre travels from 30 pixels before the fill to 30
        // pixels past it, so the glint enters and leaves outside; pixels outside the fill are
        // skipped.
        float phase = (now / 1_000_000_000.0F % period) / period;
        int center = x + Math.round(phase * (fill + 60)) - 30;
        for (int dx = -12; dx <= 12; dx++) {
            int px = center + dx;
            if (px < x || px >= x + fill) {
                continue;
            }
            float a = 0.16F * (1.0F - Math.abs(dx) / 12.5F);
            g.m_280509_(px, top + 4, px + 1, top + 11, argb(alpha * a, 0xFFFFFFFF));
        }
    }

    /**
     * Per-row horizontal offsets for one crack; each crack starts reading at index c × 3, so the
     * four zig-zags differ.
     */
    private static final int[] CRACK = {0, 1, 1, 0, -1, -1, 0, 1, 0};

    /** Four cracks with ember glowing through them; drawn only while the bar is low. */
    private static void cracks(GuiGraphics g, int x, int fill, int top, float alpha) {
        float[] at = {0.17F, 0.43F, 0.68F, 0.9F};
        for (int c = 0; c < at.length; c++) {
            // Cracks sit at fixed fractions of the fill and are skipped on its last pixel or
            // beyond: with a fill of 3, the first two land at offset 1 and the last two are
            // dropped.
            int base = x + Math.round(fill * at[c]);
            if (base >= x + fill - 1) {
                continue;
            }
            for (int r = 0; r < 9; r++) {
                // Nine rows cover the channel's height; every third row, starting from the second,
                // adds an ember pixel beside the dark one.
                int px = base + CRACK[(r + c * 3) % CRACK.length];
                g.m_280509_(px, top + 3 + r, px + 1, top + 4 + r, argb(alpha * 0.75F, 0x2A0C07));
                if (r % 3 == 1) {
                    g.m_280509_(px + 1, top + 3 + r, px + 2, top + 4 + r,
                            argb(alpha * 0.45F, EMBER_HI));
                }
            }
        }
    }

    /**
     * The "current / maximum" readout with an optional absorption amount, over a faint dark
     * backing plate.
     */
    private static void numbers(GuiGraphics g, Font font, int cx, int top, float target,
            float maximum, float absorption, boolean low, float alpha) {
        if (alpha <= 0.02F) {
            return;
        }
        // The low flag here is the disintegrating flag from drawBar, so the current value reads 0
        // during collapse whatever target holds.
        String current = String.valueOf(low ? 0 : Mth.m_14167_(target));
        String rest = " / " + Math.round(maximum);
        // Absorption below 0.5 would round to 0 and is left out.
        String shield = absorption >= 0.5F ? "  +" + Math.round(absorption) : "";
        int cw = font.m_92895_(current);
        int rw = font.m_92895_(rest);
        int sw = font.m_92895_(shield);
        int total = cw + rw + sw;
        // Only current and rest are centred, so the absorption text hangs off to the right; the
        // backing plate is widened on its right by sw for the same reason.
        int x = cx - (cw + rw) / 2;
        int plate = total + 22;
        // Six translucent rectangles, each 3 pixels narrower per side than the one before, build a
        // backing that darkens toward the centre.
        for (int i = 0; i < 6; i++) {
            g.m_280509_(cx - plate / 2 + i * 3, top + 3, cx + plate / 2 - i * 3 + sw, top + 12,
                    argb(alpha * 0.1F, 0x00000000));
        }
        // Uses target rather than displayed, so the tint follows reported health at once.
        int ink = low || target <= QUARTER ? 0xFFD6B5 : INK;
        g.m_280056_(font, current, x, top + 4, argb(alpha, ink), true);
        g.m_280056_(font, rest, x + cw, top + 4, argb(alpha, MUTED), true);
        if (!shield.isEmpty()) {
            g.m_280056_(font, shield, x + cw + rw, top + 4,
                    argb(alpha, 0xEFD497), true);
        }
    }

    /** A small crest of gold bars and nested diamonds on the centre of the frame's top edge. */
    private static void crest(GuiGraphics g, int cx, int top, float alpha, boolean low) {
        if (alpha <= 0.02F) {
            return;
        }
        g.m_280509_(cx - 15, top - 1, cx - 4, top, argb(alpha, GOLD));
        g.m_280509_(cx + 5, top - 1, cx + 16, top, argb(alpha, GOLD));
        g.m_280509_(cx - 9, top - 2, cx - 4, top - 1, argb(alpha * 0.8F, GOLD_HI));
        g.m_280509_(cx + 5, top - 2, cx + 10, top - 1, argb(alpha * 0.8F, GOLD_HI));
        diamond(g, cx, top - 1, 5, argb(alpha, BODY));
        diamond(g, cx, top - 1, 4, argb(alpha, low ? 0x9A7250 : GOLD_HI));
        diamond(g, cx, top - 1, 2, argb(alpha, low ? 0x7A3024 : 0x2C6461));
        diamond(g, cx, top - 1, 1, argb(alpha, low ? EMBER_HI : JADE_HI));
    }

    private static void terminal(GuiGraphics g, int x, int y, int dir, float alpha, boolean inactive) {
        // dir -1 puts the blade and tail left of the diamond and +1 puts them right; both sit
        // beside the radius-5 diamond.
        int blade = dir < 0 ? x - 14 : x + 6;
        g.m_280509_(blade, y, blade + 9, y + 1, argb(alpha * 0.85F, GOLD));
        int tail = dir < 0 ? x - 21 : x + 15;
        g.m_280509_(tail, y, tail + 7, y + 1, argb(alpha * 0.35F, GOLD));
        diamond(g, x, y, 5, argb(alpha, BODY));
        diamond(g, x, y, 4, argb(alpha, GOLD));
        diamond(g, x, y, 3, argb(alpha, GOLD_LO));
        diamond(g, x, y, 1, argb(alpha, inactive ? 0xFF6B3A2A : JADE_HI));
    }

    /**
     * The bar contracting into the centre and fading out while shards drift upward, after the
     * body has ended.
     */
    private static void drawOutro(GuiGraphics g, Font font, int cx, int top, int w, float t, long now) {
        // Opacity drops on an ease-out curve while width shrinks on an ease-in curve, so the bar
        // dims early and collapses late: at t 0.5, fade is 0.125 and half is still 87.5% of w/2.
        float fade = 1.0F - easeOutCubic(t);
        int half = Math.round(w / 2.0F * (1.0F - easeInCubic(t)));
        // Once the half-width is 4 pixels or less, the frame is skipped and only the shards and
        // crest remain.
        if (half > 4) {
            g.m_280588_(cx - half, top - 6, cx + half, top + HEIGHT + 3);
            frame(g, cx - w / 2, cx - w / 2 + w, top, w, fade, true);
            g.m_280024_(cx - w / 2 + 3, top + 3, cx + w / 2 - 3, top + 12,
                    argb(fade, CHANNEL_TOP), argb(fade, CHANNEL_BOTTOM));
            g.m_280618_();
            terminal(g, cx - half - 1, top + 8, -1, fade, true);
            terminal(g, cx + half, top + 8, 1, fade, true);
        }
        for (int i = 0; i < 18; i++) {
            // Spreads the 18 shards across the bar's width with irregular spacing.
            float lane = (i * 0.618F) % 1.0F;
            int x = cx - w / 2 + Math.round(lane * w);
            // Shards rise 10 to 30 pixels over the outro, depending on i % 5.
            int y = top + 8 - Math.round(t * (10 + i % 5 * 5));
            int size = i % 3 == 0 ? 2 : 1;
            g.m_280509_(x, y, x + size, y + size, argb(fade * 0.9F, i % 2 == 0 ? GOLD_HI : JADE_HI));
        }
        crest(g, cx, top, fade, true);
    }

    /**
     * Gradients along the top and bottom edges plus a stepped fade of bands along the left and
     * right edges.
     */
    private static void vignette(GuiGraphics g, int width, int height, int rgb, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        // Edge depth is at least 24 pixels. For height 240 it is 34, which gives 2-pixel bands, so
        // the side bands cover 24 pixels in from each edge.
        int depth = Math.max(24, height / 7);
        g.m_280024_(0, 0, width, depth, argb(strength, rgb), argb(0.0F, rgb));
        g.m_280024_(0, height - depth, width, height, argb(0.0F, rgb), argb(strength, rgb));
        int steps = 12;
        int band = Math.max(2, depth / steps);
        for (int i = 0; i < steps; i++) {
            float a = strength * (1.0F - i / (float) steps);
            g.m_280509_(i * band, 0, (i + 1) * band, height, argb(a * 0.5F, rgb));
            g.m_280509_(width - (i + 1) * band, 0, width - i * band, height, argb(a * 0.5F, rgb));
        }
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Rows widen toward the middle: radius 2 gives row widths 1, 3, 5, 3, 1 centred on cx.
        for (int r = -radius; r <= radius; r++) {
            int w = radius - Math.abs(r);
            g.m_280509_(cx - w, cy + r, cx + w + 1, cy + r + 1, color);
        }
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Examples: width 277 gives 213, which is odd and becomes 212; width 200 gives 136, raised to
     * 150; width 427 is capped at 246.
     */
    private static int barWidth(int screenWidth) {
        // Screen width minus a margin, kept between 150 and the maximum, rounded down to even.
        return Mth.m_14045_(screenWidth - 64, 150, MAX_WIDTH) & ~1;
    }

    private static float pulse(long now, long at, long duration) {
        if (at == Long.MIN_VALUE) {
            return 0.0F;
        }
        // Falls from 1 at the event to 0 at duration along 1 - t², and is 0 outside that window;
        // halfway through it is 0.75.
        float t = (now - at) / (float) duration;
        return t < 0.0F || t > 1.0F ? 0.0F : 1.0F - t * t;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha 0.5 gives 128 in the top byte; any alpha bits already in rgb are masked off, so
        // the float alone sets opacity.
        return (Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static float easeOutCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    private static float easeInCubic(float t) {
        return t * t * t;
    }

    /**
     * Goes from 0 at t 0 to 1 at t 1 but rises above 1 in between, about 1.06 at t 0.7.
     */
    private static float easeOutBack(float t) {
        float c1 = 1.4F;
        float c3 = c1 + 1.0F;
        float u = t - 1.0F;
        return 1.0F + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Restores every animation field to its start value, including owner, so the next live state
     * runs intro setup again.
     */
    public static void reset() {
        owner = null;
        last = null;
        trailing = 0.0F;
        displayed = 0.0F;
        lastTarget = -1.0F;
        holdUntil = 0L;
        introStart = 0L;
        lastFrameNanos = 0L;
        lastArmor = -1;
        armorChangedAt = Long.MIN_VALUE;
        healAt = Long.MIN_VALUE;
        hitAt = Long.MIN_VALUE;
        outroStart = -1L;
    }
}
