/*
 * Shows one story line at a time on the client. show records the packet along with the current
 * client level and its game time, and render, run after the hotbar overlay is drawn, draws that
 * line until its fade-in, stay and fade-out ticks have all passed. The three static fields are the
 * only state, and both methods share them. render drops the line once it expires or the level
 * object changes, so nothing appears again until show runs again.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.ExpeditionDialoguePacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client HUD for the encounter's story lines. A new line replaces the current one. Dialogue sits
 * above the hotbar with its speaker's name; narration is centred higher up, without a name.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExpeditionDialogueHud {
    /**
     * Compared by identity in render, so a line shown in one level is dropped as soon as the
     * client holds a different level object.
     */
    private static ClientLevel world;
    private static ExpeditionDialoguePacket line;
    private static long shownAt;

    private ExpeditionDialogueHud() {}

    public static void show(ExpeditionDialoguePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        world = mc.f_91073_;
        line = packet;
        // Game time of the level, so age counts level ticks and not rendered frames.
        shownAt = mc.f_91073_.m_46467_();
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || line == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        // A line never carries over into another level.
        if (world != mc.f_91073_) {
            line = null;
            return;
        }
        long age = mc.f_91073_.m_46467_() - shownAt;
        // With fadeIn 10, stay 40 and fadeOut 20, total is 70 ticks, and the line is cleared once
        // age passes 70.
        int total = line.fadeIn() + line.stay() + line.fadeOut();
        if (age > total) {
            line = null;
            return;
        }
        // Linear fade in over fadeIn ticks and out over the last fadeOut ticks.
        double opacity = 1.0D;
        if (line.fadeIn() > 0 && age < line.fadeIn()) opacity = (age + 1.0D) / line.fadeIn();
        // In that example, age 60 gives (70 - 60) / 20 = 0.5 and alpha 127, while age 0 of the
        // fade-in gives 1 / 10.
        if (line.fadeOut() > 0 && age > line.fadeIn() + line.stay()) opacity = (total - age) / (double) line.fadeOut();
        int alpha = (int) (255.0D * Math.max(0.0D, Math.min(1.0D, opacity)));
        // Frames whose alpha is under 8 of 255 draw nothing at all.
        if (alpha < 8) return;
        GuiGraphics g = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        if (line.channel() == ExpeditionDialoguePacket.Channel.NARRATION) {
            // Alpha sits in the top byte, over the RGB colour, to make the ARGB value the text is
            // drawn with.
            g.m_280653_(mc.f_91062_, line.text(), width / 2, height / 3, alpha << 24 | 0xD8D2C4);
            return;
        }
        int y = height - 78;
        if (line.speaker() != ExpeditionDialoguePacket.Speaker.NONE) {
            // The lang key ends in the speaker enum's name in lower case, and the name is drawn 12
            // pixels above the line's text.
            Component name = Component.m_237115_("hud.fantasyweapons.expedition.speaker."
                    + line.speaker().name().toLowerCase(Locale.ROOT));
            g.m_280653_(mc.f_91062_, name, width / 2, y - 12, alpha << 24 | 0xE8C27A);
        }
        g.m_280653_(mc.f_91062_, line.text(), width / 2, y, alpha << 24 | 0xF4EEE2);
    }
}
