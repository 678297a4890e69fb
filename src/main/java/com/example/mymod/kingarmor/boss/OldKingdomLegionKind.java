package com.example.mymod.kingarmor.boss;

import net.minecraft.util.StringRepresentable;

/** The three armies of the old kingdom; the id is used in NBT, banner ids and lang keys. */
public enum OldKingdomLegionKind implements StringRepresentable {
    /**
     * index() and bit() derive from declaration order, so reordering changes saved indices and
     * army masks.
     */
    JINJUN("jinjun", 0xFF7514),
    YUESHEN("yueshen", 0x5CADFF),
    HUGUAN("huguan", 0xF04261);

    private final String id;
    private final int color;

    OldKingdomLegionKind(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public int index() {
        return ordinal();
    }

    /** Returns the kind at the given index, clamped to the valid range. */
    public static OldKingdomLegionKind byIndex(int index) {
        OldKingdomLegionKind[] values = values();
        // Out-of-range input is clamped rather than rejected: -3 gives JINJUN and 7 gives HUGUAN.
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }

    /** This kind's bit in an army or champion mask. */
    public int bit() {
        // JINJUN is 1, YUESHEN 2 and HUGUAN 4; a mask holding all three is 7.
        return 1 << ordinal();
    }

    /** Dust colour as 0xRRGGBB. */
    public int color() {
        return color;
    }

    @Override
    public String m_7912_() {
        return id;
    }
}
