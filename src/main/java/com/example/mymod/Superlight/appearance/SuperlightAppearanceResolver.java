/*
 * Turns the options chosen on a bow stack into family codes from 0 to 4 and packs four of them
 * into one 12-bit profile int. On class load it fetches the registered definition, and orElseThrow
 * makes class initialisation fail if it is absent. It then indexes the options of slots 0 to 4 by
 * id. Any lookup miss or parse failure falls back to SUN_MEASURE.
 */
package com.example.mymod.Superlight.appearance;

import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class SuperlightAppearanceResolver {
    public static final int SUN_MEASURE = 0, STAR_STRING = 1, GOLDEN_CROW = 2, PURPLE_POLARIS = 3, IMPERIAL_CHARIOT = 4;
    public static final String PROFILE_NBT_KEY = "mymod:superlight_appearance_profile";
    private static final int FAMILY_BITS = 3, FAMILY_MASK = 7;
    /**
     * DEFINITION must stay above OPTIONS, because static fields initialise in textual order and
     * buildOptionIndex reads DEFINITION.
     */
    private static final WeaponAppearanceDefinition DEFINITION = WeaponAppearanceRegistry.get("fantasyweapons:super_light_bow").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private SuperlightAppearanceResolver() {}

    public static int scannerStyle(ItemStack stack) { return style(stack, 1); }
    public static int markStyle(ItemStack stack) { return style(stack, 2); }
    public static int traceStyle(ItemStack stack) { return style(stack, 3); }
    public static int passageStyle(ItemStack stack) { return style(stack, 4); }
    public static int visualProfile(ItemStack stack) { return pack(scannerStyle(stack), markStyle(stack), traceStyle(stack), passageStyle(stack)); }
    // Packs four 3-bit family ids into one int.
    public static int pack(int scanner, int mark, int trace, int passage) { return clamp(scanner) | clamp(mark) << FAMILY_BITS | clamp(trace) << FAMILY_BITS * 2 | clamp(passage) << FAMILY_BITS * 3; }
    /**
     * Worked example: pack(1, 2, 3, 4) = 1 | 16 | 192 | 2048 = 2257, and then 2257 & 7 = 1 and
     * (2257 >> 3) & 7 = 2.
     */
    public static int scannerStyle(int profile) { return profile & FAMILY_MASK; }
    public static int markStyle(int profile) { return profile >> FAMILY_BITS & FAMILY_MASK; }
    public static int traceStyle(int profile) { return profile >> FAMILY_BITS * 2 & FAMILY_MASK; }
    public static int passageStyle(int profile) { return profile >> FAMILY_BITS * 3 & FAMILY_MASK; }
    /**
     * Accepts 0 to 4095 only. A field holding 5 to 7 fits in three bits but is still rejected.
     */
    public static boolean validProfile(int profile) { return profile >= 0 && profile < 1 << FAMILY_BITS * 4 && scannerStyle(profile) <= IMPERIAL_CHARIOT && markStyle(profile) <= IMPERIAL_CHARIOT && traceStyle(profile) <= IMPERIAL_CHARIOT && passageStyle(profile) <= IMPERIAL_CHARIOT; }

    private static int style(ItemStack stack, int slot) {
        // The unlocked count must exceed the slot index, so reading slot 1 needs at least 2
        // unlocked slots.
        if (!(stack.m_41720_() instanceof SuperLightBowItem)
                || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:super_light_bow") <= slot) return SUN_MEASURE;
        AppearanceOption option = OPTIONS.get(WeaponAppearanceData.readOptionId(stack, "fantasyweapons:super_light_bow", slot));
        if (option == null) return SUN_MEASURE;
        // Clamping keeps a stored family inside 0 to 4.
        try { return clamp(Integer.parseInt(option.property("visual_family"))); }
        catch (NumberFormatException ignored) { return SUN_MEASURE; }
    }

    /**
     * Out-of-range values are pulled to the nearest end, for example 9 becomes 4 and -1 becomes 0.
     */
    private static int clamp(int family) { return Mth.m_14045_(family, SUN_MEASURE, IMPERIAL_CHARIOT); }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        // Covers exactly slots 0 to 4. If an id repeats, the later put replaces the earlier one
        // before the map is copied into an unmodifiable one.
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) options.put(option.id(), option);
        }
        return Map.copyOf(options);
    }
}
