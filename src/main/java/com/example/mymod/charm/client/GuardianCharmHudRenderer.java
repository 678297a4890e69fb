/*
 * Draws a heads-up panel for a guardian charm in one of two layouts: an active view with the
 * emblem, a suppression constellation and shield indicators, and a cooldown view with a
 * restoration ring and the time left. prepare reads the charm state into static fields each frame,
 * compares it with the previous frame to start flash effects, and returns the panel height, where
 * 0 hides it. width and draw only read those fields, so prepare must run first in the same frame.
 * Each flash is stored as the tick it lasts until and is compared with the player's tick count.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharm;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.charm.GuardianCharmRules;
import com.example.mymod.client.hud.HudPainter;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GuardianCharmHudRenderer {
    /**
     * Colors are plain RGB; HudPainter.argb or the painter's alpha argument adds the opacity at
     * draw time.
     */
    private static final int STAR = 0xA7E7EC;
    private static final int STAR_DEEP = 0x527B8A;
    private static final int GOLD = 0xE1C77A;
    private static final int GOLD_BRIGHT = 0xFFEEB0;
    private static final int EMPTY = 0x3D4D59;
    private static final int ASH = 0x657782;
    private static final int INK = 0x0A1219;
    private static final int TEXT = 0xA8B3BD;

    /**
     * EX is both the x and the y of the main emblem's center.
     */
    private static final float EX = 14.0f;
    /**
     * The constellation points start at x 33 and are 8.5 apart, so with threshold 5 the last point
     * sits at 33 + 4 * 8.5 = 67.
     */
    private static final float ROW_X = 33.0f;
    private static final float ROW_STEP = 8.5f;
    /** Vertical offsets of the constellation points from the row baseline. */
    private static final float[] ASTERISM_5 = { -1.0f, 2.5f, -2.0f, 1.5f, -2.5f };
    /**
     * Used only when threshold is exactly 4; any other threshold uses ASTERISM_5, and points past
     * the array's length get offset 0.
     */
    private static final float[] ASTERISM_4 = { 1.0f, -2.0f, 2.0f, -1.5f };
    /**
     * Flash durations in ticks.
     */
    private static final int FIFTH_FLASH = 16;
    private static final int LIT_FLASH = 10;
    private static final int RESURGENCE_FLASH = 26;

    private enum Mode { ACTIVE, COOLDOWN }

    /**
     * Baseline from the previous frame, used to detect changes; it is only valid while
     * observedPlayer is the current player.
     */
    private static Player observedPlayer;
    private static int previousCount;
    private static int fifthFlashUntil;
    private static int litFlashUntil;
    private static int litIndex = -1;
    private static int resurgenceFlashUntil;
    private static float previousShield;
    private static int shieldGainFlashUntil;
    private static int shieldHitFlashUntil;
    private static boolean previousStarveil;
    private static int starveilBreakFlashUntil;

    /** Fade-in phase of the HUD, from 0 to 1. */
    private static float appear;
    private static long lastFrameMillis;

    /**
     * Per-frame values written by prepare and read by the draw methods.
     */
    private static Mode mode;
    private static float time;
    private static int tick;
    private static int height;
    private static int width;
    private static int count;
    private static int threshold;
    private static boolean suppression;
    private static boolean shieldRow;
    private static float shield;
    private static float shieldMax;
    private static boolean sixth;
    private static float sixthLeft;
    private static boolean starveil;
    private static float starveilLeft;
    private static float restored;
    /**
     * A value of -1 means there is no secondary slot; otherwise it holds the restored fraction of
     * the bound charm that is still cooling while the active view is shown.
     */
    private static float secondaryRestored = -1.0f;
    private static String days;
    private static String shieldText;

    private GuardianCharmHudRenderer() {}

    /**
     * Starts the 26-tick resurgence flash shown in the cooldown view. If the player has changed,
     * the observation is switched first, because that switch clears any pending resurgence.
     */
    public static void triggerResurgence() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (player != observedPlayer) resetObservation(player);
        resurgenceFlashUntil = player.f_19797_ + RESURGENCE_FLASH;
    }

    /**
     * Clears all flash state and the fade-in; lastFrameMillis and the per-frame layout fields are
     * left as they are and are refreshed by the next prepare.
     */
    static void resetClientState() {
        observedPlayer = null;
        previousCount = 0;
        fifthFlashUntil = litFlashUntil = resurgenceFlashUntil = 0;
        litIndex = -1;
        previousShield = 0.0f;
        shieldGainFlashUntil = shieldHitFlashUntil = 0;
        previousStarveil = false;
        starveilBreakFlashUntil = 0;
        appear = 0.0f;
    }

    /**
     * Returns 0 when there is no player, or when the charm is inactive and no charm is cooling;
     * otherwise it returns 28 for the active view or 24 for the cooldown view, after storing
     * everything draw needs.
     */
    public static int prepare(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        long nowMs = Util.m_137550_();
        // The first frame gets a delta of 0, and gaps longer than 0.25 s are capped so that a
        // pause does not make the fade jump.
        float frameDt = lastFrameMillis == 0L ? 0.0f : Math.min(0.25f, (nowMs - lastFrameMillis) / 1000.0f);
        lastFrameMillis = nowMs;
        if (player == null) return 0;

        boolean active = GuardianCharmHandler.isActive(player);
        ItemStack cooling = active ? GuardianCharmHandler.getActiveBoundCharm(player) : findCoolingCharm(player);
        long now = player.m_9236_().m_46467_();
        // A charm whose cooldown end is at or before the current game time counts as not cooling,
        // so no secondary slot or cooldown view is shown for it.
        if (cooldownUntil(cooling) <= now) cooling = ItemStack.f_41583_;

        if (!active && cooling.m_41619_()) {
            // Clearing the baselines while hidden means that reappearing starts from zeroed
            // previous values.
            resetObservation(player);
            appear = 0.0f;
            return 0;
        }
        // Reaches 1 after 0.18 s of accumulated frame time; for example, at 60 fps each frame adds
        // about 0.0167 / 0.18 ≈ 0.093.
        appear = Math.min(1.0f, appear + frameDt / 0.18f);
        tick = player.f_19797_;
        time = player.f_19797_ + partialTick;
        Font font = minecraft.f_91062_;

        if (active) {
            mode = Mode.ACTIVE;
            count = GuardianCharmHandler.getSuppressionCount(player);
            threshold = GuardianCharmHandler.getSuppressionThreshold(player);
            suppression = GuardianCharmHandler.isSuppressionEnabled(player);
            shield = GuardianCharmHandler.getStarwardShield(player);
            sixth = GuardianCharmHandler.isSixthAttunementActive(player);
            // The shield row can appear with an empty bar when attunement 1 and the guardian
            // effect are both on, even with no shield.
            shieldRow = shield > 0.0f
                    || (GuardianCharm.hasAttunement(player, 1) && GuardianCharmHandler.isGuardianEffectEnabled(player));
            shieldMax = sixth ? GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX : GuardianCharmRules.STARWARD_SHIELD_MAX;
            // The arc is the fraction of 400 units of game time that remain, clamped to 0..1; with
            // 200 left it is half a circle.
            sixthLeft = sixth ? clamp((GuardianCharmHandler.getSixthAttunementUntil(player) - now) / 400.0f) : 0.0f;
            starveil = GuardianCharmHandler.isStarveilActive(player);
            starveilLeft = starveil ? clamp((GuardianCharmHandler.getStarveilUntil(player) - now) / 80.0f) : 0.0f;
            // The order matters: updateCountFlash seeds every baseline when the player changes, so
            // the shield and starveil updates that follow see no change on that frame.
            updateCountFlash(player);
            updateShieldFlash(player);
            updateStarveilFlash(player);
            secondaryRestored = cooling.m_41619_() ? -1.0f : restoredFraction(player, cooling);
            // Values within 0.01 of a whole number print without decimals, so 3.004 shows "3" and
            // 2.5 shows "2.5".
            shieldText = Math.abs(shield - Math.round(shield)) < 0.01f
                    ? Integer.toString(Math.round(shield))
                    : String.format(Locale.ROOT, "%.1f", shield);

            height = 28;
            float w = 30.0f;
            // With threshold 5, rowEnd is 67, so the width becomes at least 74.
            if (suppression) w = Math.max(w, rowEnd() + 7.0f);
            // The shield text is drawn 5 px after the bar's end and gets 6 px of padding after it.
            if (shieldRow) w = Math.max(w, barEnd() + 5.0f + font.m_92895_(shieldText) + 6.0f);
            width = (int) Math.ceil(w);
            // draw subtracts the same 26 to find where the main panel ends.
            if (secondaryRestored >= 0.0f) width += 26; // minor slot + separation
            return height;
        }

        mode = Mode.COOLDOWN;
        long remaining = GuardianCharmRules.remainingCooldown(now, GuardianCharmIdentity.getCooldownUntil(cooling));
        restored = restoredFraction(player, cooling);
        // The remaining time divided by 24000 with two decimals; for example, 36000 prints "1.50".
        days = String.format(Locale.ROOT, "%.2f", remaining / 24000.0);
        height = 24;
        // Matches the text layout in drawCooldown: the number at x 28, the suffix 2 px after it,
        // plus 9 px of trailing room.
        width = 28 + font.m_92895_(days) + 2 + font.m_92852_(daySuffix()) + 9;
        return height;
    }

    public static int width() {
        return width;
    }

    public static void draw(GuiGraphics graphics, float x, float y) {
        float a = smooth(appear);
        graphics.m_280168_().m_85836_();
        // The panel slides 4 px in from the left while it fades in, easing with smooth(appear).
        graphics.m_280168_().m_252880_(x - (1.0f - a) * 4.0f, y, 0.0f);
        if (mode == Mode.ACTIVE) drawActive(graphics, a);
        else drawCooldown(graphics, a);
        graphics.m_280168_().m_85849_();
    }

    private static void drawActive(GuiGraphics graphics, float a) {
        float ey = EX;
        // Within the fifth flash, fx falls from 1 to 0 over its 16 ticks and drives both the gold
        // blend and the star's extra size.
        boolean five = tick < fifthFlashUntil;
        float fx = five ? clamp((fifthFlashUntil - time) / FIFTH_FLASH) : 0.0f;
        float breath = 0.5f + 0.5f * (float) Math.sin(time * 0.11f);
        int starColor = five ? HudPainter.blend(STAR, GOLD_BRIGHT, 0.4f + 0.6f * fx) : STAR;
        int mainW = secondaryRestored >= 0.0f ? width - 26 : width;

        HudPainter p = HudPainter.begin(graphics, false);
        // The background ribbon is skipped when the main panel is no wider than the emblem area.
        if (mainW > 30) p.ribbon(20.0f, 5.0f, mainW + 4, 23.0f, 5.0f, INK, 0.50f * a, 0.0f);
        p.softDisc(EX, ey, 8.0f, 17.0f, INK, 0.55f * a);
        p.line(20.0f, 2.5f, mainW + 2, 2.5f, 0.6f, STAR, 0.36f * a, STAR, 0.0f);

        if (sixth) {
            p.circle(EX, ey, 14.2f, 0.55f, EMPTY, 0.45f * a);
            // The arc starts at the top of the circle, and its end point gets a bright dot.
            double end = -Math.PI / 2 + 2 * Math.PI * sixthLeft;
            p.ring(EX, ey, 14.2f, 0.8f, -Math.PI / 2, end, STAR, 0.9f * a);
            p.disc(EX + (float) Math.cos(end) * 14.2f, ey + (float) Math.sin(end) * 14.2f, 1.0f, GOLD_BRIGHT, a);
        }
        if (shieldRow) drawShieldHalo(p, ey, a);
        if (starveil) {
            // Full brightness until the last quarter of starveilLeft, then dims; for example,
            // starveilLeft 0.125 gives s 0.5 and an alpha of 0.675 * a.
            float s = Math.min(1.0f, starveilLeft * 4.0f);
            p.diamondOutline(EX, ey, 12.6f, -Math.PI / 2 + time * 0.012f, 0.8f, GOLD_BRIGHT, (0.45f + 0.45f * s) * a);
        } else if (tick < starveilBreakFlashUntil) {
            // Progress runs from 0 to 1 over the 9 ticks after the starveil ends, pushing the
            // shards outward.
            drawShards(p, EX, ey, clamp(1.0f - (starveilBreakFlashUntil - time) / 9.0f), GOLD_BRIGHT, a);
        }

        drawEmblem(p, EX, ey, starColor, five ? 2.5f * fx : 0.0f, 1.0f, a);
        if (suppression) drawConstellation(p, five, fx, a);
        if (shieldRow) drawShieldBar(p, a);
        if (secondaryRestored >= 0.0f) {
            // The secondary slot is centered 13 px past the end of the main panel, inside the
            // extra 26 px.
            float sx = mainW + 13;
            p.softDisc(sx, ey, 5.0f, 12.0f, INK, 0.5f * a);
            drawCooldownRing(p, sx, ey, 7.5f, secondaryRestored, a);
            drawEmblem(p, sx, ey, ASH, 0.0f, 0.7f, a);
        }
        p.end();

        // Additive glow layer drawn over the shapes.
        HudPainter e = HudPainter.begin(graphics, true);
        e.glow(EX, ey, 10.0f, starColor, (0.16f + 0.08f * breath + 0.30f * fx) * a);
        // During the fifth flash, every constellation point is joined to the emblem center by a
        // fading gold line.
        if (five && suppression) for (int i = 0; i < threshold; i++) {
            e.line(px(i), py(i), EX, ey, 0.8f, GOLD_BRIGHT, 0.7f * fx * a, GOLD_BRIGHT, 0.1f * fx * a);
        }
        if (suppression && tick < litFlashUntil && litIndex >= 0 && litIndex < threshold) {
            float t = clamp((litFlashUntil - time) / LIT_FLASH);
            e.glow(px(litIndex), py(litIndex), 6.0f, GOLD_BRIGHT, 0.5f * t * a);
            e.circle(px(litIndex), py(litIndex), 2.5f + 4.0f * (1.0f - t), 0.6f, GOLD_BRIGHT, 0.6f * t * a);
        }
        // When only one point is left to light, that last point pulses with a faint gold glow.
        if (suppression && count == threshold - 1 && !five) e.glow(px(threshold - 1), py(threshold - 1), 5.0f, GOLD, 0.25f * breath * a);
        if (shieldRow && shield > 0.0f) {
            // The glow sits at the filled tip of the shield bar, vertically in the bar's middle.
            float tip = ROW_X + (barEnd() - ROW_X) * clamp(shield / shieldMax);
            e.glow(tip, EX + 7.2f, 3.5f, STAR, 0.35f * a);
        }
        if (starveil) e.glow(EX, ey, 14.0f, GOLD_BRIGHT, 0.07f * a);
        e.end();

        if (shieldRow) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, shieldText, (int) (barEnd() + 5.0f), 17, HudPainter.argb(shieldColor(), a), false);
        }
    }

    /** Shared emblem: outer four-point star, smaller rotated inner star and a white center dot. */
    private static void drawEmblem(HudPainter p, float cx, float cy, int color, float extra, float scale, float a) {
        p.star(cx, cy, 4, (6.2f + extra) * scale, 1.5f * scale, -Math.PI / 2, color, a);
        p.star(cx, cy, 4, 3.2f * scale, 1.1f * scale, -Math.PI / 4, color, 0.6f * a);
        p.disc(cx, cy, 1.0f * scale, 0xFFFFFF, 0.9f * a);
    }

    private static void drawShieldHalo(HudPainter p, float ey, float a) {
        float f = clamp(shield / shieldMax);
        p.circle(EX, ey, 8.4f, 0.75f, EMPTY, 0.55f * a);
        if (f > 0.0f) p.ring(EX, ey, 8.4f, 1.1f, -Math.PI / 2, -Math.PI / 2 + 2 * Math.PI * f, shieldColor(), 0.95f * a);
    }

    /**
     * The top edge of the bar turns white while a shield hit flash is running.
     */
    private static void drawShieldBar(HudPainter p, float a) {
        float end = barEnd();
        float f = clamp(shield / shieldMax);
        boolean hit = tick < shieldHitFlashUntil;
        p.rect(ROW_X, 20.0f, end, 22.4f, INK, 0.75f * a);
        p.line(ROW_X, 19.6f, end, 19.6f, 0.5f, hit ? 0xFFFFFF : STAR_DEEP, 0.7f * a);
        p.line(ROW_X, 22.8f, end, 22.8f, 0.5f, STAR_DEEP, 0.45f * a);
        if (f > 0.0f) {
            float right = ROW_X + (end - ROW_X) * f;
            p.rect(ROW_X, 20.3f, right, 22.1f, shieldColor(), a);
        }
    }

    /**
     * A gain flash pulses between STAR and GOLD_BRIGHT and takes precedence over a hit flash.
     */
    private static int shieldColor() {
        float charged = 0.5f + 0.5f * (float) Math.sin(time * 0.72f);
        if (tick < shieldGainFlashUntil) return HudPainter.blend(STAR, GOLD_BRIGHT, charged);
        if (tick < shieldHitFlashUntil) return 0xF8F1D0;
        return STAR;
    }

    /**
     * Segment i joins points i and i + 1 and counts as lit only when both are lit, that is when i
     * + 1 < count.
     */
    private static void drawConstellation(HudPainter p, boolean five, float fx, float a) {
        float breath = 0.5f + 0.5f * (float) Math.sin(time * 0.30f);
        for (int i = 0; i + 1 < threshold; i++) {
            boolean lit = i + 1 < count;
            if (five) p.line(px(i), py(i), px(i + 1), py(i + 1), 0.9f, GOLD_BRIGHT, (0.4f + 0.5f * fx) * a);
            else if (lit) p.line(px(i), py(i), px(i + 1), py(i + 1), 0.7f, GOLD, 0.62f * a);
            else p.line(px(i), py(i), px(i + 1), py(i + 1), 0.45f, EMPTY, 0.50f * a);
        }
        for (int i = 0; i < threshold; i++) {
            float x = px(i), y = py(i);
            boolean lit = i < count;
            if (five) {
                p.star(x, y, 4, 3.0f + fx, 0.8f, -Math.PI / 2, GOLD_BRIGHT, a);
            } else if (lit) {
                p.star(x, y, 4, 2.9f, 0.8f, -Math.PI / 2, GOLD, a);
                p.disc(x, y, 0.7f, GOLD_BRIGHT, a);
            } else {
                boolean next = count == threshold - 1 && i == threshold - 1;
                int color = next ? HudPainter.blend(EMPTY, GOLD_BRIGHT, 0.75f * breath) : EMPTY;
                p.diamondOutline(x, y, 1.9f, -Math.PI / 2, 0.55f, color, a);
                p.disc(x, y, 0.45f, color, 0.8f * a);
            }
        }
    }

    /**
     * The constellation row moves up by 5 when the shield row is shown, making room for the bar
     * below; the emblem itself stays at EX.
     */
    private static float ey() { return shieldRow ? EX - 5.0f : EX; }
    private static float px(int i) { return ROW_X + i * ROW_STEP; }
    private static float py(int i) {
        float[] a = threshold == 4 ? ASTERISM_4 : ASTERISM_5;
        return ey() + (i < a.length ? a[i] : 0.0f);
    }
    private static float rowEnd() { return px(Math.max(0, threshold - 1)); }
    /**
     * The bar is at least 34 px long and extends to the last constellation point when suppression
     * is on. With threshold 5 both give 67, and with threshold 4 the minimum wins.
     */
    private static float barEnd() { return Math.max(suppression ? rowEnd() : 0.0f, ROW_X + 34.0f); }

    private static void drawCooldown(GuiGraphics graphics, float a) {
        // Cooldown view: restoration ring around a dimmed emblem, with the days left as text.
        float cx = 13.0f, cy = 12.0f;
        boolean resurgence = tick < resurgenceFlashUntil;
        // rt rises from 0 to 1 over the 26 ticks of the resurgence flash and stays at 1 when no
        // flash is running.
        float rt = resurgence ? clamp(1.0f - (resurgenceFlashUntil - time) / RESURGENCE_FLASH) : 1.0f;
        HudPainter p = HudPainter.begin(graphics, false);
        p.ribbon(cx + 6.0f, 3.0f, width + 4, 21.0f, 5.0f, INK, 0.50f * a, 0.0f);
        p.softDisc(cx, cy, 7.0f, 15.0f, INK, 0.55f * a);
        p.line(cx + 6.0f, 1.5f, width + 2, 1.5f, 0.6f, GOLD, 0.30f * a, GOLD, 0.0f);
        drawCooldownRing(p, cx, cy, 9.2f, restored, a);
        int starColor = resurgence ? HudPainter.blend(GOLD_BRIGHT, ASH, smooth(rt)) : ASH;
        // The emblem starts gold and enlarged, loses the extra size once rt reaches 0.38, and
        // blends to ash by the end.
        drawEmblem(p, cx, cy, starColor, resurgence && rt < 0.38f ? 2.0f : 0.0f, 1.0f, a);
        if (resurgence) {
            drawCrack(p, cx, cy, rt, a);
            drawShards(p, cx, cy, rt, GOLD_BRIGHT, a);
        }
        p.end();
        if (resurgence) {
            HudPainter e = HudPainter.begin(graphics, true);
            e.glow(cx, cy, 13.0f, GOLD_BRIGHT, 0.55f * (1.0f - rt) * a);
            e.end();
        }

        Font font = Minecraft.m_91087_().f_91062_;
        graphics.m_280056_(font, days, 28, 8, HudPainter.argb(TEXT, a), false);
        graphics.m_280614_(font, daySuffix(), 28 + font.m_92895_(days) + 2, 8, HudPainter.argb(ASH, a), false);
    }

    /** Restoration ring with a bright dot at the end of the filled arc. */
    private static void drawCooldownRing(HudPainter p, float cx, float cy, float r, float f, float a) {
        // The fill starts at the top; f 0.25 puts the end dot straight to the right of the center,
        // and f of 0 or less draws only the empty circle.
        p.circle(cx, cy, r, 0.8f, EMPTY, 0.7f * a);
        if (f <= 0.0f) return;
        double end = -Math.PI / 2 + 2 * Math.PI * f;
        p.ring(cx, cy, r, 1.1f, -Math.PI / 2, end, GOLD, 0.95f * a);
        p.disc(cx + (float) Math.cos(end) * r, cy + (float) Math.sin(end) * r, 1.0f, GOLD_BRIGHT, a);
    }

    private static void drawCrack(HudPainter p, float cx, float cy, float rt, float a) {
        // The crack is bright until rt reaches 0.45 and dark after that; its third branch appears
        // once rt passes 0.24.
        int color = rt < 0.45f ? 0xF7F3D0 : 0x17232D;
        p.line(cx + 0.3f, cy - 4.5f, cx - 0.4f, cy - 0.2f, 0.7f, color, a);
        p.line(cx - 0.4f, cy - 0.2f, cx - 3.8f, cy + 2.6f, 0.7f, color, a);
        if (rt > 0.24f) p.line(cx - 0.4f, cy - 0.2f, cx + 3.2f, cy + 2.8f, 0.6f, color, a);
    }

    /**
     * Eight shards sit 45 degrees apart, offset by 0.3 rad. Their distance eases out from 6 to 17,
     * and odd shards sit 1.5 further; at t 0.5 an even shard is at 6 + 11 * 0.75 = 14.25. They
     * also spin and fade as t grows.
     */
    private static void drawShards(HudPainter p, float cx, float cy, float rt, int color, float a) {
        float t = clamp(rt);
        float fade = 1.0f - t;
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4 + 0.3;
            float dist = 6.0f + 11.0f * (1.0f - (1.0f - t) * (1.0f - t)) + (i % 2) * 1.5f;
            float sx = cx + (float) Math.cos(ang) * dist;
            float sy = cy + (float) Math.sin(ang) * dist;
            p.diamond(sx, sy, 1.6f, 0.7f, ang + t * 3.0f, color, fade * a);
        }
    }

    private static void updateCountFlash(Player player) {
        // On a player change, every baseline is seeded with the current values, so a count of 3
        // does not read as a rise from 0 and light point 2.
        if (player != observedPlayer) {
            resetObservation(player);
            previousCount = count;
            previousShield = shield;
            previousStarveil = starveil;
            fifthFlashUntil = litFlashUntil = 0;
            return;
        }
        // Dropping from threshold - 1 to 0 counts as completing the constellation, for example 4
        // to 0 with threshold 5, and starts the fifth flash instead of a lit flash.
        if (previousCount == threshold - 1 && count == 0) {
            fifthFlashUntil = player.f_19797_ + FIFTH_FLASH;
        } else if (count > previousCount) {
            // The newest lit point is count - 1, which is the only one that flashes even when
            // count jumped by more than one.
            litIndex = count - 1;
            litFlashUntil = player.f_19797_ + LIT_FLASH;
        }
        previousCount = count;
    }

    private static void updateShieldFlash(Player player) {
        // A tolerance of 0.001 keeps float noise from starting a flash; gains flash for 14 ticks
        // and losses for 10.
        if (shield > previousShield + 0.001f) shieldGainFlashUntil = player.f_19797_ + 14;
        else if (shield < previousShield - 0.001f) shieldHitFlashUntil = player.f_19797_ + 10;
        previousShield = shield;
    }

    private static void updateStarveilFlash(Player player) {
        if (previousStarveil && !starveil) starveilBreakFlashUntil = player.f_19797_ + 9;
        previousStarveil = starveil;
    }

    private static void resetObservation(Player player) {
        // The resurgence end is kept while the player stays the same, so a flash started by
        // triggerResurgence survives frames where the panel is hidden.
        if (player != observedPlayer) {
            observedPlayer = player;
            resurgenceFlashUntil = 0;
        }
        previousCount = 0;
        previousShield = 0.0f;
        fifthFlashUntil = litFlashUntil = 0;
        shieldGainFlashUntil = shieldHitFlashUntil = 0;
        previousStarveil = false;
        starveilBreakFlashUntil = 0;
    }

    private static float restoredFraction(Player player, ItemStack stack) {
        long remaining = GuardianCharmRules.remainingCooldown(player.m_9236_().m_46467_(), GuardianCharmIdentity.getCooldownUntil(stack));
        // A remaining time of 24000 or more gives 0; a remaining time of 6000 gives 0.75.
        return 1.0f - Math.min(1.0f, remaining / 24000.0f);
    }

    /**
     * Scans two inventory lists of the player and keeps the charm whose cooldown ends latest, and
     * only after the current game time. Because the comparison is strict, the first stack found
     * wins a tie. It returns the empty stack when nothing matches.
     */
    private static ItemStack findCoolingCharm(Player player) {
        ItemStack result = ItemStack.f_41583_;
        long latest = player.m_9236_().m_46467_();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            long until = cooldownUntil(stack);
            if (until > latest) { latest = until; result = stack; }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            long until = cooldownUntil(stack);
            if (until > latest) { latest = until; result = stack; }
        }
        return result;
    }

    private static long cooldownUntil(ItemStack stack) {
        // Stacks that are not a GuardianCharm count as cooldown 0, so they never win a
        // later-than-now comparison.
        return stack.m_41720_() instanceof GuardianCharm ? GuardianCharmIdentity.getCooldownUntil(stack) : 0L;
    }

    private static Component daySuffix() {
        return Component.m_237115_("hud.fantasyweapons.guardian_charm.day_suffix");
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Smoothstep: the value is clamped to 0..1 and eased, so an input of 0.5 stays 0.5 while 0.25
     * gives 0.15625.
     */
    private static float smooth(float value) {
        float t = clamp(value);
        return t * t * (3.0f - 2.0f * t);
    }
}
