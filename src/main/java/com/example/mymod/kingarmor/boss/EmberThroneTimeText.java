/*
 * Turns a tick count into text at 20 ticks per second, clamping negatives to zero; minutes are not
 * wrapped at 60. For example, 1234 ticks formats as "01:01.70" and compacts to "01:01".
 */
package com.example.mymod.kingarmor.boss;

import java.util.Locale;

public final class EmberThroneTimeText {
    private EmberThroneTimeText() {}
    public static String format(long ticks) {
        long safe = Math.max(0L, ticks);
        return String.format(Locale.ROOT, "%02d:%02d.%02d",
                safe / 1_200L, safe / 20L % 60L, safe % 20L * 5L);
    }
    public static String compact(long ticks) {
        long safe = Math.max(0L, ticks);
        return String.format(Locale.ROOT, "%02d:%02d",
                safe / 1_200L, safe / 20L % 60L);
    }
}
