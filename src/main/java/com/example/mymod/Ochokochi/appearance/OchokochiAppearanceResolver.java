/*
 * Turns the option ids stored on an item stack into short appearance keys and small integer
 * variants. An immutable index from option id to option is built once from the registered
 * definition. Each lookup checks the stack's unlocked slot count, reads the chosen option id for a
 * slot, and falls back to a fixed key when the slot is locked, the id is unknown or the key is
 * blank.
 */
package com.example.mymod.Ochokochi.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class OchokochiAppearanceResolver {
    /**
     * This is resolved during class initialization, so the definition must be registered before
     * this class loads, or orElseThrow fails. OPTIONS is declared after it because its builder
     * reads DEFINITION.
     */
    private static final WeaponAppearanceDefinition DEFINITION = WeaponAppearanceRegistry.get("fantasyweapons:ochokochi").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private OchokochiAppearanceResolver() {
    }

    public static boolean hasAppearance(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ochokochi") > 0;
    }

    public static String appearanceKey(ItemStack stack) {
        // A locked or unresolved form slot yields rough_iron rather than ming_rough_iron;
        // appearanceVariant maps both to 0 through its default.
        return appearanceKey(stack, 0, "rough_iron");
    }

    public static int hudVariant(ItemStack stack) {
        return switch (appearanceKey(stack, 1, "ming_sense")) {
            case "yao_hunting_scar" -> 1;
            case "yao_blood_pact" -> 2;
            case "ji_beast_rite" -> 3;
            default -> 0;
        };
    }

    public static int shockwaveVariant(ItemStack stack) {
        // Slot 2 is readable only when at least three slots are unlocked, and -1 marks it as
        // locked. hudVariant has no such check and returns 0 instead.
        if (WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ochokochi") < 3) {
            return -1;
        }
        return switch (appearanceKey(stack, 2, "ming_stomp")) {
            case "ming_dust_ring" -> 1;
            case "yao_ragefire" -> 2;
            case "yao_thunder_rift" -> 3;
            case "ji_flower_lord" -> 4;
            case "ji_buried_mountain" -> 5;
            default -> 0;
        };
    }

    public static int breathVariant(ItemStack stack) {
        if (WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ochokochi") < 4) {
            return -1;
        }
        return switch (appearanceKey(stack, 3, "ming_barren_dust")) {
            case "yao_ghost_breath" -> 1;
            case "yao_war_smoke" -> 2;
            case "ji_thunder_mane" -> 3;
            default -> 0;
        };
    }

    public static boolean hasBeastGodAspect(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ochokochi") >= 5
                && "ji_beast_god_aspect".equals(appearanceKey(stack, 4, "ji_beast_god_aspect"));
    }

    private static String appearanceKey(ItemStack stack, int slot, String fallback) {
        // A slot counts as unlocked only when its index is below the unlocked count. For example,
        // a count of 2 makes slots 0 and 1 readable and returns the fallback for slot 2.
        if (WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ochokochi") <= slot) {
            return fallback;
        }
        String optionId = WeaponAppearanceData.readOptionId(stack, "fantasyweapons:ochokochi", slot);
        AppearanceOption option = OPTIONS.get(optionId);
        if (option == null) {
            return fallback;
        }
        String key = option.property("appearance_key");
        return key.isBlank() ? fallback : key;
    }

    public static float appearanceVariant(ItemStack stack) {
        return switch (appearanceKey(stack)) {
            case "ming_white_bone" -> 1.0F;
            case "yao_war_rite" -> 2.0F;
            case "yao_thunder_horn" -> 3.0F;
            case "ji_beast_god" -> 4.0F;
            case "ji_rift_peak" -> 5.0F;
            default -> 0.0F;
        };
    }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        // Only slots 0 to 4 are indexed. All option ids in the definition are distinct, so no
        // entry replaces another; a repeated id would keep the later slot's option.
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}
