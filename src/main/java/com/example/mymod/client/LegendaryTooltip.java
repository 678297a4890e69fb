package com.example.mymod.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Small helpers for legendary tooltip text. */
public final class LegendaryTooltip {

    public static final String SHIFT_HINT = "tooltip.fantasyweapons.hint.shift_details";

    private LegendaryTooltip() {
    }

    /**
     * Translates key, then splits the result on newlines. Each line becomes its own literal
     * component, because tooltip lines do not break on "\n".
     */
    public static void lines(List<Component> tooltip, String key, Object... args) {
        for (String line : Component.m_237110_(key, args).getString().split("\n")) {
            tooltip.add(Component.m_237113_(line));
        }
    }

    /**
     * Shows a compact body by default. Shift expands to the detailed body and hides the hint.
     * Returns whether the detailed body is visible.
     */
    public static boolean summaryOrDetail(List<Component> tooltip, String keyPrefix) {
        boolean detail = ClientTooltipContext.hasShiftDown();
        // The key is keyPrefix plus ".detail" while Shift is held, and keyPrefix plus ".effect"
        // otherwise. Both keys must exist in the language file.
        lines(tooltip, keyPrefix + (detail ? ".detail" : ".effect"));
        if (!detail) {
            tooltip.add(Component.m_237115_(SHIFT_HINT));
        }
        return detail;
    }
}
