package com.example.mymod.codex;

import java.util.Locale;

/**
 * The codex chapters. Declaration order is chapter order: shelves and the reading order walk the
 * constants by ordinal.
 */
public enum CodexCategory {
    /**
     * Renaming a constant changes its label key; reordering changes chapter order.
     */
    WEAPON,
    EQUIPMENT,
    ITEM;

    /**
     * For example WEAPON gives codex.fantasyweapons.category.weapon.label, the same key as the
     * tome's WEAPON tab.
     */
    public String labelTranslationKey() {
        // Locale.ROOT keeps the lowercasing the same under any system locale.
        return "codex.fantasyweapons.category." + name().toLowerCase(Locale.ROOT) + ".label";
    }
}
