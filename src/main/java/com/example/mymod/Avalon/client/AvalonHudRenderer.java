package com.example.mymod.Avalon.client;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.Avalon.AvalonPurificationMatrix;
import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

/**
 * HUD element for the Avalon purification matrix.
 *
 * <p>A slowly rotating ring of beads around a four-point star, one bead per
 * layer of capacity. Held layers are lit, empty ones are dim sockets. Lost
 * layers send ripples out from their bead, gained layers condense with a glow,
 * and when the last layer is gone the ring widens and fades out.</p>
 *
 * All motion is frame-time based ({@code Util.getMillis()}) and the per-frame
 * step is clamped.
 */
public final class AvalonHudRenderer {

    public static final int HEIGHT = 24;

    private static final int PALE  = 0xE4F7F4;
    private static final int AQUA  = 0x8FE3E0;
    private static final int DEEP  = 0x4E8C92;
    private static final int DIM   = 0x5A7278;
    private static final int WARM  = 0xF1D9B4;
    private static final int INK   = 0x0A1418;

    /** Center inside the canvas, pearl ring radius, rotation period (s). */
    private static final float CX = 12f, CY = 12f, RING = 8.2f;
    private static final double ROTATION_SECONDS = 90.0;

    /** Animation timing constants (seconds). */
    private static final double RIPPLE   = 1.1;
    private static final double CONDENSE = 0.9;
    private static final double SWEEP    = 0.8;
    private static final double OUTRO    = 1.4;
    /** Whole-matrix quiet time before the halo reads as "at peace". */
    private static final double REST_AFTER = 5.0;

    private record Cue(int index, int of, double at) {}

    private static final Deque<Cue> RIPPLES   = new ArrayDeque<>();
    private static final Deque<Cue> CONDENSING = new ArrayDeque<>();

    // ─── Animation state (frame time) ───────────────────────────────────────
    private static UUID observed;
    private static int previous = -1, layers;
    private static int maximum = 14;
    private static double sweepAt = -100, outroAt = -100, lastEventAt = -100;
    private static double lastFrame;
    private static int outroMaximum = 14;

    private static float presence, calm = 1f;

    // Per-frame values for draw(), refreshed by prepare() before any pass.
    private static double now;
    private static String count, total;
    private static int width;

    private AvalonHudRenderer() {}

    /**
     * Per-frame measure pass: edge detection on the layer count, presence
     * targets, width.
     * @return the HUD height, or 0 when there is nothing to show
     */
    public static int prepare(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        now = Util.m_137550_() / 1000.0;
        // The step is zero on the first frame and capped at 0.25 s, so a stall or pause cannot
        // jump the fade or the calm easing forward in one go.
        float dt = lastFrame == 0 ? 0 : (float) Math.min(0.25, now - lastFrame);
        lastFrame = now;
        if (player == null) return 0;

        // Per-player animation state
        if (!player.m_20148_().equals(observed)) {
            observed = player.m_20148_();
            previous = -1;
            RIPPLES.clear();
            CONDENSING.clear();
            outroAt = -100;
        }

        layers = AvalonPurificationMatrix.getPurificationLayers(player);
        // Floored at 1 so the ring never divides by zero and always has at least one slot.
        maximum = Math.max(1, AvalonEffectHandler.maximumLayers(player));

        observe();
        // Ripples live 0.6 s past their own length because the second, delayed ring in draw()
        // starts 0.22 of the way in and the rising mote runs to 1.3.
        RIPPLES.removeIf(c -> now - c.at() > RIPPLE + 0.6);
        CONDENSING.removeIf(c -> now - c.at() > CONDENSE);

        // With no layers the HUD stays visible only for the outro window after the last loss;
        // outside it presence resets so the next appearance fades in again.
        boolean outro = layers <= 0 && (now - outroAt) < OUTRO;
        if (layers <= 0 && !outro) {
            presence = 0;
            return 0;
        }

        presence = Math.min(1f, presence + dt / 0.35f);

        // Calm: long untouched whole matrix sinks into rested stillness.
        boolean rested = layers >= maximum && (now - lastEventAt) > REST_AFTER;
        // A full matrix untouched for five seconds dims to half; three layers or fewer stays at
        // full strength so low counts stand out.
        float target = rested ? 0.5f : layers <= 3 ? 1f : 0.85f;
        // Exponential easing frame-rate independent: sinking toward a lower target takes about 1.6
        // s, rising back is quick at about 0.2 s.
        calm += (target - calm) * (1f - (float) Math.exp(-dt / (target < calm ? 1.6f : 0.20f)));

        // Anchor-relative width: number and fixed ring never overlap.
        Font font = mc.f_91062_;
        count = Integer.toString(Math.max(0, layers));
        total = "/" + maximum;
        // Ring canvas, a 2 px gap, count, 1 px, "/max", then 8 px padding; for example "5" and
        // "/14" at widths 6 and 18 give 24+2+6+1+18+8 = 59.
        width = HEIGHT + 2 + font.m_92895_(count) + 1 + font.m_92895_(total) + 8;
        return HEIGHT;
    }

    public static int width() {
        return width;
    }

    /** Turns changes in the layer count into animation cues. */
    private static void observe() {
        // The first reading after a reset only records the baseline, so joining with layers
        // already present makes no cues.
        if (previous < 0) { previous = layers; return; }
        if (layers == previous) return;
        lastEventAt = now;
        if (previous <= 0 && layers > 0) {
            sweepAt = now;                                   // creation sweep
        } else if (layers < previous) {                      // shatter ripples
            // One ripple per lost layer, staggered 0.12 s apart and capped at eight queued; losing
            // 5 to 2 queues slots 2, 3, 4 at now, +0.12, +0.24.
            for (int i = layers; i < previous && RIPPLES.size() < 8; i++)
                RIPPLES.add(new Cue(i, maximum, now + (i - layers) * 0.12));
            // The slot count is kept because maximum may change while the ring is fading out.
            if (layers <= 0) { outroAt = now; outroMaximum = maximum; }
        } else {                                             // gain condense
            for (int i = previous; i < layers && CONDENSING.size() < 8; i++)
                CONDENSING.add(new Cue(i, maximum, now + (i - previous) * 0.10));
        }
        previous = layers;
    }

    public static void draw(GuiGraphics graphics, float anchorX, float anchorY) {
        float a = smooth(presence) * calm;
        // Outro progress from 0 to 1 over OUTRO seconds; 0 whenever layers are held.
        double o = layers <= 0 ? clamp((now - outroAt) / OUTRO) : 0; // merge 0→1
        float depart = 1f - smooth((float) o);               // global fade-out
        // During the outro the ring keeps the slot count it had when it emptied.
        int cells = layers <= 0 ? outroMaximum : maximum;
        double spin = now / ROTATION_SECONDS * Math.PI * 2;  // slow rotation
        float ring = RING + 3.5f * smooth((float) o);        // ring widens while leaving
        float breath = 0.5f + 0.5f * (float) Math.sin(now * 1.2);

        // ── Everything is drawn relative to the anchor ──────────
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(anchorX, anchorY, 0);

        // Pass 1 — geometry (backdrop, ring, beads, star)
        HudPainter p = HudPainter.begin(graphics, false);

        p.softDisc(CX, CY, 6.0f, 16f, INK, 0.38f * a);
        p.ribbon(22.0f, 6.0f, width + 4, 18.0f, 5f, INK, 0.34f * a * depart, 0);
        p.circle(CX, CY, ring, 0.40f, DEEP, 0.28f * a * depart);

        // Low warning tint only applies when capacity exceeds three, otherwise a small matrix
        // would look permanently low.
        boolean low = layers > 0 && layers <= 3 && maximum > 3;

        for (int i = 0; i < cells; i++) {                    // every slot spin-locked
            double angle = beadAngle(i, cells, spin);
            float x = CX + (float) Math.cos(angle) * ring;
            float y = CY + (float) Math.sin(angle) * ring;
            float fill = appearance(i, cells);
            // A held slot still mid-sweep or mid-condense with zero fill is drawn as an empty
            // socket until it appears.
            if (i < layers && fill > 0f) {
                p.disc(x, y, 0.60f + 0.45f * fill,
                        low ? WARM : PALE, 0.95f * fill * a);
            } else {
                p.disc(x, y, 0.50f, DIM, 0.38f * a * depart);
            }
        }

        float inner = 2.6f + 0.25f * breath;                     // starlight four-ray
        p.star(CX, CY, 4, inner, 0.70f, -Math.PI / 2, PALE, 0.82f * a * depart);
        p.star(CX, CY, 4, inner * 0.5f, 0.45f, -Math.PI / 4, AQUA, 0.45f * a * depart);
        p.end();

        // Pass 2 — additive light (bloom · ripples · condensation · catalyst)
        HudPainter light = HudPainter.begin(graphics, true);
        light.glow(CX, CY, 6.0f, AQUA, (0.10f + 0.05f * breath) * a * depart);

        // Bounded by cells as well, since layers may exceed the slot count during the outro
        // capacity.
        for (int i = 0; i < Math.min(layers, cells); i++) {       // catalyst warmth
            double angle = beadAngle(i, cells, spin);
            float bright = appearance(i, cells);
            light.glow(CX + (float) Math.cos(angle) * ring,
                       CY + (float) Math.sin(angle) * ring,
                       2.3f, low ? WARM : AQUA, 0.16f * bright * a);
        }

        float flare = 0f;                                    // shatter flash

        for (Cue ripple : RIPPLES) {                         // spatial dent
            double t = (now - ripple.at()) / RIPPLE;
            if (t < 0) continue;
            double angle = beadAngle(ripple.index(), ripple.of(), spin);
            float x = CX + (float) Math.cos(angle) * ring;
            float y = CY + (float) Math.sin(angle) * ring;
            ripple(light, x, y, t, smooth(presence));
            // Echo ring trails the first by 0.22 of the ripple length at 60% strength.
            ripple(light, x, y, t - 0.22, smooth(presence) * 0.6f);
            float rise = (float) clamp(t / 1.3);             // something was given away
            light.disc(x, y - 7f * smooth(rise), 0.55f, PALE,
                    0.70f * (1f - rise) * smooth(presence));
            // Flash peaks at a ripple's start and is gone after 0.7 of its length; the strongest
            // ripple wins.
            flare = Math.max(flare, (float) (1 - clamp(t / 0.7)));
        }

        for (Cue dot : CONDENSING) {                         // advancing pearl
            double t = (now - dot.at()) / CONDENSE;
            if (t < 0 || t > 1) continue;
            double angle = beadAngle(dot.index(), dot.of(), spin);
            light.glow(CX + (float) Math.cos(angle) * ring,
                       CY + (float) Math.sin(angle) * ring,
                       4.2f - 2.0f * (float) t, AQUA,
                       0.42f * (float) Math.sin(Math.PI * t) * a);
        }

        if (flare > 0) light.glow(CX, CY, 8.0f, PALE, 0.22f * flare * smooth(presence));
        light.end();

        // Pass 3 — the native font owns every digit.
        if (a * depart > 0.03f) {
            Font font = Minecraft.m_91087_().f_91062_;
            graphics.m_280056_(font, count, HEIGHT + 2, 8,
                    HudPainter.argb(low ? WARM : PALE, 0.88f * a * depart), false);
            graphics.m_280056_(font, total,
                    HEIGHT + 2 + font.m_92895_(count) + 1, 8,
                    HudPainter.argb(DIM, 0.70f * a * depart), false);
        }

        graphics.m_280168_().m_85849_();
    }

    /** A living pearl ring rippling outward, fading as it spreads. */
    private static void ripple(HudPainter p, float x, float y, double t, float a) {
        if (t <= 0 || t >= 1) return;
        float spread = 1f - (float) Math.pow(1 - t, 2.2);
        float fade = (float) Math.pow(1 - t, 1.6);
        p.circle(x, y, 1.2f + 5.5f * spread, 0.50f, PALE, 0.55f * fade * a);
    }

    /** Spin-locked slot angle for a capacity slot. */
    private static double beadAngle(int index, int of, double spin) {
        // Slot 0 sits at the top (-π/2) and slots advance clockwise evenly; spin rotates the whole
        // ring once per ROTATION_SECONDS.
        return -Math.PI / 2 + Math.PI * 2 * index / Math.max(1, of) + spin;
    }

    /** 0-1 appearance: creation sweep combined with pearl condensation. */
    private static float appearance(int index, int of) {
        // Each slot's sweep starts SWEEP·index/of seconds after sweepAt and fades in over 0.25 s;
        // with 14 slots, slot 7 begins 0.4 s in.
        double t = (now - sweepAt - SWEEP * index / Math.max(1, of)) / 0.25;
        float a = t >= 1.0 ? 1f : smooth((float) t);
        for (Cue dot : CONDENSING)
            if (dot.index() == index)
                a = Math.min(a, smooth((float) ((now - dot.at()) / CONDENSE)));
        return a;
    }

    private static double clamp(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static float smooth(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        // Smoothstep on the clamped input: 3c² − 2c³, e.g. 0.5 gives 0.5 and 0.25 gives 0.15625.
        return c * c * (3f - 2f * c);
    }
}
