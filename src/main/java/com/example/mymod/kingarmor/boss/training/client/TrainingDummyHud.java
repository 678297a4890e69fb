/*
 * Keeps the client-side state of a training session, fed by snapshot packets, and draws it over
 * the HUD after each overlay pass. update reads a packet's view code to replace, drop or wipe the
 * stored snapshot, and also records when the countdown turned active and the latest hit; showHit
 * can record a hit directly. render reads these static fields: in phase 1 it shows a large
 * countdown number, and in phase 2 a brief start banner, a panel with time left and either DPS or
 * total damage, a health bar in KILL mode, and a fading number for the last hit. Logging out wipes
 * all state so nothing carries into the next connection.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.networking.TrainingDummySnapshotPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class TrainingDummyHud {
    /**
     * Latest snapshot; while null, render draws nothing and showHit ignores hits.
     */
    private static TrainingDummySnapshotPacket state;
    private static long lastHitAt;
    private static float lastHit;
    /**
     * Wall-clock millis of the switch from countdown to active; at 0 the start banner stays
     * hidden, since render requires a positive value.
     */
    private static long startedAt;

    private TrainingDummyHud() {}

    public static void update(TrainingDummySnapshotPacket packet) {
        // Phase -1 stands for no prior snapshot, so the first packet of a session never counts as
        // a switch into phase 2.
        int oldPhase = state == null ? -1 : state.phase();
        // View 3 wipes every field, view 1 stores the snapshot, and view 2 drops only the
        // snapshot, keeping the last hit and start time; any other view code changes nothing.
        if (packet.view() == 3) {
            clear();
        } else if (packet.view() == 1) {
            state = packet;
            // Countdown (phase 1) just switched to active (phase 2)
            if (oldPhase == 1
                    && packet.phase() == 2) {
                startedAt = System.currentTimeMillis();
            }
            // A zero hit value means no new hit, so the previous floating number keeps fading
            // instead of restarting.
            if (packet.lastHit() > 0.0F) {
                lastHit = packet.lastHit();
                lastHitAt = System.currentTimeMillis();
            }
        } else if (packet.view() == 2) {
            state = null;
        }
    }

    public static void showHit(float amount) {
        // Hits with no snapshot or a non-positive amount are dropped, so the floating number only
        // appears while a session is shown.
        if (state == null || amount <= 0.0F) {
            return;
        }
        lastHit = amount;
        lastHitAt = System.currentTimeMillis();
    }

    public static void clear() {
        state = null;
        lastHit = 0.0F;
        lastHitAt = 0L;
        startedAt = 0L;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        GuiGraphics gui = event.getGuiGraphics();
        if (state.phase() == 1) {
            // Rounds ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 gives 1, and 0
            // is raised to 1 so the count never reads 0.
            int seconds = Math.max(1, (state.countdownTicks() + 19) / 20);
            Component text = Component.m_237113_(Integer.toString(seconds));
            int centerX = gui.m_280182_() / 2;
            int y = gui.m_280206_() / 2 - 48;
            // Pushing before and popping after the scaled draw keeps the 2.4x scale and centring
            // confined to this number.
            gui.m_280168_().m_85836_();
            gui.m_280168_().m_252880_(centerX, y, 0.0F);
            gui.m_280168_().m_85841_(2.4F, 2.4F, 1.0F);
            gui.m_280653_(mc.f_91062_, text, 0, 0, 0xFFFFD978);
            gui.m_280168_().m_85849_();
            return;
        }
        if (state.phase() != 2) {
            return;
        }
        long GoAge = System.currentTimeMillis() - startedAt;
        // The banner shows for 650 ms after the switch; startedAt stays 0 if the client never saw
        // phase 1, which hides it.
        if (startedAt > 0L && GoAge < 650L) {
            int centerX = gui.m_280182_() / 2;
            int y = gui.m_280206_() / 2 - 48;
            gui.m_280168_().m_85836_();
            gui.m_280168_().m_252880_(centerX, y, 0.0F);
            gui.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
            gui.m_280653_(mc.f_91062_, Component.m_237115_("gui.fantasyweapons.training.go"),
                    0, 0, 0xFFFFD978);
            gui.m_280168_().m_85849_();
        }
        // Example: a 30 s session at 150 elapsed ticks leaves 600 - 150 = 450 ticks, shown as
        // 22.5s; overtime clamps to 0.
        int remainingTicks = Math.max(0, state.config().durationSeconds() * 20 - state.elapsedTicks());
        float seconds = remainingTicks / 20.0F;
        // The 0.05 s floor keeps the division finite on the first tick; 100 damage over 200 ticks
        // gives 100 / 10 = 10.0 DPS.
        float elapsedSeconds = Math.max(0.05F, state.elapsedTicks() / 20.0F);
        float dps = state.totalDamage() / elapsedSeconds;
        int width = 178;
        int height = 44;
        int x = gui.m_280182_() - width - 14;
        int y = 22;
        gui.m_280509_(x, y, x + width, y + height, 0xB0141212);
        gui.m_280637_(x, y, width, height, 0xFF8E6B3D);
        gui.m_280614_(mc.f_91062_, Component.m_237115_("gui.fantasyweapons.training.live"), x + 9, y + 7,
                0xFFF2D58C, false);
        String time = String.format(Locale.ROOT, "%.1fs", seconds);
        // Right-aligns the time by subtracting its measured width from the panel's inner right
        // edge.
        gui.m_280056_(mc.f_91062_, time, x + width - 9 - mc.f_91062_.m_92895_(time), y + 7, 0xFFE6DED2, false);
        if (state.config().showLiveDps()) {
            gui.m_280614_(mc.f_91062_, Component.m_237110_("gui.fantasyweapons.training.dps",
                    String.format(Locale.ROOT, "%.1f", dps)), x + 9, y + 24, 0xFFE6DED2, false);
        } else {
            gui.m_280614_(mc.f_91062_, Component.m_237110_("gui.fantasyweapons.training.damage",
                    String.format(Locale.ROOT, "%.1f", state.totalDamage())), x + 9, y + 24,
                    0xFFE6DED2, false);
        }
        if (state.config().mode() == TrainingConfig.Mode.KILL) {
            // The fill is the 160 px inner width times the clamped ratio, so half the reference
            // health fills 80 px.
            float percent = Mth.m_14036_(state.virtualHealth() / state.config().referenceHealth(), 0.0F, 1.0F);
            gui.m_280509_(x + 9, y + height - 7, x + width - 9, y + height - 4, 0xFF342725);
            gui.m_280509_(x + 9, y + height - 7, x + 9 + Math.round((width - 18) * percent), y + height - 4,
                    0xFFB94D3F);
        }
        long age = System.currentTimeMillis() - lastHitAt;
        // The hit number lasts 900 ms: at 450 ms alpha is 0.5, about 127, and the text has risen
        // 450 * 0.015 = 6.75 px above its start 68 px over the centre.
        if (lastHit > 0.0F && age < 900L) {
            float alpha = 1.0F - age / 900.0F;
            // The font draws an alpha byte below 4 as opaque, so the fade stops at 4.
            int color = (Math.max(4, (int) (alpha * 255.0F)) << 24) | 0xFFD56A;
            String shown = String.format(Locale.ROOT, "%.1f", lastHit);
            gui.m_280168_().m_85836_();
            gui.m_280168_().m_252880_(gui.m_280182_() / 2.0F, gui.m_280206_() / 2.0F - 68.0F - age * 0.015F, 0.0F);
            gui.m_280168_().m_85841_(1.35F, 1.35F, 1.0F);
            gui.m_280137_(mc.f_91062_, shown, 0, 0, color);
            gui.m_280168_().m_85849_();
        }
    }
}
