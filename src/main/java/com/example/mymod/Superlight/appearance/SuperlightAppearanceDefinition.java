/*
 * Builds the appearance definition for the super light bow: a definition id, a title key, a
 * predicate matching stacks whose item is a SuperLightBowItem, five slots and a default option id.
 * Slot 0 holds one fixed form option, and slots 1 to 4 each offer the same five family options.
 * Each family option stores its family index as the string property "visual_family", which
 * SuperlightAppearanceResolver parses back into an int.
 */
package com.example.mymod.Superlight.appearance;

import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

public final class SuperlightAppearanceDefinition {
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    /**
     * The five family weights sum to 40 + 40 + 12 + 12 + 3 = 107.
     */
    private static final int JI_WEIGHT = 3;

    private SuperlightAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // The order of this list fixes the slot indexes the resolver reads: bow_form is 0,
        // siming_array 1, imperial_mark 2, superlight_trace 3 and swift_passage 4. The final id
        // names the single option of slot 0.
        return new WeaponAppearanceDefinition(
            "fantasyweapons:super_light_bow",
            "appearance.fantasyweapons.superlight.title",
            stack -> stack.m_41720_() instanceof SuperLightBowItem,
            List.of(
                fixedBowForm(),
                familySlot("siming_array"),
                familySlot("imperial_mark"),
                familySlot("superlight_trace"),
                familySlot("swift_passage")
            ),
            id("form/reserved")
        );
    }

    /**
     * Offers exactly one option, with weight 1 and appearance key "reserved", so this slot has
     * nothing to choose between.
     */
    private static AppearanceSlotDefinition fixedBowForm() {
        return new AppearanceSlotDefinition(
            "bow_form",
            "appearance.fantasyweapons.superlight.slot.bow_form",
            List.of(new AppearanceOption(
                id("form/reserved"),
                AppearanceRarity.MING,
                1,
                "appearance.fantasyweapons.superlight.option.reserved_form",
                Map.of("appearance_key", "reserved")
            )),
            false
        );
    }

    private static AppearanceSlotDefinition familySlot(String slotId) {
        return new AppearanceSlotDefinition(slotId,
            "appearance.fantasyweapons.superlight.slot." + slotId,
            List.of(
                familyOption(slotId, "sun_measure", AppearanceRarity.MING, MING_WEIGHT, SuperlightAppearanceResolver.SUN_MEASURE),
                familyOption(slotId, "star_string", AppearanceRarity.MING, MING_WEIGHT, SuperlightAppearanceResolver.STAR_STRING),
                familyOption(slotId, "golden_crow", AppearanceRarity.YAO, YAO_WEIGHT, SuperlightAppearanceResolver.GOLDEN_CROW),
                familyOption(slotId, "purple_polaris", AppearanceRarity.YAO, YAO_WEIGHT, SuperlightAppearanceResolver.PURPLE_POLARIS),
                familyOption(slotId, "imperial_chariot", AppearanceRarity.JI, JI_WEIGHT, SuperlightAppearanceResolver.IMPERIAL_CHARIOT)
            )
        );
    }

    /**
     * Ids include the slot, so the same family gets a distinct id in each slot, for example
     * "fantasyweapons:superlight/imperial_mark/golden_crow". This lets the resolver index every
     * option in one map keyed by id. The family int is stored in decimal, so GOLDEN_CROW becomes
     * "2".
     */
    private static AppearanceOption familyOption(String slotId, String family,
                                                 AppearanceRarity rarity, int weight, int visualFamily) {
        return new AppearanceOption(id(slotId + "/" + family), rarity, weight,
            "appearance.fantasyweapons.superlight.option." + family,
            Map.of("appearance_key", family, "visual_family", Integer.toString(visualFamily)));
    }

    private static String id(String path) {
        return "fantasyweapons:superlight/" + path;
    }
}
