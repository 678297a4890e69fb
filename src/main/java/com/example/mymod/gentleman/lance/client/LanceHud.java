package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lance's HUD: the cooldown bar and rose next to the food bar, the charge ring at the
 * crosshair, and the skill panel above the hotbar.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LanceHud {
    private static final int GOLD       = 0xE2B650;
    private static final int GOLD_DIM   = 0x8C7236;
    private static final int IVORY      = 0xEDE4CF;
    private static final int CRIMSON    = 0x9B1A31;
    private static final int ROSE       = 0xD4455C;
    private static final int NIGHT      = 0x131A2B;
    private static final int GREY       = 0x6B6E78;

    private LanceHud() {}

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class MountHealth {
        private MountHealth() {}

        /** Hides the vanilla mount health row while riding the chosen steed. */
        @SubscribeEvent
        public static void hide(RenderGuiOverlayEvent.Pre event) {
            // Runs on the Forge bus for every overlay, so it checks the overlay type first and
            // only cancels the mount health row; the vehicle check also covers a null player, so
            // nothing is hidden before a player exists.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (event.getOverlay() == VanillaGuiOverlay.MOUNT_HEALTH.type()
                    && player != null && player.m_20202_() instanceof ChosenSteedEntity) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Each overlay is placed just above the vanilla overlay it is registered against.
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "lance_chosen", LanceHud::chosen);
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "lance_skill", LanceHud::skill);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "lance_charge", LanceHud::charge);
    }

    /** Whether the survival HUD or a skill panel is showing. */
    private static boolean visible(ForgeGui gui) {
        Minecraft mc = Minecraft.m_91087_();
        // Either branch needs a player; the skill branch ignores hidden-GUI and survival checks so
        // a panel can still count as showing in creative or spectator.
        return (mc.f_91074_ != null && !mc.f_91066_.f_92062_ && gui.shouldDrawSurvivalElements())
                || (mc.f_91074_ != null && LanceClient.inSkill());
    }

    // ---------------------------------------------------------------- chosen: cooldown + rose

    /** Cooldown bar with a ready diamond, and the rose, on one row of the right-hand stack. */
    private static void chosen(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91074_ == null || mc.f_91066_.f_92062_
                || !gui.shouldDrawSurvivalElements() || !LanceClient.holding()) return;

        // Claims one row on the right-hand stack, like the vanilla bars.
        int x = width / 2 + 91;
        // Reads the right stack before growing it; the bar occupies the ten pixels above whatever
        // the earlier right-hand overlays have claimed.
        int y = height - gui.rightHeight;
        gui.rightHeight += 10;

        LancePackets.State state = LanceClient.snapshot();
        float cd = LanceClient.cooldown(partial);
        // The total is floored at one so a zero total cannot divide by zero; a cooldown of 30 out
        // of 120 gives 0.25.
        float frac = Mth.m_14036_(cd / Math.max(1, state.cooldownTotal()), 0f, 1f);
        float t = mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + partial;

        HudPainter p = HudPainter.begin(g, false);

        // The bar refills as the cooldown runs out; a diamond at its end marks it ready.
        float x0 = x - 81, x1 = x - 12;
        p.rect(x0, y + 4, x1, y + 5.2f, 0x000000, 0.45f);
        // With no cooldown left the bar is full and bright; while cooling it grows as the
        // remaining fraction shrinks, e.g. 0.25 left fills three quarters.
        float sweep = frac > 0 ? 1f - frac : 1f;
        p.rectH(x0, y + 4, x0 + (x1 - x0) * sweep, y + 5.2f,
                frac > 0 ? GOLD_DIM : GOLD, 0.9f, frac > 0 ? GOLD_DIM : 0xFFF0C0, 0.95f);
        if (frac <= 0) p.diamond(x1 - 1f, y + 4.6f, 1.6f, GOLD, 0.9f);

        // The rose blooms while the chosen count is positive.
        boolean chosen = state.chosen() > 0;
        // Scales the glow pulse only, so the base alpha of 0.25 stays and the pulse adds up to
        // 0.10 either way.
        float h = chosen ? 1f : 0f;
        float cx = x - 4.5f, cy = y + 4.5f;
        rose(p, cx, cy, 3.8f, chosen, t);

        p.end();

        if (chosen) {
            // Soft glow behind the bloomed rose, pulsing with world time.
            HudPainter glow = HudPainter.begin(g, true);
            glow.glow(cx, cy, 8f, ROSE, 0.25f + 0.10f * Mth.m_14031_(t * 0.1f) * h);
            glow.end();
        }
    }

    /**
     * Bloomed: five turning petals, a rose-and-gold centre and a gold ring. Otherwise a grey
     * outline with a dot.
     */
    private static void rose(HudPainter p, float cx, float cy, float r, boolean earned, float t) {
        if (!earned) {
            p.circle(cx, cy, r, 0.8f, GREY, 0.8f);
            p.disc(cx, cy, 0.9f, GREY, 0.8f);
            return;
        }
        // Five petals, slowly turning with time.
        for (int i = 0; i < 5; i++) {
            // Starts at the top, 72 degrees apart, with a turn of 0.01 radians per tick of world
            // time.
            double a = -Math.PI / 2 + i * Math.PI * 2.0 / 5.0 + t * 0.01;
            p.disc(cx + (float) Math.cos(a) * r * 0.55f,
                    cy + (float) Math.sin(a) * r * 0.55f,
                    r * 0.52f, CRIMSON, 1f);
        }
        p.disc(cx - r * 0.12f, cy - r * 0.18f, r * 0.25f, ROSE, 1f);
        p.disc(cx, cy, r * 0.22f, GOLD, 1f);

        p.circle(cx, cy, r * 1.25f, 0.6f, GOLD, 0.8f);
    }

    // ---------------------------------------------------------------- charge ring

    /**
     * Progress ring at the crosshair, hidden while the client reports a negative charge.
     */
    private static void charge(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        float k = LanceClient.charge(partial);
        // A negative charge means no charge is in progress; zero still draws an empty ring.
        if (k < 0f) return;

        float cx = width / 2f, cy = height / 2f;
        boolean court = LanceClient.chosen() > 0;
        int accent = court ? ROSE : GOLD;

        HudPainter p = HudPainter.begin(g, false);

        // Progress arc from the top, over a faint full circle.
        p.ring(cx, cy, 11f, 1.2f, -Math.PI / 2, -Math.PI / 2 + 2 * Math.PI * k, accent, 0.9f);
        p.circle(cx, cy, 11f, 0.5f, 0xFFFFFF, 0.2f);

        // Five petals open one after another as the charge fills.
        for (int i = 0; i < 5; i++) {
            // Each petal owns a fifth of the charge: at 0.5 the first two are full, the third half
            // open and the last two hidden.
            float bloom = Mth.m_14036_(k * 5f - i, 0f, 1f);
            if (bloom <= 0) continue;
            double a = -Math.PI / 2 + i * Math.PI * 2.0 / 5.0;
            p.disc(cx + (float) Math.cos(a) * 15f, cy + (float) Math.sin(a) * 15f,
                    1.6f * bloom, accent, 0.9f * bloom);
        }
        p.end();

        // The label fades in over the first half of the charge.
        Component label = Component.m_237115_(court
                ? "hud.fantasyweapons.lance.court" : "hud.fantasyweapons.lance.garden");
        Font font = mc.f_91062_;
        // Full opacity is reached at half charge; alphas of 8 or less skip the text draw entirely.
        int alpha = (int) (Mth.m_14036_(k * 2f, 0f, 1f) * 255);
        if (alpha > 8) {
            g.m_280614_(font, label, (int) (cx - font.m_92852_(label) / 2f), (int) cy + 20,
                    (alpha << 24) | (court ? 0xF0B0BC : 0xF3DDA0), true);
        }
    }

    // ---------------------------------------------------------------- skill panel + hotbar

    /** Skill panel above the hotbar; skill 2 draws nothing here. */
    private static void skill(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !LanceClient.inSkill()) return;
        LancePackets.State state = LanceClient.snapshot();
        // Skill 2 returns before the stacks are touched, so it reserves no space.
        if (state.skill() == 2) return;

        // Starts four pixels above the taller of the two side stacks, so the panel clears both the
        // health and food columns whatever their height.
        int bottom = height - Math.max(gui.leftHeight, gui.rightHeight) - 4;
        // Skill 3 needs the taller panel for its wave row, shield, statues and prompt.
        int h = state.skill() == 3 ? 44 : 26;
        int top = bottom - h;
        // Reserve the panel's height on both side stacks.
        gui.leftHeight = gui.rightHeight = height - top + 2;

        float cx = width / 2f;
        float t = mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + partial;
        Font font = mc.f_91062_;

        HudPainter p = HudPainter.begin(g, false);

        // Night ribbon with a gold rule along the top that fades out towards both ends.
        p.ribbon(cx - 92, top + 2, cx + 92, bottom - 2, 3f, NIGHT, 0.55f, 0.55f);
        // The first call draws at zero alpha at both ends; the two halves that follow fade in
        // towards the centre.
        p.line(cx - 80, top + 1, cx + 80, top + 1, 0.7f, GOLD, 0f, GOLD, 0f);
        p.line(cx - 80, top + 1, cx, top + 1, 0.7f, GOLD, 0f, GOLD, 0.7f);
        p.line(cx, top + 1, cx + 80, top + 1, 0.7f, GOLD, 0.7f, GOLD, 0f);

        if (state.skill() == 1) {
            ride(p, state, cx, top, t);
        } else {
            court(p, state, cx, top, t, partial);
        }
        p.end();

        if (state.skill() == 1 && state.stage() == 4) {
            // Offers at most three jumps and counts down from nine used; at nine or more the
            // last-choice prompt replaces it.
            Component prompt = Component.m_237110_("hud.fantasyweapons.lance.ride.choice",
                    Math.min(LanceRules.RIDE_JUMPS_PER_SET, LanceRules.RIDE_MAX_JUMPS - state.jumps()));
            if (state.jumps() >= LanceRules.RIDE_MAX_JUMPS) prompt = Component.m_237115_("hud.fantasyweapons.lance.ride.last");
            g.m_280614_(font, prompt, (int) (cx - font.m_92852_(prompt) / 2f), top + 13, 0xFFEDE4CF, true);
        }

        if (state.skill() == 3) {
            Component kills = Component.m_237110_("hud.fantasyweapons.lance.court.kills", state.kills(), 11);
            g.m_280614_(font, kills, (int) (cx + 90 - font.m_92852_(kills)), top + 5,
                    state.kills() > LanceRules.COURT_KILLS ? 0xFFF0B0BC : 0xFFB8B0A6, true);

            // Shield value, rounded.
            String belt = Integer.toString(Math.round(state.shield()));
            g.m_280056_(font, belt, (int) (cx - 88), top + 19, 0xFFF3DDA0, true);

            if (state.stage() == 2) {
                Component prompt = Component.m_237115_(state.waves() >= LanceRules.COURT_MIN_WAVES
                        ? "hud.fantasyweapons.lance.court.leave" : "hud.fantasyweapons.lance.court.wave");
                g.m_280614_(font, prompt, (int) (cx - font.m_92852_(prompt) / 2f), top + 33, 0xFFB8B0A6, true);
            }
        }
    }

    private static void ride(HudPainter p, LancePackets.State state, float cx, int top, float t) {
        // Nine diamonds in sets of three: used jumps are gold, the current one pulses rose.
        float y = top + 7;
        for (int i = 0; i < 9; i++) {
            int set = i / 3;
            // Each set of three is nudged four pixels right to leave a gap between sets: the
            // fourth diamond sits at cx - 44 + 30 + 4.
            float x = cx - 44 + i * 10 + set * 4;
            boolean done = i < state.jumps();
            // The pulsing diamond only shows before stage 4, the point at which the prompt is
            // drawn instead.
            boolean current = i == state.jumps() && state.stage() < 4;
            p.diamond(x, y, 3f, done ? GOLD : (current ? ROSE : GREY),
                    done ? 0.95f : (current ? 0.6f + 0.3f * Mth.m_14031_(t * 0.3f) : 0.5f));
        }

        if (state.stage() == 4) {
            // Time remaining is read with no partial tick and full at 100; at 50 the bar spans
            // half its width.
            float k = Mth.m_14036_(LanceClient.remaining(0f) / LanceRules.RIDE_CIRCLE_WAIT, 0f, 1f);
            p.rect(cx - 50, top + 23, cx + 50, top + 24, 0x000000, 0.4f);
            p.rect(cx - 50 * k, top + 23, cx + 50 * k, top + 24, GOLD, 0.8f);
        }
    }

    private static void court(HudPainter p, LancePackets.State state, float cx, int top, float t, float partial) {
        int wave = state.waves();
        // Fifteen wave pips in one row; the third is ringed.
        float y = top + 8;
        for (int i = 0; i < 15; i++) {
            // Fifteen pips at 7.2 pixels apart span about 101 pixels from cx - 85.
            float x = cx - 85f + i * 7.2f;
            boolean done = i < wave;
            p.disc(x, y, done ? 2.4f : 1.8f, done ? ROSE : GREY, done ? 0.95f : 0.55f);
            if (i == 2) {
                p.circle(x, y, 3.6f, 0.6f, GOLD, 0.8f);
            }
        }

        // Shield bar.
        float sx0 = cx - 72, sx1 = cx + 18, sy = top + 21;
        // A non-positive maximum shows an empty bar rather than dividing by it.
        float c = state.shieldMax() > 0
                ? Mth.m_14036_(state.shield() / state.shieldMax(), 0f, 1f) : 0f;
        p.rect(sx0, sy, sx1, sy + 3f, 0x000000, 0.45f);
        p.rectH(sx0, sy, sx0 + (sx1 - sx0) * c, sy + 3f, 0xF3DDA0, 0.9f, ROSE, 0.9f);

        statue(p, cx + 30, sy + 1.5f, state.valor(), GOLD, false);
        statue(p, cx + 62, sy + 1.5f, state.constancy(), ROSE, true);

        // Full at 800 remaining; the bar shrinks from both ends towards the centre.
        float left = Mth.m_14036_(LanceClient.remaining(partial) / LanceRules.COURT_MAX_TICKS, 0f, 1f);
        p.rect(cx - 90, top + 42, cx + 90, top + 43, 0x000000, 0.35f);
        p.rect(cx - 90 * left, top + 42, cx + 90 * left, top + 43, IVORY, 0.55f);
    }

    /**
     * A statue's health bar with its mark in front: a disc for the rose, a slash otherwise.
     * A fallen statue is drawn grey with a struck-through bar.
     */
    private static void statue(HudPainter p, float cx, float gy, float hp, int accent, boolean garden) {
        boolean standing = hp > 0;
        // Full health is 50; a fallen statue keeps an empty bar with a line drawn through it.
        float k = standing ? Mth.m_14036_(hp / 50f, 0f, 1f) : 0f;

        if (garden) {
            p.disc(cx - 9, gy, 2.4f, standing ? accent : GREY, standing ? 0.95f : 0.5f);
        } else {
            p.line(cx - 11, gy + 2.5f, cx - 7, gy - 2.5f, 1.2f, standing ? accent : GREY, standing ? 0.95f : 0.5f);
        }
        p.rect(cx - 4, gy - 1f, cx + 22, gy + 2f, 0x000000, 0.45f);
        if (standing) {
            p.rect(cx - 4, gy - 1f, cx - 4 + 26 * k, gy + 2f, accent, 0.85f);
        } else {
            p.line(cx - 4, gy + 0.5f, cx + 22, gy + 0.5f, 0.6f, GREY, 0.6f);
        }
    }
}
