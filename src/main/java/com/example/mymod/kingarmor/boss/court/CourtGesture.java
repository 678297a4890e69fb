/*
 * Lists the body gestures an actor can perform, each with how long it holds. The two lookups turn
 * a name or an ordinal into a gesture and fall back to NONE for anything they do not recognize.
 */
package com.example.mymod.kingarmor.boss.court;

import java.util.Locale;

/**
 * A body gesture a court actor can perform, with how long it lasts.
 */
public enum CourtGesture {
    NONE(0),
    TALK(60),
    NOD(18),
    SHAKE(22),
    BOW(34),
    WAVE(34),
    SHRUG(24),
    LAUGH(34),
    PAGE(22),
    POINT(40),
    LOOK(20),
    SIGH(34),
    RUB_NOSE(30),
    WRITE(36),
    SALUTE(40),
    TOSS(22),
    YAWN(44);

    /** How long the pose holds. */
    public final int duration;

    CourtGesture(int duration) {
        this.duration = duration;
    }

    /**
     * Matching ignores case, so "rub_nose" yields RUB_NOSE; blank or unknown names yield NONE.
     */
    public static CourtGesture byName(String name) {
        if (name == null || name.isBlank()) return NONE;
        try {
            return CourtGesture.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return NONE;
        }
    }

    /**
     * Negative or out-of-range ordinals yield NONE instead of throwing.
     */
    public static CourtGesture byOrdinal(int ordinal) {
        CourtGesture[] values = CourtGesture.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
