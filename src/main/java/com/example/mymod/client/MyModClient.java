package com.example.mymod.client;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client hub: the animated name colours of the legendary items, and the upkeep of the player data
 * that arrives before its player entity. The colour helpers only read the clock, so item names may
 * call them on either side.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyModClient {
    /** One full turn of the colour wheel takes this many milliseconds. */
    private static final long HUE_PERIOD_MS = 4000L;

    private MyModClient() {
    }

    /** An RGB colour that runs round the colour wheel over time. */
    public static int getDynamicColor() {
        // At 5000 ms the clock is 1000 ms into a turn, so the hue is 0.25 and the colour is
        // 0x7FFF00.
        return hue((Util.m_137550_() % HUE_PERIOD_MS) / (float) HUE_PERIOD_MS);
    }

    /**
     * Each character takes a hue between green and violet; the band flows along the text over
     * time like an aurora.
     */
    public static Component getAuroraText(String text) {
        float time = (Util.m_137550_() % HUE_PERIOD_MS) / (float) HUE_PERIOD_MS;
        MutableComponent result = Component.m_237113_("");
        // Split by code point so a character outside the basic plane keeps both halves of its
        // surrogate pair in one component.
        int[] codePoints = text.codePoints().toArray();
        for (int index = 0; index < codePoints.length; index++) {
            // Each character lags the one before by 0.06 of a turn, so the crest moves toward
            // later characters as time runs.
            float wave = (float) Math.sin((time - index * 0.06F) * Math.PI * 2.0);
            // The wave runs -1 to 1, which keeps the hue between 0.36 and 0.80.
            result.m_7220_(character(codePoints[index], hue(0.58F + 0.22F * wave)));
        }
        return result;
    }

    /**
     * The text in its base colour with a glint that sweeps across it from left to right, one pass
     * every two seconds.
     */
    public static Component getStarlightText(String text, int baseColor, int glintColor) {
        int[] codePoints = text.codePoints().toArray();
        // The glint starts before the first character and leaves past the last, so each pass
        // begins and ends with the plain base colour.
        float span = codePoints.length + 6.0F;
        // For 4 characters the span is 10, so the glint centre runs from -3 to 7 and lights no
        // character at either end.
        float glint = (Util.m_137550_() % 2000L) / 2000.0F * span - 3.0F;
        MutableComponent result = Component.m_237113_("");
        for (int index = 0; index < codePoints.length; index++) {
            // Strength falls linearly to nothing 2.5 characters from the centre, so about five
            // characters are lit at once.
            float strength = Math.max(0.0F, 1.0F - Math.abs(index - glint) / 2.5F);
            result.m_7220_(character(codePoints[index], blend(baseColor, glintColor, strength)));
        }
        return result;
    }

    /**
     * The whole text beats between its base and pulse colours: two quick beats, then a rest, every
     * 1.2 seconds.
     */
    public static Component getHeartbeatText(String text, int baseColor, int pulseColor) {
        float phase = (Util.m_137550_() % 1200L) / 1200.0F;
        // The second beat starts 0.2 into the cycle at 70% strength and fades by 0.3; from there
        // to 1.0 the text rests in its base colour.
        float beat = Math.max(pulse(phase, 0.0F), pulse(phase, 0.2F) * 0.7F);
        // The whole text shares one colour, so it takes a single styled component instead of one
        // per character.
        return Component.m_237113_(text).m_130938_(style -> style.m_131148_(
                TextColor.m_131266_(blend(baseColor, pulseColor, beat))));
    }

    /** Applies the player data that waited for its entity, once the entity is in the level. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Runs once per tick, at the end phase only, so waiting data is retried every tick
            // until its entity appears.
            ClientPacketHandler.flushPendingPlayerData();
        }
    }

    /** Waiting data belongs to the world being left; its entity ids mean nothing in the next one. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientPacketHandler.clearPendingPlayerData();
    }

    private static MutableComponent character(int codePoint, int color) {
        return Component.m_237113_(new String(Character.toChars(codePoint)))
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(color)));
    }

    /** 1 at the start of a beat, falling to 0 over a tenth of the cycle. */
    private static float pulse(float phase, float start) {
        float age = phase - start;
        return age < 0.0F || age > 0.1F ? 0.0F : 1.0F - age / 0.1F;
    }

    /** Full-saturation, full-brightness colour of the hue (0..1, wrapping). */
    private static int hue(float hue) {
        // Subtracting the floor wraps any hue into 0..1. For example 1.25 and -0.75 both give h
        // 1.5, sector 1.
        float h = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) h;
        float rise = h - sector;
        float r = 0.0F;
        float g = 0.0F;
        float b = 0.0F;
        switch (sector) {
            case 0 -> { r = 1.0F; g = rise; }
            case 1 -> { r = 1.0F - rise; g = 1.0F; }
            case 2 -> { g = 1.0F; b = rise; }
            case 3 -> { g = 1.0F - rise; b = 1.0F; }
            case 4 -> { r = rise; b = 1.0F; }
            // Sector 5 runs from magenta back to red.
            default -> { r = 1.0F; b = 1.0F - rise; }
        }
        // Each channel is truncated to 0..255, so hue 0 gives 0xFF0000.
        return ((int) (r * 255.0F) << 16) | ((int) (g * 255.0F) << 8) | (int) (b * 255.0F);
    }

    private static int blend(int from, int to, float amount) {
        // Amount 0 gives from and 1 gives to; halfway from 0x000000 to 0xFF0000 gives 0x7F0000.
        // Bits above the low 24 are dropped.
        int r = (int) ((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount);
        int g = (int) ((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return r << 16 | g << 8 | b;
    }
}
