/*
 * Client HUD for the Ember throne run timer, driven by timer packets. All state is static and
 * shared by accept, the packet entry point, and render, the overlay event handler. A start packet
 * begins a live clock in the top right corner. A matching finish packet switches to a centred
 * result card, which fades in and out over 100 ticks, and a matching cancel packet hides the
 * timer. State is tied to one client level and is reset whenever accept or render sees a different
 * level.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.EmberThroneTimeText;
import com.example.mymod.networking.EmberThroneTimerPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client HUD for the Ember Throne run timer. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneTimerHud {
    /**
     * How long, in game ticks, the result card stays up after a finish.
     */
    private static final int FINISH_TICKS = 100;
    private static ClientLevel world;
    private static UUID encounterId;
    private static EmberThroneRunRecords.Conditions conditions;
    private static long startTick;
    private static long elapsedTicks;
    private static long bestTicks;
    /**
     * Client game time when the finish packet arrived; -1 means no finish is waiting to be shown.
     */
    private static long finishedAt;
    private static boolean running;
    private static boolean newRecord;

    private EmberThroneTimerHud() {}

    public static void accept(EmberThroneTimerPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // A level change clears the previous encounter before this packet is applied.
        if (world != mc.f_91073_) reset(mc.f_91073_);
        if (packet.action() == EmberThroneTimerPacket.Action.START) {
            encounterId = packet.encounterId();
            conditions = packet.conditions();
            startTick = packet.startTick();
            running = true;
            finishedAt = -1L;
        } else if (packet.encounterId().equals(encounterId)) {
            running = false;
            if (packet.action() == EmberThroneTimerPacket.Action.CANCEL) {
                encounterId = null;
            } else {
                elapsedTicks = packet.elapsedTicks();
                bestTicks = packet.bestTicks();
                newRecord = packet.newRecord();
                // The finish time uses the client level's game time, and render measures the
                // card's age against that clock.
                finishedAt = mc.f_91073_.m_46467_();
            }
        }
    }

    private static void reset(ClientLevel level) {
        world = level;
        encounterId = null;
        conditions = null;
        running = false;
        finishedAt = -1L;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (world != mc.f_91073_) reset(mc.f_91073_);
        // Both fields are needed because conditionsText reads conditions without a null check.
        if (encounterId == null || conditions == null) return;
        long now = mc.f_91073_.m_46467_();
        // Once the run has stopped, the HUD is cleared when no finish is recorded or the card is
        // past its window. For example, finishedAt 1000 and now 1101 gives an age of 101 > 100, so
        // the HUD is cleared.
        if (!running && (finishedAt < 0L || now - finishedAt > FINISH_TICKS)) {
            encounterId = null;
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The running clock is the client's current time minus the start tick from the server,
        // clamped to 0 if the two clocks disagree.
        if (running) drawRunning(g, mc, Math.max(0L, now - startTick));
        else drawFinish(g, mc, now - finishedAt);
    }

    private static void drawRunning(GuiGraphics g, Minecraft mc, long ticks) {
        int right = mc.m_91268_().m_85445_() - 8;
        Component category = conditionsText();
        // The panel is at least 161 pixels wide and grows to fit a long conditions line plus 18
        // pixels of padding.
        int left = right - Math.max(161, mc.f_91062_.m_92852_(category) + 18);
        g.m_280509_(left, 8, right, 49, 0xB9181D21);
        g.m_280509_(left, 8, left + 2, 49, 0xD1C8A464);
        g.m_280614_(mc.f_91062_, Component.m_237115_("hud.fantasyweapons.ember_time.running"), left + 9, 12, 0xFFC9B792, false);
        g.m_280614_(mc.f_91062_, Component.m_237115_("hud.fantasyweapons.ember_time.name"), left + 9, 24, 0xFFF4EEE2, false);
        String clock = EmberThroneTimeText.format(ticks);
        g.m_280056_(mc.f_91062_, clock, right - 8 - mc.f_91062_.m_92895_(clock), 24, 0xFFFFD991, false);
        g.m_280614_(mc.f_91062_, category, left + 9, 37, 0xFFAA7BBC, false);
    }

    private static void drawFinish(GuiGraphics g, Minecraft mc, long age) {
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        // Fade in over the first ticks and out towards the end of the display window
        double opacity = Math.min(1.0D, Math.min((age + 1L) / 8.0D, (FINISH_TICKS - age) / 18.0D));
        int alpha = (int)(220.0D * opacity);
        if (alpha <= 0) return;
        int left = width / 2 - 116, top = height / 2 - 49;
        // Alpha goes into the top byte of each colour so that every part of the card fades
        // together.
        g.m_280509_(left, top, left + 232, top + 91, alpha << 24 | 0x151A1E);
        int accent = newRecord ? 0xEBD18F : 0xC35A69;
        // The top accent line grows to its full 216 pixels over the first 14 ticks.
        int reveal = (int)(216.0D * Math.min(1.0D, (age + 1L) / 14.0D));
        g.m_280509_(left + 8, top + 12, left + 8 + reveal, top + 13, alpha << 24 | accent);
        g.m_280509_(left + 8, top + 13, left + 9, top + 79, alpha << 24 | accent);
        g.m_280509_(left + 223, top + 13, left + 224, top + 79, alpha << 24 | accent);
        g.m_280509_(left + 8, top + 78, left + 224, top + 79, alpha << 24 | 0x665B47);
        int titleColor = alpha << 24 | 0xF9E4BA, textColor = alpha << 24 | 0xF3EEE3, grey = alpha << 24 | 0xAAB9BE;
        g.m_280653_(mc.f_91062_, Component.m_237115_("hud.fantasyweapons.ember_time.complete"), width / 2, top + 19, titleColor);
        g.m_280653_(mc.f_91062_, conditionsText(), width / 2, top + 34, grey);
        g.m_280614_(mc.f_91062_, Component.m_237110_("hud.fantasyweapons.ember_time.current", EmberThroneTimeText.format(elapsedTicks)), left + 19, top + 51, textColor, false);
        g.m_280614_(mc.f_91062_, Component.m_237110_("hud.fantasyweapons.ember_time.best", EmberThroneTimeText.format(bestTicks)), left + 19, top + 64, textColor, false);
        // Without a new record, the card shows how far the run fell behind the best time as a
        // plus-prefixed time.
        Component result = newRecord
                ? Component.m_237115_("hud.fantasyweapons.ember_time.record")
                : Component.m_237113_("+" + EmberThroneTimeText.format(elapsedTicks - bestTicks));
        g.m_280614_(mc.f_91062_, result, left + 224 - mc.f_91062_.m_92852_(result), top + 64, titleColor, false);
    }

    private static Component conditionsText() {
        // Hardcore overrides the difficulty label; difficulty values outside 0 to 2 are shown as
        // hard.
        String key = conditions.hardcore() ? "hardcore" : switch (conditions.difficulty()) {
            case 0 -> "peaceful";
            case 1 -> "easy";
            case 2 -> "normal";
            default -> "hard";
        };
        Component result = Component.m_237115_("hud.fantasyweapons.ember_time." + key);
        if (conditions.banner()) {
            result = result.m_6881_().m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237115_("hud.fantasyweapons.ember_time.banner"));
        }
        // Malice is added only when it is positive; banner and malice each join the label with a
        // middle-dot separator.
        if (conditions.malice() > 0) {
            result = result.m_6881_().m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("hud.fantasyweapons.ember_time.malice",
                            roman(conditions.malice())));
        }
        return result;
    }

    /**
     * Any value other than 1 or 2 is shown as III.
     */
    private static String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            default -> "III";
        };
    }
}
