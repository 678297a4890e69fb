/*
 * Turns the appearance choices recorded on a CustomSword stack into render values: a form key with
 * a matching float variant, and four style families for slots 1 to 4. Option ids read through
 * WeaponAppearanceData are looked up in an index built once from the registered definition. A slot
 * beyond the unlocked count, or an unknown option, falls back to original_rift or CLEAR_BOUNDARY.
 * pack combines the four families into one integer, the int overloads take it apart again, and
 * validProfile checks a received integer.
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.sword.CustomSword;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class CelestialRiftAppearanceResolver {
    public static final int CLEAR_BOUNDARY = 0;
    public static final int RIVEN_SILK = 1;
    public static final int PRISMATIC_FAULT = 2;
    public static final int ASTRAL_VEIN = 3;
    public static final int HEAVENLY_DISJUNCTION = 4;

    /** Number of bits used by each packed style family. */
    private static final int FAMILY_BITS = 3;
    /**
     * FAMILY_MASK is 7, which is wider than the five families need; this is why validProfile also
     * checks each field.
     */
    private static final int FAMILY_MASK = (1 << FAMILY_BITS) - 1;

    /**
     * Resolved while the class initializes, so if nothing is registered under the concept id,
     * orElseThrow fails and the class cannot load. This field must stay above OPTIONS, because
     * static fields initialize in textual order and buildOptionIndex reads it.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
        WeaponAppearanceRegistry.get(CustomSword.CONCEPT_ENTRY_ID).orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private CelestialRiftAppearanceResolver() {}

    public static String appearanceKey(ItemStack stack) {
        // A stack with no unlocked slots shows the original form, whatever option is stored.
        if (!(stack.m_41720_() instanceof CustomSword)
                || WeaponAppearanceData.readUnlockedCount(
                stack, CustomSword.CONCEPT_ENTRY_ID) == 0) {
            return "original_rift";
        }
        AppearanceOption option = OPTIONS.get(
            WeaponAppearanceData.readOptionId(
                stack, CustomSword.CONCEPT_ENTRY_ID, 0));
        if (option == null) {
            return "original_rift";
        }
        String key = option.property("appearance_key");
        // A blank key also falls back to original_rift.
        return key.isBlank() ? "original_rift" : key;
    }

    public static float appearanceVariant(ItemStack stack) {
        // The floats follow the order of the form list. They are derived from the key, not read
        // from appearance_variant. original_rift and any unknown key give 0.
        return switch (appearanceKey(stack)) {
            case "frost_realm" -> 1.0F;
            case "twilight_realm" -> 2.0F;
            case "star_judgement" -> 3.0F;
            case "eclipsed_moon" -> 4.0F;
            case "heaven_gate" -> 5.0F;
            case "dragon_abyss" -> 6.0F;
            default -> 0.0F;
        };
    }

    public static int riftStyle(ItemStack stack) { return style(stack, 1); }
    public static int hudStyle(ItemStack stack) { return style(stack, 2); }
    public static int echoStyle(ItemStack stack) { return style(stack, 3); }

    /** True once the void echo slot (slot 3) has been unlocked. */
    public static boolean echoUnlocked(ItemStack stack) {
        // Uses the same count > 3 test that style applies to slot 3.
        return stack.m_41720_() instanceof CustomSword
            && WeaponAppearanceData.readUnlockedCount(
            stack, CustomSword.CONCEPT_ENTRY_ID) > 3;
    }
    public static int severStyle(ItemStack stack) { return style(stack, 4); }

    /** Four 3-bit families packed in one integer: rift, HUD, echo, sever. */
    public static int visualProfile(ItemStack stack) {
        return pack(riftStyle(stack), hudStyle(stack), echoStyle(stack), severStyle(stack));
    }

    public static int pack(int rift, int hud, int echo, int sever) {
        // Shifts bind tighter than |, so each family gets its own three bits: rift at bit 0, HUD
        // at 3, echo at 6 and sever at 9.
        return clampFamily(rift)
            | clampFamily(hud) << FAMILY_BITS
            | clampFamily(echo) << (FAMILY_BITS * 2)
            | clampFamily(sever) << (FAMILY_BITS * 3);
    }

    public static int riftStyle(int profile) { return profile & FAMILY_MASK; }
    /**
     * In these accessors, * binds before >>, and >> before &. Take 2058, which is 2 + 1·8 + 4·512:
     * rift is 2058 & 7 = 2, HUD is 257 & 7 = 1, echo is 32 & 7 = 0 and sever is 4 & 7 = 4.
     */
    public static int hudStyle(int profile) { return profile >> FAMILY_BITS & FAMILY_MASK; }
    public static int echoStyle(int profile) { return profile >> FAMILY_BITS * 2 & FAMILY_MASK; }
    public static int severStyle(int profile) { return profile >> FAMILY_BITS * 3 & FAMILY_MASK; }

    public static boolean validProfile(int profile) {
        // 1 << FAMILY_BITS * 4 is 4096, so only the low twelve bits may be set. Field values 5 to
        // 7 are rejected even though three bits could hold them.
        return profile >= 0
            && profile < 1 << FAMILY_BITS * 4
            && riftStyle(profile) <= HEAVENLY_DISJUNCTION
            && hudStyle(profile) <= HEAVENLY_DISJUNCTION
            && echoStyle(profile) <= HEAVENLY_DISJUNCTION
            && severStyle(profile) <= HEAVENLY_DISJUNCTION;
    }

    private static int style(ItemStack stack, int slot) {
        // A slot counts as unlocked only when the unlocked count exceeds its index. With a count
        // of 2, slot 1 (riftStyle) is read, while slots 2 to 4 return CLEAR_BOUNDARY.
        if (!(stack.m_41720_() instanceof CustomSword)
                || WeaponAppearanceData.readUnlockedCount(
                stack, CustomSword.CONCEPT_ENTRY_ID) <= slot) {
            return CLEAR_BOUNDARY;
        }
        String optionId = WeaponAppearanceData.readOptionId(
            stack, CustomSword.CONCEPT_ENTRY_ID, slot);
        AppearanceOption option = OPTIONS.get(optionId);
        if (option == null) {
            return CLEAR_BOUNDARY;
        }
        // A visual_family that does not parse as an int gives CLEAR_BOUNDARY instead of throwing.
        try {
            return clampFamily(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException ignored) {
            return CLEAR_BOUNDARY;
        }
    }

    private static int clampFamily(int family) {
        return Mth.m_14045_(family, CLEAR_BOUNDARY, HEAVENLY_DISJUNCTION);
    }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        // Covers the five slots the definition creates. Ids stay distinct because family ids
        // include their slot; otherwise a later put would replace an earlier option.
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        // Map.copyOf returns an unmodifiable map, so callers cannot change the shared index.
        return Map.copyOf(options);
    }
}
