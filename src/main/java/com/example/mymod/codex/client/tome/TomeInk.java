package com.example.mymod.codex.client.tome;

/**
 * The tome's colour palette, as 0xRRGGBB values.
 */
final class TomeInk {

    private TomeInk() {
    }

    // ----- The board, the page and its ink -----
    static final int VOID = 0x05060A;
    static final int BOARD_TOP = 0x1B1722;
    static final int BOARD_BOTTOM = 0x0E0C12;
    static final int BOARD_EDGE = 0x2E2733;
    static final int PAGE_OUTER = 0x14141B;
    static final int PAGE_INNER = 0x1D1C25;
    static final int PAGE_SHEET = 0x2A2833;
    static final int GUTTER = 0x07070B;
    static final int TEXT = 0xECE5D4;
    static final int SOFT = 0xC5BDAC;
    static final int MUTED = 0x928B7D;
    static final int FAINT = 0x5F5A53;
    static final int RULE = 0x4A4453;
    static final int GILT = 0xD9B66F;
    static final int GILT_BRIGHT = 0xF6DDA0;
    static final int GILT_DEEP = 0x8C6A34;
    static final int MYTHIC = 0xE5697E;
    static final int POSITIVE = 0x8FD6A6;
    static final int WARNING = 0xE58C6E;
    /** Inset card panels and wells. */
    static final int PANEL = 0x0E0E14;

    /**
     * The chapters, each with its own ink, glow and wash colour.
     */
    enum Chapter {
        /**
         * Each chapter holds three colours: ink for its marks, a lighter glow for highlights, and
         * a dark wash behind them.
         */
        ARCHIVE(0xE3C27D, 0xFFE3A6, 0x3A2E1B),
        CONCEPT(0x79DCD2, 0xB8FFF6, 0x13302F),
        APPEARANCE(0xBDA2FF, 0xE3D6FF, 0x2A2140),
        TITLE(0xEE805F, 0xFFC0A6, 0x3A1C16),
        LEGEND(0xB9C6DA, 0xEEF3FF, 0x1C2230);

        final int ink;
        final int glow;
        final int wash;

        Chapter(int ink, int glow, int wash) {
            this.ink = ink;
            this.glow = glow;
            this.wash = wash;
        }
    }
}
