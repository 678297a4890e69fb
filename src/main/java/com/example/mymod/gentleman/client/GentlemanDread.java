package com.example.mymod.gentleman.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.GentlemanStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Defense-phase dread: a heartbeat whose rate and volume follow the sky's loom, and dark
 * tinted screen edges that pulse with it. In the response phase the edges fade away after
 * a brief bright flash.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanDread {

    /** Length in ticks of the quiet stretch at the close of the defense phase. */
    public static final int HUSH_TICKS = 60;

    /** Game time of the next heartbeat; Long.MIN_VALUE when none is scheduled. */
    private static long nextBeat = Long.MIN_VALUE;
    /** Game time of the last heartbeat. */
    private static long beatAt = Long.MIN_VALUE / 2;

    private GentlemanDread() {}

    /**
     * The pulse amplitude right now: an exponential decay from the last heartbeat,
     * zero once 40 ticks have passed.
     */
    static float beat() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return 0.0F;
        }
        // Uses game time plus the partial tick so the pulse decays smoothly between ticks.
        float since = mc.f_91073_.m_46467_() + mc.m_91296_() - beatAt;
        if (since < 0 || since > 40) {
            return 0.0F;
        }
        // A double contraction: the second, at 60% strength, follows 5 ticks after the first.
        float pull = (float) Math.exp(-since / 3.0F);
        if (since >= 5.0F) {
            pull += 0.6F * (float) Math.exp(-(since - 5.0F) / 3.0F);
        }
        return Math.min(1.0F, pull);
    }

    /** True in the final quiet stretch of the defense phase. */
    static boolean hushed(GentlemanRun.Phase phase, float elapsed) {
        // 3540 ticks equals the defense length minus HUSH_TICKS when that phase lasts 3600 ticks.
        return phase == GentlemanRun.Phase.DEFENSE
                && elapsed >= 3540.0F;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        if (mc.f_91073_ == null || !state.active()
                || state.phaseValue() != GentlemanRun.Phase.DEFENSE
                || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Clearing the schedule makes the first beat on re-entry fire at once.
            nextBeat = Long.MIN_VALUE;
            return;
        }
        long now = mc.f_91073_.m_46467_();
        float elapsed = now - state.phaseStart();
        float loom = GentlemanSkyTimeline.at(GentlemanRun.Phase.DEFENSE, elapsed).loom();
        if (loom <= 0.02F || hushed(GentlemanRun.Phase.DEFENSE, elapsed)) {
            return;
        }
        // A schedule far in the future, as after world time jumps backwards, is reset to now so
        // beats do not stall.
        if (nextBeat == Long.MIN_VALUE || nextBeat > now + HUSH_TICKS) {
            nextBeat = now;
        }
        if (now < nextBeat) {
            return;
        }
        float volume = 0.3F + 0.6F * loom;
        // The record source with no attenuation plays the beat at full volume regardless of
        // position, scaled only by the record slider.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(GentlemanSounds.HEARTBEAT.get().m_11660_(),
                SoundSource.RECORDS, volume, 0.85F + 0.2F * loom, SoundInstance.m_235150_(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        beatAt = now;
        // The interval shortens from 26 to 11 ticks as the loom rises.
        nextBeat = now + Math.round(Mth.m_14179_(loom, 26F, 11F));
    }

    static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        if (mc.f_91073_ == null || !state.active() || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        GentlemanRun.Phase phase = state.phaseValue();
        float elapsed = mc.f_91073_.m_46467_() - state.phaseStart() + partial;
        boolean hush = hushed(phase, elapsed);
        float strength;
        if (phase == GentlemanRun.Phase.DEFENSE) {
            strength = GentlemanSkyTimeline.at(phase, elapsed).loom();
        } else if (phase == GentlemanRun.Phase.RESPONSE) {
            // Edges hold full strength for 10 ticks, then ease away over the next 110.
            strength = 1.0F - GentlemanSkyTimeline.smooth((elapsed - 10F) / 110F);
            // Flash is drawn before the edge check so it shows even after the edges fade out, 240
            // ticks into the response phase.
            flash(g, width, height, elapsed - GentlemanRules.BLOOM_TICK);
        } else {
            return;
        }
        if (strength <= 0.01F) {
            return;
        }
        // Each heartbeat briefly brightens the edges; no pulse while hushed or outside defense.
        float pulse = hush || phase != GentlemanRun.Phase.DEFENSE ? 0.0F : beat();
        // The border rests at half strength and rises by up to 28% more on a beat.
        float a = strength * (0.5F + 0.28F * pulse);
        float w = width;
        float h = height;
        HudPainter p = HudPainter.begin(g, false);
        // A broad dark border, then a narrower reddish rim that follows the pulse more strongly.
        edges(p, w, h, 0.30F, 0.24F, 0x120204, a);
        edges(p, w, h, 0.12F, 0.09F, 0x5A0810, a * (0.35F + 0.4F * pulse));
        p.end();
    }

    private static void flash(GuiGraphics g, int width, int height, float since) {
        // The flash lasts 9 ticks, starting at 0.42 alpha and falling linearly to zero.
        if (since < 0 || since > 9) {
            return;
        }
        float a = 0.42F * (1.0F - since / 9.0F);
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, 0xFFF1D6, a);
        p.end();
    }

    /** Four bars along the screen edges, fading out toward the centre. */
    private static void edges(HudPainter p, float w, float h, float depth, float side, int rgb, float alpha) {
        float d = h * depth;
        float s = w * side;
        // Each quad takes full alpha on the outer edge and zero on the inner one; corners overlap
        // and so draw darker.
        p.quad(0, 0, rgb, alpha, w, 0, rgb, alpha, w, d, rgb, 0.0F, 0, d, rgb, 0.0F);          // top
        p.quad(0, h - d, rgb, 0.0F, w, h - d, rgb, 0.0F, w, h, rgb, alpha, 0, h, rgb, alpha);  // bottom
        p.quad(0, 0, rgb, alpha, s, 0, rgb, 0.0F, s, h, rgb, 0.0F, 0, h, rgb, alpha);          // left
        p.quad(w - s, 0, rgb, 0.0F, w, 0, rgb, alpha, w, h, rgb, alpha, w - s, h, rgb, 0.0F);  // right
    }
}
