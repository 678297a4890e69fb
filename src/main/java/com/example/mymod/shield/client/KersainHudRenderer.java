/*
 * Draws the shield's HUD panel: a clock-like dial beside a name line, a status line with an
 * optional countdown, and, while returning, a health bar. Call prepare first in each frame. It
 * samples KersainClientPresentation at the interpolated time, stores every value in static fields
 * and returns the panel width, or 0 to hide the panel. draw reads only those fields. It paints
 * flat shapes through one HudPainter, light effects through a second painter begun with true, and
 * the text last so it sits on top.
 */
package com.example.mymod.shield.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.shield.KersainPresentationRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class KersainHudRenderer {
    public static final int HEIGHT = 44;

    private static final int INK = 0x0B1419;
    private static final int FACE = 0x121C22;
    private static final float CX = 21.0F;
    private static final float CY = 22.0F;
    private static final float LABEL_X = 45.0F;

    /**
     * Per-frame snapshot written by prepare and read by draw and its helpers. The fields are
     * static, so only one panel's state exists at a time, and draw shows whatever the last prepare
     * stored.
     */
    private static double now;
    private static double alpha;
    private static double cooldown;
    private static double ready;
    private static double health;
    private static double rewind;
    private static double start;
    private static double reset;
    private static double fracture;
    private static double finish;
    private static double pulse;
    private static double repay;
    private static double spareUsed;
    private static int flags;
    private static boolean active;
    private static String statusKey;
    private static String seconds;
    private static int width;
    /**
     * previousCooldown is last frame's cooldown, used to catch the frame where it falls to 0.5 or
     * below. readyAt starts far in the past so the welcome fade in drawLight stays at zero until a
     * real transition happens.
     */
    private static double previousCooldown;
    private static double readyAt = -10_000.0D;

    private KersainHudRenderer() {}

    /**
     * Returns 0 when there is no player or the panel is almost invisible. Otherwise it returns
     * LABEL_X plus the widest label plus 10.
     */
    public static int prepare(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return 0;
        }
        now = KersainClientPresentation.now(partialTick);
        alpha = KersainClientPresentation.visibility(now);
        if (alpha < 0.015D) {
            // Clearing the stored cooldown while hidden stops a stale pre-hide value from firing
            // the ready flash when the panel reappears with the cooldown already over.
            previousCooldown = 0.0D;
            return 0;
        }
        flags = KersainClientPresentation.flags();
        // Flag bits read in this class: 2 is the returning state, 4 shows the spare jewel and its
        // glow, 8 adds the fourth label and side arcs while active, and 0x10 picks "ready" over
        // "spare" as the idle status.
        active = (flags & 2) != 0;
        cooldown = KersainClientPresentation.cooldown(now);
        // Edge trigger: a previous value of 0.8 followed by 0.3 records readyAt = now. Values that
        // stay at 0.5 or below never re-trigger.
        if (previousCooldown > 0.5D && cooldown <= 0.5D) {
            readyAt = now;
        }
        previousCooldown = cooldown;
        // Fraction of the cooldown already elapsed. With 30 of 120 remaining, the clamped ratio is
        // 0.25 and ready is 0.75.
        ready = 1.0D - KersainPresentationRules.clamp(cooldown / KersainClientPresentation.duration());
        health = KersainClientPresentation.health(now);
        rewind = KersainClientPresentation.flash(KersainPresentationRules.Cue.REWIND, now);
        start = KersainClientPresentation.flash(KersainPresentationRules.Cue.BEGIN, now);
        reset = KersainClientPresentation.flash(KersainPresentationRules.Cue.RESET, now);
        fracture = KersainClientPresentation.flash(KersainPresentationRules.Cue.FOURTH_BREAK, now);
        finish = KersainClientPresentation.flash(KersainPresentationRules.Cue.COMPLETE, now);
        pulse = KersainClientPresentation.flash(KersainPresentationRules.Cue.PULSE, now);
        repay = KersainClientPresentation.flash(KersainPresentationRules.Cue.REPAY, now);
        spareUsed = KersainClientPresentation.flash(KersainPresentationRules.Cue.SPARE_USED, now);
        // Advances the dial hands every visible frame. dialPhase in drawHands reads the result, so
        // this must run before draw.
        KersainClientPresentation.advanceDial(now, active);

        // Priority order: returning while active, then cooldown while more than 0.5 remains, then
        // "ready" or "spare" chosen by flag 0x10.
        statusKey = active ? "returning" : cooldown > 0.5D ? "cooldown" : (flags & 0x10) != 0
                ? "ready" : "spare";
        // Cooldown is divided by 20 and rounded up, so 41 gives "3s". The label is null once
        // cooldown is 0.5 or less.
        seconds = cooldown > 0.5D ? (int) Math.ceil(cooldown / 20.0D) + "s" : null;

        Font font = minecraft.f_91062_;
        // The 6 pixel gap added here matches the offset drawText uses to place the seconds after
        // the status.
        int label = Math.max(font.m_92852_(tr("name")),
                font.m_92852_(tr(statusKey)) + (seconds == null ? 0 : 6 + font.m_92895_(seconds)));
        if (active && (flags & 8) != 0) {
            label = Math.max(label, font.m_92852_(tr("fourth")));
        }
        if (active) {
            // Minimum label width while active keeps the health bar usable. With 64, width is 45 +
            // 64 + 10 = 119 and the bar is 119 - 45 - 8 = 66 pixels long.
            label = Math.max(label, 64);
        }
        width = (int) LABEL_X + label + 10;
        return width;
    }

    public static void draw(GuiGraphics graphics, float x, float y) {
        float opacity = (float) alpha;
        graphics.m_280168_().m_85836_();
        // Slides the panel in as it fades: at opacity 0.5 it sits 2.5 pixels left of x, and at
        // full opacity exactly at x.
        graphics.m_280168_().m_252880_(x - (1.0F - opacity) * 5.0F, y, 0.0F);

        HudPainter paint = HudPainter.begin(graphics, false);
        drawPlate(paint, opacity);
        drawDial(paint, opacity);
        drawLabelLines(paint, opacity);
        paint.end();

        HudPainter glow = HudPainter.begin(graphics, true);
        drawLight(glow, opacity);
        glow.end();

        drawText(graphics, opacity);
        graphics.m_280168_().m_85849_();
    }

    private static void drawPlate(HudPainter paint, float opacity) {
        paint.ribbon(CX + 8.0F, 7.0F, width + 6, HEIGHT - 7.0F, 6.0F, INK, opacity * 0.50F, 0.0F);
        paint.softDisc(CX, CY, 15.0F, 27.0F, INK, opacity * 0.52F);
        paint.line(LABEL_X - 18.0F, 3.5F, width + 4, 3.5F, 0.60F, 0xD4B67B,
                opacity * 0.42F, 0xD4B67B, 0.0F);
    }

    /**
     * The dial layers are, in order: face, broken gold rim, grey bezel, 60 ticks, readiness ring,
     * spare jewel, fourth-state arcs, fracture shards, then the hands on top.
     */
    private static void drawDial(HudPainter paint, float opacity) {
        paint.disc(CX, CY, 16.3F, FACE, opacity * 0.72F);
        // The two gold arcs cover 0.30 to 1.75 and 2.65 to 4.75 radians, which leaves deliberate
        // gaps in the rim.
        paint.ring(CX, CY, 18.6F, 0.60F, 0.30D, 1.75D, 0xD4B67B, opacity * 0.62F);
        paint.ring(CX, CY, 18.6F, 0.60F, 2.65D, 4.75D, 0xD4B67B, opacity * 0.62F);
        paint.circle(CX, CY, 16.6F, 0.55F, 0x66757C, opacity * 0.70F);

        double ripple = active ? pulse : 0.0D;
        // Ticks start at the top (-π/2). Every fifth one is longer and gold. While active, the
        // pulse flash raises their alpha, and minor ticks turn light once lift passes 0.05, i.e.
        // pulse above about 0.11.
        for (int i = 0; i < 60; i++) {
            double angle = Math.PI * 2.0D * i / 60.0D - Math.PI / 2.0D;
            boolean major = i % 5 == 0;
            float lift = (float) ripple * (major ? 0.35F : 0.45F);
            if (major) {
                paint.radial(CX, CY, angle, 12.2F, 15.6F, 0.90F, 0xD4B67B,
                        (0.85F + lift) * opacity);
            } else {
                paint.radial(CX, CY, angle, 14.0F, 15.4F, 0.45F,
                        lift > 0.05F ? 0xDEEAE8 : 0x66757C,
                        (0.75F + lift) * opacity);
            }
        }

        float readyRing = 10.2F;
        // The faint full track appears only while readiness is incomplete. The bright arc then
        // covers ready × 2π from the top.
        if (ready < 0.999D) {
            paint.circle(CX, CY, readyRing, 0.90F, 0x66757C, opacity * 0.32F);
        }
        double sweep = Math.PI * 2.0D * ready;
        paint.ring(CX, CY, readyRing, 1.0F, -Math.PI / 2.0D, -Math.PI / 2.0D + sweep,
                0xDEEAE8, opacity * (cooldown > 0.5D ? 0.72F : 0.95F));
        if (cooldown > 0.5D) {
            // Bead marking the leading end of the readiness arc, shown only during cooldown.
            double tip = -Math.PI / 2.0D + sweep;
            paint.disc(CX + (float) Math.cos(tip) * readyRing, CY + (float) Math.sin(tip) * readyRing, 1.1F,
                    0xD4B67B, opacity * 0.95F);
        }

        boolean spare = (flags & 4) != 0;
        // The jewel stays at full strength while the spare flag is set. After that it fades out
        // with the spareUsed flash.
        if (spare || spareUsed > 0.01D) {
            float jewel = spare ? opacity : (float) spareUsed * opacity;
            paint.line(CX + 16.6F, CY, CX + 18.4F, CY, 1.40F, 0xD4B67B, 0.80F * jewel);
            paint.diamond(CX + 20.6F, CY, 2.5F, 2.5F, 0.0D, 0xD4B67B, 0.95F * jewel);
            paint.diamond(CX + 20.6F, CY, 1.0F, 1.0F, 0.0D, 0xDEEAE8, jewel);
        }

        if (active && (flags & 8) != 0) {
            // Runs for side -1 and 1, so the arcs are centred at -π/2 and π/2, each spanning ±0.72
            // radians with a radial cap at both ends.
            for (int side = -1; side <= 1; side += 2) {
                double mid = side * Math.PI / 2.0D;
                paint.ring(CX, CY, 21.0F, 0.80F, mid - 0.72D, mid + 0.72D, 0xDEEAE8,
                        opacity * 0.72F);
                paint.radial(CX, CY, mid - 0.72D, 20.0F, 22.4F, 0.70F, 0xDEEAE8,
                        opacity * 0.60F);
                paint.radial(CX, CY, mid + 0.72D, 20.0F, 22.4F, 0.70F, 0xDEEAE8,
                        opacity * 0.60F);
            }
        }

        if (fracture > 0.01D) {
            for (int i = 0; i < 8; i++) {
                double from = i * Math.PI / 4.0D + 0.12D;
                // Shards start 6 pixels out and close in as the flash strengthens: fracture 0.5
                // gives radius 24, and 1 gives 21.
                float radius = 21.0F + (float) (1.0D - fracture) * 6.0F;
                paint.ring(CX, CY, radius, 0.80F, from, from + 0.26D, 0xD4B67B,
                        (float) fracture * opacity);
            }
        }

        drawHands(paint, opacity);
    }

    private static void drawHands(HudPainter paint, float opacity) {
        double phase = KersainClientPresentation.dialPhase(now);
        // Angles are negated, so the hands turn toward decreasing angle. The hour hand moves at
        // 0.38 of the minute rate, offset by -1 radian.
        double minute = -Math.PI / 2.0D - phase;
        double hour = -Math.PI / 2.0D - phase * 0.38D - 1.0D;
        // Each escapement step moves the second hand by one sixtieth of a turn.
        double second = -Math.PI / 2.0D
                - KersainClientPresentation.escapement() * Math.PI * 2.0D / 60.0D;
        // Offset dark copy of the minute hand acts as its shadow.
        paint.hand(CX + 0.6F, CY + 0.8F, minute, 3.0F, 11.8F, 1.25F,
                INK, 0.45F * opacity);
        paint.hand(CX, CY, hour, 2.2F, 7.6F, 1.55F, 0xD4B67B,
                0.95F * opacity);
        paint.hand(CX, CY, minute, 3.0F, 11.8F, 1.05F,
                0xDEEAE8, opacity);
        // The negative inner length gives the second hand a tail past the centre. The disc drawn
        // below acts as a counterweight 3.6 pixels opposite its tip.
        paint.radial(CX, CY, second, -4.2F, 13.6F, 0.50F, 0xD4B67B,
                0.85F * opacity);
        float cs = (float) Math.cos(second);
        float sn = (float) Math.sin(second);
        paint.disc(CX - cs * 3.6F, CY - sn * 3.6F, 0.95F, 0xD4B67B, 0.85F * opacity);
        paint.disc(CX, CY, 1.9F, 0xD4B67B, opacity);
        paint.disc(CX, CY, 0.75F, INK, opacity);
    }

    private static void drawLabelLines(HudPainter paint, float opacity) {
        if (active) {
            float length = width - LABEL_X - 8.0F;
            float y = 31.0F;
            // Health scales the filled length. With length 66 and health 0.5, the fill and its
            // diamond marker end 33 pixels from LABEL_X.
            float filled = length * (float) health;
            paint.line(LABEL_X, y, LABEL_X + length, y, 1.0F, 0x66757C,
                    0.45F * opacity);
            paint.line(LABEL_X, y, LABEL_X + filled, y, 1.2F, 0xDEEAE8,
                    0.92F * opacity);
            paint.diamond(LABEL_X + filled, y, 2.0F, 2.0F, 0.0D, 0xD4B67B, opacity);
        } else {
            // When idle, this draws a 40 pixel gold rule whose end colour has alpha 0, so it fades
            // toward the right.
            paint.line(LABEL_X, 31.0F, LABEL_X + 40.0F, 31.0F, 0.55F, 0xD4B67B,
                    0.34F * opacity, 0xD4B67B, 0.0F);
        }
    }

    private static void drawLight(HudPainter paint, float opacity) {
        // The strongest of the four flashes drives one expanding ring. Burst 1 draws it at radius
        // 19, and lower values push it toward 23.
        double burst = Math.max(Math.max(rewind, start), Math.max(reset, finish));
        if (burst > 0.01D) {
            float radius = 19.0F + 4.0F * (float) (1.0D - burst);
            paint.circle(CX, CY, radius, 0.80F, 0xDEEAE8,
                    (float) burst * 0.65F * opacity);
            paint.glow(CX, CY, 22.0F, 0xD4B67B, (float) burst * 0.22F * opacity);
        }

        if (cooldown <= 0.5D) {
            double since = now - readyAt;
            // Welcome fades linearly over 24 time units after readyAt, so 6 units later it is
            // 0.75.
            float welcome = since < 24.0D ? (float) (1.0D - since / 24.0D) : 0.0F;
            // A 0.70 radian highlight orbits the readiness ring once every 160 units of now.
            double head = -Math.PI / 2.0D - (now % 160.0D) / 160.0D * Math.PI * 2.0D;
            paint.ring(CX, CY, 10.2F, 1.4F, head, head + 0.70D, 0xDEEAE8,
                    (0.22F + 0.50F * welcome) * opacity);
            if (welcome > 0.0F) {
                paint.glow(CX, CY, 14.0F, 0xDEEAE8, 0.30F * welcome * opacity);
            }
        }
        if ((flags & 4) != 0) {
            // Breath oscillates between 0 and 1, with a period of about 70 units (2π / 0.09).
            float breath = 0.5F + 0.5F * (float) Math.sin(now * 0.09D);
            paint.glow(CX + 20.6F, CY, 5.5F, 0xD4B67B,
                    (0.18F + 0.16F * breath) * opacity);
        }
        if (repay > 0.01D) {
            paint.glow(CX, CY, 18.0F, 0xD4B67B, (float) repay * 0.18F * opacity);
        }
        if (active) {
            paint.glow(CX, CY, 9.0F, 0xDEEAE8,
                    (0.08F + (float) pulse * 0.16F) * opacity);
        }
    }

    private static void drawText(GuiGraphics graphics, float opacity) {
        Font font = Minecraft.m_91087_().f_91062_;
        text(graphics, font, tr("name"), LABEL_X, 7, 0xD4B67B, opacity);
        Component status = tr(statusKey);
        text(graphics, font, status, LABEL_X, 18, 0xDEEAE8, 0.88F * opacity);
        if (seconds != null) {
            graphics.m_280056_(font, seconds, (int) LABEL_X + font.m_92852_(status) + 6, 18,
                    HudPainter.argb(0xD4B67B, 0.82F * opacity), false);
        }
        if (active && (flags & 8) != 0) {
            text(graphics, font, tr("fourth"), LABEL_X, 35, 0xD4B67B, 0.72F * opacity);
        }
    }

    private static void text(GuiGraphics graphics, Font font, Component value, float x, int y,
            int rgb, float alpha) {
        if (alpha < 0.025F) {
            return;
        }
        graphics.m_280614_(font, value, (int) x, y, HudPainter.argb(rgb, alpha), false);
    }

    private static Component tr(String key) {
        // Keys resolve as translations under "hud.fantasyweapons.kersain.".
        return Component.m_237115_("hud.fantasyweapons.kersain." + key);
    }
}
