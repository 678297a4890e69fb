package com.example.mymod.client.party;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The drawing behavior behind a {@code source} string carried by {@link PartyInsignia}.
 * Styles are looked up through {@link InsigniaStyles#get}.
 */
public interface InsigniaStyle {

    /** Corner cut of the plate's frame; {@code 0} leaves it square. */
    float chamfer(int rank, float plateHeight);

    /**
     * Width of the pointed ends on both sides of the plate, in pixels;
     * {@code 0} leaves the ends flat.
     */
    float point(int rank, float plateHeight);

    /** The plate's base fill; {@code flash} is the hover amount. */
    void body(HudPainter paint, int rank, float[][] frame,
              float x0, float y0, float x1, float y1, float flash);

    /** The plate's border, drawn along the frame path. */
    void frame(HudPainter paint, int rank, float[][] frame,
               float x0, float y0, float x1, float y1,
               float chamfer, float point, float time, int seed);

    /** The plate's additive glow layer. */
    void light(HudPainter glow, int rank, float[][] frame,
               float x0, float y0, float x1, float y1, float time, int seed);

    /**
     * The rank sigil centred at ({@code cx}, {@code cy}). Either painter may be
     * null; only the given one is drawn to. {@code visible} scales its opacity.
     */
    void sigil(HudPainter fill, HudPainter glow, int rank,
               float cx, float cy, float size, float time, int seed,
               float visible);

    /** Width of the sigil relative to its radius. */
    default float sigilAspect(int rank) {
        // Returned as a plain ratio so callers compute the sigil width as size times this; the
        // nameplate reserves that width before laying out the name.
        return 1.6F;
    }

    /** Accent colour for the portrait rim, the chip and the hover ribbon. */
    int accent(int rank);

    /** Colour of the player's name. */
    int nameColor(int rank);

    /** Whether the name is drawn bold at this rank. */
    default boolean boldName(int rank) {
        // Ranks below 2 keep the regular weight; the nameplate never consults this when no style
        // applies.
        return rank >= 2;
    }

    /** Seconds between highlight sweeps across the name, or 0 for none. */
    default float nameGlintPeriod(int rank) {
        // Any value above zero turns on the per-character glint path, which is slower than drawing
        // the name in one call.
        return 0.0F;
    }

    /** Colour of the name highlight. */
    default int nameGlintColor(int rank) {
        // Only the RGB part is used; the nameplate mixes it with the name colour and adds full
        // alpha itself.
        return 0xFFFFFF;
    }

    /** Display name of a rank. */
    Component rankName(int rank);

    /** The tooltip lines this style adds for one insignia. */
    List<Component> describe(PartyInsignia insignia);
}
