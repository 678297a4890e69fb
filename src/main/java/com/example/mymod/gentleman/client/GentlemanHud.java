package com.example.mymod.gentleman.client;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.GentlemanTrial;
import com.example.mymod.gentleman.GentlemanTrialPacket;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The in-arena HUD for the Gentleman fight: the vigil banner, day rail and Knight plate while
 *  staging and defending, then the boss plate and its cards during the duel. Shapes are drawn
 *  with {@link HudPainter}, text with {@link WarpDraw}. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanHud {

    // ── Palette ──────────────────────────────────────────────────────────
    private static final int GOLD     = 0xE8C66A;   // lantern-gold
    private static final int PALE_GOLD = 0xF3E3B5;  // heals and highlights
    private static final int NIGHT    = 0x5A6FA8;   // the dusk end of the day rail
    private static final int ROSE     = 0xC0384E;   // the Knight's health, the rose
    private static final int ROSE_DARK = 0x3A1119;
    private static final int PARCHMENT = 0xE9DFC8;
    private static final int MUTED    = 0xA89C86;
    private static final int INK      = 0x0C0A0F;   // dark grounds and plate rims
    private static final int EMBER    = 0xE0643C;   // danger
    private static final int SILVER   = 0xB8C4D6;
    private static final int LEAF     = 0x6F8F4A;   // leaves and stems

    /** What the server last told us. */
    private static GentlemanStatePacket state = GentlemanStatePacket.INACTIVE;

    /** The current trial, as the server last sent it. */
    private static GentlemanTrialPacket trial = GentlemanTrialPacket.INACTIVE;

    // ── Animation (from game-time deltas) ────────────────────────────────
    private static float shownHealth = -1f;
    private static float lastHealth = -1f;
    /**
     * Both start far in the past so the heal glint and hurt flash stay off until a real change.
     * Halving Long.MIN_VALUE keeps "now - healedAt" clear of overflow.
     */
    private static long healedAt = Long.MIN_VALUE / 2;
    private static long hurtAt = Long.MIN_VALUE / 2;
    /** When the trial became active - drives its card's hint. */
    private static long trialSeenAt = Long.MIN_VALUE / 2;
    /** When the Knight turned sworn - drives the vow card. */
    private static long swornAt = Long.MIN_VALUE / 2;
    private static boolean wasSworn;
    /** When the court sweep started, and when the Knight marked you - each card shows its hint
     *  for a while after. */
    private static long courtSeenAt;
    private static long markSeenAt;
    private static boolean wasCourt, wasMarked;
    /** How long a one-shot hint shows before it fades. */
    private static final float HINT_TICKS = 140f;

    private GentlemanHud() {}

    public static void receive(GentlemanStatePacket packet) {
        state = packet;
    }

    public static void receiveTrial(GentlemanTrialPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // The hint clock restarts only when the trial goes from inactive to active. A repeated
        // active packet leaves it alone, so the hint is not replayed.
        if (packet.active() && !trial.active() && mc.f_91073_ != null) trialSeenAt = mc.f_91073_.m_46467_();
        trial = packet;
    }

    public static GentlemanStatePacket state() {
        return state;
    }

    // ── Registration ─────────────────────────────────────────────────────
    // The arena HUD sits above the boss-event bar, the dread vignette above the vanilla vignette.
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Each overlay is registered above a vanilla layer, so it draws after that layer.
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "gentleman_arena", GentlemanHud::render);
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "gentleman_dread", GentlemanDread::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Outside the arena, or with the HUD hidden, the health baseline is dropped. A later
        // return then starts from a fresh reading and does not flash a heal or hurt from stale
        // numbers.
        if (!state.active() || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_
                || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            lastHealth = -1f;
            shownHealth = -1f;
            // Clearing wasSworn means the vow card fires again if the Knight is still sworn when
            // the HUD comes back.
            wasSworn = false;
            return;
        }

        GentlemanRun.Phase phase = state.phaseValue();
        // Age is measured in ticks since the phase began, plus the partial tick, so the bars and
        // rings move smoothly between ticks.
        float age = mc.f_91073_.m_46467_() - state.phaseStart() + partialTick;

        // A missing entity, or one that is not living, becomes null. Every drawing path below
        // treats null as "no plate to read".
        LivingEntity knight = mc.f_91073_.m_6815_(state.knightId()) instanceof LivingEntity living ? living : null;
        trackHealth(knight, mc.f_91073_.m_46467_());

        float cx = width / 2f;

        switch (phase) {
            case STAGING, DEFENSE -> prayer(graphics, mc.f_91062_, cx, phase, age, knight);
            case DUEL -> duel(graphics, mc.f_91062_, cx, age, knight);
            default -> {
                // Phases other than the vigil and the duel draw nothing. They reset the trailing
                // bar so it does not ease down from an old value.
                lastHealth = -1f;
                shownHealth = -1f;
            }
        }
    }

    /** Watches the Knight's health for heals and hurts, which flash the bar. */
    private static void trackHealth(LivingEntity knight, long now) {
        if (knight == null) return;
        float hp = knight.m_21223_();
        // The first reading after a reset only sets the baseline and never counts as a heal or
        // hurt.
        if (lastHealth >= 0) {
            // A heal needs a rise of more than half a point, so small regeneration does not set
            // off the glint. Any drop above 0.01 counts as a hurt.
            if (hp > lastHealth + 0.5f) healedAt = now;
            else if (hp < lastHealth - 0.01f) hurtAt = now;
        }
        lastHealth = hp;
    }

    private static float time() {
        Minecraft mc = Minecraft.m_91087_();
        // Game time plus the partial tick, in ticks. It is 0 when there is no level.
        return mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + mc.m_91296_();
    }

    // ── The vigil: pennant + day rail + health ───────────────────────────

    private static void prayer(GuiGraphics g, Font font, float cx, GentlemanRun.Phase phase,
                               float age, LivingEntity knight) {
        boolean staging = phase == GentlemanRun.Phase.STAGING;
        // Clamped to at least one tick so the progress and the rail marks never divide by zero.
        float span = Math.max(1, state.phaseTicks());
        // Progress through the phase; held at zero while staging.
        float dusk = staging ? 0f : Mth.m_14036_(age / span, 0f, 1f);
        float now = time();

        // The pennant is sized to fit the title and the clock.
        int seconds = Math.max(0, (int) Math.ceil((span - age) / 20f));
        Component vigil = text(staging ? "hud.staging" : "hud.prayer");
        Component time = Component.m_237113_(seconds / 60 + ":" + String.format("%02d", seconds % 60));
        float vigilW = WarpDraw.width(font, vigil, 1f);
        float timeW = WarpDraw.width(font, time, 1f);
        // At least 58 px each side. Otherwise the pennant hugs the text with 26 px spare on each
        // side.
        float half = Math.max(58f, (vigilW + timeW) * 0.5f + 26f);

        // A soft shade behind the top so the text stays legible.
        HudPainter p = HudPainter.begin(g, false);
        p.glow(cx, 32, 120, 22, INK, 0.32f, 0f);

        pennant(p, cx, 3, 17, half, 1f);

        // The separator between the title and the clock.
        float sepX = cx - (vigilW + timeW + 12f) * 0.5f + vigilW + 6f;
        p.diamond(sepX, 10, 1.6f, ROSE, 0.95f);

        // While staging, age is passed as -1. This keeps every hour mark unreached and suppresses
        // the hour rings.
        day(p, cx, 24, 86, staging ? -1f : age, span, dusk, now);

        // ── The Knight's plate ───────────────────────────────────────────
        float hp = health(knight);
        // Danger means below 35% health during the defense only; staging never shows it.
        boolean dying = !staging && hp < 0.35f && knight != null;
        healthBar(p, cx, 33.5f, 58f, 4f, knight, false, dying, now);
        // Remaining revives.
        revives(p, cx + 10f, 43, 6f);
        p.end();

        // ── Text over the drawing ────────────────────────────────────────
        float rowX = cx - (vigilW + timeW + 12f) * 0.5f;
        WarpDraw.bold(g, font, vigil, rowX, 6, 1f, WarpDraw.argb(GOLD, 1f), true, 0f);
        WarpDraw.text(g, font, time, rowX + vigilW + 12f, 6, 1f,
                WarpDraw.argb(staging ? MUTED : PARCHMENT, 1f), true, 0f);

        Component knightName = Component.m_237115_("entity.fantasyweapons.gentleman_knight");
        WarpDraw.right(g, font, knightName, cx - 63, 30, 0.75f,
                WarpDraw.argb(dying ? EMBER : 0xD9C9A4, 1f), true, 0f);
        if (knight != null) {
            WarpDraw.text(g, font, Component.m_237113_(Integer.toString(Mth.m_14167_(knight.m_21223_()))),
                    cx + 63, 30, 0.75f, WarpDraw.argb(dying ? EMBER : 0xE7B7BF, 1f), true, 0f);
        }
        WarpDraw.right(g, font, text("hud.revives"), cx + 10f - 22f, 40, 0.7f, WarpDraw.argb(MUTED, 1f), true, 0f);

        // One hint line under the plate, picked by what matters most right now.
        Component hint = null;
        int hintColour = MUTED;
        float hintAlpha = 1f;
        if (staging) {
            hint = text("hud.staging.hint");
        } else if (dying) {
            hint = text("hud.prayer.danger");
            hintColour = EMBER;
            // The alpha pulses between 0.3 and 1.0.
            hintAlpha = 0.65f + 0.35f * Mth.m_14031_(now * 0.3f);
        } else if (now - healedAt < 60f) {
            hint = text("hud.prayer.healed");
            hintColour = PALE_GOLD;
            hintAlpha = fade(now - healedAt, 60f);
        } else if (age < 200f) {
            hint = text("hud.prayer.hint");
            hintAlpha = fade(age, 200f);
        } else {
            // Notices for each new hour and each surge.
            for (int i = 1; i < GentlemanWaves.SEGMENTS.size(); i++) {
                // fromSecond is in seconds; multiplying by 20 converts to ticks to match age.
                float t = age - GentlemanWaves.SEGMENTS.get(i).fromSecond() * 20f;
                if (t >= 0 && t < 90f) {
                    hint = text("hud.prayer.hour." + i);
                    hintColour = i == 4 ? EMBER : (i == 3 ? 0xC9B0E0 : PALE_GOLD);
                    hintAlpha = fade(t, 90f);
                }
            }
            for (int s : GentlemanWaves.SURGES) {
                float t = age - s * 20f;
                if (t >= 0 && t < 50f) {
                    hint = text("hud.prayer.surge");
                    hintColour = EMBER;
                    hintAlpha = fade(t, 50f);
                }
            }
            // The last minute of the defense, while the dread vignette hushes the screen.
            if (GentlemanDread.hushed(GentlemanRun.Phase.DEFENSE, age)) {
                hint = text("hud.prayer.last");
                hintColour = PALE_GOLD;
                // Fades in from 0 at span - 60 ticks to full ten ticks later.
                hintAlpha = Mth.m_14036_((age - (span - 60f)) / 10f, 0f, 1f);
            }
        }
        if (hint != null) {
            // A veil behind the hint, fading out to both sides.
            float w = WarpDraw.width(font, hint, 0.75f) * 0.5f + 30;
            HudPainter veil = HudPainter.begin(g, false);
            veil.rectH(cx - w, 48.5f, cx, 58, INK, 0f, INK, 0.45f * hintAlpha);
            veil.rectH(cx, 48.5f, cx + w, 58, INK, 0.45f * hintAlpha, INK, 0f);
            veil.end();
            WarpDraw.centered(g, font, hint, cx, 51, 0.75f, WarpDraw.argb(hintColour, hintAlpha), true, 0f);
        }
    }

    /** In and out: a one-shot hint fades up, holds, and fades away again. */
    private static float fade(float t, float span) {
        // Fades in over the first 6 ticks and out over the last quarter of the span. With span 60:
        // t = 3 gives 0.5, and t = 50 gives out = 10/15 ≈ 0.67.
        float in = Mth.m_14036_(t / 6f, 0f, 1f);
        float out = Mth.m_14036_((span - t) / (span * 0.25f), 0f, 1f);
        return in * out;
    }

    /** The vigil's banner: a dark strip with notched ends and a gilded rim. */
    private static void pennant(HudPainter p, float cx, float y0, float y1, float half, float alpha) {
        float bevel = 5f;
        float mid = (y0 + y1) * 0.5f;
        float left = cx - half, right = cx + half;
        // The body, with the notched ends closed by triangles.
        p.rect(left + bevel, y0, right - bevel, y1, INK, 0.62f * alpha);
        p.tri(left, y0, INK, 0.62f * alpha, left + bevel, y0, INK, 0.62f * alpha, left + bevel, mid, INK, 0.62f * alpha);
        p.tri(left, y1, INK, 0.62f * alpha, left + bevel, y1, INK, 0.62f * alpha, left + bevel, mid, INK, 0.62f * alpha);
        p.tri(right, y0, INK, 0.62f * alpha, right - bevel, y0, INK, 0.62f * alpha, right - bevel, mid, INK, 0.62f * alpha);
        p.tri(right, y1, INK, 0.62f * alpha, right - bevel, y1, INK, 0.62f * alpha, right - bevel, mid, INK, 0.62f * alpha);
        // The rim, gilded - bright at the centre, dim toward the points.
        p.line(left, y0 + 0.4f, cx, y0 + 0.4f, 0.7f, GOLD, 0.15f * alpha, GOLD, 0.8f * alpha);
        p.line(cx, y0 + 0.4f, right, y0 + 0.4f, 0.7f, GOLD, 0.8f * alpha, GOLD, 0.15f * alpha);
        p.line(left, y1 - 0.4f, cx, y1 - 0.4f, 0.7f, GOLD, 0.15f * alpha, GOLD, 0.8f * alpha);
        p.line(cx, y1 - 0.4f, right, y1 - 0.4f, 0.7f, GOLD, 0.8f * alpha, GOLD, 0.15f * alpha);
        p.line(left, y0, left + bevel, mid, 0.6f, GOLD, 0.25f * alpha);
        p.line(left + bevel, mid, left, y1, 0.6f, GOLD, 0.25f * alpha);
        p.line(right, y0, right - bevel, mid, 0.6f, GOLD, 0.25f * alpha);
        p.line(right - bevel, mid, right, y1, 0.6f, GOLD, 0.25f * alpha);
    }

    /** The day rail: hour marks along a line, the sun at the start, the moon at the end, and a
     *  marker for the phase's progress. */
    private static void day(HudPainter p, float cx, float y, float half, float age, float span,
                            float dusk, float now) {
        p.line(cx - half, y, cx + half, y, 1f, 0x1A1820, 0.8f);

        // The fill colour slides from gold to night as the phase progresses. The marker uses the
        // same colour, so the two always match.
        int fill = HudPainter.blend(GOLD, NIGHT, dusk);
        if (dusk > 0) {
            p.line(cx - half, y, cx - half + 2f * half * dusk, y, 1.4f, GOLD, 0.95f, fill, 0.95f);
        }

        for (int i = 1; i < GentlemanWaves.SEGMENTS.size(); i++) {
            // Each mark sits at the fraction of the phase where its segment begins. A segment at
            // second 30 of a 1200-tick span sits at 600/1200 = 0.5 of the rail.
            float at = GentlemanWaves.SEGMENTS.get(i).fromSecond() * 20f / span;
            float x = cx - half + 2f * half * at;
            // Passing the mark's fraction is enough to count as reached. age >= 0 keeps staging
            // from lighting any mark.
            boolean reached = age >= 0 && dusk >= at;
            int mark = reached ? HudPainter.blend(GOLD, NIGHT, at) : 0x6A6470;
            p.line(x, y - 2.6f, x, y + 2.6f, 0.9f, mark, reached ? 0.95f : 0.7f);
            // A ring spreads from a mark as its hour begins.
            float t = age - GentlemanWaves.SEGMENTS.get(i).fromSecond() * 20f;
            if (t >= 0 && t < 30f) {
                // The ring grows from radius 2 to 9.5 and fades out over 30 ticks.
                p.circle(x, y, 2f + t * 0.25f, 0.8f, mark, 0.8f * (1f - t / 30f));
            }
        }

        // The sun at the left end: glow, rays and disc.
        float sunX = cx - half - 7;
        p.softDisc(sunX, y, 0, 6, GOLD, 0.25f);
        // Eight rays, one every 45 degrees, running from radius 3.3 to 4.6.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            p.line(sunX + (float) Math.cos(a) * 3.3f, y + (float) Math.sin(a) * 3.3f,
                    sunX + (float) Math.cos(a) * 4.6f, y + (float) Math.sin(a) * 4.6f, 0.6f, GOLD, 0.85f);
        }
        p.disc(sunX, y, 2.3f, GOLD, 1f);

        // The moon at the right end, its glow rising with the progress.
        float moonX = cx + half + 7;
        p.softDisc(moonX, y, 0, 6, 0xCFD8F0, 0.12f + 0.2f * dusk);
        crescent(p, moonX, y, 3f, 0xDCE4F6, 0.95f);

        // The progress marker.
        float markerX = cx - half + 2f * half * dusk;
        p.softDisc(markerX, y, 0, 5, fill, 0.35f);
        p.diamond(markerX, y, 2.6f, 3.2f, 0, fill, 1f);
        p.diamond(markerX, y, 1f, 1.3f, 0, PARCHMENT, 0.9f);
    }

    /** A crescent drawn as stacked horizontal slabs, each spanning from the bite's edge to the
     *  disc's right wall. */
    private static void crescent(HudPainter p, float cx, float cy, float r, int rgb, float alpha) {
        int steps = 10;
        float shift = r * 0.75f;
        for (int s = 0; s < steps; s++) {
            // The disc is cut into ten equal horizontal slabs from -r to +r, and each slab is
            // drawn as one quad.
            float y0 = -r + 2f * r * s / steps;
            float y1 = -r + 2f * r * (s + 1) / steps;
            // Chord extents of the full disc at each slab.
            float fl0 = (float) Math.sqrt(Math.max(0, r * r - y0 * y0));
            float fl1 = (float) Math.sqrt(Math.max(0, r * r - y1 * y1));
            // The bite's edge, kept inside the disc.
            float el0 = Math.max(-fl0, -shift + (float) Math.sqrt(Math.max(0, r * r - y0 * y0)) * 0.95f);
            float el1 = Math.max(-fl1, -shift + (float) Math.sqrt(Math.max(0, r * r - y1 * y1)) * 0.95f);
            el0 = Math.min(el0, fl0);
            el1 = Math.min(el1, fl1);
            p.quad(cx + el0, cy + y0, rgb, alpha, cx + fl0, cy + y0, rgb, alpha,
                    cx + fl1, cy + y1, rgb, alpha, cx + el1, cy + y1, rgb, alpha);
        }
    }

    /** The Knight's health in [0,1], zero when there's no plate to read. */
    private static float health(LivingEntity knight) {
        // Max health is floored at 1, so a zero maximum cannot divide by zero. The result is then
        // held in [0,1].
        return knight == null ? 0f : Mth.m_14036_(knight.m_21223_() / Math.max(1f, knight.m_21233_()), 0f, 1f);
    }

    /** A health bar with a trailing shown-health fill, a glint after a heal, a flash on a hurt,
     *  and either a gilded frame or a pulsing danger frame. */
    private static void healthBar(HudPainter p, float cx, float y, float half, float thick,
                                  LivingEntity knight, boolean gilded, boolean dying, float now) {
        if (half <= 0.5f) return;
        float hp = health(knight);
        // The trailing value jumps straight up on a heal but eases 8% of the gap toward the live
        // value on each render call. Its easing speed therefore follows the frame rate. A negative
        // value means "not yet seeded" and snaps to the live value.
        shownHealth = shownHealth < 0 ? hp : (hp > shownHealth ? hp : Mth.m_14179_(0.08f, shownHealth, hp));

        float t0 = y - thick / 2f, t1 = y + thick / 2f;
        // Plate: the ink rim and the dark groove, so the fill reads as inset.
        p.rect(cx - half - 1f, t0 - 1f, cx + half + 1f, t1 + 1f, INK, 0.85f);
        p.rect(cx - half, t0, cx + half, t1, ROSE_DARK, 0.95f);
        // The trailing bar of recently lost health.
        p.rect(cx - half, t0, cx - half + 2f * half * shownHealth, t1, 0xF0D6DA, 0.6f);
        // The live fill, with a top gloss.
        int fill = dying ? HudPainter.blend(ROSE, EMBER, 0.5f + 0.5f * Mth.m_14031_(now * 0.3f)) : ROSE;
        p.rect(cx - half, t0, cx - half + 2f * half * hp, t1, fill, 1f);
        p.rectH(cx - half, t0, cx - half + 2f * half * hp, t0 + Math.max(0.8f, thick * 0.3f),
                0xFFFFFF, 0.18f, 0xFFFFFF, 0.08f);

        // A pale-gold glint after a heal.
        float heal = (now - healedAt) < 30f ? 1f - (now - healedAt) / 30f : 0f;
        if (heal > 0) {
            p.rect(cx - half - 1, t0 - 1, cx + half + 1, t1 + 1, PALE_GOLD, 0.35f * heal);
            p.softDisc(cx - half + 2f * half * hp, y, 0, 8, GOLD, 0.6f * heal);
        }
        float hurt = (now - hurtAt) < 8f ? 1f - (now - hurtAt) / 8f : 0f;
        if (hurt > 0) p.rect(cx - half, t0, cx + half, t1, 0xFFFFFF, 0.25f * hurt);

        // Frame: gilded with diamond ends, or an ember pulse while in danger.
        if (gilded) {
            p.line(cx - half - 1, t0 - 1.2f, cx + half + 1, t0 - 1.2f, 0.8f, GOLD, 0.85f);
            p.line(cx - half - 1, t1 + 1.2f, cx + half + 1, t1 + 1.2f, 0.6f, GOLD, 0.45f);
            p.diamond(cx - half - 4.5f, y, 2.4f, 3.2f, 0, GOLD, 0.95f);
            p.diamond(cx + half + 4.5f, y, 2.4f, 3.2f, 0, GOLD, 0.95f);
        } else if (dying) {
            float pulse = 0.4f + 0.4f * Mth.m_14031_(now * 0.3f);
            p.line(cx - half - 1.5f, t0 - 1.5f, cx + half + 1.5f, t0 - 1.5f, 0.7f, EMBER, pulse);
            p.line(cx - half - 1.5f, t1 + 1.5f, cx + half + 1.5f, t1 + 1.5f, 0.7f, EMBER, pulse);
        }
    }

    /** Six diamond slots, lit for each revive the server reports left. */
    private static void revives(HudPainter p, float x0, float y, float gap) {
        int max = GentlemanRun.REVIVES;
        // The six slots are centred on x0. The first sits at x0 - 2.5 gaps.
        float x = x0 - gap * (max - 1) / 2f;
        for (int i = 0; i < max; i++, x += gap) {
            // Slots are lit in order from the left. Any count of six or more lights them all, and
            // zero or less lights none.
            if (i < state.revives()) p.diamond(x, y, 2f, 2.6f, 0, PARCHMENT, 0.95f);
            else {
                p.diamond(x, y, 2f, 2.6f, 0, INK, 0.5f);
                p.diamondOutline(x, y, 2.3f, 0, 0.6f, 0x7A7064, 0.8f);
            }
        }
    }

    // ── The duel: boss plate and cards ───────────────────────────────────

    private static void duel(GuiGraphics g, Font font, float cx, float age, LivingEntity knight) {
        Minecraft mc = Minecraft.m_91087_();
        float now = time();
        // The boss plate grows open over the first two seconds.
        float expand = WarpDraw.easeOut(Mth.m_14036_(age / 40f, 0f, 1f));
        GentlemanKnightEntity gentleman = knight instanceof GentlemanKnightEntity g2 ? g2 : null;

        boolean sworn = gentleman != null && gentleman.rose();
        // Stamped only on the turn to sworn, so the vow card's six seconds run from that moment.
        if (sworn && !wasSworn) swornAt = (long) now;
        wasSworn = sworn;
        float half = 100f * expand;
        // The bar sits at y = 19, just under the title.
        float barY = 2 + 17;

        HudPainter p = HudPainter.begin(g, false);
        float bw = 2 * half;
        p.glow(cx, 12, half + 30, 18, INK, 0.45f * expand, 0f);

        healthBar(p, cx, barY, half, 5f, knight, true, false, now);

        // The trial shield, riding the top of the bar.
        if (knight != null && trial.active() && trial.knightShield() > 0f) {
            // The shield is drawn against a fixed 50-point scale and capped at the full bar width.
            float w = bw * Mth.m_14036_(trial.knightShield() / GentlemanTrial.KNIGHT_SHIELD, 0f, 1f);
            p.rect(cx - half, barY - 2.5f, cx - half + w, barY - 0.8f, 0xFFE8A0, 0.95f);
            p.rect(cx - half, barY - 2.5f, cx - half + w, barY + 2.5f, 0xFFE8A0, 0.18f);
        }

        // The title between its bullets (roses when sworn).
        Component title = text(knight instanceof GentlemanKnightEntity k && k.chosen()
                ? "hud.boss_chosen" : "hud.boss");
        float titleW = WarpDraw.width(font, title, 1f);
        float bullet = titleW * 0.5f + 9;
        if (sworn) {
            rose(p, cx - bullet, 8.5f, 2.8f, expand);
            rose(p, cx + bullet, 8.5f, 2.8f, expand);
        } else {
            p.diamond(cx - bullet, 8.5f, 1.6f, 2.2f, 0, GOLD, 0.9f * expand);
            p.diamond(cx + bullet, 8.5f, 1.6f, 2.2f, 0, GOLD, 0.9f * expand);
        }
        p.line(cx - bullet - 5, 8.5f, cx - bullet - 40, 8.5f, 0.6f, GOLD, 0.6f * expand, GOLD, 0f);
        p.line(cx + bullet + 5, 8.5f, cx + bullet + 40, 8.5f, 0.6f, GOLD, 0.6f * expand, GOLD, 0f);

        // The revives, numbers and cards wait until the plate is fully open, so none of them are
        // laid out against a half-width bar.
        if (expand >= 1f) revives(p, cx - half + 17, barY + 9, 6f);
        p.end();

        // Text over the drawing (HudPainter draws no text).
        WarpDraw.bold(g, font, title, cx - titleW * 0.5f, 4, 1f,
                WarpDraw.argb(sworn ? 0xF0A8B4 : PALE_GOLD, expand), true, 0f);
        if (knight != null && expand >= 1f) {
            String hp = Mth.m_14167_(knight.m_21223_()) + " / " + Mth.m_14167_(knight.m_21233_());
            WarpDraw.right(g, font, Component.m_237113_(hp), cx + half, barY + 5.5f, 0.75f,
                    WarpDraw.argb(PARCHMENT, 1f), true, 0f);
        }

        if (gentleman == null || expand < 1f) return;
        // The cards stack downward under the plate.
        float y = barY + 17;
        // Whether the Knight has marked this player.
        boolean mine = mc.f_91074_ != null && gentleman.skillTarget() == mc.f_91074_.m_19879_();
        // Both hint clocks below start on the rising edge, so each card teaches only once per mark
        // or sweep.
        if (mine && !wasMarked) markSeenAt = (long) now;
        wasMarked = mine;
        if (gentleman.courtRunning() && !wasCourt) courtSeenAt = (long) now;
        wasCourt = gentleman.courtRunning();
        boolean chargeShown = mine && (gentleman.move() == KnightMove.CHARGE_WINDUP
                || gentleman.move() == KnightMove.CHARGE_RUN);
        // A charge at you takes the place of the challenge card.
        if (mine && chargeShown) {
            y = chargeCard(g, font, cx, y, now) + 5;
        } else if (mine) {
            y = challengeCard(g, font, cx, y, gentleman.challengeStacks(), now) + 5;
        }
        if (trial.active()) y = trialCard(g, font, cx, y, now) + 5;
        if (gentleman.courtRunning()) y = courtCard(g, font, cx, y, gentleman, now) + 5;
        if (gentleman.move() == KnightMove.HELM) {
            y = plainCard(g, font, cx, y, "hud.helm", SILVER, now) + 5;
        }
        // The vow card shows for six seconds after the Knight is sworn.
        if (sworn && (now - swornAt) < 120f) plainCard(g, font, cx, y, "hud.vow", 0xE0707C, now);
    }

    /** A card's title plate with its hint line. Returns the y to stack the next card under. */
    private static float heading(GuiGraphics g, Font font, float cx, float y, Component title,
                                 Component sub, int accent, float alpha) {
        // Passing glow 1 shows the hint line in full, always.
        return heading(g, font, cx, y, title, sub, accent, alpha, 1f);
    }

    /** As above, with {@code glow} opening the hint line below the title (0 = title only). */
    private static float heading(GuiGraphics g, Font font, float cx, float y, Component title,
                                 Component sub, int accent, float alpha, float glow) {
        float tw = WarpDraw.width(font, title, 0.85f);
        float bloom = Mth.m_14036_(glow, 0f, 1f);
        HudPainter p = HudPainter.begin(g, false);
        // The shade widens to cover the hint line only as far as the hint is showing.
        p.glow(cx, y + 4 + 5 * bloom, Math.max(tw, WarpDraw.width(font, sub, 0.7f) * bloom) * 0.5f + 26,
                9 + 5 * bloom, INK, 0.42f * alpha, 0f);
        p.line(cx - tw * 0.5f - 5, y + 3.6f, cx - tw * 0.5f - 30, y + 3.6f, 0.6f, accent, 0.8f * alpha, accent, 0f);
        p.line(cx + tw * 0.5f + 5, y + 3.6f, cx + tw * 0.5f + 30, y + 3.6f, 0.6f, accent, 0.8f * alpha, accent, 0f);
        p.diamond(cx - tw * 0.5f - 3.5f, y + 3.6f, 1.1f, 1.5f, 0, accent, alpha);
        p.diamond(cx + tw * 0.5f + 3.5f, y + 3.6f, 1.1f, 1.5f, 0, accent, alpha);
        p.end();
        WarpDraw.bold(g, font, title, cx - tw * 0.5f, y, 0.85f, WarpDraw.argb(accent, alpha), true, 0f);
        // The hint line, while it is still showing.
        if (bloom > 0.02f) {
            WarpDraw.centered(g, font, sub, cx, y + 9.5f, 0.7f, WarpDraw.argb(0xCFC4AE, alpha * bloom), true, 0f);
        }
        // Returns between y + 8 (title only) and y + 16 (full hint).
        return y + 8 + 8 * bloom;
    }

    /** How much of a card's hint line is showing: it teaches once, then the title stands alone. */
    private static float hint(float sinceSeen) {
        // Full until HINT_TICKS, then fades out over 20 ticks. For example, 150 ticks after being
        // seen gives 0.5, and 160 or more gives 0.
        return 1f - Mth.m_14036_((sinceSeen - HINT_TICKS) / 20f, 0f, 1f);
    }

    /** A card with nothing to draw beneath it (the Helm, the vow): just the plate. */
    private static float plainCard(GuiGraphics g, Font font, float cx, float y, String key,
                                   int accent, float seen) {
        // The seen time is not used here: plain cards always show their hint in full.
        return heading(g, font, cx, y, text(key), text(key + ".hint"), accent, 1f);
    }

    /** The Knight's charge at you: a pulsing crosshair under the title. */
    private static float chargeCard(GuiGraphics g, Font font, float cx, float y, float gameTime) {
        // The pulse runs from 0 to 1. The ring is widest when the pulse is lowest.
        float pulse = 0.5f + 0.5f * Mth.m_14031_(gameTime * 0.5f);
        float bottom = heading(g, font, cx, y, text("hud.charge"), text("hud.charge.hint"),
                0xFF6A5A, 0.8f + 0.2f * pulse);
        HudPainter p = HudPainter.begin(g, false);
        float by = bottom + 5;
        float r = 4.5f + 1.5f * (1f - pulse); // breathes with the pulse
        p.circle(cx, by, r, 0.8f, 0xFF5A4A, 0.9f);
        p.line(cx - r - 3, by, cx - r + 1.5f, by, 0.8f, 0xFF5A4A, 0.9f);
        p.line(cx + r - 1.5f, by, cx + r + 3, by, 0.8f, 0xFF5A4A, 0.9f);
        p.line(cx, by - r - 3, cx, by - r + 1.5f, 0.8f, 0xFF5A4A, 0.9f);
        p.line(cx, by + r - 1.5f, cx, by + r + 3, 0.8f, 0xFF5A4A, 0.9f);
        p.disc(cx, by, 1.1f, 0xFF8A7A, 1f);
        p.end();
        // The return value clears the crosshair's lower arm.
        return by + r + 3;
    }

    /** The Knight's challenge on you: three roses, lit per stack, with the next one ringed. */
    private static float challengeCard(GuiGraphics g, Font font, float cx, float y, int stacks, float now) {
        float bottom = heading(g, font, cx, y, text("challenge"), text("challenge.hint"), 0xE0707C, 1f,
                hint(now - markSeenAt));
        HudPainter p = HudPainter.begin(g, false);
        float by = bottom + 5;
        for (int i = 0; i < 3; i++) {
            float gx = cx + (i - 1) * 13;
            // Stacks at or above 3 light every rose. At 3 or more, no slot matches i == stacks, so
            // no ring is drawn.
            boolean full = i < stacks;
            if (full) rose(p, gx, by, 3.6f, 1f);
            else {
                p.disc(gx, by, 3.4f, ROSE_DARK, 0.8f);
                p.circle(gx, by, 3.4f, 0.6f, 0x7A3A44, 0.8f);
            }
            if (i == stacks) { // the next stack
                p.circle(gx, by, 5.4f, 0.7f, ROSE, 0.45f + 0.35f * Mth.m_14031_(now * 0.3f));
            }
        }
        p.end();
        return by + 5;
    }

    /** The trial: each virtue with its holder, the time left, and your shield if you carry one. */
    private static float trialCard(GuiGraphics g, Font font, float cx, float y, float now) {
        // trial.end() is a game time in ticks, compared against the smoothed local time.
        int seconds = Math.max(0, (int) Math.ceil((trial.end() - now) / 20f));
        Component title = Component.m_237110_("gui.fantasyweapons.gentleman.hud.trial", new Object[]{seconds});
        float bottom = heading(g, font, cx, y, title, text("hud.trial.hint"), GOLD, 1f, hint(now - trialSeenAt));
        GentlemanTrial.Virtue[] virtues = GentlemanTrial.Virtue.values();
        float gap = 42;
        float row = bottom + 7;

        HudPainter p = HudPainter.begin(g, false);
        p.glow(cx, row + 8, 80, 18, INK, 0.4f, 0f);
        for (int i = 0; i < virtues.length; i++) {
            // (i - 1) × gap centres a three-entry row on cx, with one virtue on each side of the
            // middle.
            float x = cx + (i - 1) * gap;
            // The state codes are 0 for the Knight, 1 for you, 2 for an ally and 3 for nobody. The
            // colour, holder label and dimming below all key off them.
            byte s = trial.state(virtues[i]);
            int c = colour(s);
            // Unheld virtues are dimmed.
            float a = s == 3 ? 0.5f : 0.95f;
            if (s == 1) { // held by you
                p.softDisc(x, row, 0, 9, 0xFFF6D8, 0.25f);
                p.circle(x, row, 6.4f, 0.8f, 0xFFF6D8, 0.6f + 0.3f * Mth.m_14031_(now * 0.2f));
            }
            virtue(p, virtues[i], x, row, c, a, s);
        }
        // The time left, over a full minute.
        float timer = Mth.m_14036_((trial.end() - now) / 1200f, 0f, 1f);
        float by = row + 22;
        p.rect(cx - 50, by, cx + 50, by + 1, 0x2A2630, 0.8f);
        p.rect(cx - 50, by, cx - 50 + 100 * timer, by + 1, PARCHMENT, 0.8f);
        // shieldMax must be positive before dividing by it.
        boolean shield = trial.shieldMax() > 0f && trial.shield() > 0f;
        if (shield) {
            // The shield is scaled to the 100 px bar as a fraction of its maximum.
            float w = 100f * trial.shield() / trial.shieldMax();
            p.rect(cx - 50, by + 3, cx + 50, by + 5, 0x2A2630, 0.8f);
            p.rect(cx - 50, by + 3, cx - 50 + w, by + 5, 0xFFE8A0, 0.95f);
        }
        p.end();

        for (int i = 0; i < virtues.length; i++) {
            float x = cx + (i - 1) * gap;
            byte s = trial.state(virtues[i]);
            float a = s == 3 ? 0.55f : 1f;
            Component label = Component.m_237115_("gui.fantasyweapons.gentleman.virtue."
                    + virtues[i].name().toLowerCase(Locale.ROOT));
            float lw = WarpDraw.width(font, label, 0.7f);
            // Any code other than 1 to 3 is labelled as the Knight's.
            String who = switch (s) {
                case 1 -> "you";
                case 2 -> "ally";
                case 3 -> "nobody";
                default -> "knight";
            };
            Component holder = text("hud.trial.holder." + who);
            float hw = WarpDraw.width(font, holder, 0.6f);
            float lx = x - (lw + 3 + hw) * 0.5f;
            WarpDraw.text(g, font, label, lx, row + 7.5f, 0.7f, WarpDraw.argb(colour(s), a), true, 0f);
            WarpDraw.text(g, font, holder, lx + lw + 3, row + 8.3f, 0.6f, WarpDraw.argb(0xBDB2A0, a), true, 0f);
        }
        if (shield) {
            WarpDraw.right(g, font, text("hud.trial.your_shield"), cx - 53, by + 1.5f, 0.6f,
                    WarpDraw.argb(0xFFE8A0, 1f), true, 0f);
        }
        // The return value leaves room for the shield bar only when it was drawn.
        return by + (shield ? 6f : 2f);
    }

    /** A virtue's colour by holder: the Knight, you, an ally, or nobody. */
    private static int colour(byte s) {
        // Codes outside 0 to 2 all fall through to the grey used for nobody.
        return s == 0 ? GOLD : s == 1 ? 0xFFF6D8 : s == 2 ? SILVER : 0x5A5A62;
    }

    /** A virtue's icon: a shield for Oath, a sword for Valor, a flower for Constancy. */
    private static void virtue(HudPainter p, GentlemanTrial.Virtue virtue, float x, float y, int colour, float a,
                               byte s) {
        switch (virtue) {
            case OATH -> {
                float[] xs = {x - 4.2f, x + 4.2f, x + 4.2f, x, x - 4.2f};
                float[] ys = {y - 4.6f, y - 4.6f, y + 0.6f, y + 5f, y + 0.6f};
                p.polygon(xs, ys, 5, colour, a);
                p.line(x, y - 3.6f, x, y + 3.2f, 0.8f, INK, 0.5f);
                p.line(x - 3.2f, y - 1.2f, x + 3.2f, y - 1.2f, 0.8f, INK, 0.5f);
            }
            case VALOR -> {
                p.line(x, y - 5.2f, x, y + 5.2f, 1.3f, colour, a);
                p.line(x - 3f, y - 2.6f, x + 3f, y - 2.6f, 1.2f, colour, a);
                p.disc(x, y - 5.4f, 1f, colour, a);
            }
            case CONSTANCY -> {
                p.line(x, y, x, y + 5.2f, 0.9f, LEAF, a);
                p.tri(x, y + 3f, LEAF, a, x + 2.8f, y + 2f, LEAF, a, x + 1f, y + 4.2f, LEAF, a);
                // While the Knight holds Constancy, the flower is drawn deep red instead of gold.
                p.disc(x, y - 1.6f, 3.2f, s == 0 ? 0xC0283A : colour, a);
                p.circle(x, y - 1.6f, 1.6f, 0.6f, INK, 0.35f);
            }
            default -> {
            }
        }
    }

    /** The court sweep: one mark per sweep, filled once passed, and an arrow for the way the next
     *  sweep turns. */
    private static float courtCard(GuiGraphics g, Font font, float cx, float y,
                                   GentlemanKnightEntity k, float now) {
        float bottom = heading(g, font, cx, y, text("hud.court"), text("hud.court.hint"), GOLD, 1f, hint(now - courtSeenAt));

        // The partial tick is passed so the sweep progress is smooth between ticks.
        float ticks = k.courtTicks(Minecraft.m_91087_().m_91296_());
        int count = k.courtCount();
        // Count the sweeps already past; with no known count (0) the row grows one at a time.
        int passed = 0;
        // A sweep counts as passed 8 ticks after it starts. The cap of 64 bounds the loop when the
        // count is unknown (0).
        while (passed < 64 && (count == 0 || passed < count)
                && ticks >= CourtSweep.sweepStart(passed) + CourtSweep.SWEEP_TICKS) passed++;
        // With an unknown count the row shows the passed sweeps plus the one to come.
        int shown = count > 0 ? count : passed + 1;
        float gap = 10;
        float ry = bottom + 5;
        // Centres the row. For example, 4 marks with gap 10 start at cx - 15.
        float startX = cx - gap * (shown - 1) / 2f;
        float alpha = 0.55f + 0.45f * Mth.m_14031_(now * 0.35f);

        HudPainter p = HudPainter.begin(g, false);
        for (int i = 0; i < shown; i++) {
            float rx = startX + gap * i;
            // The last sweep is marked in ember, which can only happen when the count is known.
            boolean saving = count > 0 && i == count - 1; // the last sweep, in ember
            int c = saving ? EMBER : GOLD;
            if (i < passed) { // passed: filled
                p.rect(rx - 3, ry - 1.3f, rx + 3, ry + 1.3f, c, 0.95f);
            } else {
                float a = i == passed ? alpha : 0.35f;
                p.rect(rx - 3, ry - 1.3f, rx + 3, ry - 0.7f, c, a); // hollow: still to come
                p.rect(rx - 3, ry + 0.7f, rx + 3, ry + 1.3f, c, a);
            }
        }
        // Which way the next sweep turns.
        if (count == 0 || passed < count) {
            int dir = CourtSweep.direction(k.courtAngle(), passed);
            // The arrow sits 11 px past the last mark.
            float endX = startX + gap * (shown - 1) + 11;
            turn(p, endX, ry, 3.6f, dir, GOLD, 0.6f + 0.4f * alpha);
        }
        p.end();
        return ry + 5;
    }

    /** The sweep trace: an arc and its arrowhead, pointing the way the sweep will swing. */
    private static void turn(HudPainter p, float cx, float cy, float r, int dir, int rgb, float alpha) {
        double a0 = -Math.PI / 2;
        // A three-quarter arc starting at the top. dir's sign picks which way it turns, and its
        // size scales the sweep.
        double a1 = a0 + dir * Math.PI * 1.5;
        p.ring(cx, cy, r, 0.9f, a0, a1, rgb, alpha);

        // The arrowhead: a wedge at the arc's end, pointing along the travel.
        float tx = cx + r * (float) Math.cos(a1), ty = cy + r * (float) Math.sin(a1);
        // The unit tangent at the arc's end, flipped by dir so the arrowhead points along the
        // travel.
        float tx2 = (float) -Math.sin(a1) * dir, ty2 = (float) Math.cos(a1) * dir;
        // The unit radial at the arc's end, used for the arrowhead's base width.
        float bx = (float) Math.cos(a1), by = (float) Math.sin(a1);
        p.tri(tx + tx2 * 2.2f, ty + ty2 * 2.2f,
                rgb, alpha,
                tx + bx * 1.8f - tx2 * 0.6f, ty + by * 1.8f - ty2 * 0.6f,
                rgb, alpha,
                tx - bx * 1.8f - tx2 * 0.6f, ty - by * 1.8f - ty2 * 0.6f,
                rgb, alpha);
    }

    /** A small rose: two leaves, five petals and a heart. */
    private static void rose(HudPainter p, float x, float y, float r, float alpha) {
        // Two leaves first so the petals lie over them.
        p.tri(x - r * 0.3f, y + r * 0.6f, LEAF, alpha, x - r * 1.35f, y + r * 1.05f, LEAF, alpha, x - r * 0.5f, y + r * 1.2f, LEAF, alpha);
        p.tri(x + r * 0.3f, y + r * 0.6f, LEAF, alpha, x + r * 1.35f, y + r * 1.05f, LEAF, alpha, x + r * 0.5f, y + r * 1.2f, LEAF, alpha);
        for (int i = 0; i < 5; i++) {
            // Five petals 72 degrees apart, the first pointing straight up.
            double a = i * Math.PI * 2 / 5 - Math.PI / 2;
            p.disc(x + (float) Math.cos(a) * r * 0.45f, y + (float) Math.sin(a) * r * 0.45f, r * 0.6f, ROSE, alpha);
        }
        p.disc(x, y, r * 0.5f, 0xE06070, alpha);
        // The ring's line width scales with r, so the heart keeps its proportions at every size.
        p.circle(x, y, r * 0.3f, r * 0.18f, 0x6A1422, 0.8f * alpha);
    }

    private static Component text(String key) {
        return Component.m_237115_("gui.fantasyweapons.gentleman." + key);
    }
}
