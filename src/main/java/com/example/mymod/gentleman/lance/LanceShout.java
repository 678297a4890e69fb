package com.example.mymod.gentleman.lance;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * The shout kinds: how many lines each owns, how a line is picked at
 * shout time, and how a kind and line are packed into one id.
 */
public enum LanceShout {
    /* Each kind owns fewer than 100 lines, so kind*100+line decodes back. */
    CALL(4), STAND(4), WAVE(22), EARNED(3), STATUE(3), FINALE_RISE(3), FINALE(3), EXIT(4);

    /**
     * Must stay below 100 so that encode and keyOf round-trip.
     */
    public final int count;

    LanceShout(int count) {
        this.count = count;
    }

    public String key(int line) {
        // Lines are stored 0-based but keyed 1-based, so line 0 of WAVE gives "...wave.1".
        return "shout.fantasyweapons.lance." + name().toLowerCase(Locale.ROOT) + "." + (line + 1);
    }

    /** Any line but {@code avoid}, unless there is only one. */
    public int pick(RandomSource random, int avoid) {
        // With one line, or none, there is nothing to vary, so line 0 is returned.
        if (count <= 1) return 0;
        // An avoid value outside 0..count-1 excludes nothing.
        int exclude = avoid >= 0 && avoid < count ? 1 : 0;
        int line = random.m_188503_(count - exclude);
        // Draws from one fewer line, then shifts past the avoided line. With count 4 and avoid 2,
        // draws of 0, 1 and 2 map to 0, 1 and 3.
        return avoid >= 0 && avoid < count && line >= avoid ? line + 1 : line;
    }

    /** Packs kind and line as kind*100+line. */
    public int encode(int line) {
        // WAVE is ordinal 2, so its line 5 encodes as 205. Reordering the constants changes every
        // id.
        return ordinal() * 100 + line;
    }

    public static String keyOf(int encoded) {
        LanceShout[] all = values();
        int kind = encoded / 100;
        int line = encoded % 100;
        // An unknown kind yields an empty key.
        if (kind < 0 || kind >= all.length) return "";
        // A line past the kind's count is clamped to its last line.
        return all[kind].key(Math.min(line, all[kind].count - 1));
    }
}
