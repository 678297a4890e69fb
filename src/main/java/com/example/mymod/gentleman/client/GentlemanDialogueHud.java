/*
 * Shows dialogue lines sent by the server. show() stores each packet with its arrival time in one
 * of two static slots, one for knight speech and one for narration. render() runs as an overlay
 * just above subtitles and draws each live slot with a fade worked out from that time. A new
 * packet replaces only the line of its own kind, so a knight line and a narration line can show
 * together.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanLinePacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dialogue overlay in the arena: knight lines sit low on the screen under the knight's
 * name and a rose pip; narration lines float higher, italic and unattributed. Each line
 * fades in, stays, and fades out over a faint veil. Only shown inside the arena dimension.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanDialogueHud {

    private static final int BODY = 0xF2EAD8;
    private static final int NARRATION = 0xCFC6B4;
    private static final int NAME = 0xD8B46A;
    private static final int ROSE = 0xC0384E;
    private static final long FADE_IN = 350;
    private static final long FADE_OUT = 700;

    /**
     * end() is the millisecond time the line vanishes: fade-in, then stay() units of 50 ms each,
     * then fade-out; a stay of 40 gives start + 350 + 2000 + 700 = start + 3050.
     */
    private record Line(GentlemanLinePacket packet, long start) {
        long end() {
            return start + FADE_IN + packet.stay() * 50L + FADE_OUT;
        }
    }

    /**
     * Null means no line of that kind is showing; show() fills these slots and render() empties
     * them.
     */
    private static Line knight;
    private static Line narration;

    private GentlemanDialogueHud() {}

    public static void show(GentlemanLinePacket packet) {
        Line line = new Line(packet, Util.m_137550_());
        if (packet.narration()) {
            narration = line;
        } else {
            knight = line;
        }
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.SUBTITLES.id(), "gentleman_dialogue", GentlemanDialogueHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the arena, losing the level or setting the options flag f_92062_ wipes both
        // lines, so an old line does not reappear on return.
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_
                || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            knight = null;
            narration = null;
            return;
        }
        long now = Util.m_137550_();
        if (narration != null && now > narration.end()) {
            narration = null;
        }
        if (knight != null && now > knight.end()) {
            knight = null;
        }
        Font font = mc.f_91062_;
        // Wrap width: 56% of the screen, at least 140 and at most width - 32 pixels.
        int wrap = Math.max(140, Math.min(width - 32, (int) (width * 0.56F)));
        if (narration != null) {
            float a = alpha(narration, now);
            // Narration: italic, no name, placed higher on the screen.
            Component text = Component.m_237115_(narration.packet().key()).m_130938_(s -> s.m_131155_(true));
            List<FormattedCharSequence> lines = font.m_92923_(text, wrap);
            // Narration sits at 28% of the height but never above y = 96; on a 240-pixel-high
            // screen, 67.2 is raised to 96.
            int y = (int) Math.max(height * 0.28F, 96);
            veil(g, font, lines, width / 2.0F, y, a);
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, (width - font.m_92724_(line)) / 2, y, argb(NARRATION, a), true);
                y += 11;
            }
        }
        if (knight != null) {
            float a = alpha(knight, now);
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237115_(knight.packet().key()), wrap);
            // The first knight line sits at 70% of the height, but at least 70 pixels above the
            // bottom: for height 240, min(170, 168) = 168.
            int y = Math.min(height - 70, (int) (height * 0.70F));
            Component name = Component.m_237115_("entity.fantasyweapons.gentleman_knight");
            int nameW = font.m_92852_(name);
            int cx = width / 2;
            // The veil starts 15 pixels higher and is 16 pixels taller, so it also covers the name
            // row above the text.
            veil(g, font, lines, cx, y - 15, lines.size() * 11 + 16, a);
            HudPainter p = HudPainter.begin(g, false);
            // Two stacked discs form the pip, a rose one of radius 2.4 under a gold one of 0.9,
            // centred 7 pixels left of the name.
            p.disc(cx - nameW / 2.0F - 7, y - 11.5F, 2.4F, ROSE, 0.9F * a);
            p.disc(cx - nameW / 2.0F - 7, y - 11.5F, 0.9F, NAME, 0.9F * a);
            // A faint gold rule between name and text, reaching a third of the wrap width to each
            // side of centre.
            p.line(cx - wrap / 3.0F, y - 3.5F, cx + wrap / 3.0F, y - 3.5F, 0.6F, NAME, 0.35F * a);
            p.end();
            g.m_280614_(font, name, cx - nameW / 2, y - 15, argb(NAME, a), true);
            y += 1;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, cx - font.m_92724_(line) / 2, y, argb(BODY, a), true);
                y += 11;
            }
        }
    }

    /** A soft dark pool behind dialogue text, sized to the text. */
    private static void veil(GuiGraphics g, Font font, List<FormattedCharSequence> lines,
                             float cx, int y, float a) {
        veil(g, font, lines, cx, y, lines.size() * 11, a);
    }

    /**
     * The pool reaches 40 pixels past the widest line on each side and fades out
     * from the centre toward both rims.
     */
    private static void veil(GuiGraphics g, Font font, List<FormattedCharSequence> lines,
                             float cx, int y, int h, float a) {
        int widest = 0;
        for (FormattedCharSequence line : lines) {
            widest = Math.max(widest, font.m_92724_(line));
        }
        // Each half of the pool is a horizontal gradient, darkest at cx (0.34 times the line's
        // alpha) and clear at the rim; widest 100 gives half 90, a pool 180 pixels wide running
        // from 4 above y to 2 below y + h.
        float half = widest / 2.0F + 40;
        float y0 = y - 4;
        float y1 = y + h + 2;
        HudPainter p = HudPainter.begin(g, false);
        p.rectH(cx - half, y0, cx, y1, 0x0C0A0F, 0.0F, 0x0C0A0F, 0.34F * a);
        p.rectH(cx, y0, cx + half, y1, 0x0C0A0F, 0.34F * a, 0x0C0A0F, 0.0F);
        p.end();
    }

    private static float alpha(Line line, long now) {
        long t = now - line.start();
        // Three stages by time since start: a linear rise over 350 ms, full while staying, then a
        // linear fall over 700 ms; with stay 40, both t = 175 and t = 2700 give 0.5.
        long stayEnd = FADE_IN + line.packet().stay() * 50L;
        if (t < FADE_IN) {
            return Mth.m_14036_(t / (float) FADE_IN, 0.0F, 1.0F);
        }
        if (t < stayEnd) {
            return 1.0F;
        }
        return Mth.m_14036_(1.0F - (t - stayEnd) / (float) FADE_OUT, 0.0F, 1.0F);
    }

    private static int argb(int rgb, float alpha) {
        // The alpha byte is floored at 4, so a fully faded line still gets alpha 4 rather than 0;
        // an alpha of 0.5 gives 127.
        int a = Math.max(4, (int) (alpha * 255));
        return (a << 24) | rgb;
    }
}
