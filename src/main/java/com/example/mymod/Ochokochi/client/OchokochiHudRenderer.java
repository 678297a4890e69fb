package com.example.mymod.Ochokochi.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD layer drawn above the vanilla air bubbles while an Ochokochi stomp runs
 * or its debt settles.
 *
 * Every value the HUD shows is computed once per frame into a {@link Frame};
 * the four styles only paint that snapshot. The layer fades in over the intro
 * time, eases its fills toward their targets on frame time, and fades out over
 * the outro time once it is no longer wanted.
 *
 * Each style has a solid pass followed by an additive light pass for hit,
 * kill, rage-full and lethal highlights.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OchokochiHudRenderer {

    /**
     * Style ids compared against OchokochiClientState.hudStyle(); any value other than 1, 2 or 3
     * falls through to SENSE in both switches below.
     */
    private static final int STYLE_SENSE = 0;
    private static final int STYLE_HUNTING_SCAR = 1;
    private static final int STYLE_BLOOD_PACT = 2;
    private static final int STYLE_BEAST_RITE = 3;

    /**
     * Durations in System.nanoTime units, e.g. 320_000_000 ns is a 0.32 s fade-in and 480_000_000
     * ns a 0.48 s fade-out.
     */
    private static final long INTRO_NANOS = 320_000_000L;
    private static final long OUTRO_NANOS = 480_000_000L;
    private static final long HIT_NANOS = 280_000_000L;
    private static final long KILL_NANOS = 420_000_000L;
    private static final long RAGE_FULL_NANOS = 700_000_000L;
    private static final long BITE_NANOS = 380_000_000L;

    // ── Palette ────────────────────────────────────────────────────────

    private static final int BONE = 0xE9E1CD;
    private static final int AMBER = 0xF0AE47;
    private static final int EMBER = 0xDD5A2C;
    private static final int BLOOD = 0xA8182A;
    private static final int DEEP = 0x4B0710;
    private static final int LETHAL = 0xFF3B2E;
    private static final int RAGE_DIM = 0x1F3A26;
    private static final int RAGE = 0x7EEA6A;
    private static final int RAGE_HI = 0xC9FFB0;
    private static final int SCAR = 0x93B08C;
    private static final int INK = 0x0C0A08;

    /**
     * Render-thread state that carries over between frames; shown stays true through the outro
     * after the HUD stops being wanted.
     */
    private static boolean shown;
    private static long introStart;
    private static long lastWanted;
    private static long lastFrame;
    private static float shownDebt;
    private static float shownRaw;
    private static float shownRage;
    private static int style;

    private OchokochiHudRenderer() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "ochokochi_ledger",
                OchokochiHudRenderer::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width,
                               int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            // Dropping shown here makes the next appearance replay the intro from zero instead of
            // resuming a stale fade.
            shown = false;
            return;
        }

        long nowNanos = System.nanoTime();
        float worldTick = minecraft.f_91073_.m_46467_() + partialTick;
        OchokochiClientState.Stomp stomp = OchokochiClientState.localStomp();
        int phase = stomp == null ? 0 : stomp.phase(worldTick);
        boolean stomping = phase != 0;
        boolean settling = OchokochiClientState.settling();
        boolean wanted = (stomping || settling) && player.m_6084_();
        if (wanted) {
            // First wanted frame after being hidden: the intro clock restarts and every eased
            // value starts from empty, so fills sweep in rather than pop.
            if (!shown) {
                shown = true;
                introStart = nowNanos;
                shownDebt = 0f;
                shownRaw = 0f;
                shownRage = 0f;
            }
            // Refreshed on every wanted frame; the outro is timed from the last such frame.
            lastWanted = nowNanos;
            style = OchokochiClientState.hudStyle();
        } else if (shown && nowNanos - lastWanted > OUTRO_NANOS) {
            shown = false;
        }

        // Returning here also skips the lastFrame update, so the first drawn frame after a gap
        // sees a large delta; the 0.05 s clamp on smoothing keeps that from snapping the fills.
        if (!shown || minecraft.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        // Displayed values ease toward their targets on frame time rather than
        // jumping with each server update.
        float smoothing = Mth.m_14036_((nowNanos - lastFrame) / 1.0e9f, 0f, 0.05f);
        // Set only on frames that actually draw, so smoothing measures time between drawn frames.
        lastFrame = nowNanos;
        // Floored at 1 so the ratios below never divide by zero; debt and toll become fractions of
        // this sum, where 1.0 means the whole amount.
        float maxHealth = Math.max(1f, player.m_21223_() + player.m_6103_());

        if (wanted) {
            float debtTarget = OchokochiClientState.toll() / maxHealth;
            // Raw debt is never shown below the toll, so the raw band only ever extends past the
            // toll fill.
            float rawTarget = Math.max(debtTarget, OchokochiClientState.debt() / maxHealth);
            // The smaller time constant when rising makes the toll climb quickly and drain slowly.
            // At a clamped 0.05 s step a rise covers 1 - e^(-0.05/0.07), about 51% of the gap, and
            // a fall about 27%.
            shownDebt = approach(shownDebt, debtTarget, smoothing, debtTarget > shownDebt ? 0.07f : 0.16f);
            shownRaw = approach(shownRaw, rawTarget, smoothing, 0.12f);
            shownRage = approach(shownRage, OchokochiClientState.rageRatio(), smoothing, 0.14f);
        }

        // Cubic ease-out of the intro fraction: 0 at introStart, 1 after 0.32 s; half way in time
        // it is already 0.875.
        float intro = easeOut(Mth.m_14036_((nowNanos - introStart) / (float) INTRO_NANOS, 0f, 1f));
        // Smoothstep fade from 1 down to 0 over the 0.48 s after the last wanted frame; fixed at 1
        // while wanted.
        float outro = wanted ? 1f : 1f - smooth(Mth.m_14036_(
                (nowNanos - lastWanted) / (float) OUTRO_NANOS, 0f, 1f));
        float progress = 0f;
        // Default charge/strike split, used only when no stomp is running; the styles read split
        // only while stomping.
        float split = 0.6f;
        if (stomp != null && stomping) {
            progress = Mth.m_14036_(stomp.elapsed(worldTick) / stomp.totalTicks(), 0f, 1f);
            // Charge share of the stomp, e.g. 12 charge ticks of 20 total gives 0.6.
            split = (float) stomp.chargeTicks() / stomp.totalTicks();
        }
        float settleTicks = OchokochiClientState.settleRemaining(partialTick);
        // One bite per 10 ticks, rounded up and capped at the twelve dots drawn: 35 ticks left
        // gives 4 lit dots, 121 or more gives 12.
        int bitesLeft = settling ? Mth.m_14045_(Mth.m_14167_(settleTicks / 10f), 0, 12) : 0;
        // Alpha reaches full while the intro is only about 0.71 complete, so the art is opaque
        // before it finishes growing.
        float alpha = Mth.m_14036_(intro * 1.4f, 0f, 1f) * outro;

        // top is 0 here and set once artHeight is known. Debt and raw are capped at 1.35 so a
        // large overflow cannot stretch the art, and time wraps every 60 s to keep its float
        // precision.
        Frame frame = new Frame(
                width / 2f, 0f, alpha, intro,
                Math.min(shownDebt, 1.35f), Math.min(shownRaw, 1.35f),
                Mth.m_14036_(shownRage, 0f, 1f),
                stomping, settling && !stomping, phase, progress, split, bitesLeft,
                pulse(nowNanos, OchokochiClientState.hitAt(), HIT_NANOS),
                pulse(nowNanos, OchokochiClientState.killAt(), KILL_NANOS),
                pulse(nowNanos, OchokochiClientState.rageFullAt(), RAGE_FULL_NANOS),
                pulse(nowNanos, OchokochiClientState.biteAt(), BITE_NANOS),
                (nowNanos % 60_000_000_000L) / 1.0e9f,
                shownDebt >= 0.995f);

        // Heights of each style's art in GUI pixels; they set both where the art sits and how much
        // HUD height it claims.
        float artHeight = switch (style) {
            case STYLE_HUNTING_SCAR -> 24f;
            case STYLE_BLOOD_PACT -> 24f;
            case STYLE_BEAST_RITE -> 42f;
            default -> 16f;
        };
        // Sits above whichever side's stack of vanilla bars is taller, so it never overlaps
        // hearts, food or air.
        int base = Math.max(gui.leftHeight, gui.rightHeight);
        float top = height - base - artHeight - 1f;
        frame = frame.at(top);

        switch (style) {
            case STYLE_HUNTING_SCAR -> drawHuntingScar(graphics, frame);
            case STYLE_BLOOD_PACT -> drawBloodPact(graphics, frame);
            case STYLE_BEAST_RITE -> drawBeastRite(graphics, frame);
            default -> drawSense(graphics, frame);
        }

        // Claims the art height plus a 2px gap on both sides; max keeps an overlay that already
        // went higher from being pulled down.
        int claimed = Math.round(base + artHeight + 2f);
        gui.leftHeight = Math.max(gui.leftHeight, claimed);
        gui.rightHeight = Math.max(gui.rightHeight, claimed);
    }

    // ── SENSE — a single ledger track ──────────────────────────────────

    private static void drawSense(GuiGraphics graphics, Frame f) {
        float alpha = f.alpha;
        float x0 = f.cx - 76f, x1 = f.cx + 76f;
        float tx0 = x0 + 11f, tx1 = x1 - 11f;
        float w = tx1 - tx0;
        float y0 = f.top + 7f;
        float y1 = f.top + 10.5f;
        float yMid = (y0 + y1) * 0.5f;
        float length = f.intro;
        // Both ends scale with intro, so the fills grow out along the track together with it.
        float fillEnd = tx0 + w * Math.min(f.debt, 1f) * length;
        float rawEnd = tx0 + w * Math.min(f.raw, 1f) * length;
        int debtColor = f.lethal ? DEEP : debtColor(f.debt);

        // Solid pass: backdrop, track and fills.
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(x0 + 4f, f.top + 3.5f, x1 - 4f, f.top + 13.5f, 3.5f, 0x000000, 0.3f * alpha);
        p.rectV(tx0, y0, tx1, y1, 0x201C18, 0.94f * alpha, 0x0C0B09, 0.94f * alpha);
        p.rect(tx0, y0 - p.px, tx1, y0, 0x74695A, 0.55f * alpha); // crest hairline
        p.rect(tx0, y1, tx1, y1 + p.px, 0x000000, 0.55f * alpha); // grounding shadow

        // Raw debt beyond the current toll: a faint band with diagonal hatching.
        if (rawEnd > fillEnd + 0.25f) {
            p.rect(fillEnd, y0, rawEnd, y1, 0x33663B, 0.42f * alpha);
            float stepX = 2.5f;
            // Hatch cells snap to a fixed 2.5px grid rather than starting at fillEnd, so the
            // pattern stays still while the fill edge moves over it.
            float start = (float) Math.floor(fillEnd / stepX) * stepX;
            for (float ix = start; ix < rawEnd; ix += stepX) {
                // Each slash is clipped to the band; slivers under 0.3px are skipped.
                float lx0 = Math.max(ix, fillEnd), lx1 = Math.min(ix + 1.8f, rawEnd);
                if (lx1 - lx0 < 0.3f) continue;
                // The slash climbs from the bottom to the top edge over 1.8px; the endpoints are
                // recomputed from the clipped x so cut slashes keep the same slope.
                float ay = y1 - (lx0 - ix) / 1.8f * (y1 - y0);
                float by = y1 - (lx1 - ix) / 1.8f * (y1 - y0);
                p.line(lx0, ay, lx1, by, p.px * 1.4f, 0x9BEB86, 0.55f * alpha);
            }
        }

        // Current toll fill with a bright top edge and leading cap.
        if (fillEnd > tx0 + 0.2f) {
            p.rectV(tx0, y0, fillEnd, y1,
                    OchokochiGuiPainter.blend(debtColor, 0xFFFFFF, 0.16f), alpha,
                    OchokochiGuiPainter.blend(debtColor, 0x000000, 0.28f), alpha);
            p.rect(tx0, y0, fillEnd, y0 + p.px, OchokochiGuiPainter.blend(debtColor, 0xFFF4DE, 0.55f), 0.7f * alpha);
            // Leading cap is 1.5 device pixels wide and overhangs the track by 1px top and bottom.
            p.rect(fillEnd - p.px * 1.5f, y0 - 1f, fillEnd, y1 + 1f,
                    OchokochiGuiPainter.blend(debtColor, 0xFFFFFF, 0.55f), 0.9f * alpha);
        }

        // Quarter ticks, then the end mark (a diamond when lethal).
        float tickBottom = y1;
        for (int i = 1; i < 4; i++) {
            float tick = tx0 + w * i / 4f;
            p.rect(tick - p.px * 0.5f, y0, tick + p.px * 0.5f, tickBottom, 0x000000, 0.42f * alpha);
        }
        if (f.lethal) {
            diamond(p, tx1, yMid, 3.4f, 0x2A0508, alpha);
            diamond(p, tx1, yMid, 2.2f, LETHAL, alpha);
        } else {
            p.line(tx1, y0 - 2.2f, tx1, y1 + 2.2f, p.px * 2f, 0xD8CEB8, 0.85f * alpha);
        }

        // Rage bars grow inward from both ends under the track.
        float gaugeWidth = w * 0.5f * f.rage * length;
        int gaugeColor = OchokochiGuiPainter.blend(RAGE_DIM, RAGE, 0.35f + 0.65f * f.rage);
        if (gaugeWidth > 0.2f) {
            p.rect(tx0, y1 + 2.2f, tx0 + gaugeWidth, y1 + 3.2f, gaugeColor, 0.9f * alpha);
            p.rect(tx1 - gaugeWidth, y1 + 2.2f, tx1, y1 + 3.2f, gaugeColor, 0.9f * alpha);
        }
        int rageCap = OchokochiGuiPainter.blend(0x2C4A33, RAGE_HI, f.rage);
        chevron(p, tx0 - 5.5f, yMid, -1, rageCap, (0.55f + 0.45f * f.rage) * alpha);
        chevron(p, tx1 + 5.5f, yMid, 1, rageCap, (0.55f + 0.45f * f.rage) * alpha);

        // Stomp timeline above the track.
        timeline(p, f, tx0, tx1, y0 - 3.2f, alpha);

        // Bite drop falling from the fill's end.
        if (f.bite > 0f && fillEnd > tx0) {
            // drop runs 0 to 1 as the bite pulse decays, moving the drop 6px down while it fades
            // out.
            float drop = 1f - f.bite;
            p.disc(fillEnd - 0.5f, y1 + 1.5f + drop * 6f, 1.1f, BLOOD, f.bite * alpha);
        }
        p.end();

        // Additive light pass.
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        g.glow(fillEnd, yMid, 7f, 0xFFD9A0, 0.55f * f.hit * alpha);
        // Kill flash sits at the far end of whatever is filled, raw or toll.
        g.glow(Math.max(rawEnd, fillEnd), yMid, 6f, RAGE, 0.5f * f.kill * alpha);
        g.glow(tx0 - 5.5f, yMid, 9f, RAGE, 0.6f * f.rageFull * alpha);
        g.glow(tx1 + 5.5f, yMid, 9f, RAGE, 0.6f * f.rageFull * alpha);
        if (f.lethal) {
            g.glow(tx1, yMid, 8f, LETHAL, (0.26f + 0.12f * breath(f.time, 1.1f)) * alpha);
        }
        g.end();
    }

    // ── HUNTING SCAR — three claw wounds ───────────────────────────────

    private static void drawHuntingScar(GuiGraphics graphics, Frame f) {
        float alpha = f.alpha;
        int samples = 26;
        float[][] sx = new float[3][samples];
        float[][] sy = new float[3][samples];
        for (int k = 0; k < 3; k++) {
            // Each claw sits 5.2px below the previous one and is shifted right, giving a slanted
            // rake.
            float x0 = f.cx - 60f + k * 5;
            float y0 = f.top + 5.5f + k * 5.2f;
            float x1 = f.cx + 57f + k * 3;
            float y1 = f.top + 8.5f + k * 5.2f;
            for (int i = 0; i < samples; i++) {
                float t = i / (float) (samples - 1);
                sx[k][i] = Mth.m_14179_(t, x0, x1);
                // The parabola is 0 at both ends and bows up by 2px in the middle (8 × 0.25).
                sy[k][i] = Mth.m_14179_(t, y0, y1) - 8f * t * (1f - t); // dragged claw arc
            }
        }

        // Wound colour follows the debt, dark red when lethal.
        int scar = f.lethal ? 0x7A0C16 : debtColor(f.debt);

        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(f.cx - 66f, f.top + 3f, f.cx + 66f, f.top + 19f, 4f, 0x000000, 0.26f * alpha);
        for (int k = 0; k < 3; k++) {
            // Claws reveal one after another; each one holds a third of the debt.
            float emerge = Mth.m_14036_(f.intro * 1.5f - k * 0.25f, 0f, 1f);
            // Debt is split into thirds across the claws: debt 0.5 gives depths 1, 0.5 and 0.
            float depth = Mth.m_14036_(f.debt * 3f - k, 0f, 1f);
            float raw = Mth.m_14036_(f.raw * 3f - k, 0f, 1f);
            clawStroke(p, sx[k], sy[k], samples, 0f, emerge, 0.55f, 0xD8CDB7, 0.24f * alpha, false);
            if (raw > depth + 0.01f)
                clawStroke(p, sx[k], sy[k], samples, depth, raw, 0.95f, SCAR, 0.62f * alpha, false);
            if (depth > 0.005f) {
                clawStroke(p, sx[k], sy[k], samples, 0f, depth, 2f, 0x1E0508, 0.88f * alpha, true);
                clawStroke(p, sx[k], sy[k], samples, 0f, depth, 1.05f, scar, alpha, true);
                // Thin highlight just above each wound.
                float[] ex = sx[k], ey = sy[k];
                // The highlight works on a copy so the shared claw path stays unshifted for later
                // lookups.
                float[] sy2 = ey.clone();
                for (int i = 0; i < samples; i++) sy2[i] -= 1.1f;
                clawStroke(p, ex, sy2, samples, 0f, depth, 0.32f, f.lethal ? 0xFF6A50 : 0xFFD6A8, 0.38f * alpha, true);
            }
        }
        // Fangs on both sides light up with rage.
        fang(p, f.cx - 71f, f.top + 3.5f, -1, f.rage * f.intro, alpha);
        fang(p, f.cx + 71f, f.top + 3.5f, 1, f.rage * f.intro, alpha);
        timeline(p, f, f.cx - 58f, f.cx + 58f, f.top + 21.5f, alpha);
        // Bite drop falling from the wound's open end.
        float[] head = openHead(sx, sy, samples, f.debt);
        if (f.bite > 0f && head != null) {
            p.disc(head[0], head[1] + 1.8f + (1f - f.bite) * 6f, 1.1f, BLOOD, f.bite * alpha);
        }
        p.end();

        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        if (f.lethal) {
            // Wide red glow behind the claws.
            g.glow(f.cx, f.top + 11f, 70f, 11f, 0x8A1016, (0.2f + 0.08f * breath(f.time, 1f)) * alpha, 0f);
        }
        if (head != null) g.glow(head[0], head[1], 6f, 0xFFB070, 0.5f * f.hit * alpha);
        if (f.kill > 0f) {
            float[] scabHead = openHead(sx, sy, samples, f.raw);
            if (scabHead != null) g.glow(scabHead[0], scabHead[1], 6f, RAGE, 0.5f * f.kill * alpha);
        }
        if (f.rageFull > 0f) {
            // As the pulse fades from 1 to 0, etch runs 0 to 1, so the glow travels from each
            // claw's start to its end.
            float etch = 1f - f.rageFull;
            for (int k = 0; k < 3; k++) {
                int idx = Mth.m_14045_(Math.round(etch * (samples - 1)), 0, samples - 1);
                g.glow(sx[k][idx], sy[k][idx], 5f, RAGE, 0.75f * f.rageFull * alpha);
            }
            g.glow(f.cx - 71f, f.top + 9f, 8f, RAGE, 0.5f * f.rageFull * alpha);
            g.glow(f.cx + 71f, f.top + 9f, 8f, RAGE, 0.5f * f.rageFull * alpha);
        }
        g.end();
    }

    /**
     * Strokes the part of a claw path between {@code fromU} and {@code toU},
     * tapered toward both ends of the path. {@code bloody} also narrows the
     * leading end of the stretch.
     */
    private static void clawStroke(OchokochiGuiPainter p, float[] sx, float[] sy, int samples,
                                   float fromU, float toU, float maxWidth, int color, float alpha,
                                   boolean bloody) {
        if (toU - fromU < 0.004f) return;
        // Resolution follows the span covered: a full claw of 26 samples gets 27 points, a tiny
        // stretch at least 2.
        int count = Math.max(2, Math.round((toU - fromU) * (samples - 1)) + 2);
        float[] x = new float[count], y = new float[count], width = new float[count], a = new float[count];
        for (int i = 0; i < count; i++) {
            float u = i / (float) (count - 1);
            float path = Mth.m_14179_(u, fromU, toU);
            float f = path * (samples - 1);
            // The segment is capped at samples - 2 so path = 1 lands on the last segment with
            // local = 1 instead of reading past the array.
            int seg = Math.min(samples - 2, (int) f);
            float local = f - seg;
            x[i] = Mth.m_14179_(local, sx[seg], sx[seg + 1]);
            y[i] = Mth.m_14179_(local, sy[seg], sy[seg + 1]);
            // Zero at both ends of the whole path, not of the stretch; the 0.55 power widens the
            // middle, and the 0.2 floor below keeps the ends visible.
            float taper = (float) Math.pow(Math.max(0f, Mth.m_14031_(3.1415927f * path)), 0.55f);
            // Width tapers toward the stretch's leading end (u near 1) down to 12% there; short
            // stretches stay thinner overall since the term scales with their length.
            float tear = bloody ? Mth.m_14036_((1f - u) * (toU - fromU) * 9f + 0.12f, 0f, 1f) : 1f;
            width[i] = Math.max(0.2f, maxWidth * taper * tear);
            a[i] = alpha;
        }
        p.stroke(x, y, width, OchokochiGuiPainter.fill(count, color), a, count);
    }

    /** Point at the open end of the wounds for the given amount, or null when nothing is open. */
    private static float[] openHead(float[][] sx, float[][] sy, int samples, float debt) {
        if (debt <= 0.005f) return null;
        // Picks the claw whose third holds the debt: debt 0.5 gives claw 1 at amount 0.5, index
        // round(12.5) = 13. Debt above 1 stays at the end of the third claw.
        int claw = Mth.m_14045_((int) Math.ceil(Math.min(debt, 1f) * 3f) - 1, 0, 2);
        float amount = Mth.m_14036_(debt * 3f - claw, 0f, 1f);
        int idx = Mth.m_14045_(Math.round(amount * (samples - 1)), 0, samples - 1);
        return new float[]{sx[claw][idx], sy[claw][idx]};
    }

    /**
     * A fang hanging from (rootX, rootY): a tapered, outlined stroke lit from
     * the root toward the tip as {@code rage} rises. {@code side} mirrors the
     * curve.
     */
    private static void fang(OchokochiGuiPainter p, float rootX, float rootY, int side,
                             float rage, float alpha) {
        int samples = 12;
        float[] x = new float[samples], y = new float[samples];
        float[] width = new float[samples], outline = new float[samples], a = new float[samples];
        int[] color = new int[samples];
        for (int i = 0; i < samples; i++) {
            float t = i / (float) (samples - 1);
            x[i] = rootX + side * (2.2f * Mth.m_14031_(t * 3.1415927f * 0.9f)) - side * t * 2.4f;
            y[i] = rootY + t * 13f;
            width[i] = Mth.m_14179_(t, 2.5f, 0.35f);
            outline[i] = width[i] + 0.8f;
            a[i] = alpha;
            float lit = Mth.m_14036_((rage - t) * 6f, 0f, 1f);
            color[i] = OchokochiGuiPainter.blend(0x4B4337, OchokochiGuiPainter.blend(RAGE, RAGE_HI, t), lit);
        }
        p.stroke(x, y, outline, OchokochiGuiPainter.fill(samples, INK), OchokochiGuiPainter.fill(samples, 0.85f * alpha), samples);
        p.stroke(x, y, width, color, a, samples);
    }

    // ── BLOOD PACT — a vial filling from both ends ─────────────────────

    private static void drawBloodPact(GuiGraphics graphics, Frame f) {
        float alpha = f.alpha;
        float y = f.top + 13f;
        // The vial grows from 35% to full length with the intro: half-length 28px at start, 80px
        // at the end.
        float half = 80f * (0.35f + 0.65f * f.intro);
        float inner = half - 4f;            // inner channel half-length
        float mouth = 6.5f;                 // gap kept clear around the seal
        // Liquid fills from each end toward the seal but stops mouth px short of the centre.
        float reach = inner - mouth;
        float fillReach = reach * Math.min(f.debt, 1f);
        float rawReach = reach * Math.min(f.raw, 1f);
        int liquid = f.lethal ? 0x3E070D : pactColor(f.debt);

        // Solid pass: shadow, three nested capsules, then liquid from both ends inward.
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(f.cx - half - 2f, y - 9f, f.cx + half + 2f, y + 7f, 4f, 0x000000, 0.28f * alpha);
        capsule(p, f.cx, y, half + 0.9f, 5.0f, 0x8C6B3E, alpha); // gilt rim
        capsule(p, f.cx, y, half, 4.1f, 0x1A120E, alpha);
        capsule(p, f.cx, y, inner, 2.7f, 0x070404, alpha);
        for (int side = -1; side <= 1; side += 2) {
            float end = f.cx + side * inner;
            // Raw debt beyond the toll as a faint band.
            if (rawReach > fillReach + 0.3f) {
                // r0 is the toll front and r1 the raw front; min/max makes the rectangle valid on
                // either side.
                float r0 = end - side * fillReach, r1 = end - side * rawReach;
                p.rect(Math.min(r0, r1), y - 2.3f, Math.max(r0, r1), y + 2.3f, 0x6FD07A, 0.26f * alpha);
            }
            // Toll liquid with a rounded front.
            if (fillReach > 0.2f) {
                float front = end - side * fillReach;
                p.rectV(Math.min(end, front), y - 2.3f, Math.max(end, front), y + 2.3f,
                        OchokochiGuiPainter.blend(liquid, 0xFFFFFF, 0.12f), alpha,
                        OchokochiGuiPainter.blend(liquid, 0x000000, 0.30f), alpha);
                p.disc(front, y, 2.3f, OchokochiGuiPainter.blend(liquid, 0xFFFFFF, 0.06f), alpha);
                // Moving sheen along the liquid's top.
                for (float cx = 0f; cx < fillReach; cx += 3f) {
                    // The phase is multiplied by side, so the sheen on the two halves runs in
                    // mirrored directions.
                    float x = end - side * cx, sheen = 0.18f + 0.2f * Mth.m_14031_(cx * 0.35f - f.time * 3.2f * side);
                    p.rect(x - 1.5f, y - 2f, x + 1.5f, y - 2f + p.px * 1.5f,
                            0xFFE6C0, Math.max(0f, sheen) * alpha);
                }
            }
        }
        // Seal at the centre; its core warms toward amber as the debt passes 60%.
        int mark = f.lethal ? LETHAL : OchokochiGuiPainter.blend(0x3A2618, AMBER, Mth.m_14036_((f.debt - 0.6f) / 0.4f, 0f, 1f));
        diamond(p, f.cx, y, 7f, 0x9C7A45, alpha);
        diamond(p, f.cx, y, 5.6f, 0x1A0F0C, alpha);
        diamond(p, f.cx, y, 2.2f, mark, alpha);

        // Three runes per side above the vial light up with rage.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                // Rage in thirds per rune: rage 0.5 lights the outer rune fully, the middle one
                // halfway, the inner not at all.
                float lit = Mth.m_14036_(f.rage * 3f - i, 0f, 1f);
                // Rune spacing scales by the same intro factor as the vial, so the runes stay over
                // it while it grows.
                float dx = f.cx + side * (64 - i * 20) * (0.35f + 0.65f * f.intro);
                int orbColor = OchokochiGuiPainter.blend(0x40372B, RAGE, lit);
                rune(p, dx, f.top + 2.2f, i, side, orbColor, (0.7f + 0.3f * lit) * alpha);
            }
        }
        // Stomp progress along the rim: a bead moves inward from each end,
        // with a tick where the charge ends.
        float trussY = y - 5.3f;
        if (f.stomping) {
            float grown = inner * f.progress;
            for (int side = -1; side <= 1; side += 2) {
                float end = f.cx + side * inner;
                float tip = end - side * grown;
                p.line(end, trussY, tip, trussY, p.px * 1.6f, 0x4E3C28, 0.8f * alpha);
                p.line(tip, trussY, f.cx + side * mouth, trussY, p.px * 1.6f, 0xE8C888, 0.9f * alpha);
                // The charge tick is measured from the end, matching the direction the bead moves.
                float mouthX = end - side * inner * f.split;
                p.line(mouthX, trussY - 1.4f, mouthX, trussY + 0.6f, p.px * 1.6f, 0xE8C888, 0.8f * alpha);
                p.disc(tip, trussY, 1.2f, f.phase == 2 ? AMBER : BONE, alpha);
            }
        } else if (f.settling) {
            // Twelve bite dots alternating sides; the lit ones are the bites still left.
            int total = 12;
            for (int i = 0; i < total; i++) {
                int side = (i & 1) == 0 ? -1 : 1;
                // Even indices go left and odd right, two dots per step.
                int step = i / 2; // 0..5 from far end to near
                float cx = f.cx + side * (inner - 3f - step * (inner - mouth - 3f) / 6f);
                // The highest indices, nearest the seal, stay lit longest; as bites run out the
                // dots darken from the far ends inward.
                boolean spent = i >= total - f.bitesLeft;
                p.disc(cx, trussY, 0.9f, spent ? BLOOD : 0x3A2A20, alpha);
            }
        }
        if (f.bite > 0f) p.disc(f.cx, y + 7.5f + (1f - f.bite) * 6f, 1.2f, BLOOD, f.bite * alpha);
        p.end();

        // Light pass: rune glows, hit and kill flashes at the liquid fronts, lethal seal glow.
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                float lit = Mth.m_14036_(f.rage * 3f - i, 0f, 1f);
                float dx = f.cx + side * (64 - i * 20) * (0.35f + 0.65f * f.intro);
                g.glow(dx, f.top + 5f, 5f, RAGE, (0.28f * lit + 0.5f * f.rageFull) * alpha);
            }
            g.glow(f.cx + side * (inner - fillReach), y, 6f, 0xFFB070, 0.5f * f.hit * alpha);
            g.glow(f.cx + side * (inner - rawReach), y, 5f, RAGE, 0.45f * f.kill * alpha);
        }
        if (f.lethal) {
            g.glow(f.cx, y, 11f, LETHAL, (0.32f + 0.14f * breath(f.time, 1.1f)) * alpha);
        }
        g.end();
    }

    /** A horizontal stadium with rounded ends. */
    private static void capsule(OchokochiGuiPainter p, float cx, float cy, float half,
                                float radius, int color, float alpha) {
        int steps = 10;
        float[] x = new float[steps * 2 + 2], py = new float[steps * 2 + 2];
        int n = 0;
        // Floored at 0 so a capsule shorter than its radius collapses to a disc instead of
        // inverting.
        float bodyHalf = Math.max(0f, half - radius);
        // The two half-circles are emitted in one winding order so the points form a single convex
        // outline, 22 points for 10 steps.
        for (int i = 0; i <= steps; i++) { // right end, top to bottom
            double ang = -Math.PI / 2 + Math.PI * i / steps;
            x[n] = cx + bodyHalf + radius * (float) Math.cos(ang);
            py[n++] = cy + radius * (float) Math.sin(ang);
        }
        for (int i = 0; i <= steps; i++) { // left end, bottom to top
            double ang = Math.PI / 2 + Math.PI * i / steps;
            x[n] = cx - bodyHalf + radius * (float) Math.cos(ang);
            py[n++] = cy + radius * (float) Math.sin(ang);
        }
        p.polygon(x, py, n, color, alpha);
    }

    /** A small rune glyph of the given kind, about 6px tall; {@code side} mirrors it. */
    private static void rune(OchokochiGuiPainter p, float cx, float ty, int index, int side,
                             int color, float alpha) {
        float t = 1.05f; // stroke weight
        float xs = side;
        switch (index) {
            case 0 -> {
                p.line(cx, ty + 6f, cx, ty + 1.5f, t, color, alpha);
                p.line(cx, ty + 3.2f, cx - 2.2f * xs, ty + 0.6f, t, color, alpha);
                p.line(cx, ty + 3.2f, cx + 2.2f * xs, ty + 0.6f, t, color, alpha);
            }
            case 1 -> {
                p.line(cx - 1.2f, ty + 0.8f, cx - 1.8f, ty + 5.6f, t, color, alpha);
                p.line(cx + 1.2f, ty + 0.8f, cx + 1.8f, ty + 5.6f, t, color, alpha);
                p.line(cx - 1.8f, ty + 5.6f, cx + 1.8f, ty + 5.6f, t, color, alpha);
            }
            default -> {
                p.line(cx - 2.6f, ty + 5.6f, cx - 0.8f * xs, ty + 1f, t, color, alpha);
                p.line(cx - 0.8f * xs, ty + 1f, cx + 0.6f * xs, ty + 3.6f, t, color, alpha);
                p.line(cx + 0.6f * xs, ty + 3.6f, cx + 2.6f * xs, ty + 0.4f, t, color, alpha);
            }
        }
    }

    // ── BEAST RITE — horned skull with a basin ─────────────────────────

    /**
     * Point at {@code u} (0 root, 1 tip) along a horn: an inward spiral with a
     * shrinking, vertically squashed radius, mirrored by {@code side}.
     */
    private static float[] hornPoint(float cx, float cy, int side, float u) {
        final float startX = 6.5f, startY = -11.0f;     // root at the brow
        final float centerX = 22f, centerY = -3f;       // spiral centre
        float dx = startX - centerX, dy = startY - centerY;
        // The root sits about 17.4px from the spiral centre (offset -15.5, -8).
        float radius0 = Mth.m_14116_(dx * dx + dy * dy);
        double theta0 = Math.atan2(dy, dx);
        double theta = theta0 + 6.3 * u;                // about one full turn
        // At u = 1 the radius has shrunk to about 23% of its starting length.
        float decay = (float) Math.exp(-1.4716799999999999 * u); // radius shrinks along the spiral
        float radius = radius0 * decay;
        float flat = 0.82f;                             // vertical squash
        float px = centerX + radius * (float) Math.cos(theta);
        float py = centerY + flat * radius * (float) Math.sin(theta);
        return new float[]{cx + side * px, cy + py};    // mirror x for the left horn
    }

    /** Samples along a fully grown horn. */
    private static final int HORN_SAMPLES = 40;

    private static void drawBeastRite(GuiGraphics graphics, Frame f) {
        float a = f.alpha;
        float cx = f.cx, my = f.top + 18f;
        int bloodColor = f.lethal ? 0x5E0A14 : riteBloodColor(f.debt);
        float bowlY = my - 6.8f;

        // Solid pass.
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.glow(cx, my + 1f, 54f, 22f, 0x000000, 0.34f * a, 0f);

        // 1. Horns grow in with the intro.
        for (int side = -1; side <= 1; side += 2) horn(
                p, cx, my, side, f.intro, f.rage, a, false);

        // 2. Skull: mirrored outline, two-tone body, brow lines, eye sockets and teeth.
        float[] skullX = new float[SKULL_RIGHT.length * 2 - 2], skullY = new float[skullX.length];
        int n = 0;
        for (float[] pt : SKULL_RIGHT) { skullX[n] = cx + pt[0]; skullY[n++] = my + pt[1]; }
        for (int i = SKULL_RIGHT.length - 2; i >= 1; i--) { skullX[n] = cx - SKULL_RIGHT[i][0]; skullY[n++] = my + SKULL_RIGHT[i][1]; }
        // Skull fades in between intro 0.125 and 0.75, after the horns have started growing.
        float flesh = Mth.m_14036_(f.intro * 1.6f - 0.2f, 0f, 1f) * a;
        float[] rimX = new float[n + 1], rimY = new float[n + 1];
        System.arraycopy(skullX, 0, rimX, 0, n); System.arraycopy(skullY, 0, rimY, 0, n);
        // The first point is repeated so the outline stroke closes; the fill uses only the first n
        // points.
        rimX[n] = skullX[0]; rimY[n] = skullY[0];
        p.stroke(rimX, rimY, OchokochiGuiPainter.fill(n + 1, 1.2f),
                OchokochiGuiPainter.fill(n + 1, 0x16110C),
                OchokochiGuiPainter.fill(n + 1, 0.92f * flesh), n + 1);
        p.polygonV(skullX, skullY, n, 0xDED4BC, flesh, 0x8A7F69, flesh, my - 14f, my + 17f);
        p.line(cx, my - 1.8f, cx, my + 11.5f, 0.6f, 0x5B4F3F, 0.55f * flesh);
        p.line(cx - 7.4f, my - 1.6f, cx - 3.2f, my - 2.4f, 0.7f, 0x6E624E, 0.6f * flesh);
        p.line(cx + 7.4f, my - 1.6f, cx + 3.2f, my - 2.4f, 0.7f, 0x6E624E, 0.6f * flesh);
        for (int s : new int[]{-1, 1}) {
            p.polygon(new float[]{cx + s * 2.6f, cx + s * 6.6f, cx + s * 6.2f, cx + s * 3.0f},
                    new float[]{my + 0.7f, my - 0.5f, my + 1.5f, my + 2.7f}, 4, 0x120A08, flesh);
            p.line(cx + s * 3.6f, my + 4.6f, cx + s * 5.0f, my + 7.8f, 0.9f,
                    f.lethal ? 0xB0121E : 0x7A2320, 0.8f * flesh);
            p.disc(cx + s * 1.3f, my + 13.6f, 0.8f, 0x2A1F17, flesh);
        }

        // 3. Basin filling with the toll; raw debt shows as a faint level above it.
        p.disc(cx, bowlY, 5.0f, 0x3B2F24, flesh);
        p.disc(cx, bowlY, 4.1f, 0x100908, flesh);
        float frac = Math.min(f.debt, 1f), raw = Math.min(f.raw, 1f);
        if (raw > frac + 0.01f) {
            p.circleBelow(cx, bowlY, 3.9f, raw, 0x5BBF67, 0.3f * flesh);
            // Surface height runs from the basin bottom (frac 0) to its top (frac 1) across the
            // 7.8px diameter.
            float rawSurfY = bowlY + 3.9f - 7.8f * raw;
            float halfChord = chord(3.9f, rawSurfY - bowlY);
            p.line(cx - halfChord, rawSurfY, cx + halfChord, rawSurfY, p.px * 1.6f, 0x9BEB86, 0.7f * flesh);
        }
        if (frac > 0.005f) {
            p.circleBelow(cx, bowlY, 3.9f, frac, bloodColor, flesh);
            float surfY = bowlY + 3.9f - 7.8f * frac;
            float halfChord = chord(3.9f, surfY - bowlY);
            p.line(cx - halfChord, surfY, cx + halfChord, surfY, p.px * 1.5f,
                    OchokochiGuiPainter.blend(bloodColor, 0xFFD0A0, 0.45f), 0.65f * flesh);
        }
        if (f.lethal) {
            // One drip every 1/0.9 s, about 1.1 s, shrinking and fading as it falls 3.5px.
            float drip = (f.time * 0.9f) % 1f;
            p.line(cx, bowlY + 4.2f, cx, my + 16.5f, 1.4f, 0x8E1420, 0.9f * flesh);
            p.disc(cx, my + 17.2f + drip * 3.5f, 1.1f * (1f - drip * 0.5f), 0x8E1420, (1f - drip) * flesh);
        }
        // Bite drop below the skull.
        if (f.bite > 0f) p.disc(cx, my + 18f + (1f - f.bite) * 7f, 1.2f, BLOOD, f.bite * a);

        // 4. Stomp crescent above the skull.
        crescent(p, f, cx, my, a);
        p.end();

        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        for (int side = -1; side <= 1; side += 2) {
            // Rage glow along each horn.
            horn(g, cx, my, side, f.intro, f.rage, a, true);
            // Eye glow: red when lethal, bright at full rage, otherwise rising with debt.
            int eye = f.lethal ? LETHAL : f.rage >= 0.999f ? RAGE_HI : 0xC98A3A;
            float eyeA = f.lethal ? (0.75f + 0.2f * breath(f.time, 1.2f))
                    : f.rage >= 0.999f ? 0.7f : (0.18f + 0.4f * Math.min(f.debt, 1f));
            g.glow(cx + side * 4.6f, my + 1f, 3.4f, eye, eyeA * a);
        }
        g.glow(cx, bowlY, 8f, 0xFF9A50, 0.5f * f.hit * a);
        if (f.rageFull > 0f) {
            // Rage-full flash travels along each horn.
            float t = f.rageFull;
            for (int side = -1; side <= 1; side += 2) {
                float[] tip = hornPoint(cx, my, side, t);
                g.glow(tip[0], tip[1], 5f, RAGE_HI, 0.8f * Math.min(1f, t * 1.4f) * a);
            }
            if (t < 0.25f) g.glow(cx, bowlY, 9f, RAGE, (0.25f - t) * 3.2f * a);
        }
        if (f.lethal) g.glow(cx, bowlY, 10f, LETHAL, (0.28f + 0.1f * breath(f.time, 1.1f)) * a);
        g.end();
    }

    // Right half of the skull outline, relative to the skull centre.
    private static final float[][] SKULL_RIGHT = {
            {0f, -14f}, {4.5f, -13.2f}, {7.8f, -10.4f}, {8.6f, -6f}, {7.6f, -1.2f},
            {5.8f, 3.8f}, {4.0f, 8.6f}, {2.6f, 13f}, {1.2f, 16.2f}, {0f, 17f}};

    /**
     * One horn as a tapered ribbon: outline, bone body, ridge lines and a rage
     * core up to the rage level. With {@code lightOnly} only the rage glow is drawn.
     */
    private static void horn(OchokochiGuiPainter p, float cx, float cy, int side,
                             float growth, float rage, float alpha, boolean lightOnly) {
        // u below is measured against the full horn length, so a partly grown horn is the root
        // portion of the full spiral, not a compressed copy.
        int count = Math.max(2, Math.round(HORN_SAMPLES * Mth.m_14036_(growth, 0f, 1f)));
        if (count < 2) return;
        float[] x = new float[count], y = new float[count], width = new float[count];
        for (int i = 0; i < count; i++) {
            float u = i / (float) (HORN_SAMPLES - 1);
            float[] pt = hornPoint(cx, cy, side, u);
            x[i] = pt[0]; y[i] = pt[1];
            width[i] = Mth.m_14179_((float) Math.pow(u, 0.8), 2.9f, 0.45f);
        }
        if (lightOnly) {
            // Glow along the lit part of the horn.
            int lit = Math.min(count, Math.round(HORN_SAMPLES * rage));
            if (lit >= 2) {
                float[] glowWidth = new float[lit], glowAlpha = new float[lit];
                for (int i = 0; i < lit; i++) { glowWidth[i] = width[i] * 1.1f; glowAlpha[i] = 0.32f * alpha; }
                p.stroke(x, y, glowWidth, OchokochiGuiPainter.fill(lit, RAGE), glowAlpha, lit);
            }
            return;
        }
        float[] outline = new float[count], w1 = new float[count], a1 = new float[count];
        int[] c1 = new int[count], c2 = new int[count];
        float[] w2 = new float[count], a2 = new float[count];
        for (int i = 0; i < count; i++) {
            float u = i / (HORN_SAMPLES - 1f);
            outline[i] = width[i] + 0.8f; w1[i] = width[i]; a1[i] = alpha;
            // Bone colour ramp from root to tip.
            c1[i] = OchokochiGuiPainter.ramp(u, 0x5E5344, 0xA99A7C, 0xDCCFB2);
            // Rage core, visible from the root up to the rage level.
            float lit = Mth.m_14036_((rage - u) * 8f, 0f, 1f);
            c2[i] = OchokochiGuiPainter.blend(RAGE, RAGE_HI, u);
            w2[i] = width[i] * 0.38f; a2[i] = lit * 0.9f * alpha;
        }
        p.stroke(x, y, outline, OchokochiGuiPainter.fill(count, 0x15110D),
                OchokochiGuiPainter.fill(count, 0.9f * alpha), count);
        p.stroke(x, y, w1, c1, a1, count);
        // Ridge lines across the horn every third sample.
        for (int i = 2; i < count - 1; i += 3) {
            // Tangent from the neighbouring samples; its normal scaled by width makes each ridge
            // span the horn at that point.
            int p0 = Math.max(0, i - 1), p1 = Math.min(count - 1, i + 1);
            float tx = x[p1] - x[p0], ty = y[p1] - y[p0];
            float len = Mth.m_14116_(tx * tx + ty * ty);
            if (len < 1e-4f) continue;
            float nx = -ty / len * width[i], ny = tx / len * width[i];
            float u = i / (HORN_SAMPLES - 1f);
            // A ridge turns green once its point is more than half lit by the core.
            int mark = Mth.m_14036_((rage - u) * 8f, 0f, 1f) > 0.5f ? 0x2F6B3A : 0x3E352A;
            p.line(x[i] - nx, y[i] - ny, x[i] + nx, y[i] + ny, 0.7f, mark, 0.6f * alpha);
        }
        p.stroke(x, y, w2, c2, a2, count);
    }

    /**
     * Stomp arc above the skull: spent, charge and strike segments while
     * stomping; twelve bite dots while settling.
     */
    private static void crescent(OchokochiGuiPainter p, Frame f, float cx, float cy, float alpha) {
        float radius = 26f, centerY = cy - 6f;
        // Arc from 122° to 58°; with screen y pointing down, start lies to the left of the centre
        // and end to the right.
        double start = Math.toRadians(122), end = Math.toRadians(58);
        if (f.stomping) {
            // Stomp progress and charge split map linearly onto the arc between start and end.
            double head = Mth.m_14139_(f.progress, start, end), gap = Mth.m_14139_(f.split, start, end);
            arc(p, cx, centerY, radius, start, head, 0x4A4034, 0.7f * alpha);
            if (f.split > f.progress) arc(p, cx, centerY, radius, head, gap, BONE, 0.9f * alpha);
            // The strike segment starts at whichever of head and gap comes later along the arc, so
            // it never covers the spent part.
            arc(p, cx, centerY, radius, Math.min(head, gap), end, AMBER, 0.9f * alpha);
            float gx = cx + radius * (float) Math.cos(gap), gy = centerY + radius * (float) Math.sin(gap);
            p.disc(gx, gy, 1f, 0x201A14, alpha);
            p.disc(cx + radius * (float) Math.cos(head), centerY + radius * (float) Math.sin(head),
                    1.3f, f.phase == 2 ? AMBER : BONE, alpha);
        } else if (f.settling) {
            int total = 12;
            for (int i = 0; i < total; i++) {
                // Each dot is centred in one of twelve equal slots on the arc.
                double angle = Mth.m_14139_((i + 0.5f) / total, start, end);
                boolean spent = i >= total - f.bitesLeft;
                p.disc(cx + radius * (float) Math.cos(angle),
                        centerY + radius * (float) Math.sin(angle), 0.95f,
                        spent ? BLOOD : 0x3A2A20, alpha);
            }
        }
    }

    /** Ring segment between two angles given in either order. */
    private static void arc(OchokochiGuiPainter p, float cx, float cy, float radius,
                            double a0, double a1, int color, float alpha) {
        p.ring(cx, cy, radius, 1.1f, Math.min(a0, a1), Math.max(a0, a1), color, alpha);
    }

    // ── Shared helpers ─────────────────────────────────────────────────

    /**
     * Stomp timeline: spent, charge and strike segments with a moving head
     * while stomping; twelve bite dots while settling.
     */
    private static void timeline(OchokochiGuiPainter p, Frame f, float x0, float x1, float y,
                                 float alpha) {
        // The timeline's length grows with the intro; every mark below is placed on the shortened
        // length.
        float width = (x1 - x0) * f.intro;
        x1 = x0 + width;
        if (f.stomping) {
            float progress = x0 + width * f.progress;
            float split = x0 + width * f.split;
            p.line(x0, y, progress, y, p.px * 1.5f, 0x4A4034, 0.75f * alpha);
            if (split > progress) p.line(progress, y, split, y, p.px * 1.8f, 0xD7CDB6, 0.9f * alpha);
            // Amber covers only the strike part not yet reached: from the later of head and split
            // to the end.
            p.line(Math.max(progress, split), y, x1, y, p.px * 1.8f, AMBER, 0.9f * alpha);
            p.line(split, y - 1.4f, split, y + 1.4f, p.px * 1.6f, 0xD7CDB6, 0.75f * alpha);
            p.disc(progress, y, 1.1f, f.phase == 2 ? AMBER : BONE, alpha);
        } else if (f.settling) {
            int total = 12;
            for (int i = 0; i < total; i++) {
                float px = x0 + width * (i + 0.5f) / total;
                // Lit dots are the last bitesLeft slots, so the left end darkens first.
                boolean spent = i >= total - f.bitesLeft;
                p.disc(px, y, 0.9f, spent ? BLOOD : 0x3A2A20, alpha);
            }
        }
    }

    /** A filled diamond — BLOOD PACT's seal and SENSE's lethal end mark. */
    private static void diamond(OchokochiGuiPainter p, float cx, float cy, float r, int color,
                                float alpha) {
        p.polygon(new float[]{cx, cx + r, cx, cx - r}, new float[]{cy - r, cy, cy + r, cy}, 4, color, alpha);
    }

    /** A two-stroke rage chevron; [direction] -1 points left, +1 points right. */
    private static void chevron(OchokochiGuiPainter p, float cx, float cy, int direction, int color,
                                float alpha) {
        float d = direction;
        p.line(cx - d * 1.6f, cy - 3.2f, cx + d * 1.4f, cy, 1.3f, color, alpha);
        p.line(cx + d * 1.4f, cy, cx - d * 1.6f, cy + 3.2f, 1.3f, color, alpha);
    }

    private static int debtColor(float debt) {
        return OchokochiGuiPainter.ramp(debt, BONE, AMBER, EMBER, BLOOD);
    }

    private static int pactColor(float debt) {
        return OchokochiGuiPainter.ramp(debt, 0xD9C089, 0xE4A23A, 0xB3232A, 0x6A0C14);
    }

    private static int riteBloodColor(float debt) {
        return OchokochiGuiPainter.ramp(debt, 0xCFB27A, 0xC06A34, 0x8E1C24, 0x4A0810);
    }

    /** Half-length of a circle's chord at the given offset from its centre. */
    private static float chord(float radius, float offset) {
        return Mth.m_14116_(Math.max(0f, radius * radius - offset * offset));
    }

    /** 1 when the event fires, falling linearly to 0 over {@code totalNanos}; 0 when unset. */
    private static float pulse(long nowNanos, long fireNanos, long totalNanos) {
        // Long.MIN_VALUE marks an event that has never fired.
        if (fireNanos == Long.MIN_VALUE) return 0f;
        long age = nowNanos - fireNanos;
        // A fire time in the future or older than the duration gives no pulse.
        if (age < 0L || age > totalNanos) return 0f;
        // E.g. 140 ms into a 280 ms hit pulse gives 0.5.
        return 1f - age / (float) totalNanos;
    }

    private static float breath(float time, float speed) {
        // Oscillates between 0 and 1 with a period of 1/speed seconds.
        return 0.5f + 0.5f * Mth.m_14031_(time * speed * 6.2831855f);
    }

    /** Frame-rate-independent exponential approach; {@code response} is the time constant in seconds. */
    private static float approach(float current, float target, float dt, float response) {
        // With dt 0.05 s and response 0.14 s each call closes 1 - e^(-0.357), about 30% of the
        // gap, whatever the frame rate.
        return current + (target - current) * (1f - (float) Math.exp(-dt / response));
    }

    private static float smooth(float value) {
        float x = Mth.m_14036_(value, 0f, 1f);
        // Smoothstep: flat at both ends, 0.5 at the midpoint.
        return x * x * (3f - 2f * x);
    }

    private static float easeOut(float value) {
        // Cubic ease-out: fast start, 0.875 at the midpoint.
        float reverse = 1f - Mth.m_14036_(value, 0f, 1f);
        return 1f - reverse * reverse * reverse;
    }

    /** Snapshot of everything the styles draw in one frame. */
    private record Frame(float cx, float top, float alpha, float intro,
                         float debt, float raw, float rage,
                         boolean stomping, boolean settling, int phase,
                         float progress, float split, int bitesLeft,
                         float hit, float kill, float rageFull, float bite,
                         float time, boolean lethal) {
        /**
         * Copy with only top replaced; the vertical position is known only after the style's art
         * height is chosen.
         */
        Frame at(float newTop) {
            return new Frame(cx, newTop, alpha, intro, debt, raw, rage, stomping, settling, phase,
                    progress, split, bitesLeft, hit, kill, rageFull, bite, time, lethal);
        }
    }
}
