package com.example.mymod.client.party;

import com.example.mymod.kingarmor.boss.client.lobby.EmberInsigniaStyle;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@code source} string to style, consulted by {@link PartyNameplate}.
 * An unknown source has no style and is not drawn.
 */
public final class InsigniaStyles {

    /**
     * The map is immutable and rejects null keys, so get with a null source would throw rather
     * than return null.
     */
    private static final Map<String, InsigniaStyle> STYLES =
            Map.of("ember_throne", EmberInsigniaStyle.INSTANCE);

    private InsigniaStyles() {
    }

    @Nullable
    public static InsigniaStyle get(String source) {
        // Returns null for any unregistered source; every caller must check before drawing or
        // describing.
        return STYLES.get(source);
    }
}
