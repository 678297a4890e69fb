package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Fox-Hunt HUD: the gaze reticle over the crosshair, and the brand eye beside it.
 * Both paint into the same open HudPainter session.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FoxHuntHud {

    private FoxHuntHud() {}

    private static final int GOLD = 0xFFBC4C, CREST = 0xFF3A22, CORE = 0xFFF2D6, AMBER = 0xFF7424;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "fox_hunt_gaze", FoxHuntHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing with no player, or while the GUI is hidden.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        float[] look = FoxHuntFx.gazeOn(mc.f_91074_.m_19879_(), partialTick);
        float brand = FoxHuntFx.branded(mc.f_91074_.m_19879_(), partialTick);
        // Nothing to draw: gazeOn gives null when there is no gaze, and branded gives a negative
        // value when there is no brand.
        if (look == null && brand < 0) return;
        float cx = width / 2f, cy = height / 2f;
        // Both glyphs paint into this one session; end() below must run on every path that reaches
        // here.
        HudPainter hud = HudPainter.begin(g, true);

        if (look != null) {
            float s = look[0];
            // Smoothstep of the raw gaze value, so colour, radius and twist ease in and out
            // instead of tracking it linearly.
            float focus = s * s * (3f - 2f * s);
            boolean releasing = look[1] > 0;
            float held = look[2];
            int color = releasing ? CREST : HudPainter.blend(GOLD, CREST, focus);

            // Red bands at the left and right edges that pulse and deepen with focus.
            float pulse = 0.80f + 0.20f * Mth.m_14031_((mc.f_91073_.m_46467_() + partialTick) * (0.3f + focus * 0.6f));
            float vig = (0.05f + 0.13f * focus) * pulse;
            float band = Math.min(width, height) * 0.16f;
            // Horizontal gradients running from vig at the screen edge to zero inward, one band
            // per side.
            hud.rectH(0, 0, band, height, CREST, vig, CREST, 0f);
            hud.rectH(width - band, 0, width, height, CREST, 0f, CREST, vig);

            // Harpoon barbs: a four-point ring that spins and closes in as focus rises.
            float r = releasing ? (13f - 2f * Math.min(1f, held / 2f))
                : Mth.m_14179_(focus, 58f, 17f);
            // The ring turns up to 70 degrees (converted to radians) when unfocused and sits
            // square at full focus.
            float jibe = (1f - focus) * 70f * 0.017453292f;
            float alpha = releasing ? 1.0f : 0.45f + 0.5f * focus;
            for (int i = 0; i < 4; i++) {
                // Points start at 45 degrees and step by 90, so they form an X and stay off the
                // crosshair's arms.
                float a = 0.7853982f + i * 1.5707964f + jibe;     // x-shape: clear of the crosshair box
                float px = cx + Mth.m_14089_(a) * r, py = cy + Mth.m_14031_(a) * r;
                for (int s2 = -1; s2 <= 1; s2 += 2) {            // the barb: two lines angled back from the point
                    // Reversing the angle by pi and spreading ±0.72 rad draws each barb's two
                    // strokes back toward the centre.
                    float t = a + 3.1415927f + s2 * 0.72f;
                    hud.line(px, py, px + Mth.m_14089_(t) * 7f, py + Mth.m_14031_(t) * 7f,
                        1.6f, color, alpha, color, alpha * 0.4f);
                }
            }

            // An expanding, fading ring for the first ticks after release.
            if (releasing && held < 7f) {
                // Negative held values clamp to 0. Ease-out: at p = 0.5 the ring has grown 75% of
                // its 30-pixel travel.
                float p = Math.max(0, held) / 7f;
                hud.circle(cx, cy, 14f + 30f * (1f - (1f - p) * (1f - p)), 2.2f * (1f - p) + 0.5f,
                    CREST, (1f - p) * 0.9f);
            }

            // The eye above the reticle: its slit narrows as focus rises.
            eye(hud, cx, cy - r - 11f, 7f, Mth.m_14179_(focus, 0.26f, 0.05f), color, alpha, false);
        }

        // The brand eye, up and to the right of the crosshair.
        if (brand >= 0) {
            // The brand eye grows from width 5 to 7 over the first 4 brand units.
            float ramp = Math.min(1f, brand / 4f);
            float burn = 0.75f + 0.25f * Mth.m_14031_(brand * 0.45f);
            eye(hud, cx + 16f, cy - 14f, 5f + 2f * ramp, 0.14f, AMBER, burn, true);
        }
        hud.end();
    }

    /** A glyph: two curved lids meeting at the corners, a glowing iris between.
     *  {@code slit} is the iris opening as a fraction of the width. */
    private static void eye(HudPainter hud, float cx, float cy, float w, float slit,
                            int color, float alpha, boolean burning) {
        float h = w * 0.44f;
        int steps = 12;
        for (int lid = -1; lid <= 1; lid += 2) {
            float px = cx - w, py = cy;
            for (int i = 1; i <= steps; i++) {
                // x runs from -1 to 1 across the width; step 0 is the starting corner, set before
                // the loop.
                float t = (float) i / steps, x = -1f + 2f * t;
                // A parabola meets the corners at x = ±1 with a peak of h; lid -1 draws the upper
                // lid, with a thicker line.
                float y = cy + lid * h * (1f - x * x);            // lids bulge away from the centreline
                hud.line(px, py, cx + w * x, y, lid < 0 ? 1.4f : 1.0f, color, alpha, color, alpha);
                px = cx + w * x;
                py = y;
            }
        }
        hud.line(cx + w, cy, cx + w * 1.4f, cy - h * 0.9f, 1.1f, color, alpha, color, 0f); // brow
        // The iris half-width is w*slit plus 1.2, so even a near-zero slit stays visible.
        hud.glow(cx, cy, w * slit + 1.2f, h * 0.95f, burning ? CORE : color, alpha * (burning ? 0.9f : 0.5f), 0f);
    }
}
