package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Shared science for drawing appearance rarity on the Tome's paper. */
final class AppearanceInk {
    /**
     * Flat ink for the MING grade; JI has no constant because its colour is computed from time.
     */
    static final int MING = 0xB9C7DA;
    static final int YAO = 0xF0C25E;

    private AppearanceInk() {
    }

    /**
     * The switch covers every grade, so adding a new grade fails to compile until it gets an ink
     * here.
     */
    static int ink(AppearanceRarity rarity, float time) {
        return switch (rarity) {
            case MING -> MING;
            case YAO -> YAO;
            case JI -> prism(time);
        };
    }

    /** JI cycles through a looping colour gradient over time. */
    static int prism(float time) {
        // 0.012 per time unit completes one loop every ~83.3 units; the modulo keeps wave in [0,
        // 1).
        float wave = time * 0.012F % 1F;
        // The first colour is repeated at the end so the gradient wraps back to its start without
        // a jump.
        int[] colours = {0xFFD27A, 0xFF8FA3, 0xC9A2FF, 0x8FD8FF, 0xFFD27A};
        // Five stops give four segments: wave 0.6 becomes scaled 2.4, blending the third and
        // fourth colours at 0.4.
        float scaled = wave * (colours.length - 1);
        int index = Mth.m_14143_(scaled);
        // The min guards the upper neighbour in case scaled lands exactly on the last stop.
        return TomeDraw.mix(colours[index], colours[Math.min(colours.length - 1, index + 1)],
                scaled - index);
    }

    /**
     * Keeps only the appearance-name segment, without depending on the exact separator used by each
     * locale, while retaining the original translated text as a last-resort fallback.
     */
    static Component optionName(AppearanceOption option) {
        String translated = I18n.m_118938_(option.nameKey(), new Object[0]);
        String rarity = I18n.m_118938_(option.rarity().translationKey(), new Object[0]);
        // Both "·" and " · " are tried; trim() below removes spacing the shorter separator leaves
        // behind.
        for (String separator : new String[] {"·", " · ", "・", "．"}) {
            String prefix = rarity + separator;
            // The length check keeps a name that is only the rarity prefix from collapsing to an
            // empty string.
            if (translated.startsWith(prefix) && translated.length() > prefix.length()) {
                return Component.m_237113_(translated.substring(prefix.length()).trim());
            }
        }
        return Component.m_237113_(translated);
    }

    static void gem(HudPainter p, float cx, float cy, float r, AppearanceRarity rarity, float time,
                    float alpha) {
        int ink = ink(rarity, time);
        // Three stacked diamonds: a darker base at 45% towards black, the ink body, and a white
        // highlight at 55% alpha.
        p.diamond(cx, cy, r * 0.72F, r, 0, TomeDraw.mix(ink, 0, 0.45F), alpha);
        p.diamond(cx, cy - r * 0.12F, r * 0.50F, r * 0.72F, 0, ink, alpha);
        p.diamond(cx - r * 0.16F, cy - r * 0.36F, r * 0.16F, r * 0.26F, 0, 0xFFFFFF, 0.55F * alpha);
    }

    /** A small square grade mark with a darkened fill and an ink outline. */
    static void badge(HudPainter p, float x0, float y0, float w, AppearanceRarity rarity, float time) {
        int ink = ink(rarity, time);
        // Fill is the ink mixed 65% towards black so the outline drawn next stands out.
        TomeDraw.roundedRect(p, x0, y0, x0 + w, y0 + w, 2, TomeDraw.mix(ink, 0, 0.65F), 1);
        TomeDraw.roundedOutline(p, x0, y0, x0 + w, y0 + w, 2, 0.6F, ink, 1);
    }
}
