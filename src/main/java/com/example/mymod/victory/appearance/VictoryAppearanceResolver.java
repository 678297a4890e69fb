/*
 * Maps the appearance options stored on a Victory item stack to render values: a core tint colour,
 * a variant index, effect style names and a rarity. Slot option ids come from
 * WeaponAppearanceData, and each id is looked up in a static index built once from the registered
 * definition's five slots. Most methods derive from appearanceKey, and slots above 0 are read only
 * when the unlocked count covers them.
 */
package com.example.mymod.victory.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/** Read-only view of Victory's appearance properties for the renderer and FX. */
public final class VictoryAppearanceResolver {
    /**
     * Resolved during class initialisation, so if the definition is not registered, orElseThrow
     * makes the first use of this class fail. It must stay above OPTIONS, because buildOptionIndex
     * reads it.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
            WeaponAppearanceRegistry.get("fantasyweapons:victory").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private VictoryAppearanceResolver() {
    }

    public static boolean hasAppearance(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:victory") > 0;
    }

    public static int unlockedCount(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:victory");
    }

    public static String optionId(ItemStack stack, int slot) {
        return WeaponAppearanceData.readOptionId(stack, "fantasyweapons:victory", slot);
    }

    public static String property(ItemStack stack, int slot, String property) {
        // An id with no entry in the index yields an empty string rather than null, so callers can
        // test with isBlank.
        AppearanceOption option = OPTIONS.get(optionId(stack, slot));
        return option == null ? "" : option.property(property);
    }

    /** Tint colour for item layer 0, chosen by the appearance key. */
    public static int coreTint(ItemStack stack) {
        // Keys that match no case, including an empty string, fall back to white.
        return switch (appearanceKey(stack)) {
            case "white_court" -> 0xE3E6E3;
            case "classic_triumph" -> 0xD19B32;
            case "royal_halberd" -> 0xE3E0CF;
            case "red_gold" -> 0xD74A2E;
            case "sacred_remains" -> 0xE8E2D4;
            case "battle_forged" -> 0x69727D;
            default -> 0xFFFFFF;
        };
    }

    public static String appearanceKey(ItemStack stack) {
        // A stack with nothing unlocked gets the default look without any slot being read.
        if (!hasAppearance(stack)) return "battle_forged";
        String key = property(stack, 0, "appearance_key");
        // A slot-0 option without an appearance_key property is mapped through the fixed legacy id
        // table instead.
        return key.isBlank() ? legacyAppearanceKey(optionId(stack, 0)) : key;
    }

    public static float appearanceVariant(ItemStack stack, boolean triumphant) {
        int base = switch (appearanceKey(stack)) {
            case "white_court" -> 1;
            case "classic_triumph" -> 2;
            case "royal_halberd" -> 3;
            case "red_gold" -> 4;
            case "sacred_remains" -> 5;
            default -> 0;
        };
        // Triumphant variants sit six above the normal ones, so red_gold gives 4 normally and 10
        // when triumphant. Unknown keys, including battle_forged, give 0 or 6.
        return triumphant ? base + 6 : base;
    }

    public static String bladeTrace(ItemStack stack) {
        // Slot n is read only when at least n+1 slots are unlocked, so slot 1 needs a count of 2.
        // Below that a fixed default style is returned. The same rule holds for the next three
        // methods.
        return unlockedCount(stack) >= 2 ? property(stack, 1, "style") : "judgment_arc";
    }

    public static String triumphalInstrument(ItemStack stack) {
        return unlockedCount(stack) >= 3 ? property(stack, 2, "style") : "military_emblem";
    }

    public static String flowingLight(ItemStack stack) {
        return unlockedCount(stack) >= 4 ? property(stack, 3, "style") : "";
    }

    public static AppearanceRarity flowingLightRarity(ItemStack stack) {
        // MING is the fallback both when slot 3 is locked and when its option id is not in the
        // index.
        if (unlockedCount(stack) < 4) return AppearanceRarity.MING;
        AppearanceOption option = OPTIONS.get(optionId(stack, 3));
        return option == null ? AppearanceRarity.MING : option.rarity();
    }

    public static String divineAspect(ItemStack stack) {
        return unlockedCount(stack) >= 5 ? property(stack, 4, "style") : "";
    }

    /** Blends a colour toward the core tint by the influence, clamped to 0..1. */
    public static int blendWithCore(ItemStack stack, int color, float influence) {
        int core = coreTint(stack);
        // Influence is clamped, so 2.0 acts as 1.0 and returns the core tint unchanged, while
        // negative values keep the input colour.
        float amount = Math.max(0.0F, Math.min(1.0F, influence));
        int red = mix((color >>> 16) & 0xFF, (core >>> 16) & 0xFF, amount);
        int green = mix((color >>> 8) & 0xFF, (core >>> 8) & 0xFF, amount);
        int blue = mix(color & 0xFF, core & 0xFF, amount);
        // Only the low 24 bits are rebuilt, so any alpha byte in the input colour is dropped.
        return (red << 16) | (green << 8) | blue;
    }

    private static int mix(int from, int to, float amount) {
        // Linear interpolation per channel with rounding: from 0, to 200 at amount 0.5 gives 100.
        return Math.round(from + (to - from) * amount);
    }

    private static String legacyAppearanceKey(String optionId) {
        return switch (optionId) {
            case "fantasyweapons:victory/core/obsidian", "fantasyweapons:victory/form/obsidian_triumph"
                    -> "royal_halberd";
            case "fantasyweapons:victory/core/white_gold" -> "sacred_remains";
            case "fantasyweapons:victory/core/red_gold", "fantasyweapons:victory/core/blood_crystal"
                    -> "red_gold";
            case "fantasyweapons:victory/core/silver", "fantasyweapons:victory/core/ivory"
                    -> "white_court";
            case "fantasyweapons:victory/core/court_gold", "fantasyweapons:victory/core/deep_sea",
                    "fantasyweapons:victory/core/amethyst", "fantasyweapons:victory/core/incandescent"
                    -> "classic_triumph";
            default -> "battle_forged";
        };
    }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slot = 0; slot < 5; slot++) {
            // If two slots share an option id, the later slot's option replaces the earlier one in
            // the index.
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        // The copy is immutable, so the shared index cannot be changed after class initialisation.
        return Map.copyOf(options);
    }
}
